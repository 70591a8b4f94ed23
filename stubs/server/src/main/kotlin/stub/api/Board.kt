// Stand-in for the obrolix backend's resolvers of the board (channels, topics, posts, trip plan
// comments, reports) and for its AI assistant, whose answers are composed from the question and the
// stored plans that match it.
package stub.api

import graphql.schema.DataFetchingEnvironment

internal object Board {
    const val AI_USER = "obrolix-ai"
    private const val AI_CHANNEL = "ai"
    const val EDIT = 1
    const val DELETE = 2

    fun getBbsChannelsByParent(env: DataFetchingEnvironment): Rec {
        val items = Store.channels.filter { it["parentChannelId"] == env.str("parentChannelId") }
            .sortedBy { it["order"] as? Int ?: 0 }
            .map { channel ->
                val topics = Store.topics.filter { it["channelId"] == channel["channelId"] }
                LinkedHashMap(channel).also {
                    it["topicCount"] = topics.size
                    it["lastPostedOn"] = topics.mapNotNull { t -> t["lastPostedOn"] as? String }.maxOrNull()
                }
            }
        return linkedMapOf("items" to items, "nextToken" to null)
    }

    fun listChannelTopics(env: DataFetchingEnvironment): List<Rec> {
        val (channelId, ownername, topicId) = listOf(env.str("channelId"), env.str("ownername"), env.str("topicId"))
        return Store.topics.filter {
            (channelId == null || it["channelId"] == channelId) && (ownername == null || it["ownername"] == ownername) &&
                (topicId == null || it["topicId"] == topicId) && (it["ownerOnly"] != true || it["ownername"] == env.caller.username)
        }.sortedByDescending { it["lastPostedOn"] as String }
    }

    /** A topic's posts, or the comments on a plan, a route or a spot (routeID and spotId as given). */
    fun listTopicPosts(env: DataFetchingEnvironment): List<Rec> {
        val topicId = env.str("topicId")
        return Store.posts.filter {
            if (topicId != null) it["topicId"] == topicId
            else it["tripPlanID"] != null && it["ownername"] == env.str("ownername") && it["tripPlanID"] == env.str("tripPlanID") &&
                it["routeID"] == env.str("routeID") && it["spotId"] == env.str("spotId")
        }
    }

    fun listCommentCounts(env: DataFetchingEnvironment): List<Rec> =
        Store.posts.filter { it["ownername"] == env.str("ownername") && it["tripPlanID"] == env.str("tripPlanID") && it["deleted"] != true }
            .groupBy { it["routeID"] to it["spotId"] }
            .map { (place, posts) ->
                linkedMapOf("ownername" to env.str("ownername"), "tripPlanID" to env.str("tripPlanID"),
                    "routeID" to place.first, "spotId" to place.second, "count" to posts.size)
            }

    fun listUserComments(env: DataFetchingEnvironment): List<Rec> {
        val me = env.me()
        return Store.posts.filter { it["username"] == me && it["tripPlanID"] != null && it["deleted"] != true }
            .groupBy { it["ownername"] to it["tripPlanID"] }
            .mapNotNull { (key, posts) ->
                val plan = Plans.plan(key.first, key.second) ?: return@mapNotNull null
                linkedMapOf("ownername" to key.first, "tripPlanID" to key.second, "tripPlanName" to plan["tripPlanName"],
                    "identityID" to plan["identityID"], "tripPlanThumbnailID" to plan["tripPlanThumbnailID"], "commentCount" to posts.size)
            }.reversed()
    }

    private fun result(post: Rec) = linkedMapOf(
        "channelId" to Store.topics.firstOrNull { it["topicId"] == post["topicId"] }?.get("channelId"),
        "ownername" to post["ownername"], "topicId" to post["topicId"], "postId" to post["postId"],
    )

    /**
     * One mutation for all writes: topicModifyType 1 edits and 2 deletes the post postId; channelId
     * with topic (and no topicId) opens a topic whose first post is content; topicId posts into that
     * topic; ownername with tripPlanID (routeID, spotId) comments on a plan. askAI adds the AI's answer.
     */
    fun postBbs(env: DataFetchingEnvironment): Rec {
        val me = env.me()
        val content = env.str("content")
        val anonymous = env.arg("anonymous") == true
        env.arg("topicModifyType")?.let { type ->
            val post = Store.posts.firstOrNull { it["postId"] == env.str("postId") } ?: error("Post not found")
            if (post["username"] != me) error("Not authorized to modify this post")
            when (type) {
                EDIT -> post["content"] = content
                DELETE -> { post["deleted"] = true; post["content"] = "" }
                else -> error("Unknown topicModifyType $type")
            }
            post["updatedOn"] = Store.now()
            return result(post)
        }
        val topicId = env.str("topicId")
        val tripPlanID = env.str("tripPlanID")
        val post = when {
            topicId == null && tripPlanID == null -> {
                val channelId = env.str("channelId") ?: error("channelId required")
                if (Store.channels.none { it["channelId"] == channelId }) error("Channel not found: $channelId")
                val topic = newTopic(me, channelId, env.str("topic") ?: error("topic required"), false)
                newPost(me, content ?: topic["topic"] as String, topic, anonymous = anonymous)
            }
            topicId != null -> {
                val topic = Store.topics.firstOrNull { it["topicId"] == topicId } ?: error("Topic not found: $topicId")
                newPost(me, content.orEmpty(), topic, replyPostId = env.str("replyPostId"), anonymous = anonymous).also {
                    Store.notify(topic["ownername"], me, "bbs", mapOf(
                        "fromTripPlanID" to "${topic["ownername"]}:${topic["topicId"]}", "fromTripPlanName" to topic["topic"]))
                }
            }
            else -> {
                val plan = Plans.plan(env.str("ownername"), tripPlanID) ?: error("TripPlan not found")
                newPost(me, content.orEmpty(), null, replyPostId = env.str("replyPostId"), anonymous = anonymous,
                    on = mapOf("ownername" to plan["username"], "tripPlanID" to tripPlanID, "routeID" to env.str("routeID"), "spotId" to env.str("spotId"))).also {
                    Store.notify(plan["username"], me, "comment", mapOf(
                        "tripPlanID" to tripPlanID, "tripPlanName" to plan["tripPlanName"],
                        "fromTripPlanID" to "${plan["username"]}:$tripPlanID", "fromTripPlanName" to plan["tripPlanName"]))
                }
            }
        }
        if (env.arg("askAI") == true) answer(post)
        return result(post)
    }

    /** A consultation topic in the AI channel, owned by the caller; the result names the AI's answer post. */
    fun newAIBbs(env: DataFetchingEnvironment): Rec {
        val me = env.me()
        val theme = Store.rec(env.arg("newTheme"))
        val destination = theme["destination"] as? String ?: ""
        val purpose = theme["purpose"] as? String ?: ""
        val topic = newTopic(me, AI_CHANNEL, listOf(destination, purpose).filter { it.isNotBlank() }.joinToString(" / "), true)
        val question = newPost(me, "行き先: $destination\n目的: $purpose", topic, anonymous = env.arg("anonymous") == true)
        return result(answer(question))
    }

    fun reportInappropriate(env: DataFetchingEnvironment): Boolean {
        val me = env.me()
        val post = Store.posts.firstOrNull { it["postId"] == env.str("postId") && it["username"] == env.str("ownername") } ?: return false
        Store.reports += linkedMapOf("reporter" to me, "postId" to post["postId"], "ownername" to post["username"], "reportedOn" to Store.now())
        println("[api] post ${post["postId"]} by ${post["username"]} reported by $me")
        return true
    }

    private fun newTopic(me: String, channelId: String, title: String, ownerOnly: Boolean): Rec =
        linkedMapOf<String, Any?>("ownername" to me, "topicId" to Store.newId(), "topic" to title, "channelId" to channelId,
            "postCount" to 0, "lastPostedOn" to Store.now(), "closedOn" to null, "pinTop" to false, "ownerOnly" to ownerOnly,
            "createdOn" to Store.now()).also {
            Store.topics += it
            Store.events += "onCreateBbsTopic" to it
        }

    private fun newPost(
        username: String, content: String, topic: Rec?, replyPostId: String? = null, anonymous: Boolean = false,
        on: Map<String, Any?> = emptyMap(),
    ): Rec {
        val user = Store.users[username]
        val now = Store.now()
        val post = linkedMapOf<String, Any?>(
            "username" to username,
            "displayName" to if (anonymous) "匿名" else user?.get("displayName") ?: if (username == AI_USER) "AIアシスタント" else username,
            "profileId" to user?.get("identityID")?.takeIf { !anonymous && user["hasProfileImage"] == true },
            "postId" to Store.newId(), "topicId" to topic?.get("topicId"), "ownername" to topic?.get("ownername"),
            "content" to content, "replyPostId" to replyPostId, "deleted" to false,
            "createdOn" to now, "updatedOn" to now, "anonymous" to anonymous,
        )
        post.putAll(on)
        Store.posts += post
        topic?.let {
            it["postCount"] = (it["postCount"] as Int) + 1
            it["lastPostedOn"] = post["createdOn"]
            Store.events += "onCreateBbsPost" to post
        }
        return post
    }

    /** The AI's reply to [question], in the same topic or on the same plan, route and spot. */
    private fun answer(question: Rec): Rec {
        val topic = Store.topics.firstOrNull { it["topicId"] == question["topicId"] }
        val context = Plans.plan(question["ownername"], question["tripPlanID"])?.let { plan ->
            Plans.spots(plan).firstOrNull { it["spotId"] == question["spotId"] }?.let { "${it["name"]} ${it["address"]}" }
        }
        val text = listOfNotNull(topic?.get("topic") as? String, context, question["content"] as String).joinToString("\n")
        return newPost(AI_USER, compose(question["content"] as String, context, text), topic, replyPostId = question["postId"] as String,
            on = mapOf("ownername" to question["ownername"], "tripPlanID" to question["tripPlanID"],
                "routeID" to question["routeID"], "spotId" to question["spotId"]))
    }

    /** Stand-in for the AI: quotes the question and lists the published plans and places it names. */
    private fun compose(question: String, spot: String?, text: String): String {
        fun named(words: List<Any?>) = words.filterIsInstance<String>().filter { it.length >= 2 }.count { text.contains(it) }
        fun area(address: Any?) = Plans.prefectureOf(address)?.let { if (it == "北海道") it else it.dropLast(1) }
        val plans = Store.plans.values.filter { it["accessLevel"] == "public" }
            .map { plan ->
                plan to named(listOf(plan["tripPlanName"]) + (plan["tripPlanTags"] as? List<*>).orEmpty() +
                    Plans.spots(plan).flatMap { listOf(it["name"], area(it["address"])) })
            }
            .filter { it.second > 0 }.sortedByDescending { it.second }.take(3).map { it.first }
        val places = Store.places.filter { place ->
            named(listOf(place["name"], area(place["address"]))) > 0 ||
                Store.regions.keys.any { text.contains(it) && Plans.inPrefecture(place["address"] as String, it) }
        }.take(5)
        return buildString {
            appendLine("※ これはスタンドインのAIによる回答です（ご質問と公開されている旅程から組み立てています）。")
            appendLine()
            appendLine("### ご質問")
            question.lines().forEach { appendLine("> $it") }
            spot?.let { appendLine("（スポット: $it）") }
            appendLine()
            appendLine("### 参考になる旅程")
            if (plans.isEmpty()) appendLine("該当する公開旅程は見つかりませんでした。")
            plans.forEach { plan ->
                appendLine("- **${plan["tripPlanName"]}**（${plan["displayName"]}）: " +
                    Plans.spots(plan).joinToString(" → ") { it["name"] as? String ?: "" })
            }
            if (places.isNotEmpty()) {
                appendLine()
                appendLine("### おすすめのスポット")
                places.forEach { appendLine("- **${it["name"]}**（${it["address"]}）: ${it["note"] ?: ""}") }
            }
        }.trimEnd()
    }
}
