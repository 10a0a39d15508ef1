/*
 * Names the orderings of stock-count rows, each with a display title and, except for CODE, a
 * function that picks a Long from a row.
 */
package com.galvelia.warehouse

internal enum class StockCountOrder(val title: String, val quantity: ((StockCountLine) -> Long)? = null) {
    ATTACHMENT_EXIT("附件出库", { it.attachmentExit }),
    /**
     * DIFFERENCE turns a null difference from an unmatched row into 0, the same value a matched
     * row with zero difference gives.
     */
    CODE("物料编码"), DIFFERENCE("库存差异", { it.difference ?: 0 }),
    SYSTEM_STOCK("系统库存", { it.systemStock }), SYSTEM_ENTRY("系统入库", { it.systemEntry }),
    SYSTEM_EXIT("系统出库", { it.systemExit }),
    ATTACHMENT_STOCK("附件期初", { it.attachmentStock }), ATTACHMENT_ENTRY("附件入库", { it.attachmentEntry }),
    ATTACHMENT_END("附件期末", { it.attachmentEnd })
}
