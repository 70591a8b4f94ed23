/*
 * Renders the profile menu as a lazy-list item holding a column of labeled rows; tapping a row
 * asks the view model to navigate to that row's route.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

internal class ProfileMenuColumn(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Rows sit 4dp apart and are aligned to the start edge; the order of the calls below is
        // the order shown on screen.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            ProfileMenuRow("プロフィール編集") { vm.navigate(AppRoute.ProfileEdit) }
            ProfileMenuRow("いいねした旅程") { vm.navigate(AppRoute.LikedPlans) }
            ProfileMenuRow("コメントした旅程") { vm.navigate(AppRoute.CommentedPlans) }
            ProfileMenuRow("設定") { vm.navigate(AppRoute.Settings) }
        }
    }
}
