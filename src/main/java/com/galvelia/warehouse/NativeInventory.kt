/*
 * The inventory pages pushed by route: item analysis, the stock age of one stock line and its
 * quantity adjustment, the inventory ledger, the reconciliation, and the alert rules with their
 * form. Each page reads its data from the site's folder of the same name.
 */
package com.galvelia.warehouse

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

/**
 * Chooses a page from the route's path, ignoring its query and fragment. Any path not listed, such
 * as alerts/alerts.php, falls through to the alert rule form, which is titled for a new rule when
 * id is blank.
 */
@Composable
internal fun NativeInventory(api: Api, route: String, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit) {
    // A missing id query parameter becomes "". For inventory/stock_age.php?id=7 this gives "7",
    // which is passed on to the detail, adjustment and alert form routes.
    val id = Uri.parse(route).getQueryParameter("id").orEmpty()
    when (route.substringBefore('?').substringBefore('#')) {
        "inventory/analysis" -> InventoryPage("库存品项分析", onBack, onExpired, { api.nativeGet("inventory/analysis.php") }) { data ->
            val rows = data.optJSONArray("data").objects()
            // The placeholder row stands in for an empty list, and items(rows) then adds nothing.
            if (rows.isEmpty()) item { NativeEmpty("暂无库存品项") }
            items(rows) { row ->
                InventoryCard("${fieldText(row, "product_code")} · ${fieldText(row, "product_name")}", listOf(
                    "库存合计" to quantityOf(row, "quantity"), "良品" to quantityOf(row, "good"), "不良品" to quantityOf(row, "bad"),
                    "有库存仓库" to quantityOf(row, "warehouses"), "近 30 天入库" to quantityOf(row, "entry_30"),
                    "近 30 天出库" to quantityOf(row, "exit_30"), "最近变动" to fieldText(row, "last_moved"),
                ))
            }
        }
        "inventory/stock_age.php" -> InventoryPage("库存明细", onBack, onExpired, { api.nativeGet("inventory/stock_age.php", mapOf("id" to id)) }) { data ->
            val row = data.optJSONObject("data") ?: JSONObject()
            item {
                InventoryCard("${fieldText(row, "product_code")} · ${fieldText(row, "product_name")}", listOf(
                    "仓库" to fieldText(row, "warehouse_name"), "品质" to fieldText(row, "delivery_type"),
                    "库存数量" to quantityOf(row, "quantity"), "更新时间" to fieldText(row, "updated_at"),
                ))
            }
            item {
                WmsCard {
                    Column {
                        SectionTitle("库龄分布")
                        data.optJSONArray("ages").objects().forEach { WmsValue(fieldText(it, "label"), quantityOf(it, "quantity")) }
                    }
                }
            }
            // Opens the adjustment route with the same id. That page loads stock_age.php again
            // instead of reusing this data.
            item { NativeAction("调整库存", { onOpen("调整库存", nativeUrl("inventory/inventory_edit.php", mapOf("id" to id))) }, primary = true) }
        }
        "inventory/inventory_edit.php" -> InventoryPage("调整库存", onBack, onExpired, { api.nativeGet("inventory/stock_age.php", mapOf("id" to id)) }) { data ->
            item { InventoryAdjustForm(api, id, data.optJSONObject("data"), onBack, onExpired) }
        }
        "inventory_records/index.php" -> InventoryLedger(api, onBack, onExpired)
        "inventory_reconciliation/index.php" -> InventoryPage("库存对账", onBack, onExpired, { api.nativeGet("inventory_reconciliation/data.php") }) { data ->
            val rows = data.optJSONArray("data").objects()
            // optLong gives 0 for a missing difference, so such rows count as matching. With
            // differences 0, 5 and −2 the note reads 共 3 项，2 项有差异.
            item { NativeNotice("账面结存 = 入库 − 出库 + 调拨入 − 调拨出；与实际库存的差异来自库存调整。共 ${rows.size} 项，${rows.count { it.optLong("difference") != 0L }} 项有差异。") }
            items(rows) { row ->
                InventoryCard("${fieldText(row, "product_code")} · ${fieldText(row, "warehouse_name")} · ${fieldText(row, "delivery_type")}", listOf(
                    "入库" to quantityOf(row, "entry"), "出库" to quantityOf(row, "exit"), "调拨入" to quantityOf(row, "transfer_in"),
                    "调拨出" to quantityOf(row, "transfer_out"), "账面结存" to quantityOf(row, "book"), "实际库存" to quantityOf(row, "quantity"),
                    "差异" to signedStockCount(row.optLong("difference")),
                ))
            }
        }
        "alerts/index.php" -> InventoryPage("库存预警", onBack, onExpired, { api.nativeGet("alerts/data.php") }, {
            // alerts/alerts.php has no branch of its own, so it opens the else form with a blank
            // id.
            NativeAction("新增预警规则", { onOpen("新增预警规则", "alerts/alerts.php") }, primary = true, modifier = Modifier.padding(14.dp, 10.dp, 14.dp, 0.dp))
        }) { data ->
            val rows = data.optJSONArray("data").objects()
            if (rows.isEmpty()) item { NativeEmpty("暂无预警规则") }
            // Each card's click handler comes from InventoryAlertEditAction for that row.
            items(rows) { row -> WmsCard(Modifier.clickable(onClick = InventoryAlertEditAction(onOpen, row))) { InventoryAlertRowContent(row) } }
        }
        else -> InventoryPage(if (id.isBlank()) "新增预警规则" else "编辑预警规则", onBack, onExpired, { api.nativeGet("alerts/data.php") }) { data ->
            item { InventoryAlertForm(api, id, data, onBack, onExpired) }
        }
    }
}

/** A page that loads [load] for each [key] and on refresh, then lists [body] under [header]. */
@Composable
internal fun InventoryPage(
    title: String,
    onBack: () -> Unit,
    onExpired: () -> Unit,
    load: suspend () -> JSONObject,
    header: @Composable ColumnScope.() -> Unit = {},
    key: Any? = null,
    body: LazyListScope.(JSONObject) -> Unit,
) {
    // These states are remembered without keys, so when key changes the previous data stays listed
    // while the new load runs. The loading indicator shows only before the first successful load.
    var refresh by remember { mutableIntStateOf(0) }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(true) }
    // A change of key or a refresh bump cancels the running load and starts another.
    LaunchedEffect(key, refresh) {
        busy = true; error = ""
        // CancellationException is rethrown so that a cancelled load leaves no error text; the
        // generic Exception catch after it would otherwise take it. Data from an earlier load is
        // kept when a load fails.
        try { data = load() } catch (_: SessionExpired) { onExpired() } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message ?: "加载失败" } finally { busy = false }
    }
    NativePage(title, onBack, { refresh++ }, busy) {
        header()
        // Copied to a local so the when branches can smart-cast the delegated state.
        val shown = data
        when {
            // An error takes precedence over data already loaded, and the retry bumps the same
            // refresh counter as the toolbar.
            error.isNotBlank() -> NativeErrorCard(error) { refresh++ }
            shown == null -> NativeLoading(Modifier.padding(24.dp))
            else -> LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { body(shown) }
        }
    }
}

/**
 * Shows a title line followed by one labelled value per pair, in list order.
 */
@Composable
private fun InventoryCard(title: String, values: List<Pair<String, String>>) = WmsCard {
    Column {
        Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        values.forEach { (label, value) -> WmsValue(label, value) }
    }
}

/**
 * Whole numbers are formatted with formatQuantity. Any other text, such as 12.5 or a blank, is
 * shown as received.
 */
private fun quantityOf(row: JSONObject, key: String) = fieldText(row, key).toLongOrNull()?.formatQuantity() ?: fieldText(row, key)

@Composable
private fun InventoryAdjustForm(api: Api, id: String, row: JSONObject?, onBack: () -> Unit, onExpired: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Held as MutableState objects rather than delegates, so inventoryAdjustSave can read and
    // write them from the launched coroutine.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // The target quantity starts at the current quantity and is reset when a different row
    // arrives. The note is not keyed on row, so it keeps its text.
    val quantity = remember(row) { mutableStateOf(fieldText(row, "quantity")) }
    val note = remember { mutableStateOf("") }
    val record = remember(row) { mutableStateOf(row) }
    WmsCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("${fieldText(row, "product_code")} · ${fieldText(row, "warehouse_name")} · ${fieldText(row, "delivery_type")}", color = ink, fontWeight = FontWeight.SemiBold)
            // quantityOf needs an object, so a missing row is read through an empty one.
            WmsValue("当前库存", quantityOf(row ?: JSONObject(), "quantity"))
            WmsInput("调整后数量", quantity.value, { quantity.value = it }, numeric = true)
            WmsInput("调整说明", note.value, { note.value = it })
            if (error.value.isNotBlank()) Text(error.value, color = danger, fontSize = 13.sp)
            // Each tap launches inventoryAdjustSave in the form's scope. The action is passed
            // !busy, so it is off while a save runs.
            NativeAction(if (busy.value) "保存中" else "保存调整", { scope.launch { inventoryAdjustSave(api, id, onBack, onExpired, busy, error, quantity, note, record) } }, !busy.value, true)
        }
    }
}

@Composable
private fun InventoryLedger(api: Api, onBack: () -> Unit, onExpired: () -> Unit) {
    // The range starts on the 1st of the current month and ends today. A blank warehouse or
    // product selects all.
    var request by remember { mutableStateOf(InventoryLedgerRequest(LocalDate.now().withDayOfMonth(1), LocalDate.now(), "", "")) }
    var warehouses by remember { mutableStateOf(listOf<WmsChoice>()) }
    var products by remember { mutableStateOf(listOf<WmsChoice>()) }
    // request is passed as the page key, so changing any date or filter reloads the page. Each
    // load also refreshes both choice lists from the same response, so the filters offer whatever
    // the last query returned.
    InventoryPage("库存记录", onBack, onExpired, {
        api.nativePost("inventory_records/data.php", request.payload()).also {
            warehouses = inventoryChoices(it, "warehouses")
            products = inventoryChoices(it, "products")
        }
    }, {
        Column(Modifier.padding(14.dp, 10.dp, 14.dp, 0.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                WmsDateField("从", request.from, { request = request.copy(from = it) }, Modifier.weight(1f))
                WmsDateField("至", request.to, { request = request.copy(to = it) }, Modifier.weight(1f))
            }
            // A blank choice is placed first in each filter so it can be cleared back to all.
            WmsChoiceField("仓库", request.warehouse, listOf(WmsChoice("", "全部仓库")) + warehouses, { request = request.copy(warehouse = it) }, hint = "全部仓库")
            WmsChoiceField("产品", request.product, listOf(WmsChoice("", "全部产品")) + products, { request = request.copy(product = it) }, hint = "全部产品")
        }
    }, request) { data ->
        val rows = data.optJSONArray("data").objects()
        item { Text("${formatQuantity(rows.size)} 条库存变动", color = muted, fontSize = 13.sp) }
        items(rows) { row ->
            InventoryCard("${fieldText(row, "date")} · ${fieldText(row, "kind")}", listOf(
                "产品" to "${fieldText(row, "product_code")} · ${fieldText(row, "product_name")}", "仓库" to fieldText(row, "warehouse_name"),
                "品质" to fieldText(row, "delivery_type"), "变动" to signedStockCount(row.optLong("change")),
                "变动前" to quantityOf(row, "before"), "变动后" to quantityOf(row, "after"), "备注" to fieldText(row, "note"),
            ))
        }
    }
}

/** The site's choice list under [key]: id and label of each, in label order. */
private fun inventoryChoices(data: JSONObject, key: String) =
    data.optJSONArray(key).objects().map { WmsChoice(fieldText(it, "id"), fieldText(it, "label")) }.sortedWith(WmsChoiceLabelOrder)

/**
 * Edits the rule whose id matches, or creates one when id is blank. data is the alerts/data.php
 * response, which supplies both the rules and the two choice lists.
 */
@Composable
private fun InventoryAlertForm(api: Api, id: String, data: JSONObject, onBack: () -> Unit, onExpired: () -> Unit) {
    // No match, including a blank id, leaves rule null. Quality then falls back to 良品 whenever its
    // stored value is blank.
    val rule = data.optJSONArray("data").objects().firstOrNull { fieldText(it, "id") == id }
    val scope = rememberCoroutineScope()
    var product by remember(rule) { mutableStateOf(fieldText(rule, "product_id")) }
    var warehouse by remember(rule) { mutableStateOf(fieldText(rule, "warehouse_id")) }
    var quality by remember(rule) { mutableStateOf(fieldText(rule, "delivery_type").ifBlank { "良品" }) }
    var min by remember(rule) { mutableStateOf(fieldText(rule, "min_stock")) }
    var max by remember(rule) { mutableStateOf(fieldText(rule, "max_stock")) }
    // A new rule starts enabled. An existing rule is enabled only when is_enabled is 1, and optInt
    // reads a missing flag as 0.
    var enabled by remember(rule) { mutableStateOf(rule == null || rule.optInt("is_enabled") == 1) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    WmsCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // An unknown id only shows a warning. The form stays usable and would save to the edit
            // endpoint with that id.
            if (id.isNotBlank() && rule == null) Text("预警规则不存在", color = danger, fontSize = 13.sp)
            WmsChoiceField("产品", product, inventoryChoices(data, "products"), { product = it })
            WmsChoiceField("仓库", warehouse, inventoryChoices(data, "warehouses"), { warehouse = it })
            WmsChoiceField("品质", quality, listOf(WmsChoice("良品", "良品"), WmsChoice("不良品", "不良品")), { quality = it })
            WmsInput("库存下限", min, { min = it }, numeric = true)
            WmsInput("库存上限", max, { max = it }, numeric = true)
            WmsCheckboxOption("启用预警", enabled) { enabled = it }
            if (error.isNotBlank()) Text(error, color = danger, fontSize = 13.sp)
            NativeAction(if (busy) "保存中" else "保存规则", {
                // busy is set before the coroutine starts, so the button is turned off by the same
                // tap.
                busy = true; error = ""
                scope.launch {
                    try {
                        // The bounds are trimmed, product and warehouse are sent as choice ids,
                        // and the switch is sent as 1 or 0.
                        val fields = mapOf("id" to id, "product_id" to product, "warehouse_id" to warehouse, "delivery_type" to quality, "min_stock" to min.trim(), "max_stock" to max.trim(), "is_enabled" to if (enabled) "1" else "0")
                        // A blank id posts to the create endpoint and any other id to the edit
                        // endpoint. onBack runs only after the post returns, so a failure keeps
                        // the form open and shows its message.
                        api.nativeForm(if (id.isBlank()) "alerts/alerts.php" else "alerts/alerts_edit.php", fields)
                        onBack()
                    } catch (_: SessionExpired) { onExpired() } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message ?: "保存预警规则失败" } finally { busy = false }
                }
            }, !busy, true)
        }
    }
}
