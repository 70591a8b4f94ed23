/*
 * Renders the user's held point total as a bold lazy-list text item, read from the view model each
 * time it composes.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class PointsItem(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null point count is shown as 0pt, so the label never reads null.
        Text("保有ポイント: ${vm.myPoints ?: 0}pt", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
    }
}
