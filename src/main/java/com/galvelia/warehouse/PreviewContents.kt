/*
 * Holds ready-made composable lambdas that render the app's screens with demo data, fixed flags
 * and empty callbacks, so each screen can be shown without live state. Each property is a lambda
 * that only builds its screen when it is invoked during composition. Only the stock preview keeps
 * its own state.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Text
import java.time.YearMonth

internal object PreviewContents {
    val workbenchPreviewDefault: @Composable () -> Unit = {
        WorkbenchContent(demoDashboard, false, "", {}, {}, {}, {})
    }
    val workbenchPreviewAlt: @Composable () -> Unit = {
        WorkbenchContent(demoDashboard, false, "", {}, {}, {}, {})
    }
    /**
     * The filters live in remembered state and the change callback writes them back, so filter
     * changes redraw this preview; the other previews pass fixed values and ignore callbacks.
     */
    val stockPreview: @Composable () -> Unit = {
        var filters by remember { mutableStateOf(StockFilters()) }
        StockContent(demoStock, filters, false, "", {}, { filters = it })
    }
    val stockPreviewOverlay: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            StockContent(demoStock, StockFilters(), false, "", {}, {})
            // Box stacks its children in order, so this translucent black layer covers the list
            // and the card drawn after it sits on top.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.62f)))
            WmsCard(Modifier.padding(horizontal = 25.dp)) {
                // This reads a property declared further down, which works because the lambda body
                // only runs during composition, after the object has finished initializing.
                stockDetailPreviewContent()
            }
        }
    }
    val stockDetailPreviewContent: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("库存详情", color = ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            // first() throws if demoStock is empty.
            StockDetailContent(demoStock.first()) {}
        }
    }
    val recordsPreview: @Composable () -> Unit = {
        RecordsContent(
            demoRecords.reversed().sortedByNewestMovement(),
            "entry",
            YearMonth.of(2026, 11),
            false,
            "",
            {}, {}, {}
        )
    }
    val morePreviewDark: @Composable () -> Unit = {
        MoreScreen(true, {}, {}, {})
    }
    /**
     * The light and dark previews differ only in the first argument.
     */
    val morePreviewLight: @Composable () -> Unit = {
        MoreScreen(false, {}, {}, {})
    }
    val reportsPreviewBusiness: @Composable () -> Unit = {
        WarehouseReportsContent(demoBusiness, true, true)
    }
    val reportsPreviewDashboard: @Composable () -> Unit = {
        WarehouseReportsContent(demoDashboard, false, false)
    }
}
