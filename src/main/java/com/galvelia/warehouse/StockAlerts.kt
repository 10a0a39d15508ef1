/*
 * Renders a collapsible stock alert card from a list of JSON alert objects and a total count.
 * StockAlerts owns the expanded flag and passes it to StockAlertsContent. That function flips the
 * flag when the header is tapped and reads it to decide whether to draw the alert rows and the
 * truncation note. The header always shows total, while the rows show only the alerts passed in,
 * which may be fewer.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

// Stock alert card: collapsed whenever it enters composition.
@Composable
internal fun StockAlerts(alerts: List<JSONObject>, total: Int) {
    // Remembered without a key and not saveable, so the flag survives recomposition but returns to
    // false after the card leaves composition or the activity is recreated.
    val expanded = remember { mutableStateOf(false) }
    // Zero card padding lets the clickable header span the full card width; the header and each
    // row supply their own 12 dp horizontal padding instead.
    WmsCard(contentPadding = PaddingValues(0.dp)) { StockAlertsContent(alerts, total, expanded) }
}

// Body of the stock alert card: a header row that toggles the expanded state and,
// when expanded, the list of alerts.
@Composable
private fun StockAlertsContent(alerts: List<JSONObject>, total: Int, expanded: MutableState<Boolean>) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button) { expanded.value = !expanded.value }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconTile(Icons.Outlined.WarningAmber, warning)
            // The weight lets the title absorb spare width, pushing the count and chevron to the
            // row's end.
            Text("库存预警", modifier = Modifier.weight(1f), color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text("${formatQuantity(total)} 条", color = warning, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Icon(
                if (expanded.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                if (expanded.value) "收起库存预警" else "展开库存预警",
                tint = muted
            )
        }
        if (expanded.value) {
            alerts.forEach { alert ->
                WmsDivider(Modifier.padding(horizontal = 12.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        // Falls back to the product name when the alert has no product code
                        Text(fieldText(alert, "product_code").ifBlank { fieldText(alert, "product_name") }, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        Text(fieldText(alert, "warehouse_name"), color = muted, fontSize = 12.sp)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // Any kind other than exactly "low", including a missing one, is labelled
                        // as above the upper limit.
                        Text(if (fieldText(alert, "kind") == "low") "低于下限" else "高于上限", color = warning, fontSize = 12.sp)
                        // optLong yields 0 when the "qty" key is absent.
                        Text("库存 ${formatQuantity(alert.optLong("qty"))}", color = ink, fontSize = 12.sp)
                    }
                }
            }
        }
        // With total 25 and 10 alerts, this shows the note for the first 10; when total equals the
        // list size, no note appears.
        if (expanded.value && total > alerts.size) {
            Text("显示前 ${alerts.size} 条预警", modifier = Modifier.padding(12.dp), color = muted, fontSize = 12.sp)
        }
    }
}
