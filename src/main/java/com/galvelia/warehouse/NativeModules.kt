/*
 * Builds the catalog of native warehouse modules and decides which ones a signed-in user sees.
 * loadNativeModuleDirectory makes up to three reads in order: capabilities, then account, then the
 * settings page sidebar. Each later read is made only while a field it could settle is still
 * unknown, and an HTTP 429 skips every read after it. A route is visible when its gating flag is
 * true or, with no flag, when the sidebar links to it. catalog turns that set into sections and
 * keeps common paths regardless, while nativePageArea classifies any route into a page area on its
 * own.
 */
package com.galvelia.warehouse

import java.io.IOException
import java.net.URI
import org.json.JSONObject

/**
 * Wraps the vararg entries in a list so each section below can be written as one call.
 */
private fun section(title: String, vararg entries: WmsModule) =
    WmsModuleSection(title, entries.toList())

/**
 * Section and entry order here is the order catalog returns them in. Paths are relative to the
 * site base and may carry a fragment, which nativeRoutes strips.
 */
private val moduleSections = listOf(
    section(
        "常用功能",
        WmsModule("工作台", "index.php"),
        WmsModule("库存查询", "inventory/index.php"),
        WmsModule("入库明细表", "entry/index.php"),
        WmsModule("出库明细表", "exits/index.php"),
        WmsModule("通知", "dashboards/index.php#wms-notifications"),
        WmsModule("数据概览", "dashboards/index.php")
    ),
    section(
        "仓内作业",
        WmsModule("入库登记", "entry/entry.php"),
        WmsModule("出库登记", "exits/exits.php"),
        WmsModule("调拨登记", "transfer/transfer.php"),
        WmsModule("售后登记", "aftermarket/aftermarket.php")
    ),
    section(
        "库存管理",
        WmsModule("库存品项分析", "inventory/analysis"),
        WmsModule("调拨明细表", "transfer/index.php"),
        WmsModule("库存记录", "inventory_records/index.php"),
        WmsModule("库存对账", "inventory_reconciliation/index.php"),
        WmsModule("库存盘点", "inventory_checks/index.php"),
        WmsModule("库存预警", "alerts/index.php")
    ),
    section(
        "VMI 管理",
        WmsModule("VMI 库存", "vmi/stock.php"),
        WmsModule("VMI 订单", "vmi/orders.php"),
        WmsModule("T+2 预测订单", "vmi/forecast.php"),
        WmsModule("VMI 流水", "vmi/flow.php"),
        WmsModule("VMI 对账", "vmi/recon.php")
    ),
    section(
        "SRM 管理",
        WmsModule("SRM 订单", "hisense/orders.php"),
        WmsModule("SRM 发货", "hisense/delivery.php"),
        WmsModule("SRM 对账", "hisense/reconciliation.php")
    ),
    section(
        "数据统计",
        WmsModule("销售统计", "statistics/index.php"),
        WmsModule("销售分析", "statistics/analysis.php"),
        WmsModule("销售图表", "statistics/chart.php"),
        WmsModule("售后列表", "aftermarket/index.php"),
        WmsModule("售后统计", "aftermarket/tables_statistics.php")
    ),
    section(
        "基础资料",
        WmsModule("产品添加", "products/products.php"),
        WmsModule("产品列表", "products/index.php"),
        WmsModule("仓库添加", "warehouses/warehouses.php"),
        WmsModule("仓库列表", "warehouses/index.php"),
        WmsModule("产品仓库绑定", "settings/product_warehouse.php"),
        WmsModule("仓库成员", "settings/warehouse_members.php"),
        WmsModule("项目登记 / 进度", "project/projects_add.php"),
        WmsModule("项目列表", "project/index.php")
    ),
    section(
        "账号与邮箱",
        WmsModule("个人资料", "settings/settings.php"),
        WmsModule("站点外观", "settings/theme_settings.php"),
        WmsModule("安全设置", "settings/settings-security.php"),
        WmsModule("企业邮箱", "email/email.php"),
        WmsModule("邮箱设置", "email/settings-email.php")
    ),
    section(
        "管理设置",
        WmsModule("用户权限", "settings/user_permissions.php"),
        WmsModule("密钥配置", "settings/secrets_config.php")
    )
)

// Paths that are always listed, whatever the permissions say.
private val commonPaths = setOf(
    "index.php", "dashboards/index.php",
    "inventory/index.php", "inventory/analysis", "entry/index.php", "exits/index.php",
    "entry/entry.php", "exits/exits.php", "transfer/transfer.php", "transfer/index.php",
    "inventory_records/index.php", "inventory_reconciliation/index.php",
    "settings/settings.php", "settings/theme_settings.php",
    "settings/settings-security.php", "email/email.php", "email/settings-email.php"
)

/**
 * Top-level properties initialise in file order, so this must stay below moduleSections and
 * commonPaths. With no visible paths it holds only the common entries.
 */
internal val defaultNativeModules = catalog(emptySet())

/**
 * Stripping fragments merges entries that share a page, so
 * "dashboards/index.php#wms-notifications" and "dashboards/index.php" become one route.
 */
private val nativeRoutes = moduleSections.flatMap { it.entries }
    .map { it.path.substringBefore('#') }
    .toSet()

/**
 * These are the only keys read from the capabilities response, and any of them still missing
 * afterwards makes the sidebar read necessary.
 */
private val permissionFields = listOf(
    "vmi",
    "srm",
    "warehouse_owner_features",
    "manage_users",
    "manage_secrets"
)

/**
 * Maps a permission field to the account JSON key that can fill it when capabilities left it
 * unset. Only vmi and srm have one.
 */
private val accountFields = mapOf(
    "vmi" to "show_vmi",
    "srm" to "show_hisense"
)

// A complete start tag is required.
private val sidebar = Regex(
    "<(aside|nav)\\b[^>]*(?<!\\S)id\\s*=\\s*['\"]layout-menu['\"][^>]*>(.*?)</\\1\\s*>",
    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
)

/**
 * Comments and script, style and template blocks are removed before the sidebar search, so markup
 * or links inside them never count as menu content.
 */
private val ignoredMenuContent = Regex(
    "<!--.*?-->|<(script|style|template)\\b[^>]*>.*?</\\1\\s*>",
    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
)

// The fragment only matches hrefs on links, excluding data-href and similarly named attributes.
private val anchorHref = Regex(
    "<a\\s+[^>]*?(?<!\\S)href\\s*=\\s*(['\"])([^'\"]*)\\1",
    RegexOption.IGNORE_CASE
)

// Keeps common entries plus the visible ones; sections left empty are dropped.
private fun catalog(visiblePaths: Set<String>): List<WmsModuleSection> =
    moduleSections.mapNotNull { group ->
        val entries = group.entries.filter {
            // Common paths are matched on the fragment-free base, but visible paths are matched on
            // the full path. The notifications entry is therefore kept because
            // "dashboards/index.php" is common.
            val base = it.path.substringBefore('#')
            base in commonPaths || it.path in visiblePaths
        }
        // A section whose entries were all filtered out yields null and is dropped by mapNotNull.
        entries.takeIf { it.isNotEmpty() }?.let { group.copy(entries = it) }
    }

// Maps a route to its page area, or null when it belongs to none.
internal fun nativePageArea(route: String): PageArea? {
    // The first matching branch wins. For example, "entry/entry.php?id=3#x" becomes
    // "entry/entry.php", whose first segment "entry" gives Transactions. "inventory/index.php" is
    // in no listed set or prefix, so it gives null.
    val page = route.substringBefore('?').substringBefore('#')
    return when {
        // The raw route is checked as well as the page, so an entry in nativeAccountRoutes that
        // carries a query or fragment still maps to Account.
        route in nativeAccountRoutes || page in nativeAccountRoutes -> PageArea.Account
        page == "dashboards/index.php" -> PageArea.Dashboard
        page == "inventory_checks/index.php" -> PageArea.Count
        page in setOf("inventory/analysis", "inventory/inventory_edit.php", "inventory/stock_age.php", "inventory_records/index.php", "inventory_reconciliation/index.php", "alerts/index.php", "alerts/alerts.php", "alerts/alerts_edit.php") -> PageArea.Inventory
        page.substringBefore('/') in setOf("entry", "exits", "transfer") -> PageArea.Transactions
        page.substringBefore('/') in setOf("products", "warehouses", "project") ||
            page in setOf("settings/product_warehouse.php", "settings/warehouse_members.php") -> PageArea.MasterData
        page.substringBefore('/') in setOf("vmi", "hisense") -> PageArea.Supply
        page.substringBefore('/') in setOf("statistics", "aftermarket") -> PageArea.Reports
        else -> null
    }
}

// Permission field that gates a module path; more specific gates override warehouse-owner scope.
private fun modulePermission(path: String) = when {
    // For example, "vmi/stock.php" is gated by "vmi", while "inventory/index.php" falls to
    // "warehouse_owner_features".
    path.startsWith("vmi/") -> "vmi"
    path.startsWith("hisense/") -> "srm"
    path == "settings/user_permissions.php" -> "manage_users"
    path == "settings/secrets_config.php" -> "manage_secrets"
    else -> "warehouse_owner_features"
}

/**
 * The three reads are passed as lambdas, so loadNativeModuleDirectory decides whether each request
 * is sent at all. The base URL is parsed eagerly and is later stripped from link paths.
 */
internal suspend fun loadNativeModules(api: Api): NativeModuleDirectory = loadNativeModuleDirectory(
    URI(api.baseUrl),
    { api.nativeGet("functions/android_modules.php") },
    { api.nativeGet("settings/user/get_current_user.php") },
    { api.nativeHtml("settings/settings.php") }
)

// Capabilities are best-effort. An explicit flag decides; otherwise the sidebar menu does.
internal suspend fun loadNativeModuleDirectory(
    site: URI,
    readCapabilities: suspend () -> JSONObject?,
    readAccount: suspend () -> JSONObject?,
    readMenu: suspend () -> NativeHtmlPage?
): NativeModuleDirectory {
    // Once set, this stays true, because readAvailable returns before it could be reassigned.
    var rateLimited = false
    // After an HTTP 429 the remaining reads are skipped.
    suspend fun <T> readAvailable(read: suspend () -> T?): T? {
        if (rateLimited) return null
        return try {
            read()
        } catch (failure: IOException) {
            // Any IOException turns the read into null. Only an ApiFailure with status 429 also
            // blocks the reads after it, and exceptions that are not IOExceptions propagate.
            rateLimited = (failure as? ApiFailure)?.status == 429
            null
        }
    }

    val permissions = linkedMapOf<String, Boolean>()
    // Each field is taken from the top level first and from a nested "data" object second. For
    // example, {"data":{"vmi":1,"srm":"false"}} sets vmi true and srm false, which also skips the
    // account read.
    readAvailable(readCapabilities)?.let { capabilities ->
        permissionFields.forEach { field ->
            val value = moduleFlag(capabilities, field)
                ?: capabilities.optJSONObject("data")?.let { moduleFlag(it, field) }
            value?.let { permissions[field] = it }
        }
    }

    // The account is used only when its id is positive, and it never overrides a field
    // capabilities already set.
    if (accountFields.keys.any { it !in permissions }) readAvailable(readAccount)
        ?.takeIf { it.optLong("id") > 0L }?.let { account ->
            accountFields.forEach { (field, key) -> if (field !in permissions) moduleFlag(account, key)?.let { permissions[field] = it } }
        }

    // A null menu means the page was not read, failed, or was judged unverifiable.
    val menu = if (permissionFields.any { it !in permissions }) readAvailable(readMenu)?.let { authorizedMenuPaths(site, it) } else null
    val visible = nativeRoutes.filterTo(mutableSetOf()) {
        // An explicit flag wins even when false. Only unset fields fall back to sidebar
        // membership.
        permissions[modulePermission(it)] ?: (menu != null && it in menu)
    }
    // The second argument is true only when some permission stayed unknown and no menu paths were
    // obtained.
    return NativeModuleDirectory(catalog(visible), permissionFields.any { it !in permissions } && menu == null)
}

// Accepts booleans, 1/0 and "1"/"0"/"true"/"false"; anything else is unknown.
private fun moduleFlag(json: JSONObject, key: String): Boolean? = when (val value = json.opt(key)) {
    is Boolean -> value
    is Number -> value.toDouble().let { if (it == 1.0) true else if (it == 0.0) false else null }
    is String -> value.trim().lowercase().let { if (it == "1" || it == "true") true else if (it == "0" || it == "false") false else null }
    else -> null
}

// Malformed hrefs are ignored. A missing sidebar or one without any common link means unverifiable.
private fun authorizedMenuPaths(site: URI, page: NativeHtmlPage): Set<String>? {
    // Page content is trusted only when sameSite accepts the URL the page was actually loaded
    // from.
    if (!sameSite(site, page.url)) return null
    // Only the first sidebar match is used, and group 2 is its inner markup.
    return sidebar.find(page.html.replace(ignoredMenuContent, ""))?.groupValues?.get(2)
        ?.let { menu -> anchorHref.findAll(menu).mapNotNull { linkPath(site, page, it) }.filter(::isNativeRoute).toSet() }
        ?.takeIf { paths -> paths.any { it in commonPaths } }
}

/**
 * Resolves an href to a path relative to the site base, or null when it cannot.
 */
private fun linkPath(site: URI, page: NativeHtmlPage, match: MatchResult): String? {
    val target = match.groupValues[2].trim().substringBefore('#').takeIf(String::isNotBlank)
        ?.let { runCatching { page.url.resolve(it).normalize() }.getOrNull() } ?: return null
    if (!sameSite(site, target)) return null
    // The path excludes the query, and removePrefix turns "/wms/vmi/stock.php" into
    // "vmi/stock.php" for a site path of "/wms/". A path outside the site prefix keeps its leading
    // slash and then fails isNativeRoute.
    return target.path?.removePrefix(site.path)
}

/**
 * Keeps only menu links that name a catalogued route, so unrelated sidebar links never widen
 * visibility.
 */
private fun isNativeRoute(path: String) = path in nativeRoutes
