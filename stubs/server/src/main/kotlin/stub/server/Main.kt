// Stand-in server for the backends the app reaches (README, "Stand-ins"): one HTTPS process on
// 127.0.0.1:443 standing in for Cognito (POST /), AppSync (POST /graphql and its realtime
// websocket), the S3 bucket behind the storage plugin (/s3/<bucket>/<key>), Rakuten's
// SimpleHotelSearch and the photo recognition service. The GraphQL data lives in stub.api.
package stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.eclipse.jetty.http.HttpHeader
import org.eclipse.jetty.io.Content
import org.eclipse.jetty.server.Handler
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Response
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.server.handler.ContextHandler
import org.eclipse.jetty.util.Callback
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler
import stub.api.Api
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

fun log(message: String) = println("${Instant.now()} $message")

/** A GraphQL errors list holding one error of [type]. */
fun graphQLErrors(type: String, message: String?) =
    JsonArray().apply { add(JsonObject().apply { addProperty("errorType", type); addProperty("message", message) }) }

fun main() {
    val target = File(Routes::class.java.protectionDomain.codeSource.location.toURI()).parentFile
    val ssl = SslContextFactory.Server().apply {
        keyStorePath = System.getProperty("stub.keystore", File(target, "server.p12").path)
        keyStoreType = "PKCS12"
        keyStorePassword = System.getProperty("stub.keystore.password", "changeit")
        isSniRequired = false
    }
    val http = HttpConfiguration().apply { addCustomizer(SecureRequestCustomizer().apply { isSniHostCheck = false }) }
    val server = Server()
    server.addConnector(ServerConnector(server, SslConnectionFactory(ssl, "http/1.1"), HttpConnectionFactory(http)).apply {
        host = System.getProperty("stub.host", "127.0.0.1")
        port = Integer.getInteger("stub.port", 443)
    })
    val context = ContextHandler("/")
    context.handler = WebSocketUpgradeHandler.from(server, context) { container ->
        container.idleTimeout = Duration.ofMinutes(10)
        container.addMapping("/graphql/realtime") { _, response, _ ->
            response.acceptedSubProtocol = "graphql-ws"
            RealtimeSocket()
        }
    }.apply { handler = Routes() }
    server.handler = context
    server.start()
    log("stand-in server listening on https://${System.getProperty("stub.host", "127.0.0.1")}:${Integer.getInteger("stub.port", 443)}")
    server.join()
}

/** The HTTP routes. */
class Routes : Handler.Abstract() {
    private class StoredObject(val contentType: String, val bytes: ByteArray)
    private val objects = ConcurrentHashMap<String, StoredObject>()

    override fun handle(request: Request, response: Response, callback: Callback): Boolean {
        val path = request.httpURI.decodedPath
        val method = request.method
        try {
            when {
                method == "POST" && path == "/" -> cognito(request, response, callback)
                method == "POST" && path == "/graphql" -> {
                    val body = Content.Source.asString(request)
                    val answer = try {
                        Api.execute(body, Cognito.caller(request.headers.get(HttpHeader.AUTHORIZATION)))
                    } catch (e: CognitoException) {
                        """{"data":null,"errors":${graphQLErrors(e.type, e.message)}}"""
                    }
                    send(response, callback, 200, "application/json", answer)
                }
                path.startsWith("/s3/") -> objectStore(method, path.removePrefix("/s3/"), request, response, callback)
                method == "GET" && path == "/services/api/Travel/SimpleHotelSearch/20170426" -> {
                    val query = Request.extractQueryParameters(request).associate { it.name to it.value }
                    val (status, answer) = Api.hotelSearch(query)
                    send(response, callback, status, "application/json", answer)
                }
                method == "POST" && path == "/vision/recognize" -> {
                    val (status, answer) = Api.recognize(Content.Source.asString(request))
                    send(response, callback, status, "application/json", answer)
                }
                method == "GET" && path == "/mailbox" -> {
                    val mail = Cognito.lastMail(Request.extractQueryParameters(request).getValue("username").orEmpty())
                    if (mail == null) send(response, callback, 404, "application/json", """{"message":"no mail"}""")
                    else send(response, callback, 200, "application/json", JsonObject().apply {
                        addProperty("username", mail.username); addProperty("code", mail.code); addProperty("purpose", mail.purpose)
                    }.toString())
                }
                method == "GET" && path == "/subscriptions" -> {
                    val query = Request.extractQueryParameters(request).let { q -> q.names.associateWith { q.getValue(it) } }
                    val count = Api.subscriptionCount(query["username"], query - "username")
                    send(response, callback, 200, "application/json", """{"count":$count}""")
                }
                else -> send(response, callback, 404, "text/plain", "not found: $method $path")
            }
        } catch (e: Exception) {
            log("error on $method $path: $e")
            e.printStackTrace(System.out)
            send(response, callback, 500, "text/plain", e.toString())
        }
        return true
    }

    private fun cognito(request: Request, response: Response, callback: Callback) {
        val target = request.headers.get("X-Amz-Target").orEmpty()
        val body = Content.Source.asString(request).ifBlank { "{}" }
        val (status, answer) = try {
            200 to Cognito.handle(target, JsonParser.parseString(body).asJsonObject)
        } catch (e: CognitoException) {
            log("cognito $target -> ${e.type}: ${e.message}")
            400 to JsonObject().apply { addProperty("__type", e.type); addProperty("message", e.message) }
        }
        send(response, callback, status, "application/x-amz-json-1.1", answer.toString())
    }

    private fun objectStore(method: String, key: String, request: Request, response: Response, callback: Callback) {
        when (method) {
            "PUT" -> {
                val bytes = Content.Source.asInputStream(request).readAllBytes()
                // Stores the body with only its content type and checks no request signature; real
                // S3 refuses unsigned or wrongly signed requests and returns an ETag header for
                // each PUT, which this stub never sets.
                objects[key] = StoredObject(request.headers.get(HttpHeader.CONTENT_TYPE) ?: "application/octet-stream", bytes)
                log("object stored: $key (${bytes.size} bytes)")
                send(response, callback, 200, "text/plain", "")
            }
            "GET", "HEAD" -> {
                // A missing key gives a plain-text 404 here, whereas S3 answers with a 404
                // carrying an XML error body whose code is NoSuchKey.
                val stored = objects[key] ?: return send(response, callback, 404, "text/plain", "NoSuchKey: $key")
                response.status = 200
                response.headers.put(HttpHeader.CONTENT_TYPE, stored.contentType)
                response.headers.put(HttpHeader.CONTENT_LENGTH, stored.bytes.size.toLong())
                response.write(true, if (method == "GET") ByteBuffer.wrap(stored.bytes) else ByteBuffer.allocate(0), callback)
            }
            "DELETE" -> {
                objects.remove(key)
                response.status = 204
                callback.succeeded()
            }
            else -> send(response, callback, 405, "text/plain", "method not allowed")
        }
    }

    private fun send(response: Response, callback: Callback, status: Int, contentType: String, body: String) {
        response.status = status
        response.headers.put(HttpHeader.CONTENT_TYPE, "$contentType; charset=utf-8")
        response.write(true, ByteBuffer.wrap(body.toByteArray()), callback)
    }
}
