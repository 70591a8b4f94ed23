/*
 * Sets a produceState value to the thumbnail image URL for a trip plan, which the view model looks
 * up.
 */
package com.obrolix.app.ui

import androidx.compose.runtime.ProduceStateScope
import com.obrolix.app.data.model.TripPlanOverview

internal suspend fun ProduceStateScope<String?>.produceTripPlanThumbnailUrl(
    thumbId: String?,
    planId: String?,
    vm: AppViewModel,
    plan: TripPlanOverview,
) {
    value =
        if (!thumbId.isNullOrBlank() && !planId.isNullOrBlank()) {
            // The key is planId/thumbId, for example p1/t9; a null or blank id gives null instead.
            vm.imageUrl("$planId/$thumbId", plan.identityID)
        } else {
            null
        }
}
