// Stand-in for the miuix UI library (top.yukonga.miuix.kmp): WindowDialog, a Compose Dialog window
// with a title over its content.
package top.yukonga.miuix.kmp.window

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.colorScheme

@Composable
fun WindowDialog(
    show: Boolean,
    title: String? = null,
    backgroundColor: Color = colorScheme.surface,
    onDismissRequest: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    if (!show) return
    Dialog(onDismissRequest = onDismissRequest) {
        Column(
            Modifier.fillMaxWidth().background(backgroundColor, RoundedCornerShape(24.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            title?.let { Text(it, color = colorScheme.onSurface, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) }
            content()
        }
    }
}
