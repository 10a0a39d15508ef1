/*
 * Names the four pages a transaction route can open.
 */
package com.galvelia.warehouse

enum class TxPage {
    List,
    Register,
    Detail,
    Edit,
}
