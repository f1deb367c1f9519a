/*
 * The top bar of a design-cloud page: back, the page title, and the reset and share actions.
 */
package com.torlanix.web.nywebview.quasatra

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torlanix.R

/**
 * Stateless bar: it keeps no state of its own, and each tap only calls the lambda the caller
 * passes in, so the caller decides what back, reset and share do.
 */
@Composable
fun DcTopAppBar(
    title: String,
    onBackClick: () -> Unit,
    onResetClick: () -> Unit,
    onShareClick: () -> Unit,
) {
    // The height is fixed at 56 dp, and every child is centred vertically within it.
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Because clickable comes before padding, the whole 40 dp box takes taps, while the icon
        // is drawn in the 24 dp left inside (40 minus 8 on each side).
        Image(
            painter = painterResource(R.drawable.icon_common_back),
            contentDescription = stringResource(R.string.top_bar_back),
            modifier = Modifier.size(40.dp).clickable(onClick = onBackClick).padding(8.dp),
        )
        // weight(1f) gives the title all the width the icon and the two buttons leave over, which
        // pushes the buttons to the end; a long title stays on one line and ends in an ellipsis.
        Text(
            text = title,
            fontSize = 18.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
        )
        // Reset comes before share, so share is always the last action at the end of the row.
        TextButton(onClick = onResetClick) { Text(stringResource(R.string.top_bar_reset)) }
        TextButton(onClick = onShareClick) { Text(stringResource(R.string.top_bar_share)) }
    }
}
