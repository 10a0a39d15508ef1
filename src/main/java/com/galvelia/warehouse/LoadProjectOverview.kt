package com.galvelia.warehouse

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * The three requests run concurrently; if any fails, coroutineScope cancels the others and
 * rethrows that failure.
 */
private suspend fun loadProjectOverview(api: Api, params: Map<String, String>): MasterProjectRecord = coroutineScope {
    val task = async { masterObject(api.nativeGet("project/projects_edit_data.php", params), "data") }
    val stage = async { loadStage(api, params) }
    val updates = async { masterRows(api.nativeGet("project/get_project_task.php", params)) }
    MasterProjectRecord(task.await(), stage.await(), updates.await().sortedWith(MasterRecordComparator()))
}
