/*
 * UI tests for the supplier pages, driven through Screen. Each test signs in, opens one page from
 * the 功能 tab and waits for a known row. It then applies a filter, queries, and checks that the
 * printed total drops to an exact count and that an expected value shows. Totals are read from the
 * page's "共 N 条" text, so that text must be on screen both before and after the query. The export
 * test answers the save picker with local files and reads the CSV and Excel output back.
 */
package com.galvelia.warehouse

import java.io.File
import java.time.LocalDate
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The VMI and SRM pages, opened from 功能, against the synced supplier rows of the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
class SupplyTest {
    @Before
    fun startBackend() = Backend.fresh()

    /** Signs in, opens [module] from 功能 and waits for a row showing [shown]. */
    private fun open(module: String, shown: String): Screen =
        Screen.signIn().click("功能").click(module).waitFor(shown)

    /**
     * Reads N from the first text on screen that matches "共 N 条", so "共 12 条" gives 12.
     * firstNotNullOf throws if no such text shows.
     */
    private fun Screen.count(): Int = texts().firstNotNullOf { Regex("共 (\\d+) 条").find(it) }.groupValues[1].toInt()

    /** Sets a filter, queries, and checks that fewer rows are left: exactly [left]. */
    private fun Screen.narrows(left: Int, filter: Screen.() -> Unit): Screen {
        // The count is taken before the filter is applied. waitFor passes only once the new total
        // appears, and the assertion then fails if the page already showed [left] rows or fewer.
        val before = count()
        filter()
        click("查询").waitFor("共 $left 条")
        assertTrue(before > left)
        return this
    }

    @Test
    fun vmiStockFiltersByMaterial() {
        open("VMI 库存", "MAT-002").narrows(1) { type("物料编码", "MAT-011") }.waitFor("数字压力变送器")
    }

    @Test
    fun vmiOrdersFilterByOrderType() {
        open("VMI 订单", "冰箱事业部").narrows(1) { click("订单类型").click("售后订单") }.waitFor("MAT-011")
    }

    @Test
    fun forecastFiltersByMaterial() {
        open("T+2 预测订单", "MAT-002").narrows(1) { type("物料编码", "MAT-002") }.waitFor("缺口差值 -20")
    }

    @Test
    fun vmiFlowFiltersByDirectionAndShowsTheOutboundState() {
        // Two filters go into one query: the direction is picked from its choice field, then the
        // material is typed.
        open("VMI 流水", "MAT-011").narrows(1) { click("出入库类型").click("出库"); type("物料编码", "MAT-011") }.waitFor("已锁定")
    }

    @Test
    fun vmiReconciliationFiltersByMaterial() {
        open("VMI 对账", "MAT-002").narrows(1) { type("物料编码", "MAT-001") }.waitFor("工业级温度传感器")
    }

    @Test
    fun srmScheduleFiltersByDescriptionAndShowsTheSuggestion() {
        open("SRM 订单", "库存充足").narrows(1) { type("物料描述", "电缆") }.waitFor("尽快发货")
    }

    @Test
    fun srmHistoryOpensFromTheSchedule() {
        // The history page is reached from the schedule page rather than from 功能, and it must
        // support the same material filter.
        open("SRM 订单", "库存充足").click("SRM 历史排程").waitFor("MAT-011").narrows(1) { type("物料编码", "MAT-011") }
    }

    @Test
    fun srmDeliveryFiltersByOrderAndShowsTheAutoExitState() {
        // Two deliveries remain for this order, and both states must show among them.
        open("SRM 发货", "SRM-D-0005").narrows(2) { type("采购订单号", "PO-4500003") }.waitFor("部分出库").waitFor("已自动出库")
    }

    @Test
    fun srmReconciliationFiltersByMaterial() {
        open("SRM 对账", "MAT-002").narrows(1) { type("物料编码", "MAT-010") }.waitFor("电气件")
    }

    @Test
    fun exportsTheStockAsCsvAndExcel() {
        val screen = open("VMI 库存", "MAT-002")
        val csv = File("target/supply-export/stock.csv")
        screen.click("导出").click("CSV 文件").saveTo(csv)
        // The CSV starts with a UTF-8 byte-order mark, ends lines with CRLF, and quotes every
        // field.
        val lines = csv.readText(Charsets.UTF_8).removePrefix("\ufeff").split("\r\n")
        assertTrue(lines[0].startsWith("\"物料编码\",\"物料属性\",\"仓库编码\""))
        assertTrue(lines.any { it.startsWith("\"MAT-001\",\"VMI 寄售\",\"WH-A01\",\"原料库 · A 区\",\"260\"") })
        val xlsx = File("target/supply-export/stock.xlsx")
        screen.click("导出").click("Excel 表格").saveTo(xlsx)
        XSSFWorkbook(xlsx).use { book ->
            val sheet = book.getSheetAt(0)
            assertEquals("库存数量", sheet.getRow(0).getCell(4).stringCellValue)
            // The row is found by its first cell rather than its position. Columns 4 and 5 must be
            // stored as numbers, which numericCellValue requires.
            val row = (1..sheet.lastRowNum).map(sheet::getRow).first { it.getCell(0).stringCellValue == "MAT-011" }
            assertEquals(30.0, row.getCell(4).numericCellValue, 0.0)
            assertEquals(20.0, row.getCell(5).numericCellValue, 0.0)
        }
    }

    @Test
    fun anEndDateBeforeTheStartIsRefused() {
        val today = LocalDate.now()
        // The end date is set one day before the start, and the query must be refused with this
        // message.
        open("VMI 订单", "冰箱事业部").type("开始日期", today.toString()).type("结束日期", today.minusDays(1).toString())
            .click("查询").waitFor("结束日期不能早于开始日期")
    }
}
