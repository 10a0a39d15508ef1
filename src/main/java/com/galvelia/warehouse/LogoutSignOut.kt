/*
 * Calls the API logout, then always runs onSignedOut, even when logout throws an ordinary
 * exception.
 */
package com.galvelia.warehouse

import java.util.concurrent.CancellationException

internal class LogoutSignOut(
    private val api: Api,
    private val onSignedOut: () -> Unit
) {
    suspend operator fun invoke() {
        try {
            api.logout()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Errors from logout are ignored; onSignedOut still runs.
        } finally {
            onSignedOut()
        }
    }
}
