// Stand-in for the miuix UI library (top.yukonga.miuix.kmp): Scaffold and NavigationBar.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import top.yukonga.miuix.kmp.theme.colorScheme

@Composable
fun Scaffold(
    modifier: Modifier = Modifier,
    bottomBar: @Composable () -> Unit = {},
    containerColor: Color = colorScheme.background,
    content: @Composable (PaddingValues) -> Unit,
) = androidx.compose.material3.Scaffold(modifier, bottomBar = bottomBar, containerColor = containerColor, content = content)

/** A bottom bar row; its items share the width through `Modifier.weight`. */
@Composable
fun NavigationBar(modifier: Modifier = Modifier, color: Color = colorScheme.surface, content: @Composable RowScope.() -> Unit) =
    Row(
        modifier.fillMaxWidth().background(color).navigationBarsPadding(),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
