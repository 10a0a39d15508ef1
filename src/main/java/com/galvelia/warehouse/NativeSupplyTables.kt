/*
 * Describes each supply page as a table of endpoint, filters and columns, and turns the JSON rows
 * those endpoints return into values for display. Filter values start from supplyDefaults, are
 * merged with route query parameters in supplyRouteFilters, are checked by supplyFilterError, and
 * are turned into request parameters by supplyParams before loadSupplyRows fetches. loadSupplyRows
 * reads every page of reconciliation results and drops zero-stock rows from the stock page. Two
 * classifiers derive an outbound-stock status, quantities and notes from nested stock objects and
 * flags on VMI flow rows and SRM delivery rows. supplyVisibleRows then applies a local text search
 * and sort to the loaded rows.
 */
package com.galvelia.warehouse

import android.net.Uri
import java.math.BigDecimal
import java.time.LocalDate
import java.time.YearMonth
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

/**
 * The startDate/endDate keys get special handling elsewhere: supplyDefaults fills them,
 * supplyRouteFilters can split them out of date_range, and supplyParams joins them back into
 * date_range.
 */
private val startEnd = listOf(date("startDate", "开始日期"), date("endDate", "结束日期"))
private val srmMaterial = text("matCode", "物料编码")
private val srmCategory = text("catgName", "分类名称")
private val srmDescription = text("matDesc", "物料描述")
/**
 * SRM_RECON adds one column per entry, keyed "s" plus the code, so "01" becomes "s01". mapOf keeps
 * insertion order, so those columns appear in code order.
 */
val supplyDeliveryStatuses = mapOf("01" to "发布", "02" to "待检入库", "03" to "合格入库", "04" to "质检完成", "05" to "不合格", "06" to "让步接收", "07" to "不合格退货", "08" to "取消收货")
/**
 * Both SRM schedule pages share these columns.
 */
private val srmScheduleColumns = listOf(
    col("mat_sap_code", "物料编码"), col("mat_desc", "物料描述"), col("catg_name", "分类"),
    col("factory_code", "工厂"), col("mrp_version", "MRP 版本"), qty("sum_demand_qty", "需求总量")
)
/**
 * Only the current schedule page appends these stock columns; the history page leaves them out.
 */
private val srmScheduleStock = listOf(
    qty("stock_qty", "实际库存"), qty("locked_qty", "锁定库存"),
    qty("available_qty", "可用库存"), col("suggest_qty", "建议发货")
)

private fun material(key: String) = SupplyFilter(key, "物料编码", SupplyFilterType.MATERIAL)
private fun warehouse(key: String, label: String = "仓库") =
    SupplyFilter(key, label, SupplyFilterType.WAREHOUSE)
private fun text(key: String, label: String) = SupplyFilter(key, label)
private fun date(key: String, label: String) = SupplyFilter(key, label, SupplyFilterType.DATE)
/**
 * Each given value is used as both the id and the label of its choice.
 */
private fun options(key: String, label: String, vararg values: String) =
    SupplyFilter(key, label, SupplyFilterType.CHOICE, values.map { WmsChoice(it, it) })

private fun col(key: String, label: String) = SupplyColumn(key, label)
/**
 * Differs from col only in passing true as the third argument.
 */
private fun qty(key: String, label: String) = SupplyColumn(key, label, true)

/**
 * Builds a new table on every call. Because this when is used as an expression, every SupplyPage
 * value must be handled here.
 */
fun supplyTable(page: SupplyPage) = when (page) {
    SupplyPage.VMI_STOCK -> SupplyTable(
        "vmi/get_stock_records.php",
        listOf(material("materialCode"), warehouse("whCode")),
        listOf(
            col("materialCode", "物料编码"), col("materialPropDesc", "物料属性"),
            col("whCode", "仓库编码"), col("whName", "仓库"),
            qty("totalQty", "库存数量"), qty("lockedQty", "锁定数量"),
            qty("availableQty", "可用库存"), col("account_name", "供应商"),
            col("updateTime", "更新时间"), col("created_at", "同步时间")
        ), "materialCode", "materialName",
        listOf("whName", "materialPropDesc", "totalQty", "availableQty"), "updateTime",
        detailColumns = listOf(col("materialName", "物料名称"))
    )
    SupplyPage.VMI_ORDERS -> SupplyTable(
        "vmi/get_stock_order.php",
        listOf(material("partCode"), warehouse("warehouseCode", "事业部"),
            options("orderType", "订单类型", "产线订单", "售后订单")) + startEnd,
        listOf(
            col("deliveryDate", "订单日期"), col("materielNo", "物料编码"),
            col("materiel", "物料描述"), qty("orderNum", "订单数量"),
            col("factoryNo", "事业部编码"), col("factory", "事业部"),
            col("orderType", "订单类型"), col("line", "生产线体"),
            col("account_name", "供应商"), col("sync_time", "同步时间")
        ), "materielNo", "materiel",
        listOf("deliveryDate", "orderNum", "orderType", "factory"), "deliveryDate"
    )
    SupplyPage.VMI_FORECAST -> SupplyTable(
        "vmi/get_forecast_t2.php",
        listOf(material("partCode"), warehouse("warehouseCode", "工厂")) + startEnd,
        listOf(
            col("dataDate", "数据日期"), col("matnr", "物料编码"),
            col("factory", "工厂"), qty("forecastTotal", "预测需求"),
            qty("realTotal", "实际需求"), qty("gapTotal", "缺口差值"),
            qty("tomorrowGap", "明日缺口"), col("scheduleText", "发货排程"),
            col("account_name", "供应商"), col("sync_time", "同步时间")
        ), "matnr", "factory",
        listOf("dataDate", "forecastTotal", "gapTotal", "tomorrowGap"), "dataDate",
        detailColumns = listOf(col("unit", "单位"))
    )
    SupplyPage.VMI_FLOW -> SupplyTable(
        "vmi/get_stock_flow.php",
        listOf(material("partCode"), warehouse("warehouseCode"),
            options("mobileTypeDesc", "出入库类型", "入库", "出库")) + startEnd,
        listOf(
            col("partCode", "物料编码"), col("warehouseName", "仓库"),
            col("mobileTypeDesc", "操作类型"), qty("totalQuantity", "数量"),
            col("materialPropDesc", "物料属性"), col("remark", "备注"),
            col("isDel", "订单状态"), col("inOutTime", "操作时间"),
            col("updateTime", "订单更新时间"), col("sync_time", "同步时间")
        ), "partCode", "warehouseName",
        listOf("inOutTime", "totalQuantity", "mobileTypeDesc", "materialPropDesc"), "inOutTime"
    )
    // Year and month are choice filters with no fixed values here; supplyDefaults fills them from
    // the previous month.
    SupplyPage.VMI_RECON -> SupplyTable(
        "vmi/get_recon.php",
        listOf(material("materialCode"), warehouse("warehouseCode"),
            SupplyFilter("year", "年份", SupplyFilterType.CHOICE),
            SupplyFilter("month", "月份", SupplyFilterType.CHOICE)),
        listOf(
            col("materialCode", "物料编码"), col("materialName", "物料名称"),
            col("whName", "仓库"), qty("initTotalQty", "账面期初"),
            qty("recon_in_total", "账面入库"), qty("recon_out_total", "账面出库"),
            qty("totalQty", "账面期末"), qty("vmi_flow_in", "VMI 入库"),
            qty("vmi_flow_out", "VMI 出库"), qty("vmi_order_total", "VMI 订单"),
            col("sync_time", "同步时间")
        ), "materialCode", "materialName",
        listOf("whName", "initTotalQty", "totalQty", "endTimeStr"), "sync_time",
        detailColumns = listOf(col("beginTimeStr", "对账开始"), col("endTimeStr", "对账截止"))
    )
    // Both pages query the same endpoint. The history page filters by capture date instead of MRP
    // version, drops the stock columns and labels fetch_time differently.
    SupplyPage.SRM_ORDERS, SupplyPage.SRM_HISTORY -> {
        val historical = page == SupplyPage.SRM_HISTORY
        SupplyTable(
            "hisense/get_purchase_schedule.php",
            if (historical) listOf(date("scheduleDate", "抓取日期"), srmMaterial, srmDescription, srmCategory)
            else listOf(srmMaterial, srmDescription, text("mrpVersion", "MRP 版本"), srmCategory),
            srmScheduleColumns + (if (historical) emptyList() else srmScheduleStock) +
                col("fetch_time", if (historical) "抓取时间" else "更新时间"),
            "mat_sap_code", "mat_desc",
            if (historical) listOf("sum_demand_qty", "mrp_version", "fetch_time")
            else listOf("sum_demand_qty", "available_qty", "suggest_qty", "fetch_time"),
            "sum_demand_qty", detailColumns = listOf(col("schedule_date", "抓取日期"))
        )
    }
    SupplyPage.SRM_DELIVERY -> SupplyTable(
        "hisense/get_delivery.php",
        listOf(srmMaterial, text("poNo", "采购订单号"), date("dateFrom", "创建日期从"), date("dateTo", "创建日期到")),
        listOf(
            col("order_no", "发货单号"), col("mat_sap_code", "物料编码"),
            col("line_status", "发货状态"), col("created_time", "创建时间"),
            qty("delivery_qty", "发货数量"), col("delivery_date", "发货日期"),
            qty("check_qty", "检验数量"), col("check_start_time", "检验开始"),
            col("check_end_time", "检验结束"), col("checked_info", "检验状态"),
            qty("qualified_qty", "合格数量"), col("qualified_time", "合格入库时间"),
            col("po_no", "采购订单号")
        ), "mat_sap_code", "order_no",
        listOf("delivery_qty", "qualified_qty", "delivery_date", "line_status"), "delivery_date",
        detailColumns = listOf(qty("auto_exit_qty", "累计已出库"), qty("locked_qty", "当前锁定"))
    )
    // The columns are the material, the category, one quantity per delivery status and then the
    // total.
    SupplyPage.SRM_RECON -> SupplyTable(
        "hisense/get_reconciliation.php",
        listOf(SupplyFilter("month", "对账月份", SupplyFilterType.MONTH), srmMaterial, srmCategory),
        listOf(col("mat_sap_code", "物料编码"), col("catg_name", "分类")) +
            supplyDeliveryStatuses.map { (id, name) -> qty("s$id", name) } + qty("total_qty", "合计"),
        "mat_sap_code", "catg_name",
        listOf("s01", "s02", "s03", "total_qty"), "total_qty", false
    )
}

// 非负且精度在合理范围内的数量，否则为 null。
private fun JSONObject.stockQuantity(key: String): BigDecimal? =
    supplyString(key).trim().toBigDecimalOrNull()?.takeIf { it.signum() >= 0 && it.scale() in -32..32 }

/**
 * Returns null when neither the direction from the row text nor the recorded direction is "exit"
 * and there is no lock object, so plain inbound rows get no outbound state. Otherwise the first
 * matching case in a fixed order picks the status.
 */
fun JSONObject.vmiFlowOutbound(stockReady: Boolean): SupplyOutboundStock? {
    val operation = optJSONObject("stock_operation")
    val manual = optJSONObject("stock_manual")
    val lock = optJSONObject("stock_lock")
    // The direction recorded on the stock operation takes precedence over the one on the manual
    // entry.
    val recordedDirection = (operation ?: manual)?.supplyString("direction")
    // An explicit stock_direction wins. Otherwise the type text is parsed: explicit "actual
    // action" phrases decide first, then text containing only one of the two words. Text
    // containing both words, with no explicit phrase, gives "".
    val direction = supplyString("stock_direction").ifBlank {
        val text = supplyString("mobileTypeDesc")
        when {
            "实际动作为入库" in text -> "entry"
            "实际动作为出库" in text -> "exit"
            "出库" in text && "入库" !in text -> "exit"
            "入库" in text && "出库" !in text -> "entry"
            else -> ""
        }
    }
    if (direction != "exit" && recordedDirection != "exit" && lock == null) return null
    // Counts as synced only when the key is present with an explicit JSON null and stockReady is
    // true. A missing key leaves the state unknown rather than empty.
    val stockSynced = stockReady && has("stock_operation") && isNull("stock_operation")
    val lockSynced = stockReady && has("stock_lock") && isNull("stock_lock")
    // A synced but absent lock reads as zero locked, while an unsynced one stays null.
    val lockedQty = lock?.stockQuantity("quantity") ?: if (lockSynced) BigDecimal.ZERO else null
    val outboundQty = operation?.takeIf { recordedDirection == "exit" }?.stockQuantity("quantity")
    // Takes the outbound quantity from the flow total. For example, 10 minus 4 gives 6, which can
    // lead to PARTIAL, and 10 minus 12 gives -2, which forces REVIEW.
    val deductedStock = outboundQty?.let { stockQuantity("totalQuantity")?.subtract(it) }
    // Each change flag counts only when its matching object exists.
    val changed = operation != null && optBoolean("stock_changed") ||
        manual != null && optBoolean("stock_manual_changed")
    val mismatch = recordedDirection == "entry" || direction == "entry"
    val risky = changed || mismatch || deductedStock?.signum() == -1
    // The order matters: any risk reaches REVIEW before the recorded direction is considered.
    val status = when {
        risky -> SupplyOutboundStatus.REVIEW
        // An exit recorded only through a manual entry, with no operation, is treated as manual.
        recordedDirection == "exit" && operation == null -> SupplyOutboundStatus.MANUAL
        recordedDirection == "exit" && outboundQty != null && outboundQty.signum() > 0 &&
            deductedStock?.signum() == 1 -> SupplyOutboundStatus.PARTIAL
        recordedDirection == "exit" -> SupplyOutboundStatus.PROCESSED
        recordedDirection != null -> SupplyOutboundStatus.UNKNOWN
        lock != null -> SupplyOutboundStatus.LOCKED
        // PENDING needs the operation and the lock both synced as null and no manual entry.
        stockSynced && lockSynced && isNull("stock_manual") -> SupplyOutboundStatus.PENDING
        else -> SupplyOutboundStatus.UNKNOWN
    }
    // Zero is shown only when the operation is synced and empty and there is no manual entry;
    // otherwise the quantity stays unknown.
    val quantity = outboundQty ?: if (stockSynced && isNull("stock_manual")) BigDecimal.ZERO else null
    val evidence = buildList {
        if (changed) add("源数据已更新")
        if (mismatch) add("请核对流水方向")
        if (deductedStock?.signum() == -1) add("出库量超过流水数量")
        if (manual != null && outboundQty == null) add("手动出库量待核对")
        if (status == SupplyOutboundStatus.LOCKED || status == SupplyOutboundStatus.PENDING)
            // The block reason is only shown for LOCKED or PENDING rows, and only if it is
            // non-blank.
            supplyString("stock_block_reason").takeIf { it.isNotBlank() }?.let(::add)
    }
    return SupplyOutboundStock(
        status, lockedQty, quantity,
        pendingQty = deductedStock?.takeIf {
            it.signum() == 1 && status == SupplyOutboundStatus.PARTIAL
        },
        notes = evidence
    )
}

/**
 * Unlike the flow variant, this one always returns a state. Its status comes from the first
 * matching case, with review conditions checked first.
 */
fun JSONObject.supplyDeliveryStockState(): SupplyOutboundStock {
    val lockedQty = stockQuantity("locked_qty")
    val exitQty = stockQuantity("auto_exit_qty")
    val qualifiedQty = stockQuantity("qualified_qty")
    // Gives the qualified quantity not yet deducted. For example, 100 qualified minus 30
    // auto-exited gives 70, so the row is PARTIAL. If 120 were exited, the result is -20 and the
    // row goes to REVIEW.
    val undeductedQty = exitQty?.let { qualifiedQty?.subtract(it) }
    val exceedsQuantity = undeductedQty?.signum() == -1
    val historical = optBoolean("auto_exit_historical")
    val manual = optJSONObject("stock_manual") != null
    val manualChanged = manual && optBoolean("stock_manual_changed")
    val changed = optBoolean("auto_exit_changed")
    // Merges the single id and the id array into one set. Duplicates, non-numeric values and
    // non-positive values are dropped.
    val exitIds = buildSet {
        supplyString("auto_exit_id").toLongOrNull()?.takeIf { it > 0L }?.let(::add)
        optJSONArray("auto_exit_ids")?.let { ids ->
            for (index in 0 until ids.length())
                ids.optString(index).toLongOrNull()?.takeIf { it > 0L }?.let(::add)
        }
    }
    val status = when {
        manualChanged || changed || exceedsQuantity -> SupplyOutboundStatus.REVIEW
        manual -> SupplyOutboundStatus.MANUAL
        exitQty != null && exitQty.signum() > 0 && undeductedQty?.signum() == 1 ->
            SupplyOutboundStatus.PARTIAL
        exitQty != null && exitQty.signum() > 0 -> SupplyOutboundStatus.AUTOMATIC
        exitIds.isNotEmpty() -> SupplyOutboundStatus.RECORDED
        historical -> SupplyOutboundStatus.HISTORICAL
        lockedQty != null && lockedQty.signum() > 0 -> SupplyOutboundStatus.LOCKED
        exitQty != null && exitQty.signum() == 0 -> SupplyOutboundStatus.PENDING
        else -> SupplyOutboundStatus.UNKNOWN
    }
    // A historical row never reports a pending quantity, even when qualified stock remains.
    val pendingQty = undeductedQty?.takeIf {
        it.signum() > 0 && !historical && status in listOf(
            SupplyOutboundStatus.PENDING, SupplyOutboundStatus.LOCKED, SupplyOutboundStatus.PARTIAL
        )
    }
    val evidence = buildList {
        if (manualChanged) add("手动登记后源数据已更新")
        if (manual) add("手动出库量待核对")
        if (changed) add("自动出库记录有变动")
        else if (exceedsQuantity) add("累计自动出库超过合格量")
        if (historical && status != SupplyOutboundStatus.HISTORICAL) add("历史单")
        if (exitIds.size > 1) add("含增量出库")
    }
    // For manual rows, an automatic quantity of zero is hidden. A shown quantity on a manual row
    // is labelled as the automatic amount.
    val outboundQty = exitQty?.takeIf { !manual || it.signum() > 0 }
    return SupplyOutboundStock(
        status,
        lockedQty,
        outboundQty,
        if (manual && outboundQty != null) "自动出库量" else "已出库量",
        pendingQty,
        evidence
    )
}

/**
 * Missing keys and JSON null both become "". Other values use their toString, so numbers come out
 * as their text.
 */
fun JSONObject.supplyString(key: String) = opt(key)?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()
/**
 * The extension and this function would compile to the same JVM signature, so the JVM name keeps
 * them apart.
 */
@JvmName("supplyStringOf")
fun supplyString(row: JSONObject, key: String) = row.supplyString(key)

/**
 * A null array gives an empty list, and elements that are not objects are skipped.
 */
fun JSONArray?.supplyObjects(): List<JSONObject> = if (this == null) emptyList() else
    (0 until length()).mapNotNull { optJSONObject(it) }
@JvmName("supplyObjectsOf")
fun supplyObjects(array: JSONArray?): List<JSONObject> = array.supplyObjects()

/**
 * Blank or non-numeric text is not treated as zero, so such rows stay on the stock page. "0.00"
 * counts as zero.
 */
fun supplyIsZeroStock(value: String): Boolean {
    val quantity = value.trim().toBigDecimalOrNull()
    return quantity != null && quantity.signum() == 0
}

/**
 * Strips trailing zeros and avoids exponent form, so "12.500" becomes "12.5" and "1E+3" becomes
 * "1000". Text that is not a number, or whose scale is outside -32..32, is returned unchanged.
 */
fun supplyQuantity(raw: String): String {
    val number = raw.toBigDecimalOrNull()
        ?.takeIf { it.scale() in -32..32 }
    return number?.stripTrailingZeros()?.toPlainString() ?: raw
}

@JvmName("supplyQuantityOf")
fun String.supplyQuantity(): String = supplyQuantity(this)

/**
 * The VMI date pages cover the whole current month, from the first day to the last. Reconciliation
 * uses the previous month, so in January it rolls back to December of the prior year, with the
 * month padded to two digits.
 */
fun supplyDefaults(page: SupplyPage, today: LocalDate = LocalDate.now()): Map<String, String> = when (page) {
    SupplyPage.VMI_ORDERS, SupplyPage.VMI_FORECAST, SupplyPage.VMI_FLOW -> mapOf(
        "startDate" to today.withDayOfMonth(1).toString(),
        "endDate" to YearMonth.from(today).atEndOfMonth().toString()
    )
    SupplyPage.VMI_RECON -> YearMonth.from(today).minusMonths(1)
        .let { mapOf("year" to it.year.toString(), "month" to it.monthValue.toString().padStart(2, '0')) }
    SupplyPage.SRM_HISTORY -> mapOf("scheduleDate" to today.minusDays(1).toString())
    SupplyPage.SRM_RECON -> mapOf("month" to YearMonth.from(today).toString())
    else -> emptyMap()
}

/**
 * Only keys of this table's filters are read from the route. When startDate or endDate is absent,
 * it is taken from the two halves of date_range split on the same separator supplyParams uses.
 */
fun supplyRouteFilters(page: SupplyPage, table: SupplyTable, route: Uri): Map<String, String> {
    val values = supplyDefaults(page).toMutableMap()
    val range = route.getQueryParameter("date_range")?.split(" 至 ", limit = 2).orEmpty()
    table.filters.forEach { filter ->
        val value = route.getQueryParameter(filter.key) ?: when (filter.key) {
            "startDate" -> range.getOrNull(0)
            "endDate" -> range.getOrNull(1)
            else -> null
        } ?: return@forEach
        // Values longer than 250 characters are ignored and the default is kept.
        if (value.length <= 250) values[filter.key] = value.trim()
    }
    // 排程日期不在筛选项中，单独解析并按 ISO 格式写回。
    if (page == SupplyPage.SRM_ORDERS) route.getQueryParameter("scheduleDate")?.let { value ->
        runCatching { LocalDate.parse(value) }.getOrNull()?.let {
            values["scheduleDate"] = it.toString()
        }
    }
    // A single invalid value discards every route value and falls back to the defaults.
    return if (supplyFilterError(page, table, values) == null) values else supplyDefaults(page)
}

/**
 * Returns the first error message, or null when the fields are valid. Blank dates and months are
 * allowed by the format check.
 */
fun supplyFilterError(page: SupplyPage, table: SupplyTable, fields: Map<String, String>): String? {
    table.filters.forEach { filter ->
        val value = fields[filter.key].orEmpty()
        val valid = when (filter.type) {
            // LocalDate.parse accepts only ISO yyyy-MM-dd. That makes the string comparison below
            // follow date order for values that passed this check.
            SupplyFilterType.DATE -> value.isBlank() || runCatching { LocalDate.parse(value) }.isSuccess
            SupplyFilterType.MONTH -> value.isBlank() || runCatching { YearMonth.parse(value) }.isSuccess
            else -> true
        }
        if (!valid) return "${filter.label}格式有误"
    }
    listOf("startDate" to "endDate", "dateFrom" to "dateTo").forEach { (from, to) ->
        val start = fields[from].orEmpty()
        val end = fields[to].orEmpty()
        // Only startDate/endDate must be given together; dateFrom and dateTo may each be set
        // alone.
        if (from == "startDate" && start.isBlank() != end.isBlank()) return "请选择完整的开始和结束日期"
        if (start.isNotBlank() && end.isNotBlank() && start > end) return "结束日期不能早于开始日期"
    }
    if (page == SupplyPage.SRM_HISTORY && fields["scheduleDate"].isNullOrBlank()) return "请选择抓取日期"
    return null
}

/**
 * Blank values are dropped. The date pair is sent only as a combined date_range, and only when
 * both ends are set.
 */
fun supplyParams(page: SupplyPage, fields: Map<String, String>): Map<String, String> = buildMap {
    fields.forEach { (key, value) -> if (key !in listOf("startDate", "endDate") && value.isNotBlank()) put(key, value.trim()) }
    val start = fields["startDate"].orEmpty()
    val end = fields["endDate"].orEmpty()
    if (start.isNotBlank() && end.isNotBlank()) put("date_range", "$start 至 $end")
    // The three SRM schedule and delivery pages always add all=1.
    if (page == SupplyPage.SRM_ORDERS || page == SupplyPage.SRM_HISTORY || page == SupplyPage.SRM_DELIVERY) put("all", "1")
}

/**
 * Reconciliation is fetched page by page and also returns its filter options. Every other page
 * makes a single request.
 */
suspend fun loadSupplyRows(
    api: Api,
    page: SupplyPage,
    table: SupplyTable,
    filters: Map<String, String>,
    reconOptions: JSONObject?
): SupplySnapshot {
    val params = supplyParams(page, filters)
    if (page == SupplyPage.VMI_RECON) {
        // Filter options are fetched only if the caller did not pass them in.
        val options = reconOptions ?: api.nativePost(
            "vmi/get_recon_filters.php",
            JSONObject().put("action", "fetch")
        )
        val first = api.nativeGet(table.endpoint, params + mapOf("limit" to "5000", "page" to "1"))
        val rows = first.supplyRows().toMutableList()
        val seen = rows.mapNotNull { it.supplyString("id").takeIf(String::isNotBlank) }.toMutableSet()
        var fetched = rows.size
        var next = 2
        // A full page of 5000 means more may follow. For example, 12000 rows take pages of 5000,
        // 5000 and 2000. Exactly 10000 rows ends after an empty third page.
        while (fetched == 5_000) {
            // Lets cancellation stop the loop between page requests.
            coroutineContext.ensureActive()
            val batch = api.nativeGet(
                table.endpoint,
                params + mapOf("limit" to "5000", "page" to next.toString())
            )
            val items = batch.supplyRows()
            val new = items.filter { row ->
                val id = row.supplyString("id")
                // Rows without an id are always kept. Set.add returns false for an id already
                // seen, which filters out repeats.
                id.isBlank() || seen.add(id)
            }
            // A non-empty page made up only of ids already seen would repeat forever, so the load
            // fails instead.
            if (items.isNotEmpty() && new.isEmpty()) error("对账接口返回重复页，请刷新后重试")
            rows += new
            fetched = items.size
            next++
        }
        return SupplySnapshot(rows, first, options)
    }
    // Pages that support selection send the parameters as a JSON POST body; the others send them
    // as query parameters.
    val response = if (page.supportsSelection) api.nativePost(table.endpoint, JSONObject(params))
        else api.nativeGet(table.endpoint, params)
    val loaded = response.supplyRows()
    // 库存页不显示零库存行。
    val rows = if (page == SupplyPage.VMI_STOCK) loaded.filterNot { row ->
        supplyIsZeroStock(row.supplyString("totalQty"))
    } else loaded
    return SupplySnapshot(rows, response)
}

private fun JSONObject.supplyRows(): List<JSONObject> =
    requireNotNull(optJSONArray("data")) { "接口未返回有效的列表数据" }.supplyObjects()

/**
 * Object keys become ids, and their values become labels, falling back to the key when the value
 * is blank. Array entries become labels, with the id being either the index or the label. Blank
 * labels and repeated ids are dropped, keeping the first, and the result is sorted by label.
 */
fun supplyOptions(value: Any?, useArrayIndex: Boolean = false): List<WmsChoice> = when (value) {
    is JSONObject -> value.keys().asSequence().filter { it.isNotBlank() }.map { WmsChoice(it, value.supplyString(it).ifBlank { it }) }
        .toList().sortedBy { it.label }
    is JSONArray -> (0 until value.length()).map {
        val label = if (value.isNull(it)) "" else value.optString(it)
        WmsChoice(if (useArrayIndex) it.toString() else label, label)
    }.filter { it.label.isNotBlank() }.distinctBy { it.id }.sortedBy { it.label }
    else -> emptyList()
}

fun supplyVisibleRows(rows: List<JSONObject>, table: SupplyTable, search: String, sort: String, descending: Boolean): List<JSONObject> {
    // Every search word must appear, ignoring case, somewhere in the row's detail column values
    // joined together.
    val words = search.trim().split(Regex("\\s+")).filter(String::isNotBlank)
    val columns = table.allDetailColumns
    val visible = if (words.isEmpty()) rows else rows.filter { row ->
        val text = columns.joinToString(" ") { it.value(row) }
        words.all { text.contains(it, ignoreCase = true) }
    }
    // A sort key that matches no column leaves the filtered order unchanged.
    val column = columns.firstOrNull { it.key == sort } ?: return visible
    // Non-numeric values parse to null, and compareBy puts nulls first. Reversing for descending
    // order therefore moves them last.
    val comparator = if (column.numeric) compareBy<JSONObject> { it.supplyString(sort).toBigDecimalOrNull() }
        else compareBy<JSONObject, String>(String.CASE_INSENSITIVE_ORDER) { column.value(it) }
    return visible.sortedWith(if (descending) comparator.reversed() else comparator)
}
