/*
 * Shows the account tab. When the view model holds a username, it shows the user's profile:
 * avatar, name, statistics, links, their own trip plans and a sign-out button. Otherwise it shows
 * a form for sign-in, sign-up with code confirmation, and password reset. Profile data, busy flags
 * and messages are all read from AppViewModel. Each button only passes typed text or a plan ID on
 * to a view-model method, and results appear through recomposition when those properties change.
 * Form text is held in remembered state local to SignInScreen, and each trip plan card fetches its
 * own thumbnail URL asynchronously through the view model.
 */
package com.obrolix.app.ui

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.obrolix.app.data.model.TripPlanOverview
import com.obrolix.app.data.model.UserProfile
import com.obrolix.app.data.model.UserStatistics

/**
 * Picks the screen only by whether vm.username is non-null, so the view model changing that value
 * swaps the whole screen on the next recomposition. When SignInScreen leaves composition, its
 * remembered form text is dropped.
 */
@Composable
fun AuthScreen(vm: AppViewModel) {
    if (vm.username != null) ProfileScreen(vm) else SignInScreen(vm)
}

// ---------------------------------------------------------------------------
// 自プロフィール
// ---------------------------------------------------------------------------
@Composable
private fun ProfileScreen(vm: AppViewModel) {
    // The context is captured here in composable scope because the link buttons' onClick lambdas
    // are not composable and cannot read LocalContext themselves.
    val context = LocalContext.current

    // The pullToRefresh modifier receives the busy flag and a lambda calling vm.loadProfile, the
    // same reload that the button in the plans section triggers.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .pullToRefresh(vm.profileBusy) { vm.loadProfile() },
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { ProfileHeader(vm) }

        item {
            ProfileMenuRow("プロフィール情報") { vm.openEditProfile() }
        }
        // The error item is added only while profileError is non-null, so a successful load adds
        // nothing here.
        vm.profileError?.let { err ->
            item { Text("プロフィールの取得に失敗しました: $err", color = Color.Red) }
        }

        // 統計
        item {
            Text("統計情報", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }
        // Statistics are null until the profile arrives; the busy flag is passed along so each
        // cell can tell "still loading" apart from "no data".
        item { StatisticsGrid(vm.statistics, vm.profileBusy) }
        item {
            ProfileMenuRow("設定") { vm.openSettings() }
        }

        // SNSリンク（URLが設定されていれば表示）
        val links = snsLinks(vm.profile)
        // The heading and button row are added only when snsLinks returned at least one pair. For
        // example, a profile with only a homepage URL gives one button, and a null profile gives
        // no section at all.
        if (links.isNotEmpty()) {
            item {
                Text("リンク", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // One button per (label, URL) pair, in the fixed order that snsLinks builds
                    // them.
                    for ((label, url) in links) {
                        // runCatching wraps startActivity so that a URL no installed app can open,
                        // which throws ActivityNotFoundException, is logged instead of crashing
                        // the screen.
                        OutlinedButton(
                            onClick = {
                                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                                    .onFailure { Log.e("ProfileScreen", "リンクを開けませんでした: $url", it) }
                            }
                        ) { Text(label) }
                    }
                }
            }
        }

        // 自分のTrip Plan
        item {
            Text("Trip Plan", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }
        item {
            OutlinedButton(
                onClick = { vm.loadProfile() },
                modifier = Modifier.fillMaxWidth()
            ) { Text("再読み込み") }
        }
        when {
            // The order of the branches matters. The spinner shows only while loading with no
            // plans held yet. A reload with plans already present keeps the old list visible. An
            // empty list with no load running shows the empty message.
            vm.profileBusy && vm.myPlans.isEmpty() -> item { CircularProgressIndicator() }
            vm.myPlans.isEmpty() -> item { Text("投稿されたTrip Planはありません") }
            else -> items(vm.myPlans) { plan ->
                MyTripPlanCard(vm, plan) {
                    // Only the plan's ID is passed on, and the view model decides what selecting
                    // it opens.
                    vm.selectTripPlan(plan.tripPlanID)
                }
            }
        }

        item {
            OutlinedButton(
                onClick = { vm.signOut() },
                modifier = Modifier.fillMaxWidth()
            ) { Text("ログアウト") }
        }

        // authMessage is shown at the bottom of the profile list; SignInScreen shows the same
        // property under its form.
        vm.authMessage?.let { msg ->
            item {
                Text(msg, color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
internal fun ProfileHeader(vm: AppViewModel) {
    // Centered header with a circular avatar, the display name and an optional introduction line.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            // Copying avatarUrl into a local val lets the null check smart-cast it, which a
            // view-model property read directly would not allow.
            val avatarUrl = vm.avatarUrl
            if (avatarUrl != null) {
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = "プロフィール画像",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Placeholder icon shown inside the same circle when there is no avatar URL.
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // A missing or blank displayName falls back to the username. For example, a displayName of
        // "  " with username "u1" shows "u1". If both are null, orEmpty yields an empty string
        // rather than the text "null".
        Text(
            text = (vm.profile?.displayName?.takeIf { it.isNotBlank() } ?: vm.username).orEmpty(),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp)
        )
        // A blank introduction is treated as missing, so no empty text line is added under the
        // name.
        val introduction = vm.profile?.introduction?.takeIf { it.isNotBlank() }
        if (introduction != null) {
            Text(
                text = introduction,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Composable
internal fun ProfileMenuRow(label: String, onClick: () -> Unit) {
    // clickable comes before padding in the chain, so the touch target and ripple also cover the
    // 12dp vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
internal fun StatisticsGrid(statistics: UserStatistics?, busy: Boolean) {
    // A 2×2 grid; weight(1f) on each cell splits every row's width equally between its two cells.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            StatCell("旅程作成数", statistics?.createdTripPlansCount, busy, modifier = Modifier.weight(1f))
            StatCell("コメント数", statistics?.commentsCount, busy, modifier = Modifier.weight(1f))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            StatCell("いいねされた回数", statistics?.likedTripPlansCount, busy, modifier = Modifier.weight(1f))
            StatCell("引用された回数", statistics?.quotedTripPlansCount, busy, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun StatCell(label: String, value: Int?, busy: Boolean, modifier: Modifier = Modifier) {
    Card(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall
            )
            // Three states: a number once it is known (0 included), a small spinner while loading
            // with no value yet, or a dash when not loading and still null, e.g. after a failed
            // load.
            if (value != null) {
                Text(
                    text = "$value",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
            } else if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp))
            } else {
                Text("-", style = MaterialTheme.typography.titleLarge)
            }
        }
    }
}

/**
 * 自分のTrip Planカード（16:9 サムネイル＋タイトル＋いいね/引用）。
 * サムネイルのURLはカードごとに非同期で取得する。
 */
@Composable
private fun MyTripPlanCard(vm: AppViewModel, summary: TripPlanOverview, onClick: () -> Unit) {
    // The whole card forwards clicks to onClick; the thumbnail area and the text column are
    // stacked inside it.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
    ) {
        val thumbId = summary.tripPlanThumbnailID
        val tripPlanId = summary.tripPlanID
        // produceState starts with null and runs its producer in a coroutine tied to this card's
        // place in the list, rerunning when either the plan ID or the thumbnail ID changes.
        val thumbnailURL by produceState<String?>(initialValue = null, tripPlanId, thumbId) {
            // A fetch is made only when there is a non-blank thumbnail ID and a plan ID; otherwise
            // the URL stays null.
            if (!thumbId.isNullOrBlank() && tripPlanId != null) {
                // Only a successful Result writes the value; a failure leaves it null, so the area
                // keeps showing the spinner.
                vm.thumbnailDownloadURL(tripPlanId, thumbId).onSuccess { value = it }
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            // This branches on the thumbnail ID, not on the URL. No ID gives the "no image" label.
            // An ID whose URL has not arrived yet gives a spinner.
            if (!thumbId.isNullOrBlank()) {
                val url = thumbnailURL
                if (url != null) {
                    AsyncImage(
                        model = url,
                        contentDescription = summary.tripPlanName,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    CircularProgressIndicator()
                }
            } else {
                Text("画像なし", style = MaterialTheme.typography.labelSmall)
            }
        }
        Column(
            modifier = Modifier.padding(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A null plan name falls back to a placeholder title.
            Text(
                text = summary.tripPlanName ?: "(無題の旅程)",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            // Missing like and quote counts are shown as 0, e.g. likedCount null and quotedCount 3
            // gives 0 and 3.
            Text(
                text = "いいね ${summary.likedCount ?: 0}  引用 ${summary.quotedCount ?: 0}",
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/** 設定に登録されたSNS/ホームページのリンクを (表示ラベル, URL) のリストで返す。 */
private fun snsLinks(profile: UserProfile?): List<Pair<String, String>> {
    // With no profile loaded there are no links to show.
    if (profile == null) return emptyList()
    // listOfNotNull drops links that are not set, then filter drops links that are set but blank.
    // For example, a homepage of "" is removed, so only non-blank URLs ever reach the buttons.
    return listOfNotNull(
        profile.linkToTwitter?.let { "Twitter" to it },
        profile.linkToFacebook?.let { "Facebook" to it },
        profile.linkToInstagram?.let { "Instagram" to it },
        profile.linkToTikTok?.let { "TikTok" to it },
        profile.linkToYouTube?.let { "YouTube" to it },
        profile.linkToNicoVideo?.let { "ニコニコ動画" to it },
        profile.linkToHomepage?.let { "ホームページ" to it }
    ).filter { it.second.isNotBlank() }
}

// ---------------------------------------------------------------------------
// ログイン / サインアップ / パスワード再設定
// ---------------------------------------------------------------------------
@Composable
private fun SignInScreen(vm: AppViewModel) {
    // All form text lives in state local to this composable. One username field and one
    // confirmCode value serve sign-in, sign-up, sign-up confirmation and password reset alike.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var confirmCode by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // showReset only controls whether the reset section is shown; the reset step itself comes from
    // vm.resetCodeSent.
    var showReset by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("obrolix アカウント", style = MaterialTheme.typography.titleLarge,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
        Text(
            "ログインすると旅程の作成・編集や掲示板への投稿ができます。",
            style = MaterialTheme.typography.bodySmall
        )

        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("ユーザー名") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Next)
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("パスワード") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done)
        )
        // Only signUp reads the email value; signIn takes just the username and password.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("メールアドレス（新規登録時のみ）") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Done)
        )

        // Disabled while authBusy, so this button cannot start a second request while one is
        // running.
        Button(
            onClick = { vm.signIn(username, password) },
            enabled = !vm.authBusy,
            modifier = Modifier.fillMaxWidth()
        ) {
            // While busy, a small spinner colored onPrimary sits before the label so it stays
            // visible on the filled button.
            if (vm.authBusy) {
                CircularProgressIndicator(
                    strokeWidth = 2.dp,
                    modifier = Modifier.size(18.dp),
                    color = MaterialTheme.colorScheme.onPrimary
                )
                Spacer(Modifier.size(8.dp))
            }
            Text(if (vm.authBusy) "処理中…" else "ログイン")
        }
        // Shares the username and password fields with sign-in and adds the email; it is disabled
        // under the same authBusy flag.
        OutlinedButton(
            onClick = { vm.signUp(username, password, email) },
            enabled = !vm.authBusy,
            modifier = Modifier.fillMaxWidth()
        ) { Text("新規登録") }

        // The confirmation field appears only while vm.needConfirm is true, and the code is sent
        // with the username typed in the field above.
        if (vm.needConfirm) {
            OutlinedTextField(
                value = confirmCode,
                onValueChange = { confirmCode = it },
                label = { Text("メールに届いた確認コード") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                onClick = { vm.confirmSignUp(username, confirmCode) },
                enabled = !vm.authBusy,
                modifier = Modifier.fillMaxWidth()
            ) { Text("確認する") }
        }

        // パスワード再設定
        TextButton(
            onClick = { showReset = !showReset; vm.clearPasswordReset() },
            enabled = !vm.authBusy && !vm.resetBusy,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (showReset) "パスワード再設定を閉じる" else "パスワードをお忘れですか")
        }
        // The toggle button above calls clearPasswordReset both when opening and closing this
        // section, and it is disabled while any sign-in or reset request is running.
        if (showReset) {
            Text("パスワード再設定", style = MaterialTheme.typography.titleMedium,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
            // Two steps chosen by vm.resetCodeSent: first request a code for the typed username,
            // then send the code with a new password.
            if (!vm.resetCodeSent) {
                Text(
                    "登録したユーザー名を入力してください。確認コードをメールで送信します。",
                    style = MaterialTheme.typography.bodySmall
                )
                // Uses the username from the top field; this button depends only on resetBusy, not
                // on authBusy.
                Button(
                    onClick = { vm.requestPasswordReset(username) },
                    enabled = !vm.resetBusy,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (vm.resetBusy) "送信中…" else "確認コードを送信") }
            } else {
                // This field and the sign-up confirmation field are both bound to the same
                // confirmCode state, so text typed in one shows in the other.
                OutlinedTextField(
                    value = confirmCode,
                    onValueChange = { confirmCode = it },
                    label = { Text("確認コード") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = newPassword,
                    onValueChange = { newPassword = it },
                    label = { Text("新しいパスワード") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done)
                )
                // Sends the username, code and new password together; any result comes back
                // through vm.resetMessage.
                Button(
                    onClick = {
                        vm.confirmPasswordReset(username, confirmCode, newPassword)
                    },
                    enabled = !vm.resetBusy,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (vm.resetBusy) "変更中…" else "パスワードを変更") }
            }
            // resetMessage is shown only inside the reset section, so closing the section hides
            // it.
            vm.resetMessage?.let { msg ->
                Text(msg, color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }

        // Shows vm.authMessage below the whole form whenever it is non-null; ProfileScreen shows
        // the same property.
        vm.authMessage?.let { msg ->
            Text(msg, color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium)
        }
    }
}
