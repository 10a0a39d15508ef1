package com.galvelia.warehouse

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

private fun decodeJsonPayload(reply: Reply, loginFlow: Boolean): JSONObject {
    // The byte order mark is stripped first. Anything unparsable becomes null and is rejected
    // below.
    val parsed = runCatching { JSONTokener(reply.text().removePrefix("\uFEFF")).nextValue() }.getOrNull()
    // A top-level array is wrapped under "data".
    val json = when (parsed) { is JSONObject -> parsed; is JSONArray -> JSONObject().put("data", parsed); else -> throw ApiPayloadFailure("站点未返回 JSON，请检查功能接口是否已部署") }
    val error = fieldText(json, "error")?.takeUnless { it == "false" || it == "0" }.orEmpty()
    // The success flag is ignored during login. Only "error" counts there.
    val serverFailure = error.isNotBlank() || (!loginFlow && json.has("success") && (json.opt("success") == false || fieldText(json, "success") in setOf("0", "false")))
    if (serverFailure) throw ApiPayloadFailure(fieldText(json, "message")?.ifBlank { null } ?: fieldText(json, "msg")?.ifBlank { null } ?: error.ifBlank { "操作失败，请检查输入后重试" })
    return json
}
