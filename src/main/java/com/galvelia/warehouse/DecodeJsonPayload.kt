/*
 * Turns an HTTP reply into a JSON object and throws when the body reports a failure or is not
 * JSON. A top-level array is wrapped under a data key so callers receive an object. For a non-JSON
 * body, the reply status and login-page detectors choose an ApiFailure with a user-facing message
 * and code.
 */
package com.galvelia.warehouse

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The status is checked only when the body is not JSON, so a JSON error body is read like any
 * other. The checks run in this order: 5xx, 404/405, known login pages, 400 during login, other
 * non-2xx.
 */
internal fun decodeJsonPayload(reply: Reply, loginFlow: Boolean): JSONObject {
    // A leading byte order mark is removed before parsing. A parse error becomes null, and because
    // only the first value is read, a body such as a bare number also goes to notJson.
    val parsed = runCatching { JSONTokener(reply.text().removePrefix("\uFEFF")).nextValue() }.getOrNull()
    val json = when (parsed) { is JSONObject -> parsed; is JSONArray -> JSONObject().put("data", parsed); else -> notJson(reply, loginFlow) }
    // An error field of false or 0 is not counted as an error, and an absent error field gives an
    // empty string.
    val error = fieldText(json, "error")?.takeUnless { it == "false" || it == "0" }.orEmpty()
    // A non-blank error fails in both modes, but the success flag is ignored during login. A false
    // success is caught whether it arrives as a boolean or as the text 0 or false.
    val serverFailure = error.isNotBlank() || (!loginFlow && json.has("success") && (json.opt("success") == false || fieldText(json, "success") in setOf("0", "false")))
    // The message is taken from message, then msg, then the error text, and then a generic prompt.
    if (serverFailure) throw ApiPayloadFailure(fieldText(json, "message")?.ifBlank { null } ?: fieldText(json, "msg")?.ifBlank { null } ?: error.ifBlank { "操作失败，请检查输入后重试" })
    return json
}

/**
 * Every branch throws, which is why the return type is Nothing.
 */
private fun notJson(outcome: Reply, loginFlow: Boolean): Nothing {
    val source = outcome.text().trim()
    when {
        outcome.status >= 500 -> {
            throw ApiFailure(
                status = outcome.status,
                message = "示例 WMS 站点暂时不可用",
                code = "server"
            )
        }
        outcome.status == 404 || outcome.status == 405 -> {
            throw ApiFailure(
                status = outcome.status,
                message = "站点暂未提供安卓服务，请联系管理员更新站点。",
                code = "unavailable"
            )
        }
        // The Vuexy and warehouse checks come before the generic login check, so their messages
        // apply when more than one detector matches.
        looksLikeVuexyLoginGateway(source) -> {
            throw ApiFailure(
                status = outcome.status,
                message = "站点登录地址指向了 Vuexy 官网登录页。请打开 Vuexy 首页，进入“立即使用”，复制其中以 /vuexy 结尾的地址。",
                code = "wrong_entry"
            )
        }
        looksLikeWarehouseLoginGateway(source) -> {
            throw ApiFailure(
                status = outcome.status,
                message = "站点暂未提供安卓登录服务，请联系管理员更新站点。",
                code = "unavailable"
            )
        }
        looksLikeLoginGateway(source) || (loginFlow && outcome.status == 400) -> {
            throw ApiFailure(
                status = outcome.status,
                message = "站点登录接口暂不可用，请检查网络或稍后重试。",
                code = "unavailable"
            )
        }
        // A 2xx body that is not JSON reaches the final branch and is reported as
        // invalid_response.
        outcome.status !in 200..299 -> {
            throw ApiFailure(outcome.status, "请求失败（${outcome.status}）")
        }
        else -> throw ApiFailure(outcome.status, "站点返回了无法识别的数据", "invalid_response")
    }
}
