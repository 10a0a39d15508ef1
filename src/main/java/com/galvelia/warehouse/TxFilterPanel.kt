/*
 * Renders the transaction list's filter controls and resolves product names for transaction rows.
 * Every field the panel edits is caller-owned MutableState, so typing, picking or resetting writes
 * straight back to the caller, which recomposes with the new values. The pickers render only while
 * expanded is true. Product names come from the row's product_name, falling back to the catalog's
 * name for product_id.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

// Filter panel of the transaction list: search field, date range action, filter toggle
// and register actions, the expanded filter pickers and the reset action.
@Composable
private fun TxFilterPanel(
    query:MutableState<String>,
    rangeLabel:String,
    productOptions:List<WmsChoice>,
    product:MutableState<String>,
    warehouseOptions:List<WmsChoice>,
    kind:TxKind,
    source:MutableState<String>,
    target:MutableState<String>,
    start:MutableState<String>,
    today:LocalDate,
    end:MutableState<String>,
    rangeOpen:MutableState<Boolean>,
    filterCount:Int,
    expanded:MutableState<Boolean>,
    onOpen:(String,String)->Unit,
    catalog:MutableState<TxCatalog?>,
    filterError:MutableState<String>
){
    Column(verticalArrangement=Arrangement.spacedBy(10.dp),horizontalAlignment=Alignment.Start){
        WmsInput("搜索物料、仓库、单号或备注",query.value,{query.value=it})
        NativeAction("日期 · $rangeLabel",{rangeOpen.value=true},modifier=Modifier.fillMaxWidth())
        Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){
            // Expanded shows the collapse label; collapsed with filterCount 3 shows 筛选（3）, and a
            // count of 0 falls back to the plain 筛选 label.
            TxAction(if(expanded.value)"收起筛选" else filterCount.takeIf{it>0}?.let{"筛选（$it）"} ?: "筛选",{expanded.value=!expanded.value},Modifier.weight(1f))
            TxAction(kind.registerTitle,{onOpen(kind.registerTitle,kind.registerRoute)},Modifier.weight(1f),primary=true)
        }
        if(expanded.value){
            // Choices stay empty until the catalog has loaded
            val productChoices=if(catalog.value==null)emptyList() else listOf(WmsChoice("","全部物料"))+productOptions
            WmsChoiceField("物料",product.value,productChoices,{product.value=it},allLabel="全部物料")
            val warehouseChoices=if(catalog.value==null)emptyList() else listOf(WmsChoice("","全部仓库"))+warehouseOptions
            WmsChoiceField(kind.sourceLabel,source.value,warehouseChoices,{source.value=it},allLabel="全部仓库")
            // Source and target share one choice list; the target picker exists only for transfer
            // kinds.
            if(kind.isTransfer)WmsChoiceField("目标仓库",target.value,warehouseChoices,{target.value=it},allLabel="全部仓库")
            if(filterError.value.isNotBlank())Text("筛选项加载失败 · ${filterError.value}",color=warning,fontSize=12.sp)
            TxAction("重置条件",{
                query.value="";source.value="";target.value="";product.value=""
                // Restores the default range from the first of the current month through today,
                // e.g. on day 17 the range is days 1 to 17, stored as ISO date strings.
                start.value=today.withDayOfMonth(1).toString();end.value=today.toString()
            },Modifier.fillMaxWidth())
        }
    }
}
/**
 * A blank product_name falls back to the catalog name for product_id; a null catalog or unknown id
 * yields an empty string.
 */
fun JSONObject.txProductName(catalog:TxCatalog?)=fieldText(this,"product_name").ifBlank{catalog?.productNames?.get(fieldText(this,"product_id")).orEmpty()}
/**
 * The distinct JVM name keeps this wrapper from clashing with the extension above, which compiles
 * to the same parameter list.
 */
@JvmName("txProductNameOf")
fun txProductName(row: JSONObject, catalog: TxCatalog?) = row.txProductName(catalog)
