/*
 * Shows the route's channel name on its own as a bold heading in the theme's large title style,
 * with no prefix.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class ChannelTitleItem(private val route: AppRoute.BbsChannel) {
    @Composable
    fun LazyItemScope.Content() {
        Text(route.channelName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    }
}
