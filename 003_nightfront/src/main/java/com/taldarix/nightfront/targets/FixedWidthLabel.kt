package com.taldarix.nightfront.targets

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

/** Shows [text] in a box as wide as [widthOf], so labels that switch between the two keep one width. */
@Composable
fun FixedWidthLabel(text: String, widthOf: String) {
    Box(contentAlignment = Alignment.Center) {
        Text(widthOf, Modifier.alpha(0f), maxLines = 1)
        Text(text, maxLines = 1)
    }
}
