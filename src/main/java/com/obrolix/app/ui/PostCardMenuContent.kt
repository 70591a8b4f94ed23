/*
 * Builds the dropdown entries for a post card's menu inside a column scope. Every post gets a
 * reply entry. Posts marked as the user's own add edit and delete, while any other post gets
 * report instead. Each click handler is remembered against its callback, so it is rebuilt only
 * when that callback changes. All entries write to the one expanded-state object passed in by the
 * caller.
 */
package com.obrolix.app.ui

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable

internal class PostCardMenuContent(
    private val onReply: () -> Unit,
    private val isMine: Boolean,
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val onReport: () -> Unit,
    private val menuExpanded: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Each item closes the menu before running its action.
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.layout.ColumnScope) {
        // Reply is shown whatever the ownership, so the menu holds three entries for the user's
        // own post and two otherwise.
        DropdownMenuItem(
            text = ComposableSingletonsBbsScreenKt.replyLabel,
            onClick = androidx.compose.runtime.remember(onReply) {
                {
                    // Setting the shared state to false is what collapses the menu, and it happens
                    // before the action runs.
                    menuExpanded.value = false
                    onReply()
                }
            },
            enabled = true,
            leadingIcon = null,
            trailingIcon = null,
        )
        // isMine is fixed when this object is built, so which branch shows cannot change without a
        // new instance.
        if (isMine) {
            DropdownMenuItem(
                text = ComposableSingletonsBbsScreenKt.editLabel,
                onClick = androidx.compose.runtime.remember(onEdit) {
                    {
                        menuExpanded.value = false
                        onEdit()
                    }
                },
                enabled = true,
                leadingIcon = null,
                trailingIcon = null,
            )
            DropdownMenuItem(
                text = ComposableSingletonsBbsScreenKt.deleteLabel,
                onClick = androidx.compose.runtime.remember(onDelete) {
                    {
                        menuExpanded.value = false
                        onDelete()
                    }
                },
                enabled = true,
                leadingIcon = null,
                trailingIcon = null,
            )
        } else {
            // Report takes the place of edit and delete, so a post never offers both sets.
            DropdownMenuItem(
                text = ComposableSingletonsBbsScreenKt.reportLabel,
                onClick = androidx.compose.runtime.remember(onReport) {
                    {
                        menuExpanded.value = false
                        onReport()
                    }
                },
                enabled = true,
                leadingIcon = null,
                trailingIcon = null,
            )
        }
    }
}
