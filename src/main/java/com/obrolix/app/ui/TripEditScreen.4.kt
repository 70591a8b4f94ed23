package com.obrolix.app.ui

import android.net.Uri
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import com.obrolix.app.data.model.TripPlan
import kotlinx.coroutines.launch

@Composable
private fun PlanPhotosCard(
    model: AppViewModel,
    plan: TripPlan
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on plan.updatedOn, so any new value of it discards the current selection and selected
    // IDs never outlive the plan state they were taken from.
    var selectedPhotos by remember(plan.updatedOn) {
        mutableStateOf<Set<String>>(emptySet())
    }
    // Not keyed on the plan, so the flag survives plan updates until compressAndUploadPhotos
    // reports false through its callback.
    var isCompressing by remember {
        mutableStateOf<Boolean>(false)
    }

    fun onPhotosPicked(uris: List<Uri>) {
        // A cancelled picker returns an empty list; the flag is never raised, so the add button is
        // not left disabled.
        if (uris.isEmpty()) return
        // Raised before launching so the add button disables on this frame rather than when the
        // coroutine first runs.
        isCompressing = true
        scope.launch {
            compressAndUploadPhotos(model, uris, context) { isCompressing = it }
        }
    }

    val pickLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            onPhotosPicked(uris)
        }

    // The picker opens once the permission request returns, whatever was granted.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            pickLauncher.launch(arrayOf("image/*"))
        }

    // A null list counts as no photos, and entries without a photoID are dropped and never shown.
    val photos = plan.tripPlanPhotoList?.mapNotNull { it.photoID } ?: emptyList()

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("写真", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)

            if (photos.isEmpty()) {
                Text("まだ写真がありません。", style = MaterialTheme.typography.labelSmall)
            } else {
                // Rows of three, e.g. 7 photos give rows of 3, 3 and 1.
                photos.chunked(3).forEach { row: List<String> ->
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        row.forEach { photoID: String ->
                            val isSelected = photoID in selectedPhotos
                            Box(modifier = Modifier.weight(1f).aspectRatio(1f)) {
                                S3Image(
                                    model,
                                    "${plan.tripPlanID}/$photoID",
                                    plan.identityID,
                                    plan.tripPlanName,
                                    Modifier
                                        .fillMaxSize()
                                        .clip(RoundedCornerShape(6.dp))
                                        .clickable {
                                            // isSelected was read when this cell was composed, so
                                            // each tap flips the cell relative to that state.
                                            selectedPhotos = if (isSelected) {
                                                selectedPhotos - photoID
                                            } else {
                                                selectedPhotos + photoID
                                            }
                                        }
                                )
                                // Drawn after the image so the dimmed overlay sits on top of it.
                                if (isSelected) {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(Color(0x66000000)),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            "✓ 選択",
                                            color = Color.White,
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                }
                                // Drawn last so the thumbnail badge stays visible over the
                                // selection overlay.
                                if (photoID == plan.tripPlanThumbnailID) {
                                    Text(
                                        text = "サムネ",
                                        color = Color.White,
                                        style = MaterialTheme.typography.labelSmall,
                                        modifier = Modifier
                                            .align(Alignment.TopStart)
                                            .padding(2.dp)
                                            .background(Color(0x99000000))
                                            .padding(horizontal = 4.dp)
                                    )
                                }
                            }
                        }
                        // Pads a short last row with weighted spacers, e.g. 1 photo gets 2, so its
                        // cell keeps a third of the width.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }

            if (selectedPhotos.isNotEmpty()) {
                Text("${selectedPhotos.size}枚を選択中", style = MaterialTheme.typography.labelSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Enabled only for exactly one selection, so firstOrNull always picks that
                    // single photo.
                    OutlinedButton(
                        onClick = {
                            selectedPhotos.firstOrNull()?.let { model.setTripPlanThumbnail(it) }
                            selectedPhotos = emptySet()
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !model.editBusy && selectedPhotos.size == 1
                    ) { Text("サムネに設定") }
                    // The selection is cleared right after the call, whatever the outcome of the
                    // delete.
                    OutlinedButton(
                        onClick = {
                            model.deleteTripPlanPhotos(selectedPhotos.toList())
                            selectedPhotos = emptySet()
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !model.editBusy
                    ) { Text("削除") }
                }

                if (selectedPhotos.size == 1) {
                    val photoID = selectedPhotos.first()
                    // A photo without a note, or missing from the list, opens with an empty field.
                    val photoNote = plan.tripPlanPhotoList?.find { it.photoID == photoID }?.note ?: ""
                    // Keyed on the photo and its stored note, so choosing another photo or
                    // receiving a changed note resets the field and drops unsaved edits.
                    var note by remember(photoID, photoNote) {
                        mutableStateOf(photoNote)
                    }
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("メモ") },
                        minLines = 2
                    )
                    Button(
                        onClick = { model.setTripPlanPhotoNote(photoID, note) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !model.editBusy
                    ) {
                        Text("メモを保存")
                    }
                }
            }

            // Disabled while compressing so a second batch cannot start before the first finishes.
            OutlinedButton(
                onClick = {
                    permissionLauncher.launch(galleryReadPermissions())
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !model.editBusy && !isCompressing
            ) {
                Text(if (isCompressing) "圧縮中…" else "写真を追加")
            }
            Text(
                "写真をタップして選択し、サムネイル設定または削除ができます。",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
