package com.obrolix.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

private const val TAG = "obrolix.upload"

private const val UPLOAD_MAX_ATTEMPTS = 3

/**
 * Streams a GET response body into dest and returns the bytes copied. Timeouts are in
 * milliseconds, so 30 s to connect and 120 s to read.
 */
internal suspend fun downloadImage(url: String, dest: File): Long = withContext(Dispatchers.IO) {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 30000
        readTimeout = 120000
    }
    try {
        conn.inputStream.use { input ->
            FileOutputStream(dest).use { output ->
                input.copyTo(output)
            }
        }
    } finally {
        // Runs even when the copy throws.
        conn.disconnect()
    }
}
