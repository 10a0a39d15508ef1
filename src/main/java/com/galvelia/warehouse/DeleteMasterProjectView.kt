/*
 * Deletes a project view by posting its id as a number, then shows a confirmation toast and calls
 * onBack.
 */
package com.galvelia.warehouse

import android.content.Context
import android.widget.Toast
import org.json.JSONObject

internal suspend fun deleteMasterProjectView(api: Api, id: String, context: Context, onBack: () -> Unit) {
    api.nativePost("project/projects_views_delete.php", JSONObject().put("id", id.toLong()))
    Toast.makeText(context, "记录已删除", Toast.LENGTH_SHORT).show()
    onBack()
}
