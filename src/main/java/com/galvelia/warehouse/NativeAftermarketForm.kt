/*
 * Builds the after-sales registration and edit screen in Compose, checks picked images, and saves
 * the form. NativeAftermarketForm keeps every field as remembered state keyed on api and id. A
 * LaunchedEffect fills that state from an existing record when editing, or from the user's region
 * when creating. Picked documents pass through readAftermarketSelection before joining the pending
 * list. submitAftermarketForm validates amount and quantity with this file's regexes, uploads
 * pending images, then posts a register or update form, while working and workLabel block
 * overlapping work and relabel the submit button.
 */
package com.galvelia.warehouse

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.time.LocalDate
import top.yukonga.miuix.kmp.basic.Text

/**
 * Byte cap that readAftermarketSelection compares against the size the content provider reports.
 */
private const val maxImageBytes: Long = 10_485_760

/**
 * Passed to the document picker as its MIME filter, and used again by readAftermarketSelection to
 * reject other reported types.
 */
private val aftermarketImageMimes = arrayOf("image/jpeg", "image/png", "image/gif", "image/webp")
/**
 * Accepts an optional sign, up to 16 integer digits and at most two decimals, or a bare fraction:
 * "12.5", "-3." and ".75" match, while "1.234" does not.
 */
private val aftermarketAmount = Regex("""[+-]?(?:[0-9]{1,16}(?:\.[0-9]{0,2})?|\.[0-9]{1,2})""")
/**
 * Accepts an optional sign, 1 to 10 digits and an optional fraction of zeros only. For example,
 * "5.000" matches and later becomes 5, while "5.5" is rejected.
 */
private val aftermarketQuantity = Regex("""[+-]?[0-9]{1,10}(?:\.0+)?""")

/**
 * In edit mode, id must name an active record. Otherwise the page shows only a load status or an
 * error line in place of the form.
 */
@Composable
fun NativeAftermarketForm(
    api: Api,
    id: String?,
    onBack: () -> Unit,
    onOpen: (String, String) -> Unit,
    onExpired: () -> Unit,
    editing: Boolean = false,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Holds the loaded record, and stays null when creating. Several branches below switch between
    // create and edit layouts on this value rather than on editing alone.
    val record = remember(api, id) { mutableStateOf<AftermarketRecord?>(null) }
    val region = remember(api, id) { mutableStateOf("") }
    val amount = remember(api, id) { mutableStateOf("") }
    val quantity = remember(api, id) { mutableStateOf("") }
    val date = remember(api, id) { mutableStateOf(LocalDate.now()) }
    val note = remember(api, id) { mutableStateOf("") }
    val names = remember(api, id) { mutableStateOf<List<String>>(emptyList()) }
    val pending = remember(api, id) { mutableStateOf<List<PendingAftermarketImage>>(emptyList()) }
    // A plain map, not Compose state: it caches the server file name per picked Uri. A retried
    // save after a failed one therefore skips images that already uploaded.
    val uploaded = remember(api, id) { mutableMapOf<Uri, String>() }
    val preview = remember(api, id) { mutableStateOf<String?>(null) }
    val remove = remember(api, id) { mutableStateOf<String?>(null) }

    val loadError = remember(api, id) { mutableStateOf("") }
    // Incrementing this counter is the only way reload re-runs the load effect, because it is one
    // of the effect's keys.
    val loadCount = remember(api, id) { mutableIntStateOf(0) }
    val loading = remember(api, id) { mutableStateOf(true) }
    val working = remember(api, id) { mutableStateOf(false) }
    val workLabel = remember(api, id) { mutableStateOf("") }
    val error = remember(api, id) { mutableStateOf("") }
    // Combines initial loading and any pick or save in progress; every input and action below is
    // disabled while it is true.
    val busy = loading.value || working.value

    // Re-runs whenever api, id, editing or loadCount change. Each run resets loadError and clears
    // loading in finally, even on failure.
    LaunchedEffect(api, id, editing, loadCount.intValue) {
        loading.value = true
        loadError.value = ""
        try {
            if (editing) {
                // In edit mode, a null or blank id fails straight into loadError without calling
                // the server.
                val recordId = id?.takeIf(String::isNotBlank) ?: throw IllegalArgumentException("无效的售后记录编号")
                val loaded = loadAftermarketRecord(api, recordId)
                // A record found but no longer active is treated as a load failure, so record
                // stays null and the form is never shown for it.
                if (!loaded.active) throw IllegalStateException("记录已移入回收站")
                region.value = loaded.region
                amount.value = loaded.amount
                quantity.value = loaded.quantity
                // Only the first 10 characters are parsed as an ISO date. For example, "2024-03-05
                // 10:00:00" gives 2024-03-05, and any parse failure falls back to today.
                date.value = runCatching {
                    LocalDate.parse(loaded.date.take(10))
                }.getOrDefault(LocalDate.now())
                note.value = loaded.note
                // names starts as the record's current attachment names. Later, submit compares it
                // against the record's images to decide whether to resend the attachment list.
                names.value = aftermarketAttachmentNames(loaded.images)
                record.value = loaded
            } else {
                val user = api.nativeGet("aftermarket/get_user_info.php")
                val userRegion = fieldText(user, "region")
                // The server region is applied only while the field is blank, so a reload never
                // overwrites what the user already typed.
                if (region.value.isBlank()) region.value = userRegion
            }
        } catch (error: CancellationException) {
            throw error
        } catch (expired: SessionExpired) {
            onExpired()
        } catch (error: Exception) {
            loadError.value = error.message ?: "售后信息加载失败"
        } finally {
            loading.value = false
        }
    }

    // Receives the Uris chosen in the system picker and reads each one's name, size and type in a
    // coroutine.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty() || working.value) return@rememberLauncherForActivityResult
        working.value = true
        workLabel.value = "正在读取图片…"
        error.value = ""
        scope.launch {
            try {
                val picked = mutableListOf<PendingAftermarketImage>()
                val problems = mutableListOf<String>()
                // Each Uri yields either a label, which adds it to pending, or a problem message,
                // which is collected.
                uris.forEach { uri ->
                    val (label, problem) = readAftermarketSelection(context, uri)
                    if (label != null) picked += PendingAftermarketImage(uri = uri, label = label)
                    else if (problem != null) problems += problem
                }
                // Adding the same Uri twice keeps only its first entry, so a re-picked image is
                // not uploaded twice.
                pending.value = (pending.value + picked).distinctBy { it.uri }
                // Replaces any earlier error. When every file was accepted this clears the
                // message, and several rejections appear one per line.
                error.value = problems.joinToString("\n")
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                error.value = failure.message.orEmpty()
            } finally {
                working.value = false
                workLabel.value = ""
            }
        }
    }

    // Back is swallowed while a pick or save runs, so the launched work is not left updating a
    // screen the user has left.
    val back = { if (!working.value) onBack() }
    val reload = { loadCount.intValue += 1 }

    val submit = AftermarketSubmitAction(busy, editing, scope, amount, quantity, region, note, error, working, workLabel, names, pending, date, id.orEmpty(), api, context, onBack, onExpired, uploaded, record)

    // The page title switches on editing. busy is forwarded to the page as well as to each
    // control.
    NativePage(if (editing) "编辑售后" else "售后登记", back, busy = busy) {
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // These early returns stop the LazyColumn from adding the form. The edit form appears
            // only once record is loaded.
            if (editing && id.isNullOrBlank()) {
                item { Text("无效的售后记录编号", color = danger, fontSize = 13.sp) }
                return@LazyColumn
            }
            if (editing && record.value == null) {
                item { WmsLoadStatus(loading.value, loadError.value, reload) }
                return@LazyColumn
            }
            // Reached when creating, or after a record has loaded: a failed reload still shows its
            // error above the existing form.
            if (loadError.value.isNotBlank()) {
                item { WmsLoadStatus(false, loadError.value, reload) }
            }
            item {
                WmsCard {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Region is editable only for a new record. When editing it is shown as a
                        // title, and submit leaves it out of the update.
                        if (record.value == null) {
                            ReportInput("区域", region.value, { region.value = it }, enabled = !busy)
                        } else {
                            SectionTitle(
                                record.value?.region?.takeIf(String::isNotBlank) ?: "售后记录",
                                "#${record.value?.id}",
                            )
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            ReportInput(
                                "金额",
                                amount.value,
                                { amount.value = it },
                                Modifier.weight(1f),
                                enabled = !busy,
                                keyboard = KeyboardType.Decimal,
                            )
                            ReportInput(
                                "数量",
                                quantity.value,
                                { quantity.value = it },
                                Modifier.weight(1f),
                                enabled = !busy,
                                keyboard = KeyboardType.Number,
                            )
                        }
                        // While busy, the date is shown read-only instead of the picker.
                        if (busy) WmsValue("日期", date.value.toString())
                        else WmsDateField("日期", date.value, { date.value = it })
                        ReportInput("备注", note.value, { note.value = it }, enabled = !busy, singleLine = false)
                        if (record.value != null) {
                            WmsDivider()
                            WmsValue("创建时间", record.value?.createdAt.orEmpty())
                            WmsValue("更新时间", record.value?.updatedAt.orEmpty())
                            WmsValue("用户 ID", record.value?.creator.orEmpty())
                        }
                    }
                }
            }
            item {
                AftermarketAttachments(
                    names = names.value,
                    onOpen = { preview.value = it },
                    onRemove = { remove.value = it },
                    enabled = !busy,
                ) {
                    // Lists images picked but not yet uploaded. Removing one only filters pending
                    // and does not touch the uploaded cache.
                    pending.value.forEach { image ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                image.label,
                                Modifier.weight(1f),
                                color = ink,
                                fontSize = 13.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                            )
                            NativeAction(
                                "移除",
                                { pending.value = pending.value.filterNot { it.uri == image.uri } },
                                !busy,
                            )
                        }
                    }
                    NativeAction(
                        "选择图片",
                        {
                            // launch can throw if no activity can handle the picker intent. That
                            // failure is shown as a form error instead of crashing.
                            try {
                                pick.launch(aftermarketImageMimes)
                            } catch (failure: Exception) {
                                error.value = "无法打开系统文件选择器"
                            }
                        },
                        !busy,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        "JPG、PNG、GIF、WebP，单个文件不超过 10 MB",
                        color = muted,
                        fontSize = 12.sp,
                    )
                }
            }
            item {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (error.value.isNotBlank()) {
                        Text(error.value, color = danger, fontSize = 13.sp)
                    }
                    NativeAction(
                        workLabel.value.ifBlank { if (editing) "保存修改" else "提交登记" },
                        { submit() },
                        !busy,
                        true,
                        Modifier.fillMaxWidth(),
                    )
                    record.value?.let { loaded ->
                        NativeAction(
                            "查看详情",
                            { onOpen("售后详情", loaded.viewRoute) },
                            !busy,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }

    // Previews a saved attachment by name against the current id. Pending images are only listed
    // by label and cannot be previewed here.
    preview.value?.let {
        AftermarketAttachmentPreview(api, id.orEmpty(), it, onClose = { preview.value = null }, onExpired = onExpired)
    }
    // The confirm only edits the local names list. The server learns of the removal when the form
    // is saved with a changed list.
    remove.value?.let { name ->
        WmsConfirm(
            "移除附件",
            "保存时将从当前售后记录中移除 $name。",
            { remove.value = null },
            {
                names.value = names.value.filterNot { it == name }
                remove.value = null
            },
            "移除",
        )
    }
}

/**
 * Returns either (display name, null) for an accepted image or (null, message) for a rejected one.
 */
internal fun readAftermarketSelection(context: Context, uri: Uri): Pair<String?, String?> {
    val resolver = context.contentResolver
    // Fallback label, used when the provider returns no row, no name column or a blank name.
    var name = "所选图片"
    var size: Long? = null
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        ?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                // The column index can be negative when the provider lacks the column, so each
                // read is guarded.
                if (nameIndex >= 0) name = cursor.getString(nameIndex).orEmpty().ifBlank { name }
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
            }
        }
    // A size the provider does not report counts as 0 here and passes this check.
    if ((size ?: 0L) > maxImageBytes) return null to "$name 超出 10 MB"
    val reportedType = resolver.getType(uri)
    // A null type or the generic binary type is let through. Only a specific non-image type from
    // the list rejects the file.
    if (reportedType != null && reportedType != "application/octet-stream" && reportedType !in aftermarketImageMimes) {
        return null to "$name 的格式不受支持"
    }
    return name to null
}

/**
 * The form's save: checks the fields, uploads each new image once, then registers or updates the
 * record and goes back.
 */
internal fun submitAftermarketForm(busy: Boolean, editing: Boolean, scope: CoroutineScope, amount: MutableState<String>, quantity: MutableState<String>, region: MutableState<String>, note: MutableState<String>, error: MutableState<String>, working: MutableState<Boolean>, workLabel: MutableState<String>, names: MutableState<List<String>>, pending: MutableState<List<PendingAftermarketImage>>, date: MutableState<LocalDate>, id: String, api: Api, context: Context, onBack: () -> Unit, onExpired: () -> Unit, uploaded: MutableMap<Uri, String>, record: MutableState<AftermarketRecord?>) {
    // Any click that arrives while loading or working is dropped before validation touches the
    // error field.
    if (busy) return
    val normalizedAmount = amount.value.trim()
        .takeIf(aftermarketAmount::matches)
        ?.toBigDecimalOrNull()
    // After the regex, the fraction of zeros is cut off. "+7.00" becomes "+7", which parses to 7,
    // while "9999999999" matches but overflows Int and is reported as invalid.
    val normalizedQuantity = quantity.value.trim()
        .takeIf(aftermarketQuantity::matches)
        ?.substringBefore('.')
        ?.toIntOrNull()
    // Checks run in order and only the first failure is shown. Region and note are required only
    // when creating.
    error.value = when {
        !editing && region.value.isBlank() -> "请输入区域"
        normalizedAmount == null -> "请输入金额，最多保留两位小数"
        normalizedQuantity == null -> "请输入有效的整数数量"
        !editing && note.value.isBlank() -> "请输入备注"
        else -> ""
    }
    if (error.value.isNotBlank()) return
    working.value = true
    workLabel.value = "正在保存…"
    // Snapshots of names and pending are taken before launching, so edits made to the lists
    // mid-save do not change what is sent.
    val existing = names.value.toList()
    val files = pending.value.toList()
    val fields = mapOf(
        "region" to region.value.trim(),
        "amount" to requireNotNull(normalizedAmount).toPlainString(),
        "quantity" to requireNotNull(normalizedQuantity).toString(),
        "date" to date.value.toString(),
        "note" to note.value,
    )
    scope.launch {
        try {
            val added = mutableListOf<String>()
            files.forEach { file ->
                val name = uploaded[file.uri] ?: run {
                    // The counter counts names already added, cached ones included. With 3 files,
                    // the second upload shows 2/3.
                    workLabel.value = "上传附件 ${added.size + 1}/${files.size}…"
                    val response = api.nativeUpload(
                        "aftermarket/uploads_image.php",
                        emptyMap(),
                        listOf("file" to file.uri),
                    )
                    // The response's filename field must yield exactly one attachment name.
                    // Otherwise the whole save fails with an IOException naming the file.
                    val uploadedName = aftermarketAttachmentNames(fieldText(response, "filename"))
                        .singleOrNull() ?: throw IOException(
                            "服务器未返回 ${file.label} 的附件名称",
                        )
                    // Cached before the record is saved, so a failure later in this coroutine
                    // leaves the upload reusable on retry.
                    uploaded[file.uri] = uploadedName
                    uploadedName
                }
                added += name
            }
            // distinct keeps first occurrences, so existing names stay ahead of new ones and a
            // name returned twice is listed once.
            val finalNames = (existing + added).distinct()
            val uploadedImages = JSONArray(finalNames.map { JSONObject().put("name", it) })
            workLabel.value = "正在保存…"
            val response = if (editing) {
                // The update carries the id and the shared fields except region; a new
                // registration always sends the full attachment array.
                val update = fields
                    .filterKeys { it != "region" }
                    .toMutableMap()
                update["id"] = id
                // 附件有新增或已有附件有变化时才提交附件数组。
                if (added.isNotEmpty()) update["uploaded_images"] = uploadedImages.toString()
                else if (existing != aftermarketAttachmentNames(record.value?.images.orEmpty()))
                    update["uploaded_images"] = uploadedImages.toString()
                api.nativeForm("aftermarket/update_aftermarket.php", update)
            } else {
                api.nativeForm(
                    "aftermarket/register_aftermarket.php",
                    fields + mapOf(
                        "uploaded_images" to uploadedImages.toString(),
                    ),
                )
            }
            // Shows the server's message when present, then leaves the screen, which happens only
            // after a successful response.
            Toast.makeText(context, fieldText(response, "message").ifBlank { "已保存" }, Toast.LENGTH_SHORT).show()
            onBack()
        } catch (failure: CancellationException) {
            throw failure
        } catch (expired: SessionExpired) {
            onExpired()
        } catch (failure: Exception) {
            error.value = failure.message ?: "保存失败，请重试"
        } finally {
            // Runs after success, failure and cancellation alike, so the form is never left
            // disabled.
            working.value = false
            workLabel.value = ""
        }
    }
}
