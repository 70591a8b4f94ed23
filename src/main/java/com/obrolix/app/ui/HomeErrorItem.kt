/*
 * Shows a fixed error message as one lazy list item via ErrorText; the class is private to this
 * file.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class HomeErrorItem(private val message: String) {
        @Composable
        fun LazyItemScope.Content() = ErrorText(message)
    }
