/*
 * Supplies sample delivery rows for Compose previews, each parsed from a JSON literal and then
 * given the same material code, order number and delivery quantity. The samples vary line status
 * and the qualified, locked and auto-exit quantities, and add flags such as manual stock marks,
 * changed or historical auto-exit data; one row has null quantities.
 */
package com.galvelia.warehouse

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import org.json.JSONObject

class SupplyDeliveryPreviewRows : PreviewParameterProvider<JSONObject> {
    /**
     * The getter builds a new sequence on every read, so each preview gets its own JSONObject
     * instances.
     */
    override val values: Sequence<JSONObject>
        get() = sequenceOf(
            """{"line_status":"02","qualified_qty":"0.000","locked_qty":35,"auto_exit_qty":0}""",
            """{"line_status":"03","qualified_qty":"100.000","locked_qty":25,"auto_exit_qty":60}""",
            """{"line_status":"03","qualified_qty":"100.000","locked_qty":0,"auto_exit_qty":100,
                "auto_exit_id":81,"auto_exit_ids":[81,82]}""",
            """{"line_status":"03","qualified_qty":"100.000","locked_qty":0,"auto_exit_qty":60,
                "stock_manual":{"marked_at":"2026-11-23 14:00:00"}}""",
            """{"line_status":"03","qualified_qty":"100.000","locked_qty":0,"auto_exit_qty":0,
                "auto_exit_historical":true}""",
            """{"line_status":"03","qualified_qty":"45.000","locked_qty":0,"auto_exit_qty":60,
                "auto_exit_changed":true}""",
            """{"line_status":"04","qualified_qty":"100.000","locked_qty":0,"auto_exit_qty":0,
                "stock_manual":{},"stock_manual_changed":true}""",
            """{"line_status":"01","qualified_qty":null,"locked_qty":null}""",
        ).map { source ->
            JSONObject(source).apply {
                put("mat_sap_code", "235821400123456789")
                put("order_no", "SRM-20261123-0035")
                put("delivery_qty", "150.000")
                // Rows flagged auto_exit_historical get an earlier delivery date than the others.
                put("delivery_date", if (optBoolean("auto_exit_historical")) "2026-11-10" else "2026-11-23")
            }
        }
}
