package com.galvelia.warehouse

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver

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
   * Blends 12% blue over surface into an opaque color, recomputed on every read.
   */
  val selected: Color get() = blue.copy(alpha = 0.12f).compositeOver(surface)
}
