package com.galvelia.warehouse

private enum class StockPicker { Warehouse, Quality }
