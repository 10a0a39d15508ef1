// Stand-in for the miuix UI library (top.yukonga.miuix.kmp): the two icons the app uses, taken from
// material-icons.
package top.yukonga.miuix.kmp.icon.extended

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.ui.graphics.vector.ImageVector
import top.yukonga.miuix.kmp.icon.MiuixIcons

val MiuixIcons.Back: ImageVector get() = Icons.AutoMirrored.Filled.KeyboardArrowLeft

val MiuixIcons.More: ImageVector get() = Icons.Filled.MoreHoriz
