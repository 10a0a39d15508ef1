// Stand-in for the company's WMS site backend: entries, exits and transfers (create, read, edit,
// delete, attachments) and the product feed their forms read.
package com.galvelia.wms

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONObject

/** What the transaction pages keep beside the movements: attachments and edit times. */
internal class TxStore {
    /** Attachment names per movement, keyed "<kind>:<id>". */
    val images = HashMap<String, List<String>>()
    val files = HashMap<String, Upload>()
    val updated = HashMap<String, LocalDateTime>()
}

internal object WmsTransactions {
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val types = mapOf(
        "entry" to listOf("采购入库", "不良品入库", "其它入库"),
        "exits" to listOf("订单出库", "不良品出库", "其它出库"),
        "transfer" to listOf("良品", "不良品"),
    )
    private val safeName = Regex("[A-Za-z0-9_.-]{1,200}\\.(?:jpe?g|png|gif|webp|pdf)", RegexOption.IGNORE_CASE)

    /** Which products each warehouse takes: the bindings kept by the master-data pages. */
    private fun bindings(state: WmsState): Map<Int, List<Int>> =
        state.warehouses.filter { !it.deleted }.associate { it.id to WmsMaster.boundProductIds(state, it.id).toList() }

    /** GET with_stock=0|1: names, owners, bindings and, when asked, stock per warehouse, product and quality. */
    fun feed(call: Call): Reply {
        val state = call.state
        val body = JSONObject().put("success", true).put("binding_enforced", true)
            .put("warehouse_names", JSONObject(state.warehouses.associate { it.id.toString() to it.name }))
            .put("warehouse_owners", JSONObject(state.warehouses.associate { it.id.toString() to it.creatorId.toString() }))
            .put("product_codes", JSONObject(state.products.associate { it.id.toString() to it.code }))
            .put("product_names", JSONObject(state.products.associate { it.id.toString() to it.name }))
            .put("products_by_warehouse", JSONObject(bindings(state).entries.associate { (warehouse, products) -> warehouse.toString() to JSONArray(products.map(Int::toString)) }))
        if (call.param("with_stock") == "1") {
            val stock = JSONObject()
            WmsStock.ledger(state).stock.forEach { (key, line) ->
                val warehouse = stock.optJSONObject(key.warehouseId.toString()) ?: JSONObject().also { stock.put(key.warehouseId.toString(), it) }
                val product = warehouse.optJSONObject(key.productId.toString()) ?: JSONObject().put("良品", 0).put("不良品", 0).also { warehouse.put(key.productId.toString(), it) }
                product.put(key.quality, line.quantity)
            }
            body.put("stock_map", stock)
        }
        return Reply(200, body)
    }

    /** GET id: the row as the list shows it, with its opening and closing stock and attachments, under "entry". */
    fun get(call: Call, kind: String): Reply {
        val id = call.param("id")
        val row = WmsStock.movements(call, kind).body.getJSONArray("data").objects().firstOrNull { it.optString("id") == id }
            ?: return Reply(404, WmsServer.failure("单据不存在或已删除"))
        val key = "$kind:$id"
        call.state.tx.updated[key]?.let { row.put("updated_at", it.format(stamp)) }
        row.put("image", JSONArray(call.state.tx.images[key].orEmpty()).toString())
        return Reply(200, JSONObject().put("success", true).put("entry", row))
    }

    /** POST form: the warehouse(s), date, uploaded_images and lines group-a[i][product_id|quantity|delivery_type|note]. */
    fun add(call: Call, kind: String): Reply {
        val state = call.state
        val source = warehouseOf(state, call.param(if (kind == "transfer") "source_warehouse_id" else "warehouse_id"))
            ?: return Reply(422, WmsServer.failure("请选择仓库"))
        val target = if (kind == "transfer") warehouseOf(state, call.param("target_warehouse_id"))
            ?: return Reply(422, WmsServer.failure("请选择目标仓库")) else 0
        if (source == target) return Reply(422, WmsServer.failure("调出仓库与目标仓库不能相同"))
        val day = dateOf(call.param("date"))
        val lines = generateSequence(0) { it + 1 }.takeWhile { call.param("group-a[$it][product_id]").isNotEmpty() || call.param("group-a[$it][quantity]").isNotEmpty() }.toList()
        if (lines.isEmpty()) return Reply(422, WmsServer.failure("请至少填写一行物料"))
        val stock = WmsStock.ledger(state).stock
        val taken = HashMap<WmsStock.Key, Long>()
        val next = (state.movements.filter { it.kind == kind }.maxOfOrNull { it.id } ?: 0) + 1
        val time = day.atTime(LocalTime.now().withNano(0))
        val created = lines.mapIndexed { index, line ->
            val field = { name: String -> call.param("group-a[$line][$name]").trim() }
            val product = field("product_id").toIntOrNull()?.takeIf { id -> state.products.any { it.id == id } }
                ?: return Reply(422, WmsServer.failure("第 ${index + 1} 行请选择物料"))
            if (product !in bindings(state)[source].orEmpty()) return Reply(422, WmsServer.failure("第 ${index + 1} 行物料未绑定到该仓库"))
            val quantity = field("quantity").toLongOrNull()?.takeIf { it > 0 }
                ?: return Reply(422, WmsServer.failure("第 ${index + 1} 行数量须为正整数"))
            val type = field("delivery_type").takeIf { it in types.getValue(kind) }
                ?: return Reply(422, WmsServer.failure("第 ${index + 1} 行类型无效"))
            val movement = Movement(kind, next + index, time, product, source, target, type, quantity, call.user!!.id, field("note"))
            if (kind != "entry") {
                val key = WmsStock.Key(product, source, movement.quality)
                val left = (stock[key]?.quantity ?: 0) - (taken[key] ?: 0)
                if (quantity > left) return Reply(422, WmsServer.failure("第 ${index + 1} 行库存不足，当前可用 $left"))
                taken[key] = (taken[key] ?: 0) + quantity
            }
            movement
        }
        val images = names(call.param("uploaded_images"))
        created.forEach { state.movements += it; if (images.isNotEmpty()) state.tx.images["$kind:${it.id}"] = images }
        return Reply(200, JSONObject().put("success", true).put("message", "已登记 ${created.size} 条").put("ids", JSONArray(created.map { it.id })))
    }

    /** POST form id and only the changed fields: quantity, date, note, uploaded_images. Stock follows from the ledger. */
    fun update(call: Call, kind: String): Reply {
        val state = call.state
        val old = movementOf(state, kind, call.param("id")) ?: return Reply(404, WmsServer.failure("单据不存在或已删除"))
        val quantity = call.param("quantity").trim().ifEmpty { null }?.let { text ->
            text.toLongOrNull()?.takeIf { it > 0 } ?: return Reply(422, WmsServer.failure("数量须为正整数"))
        } ?: old.quantity
        val date = call.param("date").trim().ifEmpty { null }?.let { dateOf(it).atTime(old.date.toLocalTime()) } ?: old.date
        val note = call.param("note").ifEmpty { old.note }
        state.movements[state.movements.indexOf(old)] =
            Movement(kind, old.id, date, old.productId, old.warehouseId, old.targetWarehouseId, old.deliveryType, quantity, old.operatorId, note)
        val key = "$kind:${old.id}"
        if (call.param("uploaded_images").isNotEmpty()) state.tx.images[key] = names(call.param("uploaded_images"))
        state.tx.updated[key] = LocalDateTime.now().withNano(0)
        return Reply(200, JSONObject().put("success", true).put("message", "已保存修改"))
    }

    /** POST form id, reason, permanent (1 also drops the attachment files). The movement leaves the ledger, so its stock is reversed. */
    fun delete(call: Call, kind: String): Reply {
        val state = call.state
        val old = movementOf(state, kind, call.param("id")) ?: return Reply(404, WmsServer.failure("单据不存在或已删除"))
        state.movements.remove(old)
        val images = state.tx.images.remove("$kind:${old.id}").orEmpty()
        if (call.param("permanent") == "1") images.forEach { state.tx.files.remove(it) }
        return Reply(200, JSONObject().put("success", true).put("message", "已删除"))
    }

    /** POST multipart part "file": stored under a new safe name, which the reply gives back. */
    fun upload(call: Call): Reply {
        val file = call.files.firstOrNull { it.name == "file" } ?: return Reply(422, WmsServer.failure("请选择附件"))
        val extension = file.filename.orEmpty().substringAfterLast('.', "").lowercase()
        val name = "${LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)}_${WmsState.hex(4)}.$extension"
        if (!safeName.matches(name)) return Reply(422, WmsServer.failure("仅支持图片或 PDF 附件"))
        call.state.tx.files[name] = file
        return Reply(200, JSONObject().put("success", true).put("filename", name))
    }

    /** GET name: an attachment's bytes. The code names no path for it; this one is `<f>/attachment.php`. */
    fun attachment(call: Call): Reply {
        val file = call.state.tx.files[call.param("name")] ?: return Reply(404, WmsServer.failure("附件不存在"))
        return Reply(200, JSONObject(), bytes = file.bytes, contentType = file.type)
    }

    private fun warehouseOf(state: WmsState, id: String) = id.trim().toIntOrNull()?.takeIf { wanted -> state.warehouses.any { it.id == wanted } }

    private fun movementOf(state: WmsState, kind: String, id: String) = state.movements.firstOrNull { it.kind == kind && it.id.toString() == id.trim() }

    private fun dateOf(text: String): LocalDate = try {
        LocalDate.parse(text.trim())
    } catch (bad: DateTimeParseException) {
        throw IllegalArgumentException("日期格式有误")
    }

    private fun names(json: String): List<String> = if (json.isBlank()) emptyList()
    else JSONArray(json).objects().map { it.optString("name") }.filter { safeName.matches(it) }
}
