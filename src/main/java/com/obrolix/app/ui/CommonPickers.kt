package com.obrolix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

// Text fields for a date (yyyy-MM-dd) and a time (HH:mm): typed, or chosen in a picker dialog.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatePickerField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    PickerTextField(label, value, onValueChange, enabled, modifier, Icons.Default.DateRange) { close ->
        val initial = runCatching { LocalDate.parse(value.trim()) }.getOrNull()
        val state = rememberDatePickerState(initial?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli())
        DatePickerDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let {
                        onValueChange(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString())
                    }
                    close()
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = close) { Text("キャンセル") } },
        ) { DatePicker(state) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimePickerField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    PickerTextField(label, value, onValueChange, enabled, modifier, Icons.Default.Schedule) { close ->
        val parts = value.trim().split(":").mapNotNull { it.toIntOrNull() }
        val state = rememberTimePickerState(parts.getOrNull(0) ?: 9, parts.getOrNull(1) ?: 0, is24Hour = true)
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = {
                    onValueChange("%02d:%02d".format(state.hour, state.minute))
                    close()
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = close) { Text("キャンセル") } },
            text = { TimePicker(state) },
        )
    }
}

@Composable
private fun PickerTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    modifier: Modifier,
    icon: ImageVector,
    dialog: @Composable (close: () -> Unit) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        enabled = enabled,
        modifier = modifier,
        trailingIcon = {
            IconButton(onClick = { open = true }, enabled = enabled) { Icon(icon, contentDescription = label) }
        },
    )
    if (open) dialog { open = false }
}
