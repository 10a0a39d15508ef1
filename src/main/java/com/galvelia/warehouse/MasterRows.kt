/*
 * Builds small Compose pieces for master-data screens: a labelled text field with an optional
 * action button, a fixed-width label and value line, a message card and a tappable list row. Each
 * one wraps its content in the shared WmsCard, WmsInput and WmsButton components and uses the
 * colors muted, ink, danger and blue. No state is kept here; every value and callback comes from
 * the caller.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Text

@Composable
private fun MasterTextInput(label: String, value: String, onChange: (String) -> Unit, action: String? = null, onAction: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    androidx.compose.foundation.layout.Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = muted, fontSize = 13.sp)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Weight 1f lets the field fill whatever width the button leaves.
            WmsInput(value = value, onValueChange = onChange, label = null, modifier = Modifier.weight(1f))
            // The button appears only when both the text and the callback are given; passing just
            // one of them shows no button.
            if (action != null && onAction != null) {
                WmsButton(action, variant = WmsButtonVariant.Primary, onClick = onAction)
            }
        }
    }
}

@Composable
private fun InfoLine(label: String, value: String?) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A fixed 78dp label width lines up the values of stacked InfoLines in one column.
        Text(label, color = muted, fontSize = 13.sp, modifier = Modifier.width(78.dp))
        // softWrap false with Ellipsis keeps each value on a single line and cuts long text short.
        Text(value.clean("-"), color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, softWrap = false, modifier = Modifier.weight(1f))
    }
}

@Composable
fun MasterMessage(message: String, error: Boolean = false) {
    WmsCard {
        // Error messages use the danger color; all others use muted.
        Text(message, color = if (error) danger else muted, fontSize = 14.sp)
    }
}

@Composable
fun MasterRow(title: String, subtitle: String, meta: String? = null, onClick: () -> Unit) {
    // The whole card is the click target, and Role.Button marks it as a button for accessibility
    // services.
    WmsCard(
        modifier = Modifier.clickable(role = Role.Button, onClick = onClick),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 13.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Weight 1f on the text column pushes the chevron to the right edge.
            androidx.compose.foundation.layout.Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    title,
                    color = ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // A blank subtitle is left out, so no empty gap appears.
                if (subtitle.isNotBlank()) {
                    Text(
                        subtitle,
                        color = muted,
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
                if (!meta.isNullOrBlank()) {
                    Text(
                        meta,
                        color = blue,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
            // The chevron has no content description because the card's button role already covers
            // the action.
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = muted)
        }
    }
}

