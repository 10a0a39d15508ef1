/*
 * Load state: still loading, ready with a value, or failed with a message.
 */
package com.galvelia.warehouse

sealed interface MasterLoad<out T> {
    data object Loading : MasterLoad<Nothing>
    data class Ready<T>(val value: T) : MasterLoad<T>
    data class Failure(val message: String) : MasterLoad<Nothing>
}
