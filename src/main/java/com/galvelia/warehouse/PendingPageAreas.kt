package com.galvelia.warehouse

import androidx.compose.runtime.Composable

// Page areas whose files do not compile yet show the shell's empty page (its null branch); each
// area's issue removes its line here when its own declaration compiles, and the last one removes
// this file.
@Composable internal fun NativeDashboard(api: Api, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit) = NativePage("功能", onBack) {}
@Composable internal fun NativeInventory(api: Api, route: String, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit) = NativePage("功能", onBack) {}
@Composable internal fun NativeTransactions(api: Api, route: String, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit) = NativePage("功能", onBack) {}
@Composable internal fun NativeStockCount(api: Api, onBack: () -> Unit, onExpired: () -> Unit) = NativePage("功能", onBack) {}
@Composable internal fun NativeMasterData(api: Api, route: String, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit) = NativePage("功能", onBack) {}
@Composable internal fun NativeSupply(api: Api, route: String, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit) = NativePage("功能", onBack) {}
@Composable internal fun NativeReports(api: Api, route: String, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit) = NativePage("功能", onBack) {}
