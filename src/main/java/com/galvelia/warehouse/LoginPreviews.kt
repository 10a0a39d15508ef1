/*
 * Lays out the login screen in four light-theme Compose previews, each 800 by 1000 dp. The first
 * two pass no pending username and the last two pass one. Each pair shows the screen once with the
 * default confirmEnabled and once with confirmEnabled set to false. Every preview uses a fresh
 * default LoginUiState and no-op callbacks, so the previews show layout only. LightLoginPreview
 * wraps each one in the theme and a full-size canvas background.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

@Preview(showBackground = true, widthDp = 800, heightDp = 1_000)
@Composable
fun LoginLightReady() = LightLoginPreview {
    LoginScreen(state = LoginUiState(), onStateChange = {}, onConfirm = {}, onLogout = {})
}

@Preview(showBackground = true, widthDp = 800, heightDp = 1_000)
@Composable
fun LoginLightDisabled() = LightLoginPreview {
    LoginScreen(state = LoginUiState(), onStateChange = {}, onConfirm = {}, onLogout = {}, confirmEnabled = false)
}

@Preview(showBackground = true, widthDp = 800, heightDp = 1_000)
@Composable
fun VerificationLightReady() = LightLoginPreview {
    LoginScreen(
        state = LoginUiState(),
        pendingUsername = "张三",
        onStateChange = {},
        onConfirm = {},
        onLogout = {}
    )
}

@Preview(showBackground = true, widthDp = 800, heightDp = 1_000)
@Composable
fun VerificationLightDisabled() = LightLoginPreview {
    LoginScreen(
        state = LoginUiState(),
        pendingUsername = "张三",
        onStateChange = {},
        onConfirm = {},
        onLogout = {},
        confirmEnabled = false
    )
}

@Composable
private fun LightLoginPreview(content: @Composable () -> Unit) {
    // The named argument darkTheme matches only the private overload below, which forwards the
    // value to WmsTheme as dark.
    WmsTheme(darkTheme = false) {
        // The Box fills the preview area so the canvas color shows behind the screen.
        Box(
            modifier = Modifier.fillMaxSize().background(canvas)
        ) { content() }
    }
}

/** The previews name the theme mode darkTheme. */
@Composable private fun WmsTheme(darkTheme: Boolean, content: @Composable () -> Unit) = WmsTheme(dark = darkTheme, content = content)
