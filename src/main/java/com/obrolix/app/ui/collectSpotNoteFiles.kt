/*
 * Downloads a plan's photos into temporary cache files and returns the ones that succeeded.
 */
package com.obrolix.app.ui

import android.content.Context
import java.io.File

/**
 * 把配图下载到本地缓存目录，最多 3 张。任一张下载失败就跳过。
 */
internal suspend fun collectSpotNoteFiles(
    photoIDs: List<String>,
    context: Context,
    model: AppViewModel,
    planId: String,
    identityID: String
): List<File> {
    val files = mutableListOf<File>()
    // Blank IDs are dropped before capping, so ["", "a", "b", "c", "d"] yields a, b and c.
    val ids = photoIDs.filter { it.isNotBlank() }.take(3)
    for (photoId in ids) {
        var file: File? = null
        try {
            // The file is created before the download so that a failed download can delete it.
            // Files that download successfully are returned and are not deleted here.
            file = File.createTempFile("obrolix_ai_", ".jpg", context.cacheDir)
            // The remote key is the plan ID and photo ID joined by a slash.
            model.repo.downloadImage("$planId/$photoId", file, identityID)
            files.add(file)
        } catch (e: Throwable) { file?.delete() /* 下载失败：删掉临时文件，跳过这一张 */ }
    }
    return files
}
