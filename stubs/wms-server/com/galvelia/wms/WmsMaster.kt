// Stand-in for the company's WMS site backend: master data (products, warehouses, their product
// bindings and members, stored images) and projects (tasks, progress records and attachments).
package com.galvelia.wms

import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/** What a product or warehouse keeps besides its code and name. */
internal open class MasterRecord {
    /** Further catalogue fields by their wire keys (address, manager, product_image, ...). */
    val fields = HashMap<String, String>()
    var creatorId = 1
    var createdAt = ""
    var updatedAt = ""
    /** Deleted records stay for the movements that name them, but no list or detail shows them. */
    var deleted = false
}

internal object WmsMaster {
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val warehouseFields = listOf("warehouse_address", "warehouse_manager", "contact_phone", "email")
    private val statuses = listOf("未开始", "进行中", "已完成")
    private const val IMAGE_LIMIT = 10 * 1024 * 1024

    /** The area's stored state, seeded from the data file's "master" key. */
    class Store(state: WmsState) {
        /** Warehouse id to the product ids bound to it, and to its member accounts. */
        val bindings = HashMap<Int, MutableSet<Int>>()
        val members = HashMap<Int, MutableSet<Int>>()
        /** Uploaded files by their site path, e.g. products/uploads/ab12.png. */
        val files = HashMap<String, ByteArray>()
        val tasks = ArrayList<JSONObject>()
        val views = ArrayList<JSONObject>()
        var nextId = 1

        init {
            val seed = state.seed.optJSONObject("master") ?: JSONObject()
            val start = LocalDateTime.now().minusDays(30).withNano(0)
            (state.products + state.warehouses).forEachIndexed { index, record ->
                record.createdAt = start.plusHours(index.toLong()).format(stamp)
                record.updatedAt = record.createdAt
            }
            val creators = seed.optJSONObject("warehouse_creators") ?: JSONObject()
            state.warehouses.forEach { it.creatorId = creators.optInt(it.id.toString(), 1) }
            fun ids(key: String, into: HashMap<Int, MutableSet<Int>>) = seed.optJSONObject(key)?.let { map ->
                map.keys().forEach { into[it.toInt()] = map.getJSONArray(it).strings().map(String::toInt).toMutableSet() }
            }
            ids("bindings", bindings)
            ids("members", members)
            val today = LocalDate.now()
            seed.optJSONArray("tasks").objects().forEach { row ->
                tasks += JSONObject(row.toString()).put("start_date", today.minusDays(row.getLong("start_days_ago")).toString())
                    .put("due_date", today.plusDays(row.getLong("due_in_days")).toString()).apply { remove("start_days_ago"); remove("due_in_days") }
            }
            seed.optJSONArray("views").objects().forEach { row ->
                views += JSONObject(row.toString()).put("created_at", LocalDateTime.now().minusDays(row.getLong("days_ago")).withNano(0).format(stamp))
                    .apply { remove("days_ago") }
            }
            nextId = (tasks + views).maxOfOrNull { it.getInt("id") }?.plus(1) ?: 1
        }
    }

    /** For the transaction forms' product feed: the products bound to a warehouse; none bound allows none. */
    fun boundProductIds(state: WmsState, warehouseId: Int): Set<Int> = state.master.bindings[warehouseId].orEmpty().toSet()

    private fun ok() = JSONObject().put("success", true)
    private fun now() = LocalDateTime.now().withNano(0).format(stamp)
    private fun refused(status: Int, message: String) = Reply(status, WmsServer.failure(message))

    private fun productJson(p: Product) = JSONObject().put("id", p.id).put("product_code", p.code).put("product_name", p.name)
        .put("product_price", p.price.toPlainString()).put("profit_margin", p.profitMargin.toPlainString())
        .put("product_image", p.fields["product_image"].orEmpty()).put("created_at", p.createdAt).put("updated_at", p.updatedAt)

    private fun warehouseJson(w: Warehouse, user: User) = JSONObject().put("id", w.id).put("warehouse_code", w.code)
        .put("warehouse_name", w.name).apply { warehouseFields.forEach { put(it, w.fields[it].orEmpty()) } }
        .put("is_owner", w.creatorId == user.id).put("created_at", w.createdAt).put("updated_at", w.updatedAt)

    private fun product(call: Call, id: String = call.param("id")) =
        call.state.products.firstOrNull { it.id.toString() == id.trim() && !it.deleted } ?: throw IllegalArgumentException("物料不存在或已删除")

    private fun warehouse(call: Call, id: String = call.param("id")) =
        call.state.warehouses.firstOrNull { it.id.toString() == id.trim() && !it.deleted } ?: throw IllegalArgumentException("仓库不存在或已删除")

    private fun hasStock(call: Call, match: (WmsStock.Key) -> Boolean) = WmsStock.ledger(call.state).stock.any { match(it.key) && it.value.quantity != 0L }

    fun products(call: Call) = Reply(200, ok().put("data", JSONArray(call.state.products.filter { !it.deleted }.map(::productJson))))

    fun warehouses(call: Call) = Reply(200, ok().put("data", JSONArray(call.state.warehouses.filter { !it.deleted }.map { warehouseJson(it, call.user!!) })))

    fun getProduct(call: Call) = Reply(200, ok().put("product", productJson(product(call))))

    fun getWarehouse(call: Call) = Reply(200, ok().put("warehouse", warehouseJson(warehouse(call), call.user!!)))

    /** POST multipart (products/save_product.php): the catalogue fields, id when editing, and an image file. */
    fun saveProduct(call: Call): Reply {
        val state = call.state
        val code = call.param("product_code").trim()
        val name = call.param("product_name").trim()
        if (code.isEmpty() || name.isEmpty()) return refused(422, "请填写物料编码和物料描述")
        fun decimal(key: String, label: String) = call.param(key).trim().ifEmpty { "0" }.toBigDecimalOrNull()
            ?: throw IllegalArgumentException("${label}格式有误")
        val price = decimal("product_price", "单价")
        val margin = decimal("profit_margin", "利润率")
        val existing = call.param("id").takeIf { it.isNotBlank() }?.let { product(call, it) }
        if (state.products.any { it.code == code && !it.deleted && it !== existing }) return refused(409, "物料编码已存在")
        val image = call.files.firstOrNull()?.let { store(state, "products/uploads", it.bytes) ?: return refused(422, "图片格式无效，请选择 JPG、PNG、GIF 或 WebP 图片") }
        val product = existing ?: Product(state.products.maxOf { it.id } + 1, code, name, price, margin, "").also {
            it.createdAt = now()
            state.products += it
        }
        product.code = code
        product.name = name
        product.price = price
        product.profitMargin = margin
        image?.let { product.fields["product_image"] = "uploads/$it" }
        product.updatedAt = now()
        return Reply(200, ok().put("id", product.id))
    }

    /** POST multipart or form (warehouses/save_warehouse.php); only the creator may change a warehouse. */
    fun saveWarehouse(call: Call): Reply {
        val state = call.state
        val code = call.param("warehouse_code").trim()
        val name = call.param("warehouse_name").trim()
        if (code.isEmpty() || name.isEmpty()) return refused(422, "请填写仓库编码和仓库名称")
        val existing = call.param("id").takeIf { it.isNotBlank() }?.let { warehouse(call, it) }
        if (existing != null && existing.creatorId != call.user!!.id) return refused(403, "只有仓库创建者可以修改仓库信息")
        if (state.warehouses.any { it.code == code && !it.deleted && it !== existing }) return refused(409, "仓库编码已存在")
        val warehouse = existing ?: Warehouse(state.warehouses.maxOf { it.id } + 1, code, name).also {
            it.creatorId = call.user!!.id
            it.createdAt = now()
            state.warehouses += it
        }
        warehouse.code = code
        warehouse.name = name
        warehouseFields.forEach { warehouse.fields[it] = call.param(it).trim() }
        warehouse.updatedAt = now()
        return Reply(200, ok().put("id", warehouse.id))
    }

    /**
     * POST JSON {id, permanent} (products/delete_product.php): refused while any stock remains. A
     * permanent delete also drops the stored image, which cannot be restored.
     */
    fun deleteProduct(call: Call): Reply {
        val product = product(call)
        if (hasStock(call) { it.productId == product.id }) return refused(409, "物料「${product.name}」仍有库存，不能删除")
        product.deleted = true
        if (call.param("permanent") == "true") product.fields.remove("product_image")?.let { call.state.master.files.remove("products/$it") }
        return Reply(200, ok())
    }

    /** POST JSON {id, permanent} (warehouses/delete_warehouse.php): the creator only, no stock left; permanent also drops bindings and members. */
    fun deleteWarehouse(call: Call): Reply {
        val warehouse = warehouse(call)
        if (warehouse.creatorId != call.user!!.id) return refused(403, "只有仓库创建者可以删除仓库")
        if (hasStock(call) { it.warehouseId == warehouse.id }) return refused(409, "仓库「${warehouse.name}」仍有库存，不能删除")
        warehouse.deleted = true
        if (call.param("permanent") == "true") {
            call.state.master.bindings.remove(warehouse.id)
            call.state.master.members.remove(warehouse.id)
        }
        return Reply(200, ok())
    }

    /** GET products/native_product_image.php?id=N: the product's uploaded image. */
    fun productImage(call: Call): Reply {
        val path = product(call).fields["product_image"]?.let { "products/$it" }
        return file(call, path)
    }

    private fun file(call: Call, path: String?): Reply {
        val bytes = path?.let { call.state.master.files[it] } ?: return refused(404, "文件不存在")
        return Reply(200, JSONObject(), bytes = bytes, contentType = imageType(bytes).let { "image/${if (it == "jpg") "jpeg" else it}" })
    }

    private fun imageType(bytes: ByteArray): String? {
        fun starts(vararg head: Int) = bytes.size >= head.size && head.indices.all { bytes[it] == head[it].toByte() }
        val text = String(bytes.copyOf(minOf(bytes.size, 12)), Charsets.ISO_8859_1)
        return when {
            starts(0x89, 0x50, 0x4E, 0x47) -> "png"
            starts(0xFF, 0xD8, 0xFF) -> "jpg"
            text.startsWith("GIF8") -> "gif"
            text.startsWith("RIFF") && text.endsWith("WEBP") -> "webp"
            else -> null
        }
    }

    /** Keeps an uploaded image under [folder]; null when it is not an image or is too large. */
    private fun store(state: WmsState, folder: String, bytes: ByteArray): String? {
        val type = imageType(bytes)?.takeIf { bytes.size <= IMAGE_LIMIT } ?: return null
        return "${WmsState.hex(8)}.$type".also { state.master.files["$folder/$it"] = bytes }
    }

    /**
     * GET settings/product_warehouse.php or settings/warehouse_members.php ?warehouse_id=N: the
     * choices (products or accounts) as {id, label, subtitle} and the ids now set.
     */
    fun settings(call: Call, members: Boolean): Reply {
        val state = call.state
        val warehouse = warehouse(call, call.param("warehouse_id"))
        val data = if (members) state.users.filter { it.active }.map { JSONObject().put("id", it.id).put("label", it.userName.ifBlank { it.loginName }).put("subtitle", it.loginName) }
        else state.products.filter { !it.deleted }.map { JSONObject().put("id", it.id).put("label", it.name).put("subtitle", it.code) }
        val chosen = (if (members) state.master.members else state.master.bindings)[warehouse.id].orEmpty()
        return Reply(200, ok().put("warehouse", warehouseJson(warehouse, call.user!!)).put("data", JSONArray(data))
            .put("selected", JSONArray(chosen.sorted().map(Int::toString))))
    }

    /**
     * POST JSON {warehouse_id, ids, force} to the same paths; the creator only. Unbinding a product
     * that still has stock there answers 409 with code "confirm" until sent with force.
     */
    fun saveSettings(call: Call, members: Boolean): Reply {
        val state = call.state
        val warehouse = warehouse(call, call.param("warehouse_id"))
        if (warehouse.creatorId != call.user!!.id) return refused(403, "只有仓库创建者可以修改仓库设置")
        val ids = call.json.optJSONArray("ids").strings().map { it.toIntOrNull() ?: throw IllegalArgumentException("编号有误") }.toMutableSet()
        val known = if (members) state.users.map { it.id } else state.products.filter { !it.deleted }.map { it.id }
        if (!known.containsAll(ids)) return refused(422, "所选${if (members) "成员" else "物料"}不存在")
        val store = if (members) state.master.members else state.master.bindings
        if (!members && call.param("force") != "true") {
            val stocked = store[warehouse.id].orEmpty().minus(ids).filter { id -> hasStock(call) { it.productId == id && it.warehouseId == warehouse.id } }
            if (stocked.isNotEmpty()) {
                val names = stocked.joinToString("、") { id -> state.products.first { it.id == id }.let { "${it.code} ${it.name}" } }
                return Reply(409, WmsServer.failure("以下物料在该仓库仍有库存：$names。确认解除绑定？").put("code", "confirm"))
            }
        }
        store[warehouse.id] = ids
        return Reply(200, ok())
    }

    private fun task(call: Call, id: String = call.param("id")) =
        call.state.master.tasks.firstOrNull { it.optString("id") == id.trim() } ?: throw IllegalArgumentException("任务不存在")

    private fun view(call: Call) =
        call.state.master.views.firstOrNull { it.optString("id") == call.param("id").trim() } ?: throw IllegalArgumentException("进度记录不存在")

    /** A progress record with its task's names, as the pages read it. */
    private fun viewJson(call: Call, view: JSONObject) = JSONObject(view.toString()).also { row ->
        val task = task(call, view.optString("task_id"))
        row.put("project_name", task.optString("project_name")).put("task_name", task.optString("task_name"))
    }

    fun tasks(call: Call) = Reply(200, ok().put("data", JSONArray(call.state.master.tasks.sortedByDescending { it.getInt("id") })))

    fun getTask(call: Call) = Reply(200, ok().put("data", task(call)))

    /** POST form (project/add_tasks.php) to register, or JSON to project/projects_edit_data.php?id=N to edit. */
    fun saveTask(call: Call, edit: Boolean): Reply {
        val store = call.state.master
        val progress = call.param("progress").trim().toIntOrNull()?.takeIf { it in 0..100 } ?: return refused(422, "进度须为 0 到 100 的整数")
        val names = listOf("project_name", "task_name").map { call.param(it).trim() }
        if (names.any { it.isEmpty() }) return refused(422, "请输入项目和任务名称")
        val status = call.param("status").trim().takeIf { it in statuses } ?: return refused(422, "请选择任务状态")
        val dates = listOf("start_date", "due_date").map { runCatching { LocalDate.parse(call.param(it).trim()) }.getOrNull() ?: return refused(422, "请选择开始与截止日期") }
        val task = if (edit) task(call) else JSONObject().put("id", store.nextId++).also { store.tasks += it }
        task.put("project_name", names[0]).put("task_name", names[1]).put("status", status).put("progress", progress)
            .put("start_date", dates[0].toString()).put("due_date", dates[1].toString())
        return Reply(200, ok().put("id", task.getInt("id")))
    }

    /** GET project/get_stage.php?id=N: 已完成, 已逾期, 未开始 or 进行中 with the days left. */
    fun stage(call: Call): Reply {
        val task = task(call)
        val today = LocalDate.now()
        val stage = when {
            task.optInt("progress") >= 100 -> "已完成"
            LocalDate.parse(task.getString("due_date")).isBefore(today) -> "已逾期"
            LocalDate.parse(task.getString("start_date")).isAfter(today) -> "未开始"
            else -> "进行中（剩余 ${ChronoUnit.DAYS.between(today, LocalDate.parse(task.getString("due_date")))} 天）"
        }
        return Reply(200, ok().put("stage", stage))
    }

    /** GET project/get_project_task.php?id=N: the task's progress records. */
    fun taskViews(call: Call): Reply {
        val id = task(call).optString("id")
        return Reply(200, ok().put("data", JSONArray(call.state.master.views.filter { it.optString("task_id") == id }.map { viewJson(call, it) })))
    }

    fun getView(call: Call) = Reply(200, ok().put("data", viewJson(call, view(call))))

    /**
     * POST multipart (project/projects_views_save.php): task_id, progress, content, the attachments
     * kept (as the record held them) and new image files; id when editing. The task takes the progress.
     */
    fun saveView(call: Call): Reply {
        val state = call.state
        val task = task(call, call.param("task_id"))
        val progress = call.param("progress").trim().toIntOrNull()?.takeIf { it in 0..100 } ?: return refused(422, "进度须为 0 到 100 的整数")
        val added = call.files.map { store(state, "project/uploads", it.bytes)?.let { name -> "uploads/$name" } ?: return refused(422, "附件须为 JPG、PNG、GIF 或 WebP 图片") }
        val view = if (call.param("id").isNotBlank()) view(call) else JSONObject().put("id", state.master.nextId++)
            .put("created_at", now()).put("user_name", call.user!!.userName).also { state.master.views += it }
        val kept = call.param("attachments").trim()
        // A legacy record keeps its JSON array form; otherwise one path a line.
        val attachments = if (kept.startsWith("[")) JSONArray(kept).apply { added.forEach { put(it) } }.toString()
        else (kept.lines().filter { it.isNotBlank() } + added).joinToString("\n")
        dropRemoved(state, view.optString("attachments"), attachments)
        view.put("task_id", task.getInt("id")).put("progress", progress).put("content", call.param("content").trim()).put("attachments", attachments)
        task.put("progress", progress)
        return Reply(200, ok().put("id", view.getInt("id")))
    }

    private fun dropRemoved(state: WmsState, before: String, after: String) =
        Regex("uploads/[A-Za-z0-9_.-]+").findAll(before).map { it.value }.filter { it !in after }.forEach { state.master.files.remove("project/$it") }

    /** POST JSON {id} (project/projects_views_delete.php): the record and its files. */
    fun deleteView(call: Call): Reply {
        val view = view(call)
        call.state.master.views.remove(view)
        dropRemoved(call.state, view.optString("attachments"), "")
        return Reply(200, ok())
    }

    /** GET project/native_attachment.php?name=N: an attachment stored under project/uploads. */
    fun attachment(call: Call) = file(call, "project/uploads/${call.param("name").substringAfterLast('/')}")
}
