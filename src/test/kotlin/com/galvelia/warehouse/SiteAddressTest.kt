/*
 * Checks three plain functions on addresses, with no Android runtime or network: sameSite,
 * safePath and nativeUrl.
 */
package com.galvelia.warehouse

import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The site-address rules every request passes through (ApiRequests.kt). */
class SiteAddressTest {
    private val base = URI("https://wms.example/vuexy/")

    @Test
    fun sameSiteKeepsRequestsUnderTheSignedInDirectory() {
        // Host case and an explicit port 443 still count as the same site. A change of scheme,
        // port, host or path directory does not, and neither does adding user info or a fragment.
        assertTrue(sameSite(base, URI("https://WMS.example/vuexy/entry/entry.php?id=3")))
        assertTrue(sameSite(base, URI("https://wms.example:443/vuexy/x.php")))
        assertFalse(sameSite(base, URI("http://wms.example/vuexy/x.php")))
        assertFalse(sameSite(base, URI("https://wms.example:8443/vuexy/x.php")))
        assertFalse(sameSite(base, URI("https://other.example/vuexy/x.php")))
        assertFalse(sameSite(base, URI("https://user@wms.example/vuexy/x.php")))
        assertFalse(sameSite(base, URI("https://wms.example/vuexy/x.php#top")))
        assertFalse(sameSite(base, URI("https://wms.example/admin/x.php")))
    }

    @Test
    fun safePathRejectsTraversalAndEncodedSeparators() {
        assertTrue(safePath(URI("https://wms.example/vuexy/a/b.php")))
        // Only the path is judged. A dot-dot segment, an encoded slash, a doubly encoded backslash
        // and a semicolon are each refused.
        assertFalse(safePath(URI("https://wms.example/vuexy/../etc")))
        assertFalse(safePath(URI("https://wms.example/vuexy/a%2Fb")))
        assertFalse(safePath(URI("https://wms.example/vuexy/a%255c")))
        assertFalse(safePath(URI("https://wms.example/vuexy/a;b")))
    }

    @Test
    fun nativeUrlAppendsFormEncodedParameters() {
        assertEquals("a.php", nativeUrl("a.php", emptyMap()))
        // Parameters are form-encoded in map order, with a space as + and non-ASCII as UTF-8
        // percent escapes. They are joined with & when the path already has a query.
        assertEquals("a.php?q=x+y&n=%E4%B8%80", nativeUrl("a.php", linkedMapOf("q" to "x y", "n" to "一")))
        assertEquals("a.php?id=1&page=2", nativeUrl("a.php?id=1", mapOf("page" to "2")))
    }
}
