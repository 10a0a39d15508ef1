/*
 * Input kinds a filter field can use; SupplyFilter defaults to TEXT.
 */
package com.galvelia.warehouse

enum class SupplyFilterType { TEXT, MATERIAL, WAREHOUSE, CHOICE, DATE, MONTH }
