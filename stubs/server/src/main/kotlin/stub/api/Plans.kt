// Stand-in for the obrolix backend's resolvers of trip plans and users: plans, publishing, lists,
// search, likes, views, quotes, statistics and points, on the data in Store.
package stub.api

import graphql.schema.DataFetchingEnvironment
import java.time.LocalDate

internal object Plans {
    /** Plans in one page of listPublishedTripPlans; count is the total of all pages. */
    const val PAGE_SIZE = 10

    private val prefecture = Regex("^(北海道|.{2,3}?[都府県])")

    fun prefectureOf(address: Any?): String? = (address as? String)?.let { prefecture.find(it)?.value }

    fun plan(username: Any?, tripPlanID: Any?): Rec? = Store.plans[Store.key(username, tripPlanID)]

    private fun find(username: Any?, tripPlanID: Any?): Rec =
        plan(username, tripPlanID) ?: error("TripPlan not found: $username/$tripPlanID")

    private fun visible(plan: Rec, caller: Caller, accessCode: String? = null): Boolean = when {
        plan["username"] == caller.username || plan["accessLevel"] == "public" -> true
        plan["accessLevel"] == "limited" -> accessCode != null && accessCode == plan["accessCode"]
        else -> false
    }

    private fun public() = Store.plans.values.filter { it["accessLevel"] == "public" }

    fun spots(plan: Rec): List<Rec> = Store.list(plan["routes"]).flatMap { Store.list(it["spots"]) }

    /** Fills the fields the backend derives from the others; run after each write. */
    fun complete(plan: Rec): Rec {
        plan["likedCount"] = (plan["likedUsernames"] as? List<*>)?.size ?: 0
        plan["quotedCount"] = (plan["quoteDestinationTripPlanKeys"] as? List<*>)?.size ?: 0
        if (plan["accessLevel"] == "limited" && (plan["accessCode"] as? String).isNullOrBlank()) {
            plan["accessCode"] = Store.newId().take(8)
        }
        plan["startDayOfWeek"] = (plan["startAt"] as? String)
            ?.let { runCatching { LocalDate.parse(it.take(10)).dayOfWeek.value % 7 }.getOrNull() }
        plan["searchString"] = (listOf(plan["tripPlanName"], plan["description"], plan["displayName"], plan["username"]) +
            (plan["tripPlanTags"] as? List<*>).orEmpty() +
            spots(plan).flatMap { listOf(it["name"], it["address"], it["nearestStation"], it["note"]) })
            .filterIsInstance<String>().filter { it.isNotBlank() }.joinToString("\n")
        return plan
    }

    fun commentCount(plan: Rec) = Store.posts.count {
        it["tripPlanID"] == plan["tripPlanID"] && it["ownername"] == plan["username"] && it["deleted"] != true
    }

    /** A plan as a TripPlanOverview, with its comment count and the first photo as thumbnail fallback. */
    private fun overview(plan: Rec): Rec = LinkedHashMap(plan).also {
        it["commentCount"] = commentCount(plan)
        if ((it["tripPlanThumbnailID"] as? String).isNullOrBlank()) {
            it["tripPlanThumbnailID"] = Store.list(plan["tripPlanPhotoList"]).firstOrNull()?.get("photoID")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun newestFirst(plans: List<Rec>, field: String = "firstPublishedOn"): List<Rec> =
        plans.sortedWith(Comparator<Rec> { a, b -> compareValues(a[field] as? Comparable<Any>, b[field] as? Comparable<Any>) }
            .thenComparing { a, b -> compareValues(a["firstPublishedOn"] as? String, b["firstPublishedOn"] as? String) }
            .reversed())

    private fun editable(plan: Rec, caller: Caller, accessCode: String? = null) {
        val coEditor = plan["coEdit"] == true && accessCode != null && accessCode == plan["accessCode"]
        if (plan["username"] != caller.username && !coEditor) error("Not authorized to edit this trip plan")
    }

    private fun touch(plan: Rec): Rec {
        plan["updatedOn"] = Store.now()
        return complete(plan)
    }

    fun inPrefecture(address: String, name: String): Boolean {
        val cities = Store.regions[name] ?: return address.contains(name)
        return address.contains("北海道") && cities.any { address.contains(it) }
    }

    // ── queries ──

    fun listPublishedTripPlans(env: DataFetchingEnvironment): Rec {
        val username = env.str("username")
        val orderBy = env.str("orderBy")?.takeIf { f -> Store.plans.values.any { it.containsKey(f) } } ?: "firstPublishedOn"
        val all = newestFirst(public().filter { username == null || it["username"] == username }, orderBy)
        val page = env.arg("page") as Int?
        val shown = if (page == null) all else all.drop((page - 1).coerceAtLeast(0) * PAGE_SIZE).take(PAGE_SIZE)
        return linkedMapOf("count" to all.size, "TripPlanOverviews" to shown.map(::overview))
    }

    fun searchPublishedTripPlans(env: DataFetchingEnvironment): List<Rec> {
        val query = env.str("searchQuery")?.trim().orEmpty()
        if (query.isEmpty()) return emptyList()
        val match: (Rec) -> Boolean = when (env.str("searchType")) {
            "TAG" -> { p -> (p["tripPlanTags"] as? List<*>).orEmpty().any { it == query.removePrefix("#") } }
            "PREFECTURE" -> { p -> spots(p).any { inPrefecture(it["address"] as? String ?: "", query) } }
            "USER" -> { p ->
                listOf(p["username"], p["displayName"]).any { (it as? String)?.contains(query, ignoreCase = true) == true }
            }
            else -> { p -> query.split(Regex("\\s+")).all { (p["searchString"] as String).contains(it, ignoreCase = true) } }
        }
        return newestFirst(public().filter(match)).map(::overview)
    }

    fun getPublishedTripPlan(env: DataFetchingEnvironment): Rec? =
        plan(env.str("username"), env.str("tripPlanID"))?.takeIf { visible(it, env.caller, env.str("accessCode")) }

    fun getTripPlan(env: DataFetchingEnvironment): Rec? =
        plan(env.str("username"), env.str("tripPlanID"))?.takeIf { visible(it, env.caller) }

    /** Stand-in translation: the text is carried through, marked with the target language. */
    fun getTranslatedTripPlan(env: DataFetchingEnvironment): Rec? {
        val plan = getPublishedTripPlan(env) ?: return null
        val target = env.str("target") ?: "en"
        fun tr(s: Any?) = (s as? String)?.takeIf { it.isNotBlank() }?.let { "[$target stand-in translation] $it" }
        return LinkedHashMap(plan).also { out ->
            out["translatedDesc"] = tr(plan["description"])
            out["translatedTags"] = (plan["tripPlanTags"] as? List<*>).orEmpty().map(::tr)
            out["translatedRoutes"] = Store.list(plan["routes"]).map { route ->
                mapOf("routeID" to route["routeID"], "spots" to Store.list(route["spots"]).map { spot ->
                    mapOf("spotId" to spot["spotId"]) +
                        listOf("name", "note", "transportationNote", "address", "nearestStation").associateWith { tr(spot[it]) }
                })
            }
        }
    }

    fun listTripPlans(env: DataFetchingEnvironment): Rec {
        val username = env.str("username")
        val items = Store.plans.values.filter { it["username"] == username && visible(it, env.caller) }
        return linkedMapOf("items" to items, "nextToken" to null)
    }

    fun listLikedTripPlans(env: DataFetchingEnvironment): List<Rec> =
        (env.arg("likedTripPlanKeys") as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().mapNotNull { key ->
            plan(key["username"], key["tripPlanID"])?.takeIf { visible(it, env.caller) }?.let(::overview)
        }

    fun listCategorizedTripPlans(env: DataFetchingEnvironment): List<Rec> {
        val category = env.str("categoryName")
        return newestFirst(public().filter { (it["tripPlanCategories"] as? List<*>).orEmpty().contains(category) }).map(::overview)
    }

    /** Countries (countries = true) or prefectures of the spots of published plans. */
    fun listPublishedCountries(env: DataFetchingEnvironment): List<String> {
        val prefectures = public().flatMap(::spots).mapNotNull { prefectureOf(it["address"]) }.distinct()
        return if (env.arg("countries") == true) prefectures.map { "日本" }.distinct() else prefectures
    }

    fun getUserStatistics(env: DataFetchingEnvironment): Rec? {
        val username = env.str("username") ?: env.caller.username
        val user = Store.users[username] ?: return null
        val own = Store.plans.values.filter { it["username"] == username }
        return linkedMapOf(
            "createdTripPlansCount" to own.size,
            "stayedNightsCount" to own.sumOf { (Store.list(it["routes"]).size - 1).coerceAtLeast(0) },
            "likedTripPlansCount" to (user["likedTripPlanKeys"] as? List<*>)?.size,
            "quotedTripPlansCount" to own.count { it["quoteOriginTripPlanKey"] != null },
            "commentsCount" to Store.posts.count { it["username"] == username && it["tripPlanID"] != null && it["deleted"] != true },
            "gainedTotalPoints" to user["gainedTotalPoints"],
        )
    }

    fun getUserPointResource(env: DataFetchingEnvironment): Rec? {
        val user = Store.users[env.str("username")] ?: return null
        return linkedMapOf("username" to user["username"], "currentPoints" to user["currentPoints"], "owner" to user["username"])
    }

    // ── mutations ──

    fun createTripPlan(env: DataFetchingEnvironment): Rec {
        val me = env.me()
        val input = env.input()
        if ((input["username"] ?: me) != me) error("Not authorized to create a plan for ${input["username"]}")
        input["username"] = me
        if (input["tripPlanID"] == null) input["tripPlanID"] = Store.newId()
        val key = Store.key(me, input["tripPlanID"])
        if (Store.plans.containsKey(key)) error("TripPlan exists: $key")
        return Store.createPlan(input).also { Store.plans[key] = it }
    }

    fun updateTripPlan(env: DataFetchingEnvironment): Rec {
        val input = env.input()
        val plan = find(input["username"], input["tripPlanID"])
        editable(plan, env.caller)
        plan.putAll(input)
        return touch(plan)
    }

    /**
     * Type codes: 1 attributes, 2 add route, 3 delete route, 4 add spot, 5 update spot, 6 delete spot,
     * 7 thumbnail, 8 photo list (the attributes given are set), 9 add category, 10 remove category.
     */
    fun updateUserTripPlan(env: DataFetchingEnvironment): Rec {
        val plan = find(env.str("username"), env.str("tripPlanID"))
        editable(plan, env.caller, env.str("accessCode"))
        val route = env.arg("route")?.let { Store.rec(Store.copy(it)) }
        val spot = env.arg("spot")?.let { Store.rec(Store.copy(it)) }
        val routes = Store.list(plan["routes"]).also { plan["routes"] = it }
        fun theRoute() = routes.firstOrNull { it["routeID"] == route?.get("routeID") } ?: error("Route not found")
        fun theSpots() = Store.list(theRoute()["spots"]).also { theRoute()["spots"] = it }
        val categories = (plan["tripPlanCategories"] as? List<*>).orEmpty().filterIsInstance<String>()
        when (env.arg("type") as Int) {
            1, 7, 8 -> plan.putAll(Store.rec(Store.copy(env.arg("attributes") ?: emptyMap<String, Any?>())))
            2 -> routes += (route ?: mutableMapOf()).also { it.putIfAbsent("routeID", Store.newId()); it.putIfAbsent("spots", mutableListOf<Rec>()) }
            3 -> routes.remove(theRoute())
            4 -> theSpots() += (spot ?: error("spot required")).also { it.putIfAbsent("spotId", Store.newId()) }
            5 -> (theSpots().firstOrNull { it["spotId"] == spot?.get("spotId") } ?: error("Spot not found")).putAll(spot!!)
            6 -> theSpots().removeIf { it["spotId"] == spot?.get("spotId") }
            9 -> plan["tripPlanCategories"] = (categories + listOfNotNull(env.str("categoryName"))).distinct()
            10 -> plan["tripPlanCategories"] = categories - env.str("categoryName")
            else -> error("Unknown updateUserTripPlan type ${env.arg("type")}")
        }
        return touch(plan)
    }

    fun deleteTripPlan(env: DataFetchingEnvironment): Rec {
        val input = env.input()
        val plan = find(input["username"], input["tripPlanID"])
        if (plan["username"] != env.me()) error("Not authorized to delete this trip plan")
        Store.plans.remove(Store.key(plan["username"], plan["tripPlanID"]))
        Store.posts.removeIf { it["tripPlanID"] == plan["tripPlanID"] && it["ownername"] == plan["username"] }
        return plan
    }

    private fun keyed(env: DataFetchingEnvironment, name: String = "tripPlanKey"): Rec {
        val key = Store.rec(env.arg(name) ?: error("$name required"))
        return find(key["username"], key["tripPlanID"])
    }

    fun addFirstPublishedOn(env: DataFetchingEnvironment): Boolean {
        val plan = keyed(env)
        if (plan["username"] != env.me()) error("Not authorized to publish this trip plan")
        if (plan["firstPublishedOn"] == null) {
            plan["firstPublishedOn"] = Store.now()
            Store.addPoints(plan["username"], 10)
        }
        return true
    }

    fun addLikeToTripPlan(env: DataFetchingEnvironment): Boolean {
        val me = env.me()
        val plan = keyed(env)
        if (!visible(plan, env.caller)) error("TripPlan not found")
        val likers = (plan["likedUsernames"] as? List<*>).orEmpty()
        if (me in likers) return true
        plan["likedUsernames"] = likers + me
        Store.users[me]?.let {
            it["likedTripPlanKeys"] = Store.list(it["likedTripPlanKeys"]) + linkedMapOf("username" to plan["username"], "tripPlanID" to plan["tripPlanID"])
        }
        complete(plan)
        if (plan["username"] != me) Store.addPoints(plan["username"], 1)
        Store.notify(plan["username"], me, "like", mapOf("tripPlanID" to plan["tripPlanID"], "tripPlanName" to plan["tripPlanName"]))
        return true
    }

    fun removeLikeToTripPlan(env: DataFetchingEnvironment): Boolean {
        val me = env.me()
        val plan = keyed(env)
        plan["likedUsernames"] = (plan["likedUsernames"] as? List<*>).orEmpty() - me
        Store.users[me]?.let { user ->
            user["likedTripPlanKeys"] = Store.list(user["likedTripPlanKeys"])
                .filterNot { it["username"] == plan["username"] && it["tripPlanID"] == plan["tripPlanID"] }
        }
        complete(plan)
        return true
    }

    fun addTripPlanViews(env: DataFetchingEnvironment): Int {
        val plan = keyed(env)
        plan["views"] = (plan["views"] as? Int ?: 0) + 1
        return plan["views"] as Int
    }

    fun addTripPlanKeyToQuoteOrigin(env: DataFetchingEnvironment): Boolean {
        val me = env.me()
        val origin = keyed(env, "quoteOriginTripPlanKey")
        val destination = keyed(env, "quoteDestinationTripPlanKey")
        if (destination["username"] != me) error("Not authorized to quote into this trip plan")
        val keys = Store.list(origin["quoteDestinationTripPlanKeys"]).also { origin["quoteDestinationTripPlanKeys"] = it }
        if (keys.none { it["username"] == me && it["tripPlanID"] == destination["tripPlanID"] }) {
            keys += linkedMapOf("username" to me, "tripPlanID" to destination["tripPlanID"])
            if (origin["username"] != me) Store.addPoints(origin["username"], 3)
        }
        destination["quoteOriginTripPlanKey"] = linkedMapOf("username" to origin["username"], "tripPlanID" to origin["tripPlanID"])
        complete(origin)
        Store.notify(origin["username"], me, "quote", mapOf(
            "tripPlanID" to origin["tripPlanID"], "tripPlanName" to destination["tripPlanName"],
            "fromTripPlanID" to "$me:${destination["tripPlanID"]}", "fromTripPlanName" to origin["tripPlanName"],
        ))
        return true
    }
}
