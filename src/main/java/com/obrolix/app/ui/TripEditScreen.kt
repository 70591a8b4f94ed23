package com.obrolix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Edit screen for a trip plan: starts the edit session, keeps the form fields in state
// (reset whenever the plan's update time changes) and lists the trip sections.
@Composable
fun TripEditScreen(vm: AppViewModel, route: AppRoute.TripEdit) {
    // Keyed on the route, so opening another plan restarts the edit session for that user and
    // plan.
    LaunchedEffect(route) { vm.openPlanEdit(route.username, route.tripPlanID) }
    // Ends the edit session when the screen leaves composition or the route changes, before a new
    // one opens.
    DisposableEffect(route) { onDispose { vm.closePlanEdit() } }
    val plan = vm.editPlan
    // Each field is keyed on the plan's update time, so a newer plan resets the form and drops
    // unsaved typing. A null plan gives empty fields.
    var name by remember(plan?.updatedOn) { mutableStateOf(plan?.tripPlanName.orEmpty()) }
    // Tags are edited as one comma-joined string and split back on save, e.g. ["beach","food"]
    // becomes "beach,food".
    var tags by remember(plan?.updatedOn) { mutableStateOf(plan?.tripPlanTags?.joinToString(",") ?: "") }
    var description by remember(plan?.updatedOn) { mutableStateOf(plan?.description.orEmpty()) }
    var expenses by remember(plan?.updatedOn) { mutableStateOf(plan?.tripExpenses?.toString().orEmpty()) }
    var expenseCode by remember(plan?.updatedOn) { mutableStateOf(plan?.tripExpensesUnit.orEmpty()) }
    var startDate by remember(plan?.updatedOn) { mutableStateOf(plan?.startAt.orEmpty()) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The spinner shows only while the first load is busy. Once a plan exists, busy states
        // keep the form visible.
        if (vm.editBusy && plan == null) {
            item { CircularProgressIndicator() }
        }
        vm.editError?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error) }
        }
        vm.editMessage?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.primary) }
        }
        // Stops adding items while no plan is loaded. After this, `plan` is non-null for the rest
        // of the list.
        if (plan == null) {
            item { EmptyState("Loading trip.") }
            return@LazyColumn
        }
        item {
            Text("Edit trip", style = MaterialTheme.typography.headlineSmall)
        }
        item {
            Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 2.dp) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name, { name = it }, label = { Text("Trip name") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(tags, { tags = it }, label = { Text("Tags") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(description, { description = it }, label = { Text("Description") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(expenses, { expenses = it }, label = { Text("Expenses") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(expenseCode, { expenseCode = it }, label = { Text("Currency") }, modifier = Modifier.fillMaxWidth())
                }
            }
        }
        item {
            Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 2.dp) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedTextField(
                        value = startDate,
                        onValueChange = { startDate = it },
                        label = { Text("Start date") },
                        modifier = Modifier.weight(1f),
                    )
                    // Sends the raw start-date text as typed. It is disabled while an edit request
                    // is running.
                    Button(onClick = { vm.setCurrentDayInEdit(startDate) }, enabled = !vm.editBusy) {
                        Text("Set date")
                    }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AssistChip(onClick = { vm.openMapPicker(AppRoute.MapPickerMode.VIEW, "edit") }, label = { Text("View map") })
                AssistChip(onClick = { vm.openMapPicker(AppRoute.MapPickerMode.PICK, "edit") }, label = { Text("Pick on map") })
            }
        }
        // A plan without routes shows no cards. Each card gets its index and the total count.
        val routes = plan.routes.orEmpty()
        itemsIndexed(routes) { index, route ->
            EditableRoutePreviewCard(
                model = vm,
                route = route,
                index = index,
                count = routes.size,
            )
        }
        item {
            OutlinedButton(onClick = { vm.addRouteToEdit() }, enabled = !vm.editBusy) {
                Text("Add route")
            }
        }
        item {
            Button(
                onClick = {
                    vm.saveTrip(
                        name = plan.tripPlanName.orEmpty(),
                        tags = plan.tripPlanTags.orEmpty(),
                        description = plan.description.orEmpty(),
                        expenses = plan.tripExpenses ?: 0,
                        expenseCode = plan.tripExpensesUnit.orEmpty(),
                        startDate = plan.startAt.orEmpty(),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.editBusy,
            ) {
                Text("Save trip")
            }
        }
        item {
            Button(
                onClick = {
                    vm.saveTrip(
                        name = name,
                        tags = tags.split(",").map { it.trim() }.filter { it.isNotEmpty() },
                        description = description,
                        expenses = expenses.toIntOrNull() ?: 0,
                        expenseCode = expenseCode,
                        startDate = startDate,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.editBusy && name.isNotBlank(),
            ) {
                Text("Save upstream")
            }
        }
    }
}
