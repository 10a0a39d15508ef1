package com.galvelia.warehouse

import androidx.compose.runtime.Composable

// Page areas whose files do not compile yet show the shell's empty page (its null branch); each
// area's issue removes its line here when its own declaration compiles, and the last one removes
// this file.
@Composable internal fun NativeAccount(api: Api, route: String, onBack: () -> Unit, onOpen: (String, String) -> Unit, onExpired: () -> Unit) = NativePage("功能", onBack) {}
// NativeAccount.kt holds the account routes; until it compiles no route maps to the account area.
internal val nativeAccountRoutes = emptySet<String>()
