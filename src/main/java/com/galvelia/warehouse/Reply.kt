/*
 * Pairs a response URI with raw bytes, decoded as UTF-8 text.
 */
package com.galvelia.warehouse

import java.net.URI

internal class Reply(val target: URI, val bytes: ByteArray) {
    fun text() = String(bytes, Charsets.UTF_8)
}
