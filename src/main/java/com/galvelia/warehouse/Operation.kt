/*
 * Holds an operation's title, path and icon, and maps its private accent kind to a colour that is
 * only resolved when read during composition.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class Operation(
    val title: String,
    val path: String,
    val icon: ImageVector,
    private val accentKind: OperationAccent,
) {
    /**
     * The getter is composable, so it can only be read inside composition; Transfer takes its
     * violet from LocalWmsPalette.
     */
    val accent: Color
        @Composable
        get() = when (accentKind) {
            OperationAccent.Inbound -> warning
            OperationAccent.Outbound -> blue
            OperationAccent.Transfer -> LocalWmsPalette.current.violet
            OperationAccent.Count -> good
        }
}
