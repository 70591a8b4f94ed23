/*
 * Draws the AI travel consultation as one lazy list: a title, then either a login prompt for
 * guests, or the opening form, the message history, busy and error rows, and the follow-up input.
 * The conversation state lives in the view model (aiChatMessages, aiChatBusy, aiChatError,
 * aiChatTopic); only the text typed into the fields is local. Whether the chat has started is
 * derived from the message list. The first message that startAiChat adds switches the screen from
 * the form to follow-up mode, and clearAiChat switches it back.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** AI chat: destination and purpose start a consultation, then follow-up questions. */
@Composable
fun AiChatScreen(vm: AppViewModel) {
    // rememberSaveable keeps the typed text across configuration changes and saved-state
    // restoration, unlike plain remember.
    var destination by rememberSaveable { mutableStateOf("") }
    var purpose by rememberSaveable { mutableStateOf("") }
    var question by rememberSaveable { mutableStateOf("") }
    val started = vm.aiChatMessages.isNotEmpty()
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { SectionTitle("AIに旅の相談") }
        if (vm.username == null) {
            item { Text("AIに相談するにはログインしてください。") }
            // Returning from the list builder stops it here, so a guest sees only the title and
            // the login hint.
            return@LazyColumn
        }
        if (!started) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(destination, { destination = it }, Modifier.fillMaxWidth(), label = { Text("行き先") }, singleLine = true)
                    OutlinedTextField(purpose, { purpose = it }, Modifier.fillMaxWidth(), label = { Text("旅の目的") })
                    // Both fields must be non-blank and no request may be in flight. The values
                    // are trimmed before they are sent, so input of spaces only never enables the
                    // button.
                    Button(
                        onClick = { vm.startAiChat(destination.trim(), purpose.trim()) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = destination.isNotBlank() && purpose.isNotBlank() && !vm.aiChatBusy,
                    ) { Text("AIに相談する") }
                }
            }
        }
        // The items are keyed by position in the list.
        items(vm.aiChatMessages) { ChatBubble(it) }
        if (vm.aiChatBusy) item { LoadingRow("AIが回答を作成中…") }
        vm.aiChatError?.let { item { ErrorText(it) } }
        if (started) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(question, { question = it }, Modifier.weight(1f), label = { Text("続けて質問") })
                    // Sending also needs aiChatTopic. If the opening request failed, the user's
                    // first message is already in the list but the topic is still null, so
                    // follow-ups stay disabled until the chat is cleared. The field is emptied as
                    // soon as the button is clicked, whatever the request's outcome.
                    Button(
                        onClick = { vm.askAiFollowUp(question.trim()); question = "" },
                        enabled = question.isNotBlank() && !vm.aiChatBusy && vm.aiChatTopic != null,
                    ) { Text("送信") }
                }
            }
            // Disabled while a request runs, so an answer cannot arrive after the conversation has
            // been cleared.
            item { TextButton({ vm.clearAiChat() }, enabled = !vm.aiChatBusy) { Text("新しい相談をはじめる") } }
        }
    }
}

/**
 * Draws one message as a card. User messages use the primary container colour and are indented
 * 32dp from the start; AI messages keep the default card colours and are indented 32dp from the
 * end. The body is rendered as Markdown.
 */
@Composable
private fun ChatBubble(message: ChatMessage) {
    val colors = if (message.fromUser) {
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    } else {
        CardDefaults.cardColors()
    }
    Card(
        Modifier.fillMaxWidth().padding(start = if (message.fromUser) 32.dp else 0.dp, end = if (message.fromUser) 0.dp else 32.dp),
        colors = colors,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(if (message.fromUser) "あなた" else "AI", style = MaterialTheme.typography.labelMedium)
            MarkdownText(message.text)
        }
    }
}
