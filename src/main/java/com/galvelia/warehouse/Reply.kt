/*
 * Pairs a response URI and its HTTP status with raw bytes, decoded as UTF-8 text.
 */
package com.galvelia.warehouse

import java.net.URI

internal class Reply(val target: URI, val bytes: ByteArray, val status: Int = 200) {
    constructor(status: Int, target: String, bytes: ByteArray) : this(URI(target), bytes, status)

    fun text() = String(bytes, Charsets.UTF_8)
}
