/*
 * Renders a list of transactions as cards inside a lazy list. txListContentBody adds one
 * TxListCard for each visible row and reads the catalogue state, so the cards recompose when it
 * changes. Each card reads its fields from the row's JSONObject through fieldText and shows a dash
 * for key values that are blank. It uses the catalogue to find the product name, and the kind
 * decides the source field and whether a target warehouse appears. Tapping a card calls onOpen
 * with the row's id and label.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

// Draws one transaction as a tappable list card with its product, quantity, source,
// identifiers and note.
@Composable
private fun TxListCard(
    kind: TxKind,
    row: JSONObject,
    catalog: TxCatalog,
    onOpen: () -> Unit
) {
    // The click modifier goes on the whole card, so a tap anywhere in it, including the arrow
    // icon, opens the transaction.
    WmsCard(modifier = Modifier.clickable(onClick = onOpen)) {
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f lets the code fill the leftover width, which keeps the quantity and
                // the arrow pinned to the right edge.
                Text(
                    text = row.fieldText("product_code").ifBlank { "—" },
                    color = ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = row.fieldText("quantity").ifBlank { "—" },
                    color = blue,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(18.dp), tint = muted)
            }
            // The product-name line is skipped entirely when the catalogue lookup gives a blank
            // string, so the layout leaves no empty gap.
            txProductName(row, catalog).takeIf { it.isNotBlank() }?.let {
                Text(it, color = muted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The source field name depends on the kind. For a transfer from A with a blank
                // target, this shows "A → —".
                val source = row.fieldText(kind.sourceNameKey).ifBlank { "—" }
                val route = if (kind.isTransfer) {
                    source + " → " + row.fieldText("target_warehouse_name").ifBlank { "—" }
                } else {
                    source
                }
                Text(
                    route,
                    color = ink,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f)
                )
                // The type tag sits after the weighted route text, so it stays at the right edge
                // of the row.
                TxTypeTag(row.fieldText("delivery_type"))
            }
            WmsDivider()
            // Blank parts are dropped before joining. The id part always keeps its "#" prefix, so
            // it is never dropped. With id 12, a blank date and operator "ops", this shows "#12 ·
            // ops".
            Text(
                listOf("#${row.fieldText("id")}", row.fieldText("date"), txOperator(row))
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
                color = muted,
                fontSize = 12.sp
            )
            // The note is optional and is cut to two lines with an ellipsis.
            row.fieldText("note").takeIf { it.isNotBlank() }?.let {
                Text(it, color = muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

// Rows of the list's lazy body, one card per visible row. It takes every state txListContent
// hands over, in that call's order; only the rows, kind and catalogue are read here.
internal fun androidx.compose.foundation.lazy.LazyListScope.txListContentBody(
    visible: List<JSONObject>, query: androidx.compose.runtime.MutableState<String>, rangeLabel: String, productOptions: List<String>,
    product: androidx.compose.runtime.MutableState<String>, warehouseOptions: List<String>, kind: TxKind,
    source: androidx.compose.runtime.MutableState<String>, target: androidx.compose.runtime.MutableState<String>,
    start: androidx.compose.runtime.MutableState<String>, today: java.time.LocalDate, end: androidx.compose.runtime.MutableState<String>,
    rangeOpen: androidx.compose.runtime.MutableState<Boolean>, filterCount: Int, expanded: androidx.compose.runtime.MutableState<Boolean>,
    onOpen: (Long?, String?) -> Unit, catalog: androidx.compose.runtime.MutableState<TxCatalog>, filterError: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>, error: androidx.compose.runtime.MutableState<String>,
    rows: androidx.compose.runtime.MutableState<List<JSONObject>>, newestFirst: androidx.compose.runtime.MutableState<Boolean>,
    openExport: () -> Unit, refresh: androidx.compose.runtime.MutableIntState,
) {
    // Cards are built by index from the already-filtered visible list, not from the full rows
    // state.
    items(visible.size) { index ->
        val row = visible[index]
        // optLong gives 0 when "id" is missing or not a number, so takeIf turns zero or negative
        // ids into null before onOpen is called.
        TxListCard(kind, row, catalog.value) { onOpen(row.optLong("id").takeIf { it > 0 }, txLabel(row)) }
    }
}
