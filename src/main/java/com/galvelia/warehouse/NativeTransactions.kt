/*
 * Picks the transaction screen for a route string, and provides a shared action button and error
 * routing for those screens. The route is parsed once into a destination whose page selects the
 * list, register, or record screen, each receiving the same navigation and expiry callbacks. An
 * unparsable route, or a record page without an id, shows a not-found page instead.
 */
package com.galvelia.warehouse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Button
import top.yukonga.miuix.kmp.basic.Text

@Composable
fun NativeTransactions(
    api: Api,
    route: String,
    onBack: () -> Unit,
    onOpen: (String, String) -> Unit,
    onExpired: () -> Unit,
) {
    // Re-parsed only when the route changes; null means the route matched no transaction page.
    val destination = remember(route) { TxDestination.parse(route) }
    if (destination == null) {
        NativePage("仓储作业", onBack) { Text("交易页面不存在", color = muted) }
        return
    }
    // Keying on api and route discards the screen's remembered state whenever either one changes.
    key(api, route) {
        when (destination.page) {
            TxPage.List -> TxListScreen(api, destination.kind, onBack, onOpen, onExpired)
            TxPage.Register -> TxRegisterScreen(api, destination.kind, onBack, onOpen, onExpired)
            // Detail and Edit share one screen, differing only in the edit flag.
            TxPage.Detail, TxPage.Edit -> destination.id?.let { id ->
                TxRecordScreen(api, destination.kind, id, destination.page == TxPage.Edit, onBack, onOpen, onExpired)
            } ?: NativePage(destination.kind.detailTitle, onBack) { Text("交易页面不存在", color = muted) }
        }
    }
}

@Composable
fun TxAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    destructive: Boolean = false,
) = if (destructive) {
    // Destructive buttons keep the default colors and signal danger through the text color, which
    // turns muted when disabled.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        cornerRadius = 11.dp,
        colors = ButtonDefaults.buttonColors(),
    ) {
        Text(
            text = label,
            color = if (enabled) danger else muted,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
} else {
    NativeAction(label, onClick, enabled, primary, modifier)
}

fun txHandleError(error: Exception, onExpired: () -> Unit, onError: (String) -> Unit) {
    // Cancellation is rethrown so it propagates rather than showing as an error message.
    if (error is CancellationException) throw error
    // A null or blank message falls back to the generic retry text.
    if (error is SessionExpired) onExpired() else onError(error.message?.takeIf { it.isNotBlank() } ?: "操作失败，请重试")
}
