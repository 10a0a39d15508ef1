/*
 * Composables that turn lists of JSON objects into card sections. Each row reads its values
 * straight from the JSON with fieldText, optLong and optString. Rows are laid out through the
 * shared card, divider and icon-tile helpers. In the warehouse list, tapping a row builds
 * StockFilters from that row's id and label and hands them to the caller's callback. The
 * recent-documents list only displays its data, and KpiCard is a plain titled value card. Shortcut
 * bundles a label, icon, tint and click action.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Warehouse
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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

// Warehouse overview section: lists each warehouse with its good and bad stock counts;
// tapping a warehouse opens its stock.
@Composable
fun WarehouseOverview(
    warehouses: List<JSONObject>,
    onViewStock: (StockFilters) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The subtitle counts every object passed in, so it matches the number of rows drawn
        // below.
        SectionTitle("仓库概况", "${formatQuantity(warehouses.size)} 个仓库")
        if (warehouses.isEmpty()) {
            WmsEmpty("暂无可查看的仓库")
        } else {
            // Zero card padding lets each row's own padding sit inside its clickable area, so the
            // tap target spans the full card width.
            WmsCard(contentPadding = PaddingValues(0.dp)) {
                Column {
                    warehouses.forEachIndexed { index, item ->
                        if (index > 0) {
                            WmsDivider(Modifier.padding(horizontal = 12.dp))
                        }
                        val warehouse = StockWarehouse(
                            id = item.fieldText("id"),
                            name = item.fieldText("name"),
                        )
                        // optLong yields 0 when the key is missing or cannot be read as a number.
                        // For {"good": 5}, the row shows good 5, bad 0 and total 5.
                        val good = item.optLong("good")
                        val bad = item.optLong("bad")
                        // The lambda is kept across recompositions until onViewStock or warehouse
                        // changes by equals, when a new one is built.
                        val onClick = remember(onViewStock, warehouse) {
                            {
                                onViewStock(
                                    StockFilters(
                                        warehouseId = warehouse.id,
                                        warehouseName = warehouse.label,
                                    ),
                                )
                            }
                        }
                        // clickable comes before padding, so the padded margin is part of the
                        // touch target, not a dead border.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(
                                    role = Role.Button,
                                    onClickLabel = "查看仓库库存",
                                    onClick = onClick,
                                )
                                .padding(horizontal = 12.dp, vertical = 11.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            IconTile(Icons.Outlined.Warehouse, Blue)
                            Column(
                                Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                            ) {
                                Text(warehouse.label, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Text("良品 ${formatQuantity(good)}", color = Muted, fontSize = 12.sp, lineHeight = 17.sp)
                                    Text("不良品 ${formatQuantity(bad)}", color = Muted, fontSize = 12.sp, lineHeight = 17.sp)
                                }
                            }
                            // The large figure is computed here as good + bad. For example, 120
                            // good and 3 bad display as 123.
                            Text(
                                formatQuantity(good + bad),
                                color = Ink,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The arrow is decorative: the row's onClickLabel already describes
                            // the action to accessibility services.
                            Icon(
                                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = Muted,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun RecentTransactions(transactions: List<JSONObject>) {
    // The subtitle promises four entries, but this function draws every item it receives, so the
    // caller must trim the list.
    SectionTitle("最近单据", "最新 4 条")
    if (transactions.isEmpty()) {
        WmsEmpty("最近暂无入库出库单据")
        // Returning early after the empty message keeps the card from being drawn with no rows.
        return
    }
    WmsCard(contentPadding = PaddingValues(0.dp)) {
        Column {
            transactions.forEachIndexed { index, transaction ->
                if (index > 0) {
                    WmsDivider(Modifier.padding(horizontal = 12.dp))
                }
                Row(
                    Modifier.padding(horizontal = 12.dp, vertical = 11.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the exact value "in" selects the inbound icon and emerald tint. Any
                    // other value, including empty, gets the outbound icon and blue.
                    val direction = transaction.fieldText("direction")
                    IconTile(
                        if (direction == "in") Icons.AutoMirrored.Outlined.Login else Icons.AutoMirrored.Outlined.Logout,
                        if (direction == "in") WmsEmerald else WmsBlue,
                    )
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                transaction.fieldText("document_no"),
                                color = WmsInk,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The draft badge depends on the mapped status text containing the
                            // draft word, not on the raw status value, so it follows
                            // documentTypeLabel-style mapping in documentStatusText.
                            if (documentStatusText(transaction.optString("status")).contains("草稿")) {
                                WmsBadge("草稿", WmsAmber, ControlHeightCompact)
                            }
                        }
                        Text(
                            "${documentTypeLabel(transaction.fieldText("type"), direction)} · ${transaction.fieldText("total_quantity")}",
                            color = WmsMuted,
                            fontSize = 12.sp,
                        )
                    }
                    // optString returns an empty string when occurred_at is absent, and formatDate
                    // receives that value.
                    Text(formatDate(transaction.optString("occurred_at")), color = WmsMuted, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
private fun KpiCard(
    title: String,
    value: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    color: Color = WmsBlue,
) {
    // The caller's modifier is applied to the card, so a parent can give it a weight or width.
    WmsCard(modifier, contentPadding = PaddingValues(15.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                IconTile(icon, color, 34.dp)
                Text(title, color = WmsMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp)
            }
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(value, color = WmsInk, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
                // The subtitle line is drawn only when non-null. An empty string still adds a
                // blank line and its 3.dp spacing.
                subtitle?.let { Text(it, color = WmsMuted, fontSize = 11.sp) }
            }
        }
    }
}

/**
 * Holds a label, an icon with its tint, and the action to run, so a caller can describe a tappable
 * entry as one value.
 */
private data class Shortcut(
    val title: String,
    val icon: ImageVector,
    val color: Color,
    val onClick: () -> Unit,
)
