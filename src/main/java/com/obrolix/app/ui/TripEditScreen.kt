/*
 * Builds the trip plan edit screen in Jetpack Compose. Each form value lives in local Compose
 * state, seeded from the plan that AppViewModel exposes as editPlan. Most of that state is keyed
 * on plan.updatedOn, so a reloaded plan resets it and drops unsaved typing. Buttons send their
 * values to view model methods such as updatePlanAttributes, updatePlanStartAt, saveSpot,
 * deleteRoute and publishPlan, and are disabled while editBusy is true. Spot edits and hotel
 * choices become a Map draft passed to saveSpot with a route index and spot index. Dialogs for
 * spot editing, hotel search and publish spot picking appear or close through nullable or boolean
 * state in the composable that owns them.
 */
package com.obrolix.app.ui

import android.content.Context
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obrolix.app.data.model.RouteModel
import com.obrolix.app.data.model.SpotModel
import com.obrolix.app.data.model.TripPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Edit screen for a trip plan: starts the edit session, keeps the form fields in state
// (reset whenever the plan's update time changes) and lists the trip sections.
@Composable
fun TripEditScreen(vm: AppViewModel, route: AppRoute.TripEdit) {
    // Keyed on route, so openPlanEdit runs on first composition and again whenever a route that is
    // not equal to the previous one is passed in.
    LaunchedEffect(route) { vm.openPlanEdit(route.username, route.tripPlanID) }
    // FinishEditDisposable(vm) is the effect's result, so its dispose step runs when route changes
    // or the screen leaves composition, before any new openPlanEdit run for the next route.
    DisposableEffect(route) { FinishEditDisposable(vm) }
    // Null until the view model has a plan, and every field below falls back to an empty value in
    // that case.
    val plan = vm.editPlan
    // The map app is started here, where a Context is at hand (openMapPicker).
    val context = LocalContext.current
    // Keyed on the intent itself. A non-null intent is started once, and any exception (for
    // example no activity to handle it) is swallowed. It is then set back to null, which re-runs
    // this effect with a null key that does nothing.
    LaunchedEffect(vm.mapIntent) { vm.mapIntent?.let { runCatching { context.startActivity(it) }; vm.mapIntent = null } }
    // Keying on updatedOn creates a fresh state whenever the plan is saved or reloaded with a new
    // timestamp. That overwrites local edits with the stored values. The MutableState object is
    // kept, not just the value, because SaveItem needs the state holders.
    val nameState = remember(plan?.updatedOn) { mutableStateOf(plan?.tripPlanName.orEmpty()) }
    var name by nameState
    // Tags are shown as one comma-joined string, e.g. ["sea", "food"] becomes "sea,food".
    // AttributesCard splits it back on commas when saving.
    val tagsState = remember(plan?.updatedOn) { mutableStateOf(plan?.tripPlanTags?.joinToString(",") ?: "") }
    var tags by tagsState
    val descriptionState = remember(plan?.updatedOn) { mutableStateOf(plan?.description.orEmpty()) }
    var description by descriptionState
    // The numeric expense is edited as text. A null amount becomes "" and 1200 becomes "1200".
    val expensesState = remember(plan?.updatedOn) { mutableStateOf(plan?.tripExpenses?.toString().orEmpty()) }
    var expenses by expensesState
    val expenseCodeState = remember(plan?.updatedOn) { mutableStateOf(plan?.tripExpensesUnit.orEmpty()) }
    var expenseCode by expenseCodeState
    val startDateState = remember(plan?.updatedOn) { mutableStateOf(plan?.startAt.orEmpty()) }
    var startDate by startDateState

    // Items are added in the order below. Anything emitted after the early return for a null plan
    // is skipped.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The spinner is shown only during the first load. Once a plan exists, busy work is
        // signalled only by disabled buttons.
        if (vm.editBusy && plan == null) {
            item { CircularProgressIndicator() }
        }
        // Error and message texts come before the null-plan check, so a failed load still shows
        // its error above the loading text.
        vm.editError?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error) }
        }
        vm.editMessage?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.primary) }
        }
        // Also covers the case where loading ended without a plan. Returning from the LazyColumn
        // builder leaves only the items already added.
        if (plan == null) {
            item { EmptyState("Loading trip.") }
            return@LazyColumn
        }
        // The notice appears only when some other user is recorded as editing. A null or blank
        // editingUser, or one equal to vm.username, shows nothing.
        if (!plan.editingUser.isNullOrBlank() && plan.editingUser != vm.username) {
            item { EditingNoticeItem(plan) }
        }
        item {
            Text("Edit trip", style = MaterialTheme.typography.headlineSmall)
        }
        item {
            // Values and setters are hoisted here so the keyed states above remain the single
            // source of the field text.
            AttributesCard(vm, name, { name = it }, tags, { tags = it }, description, { description = it }, expenses, { expenses = it }, expenseCode, { expenseCode = it })
        }
        // The start date is hoisted the same way, so the startDateState reset on reload also
        // updates the date field.
        item { StartAtCard(vm, startDate) { startDate = it } }
        // Photo editing has its own selection state inside the card. This screen passes only the
        // view model and the plan.
        item { PlanPhotosCard(vm, plan) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both chips call openMapPicker with "edit" as the second argument. When the view
                // model sets mapIntent, the effect above starts it.
                AssistChip(onClick = { vm.openMapPicker(AppRoute.MapPickerMode.VIEW, "edit") }, label = { Text("View map") })
                AssistChip(onClick = { vm.openMapPicker(AppRoute.MapPickerMode.PICK, "edit") }, label = { Text("Pick on map") })
            }
        }
        // A plan without routes shows no cards. Each card gets its index through ItemContentFunction.
        val routes = plan.routes.orEmpty()
        // One item per route. The key lambda passed to ItemKeyFunction uses routeID, or the list
        // index when routeID is null. Lazy list keys must be unique, so two routes with the same
        // routeID would clash.
        items(routes.size, ItemKeyFunction({ index, r -> r.routeID ?: index }, routes), ItemContentTypeFunction(routes)) { index ->
            with(ItemContentFunction(routes, vm, plan)) { Content(index) }
        }
        // These three items always come after the route cards, in this order. SaveItem gets the
        // MutableState holders rather than their values, so it can read or reset the current text
        // when it acts.
        listOf(
            AddRouteItem(vm, routes),
            PublishItem(vm, plan),
            SaveItem(vm, nameState, tagsState, descriptionState, expensesState, expenseCodeState, startDateState),
        ).forEach { entry -> item(entry.key, entry.contentType) { with(entry) { Content() } } }
    }
}

// The AttributesCard composable lays out the trip's basic information fields and the save button.

@Composable
private fun AttributesCard(
    vm: AppViewModel,
    name: String,
    onNameChange: (String) -> Unit,
    tags: String,
    onTagsChange: (String) -> Unit,
    description: String,
    onDescriptionChange: (String) -> Unit,
    // Raw text of the expenses field; only digits are passed on to onExpensesChange.
    expenses: String,
    onExpensesChange: (String) -> Unit,
    unit: String,
    onUnitChange: (String) -> Unit,
) {
    // The button at the bottom saves only this card's five fields. The start date and photos are
    // saved by their own cards.
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Section heading for the basic information fields.
            Text("基本情報", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            // The plan name is trimmed only when saved, so leading or trailing spaces stay visible
            // while typing.
            OutlinedTextField(
                name,
                onNameChange,
                Modifier.fillMaxWidth(),
                label = { Text("プラン名") },
                singleLine = true,
            )
            // A single line of comma-separated tags. Splitting and dropping empties happen only in
            // the save button.
            OutlinedTextField(
                tags,
                onTagsChange,
                Modifier.fillMaxWidth(),
                label = { Text("タグ（カンマ区切り）") },
                singleLine = true,
            )
            // The description is saved exactly as typed, without trimming.
            OutlinedTextField(
                description,
                onDescriptionChange,
                Modifier.fillMaxWidth(),
                label = { Text("説明") },
                minLines = 2,
            )
            // The amount and its unit share one row, with equal widths from weight(1f).
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Any non-digit is removed on each change, so pasting "1,200 yen" stores "1200".
                // Signs and decimals cannot be entered.
                OutlinedTextField(
                    expenses,
                    { text -> onExpensesChange(text.filter { it.isDigit() }) },
                    Modifier.weight(1f),
                    label = { Text("費用") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // Free text for the currency or unit. It is trimmed on save.
                OutlinedTextField(
                    unit,
                    onUnitChange,
                    Modifier.weight(1f),
                    label = { Text("単位") },
                    singleLine = true,
                )
            }
            // Tags are split and trimmed, and empty parts are dropped: " sea, ,food " gives
            // ["sea", "food"]. toIntOrNull turns "" into null and also returns null for digit
            // strings too large for Int, such as "99999999999". Disabled while editBusy so a
            // second save cannot start mid-request.
            Button(
                onClick = {
                    vm.updatePlanAttributes(
                        mapOf(
                            "tripPlanName" to name.trim(),
                            "tripPlanTags" to tags.split(",").map { it.trim() }
                                .filter { it.isNotEmpty() },
                            "description" to description,
                            "tripExpenses" to expenses.toIntOrNull(),
                            "tripExpensesUnit" to unit.trim(),
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.editBusy,
            ) { Text("基本情報を保存") }
        }
    }
}

/*
 * Card where the departure date is chosen.
 * It shows the date field and a button that saves the start-at value on the view model.
 */
@Composable
private fun StartAtCard(
    vm: AppViewModel,
    startAt: String,
    onStartAtChange: (String) -> Unit,
) {
    // Holds only the date field and its save button. The date text itself is owned by
    // TripEditScreen.
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Section heading for the departure date.
            Text("出発日", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            // Arguments are passed by position. !vm.editBusy is the fourth, so the field follows
            // the same busy rule as the buttons.
            DatePickerField(
                "出発日",
                startAt,
                onStartAtChange,
                !vm.editBusy,
                Modifier.fillMaxWidth(),
            )
            // The click lambda is remembered with startAt as a key, so it is rebuilt when the date
            // changes. Without that key, a click would save the date from the first composition.
            // The value is trimmed before updatePlanStartAt.
            Button(
                onClick = remember(vm, startAt) { { vm.updatePlanStartAt(startAt.trim()) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.editBusy,
            ) { Text("開始日を保存") }
        }
    }
}

/**
 * Shows the plan's photos in a three-column grid and lets the user select several by tapping. With
 * exactly one selected, the user can make it the thumbnail or edit its note. Any selection can be
 * deleted. New photos are added through a permission request, then a document picker, then
 * compression and upload in a coroutine. All calls go to the view model passed in as model.
 */
@Composable
private fun PlanPhotosCard(
    model: AppViewModel,
    plan: TripPlan
) {
    // Captured for compressAndUploadPhotos, which runs outside composition.
    val context = LocalContext.current
    // Tied to this card's composition, so the upload coroutine is cancelled if the card leaves the
    // screen.
    val scope = rememberCoroutineScope()

    // Keyed on updatedOn, so a reload after delete, thumbnail or note changes clears the
    // selection. Deleted IDs therefore do not stay selected.
    var selectedPhotos by remember(plan.updatedOn) {
        mutableStateOf<Set<String>>(emptySet())
    }
    // Not keyed, so the compressing flag survives plan reloads while an upload is still running.
    var isCompressing by remember {
        mutableStateOf<Boolean>(false)
    }

    // A cancelled picker gives an empty list and returns before the flag is set. Otherwise the
    // flag is raised first, and the callback passed to compressAndUploadPhotos is the only path
    // here that lowers it.
    fun onPhotosPicked(uris: List<Uri>) {
        if (uris.isEmpty()) return
        isCompressing = true
        scope.launch {
            compressAndUploadPhotos(model, uris, context) { isCompressing = it }
        }
    }

    // OpenMultipleDocuments returns the chosen document URIs, or an empty list when the user backs
    // out.
    val pickLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            onPhotosPicked(uris)
        }

    // The picker opens once the permission request returns, whatever was granted.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Opens the picker limited to image MIME types.
            pickLauncher.launch(arrayOf("image/*"))
        }

    // Photo entries with a null photoID are dropped, so they are neither shown nor selectable.
    val photos = plan.tripPlanPhotoList?.mapNotNull { it.photoID } ?: emptyList()

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("写真", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)

            // Empty-state text replaces the grid when no photo has an ID.
            if (photos.isEmpty()) {
                Text("まだ写真がありません。", style = MaterialTheme.typography.labelSmall)
            } else {
                // Rows of three: seven photos give rows of 3, 3 and 1.
                photos.chunked(3).forEach { row: List<String> ->
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        row.forEach { photoID: String ->
                            val isSelected = photoID in selectedPhotos
                            // Weight plus a 1:1 aspect ratio makes each cell a square one third of
                            // the row wide.
                            Box(modifier = Modifier.weight(1f).aspectRatio(1f)) {
                                // The storage key is "<tripPlanID>/<photoID>". The identity ID and
                                // plan name are passed by position after it.
                                S3Image(
                                    model,
                                    "${plan.tripPlanID}/$photoID",
                                    plan.identityID,
                                    plan.tripPlanName,
                                    Modifier
                                        .fillMaxSize()
                                        .clip(RoundedCornerShape(6.dp))
                                        .clickable {
                                            // Tapping toggles membership. Sets keep each photo ID
                                            // at most once.
                                            selectedPhotos = if (isSelected) {
                                                selectedPhotos - photoID
                                            } else {
                                                selectedPhotos + photoID
                                            }
                                        }
                                )
                                // Selected photos get a dark overlay and a check label drawn over
                                // the image.
                                if (isSelected) {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(Color(0x66000000)),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // Label on the selection overlay.
                                        Text(
                                            "✓ 選択",
                                            color = Color.White,
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                }
                                // A badge marks the photo whose ID matches tripPlanThumbnailID. It
                                // is independent of selection.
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
                        // Pads short rows with empty weighted spacers: a last row of 1 gets 2
                        // spacers, so its photo stays one third wide.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }

            // The action row appears only while at least one photo is selected.
            if (selectedPhotos.isNotEmpty()) {
                // Shows how many photos are selected.
                Text("${selectedPhotos.size}枚を選択中", style = MaterialTheme.typography.labelSmall)
                // Thumbnail and delete buttons share the row equally.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The thumbnail action is enabled only with exactly one selection, so
                    // firstOrNull picks that one photo. The selection is cleared right after the
                    // call.
                    OutlinedButton(
                        onClick = {
                            selectedPhotos.firstOrNull()?.let { model.setTripPlanThumbnail(it) }
                            selectedPhotos = emptySet()
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !model.editBusy && selectedPhotos.size == 1
                    ) { Text("サムネに設定") }
                    // Deletes every selected ID in one call and clears the selection at once,
                    // without waiting for the request to finish.
                    OutlinedButton(
                        onClick = {
                            model.deleteTripPlanPhotos(selectedPhotos.toList())
                            selectedPhotos = emptySet()
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !model.editBusy
                    ) { Text("削除") }
                }

                // The note editor is shown only for a single selection, because the note belongs
                // to one photo.
                if (selectedPhotos.size == 1) {
                    // Safe to call first() because this branch requires exactly one element.
                    val photoID = selectedPhotos.first()
                    // A photo missing from the list, or one with a null note, starts with an empty
                    // note.
                    val photoNote = plan.tripPlanPhotoList?.find { it.photoID == photoID }?.note ?: ""
                    // Keyed on both the photo and its stored note. Selecting another photo, or a
                    // reload that brings a new note, replaces the text being edited.
                    var note by remember(photoID, photoNote) {
                        mutableStateOf(photoNote)
                    }
                    // Edits stay local until the save button below is pressed.
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("メモ") },
                        minLines = 2
                    )
                    // Saves the note for the one selected photo. Unlike the buttons above, it
                    // leaves the selection in place.
                    Button(
                        onClick = { model.setTripPlanPhotoNote(photoID, note) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !model.editBusy
                    ) {
                        // Label of the note save button.
                        Text("メモを保存")
                    }
                }
            }

            // Starts the permission request, whose result opens the picker. Disabled while
            // compressing so two uploads cannot overlap from this card.
            OutlinedButton(
                onClick = {
                    permissionLauncher.launch(galleryReadPermissions())
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !model.editBusy && !isCompressing
            ) {
                // The label switches while compression is running.
                Text(if (isCompressing) "圧縮中…" else "写真を追加")
            }
            // Helper text under the add button.
            Text(
                "写真をタップして選択し、サムネイル設定または削除ができます。",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

// Card for one day of the trip: day title, its spots with edit and delete controls,
// and the hotel search and spot edit dialogs.
@Composable
internal fun RouteEditCard(model: AppViewModel, plan: TripPlan, routeIndex: Int, route: RouteModel) {
    var editingSpot by remember { mutableStateOf<Int?>(null) }
    // Controls the hotel dialog. Both dialog callbacks reset it.
    var showHotelSearch by remember { mutableStateOf(false) }
    // A route with null spots is treated as having none.
    val spots: List<SpotModel> = route.spots ?: emptyList()

    // Day title and delete button come first, then one block per spot, then the add, hotel and
    // dialog controls.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Days are numbered from one: routeIndex 0 shows as day 1.
                Text(
                    text = "${routeIndex + 1}日目",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                // The delete button is hidden when the plan has only one route, so this card
                // cannot remove the last day.
                if ((plan.routes?.size ?: 0) > 1) {
                    TextButton(
                        onClick = { model.deleteRoute(routeIndex) },
                        enabled = !model.editBusy
                    ) { Text("日程削除") }
                }
            }

            // spotIndex is the position within this route and is what deleteSpot and saveSpot
            // receive.
            spots.forEachIndexed { spotIndex, spot ->
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Tapping the name and subtitle area opens the edit dialog for this index.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { editingSpot = spotIndex },
                            verticalArrangement = Arrangement.Top
                        ) {
                            // A null name shows a fixed placeholder.
                            Text(
                                text = spot.name ?: "(名称未設定)",
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold
                            )
                            // Blank times are dropped before joining: "09:00" and "10:30" give
                            // "09:00-10:30", and an arrival alone gives "09:00".
                            val timePart = listOfNotNull(
                                spot.arrivalTime?.takeIf { it.isNotBlank() },
                                spot.departureTime?.takeIf { it.isNotBlank() }
                            ).joinToString("-")
                            // Empty parts are dropped, so only " / " between two non-blank parts
                            // appears. With no times, only the transportation label remains.
                            val subtitle = listOf(
                                timePart,
                                transportationLabel(spot.transportation)
                            ).filter { it.isNotBlank() }.joinToString(" / ")
                            // The subtitle line is hidden when both parts are blank.
                            if (subtitle.isNotBlank()) {
                                Text(subtitle, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        // The delete button is hidden when the day has only one spot, so a day
                        // always keeps at least one here.
                        if (spots.size > 1) {
                            TextButton(
                                onClick = { model.deleteSpot(routeIndex, spotIndex) },
                                enabled = !model.editBusy
                            ) { Text("削除") }
                        }
                    }
                    // Divider after every spot, including the last.
                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                }
            }

            // Passes the index of the current last spot, which is -1 for an empty day. Disabled
            // once the day reaches MAX_SPOTS_PER_DAY spots.
            OutlinedButton(
                onClick = { model.addSpot(routeIndex, spots.size - 1) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !model.editBusy && spots.size < MAX_SPOTS_PER_DAY
            ) { Text("スポット追加") }

            // Clears the previous search before opening, so an old result list is not shown. A day
            // with no spots cannot search, because the choice overwrites the last spot.
            OutlinedButton(
                onClick = { model.clearHotelSearch(); showHotelSearch = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !model.editBusy && spots.isNotEmpty()
            ) { Text("ホテル検索") }

            // Closing and saving run the same reset: hide the dialog and clear the search state.
            if (showHotelSearch) {
                // Receives the route and its index so the chosen hotel can be written into this
                // day's last spot.
                HotelSearchDialog(
                    model,
                    routeIndex,
                    route,
                    { showHotelSearch = false; model.clearHotelSearch() },
                    { showHotelSearch = false; model.clearHotelSearch() }
                )
            }

            // The dialog is shown while editingSpot holds an index.
            editingSpot?.let { idx ->
                val spot = spots.getOrNull(idx)
                // Only an existing spot opens the dialog.
                if (spot != null) {
                    // Null plan IDs become "". A blank plan ID gives null image keys and disables
                    // video upload inside the dialog.
                    SpotEditDialog(
                        spot,
                        model,
                        plan.tripPlanID.orEmpty(),
                        plan.identityID.orEmpty(),
                        plan.tripPlanPhotoList?.mapNotNull { it.photoID } ?: emptyList(),
                        { editingSpot = null },
                        { draft ->
                            model.saveSpot(routeIndex, idx, draft)
                            // The dialog closes right after handing the draft to saveSpot, without
                            // waiting for the result.
                            editingSpot = null
                        }
                    )
                }
            }
        }
    }
}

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
    // These remember calls have no key. The dialog leaves composition whenever editingSpot is
    // null, so each opening reads the spot's current values once.
    var name by remember { mutableStateOf(model.name.orEmpty()) }
    // Time fields default to "" when the spot has no time set.
    var arrival by remember { mutableStateOf(model.arrivalTime.orEmpty()) }
    var departure by remember { mutableStateOf(model.departureTime.orEmpty()) }
    var note by remember { mutableStateOf(model.note.orEmpty()) }
    var transportation by remember { mutableStateOf(model.transportation.orEmpty()) }
    var address by remember { mutableStateOf(model.address.orEmpty()) }
    var nearestStation by remember { mutableStateOf(model.nearestStation.orEmpty()) }
    // A null budget starts as an empty field.
    var budget by remember { mutableStateOf(model.budget?.toString().orEmpty()) }
    var budgetUnit by remember { mutableStateOf(model.budgetUnit.orEmpty()) }
    var businessHourOpen by remember { mutableStateOf(model.businessHourOpen.orEmpty()) }
    var businessHourClose by remember { mutableStateOf(model.businessHourClose.orEmpty()) }
    // Non-blank photoIDs are used. If there are none, the list falls back to the thumbnail alone:
    // photoIDs [] with thumbnailID "p1" gives ["p1"], and a blank thumbnail gives [].
    var selectedPhotos by remember {
        mutableStateOf(
            model.photoIDs.orEmpty().filter { it.isNotBlank() }
                .ifEmpty { listOfNotNull(model.thumbnailID?.takeIf { it.isNotBlank() }) },
        )
    }
    // Video entries are edited as a list and joined back with joinSpotVideos on save.
    var videos by remember { mutableStateOf(parseSpotVideos(model.videos)) }
    // Holds the URL being typed before it is added to videos.
    var videoInput by remember { mutableStateOf("") }
    // Shown as a status line while the note is being generated.
    var aiGenerating by remember { mutableStateOf(false) }
    // Disables the upload button while an upload runs.
    var uploadingVideo by remember { mutableStateOf(false) }
    // Used by the generation call and to read the picked video.
    val context = LocalContext.current
    // Coroutines started here are cancelled when the dialog closes.
    val scope = rememberCoroutineScope()
    // Uploads the picked video and appends the resulting URL to the spot's videos.
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        scope.launch {
            // A cancelled pick returns before the upload flag is raised.
            if (uri == null) return@launch
            // Raised before the work starts and lowered after it, whether it succeeded or failed.
            uploadingVideo = true
            // Any exception from reading or uploading yields null, so nothing is appended and no
            // error is shown. A null data URI skips the upload the same way.
            runCatching {
                // Reading and encoding the file runs on the IO dispatcher, off the main thread.
                val dataUri = withContext(Dispatchers.IO) {
                    context.encodeDocumentAsDataUri(uri)
                }
                // The URL returned by the upload becomes the result of the runCatching block.
                dataUri?.let { viewModel.uploadTripVideoFromDataUri(planId, it) }
            }.getOrNull()?.let { url ->
                videos = videos + url
            }
            // Lowered after both success and failure.
            uploadingVideo = false
        }
    }
    // A snapshot of the first selection. Equality checks against it tell a user change apart from
    // the initial value.
    val initialSelected = remember { selectedPhotos }
    // Keyed on the selection, so each change cancels any running generation and starts a new one.
    // Nothing runs on first composition, when the selection goes back to the initial list, or when
    // it becomes empty.
    LaunchedEffect(selectedPhotos) {
        // Compares list contents, so reselecting the same photos in the same order counts as
        // unchanged.
        if (selectedPhotos != initialSelected && selectedPhotos.isNotEmpty()) {
            // Raised before the suspending call and lowered after it returns.
            aiGenerating = true
            // A non-blank result replaces whatever note the user had typed. A null or blank result
            // leaves the note as it is.
            viewModel.generateSpotNote(context, planId, identityID, selectedPhotos)?.takeIf { it.isNotBlank() }?.let { note = it }
            // Lowered after the call returns.
            aiGenerating = false
        }
    }
    // Changes stay local until the confirm button builds the draft map. Dismissing discards them.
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
                // The spot name is trimmed only when saved.
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("スポット名") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Arrival and departure are edited with time pickers and trimmed on save.
                    TimePickerField("到着", arrival, { arrival = it }, modifier = Modifier.weight(1f))
                    TimePickerField("出発", departure, { departure = it }, modifier = Modifier.weight(1f))
                }
                // Heading for the transportation chips.
                Text("交通手段", style = MaterialTheme.typography.labelMedium)
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Chips are laid out two per row in the key order of transportationLabels.
                    // Each code is shown with its label, or as the raw code when no label exists.
                    transportationLabels.keys.chunked(2).forEach { rowItems ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Tapping the selected chip again clears the choice to "". Otherwise
                            // the tapped code replaces any earlier one.
                            rowItems.forEach { code ->
                                FilterChip(
                                    selected = transportation == code,
                                    onClick = {
                                        transportation = if (transportation == code) "" else code
                                    },
                                    label = { Text(transportationLabels[code] ?: code) },
                                )
                            }
                        }
                    }
                }
                // Address and nearest station are saved untrimmed.
                OutlinedTextField(value = address, onValueChange = { address = it }, label = { Text("住所") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                // Free-text nearest station.
                OutlinedTextField(value = nearestStation, onValueChange = { nearestStation = it }, label = { Text("最寄り駅") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                // Budget amount and unit share one row.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Only digits are kept, and toIntOrNull on save turns "" or an out-of-range
                    // number into null.
                    OutlinedTextField(value = budget, onValueChange = { budget = it.filter(Char::isDigit) }, label = { Text("予算") }, modifier = Modifier.weight(1f), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    // The budget unit is free text, saved as typed.
                    OutlinedTextField(value = budgetUnit, onValueChange = { budgetUnit = it }, label = { Text("単位（円/USD）") }, modifier = Modifier.weight(1f), singleLine = true)
                }
                // Opening and closing hours use the same time picker as the arrival and departure
                // fields.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Opening time.
                    TimePickerField("開店", businessHourOpen, { businessHourOpen = it }, modifier = Modifier.weight(1f))
                    // Closing time.
                    TimePickerField("閉店", businessHourClose, { businessHourClose = it }, modifier = Modifier.weight(1f))
                }
                // Users can type here, and generation can overwrite it.
                OutlinedTextField(value = note, onValueChange = { note = it }, label = { Text("旅行小記") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
                // Status line visible only while generation runs.
                if (aiGenerating) Text("AIが旅行小記を生成しています…", style = MaterialTheme.typography.labelSmall)
                // Shows the count against the cap of 10 enforced in the grid below.
                Text("写真（${selectedPhotos.size}/10枚）", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                // With no plan photos, the grid is replaced by a hint to add photos first.
                if (allPhotoIds.isEmpty()) {
                    Text("旅程の写真がありません。先に「写真」から追加してください。", style = MaterialTheme.typography.labelSmall)
                } else {
                    // Grid of all plan photos in rows of three, like the photo card.
                    allPhotoIds.chunked(3).forEach { rowItems ->
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                            // Each cell shows one plan photo and its selection state.
                            rowItems.forEach { photoId ->
                                val selected = photoId in selectedPhotos
                                // Square cells, each one third of the row wide.
                                Box(Modifier.weight(1f).aspectRatio(1f), contentAlignment = Alignment.TopStart) {
                                    // A blank planId passes a null key instead of "/<photoId>".
                                    S3Image(
                                        viewModel = viewModel,
                                        key = if (planId.isNotBlank()) "$planId/$photoId" else null,
                                        identityID = identityID,
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .clip(RoundedCornerShape(6.dp))
                                            .clickable {
                                                // Tapping a selected photo removes it. An unselected
                                                // photo is added only while fewer than 10 are
                                                // selected, so at 10 the tap does nothing. Selection
                                                // order decides which photo becomes the thumbnail on
                                                // save.
                                                selectedPhotos = if (selected) selectedPhotos - photoId else if (selectedPhotos.size < 10) selectedPhotos + photoId else selectedPhotos
                                            },
                                    )
                                    // Check overlay for selected photos.
                                    if (selected) Box(Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp)).background(Color(0x66000000)), contentAlignment = Alignment.Center) {
                                        // Check mark on the overlay.
                                        Text("✓", color = Color.White, style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            }
                            // Spacers keep a short last row aligned with full rows.
                            repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
                // The heading counts the entries in the local list.
                Text("動画（${videos.size}件）", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                // Each entry shows a label from spotVideoLabel and a remove button.
                videos.forEach { v ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Labels are cut to one line.
                        Text(spotVideoLabel(v), modifier = Modifier.weight(1f), maxLines = 1, style = MaterialTheme.typography.labelSmall)
                        // List minus removes only the first matching entry, so of two identical
                        // URLs, one stays.
                        TextButton(onClick = { videos = videos - v }) { Text("削除") }
                    }
                }
                // A typed URL is added only through the button, not on each keystroke.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Text field for a video URL.
                    OutlinedTextField(value = videoInput, onValueChange = { videoInput = it }, label = { Text("動画URLを追加") }, modifier = Modifier.weight(1f), singleLine = true)
                    TextButton(onClick = {
                        val trimmed = videoInput.trim()
                        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
                            // The trimmed URL is appended, and the field is cleared only on
                            // success.
                            videos = videos + trimmed
                            // The field is cleared after a URL is added.
                            videoInput = ""
                        }
                    }) { Text("URL追加") }
                }
                // Needs a non-blank plan ID because the upload call takes it, and is disabled
                // while an upload is running.
                OutlinedButton(
                    onClick = { videoPicker.launch(arrayOf("video/*")) },
                    enabled = !uploadingVideo && planId.isNotBlank(),
                ) {
                    // The label switches during upload.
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

// State readers for the spot edit dialog, and the handler that starts the video
// upload once a video has been chosen.

private fun spotEditText50(draftReviewText: MutableState<String>): String = draftReviewText.value
/**
 * Each of these reads the current value of the MutableState it receives. A read inside composition
 * makes that scope recompose when the value changes.
 */
private fun spotEditText53(draftTags: MutableState<String>): String = draftTags.value
private fun spotEditText56(tipText: MutableState<String>): String = tipText.value
private fun spotEditText59(restaurant: MutableState<String>): String = restaurant.value
private fun spotEditText62(dishes: MutableState<String>): String = dishes.value
private fun spotEditText65(bestHour: MutableState<String>): String = bestHour.value
private fun spotEditText68(parkingNotes: MutableState<String>): String = parkingNotes.value
private fun spotEditText71(compareVisitedPlace: MutableState<String>): String = compareVisitedPlace.value
private fun spotEditText74(compareHeadline: MutableState<String>): String = compareHeadline.value
private fun spotEditText77(compareReason: MutableState<String>): String = compareReason.value
private fun spotEditText80(compareCaveat: MutableState<String>): String = compareCaveat.value
private fun spotEditTextList86(tags: MutableState<List<String>>): List<String> = tags.value
private fun spotEditTextList89(tags: MutableState<List<String>>): List<String> = tags.value
private fun spotEditText92(comparePick: MutableState<String>): String = comparePick.value
private fun spotEditFlag95(compareVisited: MutableState<Boolean>): Boolean = compareVisited.value
/**
 * Writing value on a MutableState schedules recomposition of every scope that read it.
 */
private fun spotEditFlagSet96(compareVisited: MutableState<Boolean>, value: Boolean) { compareVisited.value = value }
private fun spotEditFlag98(compareChoice: MutableState<Boolean>): Boolean = compareChoice.value
/**
 * Same pattern as above for the second flag.
 */
private fun spotEditFlagSet99(compareChoice: MutableState<Boolean>, value: Boolean) { compareChoice.value = value }

/**
 * Starts publishSpotEditVideo in the given scope only when a URI was picked and the spot ID is
 * non-null and non-blank. Otherwise it returns without any state change.
 */
private fun spotEditVideoPickerResult(
    editSpotId: String?,
    scope: CoroutineScope,
    isPublishingVideo: MutableState<Boolean>,
    viewModel: AppViewModel,
    context: Context,
    videoAdded: MutableState<Boolean>,
    uri: Uri?,
) {
    if (uri != null && editSpotId != null && editSpotId.isNotBlank()) {
        scope.launch {
            publishSpotEditVideo(
                isPublishingVideo = isPublishingVideo,
                viewModel = viewModel,
                context = context,
                spotId = editSpotId,
                selectedVideoUri = uri,
                videoAdded = videoAdded,
            )
        }
    }
}

/**
 * Searches hotels by area name and radius, then writes the chosen one over the day's last spot. On
 * confirm, the draft keeps that spot's ID, times, transportation, budget and photos. It takes the
 * hotel's name cut to 30 characters, its address followed by the link in parentheses, and its
 * nearest station, and it empties the note and spotType. Confirm does nothing without both a
 * chosen hotel and an existing last spot.
 */
@Composable
private fun HotelSearchDialog(
    vm: AppViewModel,
    // 編集中の日
    routeIndex: Int,
    route: RouteModel,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // A route with null spots is treated as empty. Then the target index is -1 and confirm stops
    // at getOrNull.
    val spots = route.spots ?: emptyList()
    // その日の最終地点を上書き対象にする
    val targetIndex = spots.size - 1
    // Uses the name of the last spot that is not blank and not one of the three fixed placeholder
    // names. For spots named ["自宅", "Kyoto Tower", "ホテル"] this gives "Kyoto Tower". With no such
    // spot the field starts empty.
    val initialLocation = spots.lastOrNull { !it.name.isNullOrBlank() && it.name != "自宅" && it.name != "ホテル" && it.name != "観光スポット" }?.name ?: ""

    // Like the other dialog fields, these are seeded only when the dialog opens.
    var location by remember { mutableStateOf(initialLocation) }
    // The radius is kept as the chip key string, and "1.0" matches the 1km chip.
    var radius by remember { mutableStateOf("1.0") }
    // -1 means no hotel is chosen, which keeps the confirm button disabled.
    var selected by remember { mutableStateOf(-1) }
    // Read from the view model, so a new search replaces the list shown here.
    val result = vm.hotelSearchResult

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("宿を探す（${routeIndex + 1}日目）") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Locked while a search is running.
                OutlinedTextField(
                    value = location,
                    onValueChange = { location = it },
                    label = { Text("エリア名") },
                    enabled = !vm.hotelSearchBusy,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // 半径ピッカー
                Text("検索半径", style = MaterialTheme.typography.labelMedium)
                // One chip per radius choice. The first string of each pair is what searchHotels
                // receives, e.g. "0.5" for the 500m chip.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // The label is shown and the key is stored.
                    listOf("0.3" to "300m", "0.5" to "500m", "1.0" to "1km", "2.0" to "2km", "3.0" to "3km").forEach { (key, label) ->
                        FilterChip(
                            selected = radius == key,
                            onClick = { radius = key },
                            label = { Text(label, style = MaterialTheme.typography.labelSmall) },
                        )
                    }
                }
                // Needs a non-blank area name, and is disabled during a search so only one request
                // runs.
                Button(
                    onClick = { vm.searchHotels(location, radius) },
                    enabled = !vm.hotelSearchBusy && location.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // A small spinner sits beside the label while searching.
                    if (vm.hotelSearchBusy) {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(8.dp))
                    }
                    Text("検索")
                }
                // The search error comes from the view model and is shown above any results.
                vm.hotelSearchError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                // Null before the first search, so nothing is shown until one completes.
                result?.let { res ->
                    if (res.hotels.isEmpty()) {
                        // Shown when a search returned no hotels.
                        Text("ホテルが見つかりませんでした。", style = MaterialTheme.typography.bodySmall)
                    } else {
                        // recordCount is the total reported by the search, and hotels.size is how
                        // many are listed, e.g. 120 total with 30 shown.
                        Text("${res.recordCount}件中 ${res.hotels.size}件", style = MaterialTheme.typography.labelMedium)
                        // selected stores a position, so after a new search it points to whichever
                        // hotel is now at that index.
                        res.hotels.forEachIndexed { i, h ->
                            Card(modifier = Modifier.fillMaxWidth().clickable { selected = i }) {
                                Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    RadioButton(selected = selected == i, onClick = { selected = i })
                                    Column(modifier = Modifier.weight(1f)) {
                                        // The name may wrap to two lines with an ellipsis. On save
                                        // it is also cut to 30 characters.
                                        Text(h.name, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                        if (!h.address.isNullOrBlank()) {
                                            Text(h.address.orEmpty(), style = MaterialTheme.typography.labelSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                        }
                                        // A missing minimum charge hides the price line. It is
                                        // already formatted, so 12345 shows as ¥12,345 〜.
                                        if (h.minCharge != null) {
                                            // Shown only when minCharge is present.
                                            Text("${h.minCharge} 〜", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Notes that the choice is written to the day's last spot.
                Text("選択した宿をその日の最終地点に反映します。", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val h = result?.hotels?.getOrNull(selected) ?: return@TextButton
                    val target = spots.getOrNull(targetIndex) ?: return@TextButton
                    val data: Map<String, Any?> = mapOf(
                        "spotId" to target.spotId,
                        "name" to h.name.take(30),
                        "arrivalTime" to (target.arrivalTime ?: ""),
                        "departureTime" to (target.departureTime ?: ""),
                        "note" to "",
                        "transportation" to (target.transportation ?: ""),
                        "transportationNote" to (target.transportationNote ?: ""),
                        "address" to ((h.address ?: "") + "(" + h.link + ")"),
                        "nearestStation" to (h.nearestStation ?: ""),
                        "budget" to target.budget,
                        "budgetUnit" to (target.budgetUnit ?: ""),
                        "businessHourOpen" to (target.businessHourOpen ?: ""),
                        "businessHourClose" to (target.businessHourClose ?: ""),
                        "spotType" to "",
                        "photoIDs" to (target.photoIDs ?: emptyList<String>()),
                        "thumbnailID" to (target.thumbnailID ?: ""),
                    )
                    vm.saveSpot(routeIndex, targetIndex, data)
                    onSaved()
                },
                enabled = selected >= 0,
            ) { Text("設定") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("キャンセル") }
        },
    )
}

/**
 * Lists the spots of all routes in route order, then spot order. Spots without a spotId are left
 * out, and a null name becomes "".
 */
private fun flattenSpots(plan: TripPlan): List<FlatSpot> =
    plan.routes?.flatMap { route ->
        route.spots?.mapNotNull { s -> s.spotId?.let { FlatSpot(it, s.name ?: "") } } ?: emptyList()
    } ?: emptyList()

// Publish card of the trip edit screen: the access level chips, the start and end spot pickers,
// the hide-time switch and the publish button, plus the spot picker dialog.
@Composable
internal fun PublishCard(model: AppViewModel, plan: TripPlan) {
    // Rebuilt from the plan on each composition, so the picker always lists the current spots.
    val spots = flattenSpots(plan)
    // Local choices are reset from the plan when updatedOn changes. An unset access level starts
    // as "private".
    var access by remember (plan.updatedOn) { mutableStateOf(plan.accessLevel ?: "private") }
    // Unset public settings give empty start and end IDs and a hide-time value of false.
    var startSpotID by remember (plan.updatedOn) { mutableStateOf(plan.publicSettings ?.startSpotID ?: "") }
    var endSpotID by remember (plan.updatedOn) { mutableStateOf(plan.publicSettings ?.endSpotID ?: "") }
    var hideTime by remember (plan.updatedOn) { mutableStateOf(plan.publicSettings ?.isHideTime ?: false) }
    // The dialog target: null means closed, otherwise Start or End.
    var pickingKind by remember { mutableStateOf<SpotPickTarget ?>(null) }
    // Names are looked up by ID. An ID that matches no spot, or an empty one, gives "", so the
    // button shows no text.
    val startName = spots.firstOrNull { it.spotId == startSpotID } ?.name ?: ""
    val endName = spots.firstOrNull { it.spotId == endSpotID } ?.name ?: ""
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Section heading for the publish settings.
            Text("公開設定", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The first string of each pair is the value sent to publishPlan.
                listOf("private" to "非公開", "limited" to "限定公開", "public" to "公開")
                    .forEach { (v, label) ->
                        FilterChip(selected = access == v, onClick = { access = v }, label = { Text(label) })
                    }
            }
            // 開始 / 終了の地点を選択。
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Opens the dialog for the start spot.
                OutlinedButton(
                    onClick = { pickingKind = SpotPickTarget.Start },
                    modifier = Modifier.weight(1f),
                ) { Text(startName) }
                // Opens the dialog for the end spot.
                OutlinedButton(
                    onClick = { pickingKind = SpotPickTarget.End },
                    modifier = Modifier.weight(1f),
                ) { Text(endName) }
            }
            // Hide-time switch row.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("時間を非表示", style = MaterialTheme.typography.bodyMedium)
                // Stays local until the publish button is pressed.
                Switch(checked = hideTime, onCheckedChange = { hideTime = it })
            }
            // Sends the IDs together with the names resolved above, so a name is "" whenever its
            // ID matched no spot. Disabled while editBusy.
            Button(
                onClick = {
                    model.publishPlan(access, startSpotID, startName, endSpotID, endName, hideTime)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !model.editBusy,
            ) { Text("公開設定を更新") }
        }
    }
    // The dialog sits outside the card and is shown whenever a pick target is set.
    pickingKind ?.let { kind ->
        AlertDialog(
            onDismissRequest = { pickingKind = null },
            confirmButton = { TextButton(onClick = { pickingKind = null }) { Text("閉じる") } },
            title = { Text(if (kind == SpotPickTarget.Start) "開始地点を選択" else "終了地点を選択") },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // One clickable row per spot. A blank name falls back to the spot ID.
                    spots.forEach { spot ->
                        Text(
                            text = spot.name ?.takeIf { it.isNotBlank() } ?: spot.spotId,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Sets the ID for the target being picked and closes the
                                    // dialog. The name is looked up again on the next
                                    // recomposition.
                                    if (kind == SpotPickTarget.Start) startSpotID = spot.spotId else endSpotID = spot.spotId
                                    pickingKind = null
                                }
                                .padding(vertical = 10.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            },
        )
    }
}
