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

/** The light scheme: the app hands over every role. */
fun lightColorScheme(
    primary: Color,
    onPrimary: Color,
    error: Color,
    onError: Color,
    disabledPrimaryButton: Color,
    disabledOnPrimaryButton: Color,
    primaryContainer: Color,
    onPrimaryContainer: Color,
    secondaryVariant: Color,
    onSecondaryVariant: Color,
    secondaryContainer: Color,
    onSecondaryContainer: Color,
    background: Color,
    onBackground: Color,
    onBackgroundVariant: Color,
    surface: Color,
    onSurface: Color,
    surfaceVariant: Color,
    onSurfaceSecondary: Color,
    onSurfaceVariantSummary: Color,
    onSurfaceVariantActions: Color,
    surfaceContainer: Color,
    onSurfaceContainer: Color,
    onSurfaceContainerVariant: Color,
    surfaceContainerHigh: Color,
    onSurfaceContainerHigh: Color,
    outline: Color,
    dividerLine: Color,
) = Colors(
    primary,
    onPrimary,
    error,
    onError,
    disabledPrimaryButton,
    disabledOnPrimaryButton,
    primaryContainer,
    onPrimaryContainer,
    secondaryVariant,
    onSecondaryVariant,
    secondaryContainer,
    onSecondaryContainer,
    background,
    onBackground,
    onBackgroundVariant,
    surface,
    onSurface,
    surfaceVariant,
    onSurfaceSecondary,
    onSurfaceVariantSummary,
    onSurfaceVariantActions,
    surfaceContainer,
    onSurfaceContainer,
    onSurfaceContainerVariant,
    surfaceContainerHigh,
    onSurfaceContainerHigh,
    outline,
    dividerLine,
)

/** The dark scheme: the roles the app leaves out follow the ones it hands over. */
fun darkColorScheme(
    primary: Color,
    onPrimary: Color,
    disabledPrimaryButton: Color,
    disabledOnPrimaryButton: Color,
    primaryContainer: Color,
    onPrimaryContainer: Color,
    secondaryVariant: Color,
    onSecondaryVariant: Color,
    secondaryContainer: Color,
    onSecondaryContainer: Color,
    background: Color,
    onBackground: Color,
    onBackgroundVariant: Color,
    surface: Color,
    onSurface: Color,
    surfaceVariant: Color,
    onSurfaceVariantSummary: Color,
    onSurfaceVariantActions: Color,
) = lightColorScheme(
    primary, onPrimary, error = Color(0xFFF25B4A), onError = Color.White, disabledPrimaryButton, disabledOnPrimaryButton,
    primaryContainer, onPrimaryContainer, secondaryVariant, onSecondaryVariant, secondaryContainer, onSecondaryContainer,
    background, onBackground, onBackgroundVariant, surface, onSurface, surfaceVariant,
    onSurfaceSecondary = onBackgroundVariant, onSurfaceVariantSummary, onSurfaceVariantActions,
    surfaceContainer = surface, onSurfaceContainer = onSurface, onSurfaceContainerVariant = onSurfaceVariantSummary,
    surfaceContainerHigh = surfaceVariant, onSurfaceContainerHigh = onSurface, outline = onBackgroundVariant,
    dividerLine = surfaceVariant,
)

/** Outside any MiuixTheme the components draw dark text on white. */
private val Plain = darkColorScheme(
    Color(0xFF3482FF), Color.White, Color(0xFFC3DBFF), Color.White, Color(0xFFE6F0FF), Color(0xFF3482FF),
    Color(0xFFF0F0F0), Color.Black, Color(0xFFF0F0F0), Color.Black, Color.White, Color.Black, Color(0xFF666666),
    Color.White, Color.Black, Color(0xFFF0F0F0), Color(0xFF666666), Color(0xFF3482FF),
)

internal val LocalColors = staticCompositionLocalOf { Plain }

/** Makes [colors] the colours that the basic components of this stand-in draw with. */
@Composable
fun MiuixTheme(colors: Colors, content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalColors provides colors, content = content)

internal val colorScheme: Colors @Composable get() = LocalColors.current
