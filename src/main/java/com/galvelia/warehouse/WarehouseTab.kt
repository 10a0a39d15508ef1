/*
 * Fixed set of five tabs, each with its display label.
 */
package com.galvelia.warehouse

enum class WarehouseTab(val label: String) {
    Workbench("首页"),
    Stock("库存"),
    Records("流水"),
    Reports("报表"),
    More("功能")
}
