/*
 * Lists the app's screens as a closed set of routes. Screens without arguments are singleton
 * objects. Screens that need identifiers carry them as data-class fields, so two routes with equal
 * fields compare equal. Because the class is sealed, a when over a route can cover every case
 * without an else branch. MapPickerMode is nested here but is not a route.
 */
package com.obrolix.app.ui

sealed class AppRoute {
    object Home : AppRoute()
    object TripCreate : AppRoute()
    object Bbs : AppRoute()
    object Account : AppRoute()

    data class UserPage(
        val username: String
    ) : AppRoute()

    object ProfileEdit : AppRoute()
    object LikedPlans : AppRoute()
    object CommentedPlans : AppRoute()
    object Notifications : AppRoute()
    object FeatureRequest : AppRoute()
    object Settings : AppRoute()
    object Notices : AppRoute()
    object Withdrawal : AppRoute()

    /**
     * TripDetail is the only route with an optional field: accessCode defaults to null, so the
     * route can be built from username and plan ID alone.
     */
    data class TripDetail(
        val username: String,
        val tripPlanID: String,
        val accessCode: String? = null
    ) : AppRoute()

    data class TripEdit(
        val username: String,
        val tripPlanID: String
    ) : AppRoute()

    data class BbsChannel(
        val channelId: String,
        val channelName: String
    ) : AppRoute()

    data class BbsTopic(
        val channelId: String,
        val ownername: String,
        val topicId: String,
        val topicTitle: String
    ) : AppRoute()

    object AiChat : AppRoute()

    /** How the plan's spots are opened in the map app: to look at them, or to pick a place. */
    enum class MapPickerMode { VIEW, PICK }
}
