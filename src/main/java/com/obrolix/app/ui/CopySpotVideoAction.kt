/*
 * Copies the content behind a Uri into a temporary file and returns the number of bytes copied, or
 * null when the resolver gives no stream.
 */
package com.obrolix.app.ui

import android.content.Context
import android.net.Uri

import java.io.File
import java.io.FileOutputStream

class CopySpotVideoAction(
    private val context: Context,
    private val uri: Uri,
    private val tmp: File,
) {
    fun execute(): Long? {
        return context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(tmp).use { output -> input.copyTo(output) }
        }
    }
}
