// Stand-in for AppSync's realtime endpoint (wss://<host>/graphql/realtime, subprotocol graphql-ws),
// as Amplify's API plugin speaks it: connection_init -> connection_ack and keep-alives; start ->
// start_ack and a data message for each event of stub.api's subscription; stop -> complete.
package stub.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.eclipse.jetty.websocket.api.Callback
import org.eclipse.jetty.websocket.api.Session
import stub.api.Api
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class RealtimeSocket : Session.Listener.AutoDemanding {
    private lateinit var session: Session
    private val subscriptions = ConcurrentHashMap<String, AutoCloseable>()
    private var keepAlive: ScheduledFuture<*>? = null

    override fun onWebSocketOpen(session: Session) {
        this.session = session
    }

    override fun onWebSocketText(message: String) {
        val msg = JsonParser.parseString(message).asJsonObject
        val id = msg.get("id")?.asString
        when (msg.get("type")?.asString) {
            "connection_init" -> {
                // Acknowledges any connection_init without looking at authorization. AppSync
                // checks the authorization sent with the handshake and answers with a connection
                // error when it fails. Here the token is read only per subscription, in start.
                send(message("connection_ack", null, JsonObject().apply { addProperty("connectionTimeoutMs", TIMEOUT_MS) }))
                keepAlive = timer.scheduleAtFixedRate({ send(message("ka", null, null)) }, KA_MS, KA_MS, TimeUnit.MILLISECONDS)
            }
            "start" -> start(id.orEmpty(), msg.getAsJsonObject("payload") ?: JsonObject())
            "stop" -> {
                subscriptions.remove(id)?.close()
                send(message("complete", id, null))
            }
        }
    }

    private fun start(id: String, payload: JsonObject) {
        try {
            val headers = payload.getAsJsonObject("extensions")?.getAsJsonObject("authorization") ?: JsonObject()
            val authorization = headers.entrySet().firstOrNull { it.key.equals("Authorization", ignoreCase = true) }?.value?.asString
            val caller = Cognito.caller(authorization)
            subscriptions[id] = Api.subscribe(payload.get("data").asString, caller) { data ->
                send(message("data", id, JsonObject().apply { add("data", data) }))
            }
            send(message("start_ack", id, null))
            log("subscription $id started for ${caller.username ?: "guest"}")
        } catch (e: Exception) {
            log("subscription $id refused: $e")
            send(message("error", id, JsonObject().apply { add("errors", graphQLErrors((e as? CognitoException)?.type ?: e.javaClass.simpleName, e.message)) }))
        }
    }

    override fun onWebSocketClose(statusCode: Int, reason: String?) {
        keepAlive?.cancel(false)
        subscriptions.values.forEach { it.close() }
        subscriptions.clear()
    }

    private fun message(type: String, id: String?, payload: JsonObject?) = JsonObject().apply {
        addProperty("type", type)
        if (id != null) addProperty("id", id)
        if (payload != null) add("payload", payload)
    }

    /** Sends one message at a time, waiting for the previous one to be written. */
    private fun send(message: JsonObject) = synchronized(this) {
        if (!session.isOpen) return@synchronized
        val written = CompletableFuture<Unit>()
        session.sendText(message.toString(), Callback.from({ written.complete(Unit) }, { written.completeExceptionally(it) }))
        runCatching { written.get(10, TimeUnit.SECONDS) }.onFailure { log("realtime send failed: $it") }
    }

    companion object {
        private const val TIMEOUT_MS = 300_000L
        private const val KA_MS = 60_000L
        private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "realtime-ka").apply { isDaemon = true } }
    }
}
