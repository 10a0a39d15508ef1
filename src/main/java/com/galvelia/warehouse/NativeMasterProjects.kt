/*
 * Routes a project page path to one of five screens: the task list, the task form, a task's
 * progress overview, one progress record, and the progress form. Every screen loads through
 * rememberMasterLoad and keeps a refresh counter that its refresh and retry actions bump. The
 * screens that write data run their save or delete inside a rememberMasterJob job. While that job
 * is busy, its inputs are disabled and back navigation is ignored. Screens move between each other
 * through onOpen, passing a title and one of the paths matched at the top, with the id in the
 * path's query. Session expiry from any load or job goes to onExpired.
 */
package com.galvelia.warehouse

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import org.json.JSONObject

/**
 * Projects: the task list, registering and editing a task, a task's progress records, and one
 * record with its image attachments (add, edit, delete).
 */
@Composable
internal fun NativeMasterProjects(
    api: Api, path: String, id: String?, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit
) {
    // Any path not listed here falls through to the task list. Each add/edit pair shares one form,
    // and edit mode is true only when the path equals the edit path.
    when (path) {
        "project/projects_add.php", "project/projects_edit.php" ->
            ProjectTaskForm(api, path == "project/projects_edit.php", id, onBack, onOpen, onExpired)
        "project/projects_views.php" -> ProjectOverview(api, id, onBack, onOpen, onExpired)
        "project/projects_views_view.php" -> ProjectProgressDetail(api, id, onBack, onOpen, onExpired)
        "project/projects_views_add.php", "project/projects_views_edit.php" ->
            ProjectProgressForm(api, path == "project/projects_views_edit.php", id, onBack, onExpired)
        else -> ProjectList(api, onBack, onOpen, onExpired)
    }
}

/**
 * Builds the "project · task" line with both names passed through masterPlain. The list rows, the
 * record header and the options of the progress form's task select all use it.
 */
private fun projectTitle(task: JSONObject) =
    "${masterText(task, "project_name").masterPlain()} · ${masterText(task, "task_name").masterPlain()}"

@Composable
private fun ProjectList(api: Api, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit) {
    // The counter is passed to rememberMasterLoad along with the other inputs. Bumping it from
    // refresh or retry is how this page asks for a fresh load.
    var refresh by remember { mutableIntStateOf(0) }
    // The whole task list comes from one request, and masterRows pulls out its rows.
    val load = rememberMasterLoad(api, refresh, onExpired = onExpired) { masterRows(api.nativeGet("project/data.php")) }
    NativePage("项目列表", onBack, { refresh++ }, load is MasterLoad.Loading) {
        MasterLoadContent(load, onRetry = { refresh++ }) { rows ->
            LazyColumn(Modifier.fillMaxSize(), contentPadding = MasterListPadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The register action is the first list item, above the empty message, so it stays
                // reachable when there are no tasks.
                item { NativeAction("登记任务", { onOpen("项目登记", "project/projects_add.php") }, primary = true, modifier = WmsDefaultWidthModifier) }
                if (rows.isEmpty()) item { MasterMessage("暂无项目") }
                // Each row is keyed by its task id and shows status and progress percent, then the
                // start-to-due range. Tapping a row opens the progress overview for that id.
                items(rows, key = { masterText(it, "id") }) { task ->
                    MasterRow(
                        projectTitle(task), "${masterText(task, "status")} · 进度 ${masterText(task, "progress")}%",
                        "${masterText(task, "start_date")} 至 ${masterText(task, "due_date")}"
                    ) { onOpen("项目进度", "project/projects_views.php?id=${masterText(task, "id")}") }
                }
            }
        }
    }
}

@Composable
private fun ProjectTaskForm(api: Api, edit: Boolean, id: String?, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit) {
    var refresh by remember { mutableIntStateOf(0) }
    val job = rememberMasterJob(onExpired)
    val context = LocalContext.current
    // The load is keyed on id and edit as well as refresh. In edit mode a null id makes
    // requireNotNull throw with its message, so the page shows a load failure instead of a form.
    // LocalDate.plusMonths clamps to the last day of a shorter month, so a task starting on the
    // 31st can be due on the 30th.
    val load = rememberMasterLoad(api, id, edit, refresh, onExpired = onExpired) {
        // A new task starts not begun, at 0 %, from today for a month; the form returns to these after saving.
        if (edit) masterObject(api.nativeGet("project/projects_edit_data.php", mapOf("id" to requireNotNull(id) { "缺少任务编号" })), "data")
        else JSONObject().put("status", "未开始").put("progress", "0").put("start_date", LocalDate.now().toString())
            .put("due_date", LocalDate.now().plusMonths(1).toString())
    }
    // Back is ignored while a save runs, and this page offers no refresh action.
    NativePage(if (edit) "编辑任务" else "项目登记", { if (!job.busy) onBack() }, loading = load is MasterLoad.Loading || job.busy) {
        MasterLoadContent(load, onRetry = { refresh++ }) { task ->
            val form = rememberMasterForm(taskFields, task)
            MasterFormBody {
                WmsCard {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Widgets are chosen in a fixed order: options first, then a key ending in
                        // _date, then plain text. A field that has options and a _date key is
                        // therefore shown as a select.
                        taskFields.forEach { field ->
                            when {
                                field.options.isNotEmpty() ->
                                    MasterSelect(field.label, form[field.key], field.options, { form[field.key] = it }, WmsDefaultWidthModifier, !job.busy)
                                field.key.endsWith("_date") -> MasterDate(field.label, form[field.key], { form[field.key] = it }, !job.busy)
                                else -> MasterField(
                                    form[field.key], { form[field.key] = it }, field.displayLabel, enabled = !job.busy,
                                    keyboard = if (field.number) KeyboardType.Number else field.keyboard
                                )
                            }
                        }
                    }
                }
                // MasterJobMessage(job) shows the job's state above the save button.
                MasterJobMessage(job)
                NativeAction(if (edit) "保存修改" else "登记任务", {
                    // The save runs inside job.run. The loaded task and onOpen go along with the
                    // form values, the mode and the id.
                    job.run { saveMasterProjectTask(form, edit, id, api, context, onBack, task, onOpen) }
                }, !job.busy, true, Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun ProjectOverview(api: Api, id: String?, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit) {
    var refresh by remember { mutableIntStateOf(0) }
    // loadProjectOverview gets the task id. Its result carries the task, its stage and its
    // progress updates, all read below.
    val load = rememberMasterLoad(api, id, refresh, onExpired = onExpired) {
        loadProjectOverview(api, mapOf("id" to requireNotNull(id) { "缺少任务编号" }))
    }
    NativePage("项目进度", onBack, { refresh++ }, load is MasterLoad.Loading) {
        MasterLoadContent(load, onRetry = { refresh++ }) { record ->
            val task = record.task
            MasterFormBody {
                MasterInfoCard(
                    masterText(task, "project_name").masterPlain(), masterText(task, "task_name").masterPlain(), listOf(
                        "阶段" to record.stage, "任务状态" to masterText(task, "status"), "进度" to "${masterText(task, "progress")}%",
                        "开始日期" to masterText(task, "start_date"), "截止日期" to masterText(task, "due_date")
                    )
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both actions pass this task's id. The task form treats it as the task to
                    // edit, and the progress form in add mode uses it to preselect the task.
                    NativeAction("编辑任务", { onOpen("编辑任务", "project/projects_edit.php?id=$id") }, modifier = Modifier.weight(1f))
                    NativeAction("登记进度", { onOpen("登记进度", "project/projects_views_add.php?id=$id") }, primary = true, modifier = Modifier.weight(1f))
                }
                // The section subtitle is the number of progress updates loaded.
                SectionTitle("进度记录", "${record.updates.size} 条")
                if (record.updates.isEmpty()) MasterMessage("暂无进度记录")
                record.updates.forEach { update ->
                    val files = progressAttachments(masterText(update, "attachments")).items.size
                    MasterRow(
                        "进度 ${masterText(update, "progress")}%", masterText(update, "content").masterPlain(),
                        "${masterText(update, "created_at")}${if (files > 0) " · $files 个附件" else ""}"
                    ) { onOpen("进度详情", "project/projects_views_view.php?id=${masterText(update, "id")}") }
                }
            }
        }
    }
}

/**
 * Loads one progress record by its record id. A null id throws with the message, which the
 * callers' loads show as a failure.
 */
private suspend fun loadProgress(api: Api, id: String?): JSONObject =
    masterObject(api.nativeGet("project/projects_views_data.php", mapOf("id" to requireNotNull(id) { "缺少记录编号" })), "data")

@Composable
private fun ProjectProgressDetail(api: Api, id: String?, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit) {
    var refresh by remember { mutableIntStateOf(0) }
    // Setting confirm to true shows the delete dialog, and both of its buttons reset it.
    var confirm by remember { mutableStateOf(false) }
    val job = rememberMasterJob(onExpired)
    val context = LocalContext.current
    val load = rememberMasterLoad(api, id, refresh, onExpired = onExpired) { loadProgress(api, id) }
    NativePage("进度详情", { if (!job.busy) onBack() }, { refresh++ }, load is MasterLoad.Loading || job.busy) {
        MasterLoadContent(load, onRetry = { refresh++ }) { update ->
            MasterFormBody {
                MasterInfoCard(
                    projectTitle(update), masterText(update, "created_at"), listOf(
                        "进度" to "${masterText(update, "progress")}%", "进度说明" to masterText(update, "content").masterPlain(),
                        "登记人" to masterText(update, "user_name")
                    )
                )
                // Each attachment is drawn from its remote paths and labelled from 1, so index 0
                // shows as "附件 1".
                progressAttachments(masterText(update, "attachments")).items.forEach {
                    MasterRemoteImage(api, it.paths, "附件 ${it.index + 1}", onExpired)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    NativeAction("编辑", { onOpen("编辑进度", "project/projects_views_edit.php?id=$id") }, !job.busy, true, Modifier.weight(1f))
                    NativeAction("删除", { confirm = true }, !job.busy, false, Modifier.weight(1f))
                }
                MasterJobMessage(job)
                if (confirm) {
                    // Dismissing only closes the dialog. Confirming closes it first and then
                    // starts the delete job.
                    MasterConfirm("删除进度记录", "删除这条进度记录及其附件？", "确认删除", { confirm = false }, {
                        confirm = false
                        // The id cannot be null here, because this content renders only after
                        // loadProgress succeeded, and that call requires a non-null id.
                        job.run { deleteMasterProjectView(api, requireNotNull(id), context, onBack) }
                    })
                }
            }
        }
    }
}

@Composable
private fun ProjectProgressForm(api: Api, edit: Boolean, id: String?, onBack: () -> Unit, onExpired: () -> Unit) {
    var refresh by remember { mutableIntStateOf(0) }
    val job = rememberMasterJob(onExpired)
    val context = LocalContext.current
    // Adding takes the task's id; editing takes the record's id.
    val load = rememberMasterLoad(api, id, edit, refresh, onExpired = onExpired) {
        // Both modes load the task list for the select. Only edit mode loads the record itself;
        // add mode leaves it null.
        ProgressFormData(if (edit) loadProgress(api, id) else null, masterRows(api.nativeGet("project/data.php")))
    }
    NativePage(if (edit) "编辑进度" else "登记进度", { if (!job.busy) onBack() }, loading = load is MasterLoad.Loading || job.busy) {
        MasterLoadContent(load, onRetry = { refresh++ }) { data ->
            val record = data.record
            // The task starts as the record's task_id in edit mode. Otherwise it starts as the id
            // the page was opened with, or empty when there is none.
            var taskId by rememberSaveable { mutableStateOf(record?.let { masterText(it, "task_id") } ?: id.orEmpty()) }
            var progress by rememberSaveable { mutableStateOf(record?.let { masterText(it, "progress") }.orEmpty()) }
            var content by rememberSaveable { mutableStateOf(record?.let { masterText(it, "content").masterPlain() }.orEmpty()) }
            // removed holds indices of existing attachments to drop. picked holds the chosen
            // documents as strings, which survive rememberSaveable and are turned back into Uri
            // values with Uri.parse.
            var removed by rememberSaveable { mutableStateOf(emptyList<Int>()) }
            var picked by rememberSaveable { mutableStateOf(emptyList<String>()) }
            // The existing attachments are parsed once for each loaded record; in add mode they
            // are parsed from empty text.
            val attachments = remember(record) { progressAttachments(record?.let { masterText(it, "attachments") }.orEmpty()) }
            // New picks are appended to the earlier ones. A cancelled picker returns an empty
            // list, which leaves picked as it was.
            val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
                picked = picked + uris.map { masterSelectedDocument(context, it) }
            }
            MasterFormBody {
                WmsCard {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        MasterSelect(
                            "任务", taskId, data.projects.map { MasterOption(masterText(it, "id"), projectTitle(it)) },
                            { taskId = it }, WmsDefaultWidthModifier, !job.busy
                        )
                        MasterField(progress, { progress = it }, "进度（%） *", enabled = !job.busy, keyboard = KeyboardType.Number)
                        MasterField(content, { content = it }, "进度说明", enabled = !job.busy, multiline = true)
                    }
                }
                // Existing attachments whose index is in removed are hidden along with their
                // remove button. This screen has no way to bring one back.
                attachments.items.filter { it.index !in removed }.forEach {
                    MasterRemoteImage(api, it.paths, "附件 ${it.index + 1}", onExpired)
                    NativeAction("移除附件 ${it.index + 1}", { removed = removed + it.index }, !job.busy)
                }
                // Newly picked images are previewed locally, before any upload.
                picked.forEach { MasterSelectedImage(Uri.parse(it), "新附件") }
                NativeAction("添加图片附件", { picker.launch(masterImageMimeTypes) }, !job.busy)
                MasterJobMessage(job)
                NativeAction("保存进度", {
                    job.run {
                        // For example, " 45 " trims to 45 and passes. "4.5" gives null and "101"
                        // is out of range, so both stop the job with the message from require.
                        val value = progress.trim().toIntOrNull()
                        require(taskId.isNotBlank()) { "请选择任务" }
                        require(value != null && value in 0..100) { "进度须为 0 到 100 的整数" }
                        // Every new file is checked before anything is sent. A failed check throws
                        // inside job.run, so the upload never starts.
                        val files = picked.map(Uri::parse).onEach { masterCheckImage(context, it) }
                        // The attachments field carries the existing list without the removed
                        // indices, and the content is trimmed.
                        val fields = mapOf(
                            "task_id" to taskId, "progress" to value.toString(), "content" to content.trim(),
                            "attachments" to attachments.without(removed.toSet())
                        )
                        // Edit mode adds the record id to the fields. All new files are sent under
                        // the same part name, "file".
                        api.nativeUpload("project/projects_views_save.php", if (edit) fields + ("id" to requireNotNull(id)) else fields, files.map { "file" to it })
                        Toast.makeText(context, "进度已保存", Toast.LENGTH_SHORT).show()
                        // The toast and the return happen only after the upload call has returned.
                        onBack()
                    }
                }, !job.busy, true, Modifier.fillMaxWidth())
            }
        }
    }
}
