/*
 * Loads aftermarket records from the server and shows them on three pages: a paged, filterable
 * list whose current page can be exported as CSV, Excel or PDF, copied or printed; a single
 * record's detail with attachment previews; and totals by month and region. Server rows become
 * AftermarketRecord values through aftermarketRecord, attachment names are parsed from a record's
 * images text, and a preview downloads one attachment by record id and name and decodes it on a
 * background dispatcher. Each page keeps its own loading, error and reload state, and bumping
 * reload reruns its LaunchedEffect. Cancellation is rethrown and SessionExpired goes to onExpired.
 */
package com.galvelia.warehouse

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintManager
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

// The aftermarket (售后) pages besides the form: the list with its exports, a record's detail,
// the statistics by month and region, and the attachment pieces the form shares.

private const val aftermarketPageSize = 10

/** The six columns of every aftermarket export, print and PDF. */
internal val aftermarketHeaders = listOf("日期", "金额", "数量", "区域", "备注", "更新时间")

/**
 * Cell order must match aftermarketHeaders column for column; the numeric-column flags in the
 * Excel export follow the same order.
 */
private fun AftermarketRecord.cells() = listOf(date, amount, quantity, region, note, updatedAt)

/**
 * Any status text other than exactly "0" counts as active, and created_by feeds creator.
 */
internal fun aftermarketRecord(row: JSONObject) = AftermarketRecord(
    id = row.fieldText("id"), date = row.fieldText("date"), amount = row.fieldText("amount"), quantity = row.fieldText("quantity"),
    region = row.fieldText("region"), note = row.fieldText("note"), updatedAt = row.fieldText("updated_at"),
    createdAt = row.fieldText("created_at"), creator = row.fieldText("created_by"),
    // status 0 means the record was moved to the recycle bin.
    active = row.fieldText("status") != "0", images = row.fieldText("images"),
)

/**
 * A response without a "data" object becomes an IOException whose message the detail page shows as
 * its error.
 */
internal suspend fun loadAftermarketRecord(api: Api, id: String): AftermarketRecord =
    aftermarketRecord(api.nativeGet("aftermarket/get_aftermarket.php", mapOf("id" to id)).optJSONObject("data") ?: throw IOException("售后记录不存在"))

/**
 * Attachment names from a record's images or an upload's filename: a JSON array of {"name": …}
 * or of plain names, else a comma-separated list. Blank and repeated names are dropped.
 */
internal fun aftermarketAttachmentNames(raw: String): List<String> {
    // For example, [{"name":"a.jpg"},"b.png","a.jpg"] gives a.jpg and b.png, and "a.jpg, ,b.png"
    // gives the same two names.
    val text = raw.trim()
    val names = if (text.startsWith("[")) {
        // Text that starts with "[" but does not parse as JSON yields no names rather than an
        // exception.
        val array = runCatching { JSONArray(text) }.getOrNull() ?: JSONArray()
        (0 until array.length()).map { index -> array.optJSONObject(index)?.fieldText("name") ?: array.optString(index).trim() }
    } else text.split(',').map(String::trim)
    return names.filter(String::isNotEmpty).distinct()
}

/**
 * decodeByteArray returns null for data it cannot decode, and that null becomes an IOException
 * with a readable message.
 */
internal fun decodeAftermarketBitmap(data: ByteArray): Bitmap =
    BitmapFactory.decodeByteArray(data, 0, data.size) ?: throw IOException("无法识别的图片格式")

/** Draws one page of a PDF attachment at twice its size; null when the document has no pages. */
internal fun renderAftermarketPdfPage(context: Context, data: ByteArray, page: Int): AttachmentImage? {
    // PdfRenderer reads from a seekable file descriptor, so the bytes are first written to a
    // temporary file in the cache directory.
    val file = File.createTempFile("aftermarket", ".pdf", context.cacheDir)
    try {
        file.writeBytes(data)
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                if (renderer.pageCount == 0) return null
                // The page index is clamped: 5 on a three-page document opens index 2, and -1
                // opens index 0.
                renderer.openPage(page.coerceIn(0, renderer.pageCount - 1)).use { current ->
                    val bitmap = Bitmap.createBitmap(current.width * 2, current.height * 2, Bitmap.Config.ARGB_8888)
                    // A new ARGB bitmap is transparent, so it is filled with white before the page
                    // content is drawn onto it.
                    bitmap.eraseColor(Color.WHITE)
                    // With no clip and no transform the page is scaled to fill the whole bitmap,
                    // so a 595×842 point page becomes a 1190×1684 pixel image.
                    current.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    // The page count is returned with the image so the preview can offer paging.
                    return AttachmentImage(bitmap, renderer.pageCount)
                }
            }
        }
    } finally {
        // Runs on every exit, including the early null return and any exception, so the temporary
        // file never stays in the cache.
        file.delete()
    }
}

/** The record's attachments, each with preview and (when given) remove; [content] follows them. */
@Composable
fun AftermarketAttachments(names: List<String>, onOpen: (String) -> Unit, onRemove: ((String) -> Unit)?, enabled: Boolean, content: @Composable () -> Unit = {}) {
    WmsCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The subtitle shows the attachment count.
            SectionTitle("附件", "${names.size} 个")
            if (names.isEmpty()) Text("暂无附件", color = muted, fontSize = 13.sp)
            names.forEach { name ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(name, Modifier.weight(1f), color = ink, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
                    NativeAction("预览", { onOpen(name) }, enabled)
                    // The remove button appears only when a handler is given; the detail page
                    // passes null, so its list is read-only.
                    onRemove?.let { remove -> NativeAction("移除", { remove(name) }, enabled) }
                }
            }
            // The caller's extra content always comes after the attachment rows, even when the
            // list is empty.
            content()
        }
    }
}

/** A dialog showing one attachment of record [id]; a PDF shows one page at a time. */
@Composable
fun AftermarketAttachmentPreview(api: Api, id: String, name: String, onClose: () -> Unit, onExpired: () -> Unit) {
    val context = LocalContext.current
    // Page, image and error are keyed on the name, so switching attachments restarts at the first
    // page with no stale image.
    val page = remember(name) { mutableIntStateOf(0) }
    var image by remember(name) { mutableStateOf<AttachmentImage?>(null) }
    var error by remember(name) { mutableStateOf("") }
    // Every page change downloads the attachment again and renders the new page.
    LaunchedEffect(api, id, name, page.intValue) {
        // Only the error is cleared, so the previous page stays visible while the next one loads.
        error = ""
        try {
            val data = api.nativeBytes("aftermarket/attachment.php", mapOf("id" to id, "name" to name))
            // A PDF is recognised by its leading "%PDF" bytes, read as Latin-1 so each byte maps
            // to one character; data shorter than four bytes goes down the image path.
            val isPdf = data.size >= 4 && String(data, 0, 4, Charsets.ISO_8859_1) == "%PDF"
            image = withContext(Dispatchers.Default) { decodeAftermarketAttachment(isPdf, context, data, page) }
                ?: throw IOException("该附件没有可显示的页面")
        } catch (cause: CancellationException) { throw cause }
        catch (cause: SessionExpired) { onExpired() }
        catch (cause: Exception) { error = cause.message ?: "附件加载失败" }
    }
    // Both the confirm button and dismissal close the preview.
    WmsAlertDialog(title = name, confirmText = "关闭", onDismiss = onClose, onConfirm = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val shown = image
            // An error wins over the image, and the spinner shows only while nothing has loaded
            // yet.
            when {
                error.isNotBlank() -> Text(error, color = danger, fontSize = 13.sp)
                shown == null -> NativeLoading()
                else -> Image(shown.bitmap.asImageBitmap(), contentDescription = "附件预览", modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp))
            }
            // The pager appears only when the document has more than one page; before an image
            // loads the count is taken as one.
            if ((shown?.pages ?: 1) > 1) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The previous button stops at the first page and the next button at the last, so
                // page stays within the rendered range.
                NativeAction("上一页", { page.intValue -= 1 }, page.intValue > 0)
                Text("${page.intValue + 1} / ${shown?.pages}", color = muted, fontSize = 13.sp)
                NativeAction("下一页", { page.intValue += 1 }, page.intValue + 1 < (shown?.pages ?: 1))
            }
        }
    }
}

@Composable
fun NativeAftermarketList(api: Api, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit) {
    val context = LocalContext.current
    // The typed search and date texts are kept apart from the applied filters, so typing does not
    // reload the list until a query is run.
    var search by remember { mutableStateOf("") }
    var start by remember { mutableStateOf("") }
    var end by remember { mutableStateOf("") }
    var filters by remember { mutableStateOf(AftermarketFilters()) }
    // Pages are numbered from 1.
    var page by remember { mutableIntStateOf(1) }
    // Bumping this counter refetches even when the filters and page are unchanged.
    var reload by remember { mutableIntStateOf(0) }
    var data by remember { mutableStateOf<AftermarketPageData?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    val save = rememberWmsDocumentSaver { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    LaunchedEffect(api, filters, page, reload) {
        loading = true
        error = ""
        try {
            val response = api.nativeGet("aftermarket/data.php", filters.params(page, aftermarketPageSize))
            // pages is floored at 1 so the pager always has at least one page, and a missing count
            // shows as 0.
            data = AftermarketPageData(response.optJSONArray("data").objects().map(::aftermarketRecord), response.optInt("count"), response.optInt("pages", 1).coerceAtLeast(1))
        } catch (cause: CancellationException) { throw cause }
        catch (cause: SessionExpired) { onExpired() }
        catch (cause: Exception) { error = cause.message ?: "售后列表加载失败" }
        finally { loading = false }
    }
    // Only the rows of the current page, which the export actions also use.
    val rows = data?.rows.orEmpty()
    fun query() {
        // The dates are typed as yyyy-MM-dd; blank means no bound.
        val from = runCatching { start.trim().takeIf(String::isNotEmpty)?.let(LocalDate::parse) }
        val to = runCatching { end.trim().takeIf(String::isNotEmpty)?.let(LocalDate::parse) }
        // On a bad date the applied filters stay as they were and only the message is set.
        if (from.isFailure || to.isFailure) { error = "日期格式应为 yyyy-MM-dd"; return }
        filters = AftermarketFilters(search, from.getOrNull(), to.getOrNull())
        page = 1
        // The page returns to 1 and reload is bumped, so the query runs again even when the new
        // filters equal the old ones.
        reload++
    }
    fun export(format: AftermarketExport) {
        // Exports cover only the rows on the current page, not every match.
        val table = rows.map { it.cells() }
        val file = "售后列表-${LocalDate.now()}.${format.extension}"
        try {
            when (format) {
                AftermarketExport.Csv -> save(file, wmsCsv(aftermarketHeaders, table))
                // The flags mark amount and quantity as numeric, in header order.
                AftermarketExport.Excel -> save(file, supplyXlsx(aftermarketHeaders, table, listOf(false, true, true, false, false, false)))
                // A4 landscape in points with half-inch margins, as the print adapter lays it out.
                AftermarketExport.Pdf -> save(file, ByteArrayOutputStream().also { AftermarketPdfTable(table, 842, 595, 36, 36, 36, 36).write(it) }.toByteArray())
                AftermarketExport.Copy -> {
                    // Tabs and line breaks inside a cell become a single space, so each record
                    // stays one tab-separated line that pastes into a spreadsheet as one row.
                    val text = (listOf(aftermarketHeaders) + table).joinToString("\n") { cells -> cells.joinToString("\t") { it.replace(Regex("[\t\r\n]+"), " ") } }
                    // A missing clipboard service throws, which the catch below turns into the
                    // failure toast.
                    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("售后明细", text)) ?: throw IOException("无法复制")
                    Toast.makeText(context, "已复制 ${table.size} 条记录", Toast.LENGTH_SHORT).show()
                }
                AftermarketExport.Print -> {
                    val printer = context.getSystemService(PrintManager::class.java) ?: throw IOException("设备暂不支持打印")
                    printer.print("售后明细", AftermarketPrintAdapter(table), PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape()).build())
                }
            }
        } catch (cause: Exception) {
            // Every failure, including a missing system service, ends in one toast naming the
            // format; the cause's message is not shown.
            Toast.makeText(context, "${format.label}未完成", Toast.LENGTH_SHORT).show()
        }
    }
    // The page's refresh bumps reload and keeps the current filters and page.
    NativePage("售后列表", onBack, { reload++ }, loading) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                WmsCard {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Inputs are disabled while a load runs.
                        ReportInput("搜索区域、备注或金额", search, { search = it }, enabled = !loading)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            ReportInput("开始日期", start, { start = it }, Modifier.weight(1f), enabled = !loading)
                            ReportInput("结束日期", end, { end = it }, Modifier.weight(1f), enabled = !loading)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Reset clears both the typed texts and the applied filters and
                            // returns to the first page.
                            NativeAction("重置", { search = ""; start = ""; end = ""; filters = AftermarketFilters(); page = 1; reload++ }, !loading, modifier = Modifier.weight(1f))
                            NativeAction("查询", ::query, !loading, true, Modifier.weight(1f))
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            NativeAction("售后登记", { onOpen("售后登记", "aftermarket/aftermarket.php") }, modifier = Modifier.weight(1f))
                            NativeAction("售后统计", { onOpen("售后统计", "aftermarket/tables_statistics.php") }, modifier = Modifier.weight(1f))
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Export buttons stay disabled while loading or when the page has no
                            // rows.
                            AftermarketExport.entries.forEach { format -> NativeAction(format.label, { export(format) }, !loading && rows.isNotEmpty(), modifier = Modifier.weight(1f)) }
                        }
                    }
                }
            }
            // The status item replaces the rows while loading or after an error; its retry bumps
            // reload with the same filters and page.
            if (loading || error.isNotBlank()) item { WmsLoadStatus(loading, error) { reload++ } }
            else if (rows.isEmpty()) item { WmsEmpty("没有符合条件的售后记录。") }
            else {
                // The count is the server's total across all pages, not the rows shown.
                item { SectionTitle("售后记录", "共 ${data?.count ?: 0} 条") }
                // Ids must be unique within a page, as LazyColumn rejects duplicate keys.
                items(rows, key = { it.id }) { record -> AftermarketRow(record, onOpen) }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        NativeAction("上一页", { page -= 1 }, page > 1)
                        Text("第 $page / ${data?.pages ?: 1} 页", Modifier.weight(1f), color = muted, fontSize = 13.sp)
                        // The next button stops at the last page the server reported.
                        NativeAction("下一页", { page += 1 }, page < (data?.pages ?: 1))
                    }
                }
            }
        }
    }
}

@Composable
private fun AftermarketRow(record: AftermarketRecord, onOpen: (String, String) -> Unit) {
    WmsCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A record with a blank region shows a placeholder heading.
            SectionTitle(record.region.ifBlank { "未填写区域" }, record.date)
            Text(record.note.ifBlank { "—" }, color = muted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                ReportValue("金额", reportMoney(record.amount), Modifier.weight(1f))
                ReportValue("数量", reportNumber(record.quantity), Modifier.weight(1f))
                NativeAction("详情", { onOpen("售后详情", record.viewRoute) })
                NativeAction("编辑", { onOpen("编辑售后", record.editRoute) })
            }
        }
    }
}

@Composable
fun NativeAftermarketDetail(api: Api, id: String, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit) {
    // All state is keyed on api and id, so opening another record starts fresh.
    var record by remember(api, id) { mutableStateOf<AftermarketRecord?>(null) }
    var loading by remember(api, id) { mutableStateOf(true) }
    var error by remember(api, id) { mutableStateOf("") }
    var reload by remember(api, id) { mutableIntStateOf(0) }
    var preview by remember(api, id) { mutableStateOf<String?>(null) }
    LaunchedEffect(api, id, reload) {
        loading = true
        error = ""
        try {
            // A blank id is reported as an error without any request.
            if (id.isBlank()) throw IllegalArgumentException("无效的售后记录编号")
            record = loadAftermarketRecord(api, id)
        } catch (cause: CancellationException) { throw cause }
        catch (cause: SessionExpired) { onExpired() }
        catch (cause: Exception) { error = cause.message ?: "售后记录加载失败" }
        finally { loading = false }
    }
    NativePage("售后详情", onBack, { reload++ }, loading) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val loaded = record
            // After a first successful load, a reload keeps the previous record on screen and
            // shows no status item.
            if (loaded == null) {
                item { WmsLoadStatus(loading, error) { reload++ } }
                return@LazyColumn
            }
            // A record in the recycle bin shows a notice and gets no edit button.
            if (!loaded.active) item { WmsNotice("记录已移入回收站", true) }
            item {
                WmsCard {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        SectionTitle(loaded.region.ifBlank { "售后记录" }, "#${loaded.id}")
                        WmsValue("日期", loaded.date)
                        WmsValue("金额", reportMoney(loaded.amount))
                        WmsValue("数量", reportNumber(loaded.quantity))
                        WmsValue("备注", loaded.note)
                        WmsDivider()
                        WmsValue("创建时间", loaded.createdAt)
                        WmsValue("更新时间", loaded.updatedAt)
                        WmsValue("用户 ID", loaded.creator)
                    }
                }
            }
            // Previews use this record's id, and the null remove handler leaves the attachments
            // read-only.
            item { AftermarketAttachments(aftermarketAttachmentNames(loaded.images), { preview = it }, null, !loading) }
            if (loaded.active) item { NativeAction("编辑", { onOpen("编辑售后", loaded.editRoute) }, !loading, true, Modifier.fillMaxWidth()) }
        }
    }
    // The preview dialog sits outside the page so it overlays it; closing clears the selected
    // name.
    preview?.let { AftermarketAttachmentPreview(api, id, it, onClose = { preview = null }, onExpired = onExpired) }
}

@Composable
fun NativeAftermarketStatistics(api: Api, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit) {
    // State is keyed on api, so a different api starts again with nothing loaded.
    var data by remember(api) { mutableStateOf<JSONObject?>(null) }
    var loading by remember(api) { mutableStateOf(true) }
    var error by remember(api) { mutableStateOf("") }
    var reload by remember(api) { mutableIntStateOf(0) }
    LaunchedEffect(api, reload) {
        loading = true
        error = ""
        try {
            data = api.nativeGet("aftermarket/statistics_data.php")
        } catch (cause: CancellationException) { throw cause }
        catch (cause: SessionExpired) { onExpired() }
        catch (cause: Exception) { error = cause.message ?: "售后统计加载失败" }
        finally { loading = false }
    }
    NativePage("售后统计", onBack, { reload++ }, loading) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val loaded = data
            // Unlike the detail page, any reload replaces the whole content with the status item.
            if (loading || error.isNotBlank() || loaded == null) {
                item { WmsLoadStatus(loading, error) { reload++ } }
                return@LazyColumn
            }
            item {
                WmsCard {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        SectionTitle("售后合计")
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            ReportValue("记录数", reportNumber(loaded.fieldText("count")), Modifier.weight(1f))
                            ReportValue("售后金额", reportMoney(loaded.fieldText("amount")), Modifier.weight(1f))
                        }
                        NativeAction("售后列表", { onOpen("售后列表", "aftermarket/index.php") }, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
            // Each group row is labelled by its own "month" or "region" field.
            item { AftermarketGroups("按月统计", loaded.optJSONArray("months").objects(), "month") }
            item { AftermarketGroups("按区域统计", loaded.optJSONArray("regions").objects(), "region") }
        }
    }
}

@Composable
private fun AftermarketGroups(title: String, rows: List<JSONObject>, key: String) {
    WmsCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The subtitle counts the groups.
            SectionTitle(title, "${rows.size} 组")
            if (rows.isEmpty()) Text(REPORT_NO_DATA, color = muted, fontSize = 13.sp)
            rows.forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Text(row.fieldText(key), Modifier.weight(1f), color = ink, fontSize = 14.sp)
                    // Count and quantity get narrower columns than the label and amount.
                    ReportValue("笔数", reportNumber(row.fieldText("count")), Modifier.weight(.7f))
                    ReportValue("数量", reportNumber(row.fieldText("quantity")), Modifier.weight(.7f))
                    ReportValue("金额", reportMoney(row.fieldText("amount")), Modifier.weight(1f))
                }
            }
        }
    }
}
