/*
 * Ends the session by trying a server logout, then resets forceSignIn and calls onExpired.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun logoutAndExpire(
    api: Api,
    onExpired: () -> Unit,
    forceSignIn: MutableState<Boolean>
) {
    try {
        api.logout()
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; other failures fall through to
        // the local cleanup.
        throw cancelled
    } catch (ignored: Exception) {
        // A failed logout request still ends the local session.
    }
    forceSignIn.value = false
    onExpired()
}
