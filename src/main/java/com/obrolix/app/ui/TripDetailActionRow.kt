/*
 * Renders the row of action buttons for a trip detail list item, and decides which buttons appear
 * from whether vm.isMyPlan reports the plan as the current user's. Like toggles through the view
 * model, and edit navigates to the edit route. Share, quote and delete only set their shared
 * dialog flags to true; showing those dialogs and resetting the flags is left to whoever holds the
 * MutableState objects.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrolix.app.data.model.TripPlan

@Suppress("ktlint:standard:function-naming")
internal class TripDetailActionRow(
    private val vm: AppViewModel,
    private val plan: TripPlan,
    private val route: AppRoute.TripDetail,
    private val showShare: MutableState<Boolean>,
    private val showQuote: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier,
        ) {
            // This is read during composition and passed to TripDetailLikeLabel, so the label
            // shows the value seen at the last recomposition.
            val liked = vm.isLiked(plan)
            OutlinedButton(onClick = { vm.toggleLike() }, content = { TripDetailLikeLabel(liked)(this) })
            OutlinedButton(onClick = { showShare.value = true }) {
                Text("共有")
            }
            // This check and the next are exact opposites, so only one branch renders: quote for
            // other users' plans, or edit and delete for the user's own.
            if (!vm.isMyPlan(plan)) {
                OutlinedButton(onClick = { showQuote.value = true }) {
                    Text("引用")
                }
            }
            if (vm.isMyPlan(plan)) {
                // The edit route is built from the current route's username and ID, not from
                // fields of plan.
                Button(onClick = { vm.navigate(AppRoute.TripEdit(route.username, route.tripPlanID)) }) {
                    Text("編集")
                }
                // This only raises the confirmation flag; no deletion happens in this class.
                OutlinedButton(onClick = { showDeleteConfirm.value = true }) {
                    Text("削除")
                }
            }
        }
    }
}
