package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obrolix.app.data.model.TripPlan

/**
 * List entry showing the publish card for the plan being edited.
 */
internal class PublishItem(
    private val vm: AppViewModel,
    private val plan: TripPlan,
) : ListItem {
    /**
     * Keyed by plan id so a card for a different plan never shares a key.
     */
    override val key: Any = "publish-${plan.tripPlanID}"
    override val contentType: Any? = null

    @Composable
    override fun LazyItemScope.Content() {
        PublishCard(vm, plan)
    }
}
