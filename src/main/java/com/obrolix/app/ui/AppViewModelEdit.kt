/*
 * Edits the plan held in editPlan, and holds helpers for photos, spot videos, hotel search,
 * publishing and the map intent. Most edits go through runEdit, which builds a field map from the
 * held plan, adds the owner and plan id, sends updateTripPlan, and puts the returned plan into
 * editPlan. editRoutes and editSpots copy the routes or one day's spots into mutable lists, apply
 * the change, and send the whole routes list through routeToMap and spotToMap. openPlanEdit has to
 * fill editPlan first: most edit calls return silently while it is null, and finishEdit clears it.
 * A spot keeps its videos as one string with a newline between entries.
 */
package com.obrolix.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.obrolix.app.data.PhotoAiRecognizer
import com.obrolix.app.data.RakutenHotels
import com.obrolix.app.data.model.RouteModel
import com.obrolix.app.data.model.SpotModel
import com.obrolix.app.data.model.TripPlan
import com.obrolix.app.data.model.TripPlanPhoto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Base64

/**
 * addSpot checks this limit before sending an edit; days are limited by MAX_DAYS in the same way.
 */
internal const val MAX_SPOTS_PER_DAY = 10

// Setters for the edit state, for the callers that set it through a function.
fun AppViewModel.setEditPlan(plan: TripPlan?) { editPlan = plan }
fun AppViewModel.setEditBusy(busy: Boolean) { editBusy = busy }
fun AppViewModel.setEditError(error: String?) { editError = error }
fun AppViewModel.setEditMessage(message: String?) { editMessage = message }

/**
 * Only the id, note and last-modified time of a photo are sent.
 */
fun AppViewModel.photoToMap(photo: TripPlanPhoto): Map<String, Any?> =
    mapOf("photoID" to photo.photoID, "note" to photo.note, "lastModifiedOn" to photo.lastModifiedOn)

/**
 * A route with null spots is sent with an empty spot list.
 */
fun AppViewModel.routeToMap(route: RouteModel): Map<String, Any?> =
    mapOf("routeID" to route.routeID, "spots" to route.spots.orEmpty().map(::spotToMap))

/**
 * Every field is sent, null ones as null, so the server receives the whole spot on each routes
 * update.
 */
fun spotToMap(spot: SpotModel): Map<String, Any?> = mapOf(
    "spotId" to spot.spotId, "name" to spot.name, "departureTime" to spot.departureTime,
    "note" to spot.note, "spotType" to spot.spotType, "arrivalTime" to spot.arrivalTime,
    "transportation" to spot.transportation, "transportationNote" to spot.transportationNote,
    "thumbnailID" to spot.thumbnailID, "photoIDs" to spot.photoIDs, "videos" to spot.videos,
    "address" to spot.address, "nearestStation" to spot.nearestStation,
    "businessHourOpen" to spot.businessHourOpen, "businessHourClose" to spot.businessHourClose,
    "budget" to spot.budget, "budgetUnit" to spot.budgetUnit,
)

/**
 * The plan's owner, or else the signed-in user, or "" when neither is known.
 */
private val AppViewModel.editOwner: String get() = editPlan?.username ?: username.orEmpty()
private val AppViewModel.editPlanId: String get() = editPlan?.tripPlanID.orEmpty()

/** Runs one update of the plan being edited: busy while it runs, then the new plan or the error. */
private fun AppViewModel.runEdit(message: String, failure: String, update: suspend (TripPlan) -> Map<String, Any?>) {
    // With no plan loaded, nothing is sent and no flags change.
    val plan = editPlan ?: return
    editBusy = true
    editError = null
    editMessage = null
    viewModelScope.launch {
        try {
            // Map addition lets the update's keys win over the owner and id when both hold the
            // same key.
            val input = mapOf("username" to editOwner, "tripPlanID" to editPlanId) + update(plan)
            // A null result keeps the held plan, yet the success message is still set.
            repo.updateTripPlan(input)?.let { editPlan = it }
            editMessage = message
        } catch (e: Exception) {
            editError = e.message ?: failure
        } finally {
            editBusy = false
        }
    }
}

private fun AppViewModel.editRoutes(message: String, change: (MutableList<RouteModel>) -> Unit) =
    runEdit(message, "日程の更新に失敗しました") { plan ->
        val routes = plan.routes.orEmpty().toMutableList().also(change)
        mapOf("routes" to routes.map { routeToMap(it) })
    }

private fun AppViewModel.editSpots(routeIndex: Int, message: String, change: (MutableList<SpotModel>) -> Unit) =
    editRoutes(message) { routes ->
        val route = routes[routeIndex]
        routes[routeIndex] = route.copy(spots = route.spots.orEmpty().toMutableList().also(change))
    }

fun AppViewModel.openPlanEdit(owner: String, tripPlanID: String) {
    // Cleared before the load, so no edit can target the previous plan while the new one arrives.
    editPlan = null
    editError = null
    editMessage = null
    editBusy = true
    viewModelScope.launch {
        try {
            editPlan = repo.getTripPlan(owner, tripPlanID) ?: error("旅程が見つかりません")
        } catch (e: Exception) {
            editError = e.message ?: "旅程の読み込みに失敗しました"
        } finally {
            editBusy = false
        }
    }
}

/** Ends the edit session: the plan, messages and hotel results are dropped. */
fun AppViewModel.finishEdit() {
    editPlan = null
    editError = null
    editMessage = null
    mapIntent = null
    // Hotel results and the pending map intent are dropped as well, so the next session starts
    // empty.
    clearHotelSearch()
}

fun AppViewModel.updatePlanAttributes(attributes: Map<String, Any?>) {
    if (editPlan == null) return
    // Unlike runEdit, this path leaves editMessage untouched and leaves the update to
    // UpdatePlanAttributesAction.
    editBusy = true
    editError = null
    @Suppress("UNCHECKED_CAST")
    val action = UpdatePlanAttributesAction(editOwner, editPlanId, attributes as Map<String, Any>, this)
    viewModelScope.launch { action.execute() }
}

fun AppViewModel.updatePlanStartAt(startAt: String) =
    runEdit("出発日を保存しました", "出発日の保存に失敗しました") { mapOf("startAt" to startAt) }

/** Saves the attributes and start date, then shows the plan as others see it. */
fun AppViewModel.saveEditAndPreview(attributes: Map<String, Any?>, startAt: String) {
    val plan = editPlan ?: return
    editBusy = true
    editError = null
    @Suppress("UNCHECKED_CAST")
    val action = UpdatePlanAttributesAction(editOwner, editPlanId, (attributes + ("startAt" to startAt)) as Map<String, Any>, this)
    viewModelScope.launch {
        action.execute()
        // editError was cleared before the action, so a null value here means the action set no
        // error, and only then does the preview open.
        if (editError == null) navigate(AppRoute.TripDetail(editOwner, plan.tripPlanID.orEmpty()))
    }
}

fun AppViewModel.addRoute(index: Int) {
    val count = editPlan?.routes.orEmpty().size
    // Checked before sending; a new day is inserted at the clamped index, e.g. with 3 days index 7
    // goes at 3, the end.
    if (count >= MAX_DAYS) { editError = "日程は${MAX_DAYS}日までです"; return }
    editRoutes("日程を追加しました") { routes ->
        routes.add(index.coerceIn(0, routes.size), RouteModel(repo.newId(), listOf(SpotModel(repo.newId(), "観光スポット"))))
    }
}

fun AppViewModel.deleteRoute(routeIndex: Int) {
    // At least one day is always kept.
    if (editPlan?.routes.orEmpty().size <= 1) { editError = "最後の日程は削除できません"; return }
    editRoutes("日程を削除しました") { it.removeAt(routeIndex) }
}

/** Adds a spot after [afterIndex] (-1: first). */
fun AppViewModel.addSpot(routeIndex: Int, afterIndex: Int) {
    // An unknown routeIndex gives an empty list, which passes this check.
    val spots = editPlan?.routes?.getOrNull(routeIndex)?.spots.orEmpty()
    if (spots.size >= MAX_SPOTS_PER_DAY) { editError = "スポットは1日${MAX_SPOTS_PER_DAY}件までです"; return }
    editSpots(routeIndex, "スポットを追加しました") {
        // afterIndex -1 inserts first, and an index past the end appends: with 3 spots, afterIndex
        // 9 inserts at 3.
        it.add((afterIndex + 1).coerceIn(0, it.size), SpotModel(spotId = repo.newId(), name = "観光スポット"))
    }
}

fun AppViewModel.deleteSpot(routeIndex: Int, spotIndex: Int) {
    // The last spot of a day can't be removed.
    if (editPlan?.routes?.getOrNull(routeIndex)?.spots.orEmpty().size <= 1) { editError = "最後のスポットは削除できません"; return }
    editSpots(routeIndex, "スポットを削除しました") { it.removeAt(spotIndex) }
}

/** Replaces the spot with the dialog's fields (the keys of SpotModel). */
fun AppViewModel.saveSpot(routeIndex: Int, spotIndex: Int, data: Map<String, Any?>) {
    // Gson builds a new SpotModel from the map, so fields missing from data are not carried over
    // from the old spot.
    val spot = Gson().run { fromJson(toJsonTree(data), SpotModel::class.java) }
    editSpots(routeIndex, "スポットを保存しました") { it[spotIndex] = spot }
}

fun AppViewModel.setTripPlanThumbnail(photoID: String) =
    runEdit("サムネイルを設定しました", "サムネイルの設定に失敗しました") { mapOf("tripPlanThumbnailID" to photoID) }

fun AppViewModel.setTripPlanPhotoNote(photoID: String, note: String) {
    val plan = editPlan ?: return
    editBusy = true
    // Hands off to the suspend overload with the plan as it stands now.
    viewModelScope.launch { setTripPlanPhotoNote(plan, editOwner, editPlanId, photoID, note) }
}

fun AppViewModel.deleteTripPlanPhotos(photoIDs: List<String>) {
    val plan = editPlan ?: return
    // An empty selection sends nothing.
    if (photoIDs.isEmpty()) return
    editBusy = true
    viewModelScope.launch { DeleteTripPlanPhotosCoroutine(photoIDs, plan, editOwner, editPlanId, this@deleteTripPlanPhotos).execute() }
}

/** Compresses the picked images, then adds them to the plan being edited. */
suspend fun compressAndUploadPhotos(model: AppViewModel, uris: List<Uri>, context: Context, onCompressing: (Boolean) -> Unit) {
    // Captured before compression; without a plan the images are still compressed, but nothing is
    // uploaded.
    val plan = model.editPlan
    val files = try {
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher, and one failing image aborts the whole batch.
            uris.map { uri -> compressImageToJpeg(context, uri) }
        }
    } catch (e: Exception) {
        model.editError = e.message ?: "写真の圧縮に失敗しました"
        null
    } finally {
        // In finally, so the compressing indicator clears on success and on failure alike.
        onCompressing(false)
    }
    if (plan == null || files == null) return
    model.editBusy = true
    // The owner is the plan's username, or else the signed-in user.
    UploadTripPlanPhotosAction(files, plan, model, plan.username ?: model.username.orEmpty(), plan.tripPlanID.orEmpty()).execute()
}

fun galleryReadPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
    else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

/** A travel note for the spot from up to three of its photos (and where the first with GPS was taken), by the recognition service. */
suspend fun AppViewModel.generateSpotNote(context: Context, planId: String, identityID: String, photoIDs: List<String>): String? =
    withContext(Dispatchers.IO) {
        val files = collectSpotNoteFiles(photoIDs, context, this@generateSpotNote, planId, identityID)
        // Takes the first file whose EXIF has a position; a file that fails to read counts as
        // having none.
        val at = files.firstNotNullOfOrNull { runCatching { ExifInterface(it).latLong }.getOrNull() }
        // No files means null without calling the recognizer, and a failure in recognition also
        // gives null.
        if (files.isEmpty()) null else runCatching { PhotoAiRecognizer.recognize(files, at?.get(0), at?.get(1))?.note }.getOrNull()
    }

/** A spot's videos are stored as one string, one URL (or `s3:` key) a line. */
fun parseSpotVideos(videos: String?): List<String> = videos.orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }

/**
 * Inverse of parseSpotVideos: ["a","b"] becomes "a\nb", and " a \n\n b" parses back to [a, b].
 */
fun joinSpotVideos(videos: List<String>): String = videos.joinToString("\n")

/**
 * Captures the id after watch?v=, shorts/ or youtu.be/; [\w-]+ stops at & or ?, so
 * "youtu.be/abc123?t=5" gives abc123.
 */
private val YOUTUBE_VIDEO = Regex("""(?:youtube\.com/(?:watch\?v=|shorts/)|youtu\.be/)([\w-]+)""")
/**
 * Captures the numeric id after /video/ in a TikTok link.
 */
private val TIKTOK_VIDEO = Regex("""tiktok\.com/.*/video/(\d+)""")

internal fun spotVideoRef(video: String): SpotVideoRef {
    val youTube = YOUTUBE_VIDEO.find(video)
    val tikTok = TIKTOK_VIDEO.find(video)
    // The s3: prefix is checked first, then YouTube, then TikTok, and anything else is kept as a
    // plain web link.
    return when {
        video.startsWith("s3:") -> SpotVideoRef.S3(video.removePrefix("s3:"))
        youTube != null -> SpotVideoRef.YouTube("https://www.youtube.com/embed/${youTube.groupValues[1]}")
        tikTok != null -> SpotVideoRef.TikTok("https://www.tiktok.com/embed/v2/${tikTok.groupValues[1]}")
        else -> SpotVideoRef.Web(video)
    }
}

/**
 * Labels use the last path segment: "s3:plan1/xyz.mp4" gives "アップロード動画 xyz.mp4".
 */
fun spotVideoLabel(video: String): String = when (val ref = spotVideoRef(video)) {
    is SpotVideoRef.S3 -> "アップロード動画 ${ref.key.substringAfterLast('/')}"
    is SpotVideoRef.YouTube -> "YouTube ${ref.embedUrl.substringAfterLast('/')}"
    is SpotVideoRef.TikTok -> "TikTok ${ref.embedUrl.substringAfterLast('/')}"
    is SpotVideoRef.Web -> ref.url
}

/** The document as a `data:` URI, or null when it can't be read. Blocking. */
fun Context.encodeDocumentAsDataUri(uri: Uri): String? {
    // The temp file is made in cacheDir and deleted in finally, whether or not the copy worked.
    val tmp = File.createTempFile("obrolix_doc_", ".bin", cacheDir)
    try {
        // A null result from the copy means the document couldn't be read.
        CopySpotVideoAction(this, uri, tmp).execute() ?: return null
        val mime = contentResolver.getType(uri) ?: "application/octet-stream"
        // The whole file is read into memory and Base64-encoded after a data: header with the MIME
        // type.
        return "data:$mime;base64," + Base64.getEncoder().encodeToString(tmp.readBytes())
    } finally {
        tmp.delete()
    }
}

/** Stores the video with the plan's photos and returns its `s3:` reference. */
suspend fun AppViewModel.uploadTripVideoFromDataUri(planId: String, dataUri: String): String {
    // "data:video/mp4;base64,..." gives the MIME type "video/mp4" and the extension "mp4"; a type
    // without '/' falls back to "mp4".
    val mime = dataUri.substringAfter("data:").substringBefore(";")
    val ext = mime.substringAfter('/', "mp4")
    val file = withContext(Dispatchers.IO) {
        File.createTempFile("obrolix_video_", ".$ext").apply { writeBytes(Base64.getDecoder().decode(dataUri.substringAfter("base64,"))) }
    }
    // The key sits under the plan id with a new id as its file name, and the same string after
    // "s3:" is what spotVideoRef reads back.
    val key = "$planId/${repo.newId()}.$ext"
    repo.uploadImage(key, file, mime)
    return "s3:$key"
}

/** Uploads the picked video and adds it to the spot [spotId] of the plan being edited. */
internal suspend fun publishSpotEditVideo(
    isPublishingVideo: MutableState<Boolean>,
    viewModel: AppViewModel,
    context: Context,
    spotId: String,
    selectedVideoUri: Uri,
    videoAdded: MutableState<Boolean>,
) {
    // Without a plan the call returns before the busy flag is set.
    val plan = viewModel.editPlan ?: return
    isPublishingVideo.value = true
    try {
        // An unreadable document returns early, and the finally still clears the flag.
        val dataUri = withContext(Dispatchers.IO) { context.encodeDocumentAsDataUri(selectedVideoUri) } ?: return
        val video = viewModel.uploadTripVideoFromDataUri(plan.tripPlanID.orEmpty(), dataUri)
        // Every day is searched for the spot id, and each match sends its own edit through
        // editSpots.
        plan.routes.orEmpty().forEachIndexed { ri, route ->
            route.spots.orEmpty().forEachIndexed { si, spot ->
                if (spot.spotId == spotId) {
                    // The new reference is appended to the spot's existing videos, not swapped in
                    // for them.
                    viewModel.editSpots(ri, "動画を追加しました") { it[si] = spot.copy(videos = joinSpotVideos(parseSpotVideos(spot.videos) + video)) }
                    videoAdded.value = true
                }
            }
        }
    } catch (e: Exception) {
        viewModel.editError = e.message ?: "動画のアップロードに失敗しました"
    } finally {
        isPublishingVideo.value = false
    }
}

/** Stored transportation codes and their labels, in the order the chips show them. */
val transportationLabels: Map<String, String> = linkedMapOf(
    "walk" to "徒歩", "train" to "電車", "bus" to "バス", "car" to "車",
    "taxi" to "タクシー", "bicycle" to "自転車", "plane" to "飛行機", "ship" to "船",
)

/**
 * An unknown code is shown as it is, and null shows as "".
 */
fun transportationLabel(code: String?): String = code?.let { transportationLabels[it] ?: it }.orEmpty()

/** Hotels within [radius] km of [location] (a place name), by Rakuten's hotel search. */
fun AppViewModel.searchHotels(location: String, radius: String) {
    hotelSearchBusy = true
    hotelSearchError = null
    viewModelScope.launch {
        try {
            // The place name is trimmed and turned into a position before Rakuten is asked; radius
            // is passed through unchanged.
            val point = repo.searchLocation(location.trim())
            val lat = point?.latitude
            val lng = point?.longitude
            // A missing latitude or longitude ends the search with a message naming the place.
            if (lat == null || lng == null) error("「${location.trim()}」の場所が見つかりませんでした")
            hotelSearchResult = RakutenHotels.search(lat, lng, radius)
        } catch (e: Exception) {
            hotelSearchError = e.message ?: "ホテルの検索に失敗しました"
        } finally {
            hotelSearchBusy = false
        }
    }
}

fun AppViewModel.clearHotelSearch() {
    // Busy is left alone, so a search still running will fill the result again.
    hotelSearchResult = null
    hotelSearchError = null
}

/** Saves the access level and public settings; the first publish is recorded once. */
fun AppViewModel.publishPlan(
    access: String,
    startSpotID: String,
    startName: String,
    endSpotID: String,
    endName: String,
    hideTime: Boolean,
) = runEdit(if (access == "private") "非公開にしました" else "公開設定を更新しました", "公開設定の更新に失敗しました") { plan ->
    if (access != "private" && plan.firstPublishedOn.isNullOrBlank()) repo.addFirstPublishedOn(editOwner, editPlanId)
    // An access code is made only for "limited" when the plan has none, so an existing code keeps
    // working; the first-publish call before this runs first, and if it throws, no update is sent.
    mapOf(
        "accessLevel" to access,
        "publicSettings" to mapOf(
            "isHideTime" to hideTime, "startSpotID" to startSpotID, "startSpotName" to startName,
            "endSpotID" to endSpotID, "endSpotName" to endName,
        ),
    ) + (if (access == "limited" && plan.accessCode.isNullOrBlank()) mapOf("accessCode" to repo.newId()) else emptyMap())
}

/**
 * Opens the plan in the device's map app through a `geo:` intent: VIEW shows its first spot,
 * PICK opens the map to pick a place.
 */
fun AppViewModel.openMapPicker(mode: AppRoute.MapPickerMode, from: String) {
    // The first spot, across all days, with a non-blank address, or else a non-blank name.
    val spot = editPlan?.routes.orEmpty().flatMap { it.spots.orEmpty() }
        .firstNotNullOfOrNull { s -> s.address?.takeIf { it.isNotBlank() } ?: s.name?.takeIf { it.isNotBlank() } }
    // Only VIEW with such a spot adds a query: an address of 東京駅 becomes geo:0,0?q= followed by
    // its encoded form.
    val query = if (mode == AppRoute.MapPickerMode.VIEW && spot != null) "?q=" + Uri.encode(spot) else ""
    // The intent is only stored for the screen to launch, with "from" naming the caller;
    // finishEdit clears it.
    mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0$query")).putExtra("from", from)
}
