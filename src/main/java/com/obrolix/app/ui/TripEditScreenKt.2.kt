package com.obrolix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obrolix.app.data.model.TripPlan

// Publish card of the trip edit screen: the access level chips, the start and end spot pickers,
// the hide-time switch and the publish button, plus the spot picker dialog.
@Composable
private fun PublishCard(model: AppViewModel, plan: TripPlan) {
    val spots = flattenSpots(plan)
    // Keyed on plan.updatedOn, so unsaved edits are dropped and reloaded from the plan whenever it
    // changes, such as after a publish. A missing access level starts as "private", and missing
    // public settings start as empty IDs and false.
    var access by remember (plan.updatedOn) { mutableStateOf(plan.accessLevel ?: "private") }
    var startSpotID by remember (plan.updatedOn) { mutableStateOf(plan.publicSettings ?.startSpotID ?: "") }
    var endSpotID by remember (plan.updatedOn) { mutableStateOf(plan.publicSettings ?.endSpotID ?: "") }
    var hideTime by remember (plan.updatedOn) { mutableStateOf(plan.publicSettings ?.isHideTime ?: false) }
    // This is not keyed on updatedOn, so an open picker stays open across plan updates.
    var pickingKind by remember { mutableStateOf<SpotPickTarget ?>(null) }
    // The name comes from the current spot list. It is an empty string when the ID is empty,
    // unmatched or has a null name, and that same value is passed to publishPlan.
    val startName = spots.firstOrNull { it.spotId == startSpotID } ?.name ?: ""
    val endName = spots.firstOrNull { it.spotId == endSpotID } ?.name ?: ""
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("公開設定", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The first value of each pair is the stored access level, and the second is the
                // chip label.
                listOf("private" to "非公開", "limited" to "限定公開", "public" to "公開")
                    .forEach { (v, label) ->
                        FilterChip(selected = access == v, onClick = { access = v }, label = { Text(label) })
                    }
            }
            // 開始 / 終了の地点を選択。
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { pickingKind = SpotPickTarget.Start },
                    modifier = Modifier.weight(1f),
                ) { Text(startName) }
                OutlinedButton(
                    onClick = { pickingKind = SpotPickTarget.End },
                    modifier = Modifier.weight(1f),
                ) { Text(endName) }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("時間を非表示", style = MaterialTheme.typography.bodyMedium)
                Switch(checked = hideTime, onCheckedChange = { hideTime = it })
            }
            // The button is disabled while model.editBusy is true.
            Button(
                onClick = {
                    model.publishPlan(access, startSpotID, startName, endSpotID, endName, hideTime)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !model.editBusy,
            ) { Text("公開設定を更新") }
        }
    }
    // Dismissing or pressing the close button clears pickingKind without touching either
    // selection.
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
                    // Rows show the spot ID when the name is null or blank, so every row has
                    // visible text.
                    spots.forEach { spot ->
                        Text(
                            text = spot.name ?.takeIf { it.isNotBlank() } ?: spot.spotId,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Only the field for the target that opened the dialog
                                    // changes. Clearing pickingKind closes the dialog in the same
                                    // tap.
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
