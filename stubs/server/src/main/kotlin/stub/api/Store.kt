// Stand-in for the obrolix backend's tables: the data of the stand-in API, kept in memory while the
// server runs and seeded from the plain data files in resources/api/.
package stub.api

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

internal typealias Rec = MutableMap<String, Any?>

internal object Store {
    val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    val users = LinkedHashMap<String, Rec>()
    val plans = LinkedHashMap<String, Rec>()
    val topics = mutableListOf<Rec>()
    val posts = mutableListOf<Rec>()
    val notifications = mutableListOf<Rec>()
    val requests = mutableListOf<Rec>()
    val reports = mutableListOf<Rec>()
    val channels = list(load("channels.json"))
    val notices = list(load("notices.json"))
    val hotels = list(load("hotels.json"))
    private val gazetteer = rec(load("places.json"))
    val places = list(gazetteer["places"])
    @Suppress("UNCHECKED_CAST")
    val regions = gazetteer["regions"] as Map<String, List<String>>

    /** Created posts and topics, published to the subscriptions once the request has run. */
    val events = mutableListOf<Pair<String, Rec>>()

    init {
        val seed = rec(load("plans.json"))
        list(seed["users"]).forEach { users[it["username"] as String] = newUser(it["username"] as String, null).apply { putAll(it) } }
        list(seed["plans"]).forEach { plans[key(it["username"], it["tripPlanID"])] = createPlan(it) }
    }

    private fun load(name: String): Any? =
        Store::class.java.getResourceAsStream("/api/$name")!!.reader(Charsets.UTF_8).use { copy(gson.fromJson(it, Any::class.java)) }

    /** A mutable deep copy; whole numbers become Int, as graphql-java gives them. */
    fun copy(v: Any?): Any? = when (v) {
        is Map<*, *> -> v.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to copy(it.value) }
        is List<*> -> v.mapTo(mutableListOf()) { copy(it) }
        is Long -> v.toInt()
        else -> v
    }

    @Suppress("UNCHECKED_CAST")
    fun rec(v: Any?): Rec = v as Rec

    @Suppress("UNCHECKED_CAST")
    fun list(v: Any?): MutableList<Rec> = (v as? MutableList<Rec>) ?: mutableListOf()

    fun now(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

    fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(14)

    fun key(username: Any?, tripPlanID: Any?) = "$username/$tripPlanID"

    fun newUser(username: String, email: String?): Rec = linkedMapOf(
        "username" to username, "email" to email, "identityID" to null, "displayName" to username,
        "gainedTotalPoints" to 0, "currentPoints" to 0, "noMagazine" to false, "readNotifications" to mutableListOf<String>(),
        "checkedLastNoticeOn" to null, "isDisplayUnreadMark" to false, "hasProfileImage" to false,
        "introduction" to "", "createdOn" to now(), "updatedOn" to now(),
        "likedTripPlanKeys" to mutableListOf<Rec>(), "owner" to username,
    )

    /** A new plan from [input], with the defaults of the fields it leaves out, completed by Plans.complete. */
    fun createPlan(input: Rec): Rec = linkedMapOf<String, Any?>(
        "tripPlanTags" to mutableListOf<String>(), "tripPlanCategories" to mutableListOf<String>(),
        "tripPlanPhotoList" to mutableListOf<Rec>(), "accessLevel" to "private", "likedUsernames" to mutableListOf<String>(),
        "quoteDestinationTripPlanKeys" to mutableListOf<Rec>(), "views" to 0, "routes" to mutableListOf<Rec>(),
    ).also { plan ->
        plan.putAll(input)
        val user = users[plan["username"]]
        for (f in listOf("identityID", "displayName", "hasProfileImage")) if (plan[f] == null) plan[f] = user?.get(f)
        if (plan["createdOn"] == null) plan["createdOn"] = now()
        if (plan["updatedOn"] == null) plan["updatedOn"] = plan["createdOn"]
    }.let(Plans::complete)

    fun addPoints(username: Any?, points: Int) {
        val user = users[username] ?: return
        user["gainedTotalPoints"] = (user["gainedTotalPoints"] as? Int ?: 0) + points
        user["currentPoints"] = (user["currentPoints"] as? Int ?: 0) + points
    }

    /** A notification to [to] about something [from] did; none when one acts on one's own things. */
    fun notify(to: Any?, from: String, type: String, fields: Map<String, Any?>) {
        val recipient = users[to] ?: return
        if (to == from) return
        val sender = users[from]
        notifications += linkedMapOf<String, Any?>(
            "username" to to, "notificationID" to newId(), "notifiedOn" to now(), "type" to type,
            "fromUsername" to from, "fromDisplayName" to sender?.get("displayName"),
            "fromIdentityID" to sender?.get("identityID"), "fromHasProfileImage" to sender?.get("hasProfileImage"),
        ).also { it.putAll(fields) }
        recipient["isDisplayUnreadMark"] = true
    }
}
