package com.obrolix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obrolix.app.TestSupport.PASSWORD
import com.obrolix.app.data.AiChatRepository
import com.obrolix.app.ui.AppRoute
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Start, sign-up, sign-in, password reset, own profile and profile edit through MainActivity. */
@RunWith(AndroidJUnit4::class)
class AccountJobsTest : MainActivityTest() {
    @Before
    fun signedOut() = TestSupport.signOut()

    private fun openAccount() {
        compose.onNodeWithText("アカウント").performClick()
        compose.waitForIdle()
    }

    private fun field(label: String) = compose.onNodeWithText(label).performScrollTo()

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Clicks an item of the profile's lazy list, scrolling it into view first. */
    private fun clickListItem(text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun startShowsHomeWithBottomBarAndBackReturnsThroughRoutes() {
        launch()
        compose.onNodeWithText("ホーム").assertIsSelected()
        openAccount()
        compose.waitForText("obrolix アカウント")
        compose.onNodeWithText("旅程作成").performClick()
        compose.waitForNoText("obrolix アカウント")
        back()
        compose.waitForText("obrolix アカウント")
        back()
        compose.waitForNoText("obrolix アカウント")
        compose.onNodeWithText("ホーム").assertIsSelected()
    }

    @Test
    fun signUpRejectsWrongCodeThenConfirmsWithMailedCode() {
        val username = TestSupport.newUsername()
        launch()
        openAccount()
        field("ユーザー名").performTextInput(username)
        field("パスワード").performTextInput(PASSWORD)
        field("メールアドレス（新規登録時のみ）").performTextInput("$username@example.com")
        click("新規登録")
        compose.waitForText("メールに届いた確認コード")
        // Left before confirming: after a restart, signing in brings the code field back.
        launch()
        openAccount()
        field("ユーザー名").performTextInput(username)
        field("パスワード").performTextInput(PASSWORD)
        click("ログイン")
        compose.waitForText("メールに届いた確認コード")
        val code = TestSupport.mailboxCode(username, "SIGN_UP")
        field("メールに届いた確認コード").performTextInput(if (code == "000000") "111111" else "000000")
        click("確認する")
        compose.waitForText("確認に失敗しました", substring = true)
        field("メールに届いた確認コード").performTextReplacement(code)
        click("確認する")
        compose.waitForText("登録が完了しました", substring = true)
        click("ログイン")
        compose.waitForText("プロフィール情報")
        assertEquals(username, vm().username)
    }

    @Test
    fun signInRejectsWrongPasswordSurvivesRestartAndSignsOut() {
        val username = TestSupport.createConfirmedUser()
        launch()
        openAccount()
        field("ユーザー名").performTextInput(username)
        field("パスワード").performTextInput("wrong-password")
        click("ログイン")
        compose.waitForText("ログインに失敗しました", substring = true)
        field("パスワード").performTextReplacement(PASSWORD)
        click("ログイン")
        // The button is disabled while the request runs.
        compose.onNodeWithText("処理中…").assertIsNotEnabled()
        compose.waitForText("プロフィール情報")

        launch()
        compose.waitUntil(30_000) { vm().username == username }
        openAccount()
        compose.waitForText("プロフィール情報")
        clickListItem("ログアウト")
        compose.waitForText("obrolix アカウント")
        launch()
        openAccount()
        compose.waitForText("obrolix アカウント")
        assertEquals(null, vm().username)
    }

    @Test
    fun passwordResetRejectsWrongCodeThenSetsNewPassword() {
        val username = TestSupport.createConfirmedUser()
        val newPassword = "N3wPassword!"
        launch()
        openAccount()
        field("ユーザー名").performTextInput(username)
        click("パスワードをお忘れですか")
        click("確認コードを送信")
        compose.waitForText("確認コードをメールで送信しました")
        val code = TestSupport.mailboxCode(username, "FORGOT_PASSWORD")
        field("確認コード").performTextInput(if (code == "000000") "111111" else "000000")
        field("新しいパスワード").performTextInput(newPassword)
        click("パスワードを変更")
        compose.waitForText("パスワードを変更できませんでした", substring = true)
        field("確認コード").performTextReplacement(code)
        click("パスワードを変更")
        compose.waitForText("パスワードを変更しました", substring = true)
        field("パスワード").performTextInput(newPassword)
        click("ログイン")
        compose.waitForText("プロフィール情報")
    }

    @Test
    fun ownProfileShowsUserStatisticsLinksAndPlansAndOpensThem() {
        val username = TestSupport.signedInUser()
        val repo = AiChatRepository()
        val planId = repo.newId()
        runBlocking {
            repo.updateUserProfile(
                mapOf("username" to username, "displayName" to "山田テスト", "introduction" to "旅が好き", "linkToHomepage" to "https://example.com/me"),
            )
            repo.createTripPlan(
                mapOf("username" to username, "tripPlanID" to planId, "tripPlanName" to "テスト京都旅", "accessLevel" to "public", "tripPlanThumbnailID" to "p1"),
            )
        }
        launch()
        openAccount()
        compose.waitForText("山田テスト")
        compose.waitForText("旅が好き")
        compose.waitUntil(30_000) { vm().statistics?.createdTripPlansCount == 1 }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("ホームページ"))
        clickListItem("再読み込み")
        compose.waitUntil(30_000) { vm().myPlans.isNotEmpty() && !vm().profileBusy }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("テスト京都旅"))
        // The thumbnail's URL came from the object store: the image (described by the plan's name) replaces the spinner.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("テスト京都旅").fetchSemanticsNodes().isNotEmpty() }
        clickListItem("テスト京都旅")
        compose.waitUntil(10_000) { vm().route == AppRoute.TripDetail(username, planId) }
        back()
        compose.waitUntil(10_000) { vm().route == AppRoute.Account }
        clickListItem("設定")
        compose.waitUntil(10_000) { vm().route == AppRoute.Settings }
    }

    @Test
    fun profileEditSavesTextsAndUploadsCompressedIcon() {
        val username = TestSupport.signedInUser()
        launch()
        openAccount()
        compose.waitUntil(30_000) { vm().profile != null }
        clickListItem("プロフィール情報")
        compose.waitForText("アイコンを変更")
        field("名前").performTextReplacement("旅人テスト")
        field("自己紹介").performTextReplacement("よろしく")
        field("自分のホームページ URL").performTextReplacement("https://example.com/tabi")
        click("保存")
        compose.waitForText("プロフィールを保存しました")

        val image = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "pick.png")
        image.outputStream().use { Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("アイコンを変更")
        scenario!!.onActivity {
            val shadow = shadowOf(it)
            val picked = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picked.intent.action)
            shadow.receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        }
        compose.waitForText("アイコンを更新しました")
        compose.waitUntil(30_000) { vm().profile?.hasProfileImage == true && vm().avatarUrl != null }

        back()
        compose.waitForText("旅人テスト")
        compose.waitForText("よろしく")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("ホームページ"))
        clickListItem("プロフィール情報")
        compose.waitForText("アイコンを変更")
        compose.onNodeWithText("アイコンを更新しました").assertDoesNotExist()
    }
}
