/*
 * Draws the edit card for the route at a lazy-list index by handing the view model, plan, index
 * and route to RouteEditCard.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obrolix.app.data.model.RouteModel
import com.obrolix.app.data.model.TripPlan

class ItemContentFunction(
    private val items: List<RouteModel>,
    private val vm: AppViewModel,
    private val plan: TripPlan,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws if the index falls outside items.
        val route = items[index]
        RouteEditCard(vm, plan, index, route)
    }
}
