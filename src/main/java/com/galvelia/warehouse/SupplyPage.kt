/*
 * Lists supply pages with route and title; paging, stats, PDF and selection flags derive from the
 * constant or route.
 */
package com.galvelia.warehouse

enum class SupplyPage(val route: String, val title: String) {
    VMI_STOCK("vmi/stock.php", "VMI 库存"),
    VMI_ORDERS("vmi/orders.php", "VMI 订单"),
    VMI_FORECAST("vmi/forecast.php", "T+2 预测订单"),
    VMI_FLOW("vmi/flow.php", "VMI 流水"),
    VMI_RECON("vmi/recon.php", "VMI 对账"),
    SRM_ORDERS("hisense/orders.php", "SRM 订单"),
    SRM_HISTORY("hisense/orders_history.php", "SRM 历史排程"),
    SRM_DELIVERY("hisense/delivery.php", "SRM 发货"),
    SRM_RECON("hisense/reconciliation.php", "SRM 对账");

    val hasStats: Boolean get() = this == SRM_ORDERS || this == SRM_DELIVERY
    /**
     * SRM_ORDERS, SRM_DELIVERY and SRM_RECON page 20 rows; all others page 10.
     */
    val pageSize: Int get() = if (hasStats || this == SRM_RECON) 20 else 10
    val supportsPdf: Boolean get() = this in setOf(VMI_ORDERS, VMI_FORECAST, VMI_FLOW)
    /**
     * Holds for the five VMI_ entries only.
     */
    val supportsSelection: Boolean get() = route.startsWith("vmi/")
}
