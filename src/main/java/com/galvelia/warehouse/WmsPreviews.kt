/*
 * Builds Compose design-time previews of the warehouse screens from fixed JSON fixtures instead of
 * network responses. Fixtures are parsed with org.json, turned into object lists by objects and,
 * for stock, mapped through stockLine. They are then passed to the screen content composables with
 * no-op callbacks and fixed flag and text arguments. PreviewPhone wraps most previews in WmsTheme,
 * gives the content the height left above the bottom bar and marks the given tab as selected
 * there. The grant previews filter operations by path prefix, and the annual report preview builds
 * its monthly series in code before adding comparison data.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

// Preview fixtures shaped like the API payloads, decoded through the same
// helpers as live data.
internal val demoDashboard = JSONObject("""
    {
      "today":{"entry":1248,"exit":986},"month":{"entry":9580,"exit":7462},
      "stock":{"total":3240,"sku":17},"alert_count":3,
      "warehouses":[
        {"id":1,"name":"原料库 · A 区","good":1520,"bad":8},
        {"id":2,"name":"成品库 · B 区","good":1102,"bad":10},
        {"id":3,"name":"周转库 · C 区","good":600,"bad":0}
      ],
      "alerts":[
        {"product_code":"MAT-008","warehouse_name":"原料库 · A 区","qty":12,"kind":"low"},
        {"product_code":"MAT-011","warehouse_name":"成品库 · B 区","qty":8,"kind":"low"},
        {"product_code":"MAT-015","warehouse_name":"成品库 · B 区","qty":260,"kind":"high"}
      ]
    }
    """.trimIndent())

/**
 * Only the first row has updated_at, so the list holds rows both with and without that field; each
 * parsed object is mapped through stockLine once, when the file-level value is first read.
 */
internal val demoStock = objects(JSONArray("""
    [
      {"id":1,"product_code":"MAT-001","product_name":"工业级温度传感器","warehouse_id":1,"warehouse_name":"原料库 · A 区","warehouse_code":"WH-A01","delivery_type":"良品","quantity":450,"updated_at":"2026-11-22 09:30"},
      {"id":2,"product_code":"MAT-002","product_name":"不锈钢紧固组件","warehouse_id":1,"warehouse_name":"原料库 · A 区","warehouse_code":"WH-A01","delivery_type":"良品","quantity":1200},
      {"id":3,"product_code":"MAT-008","product_name":"耐高温密封件","warehouse_id":1,"warehouse_name":"原料库 · A 区","warehouse_code":"WH-A01","delivery_type":"不良品","quantity":12},
      {"id":4,"product_code":"MAT-010","product_name":"五芯工业电缆","warehouse_id":2,"warehouse_name":"成品库 · B 区","warehouse_code":"WH-B01","delivery_type":"良品","quantity":88},
      {"id":5,"product_code":"MAT-011","product_name":"数字压力变送器","warehouse_id":2,"warehouse_name":"成品库 · B 区","warehouse_code":"WH-B01","delivery_type":"良品","quantity":54}
    ]
""".trimIndent())).map(::stockLine)

/**
 * Unlike demoStock, these objects are not mapped, so RecordsContent gets the parsed JSONObjects as
 * they are.
 */
internal val demoRecords = objects(JSONArray("""
    [
      {"id":1,"product_code":"MAT-001","warehouse_name":"原料库 · A 区","delivery_type":"采购入库","quantity":80,"date":"2026-11-22 10:20"},
      {"id":2,"product_code":"MAT-010","warehouse_name":"成品库 · B 区","delivery_type":"其它入库","quantity":50,"date":"2026-11-22 09:46"},
      {"id":3,"product_code":"MAT-002","warehouse_name":"原料库 · A 区","delivery_type":"采购入库","quantity":125,"date":"2026-11-22 09:20"},
      {"id":4,"product_code":"MAT-008","warehouse_name":"原料库 · A 区","delivery_type":"不良品入库","quantity":12,"date":"2026-11-21 16:40"},
      {"id":5,"product_code":"MAT-011","warehouse_name":"成品库 · B 区","delivery_type":"采购入库","quantity":36,"date":"2026-11-21 14:15"}
    ]
""".trimIndent()))

/**
 * sales_mom_percent is a string while every other figure is a number, and some MoM and YoY values
 * are negative, so a preview shows both signs.
 */
internal val demoBusiness = JSONObject("""
    {
      "sales_mom_percent":"8.12",
      "dailySales":[120,168,97,142,191,112,53],
      "totals":{
        "currentMonthQuantity":7462,"currentMonthSales":176300.85,"currentMonthProfit":32987.6,
        "currentMonthAfterSales":839.22,"monthQtyYoY":12.5,"monthProfitMoM":5.1,"monthAfterSalesMoM":-7.8,
        "currentYearTotal":44893,"currentYearSales":1703712.3,"currentYearProfit":314016.7,
        "currentYearAfterSales":12005.8,"orderYoY":11.8,"salesYoY":9.6,"profitYoY":7.4,"afterSalesYoY":-5.2,
        "currentWeekQty":883,"weekQtyWoW":10.65
      },
      "category_order_count_stats_current_year":{"传感器":23750,"电气件":12452,"五金件":8691}
    }
""".trimIndent())

/**
 * Shared frame for the tab previews: theme, canvas background, content area and bottom bar; dark
 * defaults to true unless a preview passes false.
 */
@Composable
private fun PreviewPhone(
    tab: WarehouseTab,
    dark: Boolean = true,
    content: @Composable () -> Unit
) {
    WmsTheme(dark) {
        Column(Modifier.fillMaxSize().background(canvas), Arrangement.Top) {
            // weight(1f) gives the box whatever height the bottom bar leaves over, so tall content
            // cannot push the bar off the preview; the top padding sits inside that box.
            Box(Modifier.weight(1f).padding(top = WmsTabTopPadding)) { content() }
            // The bar only shows which tab is selected; its click callback is empty, so tapping a
            // tab in interactive mode does nothing.
            WmsBottomBar(tab) {}
        }
    }
}

@Preview(showBackground = true, widthDp = 402, heightDp = 874)
@Composable
fun WorkbenchPresentation() = PreviewPhone(WarehouseTab.Workbench) {
    // All four callbacks are no-ops and the grant list is just baseOperations, so only the base
    // operations appear.
    WorkbenchContent(demoDashboard, false, "", {}, {}, {}, {}, baseOperations)
}

@Preview(showBackground = true, widthDp = 402, heightDp = 874, uiMode = android.content.res.Configuration.UI_MODE_NIGHT_NO)
@Composable
fun WorkbenchLightPresentation() = PreviewPhone(WarehouseTab.Workbench, dark = false) {
    WorkbenchContent(demoDashboard, false, "", {}, {}, {}, {}, baseOperations)
}

@Preview(showBackground = true, widthDp = 402, heightDp = 874, uiMode = android.content.res.Configuration.UI_MODE_NIGHT_NO)
@Composable
fun StockLightPresentation() {
    // Zero quantities in each JSON shape (0, "0.00", "-0.00") plus a negative
    // row, ahead of the regular demo stock.
    val fixture = remember {
        // These four rows come before demoStock in the list; remember parses them only once, not
        // on every recomposition.
        objects(JSONArray("""
            [
              {"id":101,"product_code":"MAT-ZERO-A","product_name":"零库存测试","warehouse_id":99,"warehouse_name":"零库存测试库","delivery_type":"良品","quantity":0},
              {"id":102,"product_code":"MAT-ZERO-B","product_name":"零库存小数测试","warehouse_id":99,"warehouse_name":"零库存测试库","delivery_type":"良品","quantity":"0.00"},
              {"id":103,"product_code":"MAT-ZERO-C","product_name":"零库存负号测试","warehouse_id":99,"warehouse_name":"零库存测试库","delivery_type":"良品","quantity":"-0.00"},
              {"id":104,"product_code":"MAT-009","product_name":"定位夹具","warehouse_id":1,"warehouse_name":"原料库 · A 区","delivery_type":"良品","quantity":-5}
            ]
        """.trimIndent())).map(::stockLine) + demoStock
    }
    PreviewPhone(WarehouseTab.Stock, dark = false) {
        // Keeping the filters in remembered state and writing back through the callback lets
        // filter changes re-render StockContent in interactive preview mode.
        val filters = remember { mutableStateOf(StockFilters()) }
        StockContent(fixture, filters.value, false, "", {}, { filters.value = it })
    }
}

@Preview(showBackground = true, widthDp = 402, heightDp = 874)
@Composable
fun StockPresentation() = PreviewPhone(WarehouseTab.Stock) {
    // The filters are fixed and the change callback is empty, so the filter controls have no
    // visible effect here.
    StockContent(demoStock, StockFilters(), false, "", {}, {})
}

@Preview(showBackground = true, widthDp = 402, heightDp = 874)
@Composable
fun StockDetailPresentation() = PreviewPhone(WarehouseTab.Stock) {
    // Both buttons are no-ops, and the body is static text that is not read from any fixture.
    WmsAlertDialog(
        title = "库存详情",
        confirmText = "关闭调拨",
        onDismiss = {},
        onConfirm = {}
    ) {
        Text(
            "MAT-001 / 原料库 · A 区\n安全库存 800\n建议动作：创建调拨或补货申请"
        )
    }
}

@Preview(showBackground = true, widthDp = 402, heightDp = 874)
@Composable
fun RecordsPresentation() = PreviewPhone(WarehouseTab.Records) {
    // The "entry" argument and November 2026 match the dates in demoRecords; the three trailing
    // callbacks are no-ops.
    RecordsContent(demoRecords, "entry", java.time.YearMonth.of(2026, 11), false, "", {}, {}, {})
}

@Preview(showBackground = true, widthDp = 402, heightDp = 874)
@Composable
fun OperationsPresentation() = PreviewPhone(WarehouseTab.More) {
    OperationsContent(demoDashboard, false, "", baseOperations, {}, {}, {})
}

@Preview(showBackground = true, widthDp = 402, heightDp = 874, uiMode = android.content.res.Configuration.UI_MODE_NIGHT_NO)
@Composable
fun OperationsLightPresentation() = PreviewPhone(WarehouseTab.More, dark = false) {
    OperationsContent(demoDashboard, false, "", baseOperations, {}, {}, {})
}

// Workbench with the base operations plus every operation under the given path prefixes.
@Composable
private fun WorkbenchWithGrants(vararg modulePrefixes: String) {
    // The filter keeps the order of operations. An operation in baseOperations stays even if no
    // prefix matches, and with no prefixes any() is false, so only the base operations are left.
    val grants = operations.filter { operation ->
        operation in baseOperations || modulePrefixes.any { operation.path.startsWith(it) }
    }
    PreviewPhone(WarehouseTab.Workbench, false) {
        WorkbenchContent(demoDashboard, false, "", {}, {}, {}, {}, grants)
    }
}

/**
 * Both prefixes are granted, so operations under either path appear next to the base ones.
 */
@Preview(showBackground = true, widthDp = 402, heightDp = 874)
@Composable
fun WorkbenchWithVmiAndSrm() = WorkbenchWithGrants("vmi/", "hisense/")

@Preview(showBackground = true, widthDp = 402, heightDp = 874)
@Composable
fun WorkbenchWithVmi() = WorkbenchWithGrants("vmi/")

@Preview(showBackground = true, widthDp = 402, heightDp = 874)
@Composable
fun WorkbenchWithSrm() = WorkbenchWithGrants("hisense/")

@Preview(showBackground = true, widthDp = 402, heightDp = 874, uiMode = android.content.res.Configuration.UI_MODE_NIGHT_NO)
@Composable
fun BusinessReportsPresentation() = PreviewPhone(WarehouseTab.Reports, dark = false) {
    BusinessContent(demoBusiness, false)
}

@Preview(showBackground = true, widthDp = 402, heightDp = 874)
@Composable
fun WarehouseReportsPresentation() = PreviewPhone(WarehouseTab.Reports) {
    // Adding the list to itself gives ten rows in which each id and product appears twice, so the
    // report receives duplicate rows.
    WarehouseContent(demoStock + demoStock)
}

@Preview(showBackground = true, widthDp = 350, heightDp = 760)
@Composable
fun AnnualReportPresentation() {
    val summary = remember {
        // monthly starts as an empty array and is filled by the apply block before remember
        // returns the object.
        JSONObject("""{"summary":{"year":2026,"last_year":2025,"current":{"quantity":44893,"amount":1703712.30,"profit":314016.70,"profit_margin":18.43},"last":{"quantity":40155,"amount":1554482.02,"profit":292380.13},"yoy":{"quantity":11.8,"amount":9.6,"profit":7.4,"profit_margin":-0.38}},"monthly":[]}""").apply {
            val monthly = getJSONArray("monthly")
            listOf(3060, 2870, 3560, 4012, 3652, 4730, 5460, 4130, 3894, 4291, 5234, 0).forEachIndexed { index, current ->
                val last = 2600 + index * 140
                monthly.put(
                    JSONObject()
                        .put("month", index + 1)
                        .put("current", JSONObject().put("quantity", current))
                        .put("last", JSONObject().put("quantity", last))
                        .put("change_rate", JSONObject().put("quantity", (current - last) * 100.0 / last))
                )
            }
            // Called after the monthly loop, so it receives the summary with all twelve months in
            // place, plus after-sales arrays, a 2024 order series and pie slices.
            addMiniProgramComparison(
                this,
                JSONObject("""
                    {
                      "afterSales":{
                        "current":[980.5,946,1120,950,870,920,1100,1030,990,1090,839.22,0],
                        "last":[1140,1090,1110,1230,1190,1000,1140,1190,1080,1130,910,1230]
                      },
                      "orders":{"y2024":[2400,2180,3200,3000,2600,3020,4170,3100,3780,3510,4090,3100]},
                      "pie":[{"name":"传感器","value":23750},{"name":"电气件","value":12452},{"name":"五金件","value":8691}]
                    }
                """.trimIndent())
            )
        }
    }
    // This preview skips PreviewPhone, so there is no bottom bar; the two charts sit in a padded
    // column with 12 dp between them and share the same summary object.
    WmsTheme(false) {
        Column(
            Modifier.fillMaxSize().background(canvas).padding(16.dp),
            Arrangement.spacedBy(12.dp)
        ) {
            NativeSalesTrend(summary)
            NativeSaleProductMix(summary)
        }
    }
}
