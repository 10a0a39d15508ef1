package com.galvelia.warehouse

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The accent rule of wmsPalette and the JSON text helper that both call forms share. */
@RunWith(RobolectricTestRunner::class)
class PaletteRulesTest {
    private fun contrast(a: Color, b: Color): Float {
        val x = a.luminance(); val y = b.luminance()
        return (maxOf(x, y) + 0.05f) / (minOf(x, y) + 0.05f)
    }

    @Test
    fun accentIsBlendedUntilReadableOnEverySurface() {
        for (dark in listOf(false, true)) {
            val base = wmsPalette(dark)
            // Yellow on white and navy on the dark canvas are both unreadable as given.
            val palette = wmsPalette(dark, if (dark) 0xFF101830.toInt() else 0xFFFFEB3B.toInt())
            listOf(base.surface, base.canvas, base.control, palette.blue.copy(alpha = 0.12f).compositeOver(base.surface))
                .forEach { assertTrue("dark=$dark", contrast(palette.blue, it) >= 4.5f) }
            assertTrue(contrast(palette.blue, palette.onBlue) >= 4.5f || palette.onBlue == Color.White)
        }
        // A readable accent is kept as it is, and no accent keeps the base palette.
        assertEquals(Color(0xFF0B3D91), wmsPalette(false, 0xFF0B3D91.toInt()).blue)
        assertEquals(wmsPalette(false), wmsPalette(false, null))
    }

    @Test
    fun fieldTextReadsTheSameInBothCallForms() {
        val row = JSONObject("""{"name":"  箱 ","gone":null}""")
        assertEquals("箱", row.fieldText("name"))
        assertEquals("箱", fieldText(row, "name"))
        assertEquals("", fieldText(row, "gone"))
        assertEquals("", fieldText(null, "name"))
    }
}
