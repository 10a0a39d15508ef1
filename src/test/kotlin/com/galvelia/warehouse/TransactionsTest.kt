package com.galvelia.warehouse

import java.io.File
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Entries, exits and transfers, through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
class TransactionsTest {
    @Before
    fun startBackend() = Backend.fresh()

    /** Opens a page from the 功能 tab. */
    private fun Screen.open(page: String): Screen = click("功能").click(page)

    private fun open(page: String): Screen = Screen.signIn().open(page)

    /** Opens a choice field once its options have loaded, and picks [option]. */
    private fun Screen.choose(field: String, option: String): Screen {
        // Makes up to 30 tries: while the option is not shown, the field is clicked again and the
        // looper runs four more rounds.
        repeat(30) { if (!has(option)) click(field).settle(4) }
        return click(option)
    }

    /** Waits until [text] has left the screen, as when a page closes. */
    private fun Screen.gone(text: String): Screen {
        // Makes up to 150 checks, two settle rounds apart; if the text never leaves, it throws
        // rather than returning.
        repeat(150) { if (!has(text)) return this; settle(2) }
        throw AssertionError("\"$text\" stayed on screen")
    }

    /**
     * Posts the filter payload for [kind] and the date range to that kind's data.php, and returns
     * the rows under data.
     */
    private fun rows(kind: TxKind, from: LocalDate? = null, to: LocalDate? = null): List<JSONObject> =
        site { objects(nativePost("${kind.folder}/data.php", TxFilters(from, to).payload(kind)).getJSONArray("data")) }

    /**
     * Sums quantity over every inventory row, so it reflects any exit or deletion made through the
     * app.
     */
    private fun stockTotal(): Long = site { objects(inventory()).sumOf { it.getLong("quantity") } }

    @Test
    fun listsEntriesInADateRangeAndSearches() {
        val today = LocalDate.now()
        // The page opens on the range from the first of the month to today, so its total must
        // match the server's count for that range. Switching to all dates must then show the full
        // count and the quantity sum.
        val screen = open("入库明细表").waitFor("共 ${rows(TxKind.Entry, today.withDayOfMonth(1), today).size} 条")
        val all = rows(TxKind.Entry)
        screen.click("${today.withDayOfMonth(1)} 至 $today").click("全部日期").waitFor("共 ${all.size} 条 · ${all.sumOf { it.getLong("quantity") }} 件")
        screen.type("搜索", "MAT-010").waitFor("匹配 ${all.count { fieldText(it, "product_code") == "MAT-010" }} 条")
    }

    @Test
    fun anExitLowersTheStockTab() {
        val screen = Screen.signIn()
        val before = stockTotal()
        screen.open("出库登记").choose("仓库", "原料库 · A 区").choose("物料", "MAT-001 · 工业级温度传感器")
            .type("数量", "5").click("提交出库").gone("提交出库").click("库存").waitFor("合计 ${reportNumber((before - 5).toString())}")
        assertEquals("5", fieldText(rows(TxKind.Exit).first(), "quantity"))
    }

    @Test
    fun aLineWithoutQuantityOrBeyondTheStockIsRefused() {
        val screen = open("出库登记").choose("仓库", "原料库 · A 区").choose("物料", "MAT-001 · 工业级温度传感器")
        // Submitting without a quantity gives the line-1 quantity message, and 99999 exceeds the
        // stock. Afterwards the exit list must still hold 15 rows, so neither refused attempt was
        // stored.
        screen.click("提交出库").waitFor("第 1 行请填写数量")
        screen.type("数量", "99999").click("提交出库").waitFor("第 1 行库存不足")
        assertEquals(15, rows(TxKind.Exit).size)
    }

    @Test
    fun createsATransfer() {
        open("调拨登记").choose("调出仓库", "原料库 · A 区").choose("目标仓库", "周转库 · C 区")
            .choose("物料", "MAT-002 · 不锈钢紧固组件").type("数量", "10").type("备注", "补周转").click("提交调拨").gone("提交调拨")
        // The newest transfer is taken as the one just made, and its quantity, target warehouse
        // and note must match the form.
        val row = rows(TxKind.Transfer).first()
        assertEquals(listOf("10", "周转库 · C 区", "补周转"), listOf("quantity", "target_warehouse_name", "note").map { fieldText(row, it) })
    }

    @Test
    fun detailShowsOpeningAndClosingStock() {
        val screen = Screen.signIn()
        // Opens the first exit of this month by its product name. The detail must show the stored
        // opening and closing stock.
        val row = rows(TxKind.Exit, LocalDate.now().withDayOfMonth(1), LocalDate.now()).first()
        screen.open("出库明细表").click(fieldText(row, "product_name")).waitFor("期初库存")
        assertTrue(screen.has(fieldText(row, "inventory_starting")) && screen.has(fieldText(row, "inventory_balance")))
    }

    @Test
    fun editsAQuantity() {
        val screen = Screen.signIn()
        val row = rows(TxKind.Exit, LocalDate.now().withDayOfMonth(1), LocalDate.now()).first()
        screen.open("出库明细表").click(fieldText(row, "product_name")).waitFor("期初库存").click("编辑")
            .type("出库数量", "7").click("保存修改").waitFor("期初库存")
        val edited = rows(TxKind.Exit).first { fieldText(it, "id") == fieldText(row, "id") }
        // After the quantity is changed to 7, the stored balance must equal the opening stock
        // minus 7; for example, an opening of 120 gives 113.
        assertEquals(listOf("7", (row.getLong("inventory_starting") - 7).toString()), listOf(fieldText(edited, "quantity"), fieldText(edited, "inventory_balance")))
    }

    @Test
    fun deletesWithAReason() {
        val screen = Screen.signIn()
        val before = stockTotal()
        val row = rows(TxKind.Exit, LocalDate.now().withDayOfMonth(1), LocalDate.now()).first()
        screen.open("出库明细表").click(fieldText(row, "product_name")).waitFor("期初库存").click("删除")
            .type("删除原因", "重复录入").click("确认删除").waitFor("出库明细表")
        // The deleted exit must be gone, and its quantity must return to stock: the total
        // afterwards equals the total before plus that row's quantity.
        assertTrue(rows(TxKind.Exit).none { fieldText(it, "id") == fieldText(row, "id") })
        assertEquals(before + row.getLong("quantity"), stockTotal())
    }

    @Test
    fun savesTheVisibleRowsAsCsv() {
        val screen = Screen.signIn()
        val today = LocalDate.now()
        val shown = rows(TxKind.Entry, today.withDayOfMonth(1), today)
        val file = File("target/tx-test/entries.csv").apply { delete() }
        screen.open("入库明细表").waitFor("共 ${shown.size} 条").click("导出").click("保存 CSV").saveTo(file).settle()
        val lines = file.readText(Charsets.UTF_8).removePrefix("\ufeff").trimEnd().split("\r\n")
        // The file must hold one header line plus exactly the rows shown for this month, each
        // found by its quoted id and date.
        assertEquals(shown.size + 1, lines.size)
        assertTrue(lines[0].startsWith("\"编号\",\"业务日期\"") && shown.all { row -> lines.any { "\"${fieldText(row, "id")}\",\"${fieldText(row, "date")}\"" in it } })
        // A target that cannot be written (here a folder) is reported, and the app stays.
        screen.click("导出").click("保存 CSV").saveTo(file.parentFile!!).settle()
        assertEquals("无法保存文件", ShadowToast.getTextOfLatestToast())
    }
}
