/*
 * Draws the board's channel list and a single channel's topic list, plus a dialog for starting a
 * topic. Both screens load from the view model when shown and reload on pull-to-refresh. They
 * render the view model's shared lists, busy flags and error texts. The channel screen also keeps
 * a live topic subscription open while it is in composition, and it shows only the topics whose
 * channelId matches its route.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obrolix.app.data.model.BbsChannel
import com.obrolix.app.data.model.BbsTopic

/** The board: the way into the AI chat, then each top channel with its child channels. */
@Composable
fun BbsScreen(vm: AppViewModel) {
    // Keyed on Unit, so the load runs once each time the screen enters composition; later loads
    // come from pulling to refresh.
    LaunchedEffect(Unit) { vm.loadBbsChannels() }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .pullToRefresh(vm.bbsChannelsBusy) { vm.loadBbsChannels() },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { SectionTitle("掲示板") }
        item {
            AppCard(onClick = { vm.navigate(AppRoute.AiChat) }) {
                Text("AIに旅の相談をする", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text("行き先と旅の目的を伝えると、AIがおすすめを答えます。", style = MaterialTheme.typography.bodySmall)
            }
        }
        if (vm.bbsChannelsBusy) item { LoadingRow("読み込み中…") }
        vm.bbsChannelsError?.let { item { ErrorText(it) } }
        vm.bbsChannels.forEach { top ->
            // A top channel without children is opened itself.
            val channels = top.children.ifEmpty { listOf(top.channel) }
            // The top- prefix keeps the header's key apart from the channel items' keys, which
            // would otherwise collide when a childless top channel lists itself; LazyColumn keys
            // must be unique.
            item(key = "top-${top.channel.channelId}") {
                Text(top.channel.localizedName(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            // A channel without an id falls back to its toString as the item key.
            items(
                count = channels.size,
                key = ChannelItemsKey({ it.channelId ?: it.toString() }, channels),
                contentType = ChannelItemsContentType(ChannelItemsDefaultContentType, channels),
            ) { index -> with(ChannelItemContent(channels, vm)) { Content(index) } }
        }
    }
}

@Composable
internal fun ChannelRow(vm: AppViewModel, channel: BbsChannel) {
    val name = channel.localizedName()
    // A channel without an id is still listed but does nothing when tapped.
    Card(Modifier.fillMaxWidth().clickable { channel.channelId?.let { vm.navigate(AppRoute.BbsChannel(it, name)) } }) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Filled.Forum, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Column {
                Text(name, style = MaterialTheme.typography.titleSmall)
                // A missing topic count shows as 0, and the last-post part is left out when there
                // is no date.
                Text(
                    "トピック ${channel.topicCount ?: 0}件" +
                        (channel.lastPostedOn?.let { " · 最終投稿 ${formatNotifiedOn(it)}" } ?: ""),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * A RowScope composable lambda held once at top level, containing only the create-topic label.
 */
internal val channelCreateLabel: @Composable RowScope.() -> Unit = { Text("新しいトピックを作成") }

/** A channel's topics, pinned ones first; new topics arrive live while the screen is shown. */
@Composable
fun BbsChannelScreen(vm: AppViewModel, route: AppRoute.BbsChannel) {
    // Controls the create dialog; remembered without a key, so it survives recomposition but not
    // leaving the screen.
    val showCreate = remember { mutableStateOf(false) }
    // Reloads whenever the route's channel changes.
    LaunchedEffect(route.channelId) { vm.loadChannelTopics(route.channelId) }
    // Starts the live subscription for this channel; the returned ChannelTopicsDisposable is the
    // result Compose disposes when the channel changes or the screen leaves composition.
    DisposableEffect(route.channelId) {
        vm.startChannelTopicsSubscription(route.channelId)
        ChannelTopicsDisposable(vm)
    }
    // The view model's topic list is shared, so it is filtered to this channel; sortedWith is
    // stable, so topics that tie under the comparator keep their loaded order.
    val topics = vm.bbsTopics.filter { it.channelId == route.channelId }.sortedWith(PinTopFirstComparator())
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .pullToRefresh(vm.bbsTopicsBusy) { vm.loadChannelTopics(route.channelId) },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { with(ChannelLabelItem(route)) { Content() } }
        item { with(ChannelTitleItem(route)) { Content() } }
        item {
            // The hint depends only on being signed in, not on whether any topics exist.
            val hint = if (vm.username != null) "新しいトピックは自動で一覧に表示されます。" else "ログインするとトピックを作成できます。"
            with(ChannelHintItem(hint)) { Content() }
        }
        item { with(ChannelCreateItem(vm, showCreate)) { Content() } }
        vm.bbsTopicsError?.let { item { with(ChannelErrorItem(it)) { Content() } } }
        if (vm.bbsTopicsBusy) item { LoadingRow("読み込み中…") }
        // The empty notice waits for loading to end, so it does not flash during a load.
        if (!vm.bbsTopicsBusy && topics.isEmpty()) item { Text("まだトピックはありません。") }
        // Topics are keyed by owner and id together, with null parts rendered as the text null.
        items(
            count = topics.size,
            key = TopicItemsKey({ "${it.ownername}/${it.topicId}" }, topics),
            contentType = TopicItemsContentType(TopicItemsDefaultContentType, topics),
        ) { index -> with(TopicItemContent(topics, vm, route)) { Content(index) } }
    }
    // Drawn outside the LazyColumn, as a dialog over the list.
    if (showCreate.value) CreateTopicDialog(vm, route, showCreate)
}

@Composable
internal fun TopicRow(vm: AppViewModel, channelId: String, topic: BbsTopic) {
    // A null owner, id or title becomes an empty string in the route rather than blocking
    // navigation.
    val open = { vm.navigate(AppRoute.BbsTopic(channelId, topic.ownername.orEmpty(), topic.topicId.orEmpty(), topic.topic.orEmpty())) }
    AppCard(onClick = open) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            if (topic.pinTop == true) {
                Icon(Icons.Filled.PushPin, contentDescription = "ピン留め", Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
            }
            Text(topic.topic.orEmpty(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        }
        // A set closedOn appends 終了 to the counts line.
        Text(
            "投稿 ${topic.postCount ?: 0}件" +
                (topic.lastPostedOn?.let { " · 最終投稿 ${formatNotifiedOn(it)}" } ?: "") +
                (if (topic.closedOn != null) " · 終了" else ""),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Title and first post of a new topic; closes once the topic is created. */
@Composable
private fun CreateTopicDialog(vm: AppViewModel, route: AppRoute.BbsChannel, showCreate: MutableState<Boolean>) {
    // Title and body live in the dialog's own composition, so they start empty each time it opens.
    var title by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    // Confirm sends the trimmed text and stays disabled while either field is blank or a send is
    // running; the callback handed to createBbsTopic is what closes the dialog.
    AlertDialog(
        onDismissRequest = { showCreate.value = false },
        title = { Text("新しいトピック") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("タイトル") }, singleLine = true)
                OutlinedTextField(content, { content = it }, Modifier.fillMaxWidth(), label = { Text("本文") }, minLines = 3)
                // Shows the topic list's shared error, so a failed create is reported inside the
                // dialog.
                vm.bbsTopicsError?.let { ErrorText(it) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { vm.createBbsTopic(route.channelId, title.trim(), content.trim()) { showCreate.value = false } },
                enabled = title.isNotBlank() && content.isNotBlank() && !vm.bbsSending,
            ) { Text("作成") }
        },
        dismissButton = { TextButton({ showCreate.value = false }) { Text("キャンセル") } },
    )
}
