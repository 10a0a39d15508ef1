/*
 * Holds the warehouse screens' colour set and maps many alternate names onto the same colours and
 * layout values. The colour aliases are composable getters, readable only during composition; the
 * last three aliases are plain values.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver

/**
 * As a data class, two palettes with equal colours compare equal.
 */
data class WmsPalette(
  val blue: Color,
  val onBlue: Color,
  val ink: Color,
  val muted: Color,
  val inactiveTab: Color,
  val canvas: Color,
  val surface: Color,
  val control: Color,
  val line: Color,
  val good: Color,
  val warning: Color,
  val danger: Color,
  val violet: Color,
) {
  /**
   * Recomputed on each read: blue at 12% opacity is blended onto surface, giving an opaque tint
   * that follows the palette's surface.
   */
  val selected: Color get() = blue.copy(alpha = 0.12f).compositeOver(surface)
}

// Other names the screens use for the palette colours and layout values of WmsUi.kt.
val ink: Color @Composable get() = Ink
val muted: Color @Composable get() = Muted
val blue: Color @Composable get() = Blue
val onBlue: Color @Composable get() = OnBlue
val danger: Color @Composable get() = Danger
val good: Color @Composable get() = Good
val warning: Color @Composable get() = Warning
val surface: Color @Composable get() = Surface
val canvas: Color @Composable get() = Canvas
val control: Color @Composable get() = Control
val line: Color @Composable get() = Line
val inactiveTab: Color @Composable get() = InactiveTab
/**
 * faint, textTertiary and inactiveTab all resolve to InactiveTab.
 */
val faint: Color @Composable get() = InactiveTab
val textPrimary: Color @Composable get() = Ink
val textSecondary: Color @Composable get() = Muted
val textTertiary: Color @Composable get() = InactiveTab
val brand: Color @Composable get() = Blue
val success: Color @Composable get() = Good
/**
 * Only info reads LocalWmsPalette directly here, taking the violet field of the palette provided
 * to the current composition.
 */
val info: Color @Composable get() = LocalWmsPalette.current.violet
val WmsBlue: Color @Composable get() = Blue
val WmsBlueDark: Color @Composable get() = Blue
val WmsInk: Color @Composable get() = Ink
val WmsMuted: Color @Composable get() = Muted
val WmsEmerald: Color @Composable get() = Good
val WmsAmber: Color @Composable get() = Warning
val NativeCrimson: Color @Composable get() = Danger
val wmsTabTopPadding = WmsTabTopPadding
val wmsCardRadius = WmsCardRadius
val wmsQuantityStyle = WmsQuantityStyle

