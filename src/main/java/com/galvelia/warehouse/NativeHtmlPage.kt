/*
 * Holds HTML text together with its URI; as a data class, equality compares both.
 */
package com.galvelia.warehouse

import java.net.URI

data class NativeHtmlPage(val url: URI, val html: String)
