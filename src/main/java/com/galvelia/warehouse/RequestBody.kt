/*
 * Pairs a content type with a callback that streams the body.
 */
package com.galvelia.warehouse

import java.io.OutputStream

internal data class RequestBody(val contentType: String, val write: (OutputStream) -> Unit)
