/*
 * Renders a plan's thumbnail by handing its plan ID, thumbnail ID, identity ID, expenses, expense
 * unit and name to TripPlanThumbnail.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obrolix.app.data.model.TripPlan

@Composable
internal fun LazyItemScope.ThumbnailItem(vm: AppViewModel, plan: TripPlan) {
    TripPlanThumbnail(vm, plan.tripPlanID, plan.tripPlanThumbnailID, plan.identityID, plan.tripExpenses, plan.tripExpensesUnit, plan.tripPlanName)
}
