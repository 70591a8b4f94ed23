package com.obrolix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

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
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("出発日", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            // Disabled together with the save button while vm.editBusy, so the date cannot be
            // edited during a pending update.
            DatePickerField(
                "出発日",
                startAt,
                onStartAtChange,
                !vm.editBusy,
                Modifier.fillMaxWidth(),
            )
            // The click lambda is remembered per vm and startAt, so it is rebuilt whenever the
            // date changes and saves the value currently shown, trimmed of surrounding whitespace.
            Button(
                onClick = remember(vm, startAt) { { vm.updatePlanStartAt(startAt.trim()) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.editBusy,
            ) { Text("開始日を保存") }
        }
    }
}
