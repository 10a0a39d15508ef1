/*
 * Renders two warehouse movement cards: a tappable home tile showing one labelled figure, and a
 * monthly card that reads entry and exit counts from an overview JSON object and hands them, with
 * a shared peak, to MonthMovementCardContent.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

/**
 * The whole tile acts as one button, and value is passed through reportNumber before it is shown.
 */
@Composable
internal fun HomeMovementTile(
    label: String,
    value: String,
    icon: ImageVector,
    accent: Color,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Zero card padding plus padding applied after clickable makes the tap target and its feedback
    // cover the entire card, margins included.
    WmsCard(modifier, contentPadding = PaddingValues(0.dp)) {
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = onClick)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, modifier = Modifier.size(16.dp), tint = accent)
                // weight(1f) takes the spare width so the arrow sits at the row's end; both icons
                // pass null descriptions, leaving the label as the spoken text.
                Text(label, modifier = Modifier.weight(1f), color = muted, fontSize = 13.sp)
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    null,
                    modifier = Modifier.size(15.dp),
                    tint = muted
                )
            }
            Text(
                reportNumber(value),
                color = ink,
                fontSize = 23.sp,
                fontWeight = FontWeight.SemiBold,
                style = wmsQuantityStyle,
                lineHeight = 28.sp
            )
        }
    }
}

@Composable
fun MonthMovementCard(overview: JSONObject, month: Int, onOpen: (() -> Unit)? = null) {
    val monthly = overview.optJSONObject("month")
    // A missing month object, a missing field or non-numeric text leaves the count null instead of
    // 0; only peak substitutes 0.
    val inbound = monthly?.fieldText("entry")?.toLongOrNull()
    val outbound = monthly?.fieldText("exit")?.toLongOrNull()
    // peak is the larger count but never below 1: entry 40 and exit null give 40, while both
    // missing or zero give 1.
    val peak = maxOf(inbound ?: 0L, outbound ?: 0L, 1L)

    WmsCard {
        MonthMovementCardContent(
            inbound = inbound,
            outbound = outbound,
            month = month,
            peak = peak,
            onOpen = onOpen
        )
    }
}
