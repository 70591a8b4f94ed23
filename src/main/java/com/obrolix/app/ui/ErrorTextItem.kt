/*
 * Renders a fixed message as a small text item in a lazy list, colored with the theme's error
 * color.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ErrorTextItem(private val text: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}
