package com.obrolix.app

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.amplifyframework.core.Amplify
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obrolix.app.ui.AppViewModel
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Shared helpers of the app's tests: fresh users on the stand-in server (Cognito JSON calls and the
 * server's /mailbox), Amplify sign-in and sign-out, the app's view model, and waits for Compose.
 */
object TestSupport {
    const val PASSWORD = "Passw0rd!"
    const val SERVER = "https://localhost"
    private const val CLIENT_ID = "obrolixappclient"

    /** A user name that no other test run has used. */
    fun newUsername(prefix: String = "t"): String = prefix + System.currentTimeMillis().toString(36) + (1000..9999).random()

    /** Signs up and confirms a user through the server's Cognito API; returns the user name. */
    fun createConfirmedUser(username: String = newUsername(), password: String = PASSWORD): String {
        cognito(
            "SignUp",
            mapOf(
                "ClientId" to CLIENT_ID, "Username" to username, "Password" to password,
                "UserAttributes" to listOf(mapOf("Name" to "email", "Value" to "$username@example.com")),
            ),
        )
        cognito("ConfirmSignUp", mapOf("ClientId" to CLIENT_ID, "Username" to username, "ConfirmationCode" to mailboxCode(username)))
        return username
    }

    /** The last code the stand-in mailed to the user (waits up to 10 s for it). */
    fun mailboxCode(username: String, purpose: String? = null): String {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            val conn = URL("$SERVER/mailbox?username=" + URLEncoder.encode(username, "UTF-8")).openConnection() as HttpURLConnection
            if (conn.responseCode == 200) {
                val mail = Gson().fromJson(conn.inputStream.reader().readText(), JsonObject::class.java)
                val code = mail?.get("code")?.takeUnless { it.isJsonNull }?.asString
                if (code != null && (purpose == null || mail.get("purpose")?.asString == purpose)) return code
            }
            check(System.currentTimeMillis() < deadline) { "no mail for $username" }
            Thread.sleep(200)
        }
    }

    private fun cognito(op: String, body: Map<String, Any>): String {
        val conn = URL("$SERVER/").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-amz-json-1.1")
        conn.setRequestProperty("X-Amz-Target", "AWSCognitoIdentityProviderService.$op")
        conn.outputStream.use { it.write(Gson().toJson(body).toByteArray()) }
        check(conn.responseCode == 200) { "$op: ${conn.responseCode} ${conn.errorStream?.reader()?.readText()}" }
        return conn.inputStream.reader().readText()
    }

    /** A fresh confirmed user, signed in. */
    fun signedInUser(): String = createConfirmedUser().also { signIn(it) }

    /** Signs in through Amplify, as the app does, and waits for it. */
    fun signIn(username: String, password: String = PASSWORD) {
        val done = CountDownLatch(1)
        var error: Exception? = null
        Amplify.Auth.signIn(username, password, { done.countDown() }, { error = it; done.countDown() })
        check(done.await(30, TimeUnit.SECONDS)) { "sign-in timed out" }
        error?.let { throw it }
    }

    /** Signs out whoever an earlier test of this JVM left signed in (Amplify is one per JVM). */
    fun signOut() {
        val done = CountDownLatch(1)
        Amplify.Auth.signOut { done.countDown() }
        done.await(30, TimeUnit.SECONDS)
    }

    /** The one view model of the running activity (the same instance ObrolixApp's viewModel() gives). */
    fun viewModel(scenario: ActivityScenario<MainActivity>): AppViewModel {
        var vm: AppViewModel? = null
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm!!
    }
}

/** What the MainActivity tests share: the Compose rule and MainActivity's scenario, closed after each test. */
abstract class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    protected var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeActivity() {
        scenario?.close()
    }

    /** Starts MainActivity afresh (closing the one before) and returns the app's view model. */
    protected fun launch(): AppViewModel {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return vm()
    }

    protected fun vm() = TestSupport.viewModel(scenario!!)

    protected fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * Waits for the view model while running the main looper's tasks, where network answers resume and the AI's
     * polling delays run. Conditions read the view model only: Compose's node queries leave those tasks queued while
     * an endless animation (a focused field's cursor, a spinner) runs.
     */
    protected fun waitForState(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.mainClock.advanceTimeByFrame()
            Thread.sleep(20)
        }
        compose.waitForIdle()
    }
}

/** Waits until the server holds a live subscription of [username] with the variable [name] = [value]. */
fun ComposeTestRule.waitForSubscription(username: String, name: String, value: String) = waitUntil(30_000) {
    waitForIdle()
    val url = "${TestSupport.SERVER}/subscriptions?username=$username&$name=" + URLEncoder.encode(value, "UTF-8")
    Gson().fromJson(URL(url).readText(), JsonObject::class.java).get("count").asInt > 0
}

/** Waits until a node shows text (substring when asked). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits until no node shows text. */
fun ComposeTestRule.waitForNoText(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }
