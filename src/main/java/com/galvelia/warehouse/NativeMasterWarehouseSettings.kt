/*
 * Shows a warehouse select and, once a warehouse is chosen, a checkbox list for it. The load pairs
 * the warehouse options with the page's reply, and the reply stays null while no warehouse is set.
 * The ticked set is local to each reply, so any reload discards unsaved ticks. Saving posts the
 * ticked ids. A "confirm" failure parks the change in pending, and the dialog sends it again
 * forced. A save that succeeds shows a toast and reloads.
 */
package com.galvelia.warehouse

import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Text

/**
 * Which products a warehouse holds, or which accounts are its members ([members]). The page's own
 * path answers GET with the choices and the ids now set, and takes POST with the new ids. When the
 * site asks to confirm a change (code "confirm"), the change is sent again with force.
 */
@Composable
internal fun NativeMasterWarehouseSettings(
    api: Api, members: Boolean, uri: Uri, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit
) {
    val page = if (members) "settings/warehouse_members.php" else "settings/product_warehouse.php"
    val noun = if (members) "成员" else "物料"
    // The starting warehouse comes from the warehouse_id query of the opening uri through
    // masterId. When it is absent the id is empty, which means no warehouse is chosen yet.
    var warehouseId by rememberSaveable { mutableStateOf(masterId(uri.getQueryParameter("warehouse_id").orEmpty()).orEmpty()) }
    var refresh by remember { mutableIntStateOf(0) }
    // A non-null pending shows the confirmation dialog with the site's message.
    var pending by remember { mutableStateOf<MasterBindingChange?>(null) }
    val job = rememberMasterJob(onExpired)
    val context = LocalContext.current
    // warehouseId is one of the load's inputs, so choosing another warehouse asks for new options.
    val load = rememberMasterLoad(api, warehouseId, refresh, onExpired = onExpired) {
        val warehouses = masterRows(api.nativeGet("warehouses/data.php")).map {
            MasterOption(masterText(it, "id"), masterText(it, "warehouse_name").masterPlain(), masterText(it, "warehouse_code"))
        }
        // With no warehouse chosen, the second request is skipped and the reply is null.
        warehouses to warehouseId.takeIf { it.isNotEmpty() }?.let { api.nativeGet(page, mapOf("warehouse_id" to it)) }
    }
    // save is only offered after a reply has loaded, which needs a non-empty warehouse id. That id
    // is what toLong parses below.
    suspend fun save(change: MasterBindingChange) {
        try {
            api.nativePost(page, JSONObject().put("warehouse_id", warehouseId.toLong()).put("ids", JSONArray(change.ids)).put("force", change.force))
        } catch (failure: ApiFailure) {
            // Only the "confirm" code is handled here. Any other failure goes on to the job.
            if (failure.code != "confirm") throw failure
            // The change is stored with force set and the site's message. The return skips the
            // toast and the reload until the user confirms.
            pending = change.copy(force = true, message = failure.message.orEmpty())
            return
        }
        Toast.makeText(context, "${if (members) "仓库成员" else "物料仓库绑定"}已保存", Toast.LENGTH_SHORT).show()
        // Reloading brings a new reply, which resets the ticks to what the site now holds.
        refresh++
    }
    NativePage(if (members) "仓库成员" else "物料仓库绑定", { if (!job.busy) onBack() }, { refresh++ }, load is MasterLoad.Loading || job.busy) {
        MasterLoadContent(load, onRetry = { refresh++ }) { (warehouses, reply) ->
            MasterFormBody {
                MasterSelect("仓库", warehouseId, warehouses, { warehouseId = it }, WmsDefaultWidthModifier, !job.busy)
                if (reply == null) {
                    MasterMessage("请先选择仓库")
                } else {
                    val options = masterRows(reply).map {
                        MasterOption(masterText(it, "id"), masterText(it, "label").masterPlain(), masterText(it, "subtitle").masterPlain())
                    }
                    // The ticks are remembered per reply, so a new reply starts from its own
                    // selected ids.
                    var chosen by remember(reply) {
                        val selected = reply.optJSONArray("selected") ?: JSONArray()
                        // The selected ids are read as strings, and a missing array gives an empty
                        // set.
                        mutableStateOf((0 until selected.length()).map { selected.optString(it) }.toSet())
                    }
                    Text("已选 ${chosen.size} 个$noun", color = muted, fontSize = 13.sp)
                    WmsCard {
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            if (options.isEmpty()) Text("暂无可选$noun", color = muted, fontSize = 14.sp)
                            options.forEach { option ->
                                WmsCheckboxOption("${option.label}  ${option.subtitle}".trim(), option.id in chosen) { on ->
                                    chosen = if (on) chosen + option.id else chosen - option.id
                                }
                            }
                        }
                    }
                    MasterJobMessage(job)
                    // The ids go out in option order, and only ids that appear among the options
                    // are sent. For example, options a, b, c with ticks {c, a, z} send [a, c].
                    NativeAction("保存", { job.run { save(MasterBindingChange(options.map { it.id }.filter { it in chosen }, false, "")) } }, !job.busy, true, Modifier.fillMaxWidth())
                }
                pending?.let { change ->
                    MasterConfirm("确认保存", change.message, "仍然保存", { pending = null }, {
                        pending = null
                        job.run { save(change) }
                    })
                }
            }
        }
    }
}
