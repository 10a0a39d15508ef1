/*
 * Renders a MasterLoad in one of three ways: a small centered spinner while loading, an error
 * message with an optional retry action on failure, and the caller's content once a value is
 * ready. Alongside it are helpers that tie a MasterJob to the composition's coroutine scope, show
 * that job's busy and error state, and lay out a padded form column that scrolls.
 */
package com.galvelia.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

val masterListPadding = MasterListPadding

@Composable
fun <T> MasterLoadContent(
    load: MasterLoad<T>,
    onRetry: (() -> Unit)?,
    content: @Composable (T) -> Unit
) {
    when (load) {
        MasterLoad.Loading -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(24.dp), color = Blue, strokeWidth = 2.dp)
        }
        is MasterLoad.Failure -> Column(
            Modifier.padding(MasterListPadding),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            MasterMessage(load.message, error = true)
            // The retry action appears only when a callback is given; passing null leaves just the
            // error message.
            if (onRetry != null) NativeAction("重试", onClick = onRetry)
        }
        is MasterLoad.Ready -> content(load.value)
    }
}

/**
 * Remembers a [MasterJob] bound to the composition's coroutine scope; [onExpired] always calls
 * the latest callback passed in.
 */
@Composable
fun rememberMasterJob(onExpired: () -> Unit): MasterJob {
    val scope = rememberCoroutineScope()
    val expired by rememberUpdatedState(onExpired)
    // Keyed on scope, so the same job survives recompositions and is rebuilt only when the scope
    // changes.
    return remember(scope) { MasterJob(scope) { expired() } }
}

@Composable
fun MasterJobMessage(job: MasterJob) {
    // Busy and error are checked separately, so both messages can show at once.
    if (job.busy) MasterMessage("正在处理…")
    job.error?.let { MasterMessage(it, error = true) }
}

@Composable
fun MasterFormBody(content: @Composable ColumnScope.() -> Unit) {
    // Scroll comes before padding, so the padding scrolls with the content instead of staying
    // fixed.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(MasterListPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}
