/*
 * Renders one inventory alert rule as three lines, all read from the row's JSON fields. The first
 * line is the product label with an enabled or disabled badge. The second is the warehouse and
 * delivery type, and the third is the minimum and maximum stock limits.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

@Composable
internal fun InventoryAlertRowContent(row: JSONObject) {
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                fieldText(row, "product_label"),
                modifier = Modifier.weight(1f),
                color = ink,
                fontWeight = FontWeight.Bold
            )
            // A rule counts as enabled only when is_enabled is exactly 1. optInt returns 0 for a
            // missing or non-numeric field, so such rows show as disabled in the muted colour.
            Text(
                if (row.optInt("is_enabled") == 1) "已启用" else "已停用",
                color = if (row.optInt("is_enabled") == 1) good else muted,
                fontSize = 12.sp
            )
        }
        Text(
            "${fieldText(row, "warehouse_label")} · ${fieldText(row, "delivery_type_label")}",
            color = muted,
            fontSize = 13.sp
        )
        // A blank limit shows a dash, so a rule with only a maximum reads with a dash for its
        // minimum.
        Text(
            "下限 ${fieldText(row, "min_stock").ifBlank { "—" }}   上限 ${fieldText(row, "max_stock").ifBlank { "—" }}",
            color = ink,
            fontSize = 13.sp
        )
    }
}
