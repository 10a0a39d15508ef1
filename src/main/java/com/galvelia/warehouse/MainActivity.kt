/*
 * Starts the app and chooses which screen to show. Before the first frame it reads the saved theme
 * and accent, turns on edge-to-edge drawing and sets the system bar icons. It then runs a Compose
 * state machine over SignInPhase. While the phase is Restoring, a LaunchedEffect tries to restore
 * the saved session and moves to SignedIn, SignedOut or RestoreFailed, each with a matching
 * message. The phase picks the restore, login or warehouse screen. Theme and accent changes are
 * written back to the same preferences, and a SideEffect applies them to the bar icons.
 */
package com.galvelia.warehouse

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 主题在首帧前读取。
        val appearance = getSharedPreferences("appearance", MODE_PRIVATE)
        val darkAtLaunch = appearance.getBoolean("dark_mode", true)
        // 0 表示未设置强调色。
        val accentAtLaunch = appearance.getInt("theme_accent", 0).takeIf { it != 0 }
        WindowCompat.enableEdgeToEdge(window)
        // 系统栏图标深浅跟随自家主题而不是设备：浅底深图标、深底浅图标。
        val bars = WindowCompat.getInsetsController(window, window.decorView)
        bars.isAppearanceLightStatusBars = !darkAtLaunch
        bars.isAppearanceLightNavigationBars = !darkAtLaunch
        val api = Api(this)
        setContent {
            var signIn by remember { mutableStateOf(SignInPhase.Restoring) }
            var signInMessage by remember { mutableStateOf("") }
            var restoreMessage by remember { mutableStateOf("") }
            var persistenceIssue by remember { mutableStateOf<SignInPersistenceIssue?>(null) }
            val sessionScope = rememberCoroutineScope()
            // The effect is keyed on the phase, so the retry button setting Restoring again
            // restarts the restore; in every other phase it returns at once.
            LaunchedEffect(signIn) {
                if (signIn != SignInPhase.Restoring) return@LaunchedEffect
                signIn = try {
                    if (api.restoreSession()) SignInPhase.SignedIn else SignInPhase.SignedOut
                } catch (e: CancellationException) {
                    throw e
                } catch (_: SessionExpired) {
                    signInMessage = "保存的登录已失效，请重新登录。"
                    SignInPhase.SignedOut
                } catch (e: SignInRecoveryFailure) {
                    restoreMessage = e.message.orEmpty()
                    SignInPhase.RestoreFailed
                } catch (_: Exception) {
                    restoreMessage = "暂时无法恢复登录，请检查网络或稍后重试。"
                    SignInPhase.RestoreFailed
                }
            }
            var dark by remember { mutableStateOf(darkAtLaunch) }
            var accentArgb by remember { mutableStateOf(accentAtLaunch) }
            // 主题切换时同步系统栏图标深浅。
            SideEffect {
                bars.isAppearanceLightStatusBars = !dark
                bars.isAppearanceLightNavigationBars = !dark
            }
            fun signOut() {
                sessionScope.launch {
                    // 本地凭证清除后再回登录页。
                    try { api.clearSession() } catch (e: CancellationException) { throw e } catch (_: Exception) { return@launch }
                    persistenceIssue = null
                    signInMessage = ""
                    signIn = SignInPhase.SignedOut
                }
            }
            WmsTheme(dark = dark, accentArgb = accentArgb) {
                Box(
                    Modifier.fillMaxSize().background(canvas),
                    contentAlignment = Alignment.TopStart,
                ) {
                    when (signIn) {
                    SignInPhase.Restoring, SignInPhase.RestoreFailed -> RestoreSignInContent(
                        restoring = signIn == SignInPhase.Restoring,
                        failureMessage = restoreMessage,
                        onRetry = { signIn = SignInPhase.Restoring },
                        onUseDifferentAccount = ::signOut,
                    )
                    // The callback may pass a persistence issue; it is kept so a notice can show
                    // over the signed-in screens.
                    SignInPhase.SignedOut -> LoginScreen(api, signInMessage) { issue ->
                        persistenceIssue = issue
                        signInMessage = ""
                        signIn = SignInPhase.SignedIn
                    }
                    SignInPhase.SignedIn -> WarehouseApp(
                        api = api,
                        dark = dark,
                        onThemeChange = { useDark -> dark = useDark; appearance.edit().putBoolean("dark_mode", useDark).apply() },
                        accentArgb = accentArgb,
                        onAccentChange = { color ->
                            appearance.edit().apply {
                                // null removes the key instead of storing 0, so the next launch
                                // reads the default 0 and starts with no accent.
                                if (color == null) remove("theme_accent") else putInt("theme_accent", color)
                            }.apply()
                            accentArgb = color
                        },
                        onSignedOut = ::signOut,
                    )
                }
                    // Drawn after the screen inside the same Box, so the notice sits on top of
                    // whichever screen is showing. Dismissing it or signing out clears it.
                    persistenceIssue?.let { issue ->
                        SignInPersistenceNotice(issue) { persistenceIssue = null }
                    }
                }
            }
        }
    }
}
