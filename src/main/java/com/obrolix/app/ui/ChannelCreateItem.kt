/*
 * Renders a full-width create button as one lazy list item; pressing it only sets the shared
 * showCreate flag to true.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier

internal class ChannelCreateItem(private val vm: AppViewModel, private val showCreate: MutableState<Boolean>) {
        /**
         * Pressing never clears the flag, so whatever reads showCreate must set it back to false
         * itself.
         */
        @Composable
        fun LazyItemScope.Content() {
            // Creating a topic is only possible when signed in
            Button({ showCreate.value = true }, Modifier.fillMaxWidth(), enabled = vm.username != null, content = channelCreateLabel)
        }
    }
