/*
 * Connects Amplify Auth's callback API to coroutines and keeps the account state of the view
 * model. Each public action launches in viewModelScope, sets a Busy flag and clears its message,
 * awaits the Amplify call through suspendCancellableCoroutine with consumer objects that resume
 * the continuation, then writes a result message; finally it clears the flag. A restored session
 * and a successful sign-in both pass through onSignedIn, which sets username and identityId and
 * then loads the profile. Profile changes pass through editProfile, which runs an optional first
 * step, sends the update and reloads the profile.
 */
package com.obrolix.app.ui

import androidx.lifecycle.viewModelScope
import com.amplifyframework.auth.AuthSession
import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.AuthUserAttributeKey
import com.amplifyframework.auth.cognito.AWSCognitoAuthSession
import com.amplifyframework.auth.cognito.exceptions.service.UserNotConfirmedException
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.auth.result.AuthResetPasswordResult
import com.amplifyframework.auth.result.AuthSignInResult
import com.amplifyframework.auth.result.AuthSignOutResult
import com.amplifyframework.auth.result.AuthSignUpResult
import com.amplifyframework.auth.result.step.AuthSignInStep
import com.amplifyframework.core.Amplify
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File

// The view model's account functions: sign-up, sign-in and out, password reset, the own profile and
// its editing. Amplify's callbacks are turned into suspending calls by the *Consumer classes.

private suspend fun currentUsername(): String? = suspendCancellableCoroutine { cont ->
    Amplify.Auth.getCurrentUser(UsernameConsumer(cont), UsernameErrorConsumer(cont))
}

/**
 * Used only to read the Cognito identity id after sign-in.
 */
private suspend fun fetchSession(): AuthSession = suspendCancellableCoroutine { cont ->
    Amplify.Auth.fetchAuthSession(SessionConsumer(cont), SessionErrorConsumer(cont))
}

/** Restores the signed-in user of the last run; dispatched so that the whole view model exists. */
internal fun AppViewModel.restoreSession() {
    viewModelScope.launch(Dispatchers.Main) {
        // Any failure, such as no signed-in user or an unreachable service, becomes null, and the
        // app stays in guest mode without an error message.
        val name = runCatching { currentUsername() }.getOrNull() ?: return@launch
        onSignedIn(name)
    }
}

private suspend fun AppViewModel.onSignedIn(name: String) {
    username = name
    // identityId becomes null when the session is not a Cognito session or the lookup throws; the
    // profile is still loaded.
    identityId = runCatching { (fetchSession() as? AWSCognitoAuthSession)?.identityIdResult?.value }.getOrNull()
    loadProfile()
}

fun AppViewModel.signUp(name: String, password: String, email: String) {
    viewModelScope.launch {
        authBusy = true
        authMessage = null
        try {
            val options = AuthSignUpOptions.builder()
                .userAttributes(listOf(AuthUserAttribute(AuthUserAttributeKey.email(), email.trim())))
                .build()
            val result = suspendCancellableCoroutine<AuthSignUpResult> { cont ->
                Amplify.Auth.signUp(name.trim(), password, options, SignUpSuccessConsumer(cont), SignUpErrorConsumer(cont))
            }
            // An incomplete sign-up means a confirmation code is still needed, so needConfirm
            // switches the screen to the code form.
            needConfirm = !result.isSignUpComplete
            authMessage = if (needConfirm) "確認コードをメールで送信しました。コードを入力してください。" else "登録が完了しました。ログインしてください。"
        } catch (e: Exception) {
            authMessage = "新規登録に失敗しました: ${e.message}"
        } finally {
            authBusy = false
        }
    }
}

fun AppViewModel.confirmSignUp(name: String, code: String) {
    viewModelScope.launch {
        authBusy = true
        authMessage = null
        try {
            // The result is not used; reaching the next line means the code was accepted.
            suspendCancellableCoroutine<AuthSignUpResult> { cont ->
                Amplify.Auth.confirmSignUp(name.trim(), code.trim(), ConfirmSignUpSuccessConsumer(cont), ConfirmSignUpErrorConsumer(cont))
            }
            needConfirm = false
            authMessage = "登録が完了しました。ログインしてください。"
        } catch (e: Exception) {
            authMessage = "確認に失敗しました: ${e.message}"
        } finally {
            authBusy = false
        }
    }
}

fun AppViewModel.signIn(name: String, password: String) {
    viewModelScope.launch {
        authBusy = true
        authMessage = null
        try {
            val result = suspendCancellableCoroutine<AuthSignInResult> { cont ->
                Amplify.Auth.signIn(name.trim(), password, SignInSuccessConsumer(cont), SignInErrorConsumer(cont))
            }
            if (result.isSignedIn) {
                // Uses the name Amplify reports for the signed-in user, and falls back to the
                // trimmed name that was typed.
                onSignedIn(currentUsername() ?: name.trim())
            } else {
                // Only the confirm-sign-up step opens the code form. Any other next step just
                // shows its name in the message.
                needConfirm = result.nextStep.signInStep == AuthSignInStep.CONFIRM_SIGN_UP
                authMessage = "ログインを完了できませんでした: ${result.nextStep.signInStep}"
            }
        } catch (e: Exception) {
            // An unconfirmed account is reported as an exception, so the code form is opened here
            // as well.
            if (e is UserNotConfirmedException) needConfirm = true
            authMessage = "ログインに失敗しました: ${e.message}"
        } finally {
            authBusy = false
        }
    }
}

fun AppViewModel.signOut() {
    viewModelScope.launch {
        authBusy = true
        try {
            suspendCancellableCoroutine<AuthSignOutResult> { cont -> Amplify.Auth.signOut(SignOutSuccessConsumer(cont)) }
            // Clears the user-specific fields set by onSignedIn and loadProfile. Browse and board
            // state is left as it is.
            username = null
            identityId = null
            profile = null
            statistics = null
            myPlans = emptyList()
            myPoints = null
            avatarUrl = null
            authMessage = "ログアウトしました"
        } finally {
            authBusy = false
        }
    }
}

fun AppViewModel.requestPasswordReset(name: String) {
    viewModelScope.launch {
        resetBusy = true
        resetMessage = null
        try {
            suspendCancellableCoroutine<AuthResetPasswordResult> { cont ->
                Amplify.Auth.resetPassword(name.trim(), ResetPasswordSuccessConsumer(cont), ResetPasswordErrorConsumer(cont))
            }
            // resetCodeSent moves the screen to step two, where the code and new password are
            // entered.
            resetCodeSent = true
            resetMessage = "確認コードをメールで送信しました"
        } catch (e: Exception) {
            resetMessage = "確認コードを送信できませんでした: ${e.message}"
        } finally {
            resetBusy = false
        }
    }
}

fun AppViewModel.confirmPasswordReset(name: String, code: String, newPassword: String) {
    viewModelScope.launch {
        resetBusy = true
        resetMessage = null
        try {
            // The success callback of confirmResetPassword carries no value, so the continuation
            // resumes with Unit.
            suspendCancellableCoroutine<Unit> { cont ->
                Amplify.Auth.confirmResetPassword(
                    name.trim(), newPassword, code.trim(),
                    ConfirmResetPasswordSuccessAction(cont), ConfirmResetPasswordErrorConsumer(cont),
                )
            }
            resetCodeSent = false
            resetMessage = "パスワードを変更しました。新しいパスワードでログインしてください。"
        } catch (e: Exception) {
            resetMessage = "パスワードを変更できませんでした: ${e.message}"
        } finally {
            resetBusy = false
        }
    }
}

/**
 * Returns the reset form to step one and drops its message.
 */
fun AppViewModel.clearPasswordReset() {
    resetCodeSent = false
    resetMessage = null
}

/** Loads the signed-in user's profile, statistics, points and own plans. */
fun AppViewModel.loadProfile() {
    // Does nothing for a guest.
    val name = username ?: return
    viewModelScope.launch {
        profileBusy = true
        profileError = null
        try {
            // The calls run one after another. If one throws, the fields after it keep their old
            // values while those before it are already updated. For example, a failure in
            // listMyTripPlans leaves new profile, statistics and points, the old myPlans, and
            // profileError set.
            val user = repo.getUser(name)
            profile = user
            statistics = repo.getUserStatistics(name)
            myPoints = repo.getUserPointResource(name)?.currentPoints
            myPlans = repo.listMyTripPlans(name)
            // The avatar is looked up under the identity id stored on the user, and under the
            // session's identity when that is null. There is no avatar unless hasProfileImage is
            // true.
            avatarUrl = if (user?.hasProfileImage == true) imageUrl("profile", user.identityID ?: identityId) else null
        } catch (e: Exception) {
            profileError = e.message ?: e.toString()
        } finally {
            profileBusy = false
        }
    }
}

/** The storage URL of key under identityID (the signed-in identity when null); null when it fails. */
suspend fun AppViewModel.imageUrl(key: String, identityID: String?): String? =
    runCatching { repo.getImageUrl(key, identityID ?: identityId) }.getOrNull()

/** The URL of one of the signed-in user's own plan thumbnails. */
suspend fun AppViewModel.thumbnailDownloadURL(tripPlanId: String, thumbId: String): Result<String> =
    runCatching { repo.getImageUrl("$tripPlanId/$thumbId", identityId) }

/**
 * Guests cannot open a plan, and a null or blank id is ignored. The route's owner is the signed-in
 * user.
 */
fun AppViewModel.selectTripPlan(tripPlanId: String?) {
    val name = username ?: return
    if (!tripPlanId.isNullOrBlank()) navigate(AppRoute.TripDetail(name, tripPlanId))
}

fun AppViewModel.openEditProfile() {
    clearProfileEditMessage()
    navigate(AppRoute.ProfileEdit)
}

fun AppViewModel.openSettings() = navigate(AppRoute.Settings)

/**
 * Every field is trimmed except the introduction, which is sent unchanged. No step runs before the
 * update.
 */
fun AppViewModel.saveProfile(
    displayName: String,
    introduction: String,
    twitter: String,
    facebook: String,
    instagram: String,
    tiktok: String,
    youtube: String,
    nico: String,
    homepage: String,
) = editProfile(
    mapOf(
        "displayName" to displayName.trim(),
        "introduction" to introduction,
        "linkToTwitter" to twitter.trim(),
        "linkToFacebook" to facebook.trim(),
        "linkToInstagram" to instagram.trim(),
        "linkToTikTok" to tiktok.trim(),
        "linkToYouTube" to youtube.trim(),
        "linkToNicoVideo" to nico.trim(),
        "linkToHomepage" to homepage.trim(),
    ),
    "プロフィールを保存しました",
) {}

/** Uploads the compressed icon as "profile" under the user's identity, then sets hasProfileImage. */
fun AppViewModel.uploadProfileImage(jpeg: File) =
    editProfile(mapOf("hasProfileImage" to true), "アイコンを更新しました") { repo.uploadImage("profile", jpeg) }

/**
 * Does nothing for a guest. The username key comes first in the map; on a duplicate key, the value
 * from input wins.
 */
private fun AppViewModel.editProfile(input: Map<String, Any?>, done: String, before: suspend () -> Unit) {
    val name = username ?: return
    viewModelScope.launch {
        profileEditBusy = true
        profileEditMessage = null
        try {
            // The step before runs first. For the icon, hasProfileImage is set only after the
            // upload has succeeded; a failed upload leaves the flag unchanged and shows the error.
            before()
            repo.updateUserProfile(mapOf("username" to name) + input)
            profileEditMessage = done
            // loadProfile launches its own coroutine, so profileEditBusy clears before the reload
            // has finished.
            loadProfile()
        } catch (e: Exception) {
            profileEditMessage = e.message ?: "プロフィールを保存できませんでした"
        } finally {
            profileEditBusy = false
        }
    }
}

/**
 * Clears the edit screen's message; openEditProfile calls it before it navigates.
 */
fun AppViewModel.clearProfileEditMessage() {
    profileEditMessage = null
}
