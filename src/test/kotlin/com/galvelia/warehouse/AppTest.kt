/*
 * Drives MainActivity through Screen the way a user would, and every test begins with
 * Backend.fresh() so the seeded data is back. Expected figures are read from the backend through
 * site, which restores the saved session and calls Api as the screens do. They are then formatted
 * with formatQuantity and looked for on screen. Most tests sign in through signIn, which fills the
 * site, account and password fields and taps 登录. relaunch checks what survives a restart, such as
 * the session and the appearance preferences.
 */
package com.galvelia.warehouse

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app as a person uses it: MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
class AppTest {
    /**
     * Runs before every test, so data changed by one test never reaches the next.
     */
    @Before
    fun startBackend() = Backend.fresh()

    /**
     * Defaults to the admin account; the auditor account leads to the two-step screen instead of
     * the workbench.
     */
    private fun signIn(account: String = "admin", password: String = "Admin@12345"): Screen =
        Screen.launch().type("站点地址", Backend.SITE).type("账号或邮箱", account).type("密码", password).click("登录")

    @Test
    fun signsInAndSeesTheWorkbenchFigures() {
        // The workbench label marks that sign-in is done before site reads the same figures.
        val screen = signIn().waitFor("今日入库")
        val home = site { dashboard() }
        // waitFor polls until the formatted total shows, since it may render after the label.
        screen.waitFor(formatQuantity(home.getJSONObject("stock").getLong("total")))
        assertTrue(screen.has(formatQuantity(home.getJSONObject("today").getLong("entry"))))
    }

    @Test
    fun signsInWithTheSecondFactorOnTheScreen() {
        val screen = signIn("auditor", "Auditor@12345").waitFor("请完成两步验证")
        // A wrong code keeps the user on the screen with an error. The right code is derived from
        // the account's secret at the current time, so it is valid inside its 30 s step.
        screen.type("6 位验证码", "000000").click("验证").waitFor("验证码错误")
        screen.type("6 位验证码", Backend.totp("JBSWY3DPEHPK3PXP")).click("验证").waitFor("今日入库")
    }

    @Test
    fun theNextLaunchRestoresTheSignIn() {
        // Reaching the workbench after relaunch without filling the form shows the sign-in was
        // kept.
        signIn().waitFor("今日入库").relaunch().waitFor("今日入库")
    }

    @Test
    fun logsOutFromTheFeaturesTab() {
        val screen = signIn().waitFor("今日入库").click("功能").click("退出登录").waitFor("站点地址")
        // The form also appears on a fresh launch, so the session was cleared and not only hidden.
        assertFalse(screen.relaunch().waitFor("站点地址").has("今日入库"))
    }

    @Test
    fun stockTabListsTheStockAndFiltersByWarehouse() {
        val screen = signIn().waitFor("今日入库").click("库存").waitFor("个品项")
        val rows = site { inventory() }.let(::objects)
        assertTrue(screen.has("${formatQuantity(rows.size.toLong())} 个品项"))
        val first = rows.first()
        // Counts the rows that share the first row's warehouse_id, which is the count the list
        // should show after filtering.
        val inFirst = rows.count { fieldText(it, "warehouse_id") == fieldText(first, "warehouse_id") }
        screen.click("全部仓库").click(fieldText(first, "warehouse_name")).waitFor("${formatQuantity(inFirst.toLong())} 个品项")
        // If all stock sat in one warehouse, the filter step would prove nothing.
        assertNotEquals(rows.size, inFirst)
    }

    @Test
    fun recordsTabListsThisMonthsEntries() {
        val screen = signIn().waitFor("今日入库")
        val month = YearMonth.now()
        // YearMonth supplies the first and last day of the month, joined with 至 in the same form
        // as the records range.
        val entries = site { records("entry", "${month.atDay(1)} 至 ${month.atEndOfMonth()}") }
        // Without entries this month, the count check would only match zero.
        assertTrue(entries.length() > 0)
        screen.click("流水").waitFor("${formatQuantity(entries.length())} 笔入库")
    }

    @Test
    fun reportsTabShowsTheSummary() {
        signIn().waitFor("今日入库").click("报表").waitFor("经营概览").waitFor("销售额")
    }

    @Test
    fun themeAndAccentStayAcrossALaunch() {
        // The two escaped labels are a theme choice and an accent choice; tapping them writes the
        // appearance preferences checked below.
        val screen = signIn().waitFor("今日入库").click("功能").click("\u6d45\u8272").click("\u7d2b\u8272")
        val appearance = RuntimeEnvironment.getApplication().getSharedPreferences("appearance", Context.MODE_PRIVATE)
        // The default is true, so false can only come from a stored value.
        assertFalse(appearance.getBoolean("dark_mode", true))
        // 0 stands for "no accent", so any stored accent must be another colour integer.
        val accent = appearance.getInt("theme_accent", 0)
        assertNotEquals(0, accent)
        val next = screen.relaunch().waitFor("今日入库").click("功能")
        // Picks the option node that carries a Selected state, skipping plain text nodes with the
        // same label.
        val light = next.nodes().first { "\u6d45\u8272" in with(next) { it.text() } && it.config.getOrNull(SemanticsProperties.Selected) != null }
        assertEquals(true, light.config.getOrNull(SemanticsProperties.Selected))
        // This escaped label resets the accent; the key is removed rather than written as 0.
        next.click("\u9ed8\u8ba4")
        assertFalse(appearance.contains("theme_accent"))
    }

    @Test
    fun aPlainHttpSiteIsRefused() {
        // Uses http instead of Backend.SITE; the form must refuse it with the HTTPS message.
        Screen.launch().type("站点地址", "http://localhost/vuexy/").type("账号或邮箱", "admin").type("密码", "Admin@12345")
            .click("登录").waitFor("请输入有效的 HTTPS 站点地址（含 /vuexy）")
    }
}
