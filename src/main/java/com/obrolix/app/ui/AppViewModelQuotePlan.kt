/*
 * Copies a span of spots from another trip plan into a new private plan owned by the user. Spots
 * from all routes are flattened into one ordered list, so the start and end spots may sit in
 * different routes. The chosen spots are grouped back by their original route, with notes and
 * photos removed. After the plan is created, a back-link to the origin plan is attempted, the app
 * opens the new plan and reloads the profile and plans. Any error goes to detailMessage, and
 * detailBusy is always cleared.
 */
package com.obrolix.app.ui

import com.obrolix.app.data.model.SpotModel
import com.obrolix.app.data.model.TripPlan

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal suspend fun AppViewModel.quotePlan(
    origin: TripPlan,
    user: String,
    originOwner: String,
    originPlanId: String,
    startSpotId: String,
    endSpotId: String,
) {
    try {
        val originRoutes = origin.routes ?: emptyList()
        // These are (route index, spot index) pairs in travel order. For example, routes with 2
        // and 3 spots give (0,0),(0,1),(1,0),(1,1),(1,2). A route with null spots adds nothing.
        val flat = buildList {
            originRoutes.forEachIndexed { ri, route ->
                route.spots?.forEachIndexed { si, _ -> add(ri to si) }
            }
        }
        // If a spotId repeats, the first occurrence is used for both start and end.
        val startIdx = flat.indexOfFirst { (ri, si) ->
            originRoutes[ri].spots?.getOrNull(si)?.spotId == startSpotId
        }
        val endIdx = flat.indexOfFirst { (ri, si) ->
            originRoutes[ri].spots?.getOrNull(si)?.spotId == endSpotId
        }
        // Start equal to end is allowed and copies a single spot.
        if (startIdx < 0 || endIdx < 0 || startIdx > endIdx) error("引用範囲の指定が正しくありません")

        // Insertion order keeps routes in their original order, and routes with no selected spot
        // are dropped. With flat indexes 1..3 above, the copy has route 0 with one spot and route
        // 1 with two.
        val grouped = LinkedHashMap<Int, MutableList<SpotModel>>()
        flat.subList(startIdx, endIdx + 1).forEach { (ri, si) ->
            val spot = originRoutes[ri].spots?.getOrNull(si) ?: return@forEach
            grouped.getOrPut(ri) { mutableListOf() }.add(
                spot.copy(note = "", photoIDs = emptyList())
            )
        }
        val routes = grouped.values.map { spots ->
            mapOf(
                "routeID" to repo.newId(),
                "spots" to spots.map(::spotToMap),
            )
        }
        // The cached profile is reused, and the user is fetched and cached only when it is null.
        val myProfile = profile ?: repo.getUser(user).also { profile = it }
        val quotedPlanId = repo.newId()
        val created = repo.createTripPlan(
            mapOf(
                "username" to user,
                "tripPlanID" to quotedPlanId,
                "tripPlanName" to origin.tripPlanName,
                "tripPlanTags" to (origin.tripPlanTags ?: emptyList<String>()),
                "accessLevel" to "private",
                "identityID" to myProfile?.identityID,
                "publicSettings" to mapOf(
                    "endSpotID" to "",
                    "startSpotName" to "",
                    "endSpotName" to "",
                    "isHideTime" to false,
                    "startSpotID" to "",
                ),
                "quoteOriginTripPlanKey" to mapOf(
                    "username" to originOwner,
                    "tripPlanID" to originPlanId,
                ),
                "quoteDestinationTripPlanKeys" to emptyList<Map<String, Any>>(),
                "likedUsernames" to emptyList<String>(),
                "startAt" to SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).format(Date()),
                "displayName" to myProfile?.displayName,
                "hasProfileImage" to (myProfile?.hasProfileImage ?: false),
                "routes" to routes,
            )
        ) ?: error("引用した旅程の作成に失敗しました")
        try {
            repo.addTripPlanKeyToQuoteOrigin(originOwner, originPlanId, user, quotedPlanId)
        } catch (e: Exception) {
            // Linking back to the origin plan is best effort; the quoted plan already exists.
        }
        // The server's returned ID is preferred, and the locally generated one is the fallback.
        navigate(AppRoute.TripDetail(user, created.tripPlanID ?: quotedPlanId))
        loadProfile(); loadPlans()
    } catch (e: Exception) {
        detailMessage = e.message ?: "引用に失敗しました"
    } finally {
        detailBusy = false
    }
}
