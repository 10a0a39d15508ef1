package com.galvelia.warehouse

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

// Always clears the session and the challenge state, even if the cancel
// request fails; other failures of the request are ignored, while
// cancellation still propagates.
internal suspend fun cancelLoginChallenge(
    api: Api,
    csrf: MutableState<String>,
    verification: MutableState<LoginVerification?>
) {
    try {
        api.challengeAction("cancel", csrf.value)
    } catch (cancelled: CancellationException) {
        // Rethrown so the generic catch below never swallows coroutine cancellation.
        throw cancelled
    } catch (_: Exception) {
    } finally {
        // Runs after the rethrow as well, so a cancelled request still resets the session and
        // challenge state.
        api.clearSession()
        csrf.value = ""
        verification.value = null
    }
}
