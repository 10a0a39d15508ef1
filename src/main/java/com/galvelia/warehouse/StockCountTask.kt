package com.galvelia.warehouse

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs one stock count command at a time and exposes its progress and error state.
 * [onExpired] is called when the command fails because the session has expired.
 */
class StockCountTask(
    private val scope: CoroutineScope,
    private val onExpired: () -> Unit,
) {
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf("")
        private set

    fun clearError() {
        error = ""
    }

    fun run(action: suspend () -> Unit) {
        // Calls made while a command is running are dropped, not queued. busy is set before
        // launch, so a second tap is rejected at once.
        if (busy) return
        busy = true
        clearError()
        scope.launch {
            try {
                action()
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops and it never shows up as
                // an error message.
                throw cancelled
            } catch (_: SessionExpired) {
                onExpired()
            } catch (failure: Exception) {
                error = failure.message ?: "盘点操作失败，请重试"
            } finally {
                // Runs after success, failure, expiry and cancellation alike, so busy is always
                // reset.
                busy = false
            }
        }
    }
}
