/*
 * Draws a row with a Translate button that opens a one-item dropdown, plus a Show original button
 * that appears only while a translated plan is present. Whether the menu is open is held in
 * translateMenu, which the caller owns. Picking the item closes the menu and asks the view model
 * to translate the plan for this route. While vm.translateBusy is true, the button is disabled and
 * its label changes.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.obrolix.app.data.model.TripPlan

internal class TripDetailTranslateItem(
    private val translated: TripPlan?,
    private val vm: AppViewModel,
    private val translateMenu: MutableState<Boolean>,
    private val plan: TripPlan,
    private val route: AppRoute.TripDetail,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box {
                OutlinedButton(
                    onClick = { translateMenu.value = true },
                    enabled = !vm.translateBusy,
                ) {
                    Text(if (vm.translateBusy) "Translating…" else "Translate")
                }
                DropdownMenu(
                    expanded = translateMenu.value,
                    onDismissRequest = { translateMenu.value = false },
                ) {
                    DropdownMenuItem(
                        text = { Text("Translate") },
                        onClick = {
                            translateMenu.value = false
                            vm.translate(plan, route)
                        },
                    )
                }
            }
            // Offer a way back to the original text once a translation is shown
            if (translated != null) {
                OutlinedButton(onClick = { vm.clearTranslation() }) {
                    Text("Show original")
                }
            }
        }
    }
}
