/*
 * Opens the alert-rule edit page under its edit title, with a native URL carrying the row's id.
 */
package com.galvelia.warehouse

import org.json.JSONObject

internal class InventoryAlertEditAction(
    private val onOpen: (String, String) -> Unit,
    private val row: JSONObject
) : () -> Unit {
    override fun invoke() {
        onOpen(
            "编辑预警规则",
            nativeUrl("alerts/alerts_edit.php", mapOf("id" to fieldText(row, "id")))
        )
    }
}
