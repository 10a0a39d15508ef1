// Stand-in for the miuix UI library (top.yukonga.miuix.kmp): TextField, a filled field whose label
// is the hint while it is empty and a small caption above the text once something is typed.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.theme.colorScheme

/** Field background, label/hint colour and the border colour while focused. */
class TextFieldColors(val backgroundColor: Color, val labelColor: Color, val focusedIndicatorColor: Color)

object TextFieldDefaults {
    @Composable
    fun textFieldColors(
        backgroundColor: Color = colorScheme.secondaryContainer,
        labelColor: Color = colorScheme.onSurfaceVariantSummary,
        focusedIndicatorColor: Color = colorScheme.primary,
    ) = TextFieldColors(backgroundColor, labelColor, focusedIndicatorColor)
}

@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
    enabled: Boolean = true,
    textStyle: TextStyle = TextStyle(fontSize = 16.sp),
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    cursorBrush: Brush = SolidColor(colorScheme.primary),
    colors: TextFieldColors = TextFieldDefaults.textFieldColors(),
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(16.dp)
    val style = textStyle.merge(TextStyle(color = if (textStyle.color != Color.Unspecified) textStyle.color else colorScheme.onBackground))
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .background(colors.backgroundColor, shape)
            .border(2.dp, if (focused) colors.focusedIndicatorColor else Color.Transparent, shape),
        enabled = enabled,
        textStyle = if (enabled) style else style.copy(color = style.color.copy(alpha = 0.5f)),
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        visualTransformation = visualTransformation,
        interactionSource = interaction,
        cursorBrush = cursorBrush,
        decorationBox = { inner ->
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                if (label.isNotEmpty() && value.isNotEmpty()) Text(label, color = colors.labelColor, fontSize = 12.sp)
                if (label.isNotEmpty() && value.isEmpty()) Text(label, color = colors.labelColor, style = style)
                inner()
            }
        },
    )
}
