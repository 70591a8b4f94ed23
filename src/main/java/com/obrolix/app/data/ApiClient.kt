/*
 * Wraps the Amplify GraphQL API in a suspending query call and a callback-based subscribe call.
 * query drops null-valued variables, builds a SimpleGraphQLRequest and passes it to execute, which
 * turns Amplify's success and failure callbacks into a resumed result or a thrown exception.
 * Documents not starting with "mutation" get up to MAX_ATTEMPTS tries, with a growing pause
 * between them. subscribe builds its request the same way and passes each response that carries
 * data to onData.
 */
package com.obrolix.app.data

import android.util.Log
import com.amplifyframework.api.aws.GsonVariablesSerializer
import com.amplifyframework.api.graphql.GraphQLOperation
import com.amplifyframework.api.graphql.GraphQLRequest
import com.amplifyframework.api.graphql.SimpleGraphQLRequest
import com.amplifyframework.core.Amplify
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * AWS Amplify GraphQL クライアントのラッパー。
 */
object ApiClient {
    const val API_USER_POOLS = "obrolixUserPools"
    const val API_IAM = "obrolixIam"

    private const val TAG = "obrolix.net"

    /** 試行回数（mutation はリトライしない） */
    private const val MAX_ATTEMPTS = 3

    /**
     * GraphQL query / mutation を実行する。query は失敗時に待機を挟んで再試行する。
     * @param apiName `obrolixUserPools` または `obrolixIam`
     * @param document GraphQL document
     * @param variables 変数 Map（null の値は除外される）
     * @param responseType レスポンス型（通常は DTO クラス）
     */
    suspend fun <T> query(
        apiName: String,
        document: String,
        variables: Map<String, Any?>,
        responseType: Class<T>
    ): T {
        val request = SimpleGraphQLRequest<T>(
            document,
            variables.filterValues { it != null },
            responseType,
            GsonVariablesSerializer()
        )
        // mutation は GraphQL 文書の先頭で判定する
        val isMutation = document.trimStart().startsWith("mutation")
        // Holds the most recent failure, so once every attempt has failed, the error from the
        // final attempt is the one thrown.
        var lastError: Throwable? = null
        // The return inside this lambda leaves query on the first success, so another iteration
        // runs only after a failure.
        repeat(if (isMutation) 1 else MAX_ATTEMPTS) { attempt ->
            try {
                return execute(apiName, request)
            } catch (e: Throwable) {
                lastError = e
                // No pause follows the final attempt; a mutation has only one attempt, so it never
                // waits.
                if (attempt < (if (isMutation) 1 else MAX_ATTEMPTS) - 1) {
                    // The pause grows linearly: 800 ms after the first failure, 1600 ms after the
                    // second.
                    val wait = 800L * (attempt + 1)
                    Log.w(TAG, "query retry ${attempt + 1}/$MAX_ATTEMPTS api=$apiName: ${e.message}")
                    kotlinx.coroutines.delay(wait)
                }
            }
        }
        throw lastError ?: IllegalStateException("GraphQL request failed: api=$apiName")
    }

    private suspend fun <T> execute(apiName: String, request: GraphQLRequest<T>): T {
        // Suspends until one of the two Amplify callbacks resumes the continuation.
        return suspendCancellableCoroutine { continuation ->
            Amplify.API.query(
                apiName,
                request,
                { response ->
                    // Errors without data (an authorization or validation failure) fail the call.
                    if (response.hasErrors() && !response.hasData()) {
                        continuation.resumeWithException(IllegalStateException(response.errors.joinToString("; ") { it.message }))
                    } else {
                        // A response that has both errors and data resumes with the data, and its
                        // errors are not reported.
                        continuation.resume(response.data)
                    }
                },
                { error ->
                    Log.e(TAG, "query ✗ api=$apiName", error)
                    continuation.resumeWithException(error)
                }
            )
        }
    }

    /**
     * GraphQL subscription を購読する。
     * 戻り値の Operation は呼び出し側が `cancel()` する責任を持つ。
     */
    fun <T> subscribe(
        apiName: String,
        document: String,
        variables: Map<String, Any?>,
        responseType: Class<T>,
        onData: (T) -> Unit,
        onError: (Throwable) -> Unit = {}
    ): GraphQLOperation<T>? {
        val request = SimpleGraphQLRequest<T>(
            document,
            variables.filterValues { it != null },
            responseType,
            GsonVariablesSerializer()
        )
        // Start and completion events are ignored, and a response whose data is null is dropped
        // without calling onData.
        return Amplify.API.subscribe(
            apiName,
            request,
            { /* started: no-op */ },
            { response -> response.data?.let(onData) },
            { error ->
                Log.e(TAG, "subscribe ✗ api=$apiName doc=${firstLine(document)}", error)
                onError(error)
            },
            { /* completed: no-op */ }
        )
    }

    /**
     * Gives the trimmed first line of the document, used only to identify the subscription in the
     * error log.
     */
    private fun firstLine(document: String): String =
        document.lineSequence().firstOrNull()?.trim().orEmpty()
}
