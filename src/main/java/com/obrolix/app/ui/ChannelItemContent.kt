/*
 * Draws the channel at the given list index with ChannelRow; an index outside the list throws.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obrolix.app.data.model.BbsChannel

internal class ChannelItemContent(private val items: List<BbsChannel>, private val vm: AppViewModel) {
        @Composable
    fun LazyItemScope.Content(index: Int) {
            ChannelRow(vm, items[index])
        }
    }
