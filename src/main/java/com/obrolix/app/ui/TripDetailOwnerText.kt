/*
 * Shows a tappable line naming the owner of the plan this one was quoted from, in the theme's
 * primary colour. Tapping it opens that owner's trip detail.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Invoked from LazyColumn item content with the item's scope. The scope argument is unused.
 */
@Suppress("ktlint:standard:function-naming")
internal class TripDetailOwnerText(
    private val owner: String,
    private val vm: AppViewModel,
    private val id: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = "引用元: $owner の旅程",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            modifier =
                Modifier.clickable {
                    // owner is both the displayed name and the route's username, so the two must
                    // match. id is passed as the tripPlanID of the plan belonging to that owner.
                    vm.navigate(
                        AppRoute.TripDetail(
                            username = owner,
                            tripPlanID = id,
                        ),
                    )
                },
        )
    }
}
