/*
 * Downloads one message attachment's bytes by message id and item index, then passes them with the
 * given name to save.
 */
package com.galvelia.warehouse

import org.json.JSONObject

internal suspend fun downloadInboxAttachment(
    api: Api,
    message: JSONObject,
    item: JSONObject,
    save: (String, ByteArray) -> Unit,
    name: String
) {
    val payload = mapOf("id" to accountString(message, "id"), "attachment" to accountString(item, "index"))
    save(name, api.nativeBytes("email/native_message.php", payload))
}
