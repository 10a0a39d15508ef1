/*
 * Exercises the inventory screens: item analysis, stock detail with adjustment, the ledger,
 * reconciliation, alert rules and the monthly count. Each is reached after signing in, on a
 * freshly reset backend. Expected figures come from the backend through site. stock reads the
 * inventory rows, and systemStock reads this month's count comparison for MAT-001. Tests that
 * change data then re-read it through site or wait for the new figure on screen. workbook builds
 * the xlsx attachment in memory with POI for the file picker.
 */
package com.galvelia.warehouse

import androidx.compose.ui.semantics.SemanticsProperties
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.YearMonth
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The inventory pages and the stock count, from 功能 or the stock tab against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
class InventoryTest {
    /**
     * The seeded data fixes figures the tests rely on, such as the two reconciliation differences.
     */
    @Before
    fun startBackend() = Backend.fresh()

    /**
     * Signs in and opens the named entry under 功能.
     */
    private fun open(feature: String): Screen = Screen.signIn().click("功能").click(feature)

    private fun stock() = objects(site { inventory() })

    /**
     * Compares this month with no warehouse filter (null). The MAT-001 row supplies the system
     * figure that the count tests subtract from.
     */
    private fun systemStock() = site { stockCountComparison(StockCountQuery(YearMonth.now(), null)) }.rows.first { it.productCode == "MAT-001" }.systemStock

    @Test
    fun itemAnalysisTotalsEachProductsStock() {
        val screen = open("库存品项分析").waitFor("近 30 天入库")
        // MAT-001 may sit in several warehouses, and the analysis shows the sum over all its rows,
        // e.g. 300 and 200 give 500.
        val total = stock().filter { fieldText(it, "product_code") == "MAT-001" }.sumOf { it.getLong("quantity") }
        assertTrue(screen.has("MAT-001 · 工业级温度传感器"))
        assertTrue(screen.has(formatQuantity(total)))
    }

    @Test
    fun stockDetailFromTheStockTabShowsTheStockAge() {
        val screen = Screen.signIn().click("库存").waitFor("个品项")
        val first = stock().first()
        screen.click(fieldText(first, "product_code")).click("查看库存明细").waitFor("库龄分布")
        assertTrue(screen.has("180 天以上"))
        assertTrue(screen.has(fieldText(first, "warehouse_name")))
    }

    @Test
    fun adjustingAQuantityChangesStockAndLeavesALedgerLine() {
        val screen = Screen.signIn().click("库存").waitFor("个品项")
        val first = stock().first()
        screen.click(fieldText(first, "product_code")).click("查看库存明细")
        // Waiting for the detail page and then for 1,234 ensures the save returned and the page
        // reloaded with the formatted quantity.
        screen.click("调整库存").type("调整后数量", "1234").type("调整说明", "盘点修正").click("保存调整").waitFor("库龄分布").waitFor("1,234")
        // Matches by id rather than position, so the check does not depend on list order.
        assertEquals(1234L, stock().first { fieldText(it, "id") == fieldText(first, "id") }.getLong("quantity"))
        // Posts an empty body; the first ledger line is expected to be the adjustment just saved.
        val line = objects(site { nativePost("inventory_records/data.php", JSONObject()).getJSONArray("data") }).first()
        assertEquals("库存调整" to "盘点修正", fieldText(line, "kind") to fieldText(line, "note"))
        // change is the new quantity minus the old one, e.g. 1,000 to 1,234 records 234; a lower
        // target gives a negative change.
        assertEquals(1234L - first.getLong("quantity"), line.getLong("change"))
    }

    @Test
    fun ledgerListsTheMonthsChangesOfOneProduct() {
        val screen = open("库存记录").waitFor("条库存变动")
        // Covers this month's first day to today. The screen then picks MAT-002, and its row count
        // must equal this request's result.
        val range = InventoryLedgerRequest(YearMonth.now().atDay(1), LocalDate.now(), "", "2")
        val rows = site { nativePost("inventory_records/data.php", range.payload()).getJSONArray("data") }
        // Without rows, the count check would match an empty result.
        assertTrue(rows.length() > 0)
        screen.click("全部产品").click("MAT-002 · 不锈钢紧固组件").waitFor("${formatQuantity(rows.length())} 条库存变动")
    }

    @Test
    fun reconciliationShowsTheLinesThatAdjustmentsMoved() {
        // The total counts every inventory row; the seeded data must leave exactly two lines
        // differing.
        open("库存对账").waitFor("共 ${stock().size} 项，2 项有差异")
    }

    @Test
    fun alertRulesAreListedAddedAndWarnOnTheWorkbench() {
        val screen = Screen.signIn()
        // The count before the new rule, so the workbench can be checked for exactly one more.
        val before = site { dashboard() }.getInt("alert_count")
        // The lower limit lies far above the seeded stock, so the new rule warns at once.
        screen.click("功能").click("库存预警").waitFor("已停用").click("新增预警规则").click("产品").click("MAT-001 · 工业级温度传感器")
            .click("仓库").click("周转库 · C 区").type("库存下限", "100000").type("库存上限", "200000").click("保存规则")
        // Back on 首页 the alert count has grown by one, and expanding the alerts lists MAT-001.
        screen.waitFor("周转库 · C 区 · 良品").click("返回").click("首页").waitFor("${before + 1} 条").click("展开库存预警").waitFor("MAT-001")
    }

    @Test
    fun editingAnAlertRuleEnablesIt() {
        // The seeded MAT-001 rule starts disabled; tapping it opens the edit form.
        val screen = open("库存预警").waitFor("已停用").click("MAT-001 · 工业级温度传感器").waitFor("编辑预警规则")
        screen.click("启用预警").click("保存规则").waitFor("库存预警").waitFor("MAT-008")
        // No 已停用 entry remains, so that rule was the only disabled one.
        assertFalse(screen.has("已停用"))
    }

    @Test
    fun importsTheMonthlyAttachmentAndComparesIt() {
        val screen = open("库存盘点").waitFor("未导入")
        val system = systemStock()
        // pick hands the in-memory workbook over as if it were chosen in the system picker.
        screen.click("导入附件").click("选择文件").pick("count.xlsx" to workbook())
        // Three sheets: MAT-001 matches one code, MAT fits several and waits for confirmation, and
        // XYZ-9 fits none; confirming imports all three.
        screen.click("解析预览").waitFor("已匹配 1 · 待确认 1 · 未匹配 1").click("确认导入 (3)").waitFor("共 3 个工作表")
        // The attachment ends at 100 + 20 − 5 = 115, so the shown difference is the system stock
        // minus 115, with its sign.
        screen.waitFor("已匹配").waitFor(signedStockCount(system - 115))
    }

    @Test
    fun registersACountForALine() {
        val screen = open("库存盘点").waitFor("未导入")
        val system = systemStock()
        screen.click("MAT-001").waitFor("实盘登记").type("实盘数量", "95")
        // The difference is previewed before submitting, e.g. a system stock of 100 against 95
        // counted gives 95 − 100 = −5.
        screen.waitFor(signedStockCount(95 - system)).click("提交登记").waitFor("已登记 MAT-001 实盘 95")
    }

    @Test
    fun aNegativeCountKeepsTheSubmitDisabled() {
        val screen = open("库存盘点").waitFor("未导入").click("MAT-001").waitFor("实盘登记").type("实盘数量", "-3")
        // A negative count shows a message instead of being accepted.
        screen.waitFor("请输入大于或等于 0 的整数")
        val submit = screen.nodes().first { with(screen) { it.text() } == "提交登记" }
        // Disabled semantics on the exact 提交登记 node show the button cannot be tapped.
        assertTrue(SemanticsProperties.Disabled in submit.config)
    }

    /** A monthly attachment: MAT-001 opens at 100, takes in 20 and gives out 5; "MAT" fits several codes, "XYZ-9" none. */
    private fun workbook(): ByteArray = XSSFWorkbook().use { book ->
        listOf("MAT-001", "MAT", "XYZ-9").forEach { name ->
            val sheet = book.createSheet(name)
            // The title is in row 0 and the header in row 2, with a blank row between, so the
            // parser has to look past the title.
            sheet.createRow(0).createCell(0).setCellValue("$name 月度库存")
            val header = sheet.createRow(2)
            listOf("日期", "期初", "入库", "出库").forEachIndexed { i, title -> header.createCell(i).setCellValue(title) }
            // Two weekly rows: 100 opening with 20 in, then 5 out, which nets to 115 per sheet.
            listOf(listOf(100.0, 20.0, 0.0), listOf(0.0, 0.0, 5.0)).forEachIndexed { r, values ->
                val row = sheet.createRow(3 + r)
                row.createCell(0).setCellValue("第 ${r + 1} 周")
                // Values start at column 1, after the week label in column 0.
                values.forEachIndexed { i, v -> row.createCell(i + 1).setCellValue(v) }
            }
        }
        // The workbook is written to memory only; no file is created.
        ByteArrayOutputStream().also(book::write).toByteArray()
    }
}
