/*
 * Renders the home stock summary card from an optional JSON stock object. It reads the "total" and
 * "sku" fields, formats each with reportNumber and lays them out under a header with a refresh
 * button. Tapping anywhere on the card calls onViewStock. Refreshing goes through onRefresh, gated
 * by canRefresh.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Warehouse
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

/**
 * Content of the home stock summary card: a tappable block with the total stock figure,
 * the SKU count and a refresh button.
 */
@Composable
internal fun HomeStockSummaryContent(
    heroTint: Color,
    stock: JSONObject?,
    canRefresh: Boolean,
    onViewStock: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Clickable sits on the outer Column, so the whole card is one tap target for onViewStock. The
    // gradient runs from heroTint on the left to surface on the right.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(heroTint, surface)))
            .clickable(onClickLabel = "查看库存", role = Role.Button, onClick = onViewStock),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 4.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            IconTile(Icons.Outlined.Warehouse, blue, 30.dp, 18.dp)
            // Weight 1f lets the label take the leftover width, which pushes the refresh button to
            // the row's end.
            Text(
                "库存总量",
                modifier = Modifier.weight(1f),
                color = muted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            WmsRefreshButton("刷新首页", canRefresh, onRefresh)
        }
        // A null stock object becomes an empty string through orEmpty before reaching
        // reportNumber, so the shown figure then depends on how reportNumber treats empty input.
        Text(
            reportNumber(stock?.fieldText("total").orEmpty()),
            modifier = Modifier.padding(horizontal = 16.dp),
            color = ink,
            fontSize = 36.sp,
            fontWeight = FontWeight.Bold,
            style = wmsQuantityStyle,
            lineHeight = 42.sp,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 6.dp, end = 14.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The SKU count follows the same null-to-empty path as the total. Weight 1f keeps the
            // "查看库存" link and arrow at the row's end.
            Text(
                "${reportNumber(stock?.fieldText("sku").orEmpty())} 个有货品项",
                modifier = Modifier.weight(1f),
                color = muted,
                fontSize = 13.sp,
            )
            Text("查看库存", color = blue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The arrow has no content description because the adjacent text already states the
            // action.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = blue)
        }
    }
}
