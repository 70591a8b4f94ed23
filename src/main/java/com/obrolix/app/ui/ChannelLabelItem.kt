/*
 * Shows a breadcrumb-style label made of a fixed prefix, a › separator and the route's channel
 * name, in muted medium label text.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ChannelLabelItem(private val route: AppRoute.BbsChannel) {
    @Composable
    fun LazyItemScope.Content() {
        Text("掲示板 › ${route.channelName}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
}
