/*
 * Binds a three-line outlined text field to the same draft state that CommentButton reads and
 * clears. Each keystroke writes straight into that state, and the field is disabled while
 * vm.username is null.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.CommentInputField(vm: AppViewModel, commentText: MutableState<String>) {
    OutlinedTextField(
        value = commentText.value,
        onValueChange = { commentText.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = vm.username != null,
        label = { Text("コメント") },
        minLines = 3,
    )
}
