// Stand-in for the obrolix backend's resolvers of users: profiles, notifications, the operators'
// notices (with a stand-in translation), and user and withdrawal requests.
package stub.api

import graphql.schema.DataFetchingEnvironment

internal object Users {
    fun getUser(env: DataFetchingEnvironment): Rec? = Store.users[env.str("username")]

    /** The fields given are set; a new name or profile image is carried to the user's plans. */
    fun updateUser(env: DataFetchingEnvironment): Rec {
        val input = env.input()
        val user = Store.users[input["username"]] ?: error("User not found: ${input["username"]}")
        if (user["username"] != env.me()) error("Not authorized to update ${input["username"]}")
        user.putAll(input)
        user["updatedOn"] = Store.now()
        val carried = listOf("displayName", "hasProfileImage", "identityID").filter(input::containsKey)
        if (carried.isNotEmpty()) Store.plans.values.filter { it["username"] == user["username"] }
            .forEach { plan -> carried.forEach { plan[it] = input[it] }; Plans.complete(plan) }
        return user
    }

    /** Newest first; a page starts after the notification named by notificationID and notifiedOn. */
    fun listNotificationsFromApp(env: DataFetchingEnvironment): Rec {
        val username = env.str("username") ?: env.me()
        if (username != env.me()) error("Not authorized to read notifications of $username")
        val getType = env.str("getType")
        val all = Store.notifications
            .filter { it["username"] == username && (getType == null || it["type"] == getType) }
            .sortedWith(compareByDescending<Rec> { it["notifiedOn"] as String }.thenByDescending { it["notificationID"] as String })
        val after = env.str("notificationID")?.let { id -> all.indexOfFirst { it["notificationID"] == id } } ?: -1
        val rest = all.drop(after + 1)
        val page = rest.take(env.arg("limit") as Int? ?: 20)
        val last = page.lastOrNull()?.takeIf { rest.size > page.size }
        return linkedMapOf(
            "lastEvaluatedKey" to last?.let { mapOf("notifiedOn" to it["notifiedOn"], "notificationID" to it["notificationID"], "username" to username) },
            "notifications" to page,
        )
    }

    /** Stand-in translation: notices are written in Japanese; other targets get the text marked. */
    fun listTranslatedNtfsFromMng(env: DataFetchingEnvironment): List<Rec> {
        val target = env.str("target") ?: "ja"
        fun tr(s: Any?) = if (target == "ja") s else "[$target stand-in translation] $s"
        return Store.notices.sortedByDescending { it["notifyOn"] as String }.map { notice ->
            LinkedHashMap(notice).also {
                it["translatedTitle"] = tr(notice["title"])
                it["translatedBody"] = (notice["bodies"] as? List<*>).orEmpty().map(::tr)
            }
        }
    }

    fun createUserRequest(env: DataFetchingEnvironment): Rec = request(env, "user")

    fun createWithdrawalRequest(env: DataFetchingEnvironment): Rec = request(env, "withdrawal")

    private fun request(env: DataFetchingEnvironment, kind: String): Rec {
        val me = env.me()
        val input = env.input()
        if ((input["username"] ?: me) != me) error("Not authorized to request for ${input["username"]}")
        val request = linkedMapOf<String, Any?>("kind" to kind, "username" to me, "requestID" to Store.newId(), "createdOn" to Store.now())
        request.putAll(input - "username")
        Store.requests += request
        println("[api] $kind request ${request["requestID"]} from $me: ${input - "username"}")
        return request
    }
}
