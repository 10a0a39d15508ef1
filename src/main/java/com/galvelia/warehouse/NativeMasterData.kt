/*
 * Maps a route string to native Compose screens for product and warehouse master data, warehouse
 * settings and projects. The router parses the route once, matches its path against fixed page
 * paths and shows an empty titled page for anything else. The product and warehouse catalogs share
 * one list, one detail and one form screen, all built the same way. A `refresh` counter is passed
 * to `rememberMasterLoad` and incremented by both refresh and retry. `MasterLoadContent` renders
 * the loaded data. On detail and form screens, a job from `rememberMasterJob` runs delete or save,
 * and its `busy` flag disables actions and back navigation. Screens reach other pages only through
 * `onOpen` with a title and a route string, and `loadMasterCatalog` fetches the single record
 * behind detail and edit.
 */
package com.galvelia.warehouse

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

@Composable
fun NativeMasterData(
    api: Api, route: String, onBack: () -> Unit, onOpen: (String, String) -> Unit,
    onExpired: () -> Unit
) {
    // `remember(route)` re-parses only when the route string changes, not on every recomposition.
    val uri = remember(route) { Uri.parse(route) }
    // A missing `id` query parameter becomes an empty string before it reaches `masterId`. Create
    // pages ignore the result and pass `null` themselves.
    val id = masterId(uri.getQueryParameter("id").orEmpty())
    // `uri.path` excludes the query, so "/products/products_view.php?id=3" yields
    // "products/products_view.php" for matching.
    val path = uri.path.orEmpty().trimStart('/')
    // Wrapping the screens in `key(route)` discards all `remember`/`rememberSaveable` state when
    // the route changes. Opening a different record therefore starts with fresh loads, keyword and
    // dialogs instead of reusing the previous screen's state.
    key(route) {
        // Create pages pass `id = null` with `edit = false`, and edit pages pass the parsed id
        // with `true`. Settings pages receive the whole `uri` instead of `id`. All eight project
        // paths go to `NativeMasterProjects`, which branches on `path` itself.
        when (path) {
            "products/index.php" ->
                MasterCatalogList(api, MasterCatalog.Product, onBack, onOpen, onExpired)
            "products/products_view.php" ->
                MasterCatalogDetail(api, MasterCatalog.Product, id, onBack, onOpen, onExpired)
            "products/products.php" ->
                MasterCatalogForm(api, MasterCatalog.Product, null, false, onBack, onOpen, onExpired)
            "products/products_edit.php" ->
                MasterCatalogForm(api, MasterCatalog.Product, id, true, onBack, onOpen, onExpired)
            "warehouses/index.php" ->
                MasterCatalogList(api, MasterCatalog.Warehouse, onBack, onOpen, onExpired)
            "warehouses/warehouses_view.php" ->
                MasterCatalogDetail(api, MasterCatalog.Warehouse, id, onBack, onOpen, onExpired)
            "warehouses/warehouses.php" ->
                MasterCatalogForm(api, MasterCatalog.Warehouse, null, false, onBack, onOpen, onExpired)
            "warehouses/warehouses_edit.php" ->
                MasterCatalogForm(api, MasterCatalog.Warehouse, id, true, onBack, onOpen, onExpired)
            "settings/product_warehouse.php" ->
                NativeMasterWarehouseSettings(api, false, uri, onBack, onOpen, onExpired)
            "settings/warehouse_members.php" ->
                NativeMasterWarehouseSettings(api, true, uri, onBack, onOpen, onExpired)
            "project/index.php", "project/projects.php", "project/projects_add.php",
            "project/projects_edit.php", "project/projects_views.php",
            "project/projects_views_view.php", "project/projects_views_add.php",
            "project/projects_views_edit.php" ->
                NativeMasterProjects(api, path, id, onBack, onOpen, onExpired)
            else -> NativePage("基础资料", onBack) {}
        }
    }
}

@Composable
private fun MasterCatalogList(
    api: Api,
    catalog: MasterCatalog,
    onBack: () -> Unit,
    onOpen: (String, String) -> Unit,
    onExpired: () -> Unit
) {
    // `refresh` uses plain `remember`, so it resets after a configuration change. `keyword` and
    // `sort` use `rememberSaveable` and survive it. Sorting defaults to "code".
    var refresh by remember { mutableIntStateOf(0) }
    var keyword by rememberSaveable { mutableStateOf("") }
    var sort by rememberSaveable { mutableStateOf("code") }
    // The loader fetches `data.php` under the catalog's directory and turns the response into rows
    // with `masterRows`. `refresh` is passed along with `api`.
    val load = rememberMasterLoad(api, refresh, onExpired = onExpired) {
        api.nativeGet("${catalog.directory}/data.php").masterRows()
    }
    // The page's refresh action and the retry button both increment the same counter. The spinner
    // follows only the load state, since this screen has no job.
    NativePage("${catalog.label}列表", onBack, { refresh++ }, load is MasterLoad.Loading) {
        MasterLoadContent(load, onRetry = { refresh++ }) { records ->
            val rows = remember(keyword, records, sort) {
                // The keyword is trimmed and matched case-insensitively against every field of the
                // catalog. A blank keyword matches every record, because `contains("")` is true,
                // as long as `catalog.fields()` is non-empty.
                val filtered = records.filter { record ->
                    catalog.fields().any { masterText(record, it.key).contains(keyword.trim(), true) }
                }
                // Sorting compares text, so "10" sorts before "9". "update" sorts newest-first
                // only if `updated_at` text orders lexically. Any sort value other than "update"
                // or "name" falls back to the code key.
                when (sort) {
                    "update" -> filtered.sortedByDescending { masterText(it, "updated_at") }
                    "name" -> filtered.sortedBy { masterText(it, catalog.nameKey) }
                    else -> filtered.sortedBy { masterText(it, catalog.codeKey) }
                }
            }
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = masterListPadding,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The first list item holds the search field plus a row with the sort selector and
                // the create button.
                item {
                    MasterField(
                        keyword, { keyword = it }, "搜索${catalog.label}编码或名称"
                    )
                    Row(
                        Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        MasterSelect(
                            "排序", sort, listOf(MasterOption("code", "编码"),
                                MasterOption("name", "名称"), MasterOption("update", "最近更新")),
                            { sort = it }, Modifier.weight(1f)
                        )
                        // Creation goes through `onOpen` to the catalog's create page rather than
                        // opening a form in place.
                        NativeAction("新增${catalog.label}", {
                            onOpen("新增${catalog.label}", catalog.createPage)
                        }, primary = true)
                    }
                }
                item {
                    // Export columns are the catalog fields plus the two timestamps. The exported
                    // rows are the filtered and sorted `rows`, so the export matches what is on
                    // screen.
                    val columns = catalog.fields() + MasterInput("created_at", "创建时间") +
                        MasterInput("updated_at", "更新时间")
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "${rows.size} 条记录", Modifier.weight(1f),
                            color = muted, fontSize = 13.sp
                        )
                        MasterExportAction("${catalog.label}列表", columns, rows)
                    }
                }
                if (rows.isEmpty()) {
                    item {
                        // The empty message distinguishes "none yet" (blank keyword) from "no
                        // matches" (non-blank keyword).
                        val text = if (keyword.isBlank()) "暂无" else "没有匹配的"
                        MasterMessage("$text${catalog.label}")
                    }
                }
                // Items are keyed by their id text, so ids must be unique among the rows, as
                // `LazyColumn` requires distinct keys.
                items(rows, key = { masterText(it, "id") }) { record ->
                    MasterRecordItem(record, catalog, onOpen)
                }
            }
        }
    }
}

@Composable
private fun MasterCatalogDetail(
    api: Api,
    catalog: MasterCatalog,
    id: String?,
    onBack: () -> Unit,
    onOpen: (String, String) -> Unit,
    onExpired: () -> Unit
) {
    // `confirm` shows the delete dialog and `permanent` holds its checkbox. Both use plain
    // `remember` and reset after a configuration change.
    var refresh by remember { mutableIntStateOf(0) }
    var confirm by remember { mutableStateOf(false) }
    var permanent by remember { mutableStateOf(false) }
    val job = rememberMasterJob(onExpired)
    val context = LocalContext.current
    // The load is keyed on `id` and `refresh`. `loadMasterCatalog` throws when `id` is `null`, and
    // that failure is left to `MasterLoadContent`.
    val load = rememberMasterLoad(api, id, refresh, onExpired = onExpired) {
        loadMasterCatalog(api, catalog, id)
    }
    // Back is ignored while the job is busy. The page shows loading during either the fetch or a
    // running delete.
    NativePage(
        "${catalog.label}详情", { if (!job.busy) onBack() }, { refresh++ },
        load is MasterLoad.Loading || job.busy
    ) {
        MasterLoadContent(load, onRetry = { refresh++ }) { record ->
            MasterFormBody {
                /**
                 * `drop(2)` relies on the first two catalog fields being the ones shown as code
                 * and name in the header. The rest become label/value pairs, followed by the two
                 * timestamps.
                 */
                MasterInfoCard(
                    masterText(record, catalog.codeKey),
                    masterText(record, catalog.nameKey),
                    catalog.fields().drop(2).map { it.label to masterText(record, it.key) } + listOf(
                        "创建时间" to masterText(record, "created_at"),
                        "更新时间" to masterText(record, "updated_at")
                    )
                )
                if (catalog == MasterCatalog.Product) {
                    // Only products show an image. Nothing is drawn when no paths result from
                    // `product_image` and `id`.
                    val paths = masterProductImagePaths(masterText(record, "product_image"), id)
                    if (paths.isNotEmpty()) MasterRemoteImage(api, paths, "物料图片", onExpired)
                }
                /**
                 * Edit and delete need a non-null `id` and `catalog.mayEdit(record)`. Otherwise
                 * warehouses show a view-only notice and products show nothing extra.
                 */
                if (id != null && catalog.mayEdit(record)) {
                    Row(
                        Modifier.fillMaxWidth(), horizontalArrangement =
                        Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
                    ) {
                        NativeAction(
                            "编辑", { onOpen("编辑${catalog.label}", catalog.editPage(id)) },
                            !job.busy, true, Modifier.weight(1f)
                        )
                        // Opening the dialog always resets `permanent` to `false`, so an earlier
                        // choice never carries into a new delete.
                        NativeAction(
                            "删除", { permanent = false; confirm = true },
                            !job.busy, false, Modifier.weight(1f)
                        )
                    }
                    // Both warehouse links pass the id as `warehouse_id`. The router above sends
                    // these paths to `NativeMasterWarehouseSettings` with the full `uri`, setting
                    // the flag to `false` for product binding and `true` for members.
                    if (catalog == MasterCatalog.Warehouse) {
                        NativeAction(
                            "物料仓库绑定", {
                                onOpen("物料仓库绑定",
                                    "settings/product_warehouse.php?warehouse_id=$id")
                            }
                        )
                        NativeAction(
                            "仓库成员", {
                                onOpen("仓库成员",
                                    "settings/warehouse_members.php?warehouse_id=$id")
                            }
                        )
                    }
                    // Cancel only closes the dialog. Confirm closes it first, then runs
                    // `deleteMasterRecord` in the job with `permanent` as it stood at that moment,
                    // plus `onBack`.
                    if (confirm) {
                        MasterConfirm(
                            "删除${catalog.label}",
                            "删除「${masterText(record, catalog.nameKey)}」？仍有库存时，服务器将拒绝此操作。",
                            "确认删除", { confirm = false },
                            {
                                confirm = false
                                job.run { deleteMasterRecord(id, api, catalog, context, onBack, permanent) }
                            }
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Checkbox(
                                    permanent,
                                    onCheckedChange = { permanent = it }
                                )
                                Text(
                                    "永久删除（不可恢复）", color = ink,
                                    fontSize = 14.sp
                                )
                            }
                        }
                    }
                } else if (catalog == MasterCatalog.Warehouse) {
                    MasterMessage("当前账号对此仓库拥有查看权限")
                }
                /**
                 * `MasterJobMessage` shows the outcome of the job on the same screen.
                 */
                MasterJobMessage(job)
            }
        }
    }
}

@Composable
private fun MasterCatalogForm(
    api: Api,
    catalog: MasterCatalog,
    id: String?,
    edit: Boolean,
    onBack: () -> Unit,
    onOpen: (String, String) -> Unit,
    onExpired: () -> Unit
) {
    var refresh by remember { mutableIntStateOf(0) }
    // Edit mode loads the record; create mode starts from an empty `JSONObject`, so the form
    // fields begin from an empty record.
    val load = rememberMasterLoad(api, id, edit, refresh, onExpired = onExpired) {
        if (edit) loadMasterCatalog(api, catalog, id) else JSONObject()
    }
    val job = rememberMasterJob(onExpired)
    val context = LocalContext.current
    // Unlike the detail page, no refresh action is passed here. Reloading is only possible through
    // retry after a failed load.
    NativePage(
        (if (edit) "编辑" else "新增") + catalog.label, { if (!job.busy) onBack() }, loading = load is
                MasterLoad.Loading || job.busy
    ) {
        MasterLoadContent(load, onRetry = { refresh++ }) { record ->
            if (edit && !catalog.mayEdit(record)) {
                MasterMessage("只有仓库创建者可以修改仓库信息", true)
            } else {
                // Fields are remembered per catalog so that `rememberMasterForm` receives the same
                // list across recompositions.
                val fields = remember(catalog) { catalog.fields() }
                val values = rememberMasterForm(fields, record)
                // `pendingImage` holds the string returned by `masterSelectedDocument` for a newly
                // picked image and survives configuration changes. `null` means the current image
                // is kept.
                var pendingImage by rememberSaveable { mutableStateOf<String?>(null) }
                // A cancelled picker returns `null`, which leaves any earlier selection untouched.
                val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { selected ->
                    if (selected != null) pendingImage = masterSelectedDocument(context, selected)
                }
                MasterFormBody {
                    WmsCard {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Each input reads and writes `values` by field key and is disabled
                            // while a save runs.
                            fields.forEach { field ->
                                MasterField(
                                    values[field.key], { values[field.key] = it },
                                    field.displayLabel, enabled = !job.busy,
                                    keyboard = field.keyboard
                                )
                            }
                        }
                    }
                    if (catalog == MasterCatalog.Product) {
                        val remote = masterProductImagePaths(masterText(record, "product_image"), id)
                        // The server image is hidden once a new image is picked. Choosing "取消换图"
                        // sets `pendingImage` back to `null`, which brings it back.
                        if (pendingImage == null && remote.isNotEmpty()) {
                            MasterRemoteImage(api, remote, "当前物料图片", onExpired)
                        }
                        pendingImage?.let { path ->
                            MasterSelectedImage(Uri.parse(path), "选中的物料图片")
                            NativeAction("取消换图", { pendingImage = null }, !job.busy)
                        }
                        NativeAction(
                            if (pendingImage == null) "选择物料图片" else "重新选择图片",
                            { picker.launch(masterImageMimeTypes) }, !job.busy
                        )
                    }
                    MasterJobMessage(job)
                    // The button label switches between save and create. Fields, values,
                    // `pendingImage` and both navigation callbacks go to `saveMasterRecord` inside
                    // the job, so a second tap is blocked while it runs.
                    NativeAction(
                        if (edit) "保存修改" else "创建${catalog.label}", {
                            job.run {
                                saveMasterRecord(
                                    fields, values, catalog, edit, id, api, context,
                                    pendingImage, onBack, onOpen
                                )
                            }
                        }, !job.busy, true, Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}

private suspend fun loadMasterCatalog(
    api: Api,
    catalog: MasterCatalog,
    id: String?
): JSONObject {
    // A `null` id fails through `require` with an `IllegalArgumentException` naming the missing
    // catalog number, before any request is made.
    require(id != null) { "缺少${catalog.label}编号" }
    // Requests `get_<entity>.php` under the catalog directory with the id as a parameter, then
    // passes the response to `masterObject` with the entity name.
    return api.nativeGet("${catalog.directory}/get_${catalog.entity}.php", mapOf("id" to id))
        .masterObject(catalog.entity)
}
