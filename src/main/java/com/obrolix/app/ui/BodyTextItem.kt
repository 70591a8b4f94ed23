/*
 * Renders one string as a lazy-list item in the theme's small body text style.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.BodyTextItem(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall)
}
