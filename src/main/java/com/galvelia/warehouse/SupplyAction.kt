/*
 * Lists VMI and SRM supply actions, each carrying its display label.
 */
package com.galvelia.warehouse

enum class SupplyAction(val label: String) {
    VMI_PROCESS("办理出入库"),
    VMI_LOCK("锁定库存"),
    VMI_RELEASE("取消锁定"),
    VMI_MARK("标记手动登记"),
    VMI_UNMARK("取消标记"),
    /**
     * Several SRM labels equal VMI ones, so a label alone cannot identify the action.
     */
    SRM_LOCK("锁定库存"),
    SRM_RELEASE("取消锁定"),
    SRM_MARK("出库登记"),
    SRM_UNMARK("取消标记"),
    SRM_AUTO_EXIT("办理自动出库"),
}
