package com.obrolix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import com.obrolix.app.data.model.RouteModel
import com.obrolix.app.data.model.SpotModel
import com.obrolix.app.data.model.TripPlan

// Card for one day of the trip: day title, its spots with edit and delete controls,
// and the hotel search and spot edit dialogs.
@Composable
private fun RouteEditCard(model: AppViewModel, plan: TripPlan, routeIndex: Int, route: RouteModel) {
    // Index into spots of the spot whose edit dialog is open; null when none is open.
    var editingSpot by remember { mutableStateOf<Int?>(null) }
    var showHotelSearch by remember { mutableStateOf(false) }
    // A null spot list is treated as empty.
    val spots: List<SpotModel> = route.spots ?: emptyList()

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
                // routeIndex is zero-based, so the first day shows as 1.
                Text(
                    text = "${routeIndex + 1}日目",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                // Only offered when the plan has more than one day, so its last day cannot be
                // deleted here.
                if ((plan.routes?.size ?: 0) > 1) {
                    TextButton(
                        onClick = { model.deleteRoute(routeIndex) },
                        enabled = !model.editBusy
                    ) { Text("日程削除") }
                }
            }

            spots.forEachIndexed { spotIndex, spot ->
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { editingSpot = spotIndex },
                            verticalArrangement = Arrangement.Top
                        ) {
                            Text(
                                text = spot.name ?: "(名称未設定)",
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold
                            )
                            // Blank or null times are dropped. Both times give "10:00-11:30"; a
                            // single time appears without a dash.
                            val timePart = listOfNotNull(
                                spot.arrivalTime?.takeIf { it.isNotBlank() },
                                spot.departureTime?.takeIf { it.isNotBlank() }
                            ).joinToString("-")
                            // Blank parts are filtered out so there is no stray " / " when the
                            // time or transport label is missing.
                            val subtitle = listOf(
                                timePart,
                                transportationLabel(spot.transportation)
                            ).filter { it.isNotBlank() }.joinToString(" / ")
                            if (subtitle.isNotBlank()) {
                                Text(subtitle, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        // Delete only appears when there are two or more spots, so a day never
                        // drops to zero spots through this control.
                        if (spots.size > 1) {
                            TextButton(
                                onClick = { model.deleteSpot(routeIndex, spotIndex) },
                                enabled = !model.editBusy
                            ) { Text("削除") }
                        }
                    }
                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                }
            }

            // Passes the last spot's index, so with no spots the value is -1. The button stops at
            // 10 spots per day.
            OutlinedButton(
                onClick = { model.addSpot(routeIndex, spots.size - 1) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !model.editBusy && spots.size < 10
            ) { Text("スポット追加") }

            // Clears earlier hotel results before opening. Both dialog callbacks close it and
            // clear them again.
            OutlinedButton(
                onClick = { model.clearHotelSearch(); showHotelSearch = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !model.editBusy && spots.isNotEmpty()
            ) { Text("ホテル検索") }

            if (showHotelSearch) {
                HotelSearchDialog(
                    model,
                    routeIndex,
                    route,
                    { showHotelSearch = false; model.clearHotelSearch() },
                    { showHotelSearch = false; model.clearHotelSearch() }
                )
            }

            // The index was captured when the spot was tapped. getOrNull keeps a stale index from
            // crashing if the list has since shrunk; in that case no dialog is shown.
            editingSpot?.let { idx ->
                val spot = spots.getOrNull(idx)
                if (spot != null) {
                    SpotEditDialog(
                        spot,
                        model,
                        plan.tripPlanID,
                        plan.identityID,
                        plan.tripPlanPhotoList?.mapNotNull { it.photoID } ?: emptyList(),
                        { editingSpot = null },
                        { draft ->
                            model.saveSpot(routeIndex, idx, draft)
                            editingSpot = null
                        }
                    )
                }
            }
        }
    }
}
