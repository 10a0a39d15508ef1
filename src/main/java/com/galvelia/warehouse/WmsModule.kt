/*
 * Immutable entry pairing a title with a path; equality compares both.
 */
package com.galvelia.warehouse

data class WmsModule(val title: String, val path: String)
