/*
 * Posts an inventory adjustment (trimmed quantity and note, plus product and warehouse fields from
 * the loaded record, blank when there is no record) and returns through onBack on success. Busy
 * and error are UI state shared with the caller.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun inventoryAdjustSave(
    api: Api,
    id: String,
    onBack: () -> Unit,
    onExpired: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    quantity: MutableState<String>,
    note: MutableState<String>,
    record: MutableState<JSONObject?>
) {
    busy.value = true
    error.value = ""
    try {
        api.nativeForm(
            "inventory/update_inventory.php",
            mapOf(
                "inventory_id" to id,
                "quantity" to quantity.value.trim(),
                "note" to note.value.trim(),
                "product_code" to (record.value?.let { fieldText(it, "product_code") }.orEmpty()),
                "product_name" to (record.value?.let { fieldText(it, "product_name") }.orEmpty()),
                "warehouse_name" to (record.value?.let { fieldText(it, "warehouse_name") }.orEmpty())
            )
        )
        onBack()
    } catch (expired: SessionExpired) {
        onExpired()
    } catch (ex: CancellationException) {
        // Cancellation is rethrown so the general handler below does not show it as an error.
        throw ex
    } catch (ex: Exception) {
        error.value = ex.message ?: "保存库存失败"
    } finally {
        // Busy is reset on every exit path, including cancellation.
        busy.value = false
    }
}
