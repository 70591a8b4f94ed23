/*
 * Renders a fixed string as a medium body text item in a lazy list, colored with the theme's
 * primary color.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ProfileTextItem(private val text: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
    }
}
