/*
 * Outbound status values, each with a fixed Chinese display label, including UNKNOWN for an
 * undetermined state.
 */
package com.galvelia.warehouse

enum class SupplyOutboundStatus(val label: String) {
    PENDING("待出库"),
    LOCKED("已锁定"),
    MANUAL("已手动出库"),
    PROCESSED("已办理出库"),
    AUTOMATIC("已自动出库"),
    PARTIAL("部分出库"),
    RECORDED("已有自动出库记录"),
    HISTORICAL("历史单"),
    REVIEW("待核对"),
    UNKNOWN("出库状态未知"),
}
