/*
 * Draws a divider, then a bold header with the number of plan comments that are not marked
 * deleted.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding

@Composable
internal fun LazyItemScope.CommentCountHeader(vm: AppViewModel) {
    HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
    // Comments whose deleted is null or false are counted, so comments flagged true, null and
    // false give "コメント (2)".
    val commentCount = vm.planComments.count { it.deleted != true }
    Text("コメント (${commentCount})", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}
