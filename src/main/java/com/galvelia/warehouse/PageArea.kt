/*
 * Enumerates the eight page areas as plain constants with no fields.
 */
package com.galvelia.warehouse

enum class PageArea {
    Dashboard,
    Inventory,
    Transactions,
    Count,
    MasterData,
    Supply,
    Reports,
    Account,
}
