/*
 * Builds the warehouse app's shared colours, operation lists, small composables and JSON and
 * number helpers. wmsPalette picks a dark or light base palette. When an accent colour is given,
 * it moves that accent toward white or black until the accent reads against the surfaces. WmsTheme
 * remembers that palette, provides it through LocalWmsPalette and maps it onto both the Miuix and
 * Material 3 colour schemes, so getters such as Blue and Ink return the nearest provided palette.
 * workbenchShortcuts filters the operation lists against what was granted, and the remaining
 * composables draw with the palette getters.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.FactCheck
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material.icons.outlined.Outbox
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Warehouse
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import top.yukonga.miuix.kmp.basic.Button
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.darkColorScheme
import top.yukonga.miuix.kmp.theme.lightColorScheme

/**
 * Arguments are positional in WmsPalette's constructor order; wmsPalette uses this palette, or an
 * accent-adjusted copy of it, when dark is true.
 */
private val DarkPalette = WmsPalette(
    Color(0xFF60C5F5),
    Color(0xFF0A1421),
    Color(0xFFF0F5FF),
    Color(0xFFADBCD1),
    Color(0xFF969DA6),
    Color(0xFF0A1421),
    Color(0xFF142437),
    Color(0xFF1C3047),
    Color(0xFF2A405A),
    Color(0xFF58D6AA),
    Color(0xFFFFAD63),
    Color(0xFFFF8E93),
    Color(0xFFC2ADFC)
)

/**
 * Used when dark is false, and as the base whose surface, canvas and control an accent is tested
 * against in light mode.
 */
private val LightPalette = WmsPalette(
    Color(0xFF005B90),
    Color.White,
    Color(0xFF162A43),
    Color(0xFF4F627A),
    Color(0xFF686E75),
    Color(0xFFF2F6FB),
    Color.White,
    Color(0xFFE8EFF7),
    Color(0xFFCFDBE9),
    Color(0xFF146443),
    Color(0xFF85470A),
    Color(0xFFB32744),
    Color(0xFF6540A5)
)

/**
 * Composables outside any WmsTheme read DarkPalette rather than failing. Because this is
 * compositionLocalOf, readers recompose when WmsTheme provides a different palette.
 */
internal val LocalWmsPalette = compositionLocalOf { DarkPalette }

/**
 * The same list is the first section of operationSections, so an entry added here also appears in
 * operations and in the fallback grouping of workbenchShortcuts.
 */
val baseOperations = listOf(
    Operation("入库登记", "entry/entry.php", Icons.Outlined.MoveToInbox, OperationAccent.Inbound),
    Operation("出库登记", "exits/exits.php", Icons.Outlined.Outbox, OperationAccent.Outbound),
    Operation("库存调拨", "transfer/transfer.php", Icons.Outlined.SwapHoriz, OperationAccent.Transfer),
    Operation("库存盘点", "inventory_checks/index.php", Icons.AutoMirrored.Outlined.FactCheck, OperationAccent.Count)
)

/**
 * Each pair is a section title and its operations. workbenchShortcuts keeps this order and these
 * titles when it groups by section, and it tests the "vmi/" and "hisense/" path prefixes used
 * here.
 */
val operationSections = listOf(
    "快捷操作" to baseOperations,
    "VMI 管理" to listOf(
        Operation("VMI 库存", "vmi/stock.php", Icons.Outlined.Warehouse, OperationAccent.Count),
        Operation("VMI 订单", "vmi/orders.php", Icons.AutoMirrored.Outlined.ReceiptLong, OperationAccent.Outbound),
        Operation("VMI 流水", "vmi/flow.php", Icons.Outlined.History, OperationAccent.Transfer)
    ),
    "SRM 管理" to listOf(
        Operation("SRM 订单", "hisense/orders.php", Icons.AutoMirrored.Outlined.ReceiptLong, OperationAccent.Outbound),
        Operation("SRM 发货", "hisense/delivery.php", Icons.Outlined.LocalShipping, OperationAccent.Transfer)
    )
)

/**
 * Flattened in section order: four base entries, then three VMI, then two SRM, nine in all, each
 * with a distinct path.
 */
val operations = operationSections.flatMap { it.second }
/**
 * This entry is not in operations, so workbenchShortcuts adds it to the combined list without
 * checking it against the granted operations.
 */
private val stockShortcut = Operation("库存查询", "inventory/index.php", Icons.Outlined.Search, OperationAccent.Count)
/**
 * Sets the order of the supply shortcuts that follow stockShortcut; any path here that was not
 * granted is dropped.
 */
private val supplyShortcutPaths = listOf("vmi/flow.php", "hisense/orders.php", "hisense/delivery.php")

val WmsTabTopPadding = 8.dp
val WmsCardRadius = 16.dp

/**
 * The "tnum" feature asks the font for tabular figures, so every digit has the same width and
 * quantities stacked in rows line up.
 */
val WmsQuantityStyle = TextStyle(fontFeatureSettings = "tnum")

/** 根据 accent 派生调色板，必要时向白色或黑色靠拢以保证 4.5:1 的对比度；accentArgb 为 null 时直接返回基础配色。 */
fun wmsPalette(dark: Boolean, accentArgb: Int? = null): WmsPalette {
    val base = if (dark) DarkPalette else LightPalette
    if (accentArgb == null) return base
    // Alpha is forced to 1, so a translucent ARGB accent is tested and used as an opaque colour.
    val requested = Color(accentArgb).copy(alpha = 1f)
    // A usable accent needs 4.5:1 against each of these three backgrounds, and also against a 12%
    // tint of itself composited over surface.
    val surfaces = listOf(base.surface, base.canvas, base.control)
    val blue = if (surfaces.all { contrastRatio(requested, it) >= 4.5f } &&
        contrastRatio(requested, requested.copy(alpha = 0.12f).compositeOver(base.surface)) >= 4.5f
    ) {
        requested
    } else {
        val target = if (dark) Color.White else Color.Black
        // 二分查找满足对比度要求的最小插值比例
        var low = 0f; var high = 1f
        // Each pass halves the interval, so after twelve passes the blend factor is within 1/4096
        // of the smallest passing value. If no midpoint passes, high stays 1 and the result is the
        // target colour itself.
        repeat(12) {
            val mid = (low + high) / 2f
            val candidate = lerp(requested, target, mid)
            val readable = surfaces.all { contrastRatio(candidate, it) >= 4.5f } &&
                contrastRatio(candidate, candidate.copy(alpha = 0.12f).compositeOver(base.surface)) >= 4.5f
            // A pass lowers the upper bound and a fail raises the lower bound, which assumes
            // readability only improves as the colour moves toward the target.
            if (readable) high = mid else low = mid
        }
        // Returning high rather than the last midpoint gives the least-blended colour that
        // actually passed the test, or the target when none did.
        lerp(requested, target, high)
    }
    // Keeps the base palette's text-on-accent colour while it still reaches 4.5:1 on the new
    // accent, then tries black. White is the last fallback and is not rechecked.
    val onBlue = when {
        contrastRatio(blue, base.onBlue) >= 4.5f -> base.onBlue
        contrastRatio(blue, Color.Black) >= 4.5f -> Color.Black
        else -> Color.White
    }
    return base.copy(blue = blue, onBlue = onBlue)
}

/**
 * Relative luminances lie in 0..1 and each gets 0.05 added, lighter over darker. Equal colours
 * give 1, and white on black gives (1 + 0.05) / (0 + 0.05) = 21.
 */
private fun contrastRatio(first: Color, second: Color): Float {
    val a = first.luminance(); val b = second.luminance()
    return (maxOf(a, b) + 0.05f) / (minOf(a, b) + 0.05f)
}

/**
 * Each getter reads the nearest provided palette at call time, so it only works inside composition
 * and follows theme changes.
 */
val Blue: Color @Composable get() = LocalWmsPalette.current.blue
val OnBlue: Color @Composable get() = LocalWmsPalette.current.onBlue
val Ink: Color @Composable get() = LocalWmsPalette.current.ink
val Muted: Color @Composable get() = LocalWmsPalette.current.muted
val InactiveTab: Color @Composable get() = LocalWmsPalette.current.inactiveTab
val Canvas: Color @Composable get() = LocalWmsPalette.current.canvas
val Surface: Color @Composable get() = LocalWmsPalette.current.surface
val Control: Color @Composable get() = LocalWmsPalette.current.control
val Line: Color @Composable get() = LocalWmsPalette.current.line
val Good: Color @Composable get() = LocalWmsPalette.current.good
val Warning: Color @Composable get() = LocalWmsPalette.current.warning
val Danger: Color @Composable get() = LocalWmsPalette.current.danger

@Composable
fun WmsTheme(dark: Boolean = true, accentArgb: Int? = null, content: @Composable () -> Unit) {
    // Keyed on both inputs, so the contrast search reruns only when darkness or the accent
    // changes, not on every recomposition.
    val palette = remember(dark, accentArgb) { wmsPalette(dark, accentArgb) }
    // The light scheme sets more fields than the dark one (error, surface containers, outline,
    // divider line); in dark mode those fields keep Miuix defaults.
    val miuixColors = remember(dark, palette) {
        if (dark) darkColorScheme(
            primary = palette.blue, onPrimary = palette.onBlue,
            disabledPrimaryButton = palette.control, disabledOnPrimaryButton = palette.muted,
            primaryContainer = palette.selected, onPrimaryContainer = palette.blue,
            secondaryVariant = palette.control, onSecondaryVariant = palette.ink,
            secondaryContainer = palette.control, onSecondaryContainer = palette.ink,
            background = palette.canvas, onBackground = palette.ink, onBackgroundVariant = palette.muted,
            surface = palette.surface, onSurface = palette.ink, surfaceVariant = palette.control,
            onSurfaceVariantSummary = palette.muted, onSurfaceVariantActions = palette.blue
        ) else lightColorScheme(
            primary = palette.blue, onPrimary = palette.onBlue,
            error = palette.danger, onError = palette.onBlue,
            disabledPrimaryButton = palette.control, disabledOnPrimaryButton = palette.muted,
            primaryContainer = palette.selected, onPrimaryContainer = palette.blue,
            secondaryVariant = palette.control, onSecondaryVariant = palette.ink,
            secondaryContainer = palette.control, onSecondaryContainer = palette.ink,
            background = palette.canvas, onBackground = palette.ink, onBackgroundVariant = palette.muted,
            surface = palette.surface, onSurface = palette.ink, surfaceVariant = palette.control,
            onSurfaceSecondary = palette.muted,
            onSurfaceVariantSummary = palette.muted, onSurfaceVariantActions = palette.blue,
            surfaceContainer = palette.surface, onSurfaceContainer = palette.ink,
            onSurfaceContainerVariant = palette.muted,
            surfaceContainerHigh = palette.control, onSurfaceContainerHigh = palette.ink,
            outline = palette.muted, dividerLine = palette.line
        )
    }
    // Starts from the stock Material 3 dark or light scheme and overrides the roles used here, so
    // Material components such as IconButton, CircularProgressIndicator and HorizontalDivider take
    // palette colours.
    val materialColors = remember(dark, palette) {
        val base = if (dark) androidx.compose.material3.darkColorScheme() else androidx.compose.material3.lightColorScheme()
        base.copy(
            primary = palette.blue, onPrimary = palette.onBlue,
            primaryContainer = palette.selected, onPrimaryContainer = palette.blue,
            secondaryContainer = palette.selected, onSecondaryContainer = palette.blue,
            background = palette.canvas, onBackground = palette.ink,
            surface = palette.surface, onSurface = palette.ink,
            surfaceVariant = palette.control, onSurfaceVariant = palette.muted,
            surfaceTint = palette.blue,
            error = palette.danger, onError = palette.onBlue,
            outline = palette.muted, outlineVariant = palette.line,
            surfaceContainerHigh = palette.surface, surfaceContainerHighest = palette.control,
            surfaceContainerLow = palette.control, surfaceContainerLowest = palette.surface,
            surfaceDim = palette.surface
        )
    }
    // The palette is provided outside both themes, so content inside MaterialTheme can still read
    // Blue, Ink and the other getters.
    CompositionLocalProvider(LocalWmsPalette provides palette) {
        MiuixTheme(colors = miuixColors) { MaterialTheme(colorScheme = materialColors, content = content) }
    }
}

/**
 * Returns the granted Operation objects themselves. Any granted entry whose path is not in the
 * known lists is dropped, and results follow the known order rather than the order of granted.
 */
fun workbenchShortcuts(granted: List<Operation>): List<Pair<String, List<Operation>>> {
    val byPath = granted.associateBy { it.path }
    // The combined branch needs at least one granted "vmi/" path and at least one granted
    // "hisense/" path. Otherwise each section keeps only its granted entries, and a section with
    // none is left out entirely.
    return when {
        granted.any { it.path.startsWith("vmi/") } && granted.any { it.path.startsWith("hisense/") } -> {
            // Here + binds tighter than the infix to, so the title pairs with the whole joined
            // list. Example: granting vmi/stock.php and hisense/delivery.php gives stockShortcut
            // followed by the delivery entry; vmi/stock.php is dropped because it is not in
            // supplyShortcutPaths.
            listOf("快捷操作" to listOf(stockShortcut) + supplyShortcutPaths.mapNotNull { byPath[it] })
        }
        else -> operationSections.mapNotNull { (title, items) ->
            items.mapNotNull { byPath[it.path] }.takeIf { it.isNotEmpty() }?.let { title to it }
        }
    }
}

@Composable
fun WmsSegmentedControl(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // selectableGroup on the row, plus Role.Tab on each cell, exposes the labels to accessibility
    // services as a single tab set.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .selectableGroup()
            .background(Control, RoundedCornerShape(13.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // No selection state is held here, so the caller must pass the index from onSelect back as
        // selected for the highlight to move. A selected value outside the label indices leaves
        // every cell unselected.
        labels.forEachIndexed { index, label ->
            val isSelected = index == selected
            // Each cell takes an equal share of the width and is at least 48dp tall, so the whole
            // cell is the touch target rather than just the text.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isSelected) Surface else Control)
                    .heightIn(min = 48.dp)
                    .selectable(
                        selected = isSelected,
                        role = Role.Tab,
                        onClick = { onSelect(index) }
                    )
                    .padding(horizontal = 6.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    label,
                    color = if (isSelected) Blue else Muted,
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp
                )
            }
        }
    }
}

/**
 * The arrow icon has no content description, so accessibility services announce the button by its
 * label alone.
 */
@Composable
fun WmsDetailLink(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = Blue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(17.dp), tint = Blue)
    }

/**
 * When enabled is false, IconButton ignores taps and the tint is faded to 45% alpha to show it.
 */
@Composable
fun WmsRefreshButton(
    description: String,
    enabled: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Blue
) = IconButton(onClick = onRefresh, modifier = modifier, enabled = enabled) {
    Icon(
        Icons.Default.Refresh,
        contentDescription = description,
        modifier = Modifier.size(21.dp),
        tint = if (enabled) tint else tint.copy(alpha = 0.45f)
    )
}

/**
 * The icon is drawn in the full accent colour over a 10% alpha tile of the same colour. It has no
 * content description, so it is treated as decoration.
 */
@Composable
fun IconTile(icon: ImageVector, accent: Color, size: Dp = 36.dp, iconSize: Dp = 20.dp) =
    Box(
        Modifier.size(size).background(accent.copy(alpha = 0.10f), RoundedCornerShape(11.dp)),
        contentAlignment = Alignment.Center
    ) { Icon(icon, null, Modifier.size(iconSize), tint = accent) }

/**
 * The title is weighted to fill the remaining width, which pushes the optional trailing text and
 * action to the end. Heading semantics let screen readers jump between section titles.
 */
@Composable
fun SectionTitle(title: String, trailing: String? = null, action: (@Composable () -> Unit)? = null) =
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            color = Ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f).semantics { heading() }
        )
        trailing?.let { Text(it, color = Muted, fontSize = 12.sp) }
        action?.invoke()
    }

/**
 * The Miuix card gets no inside margin. The padding is applied inside a Box painted with the
 * palette's Surface, so that colour covers the whole card area.
 */
@Composable
fun WmsCard(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(14.dp),
    // Some callers name the padding contentPadding; it wins when both are given.
    contentPadding: PaddingValues = padding,
    content: @Composable () -> Unit
) = top.yukonga.miuix.kmp.basic.Card(
    modifier.fillMaxWidth(),
    insideMargin = PaddingValues(0.dp),
    cornerRadius = WmsCardRadius
) {
    Box(Modifier.fillMaxWidth().background(Surface).padding(contentPadding), Alignment.TopStart) {
        content()
    }
}

@Composable
fun WmsDivider(modifier: Modifier = Modifier) =
    HorizontalDivider(modifier = modifier, color = Line)

@Composable
fun QualityTag(type: String) {
    // Only these two exact values get Good or Danger; any other value, blank included, is shown in
    // Muted.
    val accent = when (type) {
        "良品" -> Good
        "不良品" -> Danger
        else -> Muted
    }
    Text(
        type.ifBlank { "未标记" },
        modifier = Modifier
            .background(accent.copy(alpha = 0.09f), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        color = accent,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        lineHeight = 15.sp
    )
}

@Composable
fun WmsLoadStatus(busy: Boolean, error: String, onRetry: () -> Unit) =
    WmsCard {
        // When busy is false, the card shows the error text with a retry button that calls
        // onRetry.
        if (busy) Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(Modifier.size(16.dp), color = Blue, strokeWidth = 2.dp)
            Text("正在加载…", color = Muted, fontSize = 13.sp)
        } else Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(error, color = Warning, fontSize = 14.sp)
            Button(onClick = onRetry) { Text("重试") }
        }
    }

@Composable
fun WmsEmpty(title: String, message: String? = null) =
    WmsCard(padding = PaddingValues(horizontal = 16.dp, vertical = 24.dp)) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                title,
                color = Ink,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
            message?.let {
                Text(
                    it,
                    color = Muted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

/** 字段缺失或为 null 时返回空串，否则返回去掉首尾空白的文本。 */
fun JSONObject.fieldText(key: String): String =
    if (isNull(key)) "" else optString(key).trim()

/**
 * The extension and this top-level function share a JVM signature, so this one needs its own JVM
 * name. A null row gives an empty string.
 */
@JvmName("fieldTextOf")
fun fieldText(row: JSONObject?, key: String): String = row?.fieldText(key).orEmpty()

/** 将 JSONArray 转为对象列表；数组为 null 时返回空列表，非对象元素被跳过。 */
fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    val items = mutableListOf<JSONObject>()
    for (i in 0 until length()) {
        // optJSONObject returns null for an element that is not an object, and that element is
        // skipped.
        optJSONObject(i)?.let { items.add(it) }
    }
    return items
}

/**
 * Renamed on the JVM for the same reason as fieldTextOf: it would otherwise clash with the
 * JSONArray? extension.
 */
@JvmName("objectsOf")
fun objects(array: JSONArray?): List<JSONObject> = array.objects()

/**
 * Locale.CHINA with "%,d" puts commas between groups of three digits, so 1234567 becomes
 * "1,234,567". The fixed locale keeps output the same on every device.
 */
fun formatQuantity(value: Long): String = String.format(Locale.CHINA, "%,d", value)
/**
 * Widens to Long so both integer types share one format.
 */
fun formatQuantity(value: Int): String = formatQuantity(value.toLong())
/**
 * The Long extension has the same JVM signature as formatQuantity(Long), so it gets its own JVM
 * name.
 */
@JvmName("formatQuantityOf")
fun Long.formatQuantity(): String = formatQuantity(this)
