package com.galvelia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton

/**
 * Shown while the saved sign-in is restored, and after a failed restore with the reason, a retry
 * and the way to the login screen.
 */
@Composable
internal fun RestoreSignInContent(restoring: Boolean, failureMessage: String, onRetry: () -> Unit, onUseDifferentAccount: () -> Unit) {
    Box(Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp), contentAlignment = Alignment.Center) {
        WmsCard {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                if (restoring) {
                    CircularProgressIndicator(Modifier.size(28.dp), color = blue, strokeWidth = 3.dp)
                    Text("正在恢复登录…", color = muted, fontSize = 14.sp)
                } else {
                    Text(failureMessage, color = warning, fontSize = 14.sp)
                    NativeAction("重试", onRetry, primary = true, modifier = Modifier.fillMaxWidth())
                    NativeAction("使用其他账号登录", onUseDifferentAccount, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/** Tells that this sign-in will not outlast the app, over whatever screen is showing. */
@Composable
internal fun SignInPersistenceNotice(issue: SignInPersistenceIssue, onDismiss: () -> Unit) {
    Box(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp), contentAlignment = Alignment.BottomCenter) {
        WmsCard {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(issue.message, color = warning, fontSize = 14.sp)
                TextButton("知道了", onDismiss)
            }
        }
    }
}
