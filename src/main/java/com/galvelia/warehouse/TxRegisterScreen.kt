/*
 * Registers a new entry, exit or transfer against a catalog loaded with stock. Line edits pass
 * through txRegisterChange, which matches lines by key and ignores edits while a submit is
 * running. On submit, txRegisterProblem checks the warehouses and every line, including running
 * stock totals. Then each picked image is uploaded once, with results cached per URI, before the
 * add form is posted. saving, drafts and error are shared by the screen, the change handler and
 * the remove action.
 */
package com.galvelia.warehouse

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Text

/** Puts a changed line in its place and clears the error; lines stay as they are while submitting. */
fun txRegisterChange(
    savingState: MutableState<Boolean>,
    draftState: MutableState<List<TxLineDraft>>,
    errorState: MutableState<String>,
    line: TxLineDraft,
) {
    // While submitting, edits are dropped so the lines being sent stay fixed.
    if (savingState.value) return
    // Lines are matched by key, not position. For example, with keys [0, 2] a change keyed 2
    // replaces the second line, and an unknown key changes nothing.
    draftState.value = draftState.value.map { if (it.key == line.key) line else it }
    errorState.value = ""
}

/**
 * Why the form cannot be sent, or null: warehouses picked, each line's product bound to them, a
 * whole positive quantity, and for exits and transfers no more than the stock of that quality.
 */
private fun txRegisterProblem(kind: TxKind, catalog: TxCatalog, source: String, target: String, lines: List<TxLineDraft>): String? {
    // The checks run in order and the first problem found is returned, so only one message shows
    // at a time.
    if (source.isBlank()) return "请选择${kind.sourceLabel}"
    if (kind.isTransfer && target.isBlank()) return "请选择目标仓库"
    if (kind.isTransfer && target == source) return "调出仓库与目标仓库不能相同"
    // Quantities add up per product and quality across lines. With stock 10, lines of 6 and 5 give
    // a running total of 11 on the second line, which is rejected.
    val taken = HashMap<Pair<String, String>, Long>()
    lines.forEachIndexed { index, line ->
        val number = "第 ${index + 1} 行"
        if (line.product.isBlank()) return "${number}请选择物料"
        // && binds tighter than ||, so the target warehouse is checked only for transfers.
        if (!catalog.isAllowed(line.product, source) || kind.isTransfer && !catalog.isAllowed(line.product, target)) {
            return "${number}物料未绑定到所选仓库"
        }
        if (line.quantity.isBlank()) return "${number}请填写数量"
        // After trimming, "0", "-3", "1.5", text and values too large for Long all fail
        // toLongOrNull or the positive check.
        val quantity = line.quantity.trim().toLongOrNull()?.takeIf { it > 0 } ?: return "${number}数量须为正整数"
        // Entries add stock, so only exits and transfers are checked against it.
        if (kind != TxKind.Entry) {
            // stockType maps the line's type to the stock quality it draws from.
            val quality = kind.stockType(line.type)
            val total = (taken[line.product to quality] ?: 0L) + quantity
            val stock = catalog.quantity(source, line.product, quality)
            if (total > stock) return "${number}库存不足，当前${quality}库存 $stock 件"
            taken[line.product to quality] = total
        }
    }
    // null means the form can be sent; an empty line list also passes, because the loop never
    // runs.
    return null
}

/** New entry, exit or transfer: warehouses, date, lines and images; images are uploaded first. */
@Composable
internal fun TxRegisterScreen(
    api: Api,
    kind: TxKind,
    onBack: () -> Unit,
    onOpen: (String, String) -> Unit,
    onExpired: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The catalog stays null until the first load succeeds; a failed reload keeps the previous
    // catalog.
    var catalog by remember { mutableStateOf<TxCatalog?>(null) }
    var loadError by remember { mutableStateOf("") }
    var refresh by remember { mutableIntStateOf(0) }
    // source and target survive recreation, while the date and the lines use plain remember and
    // reset.
    var source by rememberSaveable { mutableStateOf("") }
    var target by rememberSaveable { mutableStateOf("") }
    var date by remember { mutableStateOf(LocalDate.now()) }
    // The first line has key 0 and the kind's first type.
    val drafts = remember { mutableStateOf(listOf(TxLineDraft(0, type = kind.types.first()))) }
    val error = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Filled during submit, so a retry after a failure does not upload the same URI again.
    val uploaded = remember { mutableMapOf<Uri, String>() }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        pending.value = (pending.value + uris).distinct()
    }
    // The change handler is built once and holds the shared states rather than their values.
    val onChange = remember { TxRegisterChangeHandler(saving, drafts, error) }

    // The stock shown beside each line and the checks come from the same feed.
    LaunchedEffect(api, refresh) {
        // Only the error is cleared before a reload; the catalog is replaced only on success.
        loadError = ""
        try {
            catalog = api.txCatalog(withStock = true)
        } catch (e: Exception) {
            txHandleError(e, onExpired) { loadError = it }
        }
    }

    // The page shows as busy while the first load is pending (no catalog and no error) or while
    // saving; && binds before ||.
    NativePage(kind.registerTitle, onBack, { refresh++ }, catalog == null && loadError.isEmpty() || saving.value) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (loadError.isNotEmpty()) NativeErrorCard(loadError) { refresh++ }
            val current = catalog
            // Both warehouse pickers stay empty until the catalog arrives.
            val warehouses = current?.let(::txWarehouseOptions).orEmpty()
            // Changing the source leaves chosen products in place; at submit, txRegisterProblem
            // rejects any that are not bound to the new warehouse.
            WmsChoiceField(kind.sourceLabel, source, warehouses, { source = it; error.value = "" })
            if (kind.isTransfer) WmsChoiceField("目标仓库", target, warehouses, { target = it; error.value = "" })
            WmsDateField("业务日期", date, { date = it }, Modifier.fillMaxWidth())
            drafts.value.forEachIndexed { index, line ->
                WmsCard {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("第 ${index + 1} 行", color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        // Only products allowed in the current source warehouse are offered.
                        val products = current?.let { feed -> txProductOptions(feed).filter { feed.isAllowed(it.id, source) } }.orEmpty()
                        WmsChoiceField("物料", line.product, products, { onChange(line.copy(product = it)) })
                        WmsChoiceField("类型", line.type, kind.types.map { WmsChoice(it, it) }, { onChange(line.copy(type = it)) })
                        // The stock hint needs a catalog, a source and a product, and it uses the
                        // same quality mapping as the check.
                        if (current != null && source.isNotEmpty() && line.product.isNotEmpty()) {
                            val quality = kind.stockType(line.type)
                            Text("当前${quality}库存 ${current.quantity(source, line.product, quality)} 件", color = muted, fontSize = 12.sp)
                        }
                        WmsInput("数量", line.quantity, { onChange(line.copy(quantity = it)) }, numeric = true)
                        WmsInput("备注", line.note, { onChange(line.copy(note = it)) })
                        // The remove action shows only with two or more lines, so at least one
                        // line always remains.
                        if (drafts.value.size > 1) NativeAction("删除此行", TxRegisterRemoveAction(drafts, line, error), enabled = !saving.value)
                    }
                }
            }
            NativeAction("添加一行", {
                // The new key is one above the largest, so keys stay unique after removals: keys
                // [0, 2] give 3, and an empty list would give 0.
                drafts.value = drafts.value + TxLineDraft((drafts.value.maxOfOrNull { it.key } ?: -1) + 1, type = kind.types.first())
            }, enabled = !saving.value, modifier = Modifier.fillMaxWidth())
            TxPickImagesAction(pending.value.size, !saving.value) { picker.launch("image/*") }
            if (error.value.isNotEmpty()) ErrorInline(error.value)
            NativeAction(if (saving.value) "正在提交…" else "提交${kind.nameZh}", submit@{
                // Without a catalog the click does nothing; the button is also disabled.
                val feed = current ?: return@submit
                // A validation problem is shown and the submit stops before saving is set.
                txRegisterProblem(kind, feed, source, target, drafts.value)?.let { error.value = it; return@submit }
                // saving is set before the coroutine starts, which disables the inputs and blocks
                // a second submit.
                saving.value = true
                error.value = ""
                scope.launch {
                    try {
                        // An image already uploaded by an earlier attempt is not sent again.
                        val images = pending.value.map { uri -> uploaded.getOrPut(uri) { api.txUpload(kind, uri) } }
                        // The form carries the warehouses, the date, every line and the uploaded
                        // image names.
                        val reply = api.nativeForm(kind.apiPath("add"), txRegisterFields(kind, source, target, date, drafts.value, images))
                            .txRequireSuccess("登记失败，请重试")
                        // A blank server message falls back to "已登记".
                        Toast.makeText(context, reply.fieldText("message").ifBlank { "已登记" }, Toast.LENGTH_SHORT).show()
                        onBack()
                    } catch (e: Exception) {
                        // Expired sessions go to onExpired; other failures show inline and keep
                        // the form as it is.
                        txHandleError(e, onExpired) { error.value = it }
                    } finally {
                        // saving is cleared in finally, which unlocks the form after a failure.
                        saving.value = false
                    }
                }
            }, enabled = !saving.value && current != null, primary = true, modifier = Modifier.fillMaxWidth())
        }
    }
}
