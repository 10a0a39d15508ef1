// Stand-in for the miuix UI library (top.yukonga.miuix.kmp): Icon, drawn with material3.
package top.yukonga.miuix.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import top.yukonga.miuix.kmp.theme.colorScheme

@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = colorScheme.onBackground) =
    androidx.compose.material3.Icon(imageVector, contentDescription, modifier, tint)
