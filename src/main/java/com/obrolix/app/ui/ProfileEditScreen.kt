/*
 * Renders a scrollable Compose form for editing the profile held by AppViewModel. It seeds local
 * editable text state from vm.profile and loads the profile on entry if none is held. Picking an
 * image compresses it to JPEG and hands it to vm.uploadProfileImage. Pressing save passes every
 * field to vm.saveProfile. While vm.profileEditBusy is true, both buttons are disabled. The view
 * model's message and a locally held upload error appear at the bottom, and each is cleared by
 * tapping it.
 */
package com.obrolix.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
fun ProfileEditScreen(vm: AppViewModel) {
    val context = LocalContext.current

    val p = vm.profile
    // Each field state is keyed on p. A null profile seeds empty strings, and when p changes to an
    // unequal value the state is rebuilt from it. Any text typed before that change is replaced by
    // the new profile's values.
    val displayName = remember(p) { mutableStateOf(p?.displayName ?: "") }
    val introduction = remember(p) { mutableStateOf(p?.introduction ?: "") }
    val twitter = remember(p) { mutableStateOf(p?.linkToTwitter ?: "") }
    val facebook = remember(p) { mutableStateOf(p?.linkToFacebook ?: "") }
    val instagram = remember(p) { mutableStateOf(p?.linkToInstagram ?: "") }
    val tiktok = remember(p) { mutableStateOf(p?.linkToTikTok ?: "") }
    val youtube = remember(p) { mutableStateOf(p?.linkToYouTube ?: "") }
    val nico = remember(p) { mutableStateOf(p?.linkToNicoVideo ?: "") }
    val homepage = remember(p) { mutableStateOf(p?.linkToHomepage ?: "") }
    // This state is not keyed on p, so an upload error outlives profile changes. It is cleared
    // only by tapping it or by starting another pick.
    val uploadError = remember { mutableStateOf<String?>(null) }

    // GetContent delivers a null uri when the picker is cancelled, and in that case nothing
    // changes.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri ->
            if (uri != null) {
                // The earlier error is cleared first, so a message shown after this pick belongs
                // only to this attempt.
                uploadError.value = null
                // Compression and the upload call run synchronously inside the result callback.
                // Only exceptions thrown while this block runs become the visible error, and the
                // fixed fallback text is used when the exception has no message.
                try {
                    val jpeg = compressImageToJpeg(context, uri)
                    vm.uploadProfileImage(jpeg)
                } catch (e: Exception) {
                    uploadError.value = e.message ?: "アイコンの更新に失敗しました"
                }
            }
        }
    )

    // The Unit key runs this once each time the screen enters composition. Loading happens only
    // when no profile is held yet, so returning to the screen reuses the current profile instead
    // of refetching it.
    LaunchedEffect(Unit) {
        if (vm.profile == null) vm.loadProfile()
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Box(
                Modifier
                    .size(80.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                // A null avatarUrl shows the placeholder person icon. Otherwise the image is
                // loaded from the url and cropped to fill the 80dp circular clip.
                val url = vm.avatarUrl
                if (url != null) {
                    AsyncImage(
                        model = url,
                        contentDescription = "プロフィール画像",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(
                        Icons.Filled.Person,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            OutlinedButton(
                onClick = { launcher.launch("image/*") },
                enabled = !vm.profileEditBusy
            ) { Text("アイコンを変更") }
        }

        OutlinedTextField(
            value = displayName.value,
            onValueChange = { displayName.value = it },
            label = { Text("名前") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = introduction.value,
            onValueChange = { introduction.value = it },
            label = { Text("自己紹介") },
            singleLine = false,
            minLines = 3,
            modifier = Modifier.fillMaxWidth()
        )
        Text("SNS リンク", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(value = twitter.value, onValueChange = { twitter.value = it }, label = { Text("Twitter URL") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = facebook.value, onValueChange = { facebook.value = it }, label = { Text("Facebook URL") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = instagram.value, onValueChange = { instagram.value = it }, label = { Text("Instagram URL") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = tiktok.value, onValueChange = { tiktok.value = it }, label = { Text("TikTok URL") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = youtube.value, onValueChange = { youtube.value = it }, label = { Text("YouTube URL") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = nico.value, onValueChange = { nico.value = it }, label = { Text("ニコニコ動画 URL") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = homepage.value, onValueChange = { homepage.value = it }, label = { Text("自分のホームページ URL") }, singleLine = true, modifier = Modifier.fillMaxWidth())

        // The nine values are passed by position, so their order must match saveProfile's
        // parameters: name, introduction, then the Twitter, Facebook, Instagram, TikTok, YouTube,
        // Nico and homepage links. Text is sent exactly as typed, and blank fields arrive as empty
        // strings, since nothing here trims or checks the URLs.
        Button(
            onClick = {
                vm.saveProfile(
                    displayName.value,
                    introduction.value,
                    twitter.value,
                    facebook.value,
                    instagram.value,
                    tiktok.value,
                    youtube.value,
                    nico.value,
                    homepage.value
                )
            },
            enabled = !vm.profileEditBusy,
            modifier = Modifier.fillMaxWidth()
        ) {
            // While busy, a spinner replaces the label, and the button is disabled at the same
            // time.
            if (vm.profileEditBusy) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp))
            } else {
                Text("保存")
            }
        }

        // The view model owns this message, so tapping it asks the view model to clear it rather
        // than hiding it locally.
        vm.profileEditMessage?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.clickable { vm.clearProfileEditMessage() },
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // The local upload error is shown in the error colour, and tapping it resets only this
        // screen's state.
        uploadError.value?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.clickable { uploadError.value = null },
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
