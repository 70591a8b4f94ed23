/*
 * Renders one route card for the route at a given index, passing the view model, plan, owner, plan
 * id and any translated plan through unchanged. The card's toggle callback writes its Boolean into
 * the shared enlarge state, so whoever owns that state sees each toggle.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.obrolix.app.data.model.RouteModel
import com.obrolix.app.data.model.TripPlan

class TripDetailRouteItem(
    private val items: List<RouteModel>,
    private val vm: AppViewModel,
    private val plan: TripPlan,
    private val owner: String,
    private val planId: String,
    private val translated: TripPlan?,
    private val enlarge: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        RouteCard(
            idx = index,
            model = items[index],
            vm = vm,
            plan = plan,
            owner = owner,
            planId = planId,
            translated = translated,
            onToggle = remember {
                { value: Boolean -> enlarge.value = value }
            },
        )
    }
}
