/*
 * The loading skeleton. ProvideSkeletonHost holds whether it shows; SkeletonWithTimeout draws
 * grey placeholder blocks while it does and dismisses it after the timeout. A page drawn inside
 * ElementRenderTrackerProvider dismisses it as soon as its components are composed.
 */
package com.quasatra.app.androiduicore.presentation.context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

const val SKELETON_TAG = "DCSkeleton"

enum class SkeletonState {
    Show,
    Hide,
}

class SkeletonHost(initialState: SkeletonState) {
    var state by mutableStateOf(initialState)
        private set

    fun dismiss() {
        state = SkeletonState.Hide
    }
}

val LocalSkeletonHost = staticCompositionLocalOf<SkeletonHost> {
    throw IllegalStateException("LocalSkeletonHost is not set")
}

@Composable
fun ProvideSkeletonHost(
    state: SkeletonState,
    content: @Composable () -> Unit,
) {
    val host = remember { SkeletonHost(state) }
    CompositionLocalProvider(LocalSkeletonHost provides host, content = content)
}

@Composable
fun SkeletonWithTimeout(timeoutMillis: Long) {
    val host = LocalSkeletonHost.current
    LaunchedEffect(host) {
        delay(timeoutMillis)
        host.dismiss()
    }
    if (host.state == SkeletonState.Show) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp).testTag(SKELETON_TAG)) {
            repeat(3) {
                Box(
                    modifier = Modifier
                        .padding(vertical = 8.dp)
                        .fillMaxWidth()
                        .height(64.dp)
                        .background(Color.LightGray),
                )
            }
        }
    }
}

/** knownTotal is the number of components the page draws first; once they are composed, onSkeletonShow runs. */
@Composable
fun ElementRenderTrackerProvider(
    knownTotal: Int,
    onSkeletonShow: () -> Unit,
    content: @Composable () -> Unit,
) {
    content()
    LaunchedEffect(knownTotal) {
        onSkeletonShow()
    }
}
