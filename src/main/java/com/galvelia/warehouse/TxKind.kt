/*
 * Defines the entry, exit and transfer kinds, and derives each kind's titles, routes, API paths
 * and filter keys from its folder and Chinese name. The routes use the same file names that
 * TxDestination.parse recognises.
 */
package com.galvelia.warehouse

enum class TxKind(
    val folder: String,
    val nameZh: String,
    val types: List<String>,
) {
    Entry("entry", "入库", listOf("采购入库", "不良品入库", "其它入库")),
    Exit("exits", "出库", listOf("订单出库", "不良品出库", "其它出库")),
    Transfer("transfer", "调拨", listOf("良品", "不良品"));

    val isTransfer: Boolean get() = this == Transfer
    val registerTitle: String get() = "${nameZh}登记"
    val listTitle: String get() = "${nameZh}明细表"
    val detailTitle: String get() = "${nameZh}详情"
    val editTitle: String get() = "编辑${nameZh}单"
    val listRoute: String get() = "$folder/index.php"
    val registerRoute: String get() = "$folder/$folder.php"
    fun detailRoute(id: Long) = "$folder/${folder}_view.php?id=$id"
    fun editRoute(id: Long) = "$folder/${folder}_edit.php?id=$id"
    /**
     * For example, Exit with action "add" gives "exits/add_stock_exits.php".
     */
    fun apiPath(action: String) = "$folder/${action}_stock_$folder.php"
    val sourceKey: String get() = if (isTransfer) "source_warehouse_id" else "warehouse_id"
    val sourceLabel: String get() = if (isTransfer) "调出仓库" else "仓库"
    val sourceNameKey: String get() = if (isTransfer) "source_warehouse_name" else "warehouse_name"

    /**
     * Any delivery type containing 不良品 maps to that stock type; every other type, including an
     * empty one, maps to 良品.
     */
    fun stockType(deliveryType: String): String =
        if (deliveryType.contains("不良品")) "不良品" else "良品"
}
