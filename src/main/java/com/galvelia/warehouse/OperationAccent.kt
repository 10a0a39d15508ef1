/*
 * Lists the four accent kinds that an Operation maps to colours.
 */
package com.galvelia.warehouse

enum class OperationAccent {
    Inbound,
    Outbound,
    Transfer,
    Count,
}
