package com.obrolix.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.obrolix.app.data.model.SpotModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Dialog for editing a spot. Changing the photo selection away from the initial
// one asks the view model to generate a travel note from the selected photos.
@Composable
private fun SpotEditDialog(
    model: SpotModel,
    viewModel: AppViewModel,
    planId: String,
    identityID: String,
    allPhotoIds: List<String>,
    onDismiss: () -> Unit,
    onSave: (Map<String, Any?>) -> Unit,
) {
    var name by remember { mutableStateOf(model.name.orEmpty()) }
    var arrival by remember { mutableStateOf(model.arrivalTime.orEmpty()) }
    var departure by remember { mutableStateOf(model.departureTime.orEmpty()) }
    var note by remember { mutableStateOf(model.note.orEmpty()) }
    var transportation by remember { mutableStateOf(model.transportation.orEmpty()) }
    var address by remember { mutableStateOf(model.address.orEmpty()) }
    var nearestStation by remember { mutableStateOf(model.nearestStation.orEmpty()) }
    // A missing budget starts as an empty field.
    var budget by remember { mutableStateOf(model.budget?.toString().orEmpty()) }
    var budgetUnit by remember { mutableStateOf(model.budgetUnit.orEmpty()) }
    var businessHourOpen by remember { mutableStateOf(model.businessHourOpen.orEmpty()) }
    var businessHourClose by remember { mutableStateOf(model.businessHourClose.orEmpty()) }
    // Blank photo IDs are dropped. With no usable photoIDs, the thumbnail alone seeds the
    // selection, e.g. photoIDs empty and thumbnailID "a" gives ["a"].
    var selectedPhotos by remember {
        mutableStateOf(
            model.photoIDs.orEmpty().filter { it.isNotBlank() }
                .ifEmpty { listOfNotNull(model.thumbnailID?.takeIf { it.isNotBlank() }) },
        )
    }
    var videos by remember { mutableStateOf(parseSpotVideos(model.videos)) }
    var videoInput by remember { mutableStateOf("") }
    var aiGenerating by remember { mutableStateOf(false) }
    var uploadingVideo by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Uploads the picked video and appends the resulting URL to the spot's videos.
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        scope.launch {
            // A null URI means the picker was closed without a choice.
            if (uri == null) return@launch
            uploadingVideo = true
            // Any failure while encoding or uploading yields null, so no URL is appended. A null
            // data URI skips the upload entirely. The flag is cleared on every path that reaches
            // the end.
            runCatching {
                // Reading the document is blocking I/O, so it runs off the main thread.
                val dataUri = withContext(Dispatchers.IO) {
                    context.encodeDocumentAsDataUri(uri)
                }
                dataUri?.let { viewModel.uploadTripVideoFromDataUri(planId, it) }
            }.getOrNull()?.let { url ->
                videos = videos + url
            }
            uploadingVideo = false
        }
    }
    // Snapshot of the starting selection, taken once. The effect below compares against it so that
    // opening the dialog, or toggling back to the original set, never starts note generation.
    val initialSelected = remember { selectedPhotos }
    // Keyed on the selection, so each change cancels any generation still running and starts a new
    // one for the latest set. An emptied selection generates nothing.
    LaunchedEffect(selectedPhotos) {
        if (selectedPhotos != initialSelected && selectedPhotos.isNotEmpty()) {
            aiGenerating = true
            // Overwrites whatever the user typed in the note field, but only when the result is
            // non-blank. A null or blank result keeps the current text.
            viewModel.generateSpotNote(context, planId, identityID, selectedPhotos)?.takeIf { it.isNotBlank() }?.let { note = it }
            aiGenerating = false
        }
    }
    // On save, name and times are trimmed but other text fields are sent as typed.
    // transportationNote and spotType pass through unchanged. thumbnailID is "" when no photo is
    // selected.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("スポットを編集") },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("スポット名") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TimePickerField("到着", arrival, { arrival = it }, modifier = Modifier.weight(1f))
                    TimePickerField("出発", departure, { departure = it }, modifier = Modifier.weight(1f))
                }
                Text("交通手段", style = MaterialTheme.typography.labelMedium)
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Two chips per row. Tapping the selected chip clears transportation to an
                    // empty string.
                    transportationLabels.keys.chunked(2).forEach { rowItems ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            rowItems.forEach { label ->
                                FilterChip(
                                    selected = transportation == label,
                                    onClick = {
                                        transportation = if (transportation == label) "" else label
                                    },
                                    label = { Text(transportationLabels[label] ?: label) },
                                )
                            }
                        }
                    }
                }
                OutlinedTextField(value = address, onValueChange = { address = it }, label = { Text("住所") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(value = nearestStation, onValueChange = { nearestStation = it }, label = { Text("最寄り駅") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Only digits are kept. On save, toIntOrNull turns an empty field, or one too
                    // large for Int such as "3000000000", into a null budget.
                    OutlinedTextField(value = budget, onValueChange = { budget = it.filter(Char::isDigit) }, label = { Text("予算") }, modifier = Modifier.weight(1f), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    OutlinedTextField(value = budgetUnit, onValueChange = { budgetUnit = it }, label = { Text("単位（円/USD）") }, modifier = Modifier.weight(1f), singleLine = true)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TimePickerField("開店", businessHourOpen, { businessHourOpen = it }, modifier = Modifier.weight(1f))
                    TimePickerField("閉店", businessHourClose, { businessHourClose = it }, modifier = Modifier.weight(1f))
                }
                OutlinedTextField(value = note, onValueChange = { note = it }, label = { Text("旅行小記") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
                if (aiGenerating) Text("AIが旅行小記を生成しています…", style = MaterialTheme.typography.labelSmall)
                Text("写真（${selectedPhotos.size}/10枚）", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                if (allPhotoIds.isEmpty()) {
                    Text("旅程の写真がありません。先に「写真」から追加してください。", style = MaterialTheme.typography.labelSmall)
                } else {
                    allPhotoIds.chunked(3).forEach { rowItems ->
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                            rowItems.forEach { photoId ->
                                val selected = photoId in selectedPhotos
                                Box(Modifier.weight(1f).aspectRatio(1f), contentAlignment = Alignment.TopStart) {
                                    // With a blank planId no storage key is built and the image
                                    // gets null.
                                    S3Image(
                                        viewModel = viewModel,
                                        key = if (planId.isNotBlank()) "$planId/$photoId" else null,
                                        identityID = identityID,
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .clip(RoundedCornerShape(6.dp))
                                            .clickable {
                                                // Selection keeps tap order and is capped at 10.
                                                // Taps on unselected photos at the cap are ignored.
                                                // The first entry becomes thumbnailID on save.
                                                selectedPhotos = if (selected) selectedPhotos - photoId else if (selectedPhotos.size < 10) selectedPhotos + photoId else selectedPhotos
                                            },
                                    )
                                    if (selected) Box(Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp)).background(Color(0x66000000)), contentAlignment = Alignment.Center) {
                                        Text("✓", color = Color.White, style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            }
                            // Pads a short last row so every cell stays a third wide, e.g. 7
                            // photos leave one photo and two spacers in the last row.
                            repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
                Text("動画（${videos.size}件）", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                videos.forEach { v ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(spotVideoLabel(v), modifier = Modifier.weight(1f), maxLines = 1, style = MaterialTheme.typography.labelSmall)
                        // Removing by value drops only the first equal entry when a URL appears
                        // twice.
                        TextButton(onClick = { videos = videos - v }) { Text("削除") }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(value = videoInput, onValueChange = { videoInput = it }, label = { Text("動画URLを追加") }, modifier = Modifier.weight(1f), singleLine = true)
                    TextButton(onClick = {
                        val trimmed = videoInput.trim()
                        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
                            // Only http and https URLs are accepted. Other input stays in the
                            // field. Duplicates are not rejected.
                            videos = videos + trimmed
                            videoInput = ""
                        }
                    }) { Text("URL追加") }
                }
                // Disabled during an upload and when there is no planId, because the upload is
                // scoped to the plan.
                OutlinedButton(
                    onClick = { videoPicker.launch(arrayOf("video/*")) },
                    enabled = !uploadingVideo && planId.isNotBlank(),
                ) {
                    Text(if (uploadingVideo) "アップロード中…" else "動画をアップロード")
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(
                    mapOf(
                        "spotId" to model.spotId,
                        "name" to name.trim(),
                        "arrivalTime" to arrival.trim(),
                        "departureTime" to departure.trim(),
                        "note" to note,
                        "transportation" to transportation,
                        "transportationNote" to model.transportationNote.orEmpty(),
                        "address" to address,
                        "nearestStation" to nearestStation,
                        "budget" to budget.toIntOrNull(),
                        "budgetUnit" to budgetUnit,
                        "businessHourOpen" to businessHourOpen,
                        "businessHourClose" to businessHourClose,
                        "spotType" to model.spotType.orEmpty(),
                        "photoIDs" to selectedPhotos,
                        "thumbnailID" to (selectedPhotos.firstOrNull() ?: ""),
                        "videos" to joinSpotVideos(videos),
                    ),
                )
            }) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("キャンセル") }
        },
    )
}
