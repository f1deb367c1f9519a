/*
 * Draws content inside a box with the plain parts of a design-cloud Style: its background colour
 * (rounded by borderRadius) and its padding. A null style draws the content as it is.
 */
package com.quasatra.app.androiduicore.presentation.style

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quasatra.app.morpheus.model.valueobject.Style

@Composable
fun DCStyleContainer(
    style: Style?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    var styled = modifier
    style?.backgroundColor?.let {
        styled = styled.background(
            color = Color(android.graphics.Color.parseColor(it)),
            shape = RoundedCornerShape((style.borderRadius ?: 0).dp),
        )
    }
    style?.padding?.let { styled = styled.padding(it.dp) }
    Box(modifier = styled) {
        content()
    }
}
