package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * A number typed as text: keeps its own text, seeded again from [value] whenever [value] or
 * [resetKey] changes, and hands it to [onCommit] on Enter or when it loses focus (not at each
 * keystroke, which would reset a field being cleared).
 */
@Composable
fun NumberField(label: String, value: String, modifier: Modifier = Modifier, resetKey: Any? = null, onCommit: (String) -> Unit) {
    var text by remember(value, resetKey) { mutableStateOf(value) }
    var focused by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onCommit(text) }),
        modifier = modifier.onFocusChanged {
            if (focused && !it.isFocused) onCommit(text)
            focused = it.isFocused
        },
    )
}

/** [content] with [text] as its hover tooltip. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HintTooltip(text: String, content: @Composable () -> Unit) {
    TooltipArea(
        tooltip = {
            Surface(tonalElevation = 4.dp, shadowElevation = 4.dp, shape = MaterialTheme.shapes.small) {
                Text(text, Modifier.padding(8.dp), style = MaterialTheme.typography.bodySmall)
            }
        },
    ) { content() }
}
