/*
 * Launches account operations in the given scope and exposes them as Compose state; error and
 * notice are cleared each time a run starts.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AccountTask(private val scope: CoroutineScope) {
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf("")
    var notice by mutableStateOf("")

    // Runs one operation at a time; an expired session goes to onExpired, other failures to error.
    fun run(onExpired: () -> Unit, operation: suspend () -> Unit) {
        // A second call while one is still running is dropped, not queued.
        if (busy) return
        busy = true
        error = ""
        notice = ""
        scope.launch {
            try {
                operation()
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling the scope is not reported as an error.
                throw cancelled
            } catch (_: SessionExpired) {
                onExpired()
            } catch (failure: Exception) {
                // A missing or blank message falls back to a generic retry prompt.
                error = failure.message?.takeIf(String::isNotBlank) ?: "操作失败，请重试。"
            } finally {
                busy = false
            }
        }
    }
}
