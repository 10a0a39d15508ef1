/*
 * Holds an attachment bitmap and a page count that defaults to one.
 */
package com.galvelia.warehouse

import android.graphics.Bitmap

internal data class AttachmentImage(val bitmap: Bitmap, val pages: Int = 1)
