/*
 * Shows a fixed error message as one lazy list item by delegating to ErrorText.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChannelErrorItem(private val message: String) {
        @Composable
        fun LazyItemScope.Content() = ErrorText(message)
    }
