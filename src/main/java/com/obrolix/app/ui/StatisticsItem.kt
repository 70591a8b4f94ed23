/*
 * Shows the view model's statistics in a StatisticsGrid as a lazy-list item, along with the
 * profileBusy flag.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class StatisticsItem(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        StatisticsGrid(vm.statistics, vm.profileBusy)
    }
}
