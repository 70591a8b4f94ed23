/*
 * Shows a full-width button that posts the shared comment draft to the trip plan named by the
 * route, then empties the draft.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.CommentButton(vm: AppViewModel, route: AppRoute.TripDetail, commentText: MutableState<String>) {
    // Enabled only when vm.username is set, the draft has non-whitespace text and
    // planCommentSending is false, so blank drafts and a second press during sending are refused;
    // the draft clears as soon as postPlanComment returns.
    Button(
        onClick = {
            vm.postPlanComment(route.username, route.tripPlanID, commentText.value)
            commentText.value = ""
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = vm.username != null && commentText.value.isNotBlank() && !vm.planCommentSending,
    ) {
        CommentButtonLabel(vm)
    }
}
