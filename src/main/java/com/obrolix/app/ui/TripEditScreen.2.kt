package com.obrolix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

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
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("基本情報", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            OutlinedTextField(
                name,
                onNameChange,
                Modifier.fillMaxWidth(),
                label = { Text("プラン名") },
                singleLine = true,
            )
            OutlinedTextField(
                tags,
                onTagsChange,
                Modifier.fillMaxWidth(),
                label = { Text("タグ（カンマ区切り）") },
                singleLine = true,
            )
            OutlinedTextField(
                description,
                onDescriptionChange,
                Modifier.fillMaxWidth(),
                label = { Text("説明") },
                minLines = 2,
            )
            // Both fields take weight 1f, which splits the row width evenly.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A number keyboard still lets pasted text through, so non-digits are stripped
                // here. "1,200" becomes "1200", and a minus sign is dropped, so the value is never
                // negative.
                OutlinedTextField(
                    expenses,
                    { text -> onExpensesChange(text.filter { it.isDigit() }) },
                    Modifier.weight(1f),
                    label = { Text("費用") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                OutlinedTextField(
                    unit,
                    onUnitChange,
                    Modifier.weight(1f),
                    label = { Text("単位") },
                    singleLine = true,
                )
            }
            // Tags are split on commas, trimmed, and blanks dropped, so "a, ,b" saves as
            // ["a","b"]. The expenses value is null when the field is empty or the digits exceed
            // Int range, as with "3000000000". Name and unit are trimmed, but the description is
            // sent exactly as typed.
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
