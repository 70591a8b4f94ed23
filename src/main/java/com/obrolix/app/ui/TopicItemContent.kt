/*
 * Draws the topic at the given index with TopicRow, also passing the route's channel id; an index
 * outside items throws.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obrolix.app.data.model.BbsTopic

internal class TopicItemContent(
        private val items: List<BbsTopic>,
        private val vm: AppViewModel,
        private val route: AppRoute.BbsChannel
    ) {
        @Composable
        fun LazyItemScope.Content(index: Int) {
            TopicRow(vm, route.channelId, items[index])
        }
    }
