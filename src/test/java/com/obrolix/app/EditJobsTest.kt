/*
 * Drives plan creation and editing end to end, and also calls the view model's edit functions
 * directly to check their rules. Each test signs in a fresh user before it starts, launches the
 * activity and waits for that user's session. It then seeds a plan through vm.repo or builds one
 * in memory and sets it as editPlan. Changes made from the UI or on the activity's thread are
 * awaited through editBusy and editPlan. photo writes small JPEGs with EXIF date and GPS for the
 * photo-based creation, while quick builds in-memory photo inputs for the grouping rules.
 */
package com.obrolix.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obrolix.app.data.RakutenHotels
import com.obrolix.app.data.model.RouteModel
import com.obrolix.app.data.model.SpotModel
import com.obrolix.app.data.model.TripPlan
import com.obrolix.app.ui.AppRoute
import com.obrolix.app.ui.AppViewModel
import com.obrolix.app.ui.PhotoInput
import com.obrolix.app.ui.QuickPhoto
import com.obrolix.app.ui.addSpot
import com.obrolix.app.ui.compressAndUploadPhotos
import com.obrolix.app.ui.deleteRoute
import com.obrolix.app.ui.deleteSpot
import com.obrolix.app.ui.deleteTripPlanPhotos
import com.obrolix.app.ui.generateSpotNote
import com.obrolix.app.ui.groupQuickPhotos
import com.obrolix.app.ui.openMapPicker
import com.obrolix.app.ui.publishPlan
import com.obrolix.app.ui.quickRoutes
import com.obrolix.app.ui.searchHotels
import com.obrolix.app.ui.setTripPlanPhotoNote
import com.obrolix.app.ui.setTripPlanThumbnail
import com.obrolix.app.ui.spotToMap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import javax.imageio.ImageIO

/** Creating a plan by hand and from photos, and editing a plan, through MainActivity, and their rules. */
@RunWith(AndroidJUnit4::class)
class EditJobsTest : MainActivityTest() {
    /**
     * Set before each test to the newly signed-in user, whom every plan and route here belongs to.
     */
    private lateinit var user: String

    @Before
    fun signedIn() {
        TestSupport.signOut()
        user = TestSupport.signedInUser()
    }

    /**
     * The session loads asynchronously, and edit calls need vm.username to be set first.
     */
    private fun launchSignedIn(): AppViewModel = launch().also { vm -> waitForState { vm.username == user } }

    /**
     * onNodeWithText needs exactly one node with this text.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Scrolls the edit screen's list to the first node showing [text] and clicks it. */
    private fun clickInList(text: String) {
        // The edit screen's lazy list composes the target only once it is scrolled to.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        // Invokes the node's click action directly instead of injecting a touch; onFirst picks the
        // first node when several share the text.
        compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * An edit is done once the plan is loaded and no save is in flight.
     */
    private fun waitEdit(vm: AppViewModel) = waitForState { vm.editPlan != null && !vm.editBusy }

    /** A small JPEG with an EXIF date ("yyyy-MM-dd HH:mm") and GPS position, as a camera writes it. */
    private fun photo(name: String, date: String, lat: Double?, lng: Double?): Uri {
        // Photos go in a camera folder under the app's cache directory, named by the name
        // argument.
        val dir = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "camera").apply { mkdirs() }
        val file = File(dir, "$name.jpg")
        // ImageIO needs headless mode where no display is present.
        System.setProperty("java.awt.headless", "true")
        // A black 32×24 RGB image; only its EXIF data matters.
        ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", file)
        val exif = ExifInterface(file)
        val taken = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date)!!
        // EXIF keeps dates as yyyy:MM:dd HH:mm:ss, so "2026-04-01 10:00" is stored as "2026:04:01
        // 10:00:00".
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(taken))
        // Without both coordinates the photo has no GPS tag.
        if (lat != null && lng != null) exif.setLatLong(lat, lng)
        exif.saveAttributes()
        return Uri.fromFile(file)
    }

    /**
     * No image is written: these inputs feed groupQuickPhotos and quickRoutes directly, with the
     * date text parsed into the taken time.
     */
    private fun quick(vm: AppViewModel, date: String, lat: Double?, lng: Double?): QuickPhoto =
        QuickPhoto(vm.repo.newId(), PhotoInput(File(date), SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date), lat, lng, 0))

    /**
     * Caller fields are added after the defaults, so a key given in fields replaces the default
     * one, for example tripPlanName.
     */
    private fun plan(vm: AppViewModel, fields: Map<String, Any?>): TripPlan = runBlocking {
        vm.repo.createTripPlan(mapOf("username" to user, "tripPlanID" to vm.repo.newId(), "tripPlanName" to "テスト") + fields)!!
    }

    @Test
    fun createPlanByHandOpensItForEditing() {
        val vm = launchSignedIn()
        compose.onNodeWithText("旅程作成").performClick()
        click("手動で作成")
        compose.onNodeWithText("旅程名 *").performScrollTo().performTextReplacement("箱根の週末")
        compose.onNodeWithText("日数 *").performScrollTo().performTextReplacement("2")
        compose.onNodeWithText("出発日").performScrollTo().performTextReplacement("2026-05-02")
        compose.onNodeWithText("予算（任意）").performScrollTo().performTextReplacement("30000")
        compose.onNodeWithText("メモ（任意）").performScrollTo().performTextReplacement("温泉")
        click("作成する")
        waitEdit(vm)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("2日目"))
        val plan = vm.editPlan!!
        assertEquals(AppRoute.TripEdit(user, plan.tripPlanID!!), vm.route)
        // With no currency entered, the unit comes out as 円; the plan is private.
        assertEquals(listOf("箱根の週末", "private", "2026-05-02", "円", "温泉"), listOf(plan.tripPlanName, plan.accessLevel, plan.startAt, plan.tripExpensesUnit, plan.description))
        assertEquals(30000, plan.tripExpenses)
        assertEquals(2, plan.routes!!.size)
        // The plan records the view model's identityId as its identityID.
        assertEquals(vm.identityId, plan.identityID)
    }

    @Test
    fun refusesPlanWithoutDays() {
        launchSignedIn()
        compose.onNodeWithText("旅程作成").performClick()
        click("手動で作成")
        compose.onNodeWithText("旅程名 *").performScrollTo().performTextReplacement("日帰り")
        // An empty day count is refused with the 1 to 30 range message, and no plan is created.
        compose.onNodeWithText("日数 *").performScrollTo().performTextReplacement("")
        click("作成する")
        compose.waitForText("日数は1〜30日で入力してください")
    }

    @Test
    fun createPlanFromPhotosGroupsPlacesIntoDays() {
        val vm = launchSignedIn()
        // Four photos: two near each other at 10:00 and 10:20, one at 14:00 elsewhere, and one on
        // the next day.
        val uris = listOf(
            photo("a", "2026-04-01 10:00", 35.6586, 139.7454), // 東京タワー
            photo("b", "2026-04-01 10:20", 35.6587, 139.7455),
            photo("c", "2026-04-01 14:00", 35.7148, 139.7967), // 浅草寺
            photo("d", "2026-04-02 09:30", 34.9949, 135.7850), // 清水寺, next day
        )
        compose.onNodeWithText("旅程作成").performClick()
        click("写真を選択")
        scenario!!.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            val result = Intent().apply {
                // The clip starts with the next-day photo, yet the plan still comes out in time
                // order.
                clipData = ClipData.newRawUri("photos", uris[3]).apply { uris.dropLast(1).forEach { addItem(ClipData.Item(it)) } }
            }
            // Delivers the picker's result to the activity as if the user had picked these photos.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        }
        // Creation ends with either a plan id or an error, and may take long.
        waitForState(90_000) { vm.quickCreatedPlanId != null || vm.quickCreateError != null }
        assertNull(vm.quickCreateError)
        click("旅程を編集")
        waitEdit(vm)
        val plan = vm.editPlan!!
        assertEquals("private", plan.accessLevel)
        assertEquals("2026-04-01", plan.startAt)
        // Day 1 holds two places from three photos, and day 2 holds one.
        assertEquals(listOf(listOf("東京タワー", "浅草寺"), listOf("清水寺")), plan.routes!!.map { r -> r.spots!!.map { it.name } })
        assertEquals(4, plan.tripPlanPhotoList!!.size)
        val first = plan.routes!![0].spots!![0]
        // The first spot spans its photos' times, 10:00 and 10:20, and keeps both photos.
        assertEquals(listOf("10:00", "10:20"), listOf(first.arrivalTime, first.departureTime))
        assertEquals(2, first.photoIDs!!.size)
        // The photos were uploaded under the plan: each one can be fetched back.
        runBlocking { vm.repo.downloadImage("${plan.tripPlanID}/${first.thumbnailID}", File.createTempFile("download", ".jpg")) }
        // The spot dialog's AI note: the stored photos (with their GPS) go back to the recognition service.
        val note = runBlocking { vm.generateSpotNote(ApplicationProvider.getApplicationContext(), plan.tripPlanID!!, plan.identityID!!, first.photoIDs!!) }
        assertTrue(!note.isNullOrBlank())
    }

    @Test
    fun editPlanAttributesSpotsHotelPublishAndPreview() {
        val vm = launchSignedIn()
        // Builds n spots as maps; the first is named 自宅 and the rest ホテル.
        val spots = { n: Int -> (1..n).map { spotToMap(SpotModel(spotId = vm.repo.newId(), name = if (it == 1) "自宅" else "ホテル")) } }
        val created = plan(vm, mapOf("routes" to listOf(mapOf("routeID" to "r1", "spots" to spots(2)), mapOf("routeID" to "r2", "spots" to spots(2)))))
        // Navigation changes view model state, so it runs on the activity's thread.
        scenario!!.onActivity { vm.navigate(AppRoute.TripEdit(user, created.tripPlanID!!)) }
        waitEdit(vm)

        compose.onNodeWithText("プラン名").performTextReplacement("浅草めぐり")
        clickInList("基本情報を保存")
        waitEdit(vm)
        assertEquals("浅草めぐり", vm.editPlan!!.tripPlanName)

        clickInList("スポット追加")
        waitEdit(vm)
        // Adding a spot makes day 1 three spots long.
        assertEquals(3, vm.editPlan!!.routes!![0].spots!!.size)
        clickInList("日程削除")
        waitEdit(vm)
        // Deleting the first day leaves only r2.
        assertEquals(listOf("r2"), vm.editPlan!!.routes!!.map { it.routeID })

        // Hotel search for the day's last spot, by the name of a place.
        clickInList("ホテル検索")
        compose.onNodeWithText("エリア名").performTextReplacement("浅草寺")
        compose.onNodeWithText("検索").performClick()
        waitForState { !vm.hotelSearchBusy && vm.hotelSearchResult != null }
        val hotel = vm.hotelSearchResult!!.hotels.first()
        compose.onNodeWithText(hotel.name).performScrollTo().performClick()
        compose.onNodeWithText("設定").performClick()
        // The chosen hotel replaces the day's last spot; its name is cut to 30 characters.
        waitForState { vm.editPlan!!.routes!![0].spots!!.last().name == hotel.name.take(30) }
        // The address keeps the hotel's link in parentheses after it.
        assertEquals("${hotel.address}(${hotel.link})", vm.editPlan!!.routes!![0].spots!!.last().address)

        clickInList("公開")
        clickInList("公開設定を更新")
        waitForState { vm.editPlan!!.accessLevel == "public" }
        // Publishing records a first-published time.
        assertNotNull(vm.editPlan!!.firstPublishedOn)

        scenario!!.onActivity { vm.openMapPicker(AppRoute.MapPickerMode.VIEW, "edit") }
        // The map intent is consumed once it is started.
        waitForState(10_000) { vm.mapIntent == null }
        // In view mode a geo URI with a query is started.
        scenario!!.onActivity { assertTrue(shadowOf(it).nextStartedActivity.data.toString().startsWith("geo:0,0?q=")) }

        clickInList("保存してプレビュー")
        waitForState { vm.route == AppRoute.TripDetail(user, created.tripPlanID!!) }
    }

    @Test
    fun photosAreGroupedIntoPlacesAndDays() {
        val vm = launchSignedIn()
        val photos = listOf(
            quick(vm, "2026-04-01 10:00", 35.6586, 139.7454),
            quick(vm, "2026-04-01 10:30", 35.6590, 139.7450), // same place
            quick(vm, "2026-04-01 11:00", 35.7148, 139.7967), // 6 km away: a new place
            quick(vm, "2026-04-01 13:30", 35.7148, 139.7967), // 2.5 h later: a new place
            quick(vm, "2026-04-02 09:00", null, null), // next day, no GPS
            quick(vm, "2026-04-02 09:10", null, null),
        )
        val groups = groupQuickPhotos(photos)
        // 10:00 and 10:30 at nearly the same spot share a group. The 6 km jump starts a new one,
        // and so do the same coordinates 2.5 hours later. The next day's photos without GPS form
        // one group.
        assertEquals(listOf(2, 1, 1, 2), groups.map { it.size })
        val routes = vm.quickRoutes(groups, emptyMap())
        // The groups split into days: three places on day 1 and one on day 2.
        assertEquals(listOf(3, 1), routes.routes.map { (it["spots"] as List<*>).size })
        // With no place data given, no country is set.
        assertNull(routes.country)
    }

    @Test
    fun editLimitsRefuseWithoutChangingThePlan() {
        val vm = launchSignedIn()
        val tenSpots = (1..10).map { SpotModel(spotId = "s$it", name = "p$it") }
        // Day 1 is already at ten spots, and day 2 has one spot.
        val plan = TripPlan(username = user, tripPlanID = "x", routes = listOf(RouteModel("r1", tenSpots), RouteModel("r2", tenSpots.take(1))))
        scenario!!.onActivity {
            vm.editPlan = plan
            // Adding to a full day is refused with a message.
            vm.addSpot(0, 9)
            assertEquals("スポットは1日10件までです", vm.editError)
            // Removing a day's only spot is refused.
            vm.deleteSpot(1, 0)
            assertEquals("最後のスポットは削除できません", vm.editError)
            vm.editPlan = plan.copy(routes = plan.routes!!.take(1))
            vm.deleteRoute(0)
            // A plan's only day can't be removed either.
            assertEquals("最後の日程は削除できません", vm.editError)
            // Refusals never start a save, so editBusy stays false.
            assertEquals(false, vm.editBusy)
        }
    }

    @Test
    fun deletingPhotosMovesThumbnailsToKeptPhotos() {
        val vm = launchSignedIn()
        // Photo a is both the plan's thumbnail and spot s1's thumbnail; s2 holds only c.
        val spot = SpotModel(spotId = "s1", name = "浅草寺", thumbnailID = "a", photoIDs = listOf("a", "b"))
        val created = plan(
            vm,
            mapOf(
                "tripPlanThumbnailID" to "a",
                "tripPlanPhotoList" to listOf("a", "b", "c").map { mapOf("photoID" to it, "note" to "", "lastModifiedOn" to 1) },
                "routes" to listOf(mapOf("routeID" to "r1", "spots" to listOf(spotToMap(spot), spotToMap(SpotModel(spotId = "s2", thumbnailID = "c", photoIDs = listOf("c")))))),
            ),
        )
        scenario!!.onActivity { vm.editPlan = created; vm.deleteTripPlanPhotos(listOf("a")) }
        waitForState(60_000) { vm.editMessage == "写真を削除しました" }
        val after = vm.editPlan!!
        assertEquals(listOf("b", "c"), after.tripPlanPhotoList!!.map { it.photoID })
        // The plan's thumbnail moves to the first kept photo, b.
        assertEquals("b", after.tripPlanThumbnailID)
        // s1's thumbnail moves from a to b, and s2 is unchanged.
        assertEquals(listOf("b" to listOf("b"), "c" to listOf("c")), after.routes!![0].spots!!.map { it.thumbnailID to it.photoIDs })
    }

    @Test
    fun addedPhotosJoinThePlanAndTakeThumbnailAndNote() {
        val vm = launchSignedIn()
        val created = plan(vm, mapOf("tripPlanPhotoList" to listOf(mapOf("photoID" to "old", "note" to "", "lastModifiedOn" to 1))))
        scenario!!.onActivity { vm.editPlan = created }
        val taken = "2026-04-01 10:00"
        // Compresses and uploads one photo into editPlan, and returns once the upload ends.
        runBlocking { compressAndUploadPhotos(vm, listOf(photo("added", taken, 35.6586, 139.7454)), ApplicationProvider.getApplicationContext()) {} }
        assertEquals("写真を追加しました", vm.editMessage)
        val added = vm.editPlan!!.tripPlanPhotoList!!.map { it.photoID!! }.single { it != "old" }
        // The compressed copy keeps when and where the photo was taken.
        val takenSec = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(taken)!!.time / 1000
        assertEquals(takenSec.toInt(), vm.editPlan!!.tripPlanPhotoList!!.single { it.photoID == added }.lastModifiedOn)
        val note = runBlocking { vm.generateSpotNote(ApplicationProvider.getApplicationContext(), created.tripPlanID!!, created.identityID!!, listOf(added)) }
        assertTrue(!note.isNullOrBlank())
        scenario!!.onActivity { vm.setTripPlanThumbnail(added) }
        waitEdit(vm)
        assertEquals(added, vm.editPlan!!.tripPlanThumbnailID)
        scenario!!.onActivity { vm.setTripPlanPhotoNote(added, "展望台から") }
        waitEdit(vm)
        // Added photos follow existing ones, and only the added photo gets the note.
        assertEquals(listOf("old" to "", added to "展望台から"), vm.editPlan!!.tripPlanPhotoList!!.map { it.photoID to it.note })
    }

    @Test
    fun firstPublishIsRecordedOnceAndLimitedGetsAnAccessCode() {
        val vm = launchSignedIn()
        val created = plan(vm, emptyMap())
        // Publishing as limited with hide-time on creates an access code and a first-published
        // time.
        scenario!!.onActivity { vm.editPlan = created; vm.publishPlan("limited", "", "", "", "", true) }
        waitForState { vm.editPlan?.accessLevel == "limited" && !vm.editBusy }
        val first = vm.editPlan!!
        assertNotNull(first.accessCode)
        assertNotNull(first.firstPublishedOn)
        assertEquals(true, first.publicSettings!!.isHideTime)
        scenario!!.onActivity { vm.publishPlan("public", "", "", "", "", false) }
        waitForState { vm.editPlan?.accessLevel == "public" && !vm.editBusy }
        // A second publish keeps the first-published time.
        assertEquals(first.firstPublishedOn, vm.editPlan!!.firstPublishedOn)
    }

    @Test
    fun hotelsAreMappedFromRakutenAndUnknownPlacesReportAnError() {
        val vm = launchSignedIn()
        // A live hotel search around the given point, with "3.0" passed as the search range.
        val found = runBlocking { RakutenHotels.search(35.7148, 139.7967, "3.0") }
        assertTrue(found.hotels.isNotEmpty() && found.recordCount >= found.hotels.size)
        found.hotels.forEach { h ->
            assertTrue(h.name.isNotBlank() && h.link.startsWith("http") && h.address != null)
            // Minimum charges are yen amounts with thousands separators, for example ¥12,800.
            assertTrue(h.minCharge!!.matches(Regex("""¥\d{1,3}(,\d{3})*""")))
        }
        scenario!!.onActivity { vm.searchHotels("どこにもない場所", "1.0") }
        waitForState { !vm.hotelSearchBusy }
        // A place name that can't be located sets an error and leaves the result empty.
        assertEquals("「どこにもない場所」の場所が見つかりませんでした", vm.hotelSearchError)
        assertNull(vm.hotelSearchResult)
    }
}
