// Stand-in for the obrolix AppSync GraphQL API (schema in resources/api/schema.graphqls, run by
// graphql-java), its Cognito trigger, Rakuten's hotel search and the photo recognition service:
// the entry points that the stand-in server calls.
package stub.api

import com.google.gson.JsonElement
import graphql.ExecutionInput
import graphql.ExecutionResult
import graphql.GraphQL
import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import graphql.schema.idl.RuntimeWiring
import graphql.schema.idl.SchemaGenerator
import graphql.schema.idl.SchemaParser
import graphql.schema.idl.TypeRuntimeWiring
import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription
import java.util.concurrent.CopyOnWriteArrayList

/** Who sends a request: username null for a guest (IAM without sign-in). */
data class Caller(val username: String?, val identityId: String?)

internal val DataFetchingEnvironment.caller: Caller get() = graphQlContext.get("caller")
internal fun DataFetchingEnvironment.me(): String = caller.username ?: error("Unauthorized: sign in first")
internal fun DataFetchingEnvironment.arg(name: String): Any? = getArgument<Any?>(name)
internal fun DataFetchingEnvironment.str(name: String): String? = getArgument<Any?>(name) as String?
internal fun DataFetchingEnvironment.input(): Rec = Store.rec(Store.copy(getArgument("input")))

object Api {
    private class Listener(val query: String, val variables: Map<String, Any?>, val caller: Caller, val emit: (JsonElement) -> Unit)

    private val listeners = CopyOnWriteArrayList<Listener>()

    private val fetchers: Map<String, Map<String, (DataFetchingEnvironment) -> Any?>> = mapOf(
        "Query" to mapOf(
            "listPublishedTripPlans" to Plans::listPublishedTripPlans,
            "searchPublishedTripPlans" to Plans::searchPublishedTripPlans,
            "getUser" to Users::getUser,
            "getUserStatistics" to Plans::getUserStatistics,
            "getUserPointResource" to Plans::getUserPointResource,
            "listTripPlans" to Plans::listTripPlans,
            "getPublishedTripPlan" to Plans::getPublishedTripPlan,
            "getTranslatedTripPlan" to Plans::getTranslatedTripPlan,
            "getTripPlan" to Plans::getTripPlan,
            "searchLocation" to Geo::searchLocation,
            "searchGeoCodes" to Geo::searchGeoCodes,
            "listLikedTripPlans" to Plans::listLikedTripPlans,
            "listUserComments" to Board::listUserComments,
            "listPublishedCountries" to Plans::listPublishedCountries,
            "listCategorizedTripPlans" to Plans::listCategorizedTripPlans,
            "listTranslatedNtfsFromMng" to Users::listTranslatedNtfsFromMng,
            "listNotificationsFromApp" to Users::listNotificationsFromApp,
            "getBbsChannelsByParent" to Board::getBbsChannelsByParent,
            "listChannelTopics" to Board::listChannelTopics,
            "listTopicPosts" to Board::listTopicPosts,
            "listCommentCounts" to Board::listCommentCounts,
        ),
        "Mutation" to mapOf(
            "newAIBbs" to Board::newAIBbs,
            "createTripPlan" to Plans::createTripPlan,
            "updateTripPlan" to Plans::updateTripPlan,
            "updateUserTripPlan" to Plans::updateUserTripPlan,
            "deleteTripPlan" to Plans::deleteTripPlan,
            "addFirstPublishedOn" to Plans::addFirstPublishedOn,
            "addLikeToTripPlan" to Plans::addLikeToTripPlan,
            "removeLikeToTripPlan" to Plans::removeLikeToTripPlan,
            "addTripPlanKeyToQuoteOrigin" to Plans::addTripPlanKeyToQuoteOrigin,
            "addTripPlanViews" to Plans::addTripPlanViews,
            "updateUser" to Users::updateUser,
            "reportInappropriate" to Board::reportInappropriate,
            "createUserRequest" to Users::createUserRequest,
            "createWithdrawalRequest" to Users::createWithdrawalRequest,
            "postBbs" to Board::postBbs,
        ),
        // A subscription is run once per created object (the "event"); its argument filters it.
        "Subscription" to mapOf(
            "onCreateBbsPost" to { env -> event(env, "onCreateBbsPost", "topicId") },
            "onCreateBbsTopic" to { env -> event(env, "onCreateBbsTopic", "channelId") },
        ),
    )

    private val graphQL: GraphQL by lazy {
        val sdl = Api::class.java.getResource("/api/schema.graphqls")!!.readText()
        val wiring = RuntimeWiring.newRuntimeWiring()
        fetchers.forEach { (type, fields) ->
            wiring.type(TypeRuntimeWiring.newTypeWiring(type).dataFetchers(fields.mapValues { (_, f) -> DataFetcher { f(it) } }))
        }
        GraphQL.newGraphQL(SchemaGenerator().makeExecutableSchema(SchemaParser().parse(sdl), wiring.build())).build()
    }

    private fun event(env: DataFetchingEnvironment, field: String, argument: String): Publisher<Any> {
        val event = env.graphQlContext.get<Pair<String, Rec>?>("event")
        // An argument the client leaves out reads as null here, so only objects whose own field is
        // null pass, and the objects these events carry always have that field set; AppSync
        // instead applies no filter for an omitted subscription argument and delivers every
        // created object.
        val item = event?.takeIf { it.first == field && it.second[argument] == env.str(argument) }?.second
        // The stream from each run gives at most one item and then completes, whereas an AppSync
        // subscription stays open until the client ends it; the lasting subscription is imitated
        // by running the stored document again for every event in publish.
        return Publisher { subscriber ->
            subscriber.onSubscribe(object : Subscription {
                var done = false
                override fun request(n: Long) {
                    if (done) return
                    done = true
                    item?.let(subscriber::onNext)
                    subscriber.onComplete()
                }
                override fun cancel() { done = true }
            })
        }
    }

    private fun run(query: String, variables: Map<String, Any?>, operationName: String?, context: Map<String, Any>): ExecutionResult =
        graphQL.execute(ExecutionInput.newExecutionInput().query(query).variables(variables)
            .operationName(operationName).graphQLContext(context).build())

    /** A GraphQL request's {query, variables, operationName}. */
    private class GraphQLRequest(body: String) {
        private val request = Store.rec(Store.gson.fromJson(body, Map::class.java))
        val query = request["query"] as? String ?: ""
        @Suppress("UNCHECKED_CAST")
        val variables = request["variables"] as? Map<String, Any?> ?: emptyMap()
        val operationName = request["operationName"] as? String
    }

    /** POST /graphql: {query, variables, operationName} in, the GraphQL response out. */
    fun execute(body: String, caller: Caller): String {
        val request = GraphQLRequest(body)
        val (result, events) = synchronized(Store) {
            val result = run(request.query, request.variables, request.operationName, mapOf("caller" to caller))
            result to Store.events.toList().also { Store.events.clear() }
        }
        events.forEach(::publish)
        return Store.gson.toJson(result.toSpecification())
    }

    /** Runs each live subscription's document on a created post or topic; emits its data when it passes the filter. */
    private fun publish(event: Pair<String, Rec>) {
        for (listener in listeners) {
            val result = synchronized(Store) {
                run(listener.query, listener.variables, null, mapOf("caller" to listener.caller, "event" to event))
            }
            @Suppress("UNCHECKED_CAST")
            val stream = result.getData<Any?>() as? Publisher<ExecutionResult> ?: continue
            stream.subscribe(object : Subscriber<ExecutionResult> {
                override fun onSubscribe(s: Subscription) = s.request(Long.MAX_VALUE)
                override fun onNext(item: ExecutionResult) {
                    runCatching { listener.emit(Store.gson.toJsonTree(item.getData<Any?>())) }
                        .onFailure { println("[api] subscription emit failed: $it") }
                }
                override fun onError(t: Throwable) = println("[api] subscription failed: $t")
                override fun onComplete() {}
            })
        }
    }

    /** Realtime start of a {query, variables} request: checks the document, then emits each matching created object's data until closed. */
    fun subscribe(body: String, caller: Caller, emit: (data: JsonElement) -> Unit): AutoCloseable {
        val request = GraphQLRequest(body)
        val check = synchronized(Store) { run(request.query, request.variables, null, mapOf("caller" to caller)) }
        if (check.errors.isNotEmpty()) throw IllegalArgumentException(check.errors.joinToString("; ") { it.message })
        val listener = Listener(request.query, request.variables, caller, emit)
        listeners += listener
        return AutoCloseable { listeners.remove(listener) }
    }

    /** How many live subscriptions [username] holds whose variables include all of [variables]. */
    fun subscriptionCount(username: String?, variables: Map<String, String>): Int =
        listeners.count { l -> l.caller.username == username && variables.all { (k, v) -> l.variables[k] == v } }

    /** Cognito's post-confirmation trigger: the user's record. */
    fun onUserConfirmed(username: String, email: String) {
        synchronized(Store) { Store.users.getOrPut(username) { Store.newUser(username, email) } }
    }

    /** The identity pool gave [username] the identity [identityId]. */
    fun onIdentity(username: String, identityId: String) {
        synchronized(Store) {
            val user = Store.users[username] ?: return
            user["identityID"] = identityId
            Store.plans.values.filter { it["username"] == username && it["identityID"] == null }.forEach { it["identityID"] = identityId }
        }
    }

    /** GET /services/api/Travel/SimpleHotelSearch/20170426 with its query parameters: the HTTP status and answer. */
    fun hotelSearch(query: Map<String, String>): Pair<Int, String> = synchronized(Store) { Geo.hotelSearch(query) }

    /** POST /vision/recognize: {latitude, longitude, images} in; the HTTP status and the recognised place (or {error}) out. */
    fun recognize(body: String): Pair<Int, String> = synchronized(Store) { Geo.recognize(body) }
}
