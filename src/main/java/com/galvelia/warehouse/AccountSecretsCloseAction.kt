/*
 * Builds a callback that calls accountSecretsCloseEditor with the replacement and item states each
 * time it runs.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun accountSecretsCloseAction(
    replacement: MutableState<String>,
    item: MutableState<JSONObject?>
): () -> Unit = {
    accountSecretsCloseEditor(replacement, item)
}
