// Stand-in for the company's WMS site backend: stock, movements and reports computed from the ledger.
package com.galvelia.wms

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONObject

internal object WmsStock {
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val kindOrder = mapOf("entry" to 0, "transfer" to 1, "adjust" to 2, "exits" to 3)
    private const val ORDER_EXIT = "订单出库"

    data class Key(val productId: Int, val warehouseId: Int, val quality: String)

    class Stock(var quantity: Long = 0, var updated: LocalDateTime? = null)

    /** A movement with the stock before and after it (for a transfer, of both warehouses). */
    class Posting(val movement: Movement, val before: Long, val after: Long, val targetBefore: Long, val targetAfter: Long)

    class Ledger(val postings: List<Posting>, val stock: Map<Key, Stock>)

    /** Replays every movement in time order: entries add, exits take, transfers move, adjustments add their signed quantity. */
    fun ledger(state: WmsState): Ledger {
        val stock = LinkedHashMap<Key, Stock>()
        val ordered = state.movements.sortedWith(compareBy<Movement>({ it.date }, { kindOrder[it.kind] }, { it.id }))
        val postings = ordered.map { movement ->
            val source = stock.getOrPut(Key(movement.productId, movement.warehouseId, movement.quality)) { Stock() }
            val before = source.quantity
            source.quantity += if (movement.kind == "entry" || movement.kind == "adjust") movement.quantity else -movement.quantity
            source.updated = movement.date
            if (movement.kind == "transfer") {
                val target = stock.getOrPut(Key(movement.productId, movement.targetWarehouseId, movement.quality)) { Stock() }
                val targetBefore = target.quantity
                target.quantity += movement.quantity
                target.updated = movement.date
                Posting(movement, before, source.quantity, targetBefore, target.quantity)
            } else {
                Posting(movement, before, source.quantity, 0, 0)
            }
        }
        return Ledger(postings, stock)
    }

    /** POST {}: one row per product, warehouse and quality. */
    fun inventory(call: Call): Reply {
        val state = call.state
        val rows = JSONArray()
        ledger(state).stock.entries
            .sortedWith(compareBy({ it.key.warehouseId }, { product(state, it.key.productId).code }, { it.key.quality }))
            .forEach { (key, stock) ->
                val product = product(state, key.productId)
                val warehouse = warehouse(state, key.warehouseId)
                rows.put(
                    JSONObject()
                        .put("id", stockId(key))
                        .put("product_id", product.id)
                        .put("product_code", product.code)
                        .put("product_name", product.name)
                        .put("warehouse_id", warehouse.id)
                        .put("warehouse_name", warehouse.name)
                        .put("warehouse_code", warehouse.code)
                        .put("delivery_type", key.quality)
                        .put("quantity", stock.quantity)
                        .put("updated_at", stock.updated?.format(stamp).orEmpty())
                )
            }
        return Reply(200, JSONObject().put("success", true).put("data", rows))
    }

    /** POST JSON: date_range "a 至 b" or start_date/end_date, product_id, warehouse ids. Newest first. */
    fun movements(call: Call, kind: String): Reply {
        val state = call.state
        val (from, to) = dateRange(call)
        val productId = call.param("product_id").trim()
        val warehouseId = call.param("warehouse_id").trim()
        val sourceId = call.param("source_warehouse_id").trim()
        val targetId = call.param("target_warehouse_id").trim()
        val rows = JSONArray()
        ledger(state).postings
            .filter { it.movement.kind == kind }
            .filter { posting ->
                val movement = posting.movement
                val day = movement.date.toLocalDate()
                (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to)) &&
                    (productId.isEmpty() || productId == movement.productId.toString()) &&
                    if (kind == "transfer") {
                        (sourceId.isEmpty() || sourceId == movement.warehouseId.toString()) &&
                            (targetId.isEmpty() || targetId == movement.targetWarehouseId.toString()) &&
                            (warehouseId.isEmpty() || warehouseId == movement.warehouseId.toString() || warehouseId == movement.targetWarehouseId.toString())
                    } else {
                        listOf(warehouseId, sourceId, targetId).filter { it.isNotEmpty() }.all { it == movement.warehouseId.toString() }
                    }
            }
            .sortedWith(compareByDescending<Posting> { it.movement.date }.thenByDescending { it.movement.id })
            .forEach { rows.put(movementRow(state, it)) }
        return Reply(200, JSONObject().put("success", true).put("data", rows))
    }

    /** GET: today's and this month's movement, stock totals, alerts and stock per warehouse. */
    fun memberHome(call: Call): Reply {
        val state = call.state
        val ledger = ledger(state)
        val today = LocalDate.now()
        val monthStart = today.withDayOfMonth(1)
        val monthEnd = today.withDayOfMonth(today.lengthOfMonth())
        fun moved(kind: String, from: LocalDate, to: LocalDate) = state.movements
            .filter { it.kind == kind && !it.date.toLocalDate().isBefore(from) && !it.date.toLocalDate().isAfter(to) }
            .sumOf { it.quantity }
        val perProduct = ledger.stock.entries.groupBy({ it.key.productId }, { it.value.quantity }).mapValues { it.value.sum() }
        val alerts = JSONArray()
        state.alertRules.filter { it.enabled }.forEach { rule ->
            val quantity = ledger.stock[Key(rule.productId, rule.warehouseId, rule.quality)]?.quantity ?: 0
            val kind = when {
                quantity < rule.min -> "low"
                quantity > rule.max -> "high"
                else -> return@forEach
            }
            val product = product(state, rule.productId)
            alerts.put(
                JSONObject()
                    .put("product_code", product.code)
                    .put("product_name", product.name)
                    .put("warehouse_name", warehouse(state, rule.warehouseId).name)
                    .put("delivery_type", rule.quality)
                    .put("kind", kind)
                    .put("qty", quantity)
                    .put("min_stock", rule.min)
                    .put("max_stock", rule.max)
            )
        }
        val warehouses = JSONArray()
        state.warehouses.forEach { warehouse ->
            val lines = ledger.stock.filterKeys { it.warehouseId == warehouse.id }
            warehouses.put(
                JSONObject()
                    .put("id", warehouse.id)
                    .put("name", warehouse.name)
                    .put("code", warehouse.code)
                    .put("good", lines.filterKeys { it.quality == "良品" }.values.sumOf { it.quantity })
                    .put("bad", lines.filterKeys { it.quality == "不良品" }.values.sumOf { it.quantity })
            )
        }
        val body = JSONObject()
            .put("success", true)
            .put("today", JSONObject().put("entry", moved("entry", today, today)).put("exit", moved("exits", today, today)))
            .put("month", JSONObject().put("entry", moved("entry", monthStart, monthEnd)).put("exit", moved("exits", monthStart, monthEnd)))
            .put("stock", JSONObject().put("total", ledger.stock.values.sumOf { it.quantity }).put("sku", perProduct.count { it.value > 0 }))
            .put("alert_count", alerts.length())
            .put("alerts", alerts)
            .put("warehouses", warehouses)
            .put("updated_at", LocalDateTime.now().format(stamp))
        return Reply(200, body)
    }

    /** GET: order exits (quantity, sales, profit) and after-sales amounts, to date, against earlier periods. */
    fun businessReport(call: Call): Reply {
        val state = call.state
        if (call.user!!.modules["warehouse_owner_features"] != true) {
            return Reply(403, WmsServer.failure("当前账号没有经营报表权限"))
        }
        val today = LocalDate.now()
        val monthStart = today.withDayOfMonth(1)
        val yearStart = today.withDayOfYear(1)
        val lastYearToday = today.minusYears(1)
        val lastMonthToday = today.minusMonths(1)
        val orders = state.movements.filter { it.kind == "exits" && it.deliveryType == ORDER_EXIT }
        fun inRange(day: LocalDate, from: LocalDate, to: LocalDate) = !day.isBefore(from) && !day.isAfter(to)
        fun quantity(from: LocalDate, to: LocalDate) = orders.filter { inRange(it.date.toLocalDate(), from, to) }.sumOf { it.quantity }
        fun sales(from: LocalDate, to: LocalDate) = orders.filter { inRange(it.date.toLocalDate(), from, to) }
            .fold(BigDecimal.ZERO) { sum, it -> sum + product(state, it.productId).price * BigDecimal(it.quantity) }
        fun profit(from: LocalDate, to: LocalDate) = orders.filter { inRange(it.date.toLocalDate(), from, to) }
            .fold(BigDecimal.ZERO) { sum, it ->
                val product = product(state, it.productId)
                sum + product.price * BigDecimal(it.quantity) * product.profitMargin / BigDecimal(100)
            }
        fun afterSales(from: LocalDate, to: LocalDate) = state.afterSales.filter { it.active && inRange(it.date, from, to) }
            .fold(BigDecimal.ZERO) { sum, it -> sum + it.amount }

        val month = monthStart to today
        val previousMonth = lastMonthToday.withDayOfMonth(1) to lastMonthToday
        val monthLastYear = lastYearToday.withDayOfMonth(1) to lastYearToday
        val year = yearStart to today
        val lastYear = lastYearToday.withDayOfYear(1) to lastYearToday
        val week = today.minusDays(6) to today
        val previousWeek = today.minusDays(13) to today.minusDays(7)

        val totals = JSONObject()
            .put("currentMonthQuantity", quantity(month.first, month.second))
            .put("currentMonthSales", money(sales(month.first, month.second)))
            .put("currentMonthProfit", money(profit(month.first, month.second)))
            .put("currentMonthAfterSales", money(afterSales(month.first, month.second)))
            .put("monthQtyYoY", rate(BigDecimal(quantity(month.first, month.second)), BigDecimal(quantity(monthLastYear.first, monthLastYear.second))))
            .put("monthProfitMoM", rate(profit(month.first, month.second), profit(previousMonth.first, previousMonth.second)))
            .put("monthAfterSalesMoM", rate(afterSales(month.first, month.second), afterSales(previousMonth.first, previousMonth.second)))
            .put("currentYearTotal", quantity(year.first, year.second))
            .put("currentYearSales", money(sales(year.first, year.second)))
            .put("currentYearProfit", money(profit(year.first, year.second)))
            .put("currentYearAfterSales", money(afterSales(year.first, year.second)))
            .put("orderYoY", rate(BigDecimal(quantity(year.first, year.second)), BigDecimal(quantity(lastYear.first, lastYear.second))))
            .put("salesYoY", rate(sales(year.first, year.second), sales(lastYear.first, lastYear.second)))
            .put("profitYoY", rate(profit(year.first, year.second), profit(lastYear.first, lastYear.second)))
            .put("afterSalesYoY", rate(afterSales(year.first, year.second), afterSales(lastYear.first, lastYear.second)))
            .put("currentWeekQty", quantity(week.first, week.second))
            .put("weekQtyWoW", rate(BigDecimal(quantity(week.first, week.second)), BigDecimal(quantity(previousWeek.first, previousWeek.second))))
        val daily = JSONArray()
        (6 downTo 0).forEach { back -> today.minusDays(back.toLong()).let { day -> daily.put(quantity(day, day)) } }
        val monthly = JSONArray()
        (1..12).forEach { number ->
            val start = today.withMonth(number).withDayOfMonth(1)
            monthly.put(quantity(start, start.withDayOfMonth(start.lengthOfMonth())))
        }
        val categories = JSONObject()
        orders.filter { inRange(it.date.toLocalDate(), year.first, year.second) }
            .groupBy { product(state, it.productId).category.ifBlank { "未分类" } }
            .forEach { (category, rows) -> categories.put(category, rows.sumOf { it.quantity }) }
        val body = JSONObject()
            .put("success", true)
            .put("totals", totals)
            .put("sales_mom_percent", rate(sales(month.first, month.second), sales(previousMonth.first, previousMonth.second)).toString())
            .put("dailySales", daily)
            .put("order_Sales", JSONObject().put("data", monthly))
            .put("category_order_count_stats_current_year", categories)
        return Reply(200, body)
    }

    private fun movementRow(state: WmsState, posting: Posting): JSONObject {
        val movement = posting.movement
        val product = product(state, movement.productId)
        val operator = state.users.firstOrNull { it.id == movement.operatorId }
        val row = JSONObject()
            .put("id", movement.id)
            .put("date", movement.date.format(stamp))
            .put("product_id", product.id)
            .put("product_code", product.code)
            .put("product_name", product.name)
            .put("delivery_type", movement.deliveryType)
            .put("quantity", movement.quantity)
            .put("note", movement.note)
            .put("operator_id", movement.operatorId)
            .put("operator_name", operator?.userName.orEmpty())
            .put("created_by", movement.operatorId)
            .put("status", "1")
            .put("created_at", movement.date.format(stamp))
            .put("updated_at", movement.date.format(stamp))
        if (movement.kind == "transfer") {
            val source = warehouse(state, movement.warehouseId)
            val target = warehouse(state, movement.targetWarehouseId)
            row.put("source_warehouse_id", source.id)
                .put("source_warehouse_name", source.name)
                .put("target_warehouse_id", target.id)
                .put("target_warehouse_name", target.name)
                .put("source_inventory_starting", posting.before)
                .put("source_inventory", posting.after)
                .put("target_inventory_starting", posting.targetBefore)
                .put("target_inventory", posting.targetAfter)
        } else {
            val warehouse = warehouse(state, movement.warehouseId)
            val amount = product.price * BigDecimal(movement.quantity)
            row.put("warehouse_id", warehouse.id)
                .put("warehouse_name", warehouse.name)
                .put("inventory_starting", posting.before)
                .put("inventory_balance", posting.after)
                .put("product_price", money(product.price))
                .put("amount", money(amount))
            if (movement.kind == "exits") {
                row.put("profit_margin", money(product.profitMargin))
                    .put("profit", money(amount * product.profitMargin / BigDecimal(100)))
            }
        }
        return row
    }

    private fun dateRange(call: Call): Pair<LocalDate?, LocalDate?> {
        val range = call.param("date_range")
        val (start, end) = if (range.contains("至")) {
            range.substringBefore("至").trim() to range.substringAfter("至").trim()
        } else {
            call.param("start_date").trim() to call.param("end_date").trim()
        }
        return try {
            start.takeIf { it.isNotEmpty() }?.let(LocalDate::parse) to end.takeIf { it.isNotEmpty() }?.let(LocalDate::parse)
        } catch (bad: DateTimeParseException) {
            throw IllegalArgumentException("日期格式有误")
        }
    }

    /** Stable id of a stock line: product, warehouse and quality packed together. */
    private fun stockId(key: Key): Long = key.productId * 100_000L + key.warehouseId * 10L + if (key.quality == "不良品") 1 else 0

    private fun product(state: WmsState, id: Int) = state.products.first { it.id == id }

    private fun warehouse(state: WmsState, id: Int) = state.warehouses.first { it.id == id }

    private fun money(value: BigDecimal): Double = value.setScale(2, RoundingMode.HALF_UP).toDouble()

    /** Percentage change rounded to two places, or "无" when there is nothing to compare with. */
    private fun rate(current: BigDecimal, previous: BigDecimal): Any =
        if (previous.signum() == 0) "无"
        else ((current - previous) * BigDecimal(100)).divide(previous, 2, RoundingMode.HALF_UP).toDouble()
}
