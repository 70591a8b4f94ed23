/*
 * Drives the app's browsing screens end to end through the activity launched by the
 * MainActivityTest base, checking both what the Compose tree shows and the view model state read
 * through vm(). Each test first seeds data with the repository as the signed-in user. It then
 * signs out or switches to another user, launches, and moves through the screens by tapping texts.
 * The helpers find the screen's first scrollable node, scroll it to an item and tap it, retrying
 * for up to 30 seconds because data arrives asynchronously. The run suffix keeps names unique, so
 * searches and waits match only this run's plans.
 */
package com.obrolix.app

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obrolix.app.data.AiChatRepository
import com.obrolix.app.ui.AppRoute
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Home, search, trip detail, user page, liked and commented plans, and notifications through MainActivity. */
@RunWith(AndroidJUnit4::class)
class BrowseJobsTest : MainActivityTest() {
    /**
     * Used outside the UI to seed plans, likes and comments and to read stored plans back; its
     * calls act as whoever TestSupport last signed in.
     */
    private val repo = AiChatRepository()
    /**
     * Last five base-36 digits of the current time in milliseconds, for example "k3f9z". It is
     * appended to every plan name and text, so plans left from earlier runs don't satisfy this
     * run's waits.
     */
    private val run = System.currentTimeMillis().toString(36).takeLast(5)

    /**
     * Each test starts signed out; tests that need a user sign one in through
     * TestSupport.signedInUser().
     */
    @Before
    fun signedOut() = TestSupport.signOut()

    /**
     * Ends the current session before signing in as username, so the repository calls and the app
     * launched afterwards act as that user, for example when liking another user's plan.
     */
    private fun switchTo(username: String) {
        TestSupport.signOut()
        TestSupport.signIn(username)
    }

    /**
     * Takes the first node in tree order that supports scroll-to-node; on a screen with several
     * scrollable lists, this is the one used.
     */
    private fun list(): SemanticsNodeInteraction = compose.onAllNodes(hasScrollToNodeAction()).onFirst()

    /** Waits until the screen's list holds an item showing text, and scrolls to it. */
    private fun waitForItem(text: String, substring: Boolean = false) =
        compose.waitUntil(30_000) { runCatching { list().performScrollToNode(hasText(text, substring)) }.isSuccess }

    /** Taps the list's item showing text (not the search field holding it). */
    private fun clickItem(text: String) {
        // Leaving out nodes with a set-text action skips the search field, which can hold the same
        // text that was just typed, as in openBySearch.
        val item = hasText(text) and !hasSetTextAction()
        // Scrolling throws until a matching item has been composed, so runCatching turns each
        // failure into another poll until 30 seconds pass.
        compose.waitUntil(30_000) { runCatching { list().performScrollToNode(item) }.isSuccess }
        // onNode needs exactly one match, so two list items showing this text would fail here.
        compose.onNode(item).performClick()
    }

    /** Taps a node outside the lazy list (a dialog's, a menu's), scrolling to it where it can. */
    private fun click(text: String, index: Int = 0) {
        compose.waitForText(text)
        // index picks among nodes with equal text; the quote test uses 0 for the range's start
        // picker and 1 for its end picker, which list the same spots.
        val node = compose.onAllNodesWithText(text)[index]
        // performScrollTo throws for a node without a scrollable parent; runCatching lets the
        // click go ahead anyway.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * Polls the view model's route, so navigation is checked without depending on what the screen
     * shows.
     */
    private fun waitForRoute(check: (AppRoute) -> Boolean) = compose.waitUntil(30_000) { check(vm().route) }

    /** A plan of the signed-in user made through the app's repository: two days, three spots. */
    private fun plan(
        user: String,
        name: String,
        access: String = "public",
        tags: List<String> = emptyList(),
        desc: String = "$name の説明",
        address: String = "東京都台東区浅草",
        photos: List<String> = emptyList(),
    ): String = runBlocking {
        // One id names the plan and also suffixes its route and spot ids. Its spots become s1<id>,
        // s2<id> and s3<id>, which is the form the spot-comment test looks up.
        val id = repo.newId()
        // Spot names and notes are built from the plan name plus the label, so plan 詳xxxxx gets
        // spots 詳xxxxxの朝, 詳xxxxxの昼 and 詳xxxxxの夜, which the tests wait on.
        fun spot(n: Int, label: String) =
            mapOf("spotId" to "s$n$id", "name" to "$name$label", "address" to address, "note" to "$name${label}のメモ", "photoIDs" to photos, "transportation" to "bus")
        repo.createTripPlan(
            mapOf(
                "username" to user, "tripPlanID" to id, "tripPlanName" to name, "tripPlanTags" to tags,
                "description" to desc, "accessLevel" to access,
                "tripPlanPhotoList" to photos.map { mapOf("photoID" to it) },
                "routes" to listOf(
                    mapOf("routeID" to "r1$id", "spots" to listOf(spot(1, "の朝"), spot(2, "の昼"))),
                    mapOf("routeID" to "r2$id", "spots" to listOf(spot(3, "の夜"))),
                ),
            ),
        )
        // Only public plans get a first-published record; limited and private plans skip this
        // call.
        if (access == "public") repo.addFirstPublishedOn(user, id)
        id
    }

    /** Finds a plan with the home screen's keyword search and opens it. */
    private fun openBySearch(name: String) {
        // Replacing the text, rather than appending to it, keeps text from an earlier search out
        // of the query.
        compose.onNode(hasSetTextAction()).performTextReplacement(name)
        clickItem("検索")
        clickItem(name)
        // The first spot's name appears only on the detail screen, so seeing it shows that the
        // plan opened.
        waitForItem("${name}の朝")
    }

    @Test
    fun homeShowsRecommendThenTimelinePagesRefreshesOpensPlanAndMyTab() {
        // Eleven plans named 頁<run>-01 to 頁<run>-11, zero-padded by %02d, so no name is a
        // substring of another.
        val a = TestSupport.signedInUser()
        (1..11).forEach { plan(a, "頁$run-%02d".format(it)) }
        launch()
        waitForItem("おすすめプラン")
        waitForItem("東京下町さんぽ 1泊2日")
        clickItem("タイムライン")
        // The timeline loads asynchronously; scrolling waits until the view model holds plans.
        compose.waitUntil(30_000) { vm().plans.isNotEmpty() }
        waitForItem("頁$run-11")
        // Nearing the end of the first page fetches the second (a short layout while the first page arrives may fetch it sooner).
        list().performScrollToNode(hasText("頁$run-02"))
        // Reaching the older end of the first page must raise the page count to at least two.
        compose.waitUntil(30_000) { vm().plansTotalPages >= 2 }
        list().performScrollToNode(hasText("頁$run-01"))

        // A twelfth plan created after the timeline loaded shows up only after a refresh.
        val newest = plan(a, "頁$run-12")
        list().performScrollToIndex(0)
        // Swiping down at index 0 pulls to refresh, which reloads from the first page.
        list().performTouchInput { swipeDown() }
        compose.waitUntil(30_000) { vm().plans.firstOrNull()?.tripPlanID == newest }
        // After the refresh only one page is loaded again, although two had been fetched before
        // it.
        assertEquals(1, vm().plansTotalPages)
        clickItem("頁$run-12")
        waitForRoute { it is AppRoute.TripDetail && it.tripPlanID == newest }
        waitForItem("頁$run-12の朝")
        back()
        clickItem("マイプラン")
        waitForItem("自分のプラン")
        // The my-plans tab counts all twelve plans of this user, including the one added after the
        // first load.
        compose.waitUntil(30_000) { vm().myTabPlans.size == 12 }
    }

    @Test
    fun searchByKeywordTagUserAndPrefectureThenClear() {
        val a = TestSupport.signedInUser()
        // The first plan carries 印<run> as a tag and has a Kyoto address. The second plan only
        // mentions 印<run> and 友<run> in its description.
        plan(a, "探$run 紅葉", tags = listOf("印$run"), address = "京都府京都市東山区清水")
        plan(a, "探$run 温泉", desc = "印$run の宿、友$run と")
        // Searching is done signed out, so it reaches only what is open to anyone.
        TestSupport.signOut()
        launch()
        compose.waitForText("キーワード・タグ・ユーザー名で検索")
        compose.onNode(hasSetTextAction()).performTextInput("印$run")
        clickItem("検索")
        waitForItem("検索結果")
        waitForItem("「印$run」で検索中（書き換えて再検索）")
        // A keyword search matches tags and description text, so both plans are found.
        compose.waitUntil(30_000) { vm().searchResults.size == 2 }
        // A tag search finds only the plan that carries the tag, not the one naming it.
        clickItem("タグ")
        clickItem("検索")
        // Waiting for searchBusy to clear keeps the keyword search's old results from being read
        // as the tag search's results.
        compose.waitUntil(30_000) { !vm().searchBusy && vm().searchResults.map { it.tripPlanName } == listOf("探$run 紅葉") }
        clickItem("作者")
        // An author search for a's username finds both of a's plans.
        compose.onNode(hasSetTextAction()).performTextReplacement(a)
        clickItem("検索")
        compose.waitUntil(30_000) { !vm().searchBusy && vm().searchResults.size == 2 }
        // A user search goes by the author, not by a name in a plan's text.
        compose.onNode(hasSetTextAction()).performTextReplacement("友$run")
        clickItem("検索")
        // An empty result can't tell a finished search from one not yet started, so the wait is on
        // the stored query before the emptiness is asserted.
        compose.waitUntil(30_000) { !vm().searchBusy && vm().searchQuery == "友$run" }
        assertTrue(vm().searchResults.isEmpty())
        clickItem("地域")
        // The prefecture is chosen from a list outside the main list, hence click rather than
        // clickItem.
        click("京都府")
        // "any" rather than an exact list, because plans left from other runs with a Kyoto address
        // can match too.
        compose.waitUntil(30_000) {
            !vm().searchBusy && vm().searchType == "PREFECTURE" &&
                vm().searchResults.any { it.tripPlanName == "探$run 紅葉" } && vm().searchResults.none { it.tripPlanName == "探$run 温泉" }
        }
        clickItem("検索をクリア")
        compose.waitForNoText("検索結果")
        waitForItem("おすすめプラン")
    }

    @Test
    fun tripDetailShowsRoutesSpotsPhotosEnlargedAndCountsTheView() {
        val a = TestSupport.signedInUser()
        val name = "詳$run"
        plan(a, name, photos = listOf("ph1", "ph2"))
        // A second user opens the plan, so this visit is the one view the counter shows.
        switchTo(TestSupport.createConfirmedUser())
        launch()
        openBySearch(name)
        waitForItem("作成者: $a")
        // The counts line reads likes, quotes and views; this visit makes the view count 1.
        waitForItem("いいね 0  引用 0  閲覧 1")
        waitForItem("写真 (2)")
        // Photo tiles are found by their content description, numbered from 1.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("写真2").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("写真2").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("拡大写真2").fetchSemanticsNodes().isNotEmpty() }
        click("閉じる")
        // The second day holds only the third spot, 夜, together with its note and its bus
        // transportation, which is shown as バス.
        list().performScrollToNode(hasText("2日目"))
        compose.waitForText("${name}の夜")
        compose.waitForText("${name}の夜のメモ")
        compose.waitForText("移動: バス")
    }

    @Test
    fun tripDetailLikesAndUnlikesTranslatesAndBackAndShares() {
        val a = TestSupport.signedInUser()
        val name = "訳$run"
        plan(a, name)
        switchTo(TestSupport.createConfirmedUser())
        launch()
        openBySearch(name)
        // Liking turns the button into いいね解除 and raises the like count; unliking restores both.
        clickItem("いいね")
        waitForItem("いいね解除")
        waitForItem("いいね 1  引用 0  閲覧 1")
        clickItem("いいね解除")
        waitForItem("いいね 0  引用 0  閲覧 1")

        clickItem("Translate")
        // After the first tap a second node with the same text is present; tapping the last one
        // starts the translation.
        compose.onAllNodesWithText("Translate").onLast().performClick()
        waitForItem("Show original")
        waitForItem("stand-in", substring = true)
        clickItem("Show original")
        // Showing the original clears translatedPlan, and the translated text then leaves the
        // screen.
        compose.waitUntil(30_000) { vm().translatedPlan == null }
        compose.waitForNoText("stand-in", substring = true)

        clickItem("共有")
        click("共有する")
        scenario!!.onActivity {
            // Sharing starts a chooser whose wrapped send intent carries text that includes the
            // plan name.
            val chooser = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(name))
        }
    }

    @Test
    fun tripDetailPostsCommentsSpotCommentsAndAsksAiAboutSpot() {
        val a = TestSupport.signedInUser()
        val name = "評$run"
        plan(a, name)
        switchTo(TestSupport.createConfirmedUser())
        launch()
        openBySearch(name)
        waitForItem("コメント (0)")
        // The comment field is scrolled into view as the list's set-text node, then found by its
        // label.
        list().performScrollToNode(hasSetTextAction())
        compose.onNodeWithText("コメント").performTextInput("よい旅$run")
        clickItem("コメントする")
        waitForItem("よい旅$run")
        waitForItem("コメント (1)")

        list().performScrollToNode(hasText("${name}の朝"))
        // Each spot has its own spot-comment button, so onFirst picks the morning spot, the first
        // one.
        compose.onAllNodesWithText("スポットのコメント (0)").onFirst().performClick()
        compose.waitForText("「${name}の朝」へのコメント")
        compose.waitForText("まだコメントはありません。")
        compose.onNodeWithText("コメント・AIへの質問").performTextInput("朝がいい$run")
        click("投稿")
        compose.waitForText("朝がいい$run")
        compose.onNodeWithText("コメント・AIへの質問").performTextInput("おすすめは？")
        click("AIに質問")
        // The AI answer can take long, hence the 90-second wait on the sending flag instead of the
        // default.
        waitForState(90_000) { !vm().spotCommentSending }
        assertEquals("AIが回答しました", vm().spotCommentMessage)
        compose.waitForText("AIアシスタント", substring = true)
        compose.waitForText("ご質問")
        click("閉じる")
        compose.waitForNoText("「${name}の朝」へのコメント")
        // The morning spot, s1 plus the plan id, must now count at least two comments: the posted
        // one and the question to the AI.
        assertTrue(vm().spotCommentCounts.any { it.spotId == "s1" + vm().detailPlan!!.tripPlanID && (it.count ?: 0) >= 2 })
    }

    @Test
    fun quoteRejectsReversedRangeThenCopiesRangeIntoPrivatePlan() {
        val a = TestSupport.signedInUser()
        val name = "引$run"
        val origin = plan(a, name)
        val b = TestSupport.createConfirmedUser()
        switchTo(b)
        launch()
        openBySearch(name)
        clickItem("引用")
        // Start on day 2 and end on day 1 gives a reversed range, which is refused with an error
        // instead of a copy.
        click("2日目 ${name}の夜", 0)
        click("1日目 ${name}の朝", 1)
        click("引用して作成")
        waitForItem("引用範囲の指定が正しくありません")

        clickItem("引用")
        // Only the start is picked again; the copy that follows holds 昼 on day 1 and 夜 on day 2.
        click("1日目 ${name}の昼", 0)
        click("引用して作成")
        waitForRoute { it is AppRoute.TripDetail && it.username == b }
        waitForItem("引用元: $a の旅程")
        val copyId = (vm().route as AppRoute.TripDetail).tripPlanID
        val copy = runBlocking { repo.getTripPlan(b, copyId) }!!
        // The copy keeps the day split of the chosen range.
        assertEquals(listOf(listOf("${name}の昼"), listOf("${name}の夜")), copy.routes!!.map { r -> r.spots!!.map { it.name } })
        assertEquals("private", copy.accessLevel)
        // The copy drops every spot's note and photos, and the copy itself is private.
        assertTrue(copy.routes!!.flatMap { it.spots!! }.all { it.note.isNullOrEmpty() && it.photoIDs.isNullOrEmpty() })
        clickItem("引用元: $a の旅程")
        // The quote-source line leads back to the original plan.
        waitForRoute { it == AppRoute.TripDetail(a, origin) }
    }

    @Test
    fun deletingOwnPlanAsksThenGoesBackToTheList() {
        val a = TestSupport.signedInUser()
        val id = plan(a, "消$run", access = "private")
        launch()
        clickItem("マイプラン")
        clickItem("消$run")
        waitForItem("消${run}の朝")
        clickItem("削除")
        // Cancelling the confirmation keeps the plan, so deleting takes a second tap on 削除.
        click("キャンセル")
        clickItem("削除")
        click("削除する")
        waitForRoute { it == AppRoute.Home }
        compose.waitForNoText("消$run")
        // The repository returns null for a deleted plan.
        assertNull(runBlocking { repo.getTripPlan(a, id) })
    }

    @Test
    fun userPageShowsProfileStatisticsAndPublicPlans() {
        val a = TestSupport.signedInUser()
        // The display name set here is what the detail screen shows after 作成者:.
        runBlocking { repo.updateUserProfile(mapOf("username" to a, "displayName" to "作者$run", "introduction" to "紹介$run")) }
        plan(a, "主$run")
        plan(a, "秘$run", access = "private")
        TestSupport.signOut()
        launch()
        openBySearch("主$run")
        clickItem("作成者: 作者$run")
        waitForRoute { it == AppRoute.UserPage(a) }
        compose.waitForText("紹介$run")
        compose.waitForText("統計情報")
        // Statistics count both of a's plans, the private one included, while the page lists only
        // the public one.
        compose.waitUntil(30_000) { vm().userPageStatistics?.createdTripPlansCount == 2 }
        compose.waitForText("主$run")
        compose.onNodeWithText("秘$run").assertDoesNotExist()
        click("主$run")
        waitForRoute { it is AppRoute.TripDetail && it.username == a }
    }

    @Test
    fun likedAndCommentedPlansListAndOpenThePlan() {
        val a = TestSupport.signedInUser()
        val id = plan(a, "好$run")
        switchTo(TestSupport.createConfirmedUser())
        // As the second user, like and comment on a's plan before launching, so both lists have
        // one entry.
        runBlocking {
            repo.addLikeToTripPlan(a, id)
            repo.postBbs(content = "感想$run", ownername = a, tripPlanID = id)
        }
        launch()
        // The liked list is in the signed-in user's menu, so the wait is for the session to load.
        compose.waitUntil(30_000) { vm().username != null }
        compose.onNodeWithText("いいね一覧").performScrollTo().performClick()
        compose.waitForText("好$run")
        click("好$run")
        waitForRoute { it == AppRoute.TripDetail(a, id) }
        back()
        // Two backs leave the detail screen and then the liked list.
        back()
        compose.onNodeWithText("設定").performScrollTo().performClick()
        clickItem("コメントした旅程")
        compose.waitForText("コメント 1件")
        click("好$run")
        waitForRoute { it == AppRoute.TripDetail(a, id) && vm().detailPlan?.tripPlanID == id }
    }

    @Test
    fun notificationsListOthersActionsMarkThemReadAndOpenTargets() {
        val a = TestSupport.signedInUser()
        val id = plan(a, "知$run")
        // The first channel under root is used for the board topic.
        val channel = runBlocking { repo.getBbsChannelsByParent("root").first().channelId!! }
        // a starts the topic, so b's reply to it notifies a.
        val topic = runBlocking { repo.postBbs(channelId = channel, topic = "話題$run", content = "はじめ") }!!
        val b = TestSupport.createConfirmedUser()
        switchTo(b)
        runBlocking {
            repo.addLikeToTripPlan(a, id)
            repo.postBbs(content = "こんにちは", ownername = a, tripPlanID = id)
            repo.postBbs(channelId = channel, topicId = topic.topicId, content = "返信$run")
        }
        switchTo(a)
        launch()
        compose.waitUntil(30_000) { vm().username == a }
        compose.onNodeWithText("お知らせ").performScrollTo().performClick()
        compose.waitForText("$b さんが「知$run」にいいねしました。")
        compose.waitForText("$b さんが「知$run」にコメントしました。")
        compose.waitForText("$b さんが掲示板に投稿しました。")
        // Opening the notifications stores all three as read on a's user record.
        compose.waitUntil(30_000) { runBlocking { repo.getUser(a) }?.readNotifications?.size == 3 }
        click("$b さんが「知$run」にいいねしました。")
        waitForRoute { it == AppRoute.TripDetail(a, id) }
        back()
        click("$b さんが掲示板に投稿しました。")
        // A board notification opens that topic by channel, topic id and title.
        waitForRoute { it == AppRoute.BbsTopic(channel, a, topic.topicId!!, "話題$run") }
    }
}
