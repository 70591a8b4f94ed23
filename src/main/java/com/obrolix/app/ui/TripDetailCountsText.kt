/*
 * Shows a plan's like, quote and view counts on one small label line, and shows any null count as
 * 0.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.obrolix.app.data.model.TripPlan

@Suppress("ktlint:standard:function-naming")
internal class TripDetailCountsText(
    private val plan: TripPlan,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // For example, likedCount null, quotedCount 3 and views 12 display as 0, 3 and 12.
        Text(
            text = "いいね ${plan.likedCount ?: 0}  引用 ${plan.quotedCount ?: 0}  閲覧 ${plan.views ?: 0}",
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
