/*
 * Compose building blocks for a warehouse workbench screen that turn `JSONObject` records into
 * cards, rows and bars. Each composable reads fields by key through the `text`, `int` and `double`
 * accessors, and often falls back to a second key when the first is blank. Data only flows down
 * from the parameters. The one piece of local state is the expand flag in the stock alert card.
 * Navigation leaves this code only through the `onTabChange` and `onClick` lambdas that callers
 * pass in.
 */
package com.galvelia.warehouse

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

/**
 * Shows a label, the formatted value (or an em dash when null) and a 6dp track filled by value
 * divided by peak. For example, value 30 with peak 120 fills a quarter of the width. The caller
 * should pass a peak at least as large as value, so the fraction stays within the 0 to 1 range
 * that `fillMaxWidth` accepts.
 */
@Composable
internal fun MovementBar(label: String, value: Long?, peak: Long, color: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(label, color = muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text(value?.let(::formatQuantity) ?: "—", color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        // The grey track is always drawn, so rows with a null or non-positive value still line up
        // with the others and show an empty bar.
        Box(
            Modifier.fillMaxWidth().height(6.dp).background(control, CircleShape)
        ) {
            // Filled share of the track relative to the largest value
            if (value != null && value > 0L) {
                Box(
                    Modifier.fillMaxWidth((value.toDouble() / peak).toFloat()).height(6.dp)
                        .background(color, CircleShape)
                )
            }
        }
    }
}

/**
 * Lists stock alerts under a header with a danger badge, shows three rows at first and lets the
 * user expand to see the whole list.
 */
@Composable
private fun StockAlertsCard(alerts: List<JSONObject>, total: Int) {
    // Held with `remember`, so the expanded choice survives recomposition but resets to collapsed
    // when the card leaves the composition.
    val expanded = remember { mutableStateOf(false) }
    // Zero card padding lets the header, each alert row and the toggle row set their own 14dp
    // insets, so the full-width dividers reach the card edges.
    WmsCard(padding = PaddingValues(0.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(14.dp).animateContentSize(tween(220)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            WmsIcon("alert", color = danger, size = 16.dp)
            Text("库存预警", color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // `total` comes in separately from `alerts.size`, so the badge can report more alerts
            // than the list actually holds.
            WmsBadge("$total 条", tone = WmsTone.Danger)
        }
        // With five alerts, the collapsed view renders the first three and the toggle row appears;
        // expanding renders all five.
        val shown = if (expanded.value) alerts else alerts.take(3)
        shown.forEach { item ->
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp).padding(vertical = 9.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Prefers the full goods name and falls back to the short name when the full
                    // one is blank.
                    Text(item.text("goodsFullName").ifBlank { item.text("goodsName") }, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    WmsBadge(item.text("alarmType"), tone = WmsTone.Danger)
                }
                // Missing quantities count as zero. The `BigDecimal` round trip drops the trailing
                // zeros of the double: 100.0 becomes 1E+2 after stripping, and `toPlainString`
                // prints it as "100", while 12.5 stays "12.5".
                Text("库存 ${(item.double("stockQuantity") ?: 0.0).toBigDecimal().stripTrailingZeros().toPlainString()} / 阈值 ${(item.double("thresholdQuantity") ?: 0.0).toBigDecimal().stripTrailingZeros().toPlainString()}", color = muted, fontSize = 11.sp)
                // Location shows the circle name, or the region name when that is blank.
                Text("库位：${item.text("goodsCircleName").ifBlank { item.text("goodsRegionName") }}", color = faint, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Unlike the records card, a divider follows every alert row, including the last one
            // before the toggle.
            WmsDivider()
        }
        // The toggle only appears for more than three alerts, because with three or fewer the
        // collapsed view already shows them all.
        if (alerts.size > 3) {
            Row(
                Modifier.fillMaxWidth().clickable { expanded.value = !expanded.value }.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Icon and label both read the same flag, so they flip together with each click.
                WmsIcon(if (expanded.value) "chevron-up" else "chevron-down", size = 16.dp)
                Text(if (expanded.value) "收起" else "展开更多", color = brand, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * Stacks three counter rows (pending inbound, total SKU, pending outbound), each fed by one
 * integer from `workCounts`, with dividers between them.
 */
@Composable
private fun InboundOutboundDiagram(workCounts: JSONObject) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        DiagramRow(icon = "inbound", color = success, title = "入库", sub = "待入库", value = workCounts.int("pendingInCount").toString(), action = "扫码入库 →", onClick = {})
        WmsDivider()
        DiagramRow(icon = "inventory-goods", color = info, title = "库存", sub = "总 SKU", value = workCounts.int("totalSkuCount").toString(), action = "查看库存 →", onClick = {})
        WmsDivider()
        DiagramRow(icon = "outbound", color = brand, title = "出库", sub = "待出库", value = workCounts.int("pendingOutCount").toString(), action = "扫码出库 →", onClick = {})
    }
}

/**
 * Renders a tinted icon tile, then the title, value and sub-label stacked, and a clickable action
 * link at the far end. The tile background uses the row colour at 8% alpha behind the full-colour
 * icon.
 */
@Composable
private fun DiagramRow(icon: String, color: Color, title: String, sub: String, value: String, action: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.size(30.dp).clip(RoundedCornerShape(8.dp)).background(color.copy(alpha = 0.08f)), contentAlignment = Alignment.Center) { WmsIcon(icon, color = color, size = 15.dp) }
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, color = faint, fontSize = 11.sp)
                Text(value, color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(sub, color = faint, fontSize = 11.sp)
            }
            Spacer(Modifier)
        }
        // A weighted spacer takes the leftover width, which pushes the action link to the right
        // edge whatever the value's width.
        Spacer(Modifier.weight(1f))
        Row(Modifier.clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(action, color = ink, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            WmsIcon("arrow-right", size = 12.dp)
        }
    }
}

/**
 * Two cards: a one-line notice and a one-line stock alert summary.
 */
@Composable
private fun NoticeReminder(notices: List<JSONObject>, alertTotal: Int, alertItems: List<JSONObject>) {
    // Only the first notice is used. An empty list or a missing content gives an empty string,
    // which the `ifBlank` below replaces with the no-notice text.
    val noticeText = notices.firstOrNull()?.text("content").orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        WmsCard {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                WmsIcon("dashboard", color = info, size = 15.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("仓库作业公告", color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(noticeText.ifBlank { "暂无公告" }, color = muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        WmsCard(Modifier.clickable { }) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                WmsIcon("alert", color = danger, size = 15.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("库存预警", color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // The summary names at most three alerts and uses a generic label for blank
                    // names. A total of 7 with names A, B and a blank one reads "7 条预警 · A / B /
                    // 商品".
                    Text("${alertTotal} 条预警 · ${alertItems.take(3).joinToString(" / ") { it.text("goodsName").ifBlank { "商品" } }}", color = muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Text("查看", color = faint, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Lists recent movement records, or an empty state. The header action sends "records" to
 * `onTabChange`.
 */
@Composable
private fun RecentRecordsCard(records: List<JSONObject>, onTabChange: (String) -> Unit) {
    WmsCard(title = "最近记录", action = "全部", onAction = { onTabChange("records") }) {
        if (records.isEmpty()) WmsEmptyState(title = "暂无记录", description = "入库和出库记录会显示在这里", modifier = Modifier.padding(horizontal = 16.dp))
        else records.forEachIndexed { index, item ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A type containing "入" gets the success tone; every other type, including a blank
                // one, gets the danger tone.
                WmsBadge(item.text("typeName").ifBlank { item.text("type") }, tone = if (item.text("type").contains("入")) WmsTone.Success else WmsTone.Danger)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(item.text("goodsName").ifBlank { item.text("goodsFullName") }, color = ink, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${item.text("latestOperator")} · ${item.int("doneUnits")} 件", color = faint, fontSize = 11.sp)
                }
                Text("${item.int("plannedUnits")} PCS", color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Status "0" shows the completed label plus a completion badge. Any other
                    // status shows `statusName`, or the pending-inbound text when that is blank.
                    Text(if (item.text("status") == "0") "已完成" else item.text("statusName").ifBlank { "待入库" }, color = success, fontSize = 12.sp)
                    if (item.text("status") == "0") WmsBadge("完成", tone = WmsTone.Success)
                }
            }
            // Dividers go only between rows, never after the last one.
            if (index != records.lastIndex) WmsDivider()
        }
    }
}

/**
 * Shows a document list in a padded card, with a non-blank `message` rendered as an empty state
 * above any rows.
 */
@Composable
private fun WmsList(items: List<JSONObject>, message: String) {
    WmsCard(modifier = Modifier.padding(horizontal = 16.dp)) {
        // This check is separate from the item check, so a message and items can appear together.
        if (message.isNotBlank()) WmsEmptyState(message)
        // Leaves only the card's content lambda, not `WmsList`, when there are no rows to draw.
        if (items.isEmpty()) return@WmsCard
        items.forEachIndexed { index, item ->
            WmsListRow(title = item.text("goodsName").ifBlank { item.text("goodsFullName").ifBlank { item.text("submitNo") } }, description = listOf(item.text("submitNo"), item.text("goodsCode"), item.text("goodsRegionName")).filter { it.isNotBlank() }.joinToString(" · "), leadingIcon = "document", trailing = { WmsBadge(item.text("statusName").ifBlank { item.text("typeName").ifBlank { "单据" } }, tone = WmsTone.Secondary) })
            if (index != items.lastIndex) WmsDivider()
        }
    }
}
