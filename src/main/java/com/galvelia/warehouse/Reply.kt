/*
 * Pairs a response URI and its HTTP status with raw bytes, decoded as UTF-8 text.
 */
package com.galvelia.warehouse

import java.net.URI

internal class Reply(val target: URI, val bytes: ByteArray, val status: Int) {
    fun text() = String(bytes, Charsets.UTF_8)
}
