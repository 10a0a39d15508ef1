// Stand-in for the miuix UI library (top.yukonga.miuix.kmp), which no reachable registry serves:
// only the members this app calls, written from its call sites and drawn with Compose material3.
package top.yukonga.miuix.kmp.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The colour roles the app hands to [MiuixTheme]. */
class Colors(
    val primary: Color,
    val onPrimary: Color,
    val error: Color,
    val onError: Color,
    val disabledPrimaryButton: Color,
    val disabledOnPrimaryButton: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val secondaryVariant: Color,
    val onSecondaryVariant: Color,
    val secondaryContainer: Color,
    val onSecondaryContainer: Color,
    val background: Color,
    val onBackground: Color,
    val onBackgroundVariant: Color,
    val surface: Color,
    val onSurface: Color,
    val surfaceVariant: Color,
    val onSurfaceSecondary: Color,
    val onSurfaceVariantSummary: Color,
    val onSurfaceVariantActions: Color,
    val surfaceContainer: Color,
    val onSurfaceContainer: Color,
    val onSurfaceContainerVariant: Color,
    val surfaceContainerHigh: Color,
    val onSurfaceContainerHigh: Color,
    val outline: Color,
    val dividerLine: Color,
)

fun lightColorScheme(
    primary: Color = Color(0xFF3482FF),
    onPrimary: Color = Color.White,
    error: Color = Color(0xFFE94634),
    onError: Color = Color.White,
    disabledPrimaryButton: Color = Color(0xFFC3DBFF),
    disabledOnPrimaryButton: Color = Color(0xFFE6F0FF),
    primaryContainer: Color = Color(0xFFE6F0FF),
    onPrimaryContainer: Color = Color(0xFF3482FF),
    secondaryVariant: Color = Color(0xFFF0F0F0),
    onSecondaryVariant: Color = Color(0xFF333333),
    secondaryContainer: Color = Color(0xFFF0F0F0),
    onSecondaryContainer: Color = Color(0xFF333333),
    background: Color = Color(0xFFF7F7F7),
    onBackground: Color = Color.Black,
    onBackgroundVariant: Color = Color(0xFF8C93B0),
    surface: Color = Color.White,
    onSurface: Color = Color.Black,
    surfaceVariant: Color = Color(0xFFF0F0F0),
    onSurfaceSecondary: Color = Color(0xFF666666),
    onSurfaceVariantSummary: Color = Color(0xFF666666),
    onSurfaceVariantActions: Color = Color(0xFF3482FF),
    surfaceContainer: Color = Color.White,
    onSurfaceContainer: Color = Color.Black,
    onSurfaceContainerVariant: Color = Color(0xFF666666),
    surfaceContainerHigh: Color = Color(0xFFF0F0F0),
    onSurfaceContainerHigh: Color = Color.Black,
    outline: Color = Color(0xFF999999),
    dividerLine: Color = Color(0xFFE0E0E0),
) = Colors(
    primary, onPrimary, error, onError, disabledPrimaryButton, disabledOnPrimaryButton, primaryContainer,
    onPrimaryContainer, secondaryVariant, onSecondaryVariant, secondaryContainer, onSecondaryContainer, background,
    onBackground, onBackgroundVariant, surface, onSurface, surfaceVariant, onSurfaceSecondary, onSurfaceVariantSummary,
    onSurfaceVariantActions, surfaceContainer, onSurfaceContainer, onSurfaceContainerVariant, surfaceContainerHigh,
    onSurfaceContainerHigh, outline, dividerLine,
)

fun darkColorScheme(
    primary: Color = Color(0xFF277AF7),
    onPrimary: Color = Color.White,
    error: Color = Color(0xFFF25B4A),
    onError: Color = Color.White,
    disabledPrimaryButton: Color = Color(0xFF1D3A66),
    disabledOnPrimaryButton: Color = Color(0xFF7A8699),
    primaryContainer: Color = Color(0xFF1A2C47),
    onPrimaryContainer: Color = Color(0xFF277AF7),
    secondaryVariant: Color = Color(0xFF2A2A2A),
    onSecondaryVariant: Color = Color(0xFFE0E0E0),
    secondaryContainer: Color = Color(0xFF2A2A2A),
    onSecondaryContainer: Color = Color(0xFFE0E0E0),
    background: Color = Color.Black,
    onBackground: Color = Color.White,
    onBackgroundVariant: Color = Color(0xFF9399B3),
    surface: Color = Color(0xFF1C1C1C),
    onSurface: Color = Color.White,
    surfaceVariant: Color = Color(0xFF2A2A2A),
    onSurfaceSecondary: Color = Color(0xFFAAAAAA),
    onSurfaceVariantSummary: Color = Color(0xFFAAAAAA),
    onSurfaceVariantActions: Color = Color(0xFF277AF7),
    surfaceContainer: Color = Color(0xFF1C1C1C),
    onSurfaceContainer: Color = Color.White,
    onSurfaceContainerVariant: Color = Color(0xFFAAAAAA),
    surfaceContainerHigh: Color = Color(0xFF2A2A2A),
    onSurfaceContainerHigh: Color = Color.White,
    outline: Color = Color(0xFF666666),
    dividerLine: Color = Color(0xFF333333),
) = Colors(
    primary, onPrimary, error, onError, disabledPrimaryButton, disabledOnPrimaryButton, primaryContainer,
    onPrimaryContainer, secondaryVariant, onSecondaryVariant, secondaryContainer, onSecondaryContainer, background,
    onBackground, onBackgroundVariant, surface, onSurface, surfaceVariant, onSurfaceSecondary, onSurfaceVariantSummary,
    onSurfaceVariantActions, surfaceContainer, onSurfaceContainer, onSurfaceContainerVariant, surfaceContainerHigh,
    onSurfaceContainerHigh, outline, dividerLine,
)

internal val LocalColors = staticCompositionLocalOf { lightColorScheme() }

/** Makes [colors] the colours that the basic components of this stand-in draw with. */
@Composable
fun MiuixTheme(colors: Colors, content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalColors provides colors, content = content)

internal val colorScheme: Colors @Composable get() = LocalColors.current
