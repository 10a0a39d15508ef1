/*
 * Records one attachment's position, its raw parsed value and its candidate fetch paths.
 */
package com.galvelia.warehouse

internal data class ProgressAttachment(val index: Int, val raw: Any, val paths: List<String>)
