package com.obrolix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obrolix.app.data.model.RouteModel
import com.obrolix.app.data.model.TripPlan

@Composable
private fun HotelSearchDialog(
    vm: AppViewModel,
    // 編集中の日
    routeIndex: Int,
    route: RouteModel,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val spots = route.spots ?: emptyList()
    // その日の最終地点を上書き対象にする
    val targetIndex = spots.size - 1
    // Blank names and the placeholders "自宅", "ホテル" and "観光スポット" are skipped. If none is left the
    // field starts empty, which keeps the search button disabled.
    val initialLocation = spots.lastOrNull { !it.name.isNullOrBlank() && it.name != "自宅" && it.name != "ホテル" && it.name != "観光スポット" }?.name ?: ""

    var location by remember { mutableStateOf(initialLocation) }
    var radius by remember { mutableStateOf("1.0") }
    // -1 means no hotel is chosen, and the confirm button stays disabled until a card or radio is
    // picked.
    var selected by remember { mutableStateOf(-1) }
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
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // The key is the string passed to searchHotels as the radius. "1.0" matches
                    // the initial radius, so that chip starts selected.
                    listOf("0.3" to "300m", "0.5" to "500m", "1.0" to "1km", "2.0" to "2km", "3.0" to "3km").forEach { (key, label) ->
                        FilterChip(
                            selected = radius == key,
                            onClick = { radius = key },
                            label = { Text(label, style = MaterialTheme.typography.labelSmall) },
                        )
                    }
                }
                // Disabled while a search runs or the area is blank, so no second request starts
                // before the first ends.
                Button(
                    onClick = { vm.searchHotels(location, radius) },
                    enabled = !vm.hotelSearchBusy && location.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    if (vm.hotelSearchBusy) {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(8.dp))
                    }
                    Text("検索")
                }
                // Errors stay shown together with any earlier result.
                vm.hotelSearchError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                result?.let { res ->
                    if (res.hotels.isEmpty()) {
                        Text("ホテルが見つかりませんでした。", style = MaterialTheme.typography.bodySmall)
                    } else {
                        // recordCount is the total hit count and may be larger than the number of
                        // hotels returned.
                        Text("${res.recordCount}件中 ${res.hotels.size}件", style = MaterialTheme.typography.labelMedium)
                        res.hotels.forEachIndexed { i, h ->
                            Card(modifier = Modifier.fillMaxWidth().clickable { selected = i }) {
                                Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    RadioButton(selected = selected == i, onClick = { selected = i })
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(h.name, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                        if (!h.address.isNullOrBlank()) {
                                            Text(h.address.orEmpty(), style = MaterialTheme.typography.labelSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                        }
                                        // A price of 0 or less hides the price line. "%,d" groups
                                        // digits, so 12345 shows as ¥12,345 〜.
                                        if (h.price > 0) {
                                            Text("¥${"%,d".format(h.price)} 〜", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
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
 * Spots without a spotId are dropped, and a null name becomes "". Null routes or spot lists give
 * an empty list. Order is day by day, then spot order within each day.
 */
private fun flattenSpots(plan: TripPlan): List<FlatSpot> =
    plan.routes?.flatMap { route ->
        route.spots?.mapNotNull { s -> s.spotId?.let { FlatSpot(it, s.name ?: "") } } ?: emptyList()
    } ?: emptyList()
