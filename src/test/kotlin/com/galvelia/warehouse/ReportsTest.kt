/*
 * Exercises the statistics reports, the aftermarket pages and 数据概览, each on a reset backend,
 * mostly reached by signing in and opening an entry under 功能. Expected figures are read through
 * site from the endpoints the screens call. They are formatted with reportNumber or reportMoney
 * before being looked for on screen. listed always asks the aftermarket list for pages of 10, and
 * seek scrolls long pages until a label appears. Exports are saved under target and parsed back,
 * while the PrintHost shadow records print jobs instead of handing them to the system.
 */
package com.galvelia.warehouse

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.time.LocalDate
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** The statistics reports, the aftermarket (售后) pages and 数据概览, from 功能 against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
class ReportsTest {
    @Before
    fun startBackend() = Backend.fresh()

    /** Signs in as admin and opens [module] from the 功能 tab. */
    private fun open(module: String): Screen =
        Screen.signIn().click("功能").click(module)

    /** Scrolls the page down until [text] shows. */
    private fun Screen.seek(text: String): Screen {
        // Makes up to 20 tries: check for the text, scroll down by 600, then let the screen
        // settle.
        repeat(20) {
            if (has(text)) return this
            // Only the first node with a ScrollBy action is scrolled; if there is none, the loop
            // only waits.
            nodes().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null }?.let { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 600f) }
            settle(2)
        }
        // Ends in waitFor, so a label that never appears fails the test there.
        return waitFor(text, 1)
    }

    /**
     * The limit pair is added last, so it overrides any limit in params; every request asks for 10
     * rows.
     */
    private fun listed(params: Map<String, String> = emptyMap()) = site { nativeGet("aftermarket/data.php", params + ("limit" to "10")) }

    @Test
    fun yearlyComparisonFiltersByWarehouseAndYear() {
        val screen = open("销售图表").waitFor("年度概览")
        // Posts warehouse_id "2", the filter that is expected to match 成品库 · B 区 chosen on screen.
        val warehouse = site { nativePost("statistics/chart_data.php", JSONObject().put("warehouse_id", "2")) }
        screen.click("全部仓库").click("成品库 · B 区").click("查询").seek("${warehouse.getJSONArray("product_rank").length()} 个产品")
        assertTrue(screen.seek("仓库销售占比").seek("年度产品占比").has("三年出库趋势"))
        // The last entry of years is taken as the oldest, so the list runs newest first.
        val oldest = site { nativeGet("statistics/get_years.php") }.getJSONArray("years").let { it.getInt(it.length() - 1) }
        // Choosing the oldest year shows the year before it beside it, as "oldest−1 / oldest".
        screen.click("${LocalDate.now().year}年").click("${oldest}年").click("查询").waitFor("${oldest - 1} / $oldest")
    }

    @Test
    fun salesStatisticsSearchesItsMonths() {
        val screen = open("销售统计").waitFor("月度销售明细")
        val rows = site { nativePost("statistics/data.php").getJSONArray("data") }.let(::objects)
        screen.waitFor("${rows.size} 条")
        val product = rows.count { it.fieldText("product_code") == "MAT-011" }
        // Lower-case input still finds the MAT-011 rows, so the search ignores case.
        screen.type("月份、产品、仓库或数值", "mat-011").waitFor("$product 条")
        // MAT-011 must appear in some rows but not all, or the search would prove nothing.
        assertTrue(product in 1 until rows.size)
    }

    @Test
    fun salesAnalysisTotalsTheYear() {
        val screen = open("销售分析").waitFor("年度合计")
        val year = LocalDate.now().year
        val rows = site { nativePost("statistics/analysis_data.php", JSONObject().put("year", year)).getJSONArray("data") }.let(::objects)
        // Sums in BigDecimal so decimal quantities add exactly; toPlainString avoids exponent
        // notation before formatting.
        val quantity = rows.fold(BigDecimal.ZERO) { sum, row -> sum + BigDecimal(row.fieldText("total_quantity")) }
        screen.waitFor("${year - 1} / $year").waitFor(reportNumber(quantity.toPlainString()))
    }

    @Test
    fun anUnknownStatisticsPathSaysSo() {
        val screen = Screen.launch()
        // Renders NativeReports directly, without signing in, with a path that has no report.
        screen.activity.setContent { WmsTheme { NativeReports(Api(screen.activity), "statistics/nothing.php", {}, { _, _ -> }, {}) } }
        screen.waitFor("统计入口不存在或路径无效。")
    }

    @Test
    fun dashboardPageShowsTheStock() {
        val screen = open("数据概览").waitFor("在库概况")
        screen.waitFor(reportNumber(site { dashboard() }.getJSONObject("stock").fieldText("total")))
    }

    @Test
    fun aftermarketListSearchesFiltersDatesAndPages() {
        // The seeded records fill exactly two pages of 10.
        val screen = open("售后列表").waitFor("共 ${listed().getInt("count")} 条").seek("第 1 / 2 页").click("下一页").seek("第 2 / 2 页")
        // Each query's count is compared with the backend's count for the same parameters.
        screen.type("搜索区域、备注或金额", "西南").click("查询").waitFor("共 ${listed(mapOf("table_search" to "西南")).getInt("count")} 条")
        val from = LocalDate.now().minusDays(100).toString()
        // Clears the search box so that only the start date filters.
        screen.type("搜索区域、备注或金额", "").type("开始日期", from).click("查询")
            .waitFor("共 ${listed(mapOf("start_date" to from)).getInt("count")} 条")
        // Non-ISO text in the end date is refused with the format message.
        screen.type("结束日期", "昨天").click("查询").waitFor("日期格式应为 yyyy-MM-dd")
    }

    @Test
    fun aftermarketListSavesCsvAndExcel() {
        val screen = open("售后列表").waitFor("共 ")
        val first = listed().getJSONArray("data").getJSONObject(0)
        // Old exports are deleted first, so a failed save cannot pass on a stale file.
        val csv = File("target/exports/aftermarket.csv").also { it.delete() }
        screen.click("CSV").saveTo(csv)
        val lines = csv.readText().removePrefix("\ufeff").split("\r\n")
        assertEquals("\"日期\",\"金额\",\"数量\",\"区域\",\"备注\",\"更新时间\"", lines[0])
        // The first CSV row must start with the first listed record's date and amount.
        assertTrue(lines[1].startsWith("\"${first.fieldText("date")}\",\"${first.fieldText("amount")}\""))
        val xlsx = File("target/exports/aftermarket.xlsx").also { it.delete() }
        screen.click("Excel").saveTo(xlsx)
        XSSFWorkbook(xlsx).use { book ->
            val sheet = book.getSheetAt(0)
            assertEquals("备注", sheet.getRow(0).getCell(4).stringCellValue)
            assertEquals(first.fieldText("note"), sheet.getRow(1).getCell(4).stringCellValue)
            // lastRowNum is zero-based: the header plus 10 records gives 10.
            assertEquals(10, sheet.lastRowNum)
        }
    }

    @Test
    @Config(shadows = [PrintHost::class])
    fun aftermarketListCopiesAndPrintsTheTable() {
        // jobs sits in the companion and outlives each test, so it is cleared first.
        PrintHost.jobs.clear()
        val screen = open("售后列表").waitFor("共 ").click("复制")
        // Copy puts the current page of 10 rows on the clipboard as tab-separated text.
        assertEquals("已复制 10 条记录", ShadowToast.getTextOfLatestToast())
        val clip = screen.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.startsWith("日期\t金额\t数量\t区域\t备注\t更新时间\n"))
        screen.click("打印")
        // single() also checks that exactly one print job was started.
        assertEquals("售后明细", PrintHost.jobs.single().first)
        assertTrue(PrintHost.jobs.single().second is AftermarketPrintAdapter)
    }

    @Test
    fun registersARecordWithAnImage() {
        val screen = open("售后登记").waitFor("华东")
        // An amount with three decimals is refused; at most two are allowed.
        screen.type("金额", "12.345").type("数量", "2").type("备注", "现场更换探头").click("提交登记").waitFor("请输入金额，最多保留两位小数")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // After submitting, the app returns to the 功能 page, marked by 常用功能.
        screen.type("金额", "12.34").click("选择图片").pick("probe.png" to png).waitFor("所选图片").click("提交登记").waitFor("常用功能")
        val saved = listed(mapOf("table_search" to "现场更换探头")).getJSONArray("data").getJSONObject(0)
        assertEquals(listOf("华东", "12.34", "2"), listOf("region", "amount", "quantity").map(saved::fieldText))
        // images holds the attachment names; the single stored name fetches the bytes back.
        val name = aftermarketAttachmentNames(saved.fieldText("images")).single()
        assertArrayEquals(png, site { nativeBytes("aftermarket/attachment.php", mapOf("name" to name)) })
    }

    @Test
    fun editsARecordRemovingAndPreviewingAttachments() {
        val screen = open("售后列表").type("搜索区域、备注或金额", "上门维修").click("查询").waitFor("共 1 条").click("编辑")
        // Record 5 opens with repair-5a.png; previewing it and closing returns to the form.
        screen.waitFor("repair-5a.png").click("预览").waitFor("附件预览").click("关闭")
        screen.click("移除").click("移除").click("保存修改").waitFor("搜索区域、备注或金额")
        val record = site { nativeGet("aftermarket/get_aftermarket.php", mapOf("id" to "5")).getJSONObject("data") }
        // After the 移除 taps and saving, only repair-5b.png is left on record 5.
        assertEquals(listOf("repair-5b.png"), aftermarketAttachmentNames(record.fieldText("images")))
    }

    @Test
    fun detailShowsTheRecord() {
        open("售后列表").type("搜索区域、备注或金额", "上门维修").click("查询").waitFor("共 1 条").click("详情")
            .waitFor("售后详情").waitFor("¥500.00").waitFor("repair-5b.png")
    }

    @Test
    fun statisticsGroupByMonthAndRegion() {
        val screen = open("售后统计").waitFor("按月统计")
        val stats = site { nativeGet("aftermarket/statistics_data.php") }
        // The 西南 row's amount, formatted with reportMoney, must appear in the region section.
        val west = objects(stats.getJSONArray("regions")).first { it.fieldText("region") == "西南" }
        screen.seek("按区域统计").seek(reportMoney(west.fieldText("amount")))
        assertTrue(screen.has(objects(stats.getJSONArray("months")).first().fieldText("month")))
    }
}

/** The system's print service, as the host plays it: it takes the job the app hands over. */
@Implements(PrintManager::class)
class PrintHost {
    /**
     * Stands in for PrintManager.print, recording the name and adapter; returning null means no
     * PrintJob exists for the app to track.
     */
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs += printJobName to documentAdapter
        return null
    }

    companion object {
        /**
         * Shared by all instances and tests, so each user clears it before use.
         */
        val jobs = mutableListOf<Pair<String, PrintDocumentAdapter>>()
    }
}
