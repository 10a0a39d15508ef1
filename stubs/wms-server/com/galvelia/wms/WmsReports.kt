// Stand-in for the company's WMS site backend: sales statistics computed from the stored order
// exits, and the aftermarket (售后) records with their uploaded images.
package com.galvelia.wms

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

internal object WmsReports {
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val amountFormat = Regex("""[+-]?(?:[0-9]{1,16}(?:\.[0-9]{0,2})?|\.[0-9]{1,2})""")
    private val imageTypes = mapOf("jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif", "webp" to "image/webp")

    /** One order exit (订单出库) priced by its product: amount = quantity × price, profit by the product's margin. */
    private class Sale(val date: LocalDate, val product: Product, val warehouse: Warehouse, val quantity: BigDecimal) {
        val amount: BigDecimal get() = product.price * quantity
        val profit: BigDecimal get() = amount * product.profitMargin / BigDecimal(100)
    }

    private class Totals(val quantity: BigDecimal, val amount: BigDecimal, val profit: BigDecimal)

    /** Order exits matching the product_id and warehouse_id filters (blank means all). */
    private fun sales(call: Call): List<Sale> {
        val state = call.state
        val productId = call.param("product_id").trim()
        val warehouseId = call.param("warehouse_id").trim()
        return state.movements.filter { it.kind == "exits" && it.deliveryType == "订单出库" }
            .filter { (productId.isEmpty() || productId == it.productId.toString()) && (warehouseId.isEmpty() || warehouseId == it.warehouseId.toString()) }
            .map { movement ->
                Sale(movement.date.toLocalDate(), state.products.first { it.id == movement.productId }, state.warehouses.first { it.id == movement.warehouseId }, BigDecimal(movement.quantity))
            }
    }

    private fun List<Sale>.totals() = Totals(sumOf { it.quantity }, sumOf { it.amount }, sumOf { it.profit })

    private fun List<Sale>.inMonth(year: Int, month: Int) = filter { it.date.year == year && it.date.monthValue == month }

    private fun money(value: BigDecimal) = value.setScale(2, RoundingMode.HALF_UP).toPlainString()

    private fun plain(value: BigDecimal) = value.stripTrailingZeros().toPlainString()

    /** Percentage change to two places, or "无" against nothing. */
    private fun rate(current: BigDecimal, previous: BigDecimal): Any =
        if (previous.signum() == 0) "无" else ((current - previous) * BigDecimal(100)).divide(previous.abs(), 2, RoundingMode.HALF_UP).toPlainString()

    private fun margin(totals: Totals): String =
        if (totals.amount.signum() == 0) "0.00" else (totals.profit * BigDecimal(100)).divide(totals.amount, 2, RoundingMode.HALF_UP).toPlainString()

    private fun totalsJson(totals: Totals) = JSONObject().put("quantity", plain(totals.quantity)).put("amount", money(totals.amount))
        .put("profit", money(totals.profit)).put("profit_margin", margin(totals))

    /** Product and warehouse filter options, id to label. */
    private fun options(state: WmsState, body: JSONObject): JSONObject = body
        .put("product_codes", JSONObject().also { codes -> state.products.forEach { codes.put(it.id.toString(), it.code) } })
        .put("warehouse_names", JSONObject().also { names -> state.warehouses.forEach { names.put(it.id.toString(), it.name) } })

    private fun years(state: WmsState): List<Int> = state.movements.filter { it.kind == "exits" && it.deliveryType == "订单出库" }
        .map { it.date.year }.plus(LocalDate.now().year).distinct().sortedDescending()

    private fun year(call: Call): Int = call.param("year").trim().toIntOrNull()?.takeIf { it in 2000..9999 } ?: LocalDate.now().year

    /** GET: the years that have order exits, newest first. */
    fun salesYears(call: Call): Reply = Reply(200, JSONObject().put("success", true).put("years", JSONArray(years(call.state))))

    /** POST JSON: monthly sums per product and warehouse. */
    fun salesData(call: Call): Reply {
        val rows = JSONArray()
        sales(call).groupBy { Triple("%d-%02d".format(it.date.year, it.date.monthValue), it.product, it.warehouse) }
            .forEach { (key, group) ->
                val totals = group.totals()
                rows.put(JSONObject().put("year_month", key.first).put("product_id", key.second.id).put("product_code", key.second.code)
                    .put("warehouse_id", key.third.id).put("warehouse_name", key.third.name)
                    .put("total_quantity", plain(totals.quantity)).put("total_amount", money(totals.amount)))
            }
        return Reply(200, options(call.state, JSONObject().put("success", true).put("data", rows)))
    }

    /** POST JSON: each month of the year against the same month of the year before. */
    fun salesAnalysis(call: Call): Reply {
        val year = year(call)
        val sales = sales(call)
        val rows = JSONArray()
        (1..12).forEach { month ->
            val current = sales.inMonth(year, month).totals()
            val last = sales.inMonth(year - 1, month).totals()
            rows.put(JSONObject().put("month", month)
                .put("total_quantity", plain(current.quantity)).put("last_total_quantity", plain(last.quantity))
                .put("total_amount", money(current.amount)).put("last_total_amount", money(last.amount))
                .put("total_profit", money(current.profit)).put("last_total_profit", money(last.profit))
                .put("quantity_difference", plain(current.quantity - last.quantity))
                .put("quantity_change_rate", rate(current.quantity, last.quantity)))
        }
        return Reply(200, options(call.state, JSONObject().put("success", true).put("year", year).put("data", rows)))
    }

    /** POST JSON: the year against the one before, by month, with warehouse shares and a product rank. */
    fun salesChart(call: Call): Reply {
        val year = year(call)
        val sales = sales(call)
        val thisYear = sales.filter { it.date.year == year }
        val current = thisYear.totals()
        val last = sales.filter { it.date.year == year - 1 }.totals()
        val yoy = JSONObject().put("quantity", rate(current.quantity, last.quantity)).put("amount", rate(current.amount, last.amount))
            .put("profit", rate(current.profit, last.profit))
            .put("profit_margin", money(BigDecimal(margin(current)) - BigDecimal(margin(last))))
        val monthly = JSONArray()
        (1..12).forEach { month ->
            val now = sales.inMonth(year, month).totals()
            val before = sales.inMonth(year - 1, month).totals()
            monthly.put(JSONObject().put("month", month).put("current", totalsJson(now)).put("last", totalsJson(before))
                .put("change_rate", JSONObject().put("quantity", rate(now.quantity, before.quantity)).put("amount", rate(now.amount, before.amount))
                    .put("profit", rate(now.profit, before.profit))))
        }
        val shares = JSONArray()
        thisYear.groupBy { it.warehouse }.map { (warehouse, group) -> warehouse to group.totals() }.sortedByDescending { it.second.amount }
            .forEach { (warehouse, totals) -> shares.put(totalsJson(totals).put("warehouse_name", warehouse.name)) }
        val rank = JSONArray()
        thisYear.groupBy { it.product }.map { (product, group) -> product to group.totals() }.sortedByDescending { it.second.amount }
            .forEach { (product, totals) -> rank.put(totalsJson(totals).put("product_code", product.code).put("product_name", product.name)) }
        val meta = options(call.state, JSONObject()).put("available_years", JSONArray(years(call.state))).put("selected_year", year)
        val summary = JSONObject().put("year", year).put("last_year", year - 1).put("current", totalsJson(current))
            .put("last", totalsJson(last)).put("yoy", yoy)
        return Reply(200, JSONObject().put("success", true).put("meta", meta).put("summary", summary).put("monthly", monthly)
            .put("warehouse_share", shares).put("product_rank", rank))
    }

    /** POST JSON: after-sales by month for the year and the one before, order quantities two years back, and the year's product mix. */
    fun salesComparison(call: Call): Reply {
        val year = year(call)
        val sales = sales(call)
        fun afterSales(year: Int) = JSONArray((1..12).map { month ->
            money(call.state.afterSales.filter { it.active && it.date.year == year && it.date.monthValue == month }.sumOf { it.amount })
        })
        val pie = JSONArray()
        sales.filter { it.date.year == year }.groupBy { it.product }.forEach { (product, group) ->
            pie.put(JSONObject().put("name", product.code).put("value", plain(group.totals().quantity)))
        }
        val data = JSONObject()
            .put("afterSales", JSONObject().put("current", afterSales(year)).put("last", afterSales(year - 1)))
            .put("orders", JSONObject().put("y${year - 2}", JSONArray((1..12).map { plain(sales.inMonth(year - 2, it).totals().quantity) })))
            .put("pie", pie)
        return Reply(200, JSONObject().put("success", true).put("data", data))
    }

    /** GET: the signed-in user's region, to prefill a new record. */
    fun userInfo(call: Call): Reply = Reply(200, JSONObject().put("success", true).put("region", call.user!!.region))

    /** POST multipart "file": stores one image under a new safe name. */
    fun uploadImage(call: Call): Reply {
        val file = call.files.firstOrNull { it.name == "file" } ?: throw IllegalArgumentException("请选择图片")
        // The type is read from the file's own first bytes, not from its name.
        val head = String(file.bytes.copyOf(12), Charsets.ISO_8859_1)
        val extension = when {
            head.startsWith("\u0089PNG") -> "png"
            head.startsWith("\u00ff\u00d8\u00ff") -> "jpg"
            head.startsWith("GIF8") -> "gif"
            head.startsWith("RIFF") && head.substring(8) == "WEBP" -> "webp"
            else -> throw IllegalArgumentException("仅支持 JPG、PNG、GIF、WebP 图片")
        }
        if (file.bytes.size > 10_485_760) throw IllegalArgumentException("图片超出 10 MB")
        val name = "aftermarket_${WmsState.hex(8)}.$extension"
        call.state.aftermarketFiles[name] = Upload(file.name, file.filename, imageTypes.getValue(extension), file.bytes)
        return Reply(200, JSONObject().put("success", true).put("filename", name))
    }

    /** GET name: an uploaded (or seeded) image's bytes. */
    fun attachment(call: Call): Reply {
        val name = call.param("name").trim()
        val stored = call.state.aftermarketFiles[name]
        val bytes = stored?.bytes ?: call.state.seed.optJSONObject("aftermarket_files")?.optString(name)?.takeIf { it.isNotEmpty() }
            ?.let { Base64.getDecoder().decode(it) } ?: return Reply(404, WmsServer.failure("附件不存在"))
        return Reply(200, JSONObject(), bytes = bytes, contentType = stored?.type ?: imageTypes[name.substringAfterLast('.').lowercase()] ?: "application/octet-stream")
    }

    /** POST form: region, amount, quantity, date, note, uploaded_images. */
    fun register(call: Call): Reply {
        val state = call.state
        val region = call.param("region").trim()
        if (region.isEmpty()) throw IllegalArgumentException("请输入区域")
        val note = call.param("note")
        if (note.isBlank()) throw IllegalArgumentException("请输入备注")
        val date = date(call)
        val record = AfterSale(
            id = (state.afterSales.maxOfOrNull { it.id } ?: 0) + 1, date = date, amount = amount(call), quantity = quantity(call),
            region = region, note = note, images = images(call, "[]"), creator = call.user!!.id, createdAt = LocalDateTime.now().withNano(0),
        )
        state.afterSales += record
        return Reply(200, JSONObject().put("success", true).put("message", "售后登记成功").put("id", record.id))
    }

    /** POST form: id, amount, quantity, date, note, and uploaded_images when the attachments changed. */
    fun update(call: Call): Reply {
        val record = record(call)
        if (!record.active) throw IllegalArgumentException("记录已移入回收站")
        record.amount = amount(call)
        record.quantity = quantity(call)
        record.date = date(call)
        record.note = call.param("note")
        record.images = images(call, record.images)
        record.updatedAt = LocalDateTime.now().withNano(0)
        return Reply(200, JSONObject().put("success", true).put("message", "售后记录已更新"))
    }

    /** GET id: one record. */
    fun view(call: Call): Reply = Reply(200, JSONObject().put("success", true).put("data", json(call.state, record(call))))

    /** GET page, limit, table_search, start_date, end_date: records in the bin left out, newest first. */
    fun list(call: Call): Reply {
        val state = call.state
        val search = call.param("table_search").trim()
        val (start, end) = try {
            call.param("start_date").trim().takeIf { it.isNotEmpty() }?.let(LocalDate::parse) to call.param("end_date").trim().takeIf { it.isNotEmpty() }?.let(LocalDate::parse)
        } catch (bad: DateTimeParseException) {
            throw IllegalArgumentException("日期格式有误")
        }
        val limit = call.param("limit").toIntOrNull()?.coerceIn(1, 500) ?: 10
        val rows = state.afterSales.filter { it.active }
            .filter { (start == null || !it.date.isBefore(start)) && (end == null || !it.date.isAfter(end)) }
            .filter { record -> search.isEmpty() || listOf(record.region, record.note, record.amount.toPlainString(), record.date.toString()).any { it.contains(search, true) } }
            .sortedWith(compareByDescending<AfterSale> { it.date }.thenByDescending { it.id })
        val pages = maxOf(1, (rows.size + limit - 1) / limit)
        val page = (call.param("page").toIntOrNull() ?: 1).coerceIn(1, pages)
        val data = JSONArray(rows.drop((page - 1) * limit).take(limit).map { json(state, it) })
        return Reply(200, JSONObject().put("success", true).put("data", data).put("count", rows.size).put("pages", pages).put("page", page))
    }

    /** GET: amounts, quantities and counts of the records not in the bin, by month and by region. */
    fun statistics(call: Call): Reply {
        fun group(rows: Map<String, List<AfterSale>>, key: String) = JSONArray(rows.map { (name, group) ->
            JSONObject().put(key, name).put("count", group.size).put("quantity", group.sumOf { it.quantity }).put("amount", money(group.sumOf { it.amount }))
        })
        val active = call.state.afterSales.filter { it.active }
        val months = active.sortedByDescending { it.date }.groupBy { "%d-%02d".format(it.date.year, it.date.monthValue) }
        val regions = active.groupBy { it.region.ifBlank { "未填写" } }.toList().sortedByDescending { (_, group) -> group.sumOf { it.amount } }.toMap()
        return Reply(200, JSONObject().put("success", true).put("months", group(months, "month")).put("regions", group(regions, "region"))
            .put("count", active.size).put("amount", money(active.sumOf { it.amount })))
    }

    private fun record(call: Call): AfterSale {
        val id = call.param("id").trim().toIntOrNull() ?: throw IllegalArgumentException("无效的售后记录编号")
        return call.state.afterSales.firstOrNull { it.id == id } ?: throw IllegalArgumentException("售后记录不存在")
    }

    private fun json(state: WmsState, record: AfterSale) = JSONObject()
        .put("id", record.id).put("date", record.date.toString()).put("amount", money(record.amount)).put("quantity", record.quantity)
        .put("region", record.region).put("note", record.note).put("images", record.images)
        .put("created_at", record.createdAt.format(stamp)).put("updated_at", record.updatedAt.format(stamp))
        .put("created_by", record.creator).put("user_name", state.users.firstOrNull { it.id == record.creator }?.userName.orEmpty())
        .put("status", if (record.active) 1 else 0)

    private fun amount(call: Call): BigDecimal = call.param("amount").trim().takeIf(amountFormat::matches)?.toBigDecimalOrNull()
        ?: throw IllegalArgumentException("请输入金额，最多保留两位小数")

    private fun quantity(call: Call): Long = call.param("quantity").trim().toLongOrNull() ?: throw IllegalArgumentException("请输入有效的整数数量")

    private fun date(call: Call): LocalDate = try {
        LocalDate.parse(call.param("date").trim())
    } catch (bad: DateTimeParseException) {
        throw IllegalArgumentException("日期格式有误")
    }

    /** uploaded_images: a JSON array of {"name": …}, each one an image this site stored. */
    private fun images(call: Call, otherwise: String): String {
        val raw = call.param("uploaded_images").trim().ifEmpty { return otherwise }
        val names = JSONArray(raw).objects().map { it.optString("name").trim() }
        val known = call.state.seed.optJSONObject("aftermarket_files")
        names.firstOrNull { it !in call.state.aftermarketFiles && known?.has(it) != true }?.let { throw IllegalArgumentException("附件 $it 不存在") }
        return JSONArray(names.map { JSONObject().put("name", it) }).toString()
    }
}
