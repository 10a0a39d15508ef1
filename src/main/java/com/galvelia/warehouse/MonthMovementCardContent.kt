package com.galvelia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Text

// Body of the monthly movement card: an icon tile with title and month text, the optional
// report link, and the inbound and outbound movement bars.
@Composable
internal fun MonthMovementCardContent(
    inbound: Long?,
    peak: Long,
    outbound: Long?,
    onOpen: (() -> Unit)?,
    month: Int,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Header: icon, title and month subtitle, plus the report link when one is given.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconTile(Icons.Outlined.Assessment, blue)
            // Weight 1f gives the title column all the width left after the icon tile and link,
            // which pushes the link to the row's end.
            Column(Modifier.weight(1f)) {
                Text("仓储月报", color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // The month is inserted unchecked, so 3 shows "3月出入库量" and a value such as 13
                // prints as given.
                Text("${month}月出入库量", color = muted, fontSize = 12.sp)
            }
            // With no handler, no link is drawn and the title column takes that width.
            if (onOpen != null) WmsDetailLink("查看报表", onOpen)
        }
        // Inbound and outbound bars, both scaled against the same peak.
        MovementBar("入库量", inbound, peak, good)
        MovementBar("出库量", outbound, peak, blue)
    }
}
