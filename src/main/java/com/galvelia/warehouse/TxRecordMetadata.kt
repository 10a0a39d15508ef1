/*
 * Renders a warehouse transaction record's details and a delete confirmation dialog in Compose.
 * TxRecordMetadata reads string fields from a JSON row and uses kind.isTransfer to choose between
 * source/target inventory pairs and the price, amount and margin rows. TxDeleteDialog keeps the
 * typed reason and the permanent flag in its own saveable state and passes both to onDelete only
 * when the confirm button is pressed.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton

@Composable
internal fun TxRecordMetadata(row: JSONObject, kind: TxKind) {
    Column(
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        WmsValue("业务日期", row.fieldText("date"))
        WmsValue("${kind.nameZh}数量", row.fieldText("quantity"))
        if (kind.isTransfer) {
            // Each side shows its starting and closing stock as "a / b", with a blank field shown
            // as "—" so the pair still has two slots.
            WmsValue("源仓期初 / 结存", "${row.fieldText("source_inventory_starting").ifBlank { "—" }} / ${row.fieldText("source_inventory").ifBlank { "—" }}")
            WmsValue("目标仓期初 / 结存", "${row.fieldText("target_inventory_starting").ifBlank { "—" }} / ${row.fieldText("target_inventory").ifBlank { "—" }}")
        } else {
            WmsValue("期初库存", row.fieldText("inventory_starting"))
            WmsValue("库存结存", row.fieldText("inventory_balance"))
            val price = row.fieldText("product_price")
            WmsValue("物料单价", price)
            val priceValue = price.toBigDecimalOrNull()
            // Quantity × unit price, used when the record has no stored amount
            val estimatedAmount = priceValue?.let { row.fieldText("quantity").toBigDecimalOrNull()?.multiply(it) }
            // A stored amount takes priority over the estimate. The estimate of 10.00 displays as
            // "10" after stripTrailingZeros and toPlainString. If neither exists, the row is
            // empty.
            WmsValue("金额", row.fieldText("amount").ifBlank { estimatedAmount?.stripTrailingZeros()?.toPlainString().orEmpty() })
            WmsValue("利率", row.fieldText("profit_margin"))
            // Unlike the other rows, this row is left out entirely when profit is blank.
            row.fieldText("profit").takeIf { it.isNotBlank() }?.let { WmsValue("预估收入", it) }
        }
        WmsDivider()
        WmsValue("操作人", txOperator(row))
        WmsValue("创建时间", row.fieldText("created_at"))
        WmsValue("更新时间", row.fieldText("updated_at"))
        WmsValue("备注", row.fieldText("note"))
    }
}

@Composable
private fun TxDeleteDialog(kind: TxKind, id: Long, onDismiss: () -> Unit, onDelete: (String, Boolean) -> Unit) {
    // rememberSaveable keeps the reason and the flag across recreation while the dialog stays
    // open.
    var reason by rememberSaveable { mutableStateOf("") }
    var permanent by rememberSaveable { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(text = "删除", onClick = { onDelete(reason.trim(), permanent) })
        },
        dismissButton = {
            TextButton(text = "取消", onClick = onDismiss)
        },
        title = {
            Text(
                "删除${kind.nameZh}单 #$id",
                color = Ink,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                WmsOutlinedInput(
                    value = reason,
                    onValueChange = { reason = it },
                    placeholder = "请输入删除单据原因",
                    singleLine = false,
                    minLines = 4,
                    maxLines = 6,
                )
                WmsCheckboxOption("同时删除额外款，并执行物理删除", permanent) { permanent = it }
            }
        },
        containerColor = Surface,
    )
}
