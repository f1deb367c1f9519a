/*
 * Shows an error's text with a Retry button that calls retry.
 */
package com.quasatra.app.androiduicore.ui.error

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quasatra.app.morpheus.error.ErrorInfo

/**
 * Takes all the space it is given and centres the column both ways; the caller's modifier comes
 * first, so fillMaxSize and the 24 dp padding apply after it.
 */
@Composable
fun ErrorHandler(
    errorInfo: ErrorInfo,
    modifier: Modifier = Modifier,
    retry: () -> Unit,
) {
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = errorInfo.text)
        // Each tap calls retry directly, with nothing to stop repeated taps; the 16 dp top padding
        // keeps the button clear of the error text.
        Button(onClick = retry, modifier = Modifier.padding(top = 16.dp)) {
            // The label is fixed here and is not taken from errorInfo.
            Text(text = "Retry")
        }
    }
}
