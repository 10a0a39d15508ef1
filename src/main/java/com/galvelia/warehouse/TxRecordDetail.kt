/*
 * Shows one stock record, deletes it, previews its stored attachments and edits it. TxRecordDetail
 * lays out a NativePage around detailItems and shares its deleting, error and confirmDelete states
 * with the delete dialog and with onDeleteConfirmed. deleteTxRecord sends the delete form, shows a
 * toast and goes back, and it clears deleting on every exit. TxEditScreen keeps the original
 * quantity, date and note next to their edited copies, along with the picked image URIs, an upload
 * cache and the kept attachment names. All of these go to TxEditSaveAction, which runs in the
 * screen's coroutine scope.
 */
package com.galvelia.warehouse

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

/** The form call with the edit's mixed field map; values are sent as their text. */
@JvmName("nativeFormFields")
internal suspend fun Api.nativeForm(path: String, fields: MutableMap<String, Any?>) = nativeForm(path, fields.mapValues { it.value?.toString().orEmpty() })

/**
 * Overload with the arguments in the other order; it only forwards to TxRecordMetadata(row, kind).
 */
@Composable
internal fun TxRecordMetadata(kind: TxKind, row: JSONObject) = TxRecordMetadata(row, kind)

/** Head of a record: product, type, warehouses and quantity. */
@Composable
internal fun overviewContent(row: JSONObject, kind: TxKind) =
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The name's weight(1f) takes the spare width, so the type tag keeps its natural size at
        // the row's end.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(txProductName(row, null).ifBlank { "—" }, Modifier.weight(1f), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            TxTypeTag(fieldText(row, "delivery_type"))
        }
        Text("产品编号：${fieldText(row, "product_code").ifBlank { "—" }}", color = muted, fontSize = 13.sp)
        // sourceNameKey picks which column names the source warehouse for this kind.
        val source = fieldText(row, kind.sourceNameKey).ifBlank { "—" }
        // Transfers read "source → target", for example "A → —" when the target name is blank;
        // other kinds show only the source.
        Text(if (kind.isTransfer) "$source → ${fieldText(row, "target_warehouse_name").ifBlank { "—" }}" else source, color = ink, fontSize = 13.sp)
        // The id is shown as stored, so a missing id leaves just "单号 #".
        Text("单号 #${fieldText(row, "id")}", color = muted, fontSize = 12.sp)
    }

/** A record's detail: overview, figures, attachments, and edit and delete unless [lock] says why not. */
@Composable
internal fun TxRecordDetail(
    api: Api,
    kind: TxKind,
    row: JSONObject,
    lock: String?,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpen: (String, String) -> Unit,
    onExpired: () -> Unit,
) {
    // The context is used for the toast after a delete.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states use plain remember, so an open dialog or an error is lost if the activity is
    // recreated.
    val deleting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val confirmDelete = remember { mutableStateOf(false) }
    // optLong gives 0 when the id is missing or not numeric.
    val id = row.optLong("id")
    // The attachment list is parsed again only when a different row object arrives.
    val images = remember(row) { txAttachments(fieldText(row, "image")) }
    // The busy flag follows deleting, so the page shows as busy while a delete is running.
    NativePage(kind.detailTitle, onBack, onRefresh, deleting.value) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The MutableState objects themselves are passed, not their values, so detailItems can
            // change them.
            detailItems(images, lock, kind, row, api, id, onExpired, onOpen, deleting, error, confirmDelete)
        }
    }
    // The dialog stays up while confirmDelete is true; dismissing it only resets that flag.
    if (confirmDelete.value) {
        TxDeleteReasonDialog(kind, id, { confirmDelete.value = false }) { reason, permanent ->
            scope.onDeleteConfirmed(deleting, confirmDelete, api, kind, id, context, onBack, onExpired, error, reason, permanent)
        }
    }
}

/** Deletes the record on the site, which reverses its stock; back to the list when done. */
internal suspend fun deleteTxRecord(
    api: Api,
    kind: TxKind,
    id: Long,
    permanent: Boolean,
    reason: String,
    context: Context,
    onBack: () -> Unit,
    onExpired: () -> Unit,
    error: MutableState<String>,
    deleting: MutableState<Boolean>,
) {
    try {
        // The permanent checkbox is sent as "1" or "0", and the reason is sent as given, even when
        // empty.
        val fields = mapOf("id" to id.toString(), "reason" to reason, "permanent" to if (permanent) "1" else "0")
        // A failed reply turns into an exception whose fallback text is "删除失败"; a success reply
        // supplies the toast message.
        val message = api.nativeForm(kind.apiPath("delete"), fields).txRequireSuccess("删除失败").fieldText("message")
        // A blank server message falls back to "已删除".
        Toast.makeText(context, message.ifBlank { "已删除" }, Toast.LENGTH_SHORT).show()
        onBack()
    } catch (e: Exception) {
        // txHandleError gets onExpired along with a setter for the inline error text.
        txHandleError(e, onExpired) { error.value = it }
    } finally {
        // deleting is cleared in finally, whether the delete succeeded or failed.
        deleting.value = false
    }
}

/**
 * Decoding runs on Dispatchers.Default, off the main thread. A null bitmap, meaning bytes
 * BitmapFactory cannot decode, becomes an IllegalStateException for the caller to catch.
 */
internal suspend fun txDecodePreview(content: ByteArray): ImageBitmap = withContext(Dispatchers.Default) {
    BitmapFactory.decodeByteArray(content, 0, content.size)?.asImageBitmap() ?: throw IllegalStateException("无法预览附件")
}

/** The record's stored attachments: each name, and a preview of the images. */
@Composable
internal fun TxSavedAttachments(api: Api, kind: TxKind, id: Long, images: List<String>, onExpired: () -> Unit) =
    WmsCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The count covers all attachments, PDFs included.
            Text("附件（${images.size}）", color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            images.forEach { name ->
                val preview by produceState<ImageBitmap?>(null, api, kind, id, name) {
                    // produceState is keyed on api, kind, id and name, so each name loads once and
                    // loads again only if one of these changes. Names ending in ".pdf" in any case
                    // skip the download and get no preview.
                    value = if (name.endsWith(".pdf", true)) null else try {
                        // The bytes come from the kind's attachment.php, with the stored name as
                        // the only parameter.
                        txDecodePreview(api.nativeBytes("${kind.folder}/attachment.php", mapOf("name" to name)))
                    } catch (e: Exception) {
                        // A preview that cannot load leaves the name alone.
                        txHandleError(e, onExpired) {}
                        // txHandleError is still called so an expired session reaches onExpired,
                        // but its message is dropped.
                        null
                    }
                }
                Text(name, color = muted, fontSize = 12.sp)
                // Fit keeps the aspect ratio inside a height cap of 220dp.
                preview?.let { Image(it, name, Modifier.fillMaxWidth().heightIn(max = 220.dp), contentScale = ContentScale.Fit) }
            }
        }
    }

/** Opens the image picker; the label counts the images picked so far. */
@Composable
internal fun TxPickImagesAction(picked: Int, enabled: Boolean, onClick: () -> Unit) =
    NativeAction(if (picked == 0) "添加图片" else "添加图片（已选 $picked 张）", onClick, enabled, modifier = Modifier.fillMaxWidth())

/** Edits quantity, date, note and attachments; [TxEditSaveAction] sends only what changed. */
@Composable
internal fun TxEditScreen(api: Api, kind: TxKind, row: JSONObject, onBack: () -> Unit, onExpired: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The originals are remembered per row, so TxEditSaveAction can compare them with the edits
    // and send only the changes.
    val originalQuantity = remember(row) { fieldText(row, "quantity") }
    // take(10) keeps at most the first ten characters of the stored date.
    val originalDate = remember(row) { fieldText(row, "date").take(10) }
    val originalNote = remember(row) { fieldText(row, "note") }
    // rememberSaveable keeps edits across recreation, but without keys it does not reset these
    // fields when a different row arrives.
    val quantity = rememberSaveable { mutableStateOf(originalQuantity) }
    val date = rememberSaveable { mutableStateOf(originalDate) }
    val note = rememberSaveable { mutableStateOf(originalNote) }
    // retained starts as the stored attachment names; the remove buttons shrink it.
    val retained = remember { mutableStateOf(txAttachments(fieldText(row, "image"))) }
    val pending = remember { mutableStateOf<List<Uri>>(emptyList()) }
    // The upload cache is a plain map, not state. It lives as long as the screen, so a retried
    // save can reuse URIs that were already uploaded.
    val uploaded = remember { mutableMapOf<Uri, String>() }
    // Set by picking or removing an image; the save action gets its value at click time.
    val editingAttachments = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) {
            // distinct drops URIs picked twice, for example [a, b] + [b, c] gives [a, b, c].
            pending.value = (pending.value + uris).distinct()
            editingAttachments.value = true
        }
    }
    NativePage(kind.editTitle, onBack, busy = saving.value) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            WmsCard { overviewContent(row, kind) }
            WmsInput("${kind.nameZh}数量", quantity.value, { quantity.value = it }, numeric = true)
            // A date that cannot be parsed shows as today in the field, but date.value stays as it
            // is until the user picks a date.
            WmsDateField("业务日期", txParseDate(date.value) ?: LocalDate.now(), { date.value = it.toString() }, Modifier.fillMaxWidth())
            WmsInput("备注", note.value, { note.value = it }, singleLine = false)
            retained.value.forEach { name ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(name, Modifier.weight(1f), color = ink, fontSize = 13.sp)
                    NativeAction("移除", {
                        // Removing a name only drops it from the kept list; picked images are not
                        // touched.
                        retained.value = retained.value - name
                        editingAttachments.value = true
                    })
                }
            }
            // The picker is disabled while a save is running.
            TxPickImagesAction(pending.value.size, !saving.value) { picker.launch("image/*") }
            if (error.value.isNotEmpty()) ErrorInline(error.value)
            NativeAction(if (saving.value) "正在保存…" else "保存修改", {
                // saving is set before the launch, so the button disables on this click and a
                // second tap cannot start another save.
                saving.value = true
                error.value = ""
                // The action holds the MutableStates themselves, so it can write back error and
                // saving and read pending and uploaded.
                val action = TxEditSaveAction(
                    row, originalQuantity, originalDate, originalNote, editingAttachments.value, api, kind, context,
                    onBack, onExpired, quantity, date, note, pending, uploaded, retained, error, saving,
                )
                scope.launch { action.save() }
            }, enabled = !saving.value, primary = true, modifier = Modifier.fillMaxWidth())
        }
    }
}
