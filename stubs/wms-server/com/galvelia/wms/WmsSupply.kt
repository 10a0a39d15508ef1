// Stand-in for the company's WMS site backend: the VMI and SRM pages, answered from the supplier
// rows the site syncs (kept in seed.json under "supply") and from the site's own stock ledger.
package com.galvelia.wms

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONObject

internal object WmsSupply {
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** One synced row: its seed object, the product it names and when it happened. */
    private class Synced(val row: JSONObject, val product: Product, val at: LocalDateTime) {
        val day: LocalDate get() = at.toLocalDate()
    }

    private fun synced(call: Call, key: String): List<Synced> {
        val state = call.state
        val today = LocalDate.now()
        return state.seed.optJSONObject("supply")?.optJSONArray(key).objects().map { row ->
            Synced(row, state.products.first { it.id == row.getInt("product_id") },
                today.minusDays(row.getLong("days_ago")).atTime(LocalTime.parse(row.optString("time", "09:00"))))
        }
    }

    private fun account(call: Call) = call.state.seed.optJSONObject("supply")?.optString("account").orEmpty()

    private fun warehouse(call: Call, row: JSONObject) = call.state.warehouses.first { it.id == row.getInt("warehouse_id") }

    private fun has(value: String, filter: String) = filter.isBlank() || value.contains(filter.trim(), true)

    private fun list(rows: List<JSONObject>, extra: JSONObject = JSONObject()) = extra.put("success", true).put("data", JSONArray(rows))

    /** The page's module grant; the site answers 403 without it. */
    private fun denied(call: Call, module: String) = if (call.user!!.modules[module] == true) null
    else Reply(403, WmsServer.failure("当前账号没有此功能的权限"))

    /** date_range "a 至 b" (or the named pair), either side open. */
    private fun range(call: Call, from: String = "", to: String = ""): (LocalDate) -> Boolean {
        val text = call.param("date_range")
        val (start, end) = if ("至" in text) text.substringBefore("至").trim() to text.substringAfter("至").trim()
        else call.param(from).trim() to call.param(to).trim()
        try {
            val first = start.takeIf { it.isNotEmpty() }?.let(LocalDate::parse)
            val last = end.takeIf { it.isNotEmpty() }?.let(LocalDate::parse)
            return { day -> (first == null || !day.isBefore(first)) && (last == null || !day.isAfter(last)) }
        } catch (bad: DateTimeParseException) {
            throw IllegalArgumentException("日期格式有误")
        }
    }

    private fun sumOf(rows: List<Synced>, key: String) = rows.sumOf { it.row.optLong(key) }

    /** VMI flows with their direction; the stock left is entries minus exits. */
    private fun flows(call: Call) = synced(call, "vmi_flow")

    private fun signedFlow(flow: Synced) = if (flow.row.getString("type") == "出库") -flow.row.getLong("quantity") else flow.row.getLong("quantity")

    /** POST JSON {materialCode?, whCode?}: VMI stock per material and warehouse from the synced flows. */
    fun stock(call: Call): Reply {
        denied(call, "vmi")?.let { return it }
        val rows = flows(call).groupBy { it.product.id to it.row.getInt("warehouse_id") }.map { (_, group) ->
            val last = group.maxBy { it.at }
            val warehouse = warehouse(call, last.row)
            val total = group.sumOf(::signedFlow)
            val locked = group.filter { it.row.getString("type") == "出库" }.sumOf { it.row.optLong("locked") }
            JSONObject().put("materialCode", last.product.code).put("materialName", last.product.name)
                .put("materialPropDesc", last.row.optString("prop")).put("whCode", warehouse.code).put("whName", warehouse.name)
                .put("totalQty", total).put("lockedQty", locked).put("availableQty", total - locked)
                .put("account_name", account(call)).put("updateTime", last.at.format(stamp))
                .put("created_at", group.minBy { it.at }.at.format(stamp))
        }.filter { has(it.getString("materialCode"), call.param("materialCode")) && has(it.getString("whCode"), call.param("whCode")) }
        return Reply(200, list(rows))
    }

    /** POST JSON {partCode?, warehouseCode? (事业部), orderType?, date_range?}: VMI orders. */
    fun orders(call: Call): Reply {
        denied(call, "vmi")?.let { return it }
        val inRange = range(call)
        val rows = synced(call, "vmi_orders").filter { order ->
            inRange(order.day) && has(order.product.code, call.param("partCode")) &&
                has(order.row.getString("factory_code"), call.param("warehouseCode")) &&
                (call.param("orderType").isBlank() || order.row.getString("type") == call.param("orderType"))
        }.map { order ->
            JSONObject().put("deliveryDate", order.day.toString()).put("materielNo", order.product.code).put("materiel", order.product.name)
                .put("orderNum", order.row.getLong("quantity")).put("factoryNo", order.row.getString("factory_code"))
                .put("factory", order.row.getString("factory")).put("orderType", order.row.getString("type"))
                .put("line", order.row.optString("line")).put("account_name", account(call)).put("sync_time", order.at.format(stamp))
        }
        return Reply(200, list(rows))
    }

    /** POST JSON {partCode?, warehouseCode? (工厂), date_range?}: T+2 forecast against real demand. */
    fun forecast(call: Call): Reply {
        denied(call, "vmi")?.let { return it }
        val inRange = range(call)
        val rows = synced(call, "vmi_forecast").filter {
            inRange(it.day) && has(it.product.code, call.param("partCode")) && has(it.row.getString("factory"), call.param("warehouseCode"))
        }.map { forecast ->
            val row = forecast.row
            JSONObject().put("dataDate", forecast.day.toString()).put("matnr", forecast.product.code).put("factory", row.getString("factory"))
                .put("forecastTotal", row.getLong("forecast")).put("realTotal", row.getLong("real"))
                .put("gapTotal", row.getLong("forecast") - row.getLong("real")).put("tomorrowGap", row.optLong("tomorrow_gap"))
                .put("scheduleText", row.optString("schedule")).put("unit", row.optString("unit", "PCS"))
                .put("account_name", account(call)).put("sync_time", forecast.at.format(stamp))
        }
        return Reply(200, list(rows))
    }

    /**
     * POST JSON {partCode?, warehouseCode?, mobileTypeDesc?, date_range?}: the VMI flows, each with its
     * stock side: an exit flow registered against a site exit (seed exit_id) carries that exit's
     * quantity; a lock is the seed's locked quantity. Both sides are checked, so absent ones are null.
     */
    fun flow(call: Call): Reply {
        denied(call, "vmi")?.let { return it }
        val inRange = range(call)
        val exits = call.state.movements.filter { it.kind == "exits" }.associateBy { it.id }
        val rows = flows(call).filter { flow ->
            val warehouse = warehouse(call, flow.row)
            inRange(flow.day) && has(flow.product.code, call.param("partCode")) && has(warehouse.code, call.param("warehouseCode")) &&
                (call.param("mobileTypeDesc").isBlank() || flow.row.getString("type") == call.param("mobileTypeDesc"))
        }.sortedByDescending { it.at }.map { flow ->
            val row = flow.row
            val exit = exits[row.optInt("exit_id")]
            JSONObject().put("id", row.getInt("id")).put("partCode", flow.product.code).put("warehouseName", warehouse(call, row).name)
                .put("mobileTypeDesc", row.getString("type")).put("totalQuantity", row.getLong("quantity"))
                .put("materialPropDesc", row.optString("prop")).put("remark", row.optString("remark")).put("isDel", "正常")
                .put("inOutTime", flow.at.format(stamp)).put("updateTime", flow.at.format(stamp)).put("sync_time", flow.at.format(stamp))
                .put("stock_direction", if (row.getString("type") == "出库") "exit" else "entry")
                .put("stock_operation", exit?.let { JSONObject().put("direction", "exit").put("quantity", it.quantity) } ?: JSONObject.NULL)
                .put("stock_lock", row.optLong("locked").takeIf { it > 0 }?.let { JSONObject().put("quantity", it) } ?: JSONObject.NULL)
                .put("stock_manual", JSONObject.NULL)
        }
        return Reply(200, list(rows, JSONObject().put("stock_ready", true)))
    }

    /** POST JSON {"action":"fetch"}: the choices of the reconciliation filters. */
    fun reconFilters(call: Call): Reply {
        denied(call, "vmi")?.let { return it }
        val year = LocalDate.now().year
        return Reply(200, JSONObject().put("success", true).put("year", JSONArray(listOf((year - 1).toString(), year.toString())))
            .put("month", JSONArray((1..12).map { it.toString().padStart(2, '0') })))
    }

    /**
     * GET ?materialCode&warehouseCode&year&month&limit&page: per VMI material and warehouse, the site's
     * book (stock at the month's start, its increases and decreases in the month, stock at its end)
     * beside the VMI flows and orders of the month.
     */
    fun recon(call: Call): Reply {
        denied(call, "vmi")?.let { return it }
        val month = try {
            YearMonth.of(call.param("year").toInt(), call.param("month").toInt())
        } catch (bad: RuntimeException) {
            throw IllegalArgumentException("请选择对账年月")
        }
        val first = month.atDay(1)
        val last = month.atEndOfMonth()
        val orders = synced(call, "vmi_orders").filter { !it.day.isBefore(first) && !it.day.isAfter(last) }
        val rows = flows(call).groupBy { it.product to warehouse(call, it.row) }.map { (key, group) ->
            val (product, warehouse) = key
            // Signed book changes of this product in this warehouse, with their day.
            val book = call.state.movements.filter { it.productId == product.id }.mapNotNull { movement ->
                val change = when {
                    movement.kind == "transfer" && movement.targetWarehouseId == warehouse.id -> movement.quantity
                    movement.warehouseId != warehouse.id -> return@mapNotNull null
                    movement.kind == "entry" || movement.kind == "adjust" -> movement.quantity
                    else -> -movement.quantity
                }
                movement.date.toLocalDate() to change
            }
            val inMonth = book.filter { !it.first.isBefore(first) && !it.first.isAfter(last) }.map { it.second }
            val start = book.filter { it.first.isBefore(first) }.sumOf { it.second }
            val flowsIn = group.filter { !it.day.isBefore(first) && !it.day.isAfter(last) }
            JSONObject().put("id", "${product.id}-${warehouse.id}-$month").put("materialCode", product.code).put("materialName", product.name)
                .put("whName", warehouse.name).put("whCode", warehouse.code).put("initTotalQty", start)
                .put("recon_in_total", inMonth.filter { it > 0 }.sum()).put("recon_out_total", -inMonth.filter { it < 0 }.sum())
                .put("totalQty", start + inMonth.sum())
                .put("vmi_flow_in", flowsIn.filter { it.row.getString("type") == "入库" }.sumOf { it.row.getLong("quantity") })
                .put("vmi_flow_out", flowsIn.filter { it.row.getString("type") == "出库" }.sumOf { it.row.getLong("quantity") })
                .put("vmi_order_total", sumOf(orders.filter { it.product.id == product.id }, "quantity"))
                .put("beginTimeStr", first.toString()).put("endTimeStr", last.toString())
                .put("sync_time", LocalDateTime.now().withNano(0).format(stamp))
        }.filter { has(it.getString("materialCode"), call.param("materialCode")) && has(it.getString("whCode"), call.param("warehouseCode")) }
        val limit = call.param("limit").toIntOrNull()?.coerceIn(1, 5000) ?: 5000
        val page = call.param("page").toIntOrNull()?.coerceAtLeast(1) ?: 1
        return Reply(200, list(rows.drop((page - 1) * limit).take(limit)))
    }

    /**
     * GET ?matCode&matDesc&mrpVersion&catgName (the latest fetch) or ?scheduleDate (that day's fetch):
     * the purchase schedule, its stock columns from the site's good stock of the material.
     */
    fun schedule(call: Call): Reply {
        denied(call, "srm")?.let { return it }
        val all = synced(call, "srm_schedule")
        val day = call.param("scheduleDate").takeIf { it.isNotBlank() }?.let {
            try { LocalDate.parse(it) } catch (bad: DateTimeParseException) { throw IllegalArgumentException("抓取日期格式有误") }
        } ?: all.maxOfOrNull { it.day }
        val stock = WmsStock.ledger(call.state).stock
        val rows = all.filter { schedule ->
            schedule.day == day && has(schedule.product.code, call.param("matCode")) && has(schedule.product.name, call.param("matDesc")) &&
                has(schedule.row.getString("mrp_version"), call.param("mrpVersion")) && has(schedule.product.category, call.param("catgName"))
        }.map { schedule ->
            val row = schedule.row
            val onHand = stock.filterKeys { it.productId == schedule.product.id && it.quality == "良品" }.values.sumOf { it.quantity }
            val available = onHand - row.optLong("locked")
            val arrival = row.opt("arrival_in_days")?.let { LocalDate.now().plusDays((it as Number).toLong()) }
            JSONObject().put("mat_sap_code", schedule.product.code).put("mat_desc", schedule.product.name)
                .put("catg_name", schedule.product.category).put("factory_code", row.getString("factory_code"))
                .put("mrp_version", row.getString("mrp_version")).put("sum_demand_qty", row.getLong("demand"))
                .put("stock_qty", onHand).put("locked_qty", row.optLong("locked")).put("available_qty", available)
                .put("suggest_qty", row.getLong("demand") - available)
                .put("arrival_overdue", arrival != null && arrival.isBefore(LocalDate.now())).put("arrival_date", arrival?.toString().orEmpty())
                .put("fetch_time", schedule.at.format(stamp)).put("schedule_date", schedule.day.toString())
        }
        return Reply(200, list(rows))
    }

    /** GET ?matCode&poNo&dateFrom&dateTo: deliveries, with the site exits booked against each (seed exit_ids). */
    fun delivery(call: Call): Reply {
        denied(call, "srm")?.let { return it }
        val inRange = range(call, "dateFrom", "dateTo")
        val exits = call.state.movements.filter { it.kind == "exits" }.associateBy { it.id }
        val rows = synced(call, "srm_delivery").filter { delivery ->
            inRange(delivery.day) && has(delivery.product.code, call.param("matCode")) && has(delivery.row.getString("po_no"), call.param("poNo"))
        }.sortedByDescending { it.at }.map { delivery ->
            val row = delivery.row
            val ids = row.optJSONArray("exit_ids").strings().mapNotNull { it.toIntOrNull() }.filter { it in exits }
            val checked = row.optLong("check_qty") > 0
            JSONObject().put("order_no", row.getString("order_no")).put("mat_sap_code", delivery.product.code)
                .put("line_status", row.getString("status")).put("created_time", delivery.at.format(stamp))
                .put("delivery_qty", row.getLong("quantity")).put("delivery_date", delivery.day.toString())
                .put("check_qty", row.optLong("check_qty")).put("check_start_time", if (checked) delivery.at.plusHours(2).format(stamp) else "")
                .put("check_end_time", if (checked) delivery.at.plusHours(3).format(stamp) else "").put("checked_info", row.optString("checked_info"))
                .put("qualified_qty", row.optLong("qualified_qty")).put("qualified_time", if (checked) delivery.at.plusHours(4).format(stamp) else "")
                .put("po_no", row.getString("po_no")).put("locked_qty", row.optLong("locked"))
                .put("auto_exit_qty", ids.sumOf { exits.getValue(it).quantity }).put("auto_exit_ids", JSONArray(ids))
                .put("stock_manual", JSONObject.NULL)
        }
        return Reply(200, list(rows))
    }

    /** GET ?month=yyyy-MM&matCode&catgName: delivered quantity per material and delivery status in the month. */
    fun reconciliation(call: Call): Reply {
        denied(call, "srm")?.let { return it }
        val month = try { YearMonth.parse(call.param("month")) } catch (bad: DateTimeParseException) { throw IllegalArgumentException("对账月份格式有误") }
        val rows = synced(call, "srm_delivery").filter { YearMonth.from(it.day) == month }.groupBy { it.product }.map { (product, group) ->
            val row = JSONObject().put("mat_sap_code", product.code).put("catg_name", product.category)
            (1..8).map { "%02d".format(it) }.forEach { status -> row.put("s$status", group.filter { it.row.getString("status") == status }.sumOf { it.row.getLong("quantity") }) }
            row.put("total_qty", group.sumOf { it.row.getLong("quantity") })
        }.filter { has(it.getString("mat_sap_code"), call.param("matCode")) && has(it.getString("catg_name"), call.param("catgName")) }
        return Reply(200, list(rows))
    }
}
