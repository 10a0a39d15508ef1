/*
 * Runs one suspending action at a time in the given scope and exposes busy and error as Compose
 * state. A call to run while busy is ignored. SessionExpired calls the expired callback instead of
 * setting error, and any other exception stores its message or a fallback text.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MasterJob internal constructor(
    private val scope: CoroutineScope,
    private val expired: () -> Unit,
) {
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun clearError() {
        error = null
    }

    fun run(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine ends instead of showing an error.
                throw error
            } catch (error: SessionExpired) {
                expired()
            } catch (error: Exception) {
                this@MasterJob.error = error.message ?: "操作失败，请重试"
            } finally {
                busy = false
            }
        }
    }
}
