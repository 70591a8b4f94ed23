/*
 * Shows a notice in small, error-colored text that names the plan's editingUser, inside Japanese
 * quotation brackets, as currently editing the plan.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obrolix.app.data.model.TripPlan

@Composable
internal fun LazyItemScope.EditingNoticeItem(plan: TripPlan) {
    Text(
        "現在「${plan.editingUser}」が編集中です。",
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.labelSmall,
    )
}
