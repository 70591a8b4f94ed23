package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obrolix.app.data.model.TripPlanOverview
import kotlin.jvm.internal.Lambda

// Renders the plan overview card for the item at the given index.
class HomeScreenItemContent(
    private val items: List<Any?>,
    private val vm: AppViewModel
) : Lambda<Unit>(4), @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry of items must be a TripPlanOverview; any other element, or null, makes this
        // cast throw.
        val overview = items[index] as TripPlanOverview
        PlanOverviewCard(vm, overview)
    }
}
