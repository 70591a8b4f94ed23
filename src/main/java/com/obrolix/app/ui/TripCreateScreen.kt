/*
 * Builds the screen for creating a trip plan, with a toggle between creating it from gallery
 * photos and filling in a manual form. The top-level composable keeps only the chosen mode and
 * shows one of the two sub-forms. Each sub-form reads its busy flags, errors, progress and results
 * from the shared AppViewModel and passes the user's input to that model. The photo path reads the
 * picked images on an IO thread before handing them to the model. After that, the model's
 * quickCreate state decides what the screen shows next.
 */
package com.obrolix.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Defaults to the photo mode. Each mode button sets the flag that picks which sub-form is
 * composed.
 */
@Composable
fun TripCreateScreen(vm: AppViewModel) {
    var photos by remember { mutableStateOf(true) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("新しい旅程を作成", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ModeButton("写真から作成", photos, Modifier.weight(1f)) { photos = true }
            ModeButton("手動で作成", !photos, Modifier.weight(1f)) { photos = false }
        }

        // Only one branch is composed at a time. Switching modes drops the other branch's
        // remembered state, so typed form fields and the local photo-reading flag start fresh when
        // the user switches back.
        if (photos) QuickCreateFromPhotos(vm) else ManualTripCreateForm(vm)
    }
}

/**
 * The filled button marks the selected mode and the outlined button marks the other one. Both call
 * the same click handler shape.
 */
@Composable
private fun ModeButton(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    if (selected) {
        Button(onClick = onClick, modifier = modifier) { Text(label) }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier) { Text(label) }
    }
}

/**
 * Emits its fields straight into the caller's Column without a layout of its own, so their spacing
 * and scrolling come from TripCreateScreen.
 */
@Composable
private fun ManualTripCreateForm(model: AppViewModel) {
    var title by remember { mutableStateOf("") }
    var days by remember { mutableStateOf("1") }
    var startDate by remember { mutableStateOf(LocalDate.now().toString()) }
    var budget by remember { mutableStateOf("") }
    var currency by remember { mutableStateOf("円") }
    var memo by remember { mutableStateOf("") }

    OutlinedTextField(title, { title = it }, label = { Text("旅程名 *") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
    // Non-digit characters are dropped as the user types, so this field can end up empty but never
    // holds a sign or a decimal point.
    OutlinedTextField(days, { days = it.filter { c -> c.isDigit() } }, label = { Text("日数 *") }, modifier = Modifier.fillMaxWidth(), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    DatePickerField("出発日", startDate, { startDate = it }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(budget, { budget = it.filter { c -> c.isDigit() } }, label = { Text("予算（任意）") }, modifier = Modifier.fillMaxWidth(), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    OutlinedTextField(currency, { currency = it }, label = { Text("通貨（任意）") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
    OutlinedTextField(memo, { memo = it }, label = { Text("メモ（任意）") }, modifier = Modifier.fillMaxWidth(), minLines = 3)

    ErrorText(model.createError)
    // Creating needs a logged-in user and no create request already running. Disabling the button
    // while busy prevents a second request from starting.
    val canCreate = !model.createBusy && model.username != null
    // Numeric text is converted at click time. An empty days field, or a digit string too long for
    // Int such as "99999999999", becomes 0 days. An empty or overflowing budget becomes null.
    Button(
        onClick = {
            model.createTripPlan(
                NewTripPlanRequest(
                    title = title,
                    days = days.toIntOrNull() ?: 0,
                    startDate = startDate.trim(),
                    budget = budget.toIntOrNull(),
                    currency = currency.trim(),
                    notes = memo.trim(),
                ),
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = canCreate,
    ) {
        Text(if (model.createBusy) "作成中…" else "作成する")
    }
    if (model.username == null) {
        Text("旅程を作成するにはログインしてください。", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Once the model reports a created plan id, this view shows the result and its actions instead of
 * the picker. Otherwise it shows the picker, progress and errors.
 */
@Composable
private fun QuickCreateFromPhotos(model: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This flag only covers the local image reading, before the model takes over and
    // quickCreateBusy becomes relevant.
    var processingPhotos by remember { mutableStateOf(false) }

    // The multi-picker returns an empty list when the user cancels, and the check below then
    // leaves all state unchanged.
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            processingPhotos = true
            // The job runs in this composition's scope, so leaving the screen while images are
            // still being read cancels it before startQuickCreateFromPhotos is called.
            scope.launch {
                // Reading the picked images happens off the main thread
                val photos = withContext(Dispatchers.IO) { readPhotoInputs(context, uris) }
                // The flag is cleared before the handoff, which hands busy tracking over to the
                // model's quickCreateBusy.
                processingPhotos = false
                model.startQuickCreateFromPhotos(photos)
            }
        }
    }

    val createdId = model.quickCreatedPlanId
    if (createdId != null) {
        Text("旅程を非公開で作成しました", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(
            "写真の撮影日時・位置情報と内容から、地点と紹介文を自動で入力しました。不要な地点は旅程の編集画面から削除できます。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Button(onClick = { model.openQuickCreatedPlan() }, modifier = Modifier.fillMaxWidth()) { Text("旅程を編集") }
        OutlinedButton(onClick = { model.clearQuickCreate() }, modifier = Modifier.fillMaxWidth()) { Text("戻る") }
        // The early return keeps the picker and progress UI hidden until clearQuickCreate resets
        // the created id.
        return
    }

    Text(
        "ギャラリーから写真をまとめて選ぶと、撮影日時と位置情報、写真の内容から場所を判定し、ネット検索で照合したうえで、非公開の旅程を自動で作成します。作成には少し時間がかかりますが、他の画面に移動しても処理は続きます。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    // Picking is blocked during both phases, so a second batch cannot start while one is still
    // being read or processed.
    val canPick = !model.quickCreateBusy && !processingPhotos
    OutlinedButton(
        onClick = {
            pickLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = canPick,
    ) {
        Text(if (processingPhotos) "写真を読み込み中…" else "写真を選択")
    }

    if (model.quickCreateBusy || processingPhotos) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp))
            // A fallback label covers the local reading phase, before the model has supplied a
            // message.
            Text(model.quickCreateMessage ?: "写真を読み込み中…", style = MaterialTheme.typography.bodySmall)
        }
        // Progress is passed as a lambda so it is read when the bar draws. The indicator treats it
        // as a fraction, where 1 fills the bar.
        LinearProgressIndicator(progress = { model.quickCreateProgress }, modifier = Modifier.fillMaxWidth())
        Text(
            "処理はバックグラウンドで続きます。この画面を離れても構いません。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    // Only the photo-flow error is shown here. Errors from the manual form are kept in createError
    // instead.
    ErrorText(model.quickCreateError)
    if (model.username == null) {
        Text("旅程を作成するにはログインしてください。", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}
