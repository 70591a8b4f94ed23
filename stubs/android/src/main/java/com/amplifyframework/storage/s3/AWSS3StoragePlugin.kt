// Stand-in for Amplify's S3 storage plugin (com.amplifyframework:aws-storage-s3, not served at any
// version): uploadFile, getUrl and remove of keys under their access level's prefix
// (protected/<identityId>/<key> for PROTECTED) against the object store of the storage config's
// endpoint and bucket, over HTTPS. The caller's identity comes from Amplify Auth. The members the
// app never calls throw.
package com.amplifyframework.storage.s3

import android.content.Context
import com.amplifyframework.auth.AuthSession
import com.amplifyframework.auth.cognito.AWSCognitoAuthSession
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.Consumer
import com.amplifyframework.storage.StorageAccessLevel
import com.amplifyframework.storage.StorageException
import com.amplifyframework.storage.StoragePath
import com.amplifyframework.storage.StoragePlugin
import com.amplifyframework.storage.TransferState
import com.amplifyframework.storage.operation.StorageDownloadFileOperation
import com.amplifyframework.storage.operation.StorageGetUrlOperation
import com.amplifyframework.storage.operation.StorageListOperation
import com.amplifyframework.storage.operation.StorageRemoveOperation
import com.amplifyframework.storage.operation.StorageTransferOperation
import com.amplifyframework.storage.operation.StorageUploadFileOperation
import com.amplifyframework.storage.operation.StorageUploadInputStreamOperation
import com.amplifyframework.storage.options.StorageDownloadFileOptions
import com.amplifyframework.storage.options.StorageGetUrlOptions
import com.amplifyframework.storage.options.StorageListOptions
import com.amplifyframework.storage.options.StoragePagedListOptions
import com.amplifyframework.storage.options.StorageRemoveOptions
import com.amplifyframework.storage.options.StorageUploadFileOptions
import com.amplifyframework.storage.options.StorageUploadInputStreamOptions
import com.amplifyframework.storage.result.StorageDownloadFileResult
import com.amplifyframework.storage.result.StorageGetUrlResult
import com.amplifyframework.storage.result.StorageListResult
import com.amplifyframework.storage.result.StorageRemoveResult
import com.amplifyframework.storage.result.StorageTransferProgress
import com.amplifyframework.storage.result.StorageTransferResult
import com.amplifyframework.storage.result.StorageUploadFileResult
import com.amplifyframework.storage.result.StorageUploadInputStreamResult
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class AWSS3StoragePlugin : StoragePlugin<Any?>() {
    private lateinit var bucketUrl: String
    private val executor = Executors.newCachedThreadPool()

    override fun getPluginKey() = "awsS3StoragePlugin"

    override fun configure(pluginConfiguration: JSONObject?, context: Context) {
        val config = pluginConfiguration
            ?: throw StorageException("Missing storage configuration", "Add the awsS3StoragePlugin section to the storage configuration.")
        // This stub takes the bucket URL from an "endpoint" and a "bucket" entry, and getString
        // throws a JSONException when either is absent; the real plugin reads "bucket" and
        // "region" from its configuration and needs no endpoint.
        bucketUrl = config.getString("endpoint").trimEnd('/') + "/" + config.getString("bucket")
    }

    /**
     * Always null in this stub, unlike the real plugin, whose escape hatch hands back its
     * underlying S3 client.
     */
    override fun getEscapeHatch(): Any? = null

    /**
     * A fixed string in this stub; the real plugin reports the version of its own library build.
     */
    override fun getVersion() = "2.21.1"

    override fun uploadFile(
        key: String, local: File, options: StorageUploadFileOptions,
        onSuccess: Consumer<StorageUploadFileResult>, onError: Consumer<StorageException>,
    ): StorageUploadFileOperation<*> {
        val operation = object : StorageUploadFileOperation<StorageUploadFileOptions>(
            options, UUID.randomUUID().toString(), {}, onSuccess, onError,
        ) {
            private var state = TransferState.WAITING
            override fun start() = work(onSuccess, onError) {
                state = TransferState.IN_PROGRESS
                val connection = open(objectUrl(options.accessLevel, null, key), "PUT")
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", options.contentType ?: "application/octet-stream")
                connection.setFixedLengthStreamingMode(local.length())
                connection.outputStream.use { out -> local.inputStream().use { it.copyTo(out) } }
                check(connection)
                state = TransferState.COMPLETED
                StorageUploadFileResult.fromKey(key)
            }
            override fun getTransferState(): TransferState = state
            // Pausing, resuming and cancelling an upload all throw in this stub, while the real
            // plugin's transfer operations support them.
            override fun pause() = unsupported()
            override fun resume() = unsupported()
            override fun cancel() = unsupported()
        }
        operation.start()
        return operation
    }

    /**
     * The onProgress consumer is dropped here, so no progress is ever reported; the real plugin
     * sends transfer progress to it during the upload.
     */
    override fun uploadFile(
        key: String, local: File, options: StorageUploadFileOptions, onProgress: Consumer<StorageTransferProgress>,
        onSuccess: Consumer<StorageUploadFileResult>, onError: Consumer<StorageException>,
    ): StorageUploadFileOperation<*> = uploadFile(key, local, options, onSuccess, onError)

    override fun uploadFile(
        key: String, local: File, onSuccess: Consumer<StorageUploadFileResult>, onError: Consumer<StorageException>,
    ): StorageUploadFileOperation<*> = uploadFile(key, local, StorageUploadFileOptions.defaultInstance(), onSuccess, onError)

    override fun getUrl(
        key: String, options: StorageGetUrlOptions,
        onSuccess: Consumer<StorageGetUrlResult>, onError: Consumer<StorageException>,
    ): StorageGetUrlOperation<*> {
        val operation = object : StorageGetUrlOperation<StorageGetUrlOptions>(options) {
            override fun start() = work(onSuccess, onError) {
                // This stub builds the plain object URL without signing it or making any request,
                // so the URL never expires; the real plugin returns a presigned URL that expires
                // after the time set in the options.
                StorageGetUrlResult.fromUrl(URL(objectUrl(options.accessLevel, options.targetIdentityId, key)))
            }
        }
        operation.start()
        return operation
    }

    override fun getUrl(
        key: String, onSuccess: Consumer<StorageGetUrlResult>, onError: Consumer<StorageException>,
    ): StorageGetUrlOperation<*> = getUrl(key, StorageGetUrlOptions.defaultInstance(), onSuccess, onError)

    override fun remove(
        key: String, options: StorageRemoveOptions,
        onSuccess: Consumer<StorageRemoveResult>, onError: Consumer<StorageException>,
    ): StorageRemoveOperation<*> {
        val operation = object : StorageRemoveOperation<StorageRemoveOptions>(options) {
            override fun start() = work(onSuccess, onError) {
                check(open(objectUrl(options.accessLevel, options.targetIdentityId, key), "DELETE"))
                StorageRemoveResult.fromKey(key)
            }
        }
        operation.start()
        return operation
    }

    override fun remove(
        key: String, onSuccess: Consumer<StorageRemoveResult>, onError: Consumer<StorageException>,
    ): StorageRemoveOperation<*> = remove(key, StorageRemoveOptions.defaultInstance(), onSuccess, onError)

    /** Runs one request off the caller's thread and hands its result or its failure on. */
    private fun <T : Any> work(onSuccess: Consumer<T>, onError: Consumer<StorageException>, request: () -> T) {
        executor.execute {
            val result = try {
                request()
            } catch (e: StorageException) {
                return@execute onError.accept(e)
            } catch (e: Exception) {
                return@execute onError.accept(StorageException("Storage request failed: $e", e, "Check the connection to the storage endpoint."))
            }
            onSuccess.accept(result)
        }
    }

    /** The object's URL: its key under the access level's prefix, as the S3 plugin lays keys out. */
    private fun objectUrl(level: StorageAccessLevel?, targetIdentityId: String?, key: String): String {
        val path = when (level ?: StorageAccessLevel.PUBLIC) {
            StorageAccessLevel.PUBLIC -> "public/$key"
            StorageAccessLevel.PROTECTED -> "protected/${targetIdentityId ?: identityId()}/$key"
            StorageAccessLevel.PRIVATE -> "private/${targetIdentityId ?: identityId()}/$key"
        }
        return bucketUrl + "/" + path.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
    }

    /** The signed-in (or guest) identity of this app, from Amplify Auth. */
    private fun identityId(): String {
        val session = CompletableFuture<AuthSession>()
        Amplify.Auth.fetchAuthSession({ session.complete(it) }, { session.completeExceptionally(it) })
        val result = (session.get(60, TimeUnit.SECONDS) as AWSCognitoAuthSession).identityIdResult
        return result.value ?: throw StorageException("No identity for storage", result.error, "Sign in first.")
    }

    private fun open(url: String, method: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        connectTimeout = 30_000
        readTimeout = 60_000
    }

    private fun check(connection: HttpURLConnection) {
        val status = connection.responseCode
        connection.disconnect()
        if (status !in 200..299) {
            throw StorageException("Storage request failed with HTTP $status", "Check the key and the storage endpoint.")
        }
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not part of the storage stand-in")

    override fun getUrl(path: StoragePath, onSuccess: Consumer<StorageGetUrlResult>, onError: Consumer<StorageException>): StorageGetUrlOperation<*> = unsupported()
    override fun getUrl(path: StoragePath, options: StorageGetUrlOptions, onSuccess: Consumer<StorageGetUrlResult>, onError: Consumer<StorageException>): StorageGetUrlOperation<*> = unsupported()
    override fun downloadFile(key: String, local: File, onSuccess: Consumer<StorageDownloadFileResult>, onError: Consumer<StorageException>): StorageDownloadFileOperation<*> = unsupported()
    override fun downloadFile(path: StoragePath, local: File, onSuccess: Consumer<StorageDownloadFileResult>, onError: Consumer<StorageException>): StorageDownloadFileOperation<*> = unsupported()
    override fun downloadFile(key: String, local: File, options: StorageDownloadFileOptions, onSuccess: Consumer<StorageDownloadFileResult>, onError: Consumer<StorageException>): StorageDownloadFileOperation<*> = unsupported()
    override fun downloadFile(path: StoragePath, local: File, options: StorageDownloadFileOptions, onSuccess: Consumer<StorageDownloadFileResult>, onError: Consumer<StorageException>): StorageDownloadFileOperation<*> = unsupported()
    override fun downloadFile(key: String, local: File, options: StorageDownloadFileOptions, onProgress: Consumer<StorageTransferProgress>, onSuccess: Consumer<StorageDownloadFileResult>, onError: Consumer<StorageException>): StorageDownloadFileOperation<*> = unsupported()
    override fun downloadFile(path: StoragePath, local: File, options: StorageDownloadFileOptions, onProgress: Consumer<StorageTransferProgress>, onSuccess: Consumer<StorageDownloadFileResult>, onError: Consumer<StorageException>): StorageDownloadFileOperation<*> = unsupported()
    override fun uploadFile(path: StoragePath, local: File, onSuccess: Consumer<StorageUploadFileResult>, onError: Consumer<StorageException>): StorageUploadFileOperation<*> = unsupported()
    override fun uploadFile(path: StoragePath, local: File, options: StorageUploadFileOptions, onProgress: Consumer<StorageTransferProgress>, onSuccess: Consumer<StorageUploadFileResult>, onError: Consumer<StorageException>): StorageUploadFileOperation<*> = unsupported()
    override fun uploadFile(path: StoragePath, local: File, options: StorageUploadFileOptions, onSuccess: Consumer<StorageUploadFileResult>, onError: Consumer<StorageException>): StorageUploadFileOperation<*> = unsupported()
    override fun uploadInputStream(key: String, local: InputStream, onSuccess: Consumer<StorageUploadInputStreamResult>, onError: Consumer<StorageException>): StorageUploadInputStreamOperation<*> = unsupported()
    override fun uploadInputStream(path: StoragePath, local: InputStream, onSuccess: Consumer<StorageUploadInputStreamResult>, onError: Consumer<StorageException>): StorageUploadInputStreamOperation<*> = unsupported()
    override fun uploadInputStream(key: String, local: InputStream, options: StorageUploadInputStreamOptions, onSuccess: Consumer<StorageUploadInputStreamResult>, onError: Consumer<StorageException>): StorageUploadInputStreamOperation<*> = unsupported()
    override fun uploadInputStream(path: StoragePath, local: InputStream, options: StorageUploadInputStreamOptions, onSuccess: Consumer<StorageUploadInputStreamResult>, onError: Consumer<StorageException>): StorageUploadInputStreamOperation<*> = unsupported()
    override fun uploadInputStream(key: String, local: InputStream, options: StorageUploadInputStreamOptions, onProgress: Consumer<StorageTransferProgress>, onSuccess: Consumer<StorageUploadInputStreamResult>, onError: Consumer<StorageException>): StorageUploadInputStreamOperation<*> = unsupported()
    override fun uploadInputStream(path: StoragePath, local: InputStream, options: StorageUploadInputStreamOptions, onProgress: Consumer<StorageTransferProgress>, onSuccess: Consumer<StorageUploadInputStreamResult>, onError: Consumer<StorageException>): StorageUploadInputStreamOperation<*> = unsupported()
    override fun getTransfer(transferId: String, onReceived: Consumer<StorageTransferOperation<*, out StorageTransferResult>>, onError: Consumer<StorageException>) = unsupported()
    override fun remove(path: StoragePath, onSuccess: Consumer<StorageRemoveResult>, onError: Consumer<StorageException>): StorageRemoveOperation<*> = unsupported()
    override fun remove(path: StoragePath, options: StorageRemoveOptions, onSuccess: Consumer<StorageRemoveResult>, onError: Consumer<StorageException>): StorageRemoveOperation<*> = unsupported()
    override fun list(path: String, onSuccess: Consumer<StorageListResult>, onError: Consumer<StorageException>): StorageListOperation<*> = unsupported()
    override fun list(path: String, options: StorageListOptions, onSuccess: Consumer<StorageListResult>, onError: Consumer<StorageException>): StorageListOperation<*> = unsupported()
    override fun list(path: String, options: StoragePagedListOptions, onSuccess: Consumer<StorageListResult>, onError: Consumer<StorageException>): StorageListOperation<*> = unsupported()
    override fun list(path: StoragePath, options: StoragePagedListOptions, onSuccess: Consumer<StorageListResult>, onError: Consumer<StorageException>): StorageListOperation<*> = unsupported()
}
