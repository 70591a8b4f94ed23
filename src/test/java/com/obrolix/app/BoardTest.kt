/*
 * Drives MainActivity under Robolectric, finding controls by their visible Japanese labels and
 * checking the results both on screen and in the AppViewModel that launch() returns. Each test
 * starts with a freshly created, signed-in user. Server state is read or written directly through
 * the view model's repository with api. Steps that depend on live updates wait until the server
 * reports the screen's subscription. Every text a test creates ends with tag, so that runs sharing
 * the server can tell their own topics and posts apart.
 */
package com.obrolix.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.obrolix.app.data.AiChatRepository
import com.obrolix.app.ui.AppViewModel
import com.obrolix.app.ui.localizedName
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone

/** The board, AI chat and settings through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class BoardTest : MainActivityTest() {
    /**
     * Set in start; it is compared with vm.username to confirm the sign-in and with post usernames
     * to tell the test's own posts from others'.
     */
    private lateinit var user: String
    /**
     * Replaced by every launchSignedIn, so after a relaunch only the new instance reflects the new
     * activity.
     */
    private lateinit var vm: AppViewModel
    /**
     * The millisecond clock in base 36, taken when JUnit creates the instance it builds for each
     * test.
     */
    private val tag = System.currentTimeMillis().toString(36)

    /**
     * Captured when the instance is built, before any test switches the JVM-wide default zone.
     */
    private val jvmZone = TimeZone.getDefault()

    /**
     * boardTopicsAndPosts sets Asia/Tokyo, and TimeZone's default is shared by the whole JVM, so
     * it is put back after every test.
     */
    @After
    fun restoreZone() = TimeZone.setDefault(jvmZone)

    @Before
    fun start() {
        // Amplify keeps one session per JVM, so a user left signed in by an earlier test is signed
        // out first.
        TestSupport.signOut()
        user = TestSupport.signedInUser()
        // Launched only after sign-in, so the activity starts with the new user's session.
        launchSignedIn()
    }

    private fun launchSignedIn() {
        vm = launch()
        // Until the view model reports the user, taps could land on screens meant for a signed-out
        // user.
        waitFor { vm.username == user }
    }

    /** The node, scrolled fully into view when it stands in (or is not yet composed by) a list. */
    private fun find(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Matches a scrollable container that already has the target among its composed
        // descendants.
        val holder = hasScrollToNodeAction() and hasAnyDescendant(matcher)
        val list = when {
            // The target is not composed at all, as with a lazy list item off screen, so the first
            // scrollable node on screen is scrolled toward it.
            compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() -> compose.onAllNodes(hasScrollToNodeAction()).onFirst()
            // The target is composed inside a list, so that list scrolls it fully into view; a
            // target outside any list is not scrolled.
            compose.onAllNodes(holder).fetchSemanticsNodes().isNotEmpty() -> compose.onAllNodes(holder).onFirst()
            else -> null
        }
        // A failed scroll is ignored; if the node is still missing, the caller's action or
        // assertion on the returned node fails instead.
        list?.let { runCatching { it.performScrollToNode(matcher) } }
        return compose.onNode(matcher)
    }

    /** Waits for the view model's state; the main looper (this thread under Robolectric) runs meanwhile. */
    private fun waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) { compose.waitForIdle(); condition() }

    /**
     * Requiring a click action keeps a plain label with the same text from being picked.
     */
    private fun tap(text: String) = find(hasText(text) and hasClickAction()).performClick()

    /**
     * A text field carries its label in its semantics text, so the field is found by its label.
     */
    private fun type(label: String, text: String) = find(hasText(label) and hasSetTextAction()).performTextInput(text)

    /**
     * Calls the app's own repository on the test thread, bypassing the UI.
     */
    private fun <T> api(block: suspend AiChatRepository.() -> T): T = runBlocking { vm.repo.block() }

    /** Opens the menu of the post whose content (first line) is given. */
    private fun menuOf(content: String) =
        find(hasContentDescription("投稿メニュー") and hasParent(hasAnyChild(hasText(content)))).performClick()

    /** Opens the board tab and the first top channel's first child, live once the server holds its subscription; returns its id. */
    private fun openFirstChannel(): String {
        tap("掲示板")
        waitFor { vm.bbsChannels.isNotEmpty() }
        val top = vm.bbsChannels.first()
        // The first child of the first top channel is preferred; a top channel without children is
        // opened itself.
        val channel = top.children.firstOrNull() ?: top.channel
        // Channels load asynchronously, so the name must be shown before it can be tapped.
        compose.waitForText(channel.localizedName())
        tap(channel.localizedName())
        compose.waitForText("新しいトピックを作成")
        // Topics created through api after this point arrive live only once the server holds the
        // subscription.
        compose.waitForSubscription(user, "channelId", channel.channelId!!)
        return channel.channelId!!
    }

    /** Opens the listed topic and waits for its first post and for the server to hold its subscription. */
    private fun openTopic(title: String, firstPost: String, topicId: String) {
        tap(title)
        compose.waitForText(firstPost)
        // Without this wait, a post created through api right afterwards could be sent before the
        // screen subscribes.
        compose.waitForSubscription(user, "topicId", topicId)
    }

    private fun createTopicInUi(title: String, body: String) {
        tap("新しいトピックを作成")
        type("タイトル", title)
        type("本文", body)
        tap("作成")
        // Exact match on the dialog's title; the button "新しいトピックを作成" does not match exactly, so it
        // does not hold this wait open.
        compose.waitForNoText("新しいトピック")
        compose.waitForText(title)
    }

    /** Waits long enough for a live copy of what just arrived, then finds it once in the list and on screen. */
    private fun assertListedOnce(text: String) {
        // A duplicate cannot be waited for, so the test sleeps long enough for a second live copy
        // to arrive.
        Thread.sleep(1500)
        compose.waitForIdle()
        // Topics and posts are counted together, so a text echoed by both the create response and
        // the live event gives 2 and fails.
        assertEquals(1, vm.bbsTopics.count { it.topic == text } + vm.bbsPosts.count { it.content == text })
        // Text fields are left out; onNode also fails if two nodes show the text.
        find(hasText(text) and !hasSetTextAction()).assertExists()
    }

    @Test
    fun boardTopicsAndPosts() {
        // The phone's zone becomes UTC+9 for the time-stamp check below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        openFirstChannel()
        createTopicInUi("旅の質問 $tag", "最初の投稿 $tag")
        tap("旅の質問 $tag")
        compose.waitForText("最初の投稿 $tag")
        // The server's UTC time shows in the phone's zone, nine hours ahead.
        val tokyo = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm").withZone(ZoneOffset.ofHours(9))
        // For example, a createdOn of 15:30Z shows as 00:30 on the next day; substring allows
        // other text in the same node.
        compose.waitForText(tokyo.format(Instant.parse(vm.bbsPosts[0].createdOn!!)), substring = true)

        menuOf("最初の投稿 $tag")
        tap("返信")
        compose.waitForText("返信先:", substring = true)
        // Assumes the topic screen has exactly one text field.
        compose.onNode(hasSetTextAction()).performTextInput("返信です $tag")
        tap("送信")
        waitFor { vm.bbsPosts.any { it.content == "返信です $tag" } }
        // Assumes bbsPosts lists oldest first, so index 0 is the first post and index 1 is the
        // reply.
        assertEquals(vm.bbsPosts[0].postId, vm.bbsPosts[1].replyPostId)

        menuOf("返信です $tag")
        tap("編集")
        // performTextInput adds to existing text, so the field is cleared first.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("直しました $tag")
        tap("保存")
        waitFor { vm.bbsPosts.any { it.content == "直しました $tag" } }
        // The old text is gone, so the edit replaced the post instead of adding one.
        compose.waitForNoText("返信です $tag")

        menuOf("直しました $tag")
        tap("削除")
        compose.waitForNoText("直しました $tag")
        // Deleting the reply leaves the topic's first post in place.
        compose.onNodeWithText("最初の投稿 $tag").assertExists()
    }

    @Test
    fun aiChatAnswersAndFollowUps() {
        tap("掲示板")
        tap("AIに旅の相談をする")
        type("行き先", "京都")
        type("旅の目的", "紅葉狩り")
        tap("AIに相談する")
        // Two messages mean the question plus the answer; a set error ends the wait early.
        waitFor(90_000) { vm.aiChatMessages.size == 2 || vm.aiChatError != null }
        assertNull(vm.aiChatError)
        val answer = vm.aiChatMessages[1]
        // The answer must come from the assistant and name the destination.
        assertTrue(!answer.fromUser && answer.text.contains("京都"))
        // Only the answer's first non-blank line is looked for, trimmed at the end.
        compose.waitForText(answer.text.lines().first { it.isNotBlank() }.trimEnd(), substring = true)

        type("続けて質問", "雨の日のおすすめは？")
        tap("送信")
        // Four messages mean the follow-up and its answer have been added.
        waitFor(90_000) { vm.aiChatMessages.size == 4 || vm.aiChatError != null }
        assertNull(vm.aiChatError)
        assertTrue(!vm.aiChatMessages[3].fromUser)
    }

    @Test
    fun settingsNoticesRequestAndWithdrawal() {
        tap("アカウント")
        tap("設定")
        compose.waitForText("保有ポイント:", substring = true)
        // Waiting for the profile lets the toggle start from the saved value.
        waitFor { vm.profile != null }
        tap("メールマガジンを受け取らない")
        compose.waitForText("設定を保存しました")
        // Checks that the opt-out reached the server and not only the screen.
        assertEquals(true, api { getUser(user) }?.noMagazine)

        tap("運営からのお知らせ")
        // The notice list comes in the device's language; the screen shows translatedTitle when
        // present, otherwise title.
        val notice = api { listTranslatedNtfsFromMng(Locale.getDefault().language) }.first()
        compose.waitForText(notice.translatedTitle ?: notice.title!!)
        back()

        tap("機能のリクエスト")
        type("リクエスト内容", "地図で旅程を見たい $tag")
        tap("送信する")
        compose.waitForText("リクエストを受け付けました", substring = true)
        back()

        tap("退会申請")
        tap("退会を申請する")
        compose.waitForText("退会申請を受け付けました", substring = true)
        // A withdrawal request signs the user out.
        waitFor { vm.username == null }
    }

    @Test
    fun newTopicsAndPostsArriveLiveOnce() {
        val channelId = openFirstChannel()
        // Created outside the UI, so this topic can reach the open channel only through the
        // subscription.
        val other = api { postBbs(channelId = channelId, topic = "届いたトピック $tag", content = "届いた本文 $tag") }!!
        compose.waitForText("届いたトピック $tag")
        assertListedOnce("届いたトピック $tag")
        // A topic created in the UI must not show twice, once from the create response and once
        // from the live event.
        createTopicInUi("自分のトピック $tag", "自分の本文 $tag")
        assertListedOnce("自分のトピック $tag")

        openTopic("届いたトピック $tag", "届いた本文 $tag", other.topicId!!)
        // The topic's ownername is passed along with its topicId.
        api { postBbs(channelId = channelId, topicId = other.topicId, ownername = other.ownername, content = "届いた投稿 $tag") }
        waitFor { vm.bbsPosts.any { it.content == "届いた投稿 $tag" } }
        assertListedOnce("届いた投稿 $tag")
        compose.onNode(hasSetTextAction()).performTextInput("自分の投稿 $tag")
        tap("送信")
        waitFor { vm.bbsPosts.any { it.content == "自分の投稿 $tag" } }
        assertListedOnce("自分の投稿 $tag")
    }

    @Test
    fun postMenuOffersEditToTheAuthorAndReportToOthers() {
        val channelId = openFirstChannel()
        val topic = api { postBbs(channelId = channelId, topic = "メニュー $tag", content = "私の投稿 $tag") }!!
        compose.waitForText("メニュー $tag")
        openTopic("メニュー $tag", "私の投稿 $tag", topic.topicId!!)
        // askAI adds an answer posted under a different username.
        api { postBbs(channelId = channelId, topicId = topic.topicId, content = "AIに質問 $tag", askAI = true) }
        waitFor(60_000) { vm.bbsPosts.any { it.username != user } }
        // menuOf matches a child's whole text, so the first line of the answer is used.
        val aiAnswer = vm.bbsPosts.first { it.username != user }.content!!.lines().first()

        menuOf("私の投稿 $tag")
        compose.onNodeWithText("編集").assertExists()
        compose.onNodeWithText("削除").assertExists()
        // The author's own post offers no report item.
        compose.onAllNodesWithText("通報").assertCountEquals(0)
        // Choosing an item closes this menu before the next one opens.
        tap("返信")

        menuOf(aiAnswer)
        // Another user's post offers no edit item.
        compose.onAllNodesWithText("編集").assertCountEquals(0)
        tap("通報")
        compose.waitForText("不適切な投稿として報告しました")
    }

    @Test
    fun eachFollowUpAnswerBelongsToItsQuestion() {
        tap("掲示板")
        tap("AIに旅の相談をする")
        type("行き先", "札幌")
        type("旅の目的", "雪まつり")
        tap("AIに相談する")
        waitFor(90_000) { vm.aiChatMessages.size == 2 || vm.aiChatError != null }
        // With i = 0 the wait is for 4 messages and with i = 1 for 6; an error ends each wait
        // early, and the assertion below reports it.
        for ((i, question) in listOf("温泉はありますか", "名物の料理は").withIndex()) {
            type("続けて質問", question)
            tap("送信")
            waitFor(90_000) { vm.aiChatMessages.size == 4 + 2 * i || vm.aiChatError != null }
        }
        assertNull(vm.aiChatError)
        // Indices 3 and 5 are the answers that follow the questions at 2 and 4, and each must
        // quote its own question.
        assertTrue(vm.aiChatMessages[3].text.contains("温泉はありますか"))
        assertTrue(vm.aiChatMessages[5].text.contains("名物の料理は"))
    }

    @Test
    fun magazineOptOutIsKeptAfterRestart() {
        tap("アカウント")
        tap("設定")
        waitFor { vm.profile != null }
        tap("メールマガジンを受け取らない")
        compose.waitForText("設定を保存しました")

        // A new activity and view model, to show that the opt-out comes back from saved state.
        launchSignedIn()
        tap("アカウント")
        tap("設定")
        waitFor { vm.profile != null }
        find(hasText("メールマガジンを受け取らない") and hasClickAction()).assertIsOn()
        tap("メールマガジンを受け取らない")
        compose.waitForText("設定を保存しました")
        find(hasText("メールマガジンを受け取らない") and hasClickAction()).assertIsOff()
        assertEquals(false, api { getUser(user) }?.noMagazine)
    }
}
