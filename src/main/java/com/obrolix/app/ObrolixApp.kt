/*
 * Builds the whole app shell: inside the theme it gets the single AppViewModel, links the system
 * back button to that view model's back stack, shows a four-item bottom bar, and draws the screen
 * for the current route. Navigation is driven by state. A tab tap or a screen action calls
 * vm.navigate, which changes vm.route, and the `when` block recomposes to swap the screen. Routes
 * that carry data, such as UserPage, TripDetail, TripEdit, BbsChannel and BbsTopic, pass the route
 * object itself to their screen so it knows which item to show.
 */
package com.obrolix.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obrolix.app.ui.AiChatScreen
import com.obrolix.app.ui.AppRoute
import com.obrolix.app.ui.AppViewModel
import com.obrolix.app.ui.AuthScreen
import com.obrolix.app.ui.BbsChannelScreen
import com.obrolix.app.ui.BbsScreen
import com.obrolix.app.ui.BbsTopicScreen
import com.obrolix.app.ui.CommentedPlansScreen
import com.obrolix.app.ui.FeatureRequestScreen
import com.obrolix.app.ui.HomeScreen
import com.obrolix.app.ui.LikedPlansScreen
import com.obrolix.app.ui.NoticesScreen
import com.obrolix.app.ui.NotificationsScreen
import com.obrolix.app.ui.ObrolixTheme
import com.obrolix.app.ui.ProfileEditScreen
import com.obrolix.app.ui.SettingsScreen
import com.obrolix.app.ui.TripCreateScreen
import com.obrolix.app.ui.TripDetailScreen
import com.obrolix.app.ui.TripEditScreen
import com.obrolix.app.ui.UserPageScreen
import com.obrolix.app.ui.WithdrawalScreen

/** The four top routes of the bottom bar, with their labels and icons. */
private val topRoutes: List<Triple<AppRoute, String, ImageVector>> = listOf(
    Triple(AppRoute.Home, "ホーム", Icons.Default.Home),
    Triple(AppRoute.TripCreate, "旅程作成", Icons.Default.AddCircle),
    Triple(AppRoute.Bbs, "掲示板", Icons.Default.Forum),
    Triple(AppRoute.Account, "アカウント", Icons.Default.Person),
)

/** The whole app: the theme, the one view model, the bottom bar and the screen of the current route. */
@Composable
fun ObrolixApp() {
    ObrolixTheme {
        // viewModel() returns the same instance across recompositions and configuration changes
        // for this owner, so every screen below reads and writes one shared state.
        val vm: AppViewModel = viewModel()
        // The handler is enabled only while the view model's back stack is non-empty. When it is
        // disabled, a back press falls through to the default handling instead of being swallowed.
        BackHandler(enabled = vm.canGoBack) { vm.back() }
        Scaffold(
            bottomBar = {
                NavigationBar {
                    // Each Triple is destructured into route, label and icon. The bar's order is
                    // the order of topRoutes.
                    for ((route, label, icon) in topRoutes) {
                        // A tab counts as selected only when the current route equals it exactly,
                        // so no tab is highlighted on a nested route such as TripDetail. Tapping
                        // the tab already shown does nothing, because navigate returns early when
                        // the target equals the current route.
                        NavigationBarItem(
                            selected = vm.route == route,
                            onClick = { vm.navigate(route) },
                            icon = { Icon(icon, contentDescription = null) },
                            label = { Text(label) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.padding(padding)) {
                // vm.route is a delegated mutable property, so it cannot be smart-cast. Binding it
                // once to a local val lets the `is` branches pass the typed route to their
                // screens.
                when (val route = vm.route) {
                    AppRoute.Home -> HomeScreen(vm)
                    AppRoute.TripCreate -> TripCreateScreen(vm)
                    AppRoute.Bbs -> BbsScreen(vm)
                    // The Account tab opens AuthScreen.
                    AppRoute.Account -> AuthScreen(vm)
                    is AppRoute.UserPage -> UserPageScreen(vm, route)
                    AppRoute.ProfileEdit -> ProfileEditScreen(vm)
                    AppRoute.LikedPlans -> LikedPlansScreen(vm)
                    AppRoute.CommentedPlans -> CommentedPlansScreen(vm)
                    AppRoute.Notifications -> NotificationsScreen(vm)
                    AppRoute.FeatureRequest -> FeatureRequestScreen(vm)
                    AppRoute.Settings -> SettingsScreen(vm)
                    AppRoute.Notices -> NoticesScreen(vm)
                    AppRoute.Withdrawal -> WithdrawalScreen(vm)
                    is AppRoute.TripDetail -> TripDetailScreen(vm, route)
                    is AppRoute.TripEdit -> TripEditScreen(vm, route)
                    is AppRoute.BbsChannel -> BbsChannelScreen(vm, route)
                    is AppRoute.BbsTopic -> BbsTopicScreen(vm, route)
                    AppRoute.AiChat -> AiChatScreen(vm)
                }
            }
        }
    }
}
