/*
 * Validates the task form, then saves it. Every check runs before any request, and a failed check
 * throws IllegalArgumentException with its message, so nothing is sent. An edit posts JSON to the
 * task's edit URL, and a new task is sent as a form. After the toast, an edit returns through
 * onBack, otherwise the project list opens.
 */
package com.galvelia.warehouse

import android.content.Context
import android.widget.Toast
import org.json.JSONObject

internal suspend fun saveMasterProjectTask(
    form: MasterForm,
    edit: Boolean,
    id: String?,
    api: Api,
    context: Context,
    onBack: () -> Unit,
    task: JSONObject?,
    onOpen: (String, String) -> Unit,
) {
    // Values are trimmed once here, so both the checks and the saved data use the trimmed text;
    // getValue throws if a key is absent.
    val data = form.values().mapValues { (_, value) -> value.trim() }
    require(data.getValue("project_name").isNotBlank() && data.getValue("task_name").isNotBlank()) { "请输入项目和任务名称" }
    require(data.getValue("status").isNotBlank()) { "请选择任务状态" }
    val progress = data.getValue("progress").toIntOrNull()
    // "50" passes; "101", "-1" and "5.5" fail, the last because toIntOrNull returns null.
    require(progress != null && progress in 0..100) { "进度须为 0 到 100 的整数" }
    require(data.getValue("start_date").masterDateOrNull() != null && data.getValue("due_date").masterDateOrNull() != null) { "请选择开始与截止日期" }
    if (edit) {
        api.nativePost(
            nativeUrl("project/projects_edit_data.php", mapOf("id" to requireNotNull(id))),
            JSONObject(data).put("id", id.toLong()).put("progress", progress),
        )
    } else api.nativeForm("project/add_tasks.php", data)
    Toast.makeText(context, "项目已保存", Toast.LENGTH_SHORT).show()
    if (edit) onBack()
    else {
        // Refill the form from the task's values before opening the project list
        taskFields.forEach { form.set(it.key, masterText(task!!, it.key)) }
        onOpen("项目列表", "project/index.php")
    }
}

/** The task form, in the order shown; the checks above read these keys. */
internal val taskFields = listOf(
    MasterInput("project_name", "项目名称", required = true),
    MasterInput("task_name", "任务名称", required = true),
    MasterInput("status", "任务状态", required = true, options = listOf("未开始", "进行中", "已完成").map { MasterOption(it, it) }),
    MasterInput("progress", "进度（%）", required = true, number = true),
    MasterInput("start_date", "开始日期", required = true),
    MasterInput("due_date", "截止日期", required = true),
)
