/*
 * Renders the full-width save button for the edit screen: on click it reads the six text states,
 * turns them into a field map plus a trimmed start time, and hands both to the view model's
 * saveEditAndPreview.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * The states are read only inside the click handler, so the values current at the moment of
 * clicking are the ones saved.
 */
internal class SaveItem(
    private val vm: AppViewModel,
    private val nameState: MutableState<String>,
    private val tagsState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val expensesState: MutableState<String>,
    private val unitState: MutableState<String>,
    private val startAtState: MutableState<String>,
) : ListItem {
    override val key: Any = "save"
    override val contentType: Any? = null

    @Composable
    override fun LazyItemScope.Content() {
        // Tags are split on commas, trimmed and stripped of blanks, so "a, ,b" gives [a, b];
        // non-numeric expenses become null; only the description is passed untrimmed.
        Button(
            onClick = {
                vm.saveEditAndPreview(
                    mapOf(
                        "tripPlanName" to nameState.value.trim(),
                        "tripPlanTags" to tagsState.value.split(",").map { it.trim() }.filter { it.isNotEmpty() },
                        "description" to descriptionState.value,
                        "tripExpenses" to expensesState.value.toIntOrNull(),
                        "tripExpensesUnit" to unitState.value.trim(),
                    ),
                    startAtState.value.trim(),
                )
            },
            modifier = Modifier.fillMaxWidth(),
            // Disabled while an edit save is in progress.
            enabled = !vm.editBusy,
        ) { Text(UiStrings.editSave) }
    }
}
