/*
 * Builds the signed-in warehouse UI: a bottom-tab scaffold, plus a stack of opened native page
 * routes whose top entry, when there is one, is shown instead of the tabs. A LaunchedEffect keyed
 * on the api and a refresh counter loads the module catalog. The loaded modules decide which
 * workbench operations are listed and whether business reports are allowed. Tab screens get
 * callbacks that either switch tabs (with stock filters or a record kind) or push a route. The
 * More tab lists module groups, the theme selector and a logout row, and the bottom bar draws one
 * cell per WarehouseTab entry.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.SpaceDashboard
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import top.yukonga.miuix.kmp.basic.NavigationBar
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.Text

/**
 * All of this state is held with remember, not rememberSaveable, so it lasts only as long as this
 * composition. Only the per-page UI state kept by statePages is saveable.
 */
@Composable fun WarehouseApp(api: Api, dark: Boolean, onThemeChange: (Boolean) -> Unit, accentArgb: Int?, onAccentChange: (Int?) -> Unit, onSignedOut: () -> Unit) { val scope = rememberCoroutineScope(); var tab by remember { mutableStateOf(WarehouseTab.Workbench) }; var stockFilters by remember { mutableStateOf(StockFilters()) }; var recordKind by remember { mutableStateOf("entry") }; var pages by remember { mutableStateOf(emptyList<String>()) }; val statePages = rememberSaveableStateHolder(); val moreListState = rememberLazyListState(); var modules by remember { mutableStateOf(defaultNativeModules) }; var modulesLoading by remember { mutableStateOf(true) }; var moduleError by remember { mutableStateOf("") }; var moduleRefresh by remember { mutableIntStateOf(0) }
    // Pushes a route only if nativePageArea knows it and it is not already on top. With pages
    // ["a"], opening "a" again leaves the stack unchanged, while opening "b" gives ["a","b"].
    fun openPage(title: String, route: String) { if (nativePageArea(route) != null && pages.lastOrNull() != route) pages = pages + route }
    fun viewStock(filters: StockFilters) { stockFilters = filters; tab = WarehouseTab.Stock }
    fun viewRecords(kind: String) { recordKind = kind; tab = WarehouseTab.Records }
    // Reruns when the api changes or moduleRefresh is bumped by a refresh action, and cancels any
    // load still in flight.
    LaunchedEffect(api, moduleRefresh) {
        modulesLoading = true
        moduleError = ""
        try {
            val loaded = loadNativeModules(api)
            modules = loaded.sections
            // Partial results are still applied, and the user only gets a warning to refresh.
            if (loaded.incomplete) moduleError = "部分功能权限暂时无法同步，请刷新重试"
        } catch (error: CancellationException) {
            // Rethrown so that a cancelled run, for example one replaced by a new refresh, ends
            // quietly instead of falling into the generic branch and resetting modules to
            // defaults.
            throw error
        } catch (_: SessionExpired) {
            // The modules are left as they were and the error is already cleared, so the
            // session-end callback alone handles this case.
            onSignedOut()
        } catch (_: Exception) {
            // Any other failure falls back to the built-in default catalog, so menus still render.
            modules = defaultNativeModules
            moduleError = "暂时无法同步功能权限，请刷新重试"
        } finally {
            // This runs on every exit, cancellation included, so the loading flag never stays
            // stuck on.
            modulesLoading = false
        }
    }
    // Recomputed only when modules changes. It keeps each operation whose path appears as an entry
    // path in any section.
    val visibleOperations = remember(modules) { val allowedPaths = modules.flatMap { it.entries }.map { it.path }.toSet(); operations.filter { it.path in allowedPaths } }
    // Reports are allowed only when some entry in some section has this exact chart path. The
    // check is re-evaluated on every composition.
    val canViewBusinessReports = modules.any { section -> section.entries.any { entry -> entry.path == "statistics/chart.php" } }
    // The topmost opened page, if any, replaces the tab scaffold.
    val current = pages.lastOrNull()
    // The key joins stack depth and route, so the same route at different depths keeps separate
    // saved state; in ["x","y","x"] the top is "3:x" and the bottom is "1:x". Back first drops
    // that key's saved state, then pops. The early return stops the scaffold from composing under
    // a page. A route with no area shows an empty page.
    if (current != null) { val pageKey = "${pages.size}:$current"; statePages.SaveableStateProvider(pageKey) { val back = remember(statePages, pageKey) { { statePages.removeState(pageKey); pages = pages.dropLast(1); Unit } }; when (nativePageArea(current)) { PageArea.Dashboard -> NativeDashboard(api, back, ::openPage, onSignedOut); PageArea.Inventory -> NativeInventory(api, current, back, ::openPage, onSignedOut); PageArea.Transactions -> NativeTransactions(api, current, back, ::openPage, onSignedOut); PageArea.Count -> NativeStockCount(api, back, onSignedOut); PageArea.MasterData -> NativeMasterData(api, current, back, ::openPage, onSignedOut); PageArea.Supply -> NativeSupply(api, current, back, ::openPage, onSignedOut); PageArea.Reports -> NativeReports(api, current, back, ::openPage, onSignedOut); PageArea.Account -> NativeAccount(api, current, back, ::openPage, onSignedOut); null -> NativePage("功能", back) {} } }; return }
    // imePadding on the whole scaffold lifts the content and bottom bar above the soft keyboard.
    Scaffold(modifier = Modifier.imePadding(), bottomBar = { WmsBottomBar(tab) { tab = it } }, containerColor = canvas) { padding ->
        Box(modifier = Modifier.padding(padding).consumeWindowInsets(padding).fillMaxSize().padding(top = wmsTabTopPadding), contentAlignment = Alignment.TopStart) {
            when (tab) {
                // The stock index operation switches to the Stock tab with empty filters instead
                // of pushing a page. Every other operation is pushed as a route.
                WarehouseTab.Workbench -> WorkbenchScreen(api, visibleOperations, onSignedOut, { operation -> if (operation.path == "inventory/index.php") { viewStock(StockFilters()) } else openPage(operation.title, operation.path) }, onRefreshOperations = { moduleRefresh += 1 }, loadingPermissions = modulesLoading, permissionError = moduleError, onViewStock = ::viewStock, onViewRecords = ::viewRecords, onViewReports = { tab = WarehouseTab.Reports })
                // The stock-age detail route carries the item id as a query parameter built by
                // nativeUrl.
                WarehouseTab.Stock -> StockScreen(api, stockFilters, { stockFilters = it }, onSignedOut, { openPage("库存品项分析", "inventory/analysis") }, { id: String -> openPage("库存明细", nativeUrl("inventory/stock_age.php", mapOf("id" to id))) })
                // The record kind doubles as the route prefix, so "entry" opens "entry/index.php".
                // Any other kind gets the second title.
                WarehouseTab.Records -> RecordsScreen(api, recordKind, { recordKind = it }, onSignedOut) { openPage(if (recordKind == "entry") "入库明细表" else "出库明细表", "$recordKind/index.php") }
                WarehouseTab.Reports -> WarehouseReportsScreen(api = api, businessAllowed = canViewBusinessReports, loadingPermissions = modulesLoading, permissionError = moduleError, onRefreshPermissions = { moduleRefresh += 1 }, onOpenAnnual = { openPage("年度同比", "statistics/chart.php") }, onViewStock = ::viewStock, onExpired = onSignedOut)
                // Two module paths map onto tabs, and every other path is pushed. Logout runs in
                // the composition's coroutine scope, so leaving composition cancels it.
                WarehouseTab.More -> MoreScreen(dark, onThemeChange, { module -> when(module.path) { "index.php" -> tab = WarehouseTab.Workbench; "inventory/index.php" -> viewStock(StockFilters()); else -> openPage(module.title, module.path) } }, { scope.launch { logOutThenSignOut(api, onSignedOut) } }, accentArgb, onAccentChange, moreListState, modules, modulesLoading, moduleError, { moduleRefresh += 1 })
            }
        }
    }
}
/** Signs out from the 功能 tab: the site's logout, then [onSignedOut] whatever its outcome. */
internal suspend fun logOutThenSignOut(api: Api, onSignedOut: () -> Unit) = LogoutSignOut(api, onSignedOut)()

/** Pushes [route] like WarehouseApp's openPage: only routes with a native page area, never twice on top. */
fun openPage(pages: MutableState<List<String>>, title: String, route: String) {
    // Operates on a MutableState list with the same rule as the local openPage; the title does not
    // affect the stack.
    if (nativePageArea(route) != null && pages.value.lastOrNull() != route) pages.value = pages.value + route
}

/**
 * Mirrors the local viewStock for callers that hold the state objects directly.
 */
fun viewStock(stockFilters: MutableState<StockFilters>, tab: MutableState<WarehouseTab>, filters: StockFilters) {
    stockFilters.value = filters
    tab.value = WarehouseTab.Stock
}

/**
 * Mirrors the local viewRecords: it stores the kind and then selects the Records tab.
 */
fun viewRecords(recordKind: MutableState<String>, tab: MutableState<WarehouseTab>, kind: String) {
    recordKind.value = kind
    tab.value = WarehouseTab.Records
}

/**
 * Lays out the list in this order: an error card when the message is non-blank, each section, the
 * appearance card right after the first section (or alone when there are none), and finally
 * logout. Section titles serve as item keys, so they must be unique within one list. The two
 * "appearance" items never coexist, because index 0 exists only when the list is non-empty.
 */
@Composable fun MoreScreen(dark: Boolean, onThemeChange: (Boolean) -> Unit, onOpen: (WmsModule) -> Unit, onLogout: () -> Unit, accentArgb: Int? = null, onAccentChange: (Int?) -> Unit = {}, listState: LazyListState = rememberLazyListState(), modules: List<WmsModuleSection> = defaultNativeModules, loading: Boolean = false, error: String = "", onRefresh: () -> Unit = {}) { Column(Modifier.fillMaxSize()) { LazyColumn(Modifier.weight(1f), state = listState, verticalArrangement = Arrangement.spacedBy(14.dp), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 20.dp)) { if (error.isNotBlank()) item("catalog-error") { WmsLoadStatus(false, error, onRefresh) }; modules.forEachIndexed { index, section -> item("module:${section.title}") { ModuleGroup(section, onRefresh.takeIf { index == 0 }, loading, onOpen) }; if (index == 0) item("appearance") { ThemeSelector(dark, onThemeChange, accentArgb, onAccentChange) } }; if (modules.isEmpty()) item("appearance") { ThemeSelector(dark, onThemeChange, accentArgb, onAccentChange) }; item { WmsCard(padding = PaddingValues(0.dp)) { Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(role = Role.Button, onClick = onLogout).padding(14.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.AutoMirrored.Filled.Logout, null, tint = warning); Text("退出登录", color = warning, fontSize = 14.sp, modifier = Modifier.padding(start = 10.dp)) } } } } } }
/**
 * The refresh action appears only when one is passed, which MoreScreen does for the first section,
 * and it is disabled while loading. Dividers go between rows, never before the first.
 */
@Composable private fun ModuleGroup(section: WmsModuleSection, onRefresh: (() -> Unit)?, loading: Boolean, onOpen: (WmsModule) -> Unit) { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { SectionTitle(section.title, action = onRefresh?.let { { WmsRefreshButton("刷新功能列表", !loading, it) } }); WmsCard(padding = PaddingValues(0.dp)) { Column { section.entries.forEachIndexed { index, module -> if (index > 0) WmsDivider(Modifier.padding(horizontal = 14.dp)); Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(role = Role.Button) { onOpen(module) }.padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) { Text(module.title, Modifier.weight(1f), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium); Icon(Icons.Filled.ChevronRight, null, tint = muted, modifier = Modifier.size(18.dp)) } } } } } }
/**
 * Every tab gets an equal-width cell. The active one is tinted blue, sits on a translucent pill
 * and uses a heavier label, and selectable with the Tab role reports the selection state to
 * accessibility services.
 */
@Composable fun WmsBottomBar(tab: WarehouseTab, onTabSelected: (WarehouseTab) -> Unit) { Column { WmsDivider(); NavigationBar(Modifier.selectableGroup(), color = surface) { WarehouseTab.entries.forEach { entry -> val active = tab == entry; val color = if (active) blue else inactiveTab; Column(Modifier.weight(1f).heightIn(min = 60.dp).clip(RoundedCornerShape(12.dp)).selectable(selected = active, role = Role.Tab) { onTabSelected(entry) }.padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) { Box(Modifier.size(48.dp, 28.dp).background(if (active) blue.copy(alpha = 0.14f) else Color.Transparent, RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) { Icon(when (entry) { WarehouseTab.Workbench -> Icons.Filled.SpaceDashboard; WarehouseTab.Stock -> Icons.Filled.Inventory2; WarehouseTab.Records -> Icons.Filled.History; WarehouseTab.Reports -> Icons.Filled.BarChart; WarehouseTab.More -> Icons.Filled.Apps }, null, Modifier.size(23.dp), tint = color) }; Text(entry.label, color = color, fontSize = 12.sp, lineHeight = 16.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium) } } } } }
