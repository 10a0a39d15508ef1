package com.galvelia.warehouse

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * The three requests run concurrently; if any fails, coroutineScope cancels the others and
 * rethrows that failure.
 */
internal suspend fun loadProjectOverview(api: Api, params: Map<String, String>): MasterProjectRecord = coroutineScope {
    val task = async { masterObject(api.nativeGet("project/projects_edit_data.php", params), "data") }
    val stage = async { loadStage(api, params) }
    val updates = async { masterRows(api.nativeGet("project/get_project_task.php", params)) }
    MasterProjectRecord(task.await(), stage.await(), updates.await().sortedWith(MasterRecordComparator()))
}

/** The stage the site computes for a task from its progress and dates. */
internal suspend fun loadStage(api: Api, params: Map<String, String>): String =
    masterText(api.nativeGet("project/get_stage.php", params), "stage")

/** Newest progress record first: by created_at, then by id. */
internal class MasterRecordComparator : Comparator<org.json.JSONObject> {
    override fun compare(a: org.json.JSONObject, b: org.json.JSONObject): Int =
        compareValuesBy(b, a, { masterText(it, "created_at") }, { masterText(it, "id").toLongOrNull() ?: 0L })
}
