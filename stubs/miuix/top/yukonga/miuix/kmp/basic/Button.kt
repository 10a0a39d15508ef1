// Stand-in for the miuix UI library (top.yukonga.miuix.kmp): Button, TextButton and their colours.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.colorScheme

/** Background of a button when it is enabled and when it is not. */
class ButtonColors(val color: Color, val disabledColor: Color)

object ButtonDefaults {
    /** A plain button: the secondary variant colour. */
    @Composable
    fun buttonColors() = ButtonColors(colorScheme.secondaryVariant, colorScheme.secondaryVariant.copy(alpha = 0.6f))

    /** The emphasised button: the primary colour. */
    @Composable
    fun buttonColorsPrimary() = ButtonColors(colorScheme.primary, colorScheme.disabledPrimaryButton)
}

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    cornerRadius: Dp = 16.dp,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    content: @Composable RowScope.() -> Unit,
) = Row(
    modifier
        .defaultMinSize(minWidth = 58.dp, minHeight = 44.dp)
        .clip(RoundedCornerShape(cornerRadius))
        .background(if (enabled) colors.color else colors.disabledColor)
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
        .padding(PaddingValues(horizontal = 16.dp, vertical = 10.dp)),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically,
    content = content,
)

@Composable
fun TextButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    Button(onClick, modifier, enabled) {
        Text(
            text,
            color = if (enabled) colorScheme.onSecondaryVariant else colorScheme.onBackgroundVariant,
            fontWeight = FontWeight.Medium,
        )
    }
