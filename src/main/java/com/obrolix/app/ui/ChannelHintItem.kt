/*
 * Shows a fixed hint message as a single lazy list item, drawn as plain text in the theme's small
 * body style.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ChannelHintItem(private val message: String) {
        @Composable
        fun LazyItemScope.Content() {
            Text(message, style = MaterialTheme.typography.bodySmall)
        }
    }
