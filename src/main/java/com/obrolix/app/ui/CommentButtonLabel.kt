/*
 * Picks the button label from vm.planCommentSending, showing a sending text while it is true.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CommentButtonLabel(vm: AppViewModel) {
    Text(if (vm.planCommentSending) "送信中…" else "コメントする")
}
