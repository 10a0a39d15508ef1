/*
 * Sends an update for one transaction row that contains only the id and the fields the user
 * changed, uploading new attachments first when they are being edited. On success it shows a toast
 * and goes back; any exception goes to the shared error handler instead. The saving flag is
 * cleared on every exit path.
 */
package com.galvelia.warehouse

import android.widget.Toast
import org.json.JSONObject

// Saves the edited fields of a transaction row, uploading any new attachments first.
class TxEditSaveAction(
    private val row: JSONObject,
    private val originalQuantity: String,
    private val originalDate: String,
    private val originalNote: String,
    private val editingAttachments: Boolean,
    private val api: Api,
    private val kind: TxKind,
    private val context: android.content.Context,
    private val onBack: () -> Unit,
    private val onExpired: () -> Unit,
    private val quantityState: androidx.compose.runtime.MutableState<String>,
    private val dateState: androidx.compose.runtime.MutableState<String>,
    private val noteState: androidx.compose.runtime.MutableState<String>,
    private val pendingState: androidx.compose.runtime.MutableState<List<android.net.Uri>>,
    private val uploaded: MutableMap<android.net.Uri, String>,
    private val retainedState: androidx.compose.runtime.MutableState<List<String>>,
    private val errorState: androidx.compose.runtime.MutableState<String>,
    private val savingState: androidx.compose.runtime.MutableState<Boolean>,
) {
    suspend fun save() {
        try {
            // The id is always sent, so a save with no edits still posts a form holding only the
            // id.
            val fields = mutableMapOf<String, Any?>("id" to row.getLong("id").toString())
            val quantity = quantityState.value
            val date = dateState.value
            val note = noteState.value.trim()
            if (quantity != originalQuantity) fields["quantity"] = quantity
            if (date != originalDate) fields["date"] = date
            // The note is trimmed before the comparison, so original "abc" edited to "abc " counts
            // as unchanged and is not sent.
            if (note != originalNote) fields["note"] = note
            if (editingAttachments) {
                val newPaths = mutableListOf<String>()
                pendingState.value.forEach { uri ->
                    // Reuse an earlier upload of the same image instead of sending it again
                    newPaths += uploaded.getOrPut(uri) { txUpload(api, kind, uri) }
                }
                // Retained paths come first, then new uploads in pending order; the whole list
                // replaces the stored images.
                fields["uploaded_images"] = txImagePayload(retainedState.value + newPaths)
            }
            val message = api.nativeForm(kind.apiPath("update"), fields).fieldText("message")
            // A blank server message falls back to the fixed default text.
            Toast.makeText(context, message.ifBlank { "已保存修改" }, Toast.LENGTH_SHORT).show()
            onBack()
        } catch (e: Exception) {
            txHandleError(e, onExpired) { errorState.value = it }
        } finally {
            // save() never sets this flag itself, so the caller must set it to true before
            // calling.
            savingState.value = false
        }
    }
}
