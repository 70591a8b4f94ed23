package com.obrolix.app.data

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/**
 * Client of the photo recognition service: sends up to three photos of one place with their
 * coordinates and returns the place it recognises. The URL is the app's setting
 * `photo_ai_endpoint`, set into [endpoint] when the app starts.
 */
object PhotoAiRecognizer {

    var endpoint: String = ""

    /** Blocking; call it off the main thread. Null when no place is known there; throws when the service fails. */
    fun recognize(files: List<File>, latitude: Double?, longitude: Double?): RecognizedPlace? {
        val body = Gson().toJson(
            mapOf(
                "latitude" to latitude,
                "longitude" to longitude,
                "images" to files.take(3).map { Base64.getEncoder().encodeToString(it.readBytes()) },
            )
        )
        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 30_000
            readTimeout = 120_000
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray()) }
            if (conn.responseCode != 200) error("写真の認識に失敗しました (${conn.responseCode})")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            // The service answers {"error": ...} when it knows no place there.
            val json = JsonParser.parseString(text).asJsonObject
            return if (json.has("error")) null else Gson().fromJson(json, RecognizedPlace::class.java)
        } finally {
            conn.disconnect()
        }
    }
}
