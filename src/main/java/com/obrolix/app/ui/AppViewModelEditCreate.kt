/*
 * Builds new private trip plans, either from the manual form or from a set of picked photos. Both
 * paths end in createPrivatePlan, which merges shared defaults with the caller's fields and sends
 * them through repo. The photo path first copies each image into the cache and reads its EXIF date
 * and GPS. It then sorts and groups the photos into places, has the places recognised and
 * verified, and turns the groups into one route per day. Finally it creates the plan and uploads
 * each photo under the new plan's id. Progress, message, error and result live in the view model's
 * quickCreate fields, which clearQuickCreate resets.
 */
package com.obrolix.app.ui

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.viewModelScope
import com.obrolix.app.data.RecognizedPlace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The manual create form's input. */
data class NewTripPlanRequest(
    val title: String,
    val days: Int,
    val startDate: String,
    val budget: Int?,
    val currency: String,
    val notes: String,
)

/** One picked photo: its copy in the cache, the EXIF date and GPS, and the file's modified time. */
data class PhotoInput(
    val file: File,
    val dateTime: Date?,
    val latitude: Double?,
    val longitude: Double?,
    val lastModifiedSec: Long,
)

/**
 * Upper bound of the form's day count; createTripPlan rejects anything outside 1..MAX_DAYS before
 * any request is made.
 */
internal const val MAX_DAYS = 30

/** Spots of a new day: it starts at home or the hotel, visits a spot and ends at a hotel (home on the last day). */
internal fun AppViewModel.newDaySpots(dayIndex: Int, days: Int): List<Map<String, Any?>> =
    listOf(if (dayIndex == 0) "自宅" else "ホテル", "観光スポット", if (dayIndex == days - 1) "自宅" else "ホテル")
        .map { spotToMap(com.obrolix.app.data.model.SpotModel(spotId = repo.newId(), name = it)) }

/** Creates a private plan of the signed-in user from [fields] and returns its id. */
private suspend fun AppViewModel.createPrivatePlan(fields: Map<String, Any?>): String {
    // The error thrown here and below is an IllegalStateException, whose message the callers'
    // catch blocks show to the user.
    val user = username ?: error("ログインしてください")
    // Uses the cached profile, otherwise fetches it once and caches it; a null result leaves the
    // display fields null.
    val me = profile ?: repo.getUser(user).also { profile = it }
    val planId = repo.newId()
    // Keys in fields win over the defaults on a clash, because the right side of + replaces
    // entries of the left map; a null reply becomes an error.
    val created = repo.createTripPlan(
        mapOf(
            "username" to user,
            "tripPlanID" to planId,
            "accessLevel" to "private",
            "identityID" to (identityId ?: me?.identityID),
            "displayName" to me?.displayName,
            "hasProfileImage" to (me?.hasProfileImage ?: false),
            "publicSettings" to mapOf(
                "isHideTime" to false, "startSpotID" to "", "startSpotName" to "",
                "endSpotID" to "", "endSpotName" to "",
            ),
            "likedUsernames" to emptyList<String>(),
            "quoteDestinationTripPlanKeys" to emptyList<Map<String, Any>>(),
        ) + fields
    ) ?: error("旅程の作成に失敗しました")
    // Prefers the id the server returns and falls back to the one generated locally.
    return created.tripPlanID ?: planId
}

/**
 * Validates synchronously, so an invalid form sets createError and returns without launching
 * anything or touching createBusy.
 */
fun AppViewModel.createTripPlan(request: NewTripPlanRequest) {
    if (request.title.isBlank()) { createError = "旅程名を入力してください"; return }
    // For example, days = 0 or 31 fails here, while 1 through 30 passes.
    if (request.days !in 1..MAX_DAYS) { createError = "日数は1〜${MAX_DAYS}日で入力してください"; return }
    createBusy = true
    createError = null
    // createBusy stays true until the finally block runs, whether the request succeeds or throws.
    viewModelScope.launch {
        try {
            // Builds one route per day. With days = 3 the spot names run 自宅→観光スポット→ホテル,
            // ホテル→観光スポット→ホテル, then ホテル→観光スポット→自宅. With days = 1 the single day starts and ends at
            // 自宅.
            val planId = createPrivatePlan(
                mapOf(
                    "tripPlanName" to request.title.trim(),
                    "tripPlanTags" to emptyList<String>(),
                    "startAt" to request.startDate,
                    "tripExpenses" to request.budget,
                    "tripExpensesUnit" to request.currency,
                    "description" to request.notes,
                    "tripPlanPhotoList" to emptyList<Map<String, Any?>>(),
                    "routes" to (0 until request.days).map { day ->
                        mapOf("routeID" to repo.newId(), "spots" to newDaySpots(day, request.days))
                    },
                )
            )
            // Opens the editor only after the plan exists; username is non-null here, since
            // createPrivatePlan would have thrown otherwise.
            navigate(AppRoute.TripEdit(username.orEmpty(), planId))
        } catch (e: Exception) {
            createError = e.message ?: "旅程の作成に失敗しました"
        } finally {
            createBusy = false
        }
    }
}

/** Copies each picked image into the cache and reads its EXIF date and GPS. Blocking. */
fun readPhotoInputs(context: Context, uris: List<Uri>): List<PhotoInput> = uris.mapNotNull { uri ->
    val file = File.createTempFile("obrolix_photo_", ".jpg", context.cacheDir)
    // A null result from the copy drops this uri, so the output can be shorter than uris.
    if (CopySpotVideoAction(context, uri, file).execute() == null) return@mapNotNull null
    // An unreadable EXIF block yields a null date and null coordinates instead of failing the
    // whole batch.
    val exif = runCatching { ExifInterface(file) }.getOrNull()
    val latLong = exif?.latLong
    // latLong holds latitude at index 0 and longitude at index 1.
    PhotoInput(file, exif?.dateTaken(), latLong?.get(0), latLong?.get(1), lastModifiedSec(context, uri))
}

/** When the photo was taken (its original date, else its file date), read in the phone's zone. */
internal fun ExifInterface.dateTaken(): Date? =
    (getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) ?: getAttribute(ExifInterface.TAG_DATETIME))
        ?.let { runCatching { SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(it) }.getOrNull() }

/**
 * Returns the source's modified time in seconds since the epoch, falling back to the current time
 * when no column answers or the query fails.
 */
private fun lastModifiedSec(context: Context, uri: Uri): Long {
    // File uris read the file system directly; File.lastModified is in milliseconds, hence the
    // division.
    if (uri.scheme == "file") uri.path?.let { return File(it).lastModified() / 1000 }
    return runCatching {
        context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (!c.moveToFirst()) return@use null
            // The document column is in milliseconds and is divided by 1000, while MediaStore's
            // DATE_MODIFIED is already in seconds and is used as is.
            c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED).takeIf { it >= 0 }?.let { c.getLong(it) / 1000 }
                ?: c.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED).takeIf { it >= 0 }?.let { c.getLong(it) }
        }
    }.getOrNull() ?: (System.currentTimeMillis() / 1000)
}

/**
 * Gives the calendar day as yyyy-MM-dd in the device's default time zone; grouping and route
 * splitting compare these strings.
 */
private fun localDay(date: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).format(date)

/**
 * Great-circle distance by the haversine formula on a sphere of radius 6,371 km, or null when
 * either photo lacks a coordinate; 0.001° of latitude gives about 111 m.
 */
private fun distanceMeters(a: QuickPhoto, b: QuickPhoto): Double? {
    val lat1 = a.lat ?: return null; val lng1 = a.lng ?: return null
    val lat2 = b.lat ?: return null; val lng2 = b.lng ?: return null
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1); val dLng = Math.toRadians(lng2 - lng1)
    val h = Math.sin(dLat / 2).let { it * it } +
        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
    return 2 * r * Math.asin(Math.sqrt(h))
}

/**
 * Groups date-sorted photos into places: a new place starts on another day, after an hour
 * without photos, or more than 300 m away from the place's first photo.
 */
internal fun groupQuickPhotos(sorted: List<QuickPhoto>): List<List<QuickPhoto>> {
    val groups = mutableListOf<MutableList<QuickPhoto>>()
    for (photo in sorted) {
        val group = groups.lastOrNull()
        // The time gap is measured to the group's last photo, but the distance to its first.
        // Photos at 10:00, 10:50 and 11:55 at one spot give two groups, because 11:55 is 65
        // minutes after 10:50. A missing coordinate counts as 0 m and never splits a group.
        val split = group == null ||
            localDay(group.last().effectiveDate) != localDay(photo.effectiveDate) ||
            photo.effectiveDate.time - group.last().effectiveDate.time > 60 * 60 * 1000L ||
            (distanceMeters(group.first(), photo) ?: 0.0) > 300.0
        // The first photo always opens a group, so group is non-null whenever split is false.
        if (split) groups += mutableListOf(photo) else group!!.add(photo)
    }
    return groups
}

/** One route a day, one spot a place, in date order. */
internal fun AppViewModel.quickRoutes(groups: List<List<QuickPhoto>>, places: Map<String, RecognizedPlace>): QuickRoutes {
    // Formats arrival and departure as hours and minutes in the default zone.
    val time = SimpleDateFormat("HH:mm", Locale.JAPAN)
    // groupBy keeps first-seen order, so days and their spots stay in date order as long as the
    // groups are; each group's place is looked up by its first photo's id.
    val days = groups.groupBy { localDay(it.first().effectiveDate) }.values.map { dayGroups ->
        val spots = dayGroups.map { g ->
            val place = places[g.first().id]
            spotToMap(
                com.obrolix.app.data.model.SpotModel(
                    spotId = repo.newId(),
                    name = place?.name?.take(30) ?: "観光スポット",
                    arrivalTime = time.format(g.first().effectiveDate),
                    departureTime = time.format(g.last().effectiveDate),
                    note = place?.note,
                    spotType = place?.spotType,
                    address = place?.address,
                    thumbnailID = g.first().id,
                    photoIDs = g.map { it.id },
                )
            )
        }
        // A day's country is the first one found among its groups, and the plan's country is the
        // first day that has one.
        QuickRouteResult(mapOf("routeID" to repo.newId(), "spots" to spots), dayGroups.firstNotNullOfOrNull { places[it.first().id]?.country })
    }
    return QuickRoutes(days.map { it.route }, days.firstNotNullOfOrNull { it.country })
}

/** Recognises, verifies and creates a private plan from the photos; goes on when the screen is left. */
fun AppViewModel.startQuickCreateFromPhotos(photos: List<PhotoInput>) {
    // Ignores an empty pick and a second start while a run is still going.
    if (photos.isEmpty() || quickCreateBusy) return
    quickCreateBusy = true
    quickCreateError = null
    quickCreatedPlanId = null
    quickCreateProgress = 0f
    // Progress runs from 0 to 0.5 for recognition, 0.5 to 0.7 for verification and 0.7 to 1 for
    // uploads.
    viewModelScope.launch {
        try {
            // Checked inside try, so a signed-out user sees the message through quickCreateError.
            if (username == null) error("旅程を作成するにはログインしてください。")
            val sorted = photos.map { QuickPhoto(repo.newId(), it) }.sortedByEffectiveDateAsc()
            val groups = groupQuickPhotos(sorted)
            quickCreateMessage = "写真の場所を判定中…"
            val recognized = HashMap<String, RecognizedPlace>()
            // Recognition gets a three-permit semaphore and reports done of total; with 4 groups
            // and 2 done, progress is 0.25.
            recognizePlaces(groups, Semaphore(3), recognized) { done, total ->
                quickCreateProgress = 0.5f * done / total
            }
            quickCreateMessage = "場所を照合中…"
            // merged starts as a copy of the recognised places, and the routes are built from it.
            val merged = HashMap(recognized)
            mergeVerifiedPlaces(recognized.entries.toList(), Semaphore(3), recognized, merged) { done, total ->
                quickCreateProgress = 0.5f + 0.2f * done / total
            }
            val routes = quickRoutes(groups, merged)
            quickCreateMessage = "旅程を作成中…"
            val start = sorted.first().effectiveDate
            val planId = createPrivatePlan(
                mapOf(
                    "tripPlanName" to ((routes.country?.let { "$it " } ?: "") + localDay(start) + "の旅"),
                    "tripPlanTags" to emptyList<String>(),
                    "startAt" to localDay(start),
                    "description" to "",
                    "tripPlanPhotoList" to sorted.map {
                        // lastModifiedOn is the photo's effective date in whole seconds.
                        mapOf("photoID" to it.id, "note" to "", "lastModifiedOn" to (it.effectiveDate.time / 1000).toInt())
                    },
                    "tripPlanThumbnailID" to sorted.first().id,
                    "routes" to routes.routes,
                )
            )
            quickCreateMessage = "写真をアップロード中…"
            // Uploads run one after another once the plan exists. If one throws, the plan stays
            // created but quickCreatedPlanId is not set. With 4 photos, progress after the second
            // upload is 0.7 + 0.3 × 2 / 4 = 0.85.
            sorted.forEachIndexed { i, photo ->
                repo.uploadImage("$planId/${photo.id}", photo.input.file)
                quickCreateProgress = 0.7f + 0.3f * (i + 1) / sorted.size
            }
            quickCreatedPlanId = planId
        } catch (e: Exception) {
            quickCreateError = e.message ?: "写真からの旅程作成に失敗しました"
        } finally {
            // Busy and message clear on both outcomes; progress, error and the created id stay for
            // the screen to read.
            quickCreateBusy = false
            quickCreateMessage = null
        }
    }
}

fun AppViewModel.openQuickCreatedPlan() {
    // Does nothing until a finished run has stored an id.
    val id = quickCreatedPlanId ?: return
    navigate(AppRoute.TripEdit(username.orEmpty(), id))
    // Cleared after navigating so the same result is not offered again.
    clearQuickCreate()
}

/**
 * Leaves quickCreateBusy untouched, so a running job keeps going and can still set these fields
 * afterwards.
 */
fun AppViewModel.clearQuickCreate() {
    quickCreatedPlanId = null
    quickCreateError = null
    quickCreateMessage = null
    quickCreateProgress = 0f
}
