// Stand-in for the company's WMS site backend: inventory pages (analysis, stock age, adjustment,
// ledger, reconciliation), alert rules and the monthly stock count, computed from the movements.
package com.galvelia.wms

import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.json.JSONArray
import org.json.JSONObject

/** What the stock count keeps: imported attachment sheets per month and the registered counts. */
internal class InventoryChecks {
    val attachments = HashMap<YearMonth, List<JSONObject>>()
    val counts = ArrayList<JSONObject>()
}

internal object WmsInventory {
    private val kindLabels = mapOf("entry" to "入库", "exits" to "出库", "adjust" to "库存调整")

    private fun ok() = JSONObject().put("success", true)

    private fun product(state: WmsState, id: Int) = state.products.first { it.id == id }

    private fun warehouse(state: WmsState, id: Int) = state.warehouses.first { it.id == id }

    /** The stock line of inventory/data.php with this id, or a 404. */
    private fun stockRow(call: Call, id: String): JSONObject? =
        WmsStock.inventory(call).body.getJSONArray("data").objects().firstOrNull { it.optString("id") == id.trim() }

    /** The effect of a movement on one product's stock in one warehouse (any warehouse when null). */
    private fun effect(movement: Movement, warehouseIds: Set<Int>?): Long {
        fun counted(id: Int) = warehouseIds == null || id in warehouseIds
        return when (movement.kind) {
            "entry", "adjust" -> if (counted(movement.warehouseId)) movement.quantity else 0
            "exits" -> if (counted(movement.warehouseId)) -movement.quantity else 0
            else -> (if (counted(movement.targetWarehouseId)) movement.quantity else 0) - (if (counted(movement.warehouseId)) movement.quantity else 0)
        }
    }

    /** Choices for the filters and forms: products as "code · name", warehouses by name. */
    private fun withChoices(state: WmsState, body: JSONObject): JSONObject = body
        .put("products", JSONArray(state.products.map { JSONObject().put("id", it.id).put("label", "${it.code} · ${it.name}") }))
        .put("warehouses", JSONArray(state.warehouses.map { JSONObject().put("id", it.id).put("label", it.name) }))

    /** GET inventory/analysis.php: per product, stock by quality and the last 30 days' entries and exits. */
    fun analysis(call: Call): Reply {
        val state = call.state
        val stock = WmsStock.ledger(state).stock
        val since = LocalDate.now().minusDays(29)
        val rows = JSONArray()
        state.products.forEach { product ->
            val lines = stock.filterKeys { it.productId == product.id }
            val moved = state.movements.filter { it.productId == product.id }
            fun recent(kind: String) = moved.filter { it.kind == kind && !it.date.toLocalDate().isBefore(since) }.sumOf { it.quantity }
            rows.put(
                JSONObject().put("product_id", product.id).put("product_code", product.code).put("product_name", product.name)
                    .put("quantity", lines.values.sumOf { it.quantity })
                    .put("good", lines.filterKeys { it.quality == "良品" }.values.sumOf { it.quantity })
                    .put("bad", lines.filterKeys { it.quality == "不良品" }.values.sumOf { it.quantity })
                    .put("warehouses", lines.count { it.value.quantity != 0L })
                    .put("entry_30", recent("entry")).put("exit_30", recent("exits"))
                    .put("last_moved", moved.maxOfOrNull { it.date }?.toLocalDate()?.toString().orEmpty())
            )
        }
        return Reply(200, ok().put("data", rows))
    }

    /** GET inventory/stock_age.php?id=: the stock line and its quantity by age, oldest inflows used last (first in, first out). */
    fun stockAge(call: Call): Reply {
        val row = stockRow(call, call.param("id")) ?: return Reply(404, WmsServer.failure("库存记录不存在"))
        val productId = row.getInt("product_id")
        val warehouseId = row.getInt("warehouse_id")
        val quality = row.getString("delivery_type")
        val inflows = call.state.movements.filter { it.productId == productId && it.quality == quality }.mapNotNull { movement ->
            val into = if (movement.kind == "transfer") movement.targetWarehouseId else movement.warehouseId
            val added = movement.kind == "entry" || movement.kind == "transfer" || (movement.kind == "adjust" && movement.quantity > 0)
            if (added && into == warehouseId) movement else null
        }.sortedByDescending { it.date }
        val buckets = listOf("30 天内" to 30L, "31–90 天" to 90L, "91–180 天" to 180L, "180 天以上" to Long.MAX_VALUE)
        val amounts = LongArray(buckets.size)
        var left = row.getLong("quantity")
        val today = LocalDate.now()
        inflows.forEach { movement ->
            if (left <= 0) return@forEach
            val taken = minOf(left, movement.quantity)
            val days = ChronoUnit.DAYS.between(movement.date.toLocalDate(), today)
            amounts[buckets.indexOfFirst { days <= it.second }] += taken
            left -= taken
        }
        // Stock that no recorded inflow explains counts as the oldest.
        if (left > 0) amounts[buckets.lastIndex] += left
        val ages = JSONArray(buckets.indices.map { JSONObject().put("label", buckets[it].first).put("quantity", amounts[it]) })
        return Reply(200, ok().put("data", row).put("ages", ages))
    }

    /** POST form inventory/update_inventory.php: sets the line's quantity by recording the difference as an adjustment. */
    fun updateInventory(call: Call): Reply {
        val state = call.state
        val row = stockRow(call, call.param("inventory_id")) ?: return Reply(404, WmsServer.failure("库存记录不存在"))
        val quantity = call.param("quantity").trim().toLongOrNull() ?: return Reply(400, WmsServer.failure("请输入整数库存数量"))
        val change = quantity - row.getLong("quantity")
        if (change != 0L) {
            state.movements += Movement(
                "adjust", (state.movements.filter { it.kind == "adjust" }.maxOfOrNull { it.id } ?: 0) + 1, LocalDateTime.now(),
                row.getInt("product_id"), row.getInt("warehouse_id"), 0, row.getString("delivery_type"), change,
                call.user!!.id, call.param("note").trim().ifBlank { "库存调整" },
            )
        }
        return Reply(200, ok().put("message", "库存已更新"))
    }

    /** POST JSON inventory_records/data.php: date_range "a 至 b", warehouse_id, product_id; each stock change with the balance before and after, newest first. */
    fun ledger(call: Call): Reply {
        val state = call.state
        val range = call.param("date_range")
        val from = range.substringBefore("至").trim().takeIf { it.isNotEmpty() }?.let(LocalDate::parse)
        val to = range.substringAfter("至", "").trim().takeIf { it.isNotEmpty() }?.let(LocalDate::parse)
        val warehouseId = call.param("warehouse_id").trim()
        val productId = call.param("product_id").trim()
        val rows = ArrayList<Pair<Movement, JSONObject>>()
        WmsStock.ledger(state).postings.forEach { posting ->
            val movement = posting.movement
            val day = movement.date.toLocalDate()
            if ((from != null && day.isBefore(from)) || (to != null && day.isAfter(to))) return@forEach
            if (productId.isNotEmpty() && productId != movement.productId.toString()) return@forEach
            // A transfer is two lines: out of its source and into its target.
            val sides = if (movement.kind == "transfer") {
                listOf(Triple("调拨出库", movement.warehouseId, posting.before to posting.after), Triple("调拨入库", movement.targetWarehouseId, posting.targetBefore to posting.targetAfter))
            } else {
                listOf(Triple(kindLabels.getValue(movement.kind), movement.warehouseId, posting.before to posting.after))
            }
            sides.filter { warehouseId.isEmpty() || warehouseId == it.second.toString() }.forEach { (label, warehouse, balance) ->
                val product = product(state, movement.productId)
                rows += movement to JSONObject().put("date", movement.date.toString().replace('T', ' ')).put("kind", label)
                    .put("product_code", product.code).put("product_name", product.name).put("warehouse_name", warehouse(state, warehouse).name)
                    .put("delivery_type", movement.quality).put("change", balance.second - balance.first)
                    .put("before", balance.first).put("after", balance.second).put("note", movement.note)
            }
        }
        val data = JSONArray(rows.sortedWith(compareByDescending<Pair<Movement, JSONObject>> { it.first.date }.thenByDescending { it.first.id }).map { it.second })
        return Reply(200, withChoices(state, ok().put("data", data)))
    }

    /** inventory_reconciliation/data.php: each stock line's book balance (entries, exits, transfers) against its stock; the difference is the adjustments. */
    fun reconciliation(call: Call): Reply {
        val state = call.state
        val rows = JSONArray()
        WmsStock.inventory(call).body.getJSONArray("data").objects().forEach { line ->
            val warehouseId = line.getInt("warehouse_id")
            val moved = state.movements.filter { it.productId == line.getInt("product_id") && it.quality == line.getString("delivery_type") }
            fun sum(kind: String, into: Boolean = false) = moved.filter { it.kind == kind && (if (into) it.targetWarehouseId else it.warehouseId) == warehouseId }.sumOf { it.quantity }
            val book = sum("entry") - sum("exits") + sum("transfer", true) - sum("transfer")
            rows.put(
                JSONObject().put("product_code", line.get("product_code")).put("product_name", line.get("product_name"))
                    .put("warehouse_name", line.get("warehouse_name")).put("delivery_type", line.get("delivery_type"))
                    .put("entry", sum("entry")).put("exit", sum("exits")).put("transfer_in", sum("transfer", true)).put("transfer_out", sum("transfer"))
                    .put("book", book).put("quantity", line.getLong("quantity")).put("difference", line.getLong("quantity") - book)
            )
        }
        return Reply(200, ok().put("data", rows))
    }

    /** GET alerts/data.php: the alert rules; a rule's id is its place in the list (rules are never deleted here). */
    fun alerts(call: Call): Reply {
        val state = call.state
        val rows = JSONArray()
        state.alertRules.forEachIndexed { index, rule ->
            val product = product(state, rule.productId)
            rows.put(
                JSONObject().put("id", index + 1).put("product_id", rule.productId).put("warehouse_id", rule.warehouseId)
                    .put("delivery_type", rule.quality).put("product_label", "${product.code} · ${product.name}")
                    .put("warehouse_label", warehouse(state, rule.warehouseId).name).put("delivery_type_label", rule.quality)
                    .put("min_stock", rule.min).put("max_stock", rule.max).put("is_enabled", if (rule.enabled) 1 else 0)
            )
        }
        return Reply(200, withChoices(state, ok().put("data", rows)))
    }

    /** POST form alerts/alerts.php (add) and alerts/alerts_edit.php (edit, with id): one rule per product, warehouse and quality. */
    fun saveAlert(call: Call): Reply {
        val state = call.state
        val index = if (call.path == "alerts/alerts_edit.php") (call.param("id").toIntOrNull() ?: 0) - 1 else -1
        if (call.path == "alerts/alerts_edit.php" && index !in state.alertRules.indices) return Reply(404, WmsServer.failure("预警规则不存在"))
        val productId = call.param("product_id").toIntOrNull()?.takeIf { id -> state.products.any { it.id == id } }
            ?: return Reply(400, WmsServer.failure("请选择产品"))
        val warehouseId = call.param("warehouse_id").toIntOrNull()?.takeIf { id -> state.warehouses.any { it.id == id } }
            ?: return Reply(400, WmsServer.failure("请选择仓库"))
        val quality = if (call.param("delivery_type").contains("不良品")) "不良品" else "良品"
        val min = call.param("min_stock").trim().toLongOrNull()
        val max = call.param("max_stock").trim().toLongOrNull()
        if (min == null || max == null || min < 0 || max < min) return Reply(400, WmsServer.failure("请填写有效的上下限（下限不大于上限）"))
        if (state.alertRules.withIndex().any { (i, it) -> i != index && it.productId == productId && it.warehouseId == warehouseId && it.quality == quality }) {
            return Reply(409, WmsServer.failure("该产品在此仓库已有预警规则"))
        }
        val rule = AlertRule(productId, warehouseId, quality, min, max, call.param("is_enabled") == "1")
        if (index >= 0) state.alertRules[index] = rule else state.alertRules += rule
        return Reply(200, ok().put("message", "预警规则已保存"))
    }

    /** The month given as yyyy-MM in the period field. */
    private fun period(call: Call): YearMonth = try {
        YearMonth.parse(call.param("period").trim())
    } catch (bad: Exception) {
        throw IllegalArgumentException("盘点月份有误")
    }

    /**
     * POST JSON inventory_checks/data.php: period, warehouse_ids (all when absent). Per product the
     * month's system figures (stock at month end, entries, exits) beside the imported attachment's.
     */
    fun comparison(call: Call): Reply {
        val state = call.state
        val month = period(call)
        val ids = call.json.optJSONArray("warehouse_ids")?.let { array -> (0 until array.length()).map { array.getInt(it) }.toSet() }
        val end = month.atEndOfMonth()
        val sheets = state.inventoryChecks.attachments[month].orEmpty()
        val rows = JSONArray()
        state.products.forEach { product ->
            val moved = state.movements.filter { it.productId == product.id }
            fun inMonth(kind: String) = moved.filter { it.kind == kind && YearMonth.from(it.date) == month && effect(it, ids) != 0L }.sumOf { it.quantity }
            val sheet = sheets.firstOrNull { it.optString("match_status") == "matched" && it.optString("product_code").equals(product.code, true) }
            rows.put(
                JSONObject().put("product_id", product.id).put("product_code", product.code)
                    .put("system_stock", moved.filter { !it.date.toLocalDate().isAfter(end) }.sumOf { effect(it, ids) })
                    .put("system_entry", inMonth("entry")).put("system_exit", inMonth("exits"))
                    .put("attachment_stock", sheet?.optLong("stock_qty") ?: 0).put("attachment_entry", sheet?.optLong("in_qty") ?: 0)
                    .put("attachment_exit", sheet?.optLong("out_qty") ?: 0).put("attachment_end", sheet?.optLong("end_qty") ?: 0)
                    .put("status", sheet?.let { "matched" } ?: "missing").put("matched_code", if (sheet != null) product.code else "")
            )
        }
        // Sheets that name no single product are listed as they are, without system figures.
        sheets.filter { it.optString("match_status") != "matched" }.forEach { sheet ->
            rows.put(
                JSONObject().put("product_id", "").put("product_code", sheet.optString("product_code"))
                    .put("attachment_stock", sheet.optLong("stock_qty")).put("attachment_entry", sheet.optLong("in_qty"))
                    .put("attachment_exit", sheet.optLong("out_qty")).put("attachment_end", sheet.optLong("end_qty"))
                    .put("status", sheet.optString("match_status")).put("matched_code", sheet.optJSONArray("matched_codes").strings().joinToString("、"))
            )
        }
        return Reply(200, ok().put("data", rows))
    }

    /**
     * POST multipart inventory_checks/preview.php (file): one sheet per product code; row 3 holds the
     * headers 期初, 入库, 出库 and the rows below the month's figures. Nothing is stored.
     */
    fun preview(call: Call): Reply {
        val state = call.state
        val upload = call.files.firstOrNull() ?: return Reply(400, WmsServer.failure("请选择盘点附件"))
        if (upload.bytes.size > 10 * 1024 * 1024) return Reply(400, WmsServer.failure("附件超过 10 MB"))
        val workbook = try {
            XSSFWorkbook(ByteArrayInputStream(upload.bytes))
        } catch (bad: Exception) {
            return Reply(400, WmsServer.failure("无法读取附件，请上传 .xlsx 文件"))
        }
        val sheets = JSONArray()
        val stats = mutableMapOf("matched" to 0, "ambiguous" to 0, "unmatched" to 0)
        workbook.use { book ->
            book.forEach { sheet ->
                val header = sheet.getRow(2) ?: return@forEach
                fun column(name: String) = header.firstOrNull { it.cellType == CellType.STRING && it.stringCellValue.contains(name) }?.columnIndex
                val columns = listOf("期初", "入库", "出库").map(::column)
                if (columns.any { it == null }) return@forEach
                fun value(row: Row, index: Int?) = row.getCell(index!!)?.takeIf { it.cellType == CellType.NUMERIC }?.numericCellValue?.toLong() ?: 0L
                val lines = (3..sheet.lastRowNum).mapNotNull(sheet::getRow)
                val opening = lines.firstOrNull()?.let { value(it, columns[0]) } ?: 0
                val entered = lines.sumOf { value(it, columns[1]) }
                val left = lines.sumOf { value(it, columns[2]) }
                val code = sheet.sheetName.trim()
                val exact = state.products.filter { it.code.equals(code, true) }
                val candidates = exact.ifEmpty { state.products.filter { it.code.contains(code, true) } }
                val status = when {
                    exact.size == 1 -> "matched"
                    candidates.isNotEmpty() -> "ambiguous"
                    else -> "unmatched"
                }
                stats[status] = stats.getValue(status) + 1
                sheets.put(
                    JSONObject().put("product_code", code).put("match_status", status).put("matched_codes", JSONArray(candidates.map { it.code }))
                        .put("stock_qty", opening).put("in_qty", entered).put("out_qty", left).put("end_qty", opening + entered - left)
                )
            }
        }
        return Reply(200, ok().put("file_name", upload.filename.orEmpty()).put("stats", JSONObject(stats as Map<*, *>)).put("sheets", sheets))
    }

    /** POST JSON inventory_checks/import.php: period and the preview; replaces that month's attachment. */
    fun import(call: Call): Reply {
        val month = period(call)
        val sheets = call.json.optJSONObject("preview")?.optJSONArray("sheets").objects()
        if (sheets.isEmpty()) return Reply(400, WmsServer.failure("没有可导入的工作表"))
        call.state.inventoryChecks.attachments[month] = sheets
        return Reply(200, ok().put("message", "已导入 ${month.year}年${month.monthValue}月附件，共 ${sheets.size} 个工作表"))
    }

    /** POST JSON inventory_checks/register.php: product_id, date, actual_qty, notes; kept beside the system stock of that day. */
    fun register(call: Call): Reply {
        val state = call.state
        val product = call.param("product_id").toIntOrNull()?.let { id -> state.products.firstOrNull { it.id == id } }
            ?: return Reply(400, WmsServer.failure("只能登记已匹配系统产品的盘点行"))
        val date = try { LocalDate.parse(call.param("date").trim()) } catch (bad: Exception) { throw IllegalArgumentException("盘点日期有误") }
        val actual = call.param("actual_qty").trim().toLongOrNull()?.takeIf { it >= 0 } ?: return Reply(400, WmsServer.failure("请输入大于或等于 0 的整数"))
        val system = state.movements.filter { it.productId == product.id && !it.date.toLocalDate().isAfter(date) }.sumOf { effect(it, null) }
        state.inventoryChecks.counts += JSONObject().put("product_id", product.id).put("date", date.toString()).put("actual_qty", actual)
            .put("system_stock", system).put("notes", call.param("notes").trim()).put("user_id", call.user!!.id)
        val difference = actual - system
        return Reply(200, ok().put("message", "已登记 ${product.code} 实盘 $actual，与系统库存相差 ${if (difference > 0) "+" else ""}$difference"))
    }
}
