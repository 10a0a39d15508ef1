/*
 * Builds a home-screen stock summary from one JSON object. A full-width card is driven by its
 * "stock" object, and a row of two equal-width tiles shows today's inbound and outbound counts
 * from its "today" object. Taps leave only through the callbacks: the stock block and its button
 * go to onViewStock or onRefresh, and each tile calls onViewRecords with its own record key.
 * Missing sub-objects are read as null instead of failing, so the layout still draws when the
 * payload is partial.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material.icons.outlined.Outbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton

@Composable
internal fun HomeStockSummary(
    data: JSONObject,
    onViewStock: () -> Unit,
    onViewRecords: (String) -> Unit,
    canRefresh: Boolean,
    onRefresh: () -> Unit,
) {
    // optJSONObject yields null when the key is absent or not an object, so both values are
    // nullable, and the tiles turn a null today into an empty count string.
    val stock = data.optJSONObject("stock")
    val today = data.optJSONObject("today")
    // Light blue tint blended onto the surface colour for the stock card background
    val heroTint = blue.copy(alpha = 0.1f).compositeOver(surface)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            cornerRadius = 20.dp,
            insideMargin = PaddingValues(0.dp),
        ) {
            // The stock total and SKU count the dashboard sends.
            HomeStockSummaryContent(heroTint, stock, canRefresh, onViewStock, onRefresh)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both tiles take weight(1f), so they split the row's width equally after the 8 dp
            // gap.
            HomeMovementTile(
                label = "今日入库",
                value = today?.let { fieldText(it, "entry") } ?: "",
                icon = Icons.Outlined.MoveToInbox,
                accent = good,
                modifier = Modifier.weight(1f),
                onClick = remember(onViewRecords) { { onViewRecords("entry") } },
            )
            HomeMovementTile(
                label = "今日出库",
                value = today?.let { fieldText(it, "exit") } ?: "",
                icon = Icons.Outlined.Outbox,
                accent = blue,
                modifier = Modifier.weight(1f),
                onClick = remember(onViewRecords) { { onViewRecords("exits") } },
            )
        }
    }
}

/**
 * Draws one tappable count tile: a small accent-tinted icon beside the label, the value with a
 * fixed unit suffix, and a hint line. The whole card is the click target.
 */
@Composable
private fun HomeMovementCountTile(
    label: String,
    value: String,
    icon: ImageVector,
    accent: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Card(
        modifier = modifier.clickable(onClick = onClick),
        cornerRadius = WmsCardRadius,
        insideMargin = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = accent,
                    modifier = Modifier.size(12.dp),
                )
                Spacer(Modifier.width(4.dp))
                Text(label, fontSize = 9.5.sp, color = textSecondary, fontWeight = FontWeight.Medium)
            }
            // The unit suffix is appended here, so an empty value still shows the suffix on its
            // own. maxLines = 1 keeps a long count from making this tile taller than its
            // neighbour.
            Text(
                "$value 条",
                fontSize = 15.sp,
                color = textPrimary,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
            )
            Text(
                "点查流水",
                fontSize = 9.sp,
                color = textTertiary,
            )
        }
    }
}

/**
 * Fills the stock card with a tinted, clickable block. Its header button, large quantity and
 * descriptor line all read from the nullable stock object.
 */
@Composable
private fun ColumnScope.stockCardContent(heroTint: Color, onViewStock: () -> Unit, stock: org.json.JSONObject?, canRefresh: Boolean, onRefresh: () -> Unit) {
    // Modifier order matters: background and clickable come before padding, so the tint and the
    // touch area both cover the padded margin as well as the text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(heroTint)
            .clickable(onClick = onViewStock)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "库存数量（件）",
                fontSize = 11.sp,
                color = textSecondary,
                fontWeight = FontWeight.Medium,
            )
            Spacer(modifier = Modifier.weight(1f))
            // The label reflects whether stock has loaded. With no stock object it offers to read
            // stock; otherwise it offers to refresh it.
            TextButton(
                text = if (stock != null) "刷新库存" else "读取库存",
                onClick = {
                    if (canRefresh) {
                        onRefresh()
                    } else {
                        onViewStock()
                    }
                },
            )
        }
        // The raw "qty" text goes through formatQty before display, and maxLines = 1 stops the 34
        // sp number from wrapping.
        Text(
            formatQty(fieldText(stock, "qty")),
            fontSize = 34.sp,
            color = textPrimary,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            modifier = Modifier.padding(top = 2.dp),
        )
        // Blank fields fall back to fixed defaults, so the descriptor line always has three parts.
        // For example, a blank material, scale "300*300" and grade "B" give "琥珀 · 300*300 · 品B".
        val material = fieldText(stock, "material").takeIf { it.isNotBlank() } ?: "琥珀"
        val scale = fieldText(stock, "scale").ifBlank { "500*500" }
        val grade = fieldText(stock, "quality_grade").takeIf { it.isNotBlank() } ?: "A"
        Text(
            "$material · $scale · 品$grade",
            fontSize = 10.5.sp,
            color = textSecondary,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
