package com.obrolix.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.exifinterface.media.ExifInterface
import coil.compose.AsyncImage
import com.obrolix.app.data.model.TripPlanOverview
import java.io.File

// Images from the object store, plan cards of the lists, and the JPEG compression for uploads.

/** Shows the stored image of key under identityID (the signed-in identity when null). */
@Composable
fun S3Image(
    viewModel: AppViewModel,
    key: String?,
    identityID: String?,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
) {
    val url by produceState<String?>(null, key, identityID) {
        value = key?.let { viewModel.imageUrl(it, identityID) }
    }
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
        url?.let {
            AsyncImage(it, contentDescription, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/** A plan's 16:9 thumbnail with its name and expenses over it. */
@Composable
fun TripPlanThumbnail(
    vm: AppViewModel,
    tripPlanID: String?,
    thumbnailID: String?,
    identityID: String?,
    expenses: Int?,
    expensesUnit: String?,
    name: String?,
) {
    Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
        S3Image(
            vm,
            if (!tripPlanID.isNullOrBlank() && !thumbnailID.isNullOrBlank()) "$tripPlanID/$thumbnailID" else null,
            identityID,
            name,
            Modifier.fillMaxSize(),
        )
        Text(
            listOfNotNull(name, expenses?.let { "$it ${expensesUnit.orEmpty()}".trim() }).joinToString("  "),
            Modifier.align(Alignment.BottomStart).background(MaterialTheme.colorScheme.surface).padding(6.dp),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

@Composable
fun HomePlanItem(plan: TripPlanOverview, vm: AppViewModel) = PlanOverviewCard(vm, plan)

/** A published plan in a list: thumbnail, name, author, tags and counts; a tap opens it. */
@Composable
fun PlanOverviewCard(vm: AppViewModel, overview: TripPlanOverview) {
    val thumbnailUrl by produceState<String?>(null, overview.tripPlanID, overview.tripPlanThumbnailID) {
        produceTripPlanThumbnailUrl(overview.tripPlanThumbnailID, overview.tripPlanID, vm, overview)
    }
    AppCard(onClick = {
        val owner = overview.username
        val id = overview.tripPlanID
        if (owner != null && id != null) vm.navigate(AppRoute.TripDetail(owner, id, overview.accessCode))
    }) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            val url = thumbnailUrl
            if (url != null) {
                AsyncImage(url, overview.tripPlanName, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Text("画像なし", style = MaterialTheme.typography.labelSmall)
            }
        }
        LimitedText(
            overview.tripPlanName ?: "(無題の旅程)",
            MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
            maxLines = 2,
        )
        Text(displayText(overview.displayName, overview.username.orEmpty()), style = MaterialTheme.typography.bodySmall)
        overview.tripPlanTags?.joinToString(" ") { "#$it" }?.takeIf { it.isNotBlank() }?.let {
            LimitedText(it, MaterialTheme.typography.labelSmall, overflow = TextOverflow.Ellipsis)
        }
        Text(
            "いいね ${overview.likedCount ?: 0}  引用 ${overview.quotedCount ?: 0}  閲覧 ${overview.views ?: 0}",
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

private const val MAX_IMAGE_SIDE = 1280

/** The EXIF tags that the compressed copy keeps: when and where the photo was taken. */
private val KEPT_EXIF_TAGS = listOf(
    ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME,
    ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
    ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
)

/**
 * Reads the picked image, scales its longer side down to 1280px and writes it as a JPEG file that keeps the
 * original's date taken and GPS; the file's modification time is the date taken where the photo has one.
 */
fun compressImageToJpeg(context: Context, uri: Uri): File {
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        ?: throw IllegalArgumentException("画像を読み込めませんでした")
    val scale = minOf(1f, MAX_IMAGE_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height))
    val scaled = if (scale < 1f) {
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
    } else {
        bitmap
    }
    val file = File.createTempFile("upload", ".jpg", context.cacheDir)
    file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
    val original = runCatching { ExifInterface(bytes.inputStream()) }.getOrNull() ?: return file
    val copy = ExifInterface(file)
    KEPT_EXIF_TAGS.forEach { tag -> original.getAttribute(tag)?.let { copy.setAttribute(tag, it) } }
    copy.saveAttributes()
    original.dateTaken()?.let { file.setLastModified(it.time) }
    return file
}
