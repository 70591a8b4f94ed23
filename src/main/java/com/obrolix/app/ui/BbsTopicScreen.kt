/*
 * Shows one topic's posts with paging, a menu on each post, and an input bar for new posts,
 * replies and edits. BbsTopicScreen owns the per-route state holders and passes them through
 * BbsTopicListContent to buildBbsLazyList. That function renders the header, the loading and error
 * rows, the page button and the posts. Reply and edit choices made from a post's menu land in
 * BbsListState, which TopicPostInput reads to decide what the next send does. Load failures stay
 * local in errorState, while the outcomes of sends appear through vm.bbsMessage.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obrolix.app.data.model.BbsPost
import kotlinx.coroutines.launch

/** How many posts one page of the topic shows; older pages open on demand. */
internal const val BBS_PAGE_SIZE = 30

/** The topic screen's reply and edit state, handed to every post of the list. */
class BbsListState(
    val replyTo: MutableState<BbsPost?> = mutableStateOf(null),
    val reply: MutableState<String> = mutableStateOf(""),
    val editing: MutableState<BbsPost?> = mutableStateOf(null),
    val editText: MutableState<String> = mutableStateOf(""),
)

/** A topic's posts, oldest first; new posts arrive live while the screen is shown. */
@Composable
fun BbsTopicScreen(vm: AppViewModel, route: AppRoute.BbsTopic) {
    /**
     * Each holder is keyed on the route, so opening another topic starts fresh: page 1, loading,
     * no error, and no reply or edit.
     */
    val listState = remember(route) { mutableStateOf(BbsListState()) }
    val loadingState = remember(route) { mutableStateOf(true) }
    val errorState = remember(route) { mutableStateOf<String?>(null) }
    val refreshState = remember(route) { mutableStateOf(false) }
    val pageState = remember(route) { mutableStateOf(1) }
    val scope = rememberCoroutineScope()
    /**
     * Turns a failed load into the error text and a successful one into null, so a later retry
     * clears an old error.
     */
    val load: suspend () -> Unit = {
        errorState.value = try {
            vm.loadTopicPosts(route)
            null
        } catch (e: Exception) {
            e.message ?: "投稿の読み込みに失敗しました"
        }
    }
    /**
     * Clears any message left from another topic before the first load; loadingState goes false
     * even after a failure, because load catches it.
     */
    LaunchedEffect(route) {
        vm.bbsMessage = null
        load()
        loadingState.value = false
    }
    /**
     * Keyed on the topic id alone, so the subscription restarts only when the topic changes;
     * DisposeTopicPostsEffect is the result Compose disposes.
     */
    DisposableEffect(route.topicId) {
        vm.startTopicPostsSubscription(route.topicId)
        DisposeTopicPostsEffect(vm)
    }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .pullToRefresh(refreshState.value) {
                    // The refresh runs in the screen's scope; while refreshState is true,
                    // buildBbsLazyList hides the loading row so only the pull indicator shows.
                    scope.launch {
                        refreshState.value = true
                        load()
                        refreshState.value = false
                    }
                },
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = BbsTopicListContent(vm, route, listState, loadingState, errorState, refreshState, pageState),
        )
        // Outcomes of reply, edit, delete and report show beside the input, wherever the list stands.
        vm.bbsMessage?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.primary) }
        // Sits below the weighted list, so it stays on screen while the list scrolls.
        TopicPostInput(vm, route, listState.value)
    }
}

/**
 * Runs again on each build of the list and reads the holders' values here, so changing any of them
 * rebuilds the list.
 */
internal fun LazyListScope.buildBbsLazyList(
    vm: AppViewModel,
    topic: AppRoute.BbsTopic,
    listState: MutableState<BbsListState>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    refreshState: MutableState<Boolean>,
    pageState: MutableState<Int>,
) {
    item {
        Text("掲示板 › ${topic.topicTitle}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
    item { SectionTitle(topic.topicTitle) }
    if (loadingState.value && !refreshState.value) item { LoadingRow("読み込み中…") }
    errorState.value?.let { item { ErrorText(it) } }
    // Posts without a topic id pass the filter along with this topic's posts.
    val posts = vm.bbsPosts.filter { it.topicId == null || it.topicId == topic.topicId }
    // The newest pages show; older ones open on demand.
    val shown = posts.takeLast(pageState.value * BBS_PAGE_SIZE)
    // With 75 posts, page 1 shows the last 30 and the button, and page 2 shows 60. Page 3 asks for
    // 90, so takeLast returns all 75 and the button disappears.
    if (shown.size < posts.size) {
        item { TextButton({ pageState.value += 1 }) { Text("以前の投稿を表示") } }
    }
    // Checks all posts, not just the shown page, and waits for the first load to finish.
    if (!loadingState.value && posts.isEmpty()) item { Text("まだ投稿はありません。") }
    val state = listState.value
    // Posts lacking an id fall back to an index-based key, which shifts when an older page opens.
    items(count = shown.size, key = { shown[it].postId ?: "post-$it" }) { index ->
        TopicPostItem(shown, vm, topic, state.replyTo, state.reply, state.editing, state.editText)(this, index)
    }
}

/**
 * Starting a reply empties the reply draft; an edit already in progress stays set and keeps
 * priority in TopicPostInput.
 */
internal fun replyAction(post: BbsPost, replyTo: MutableState<BbsPost?>, reply: MutableState<String>): () -> Unit = {
    replyTo.value = post
    reply.value = ""
}

/**
 * Prefills the edit field with the post's current text, or an empty string when it has none.
 */
internal fun editAction(post: BbsPost, editing: MutableState<BbsPost?>, editText: MutableState<String>): () -> Unit = {
    editing.value = post
    editText.value = post.content.orEmpty()
}

internal fun deleteAction(post: BbsPost, vm: AppViewModel, route: AppRoute.BbsTopic): () -> Unit = {
    vm.deleteBbsPost(route, post)
}

internal fun reportAction(post: BbsPost, vm: AppViewModel): () -> Unit = { vm.reportBbsPost(post) }

@Composable
internal fun PostCard(
    post: BbsPost,
    isMine: Boolean,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onReport: () -> Unit,
) {
    // Each card keeps its own menu open state.
    val menuExpanded = remember { mutableStateOf(false) }
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(displayText(post.displayName, post.username.orEmpty()), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                // A post counts as edited only when updatedOn is set and differs from createdOn.
                val edited = post.updatedOn != null && post.updatedOn != post.createdOn
                Text(
                    formatNotifiedOn(post.createdOn) + (if (edited) " (編集済み)" else "") +
                        (if (post.replyPostId != null) " · 返信" else ""),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Box {
                IconButton({ menuExpanded.value = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "投稿メニュー")
                }
                DropdownMenu(menuExpanded.value, { menuExpanded.value = false }) {
                    PostCardMenuContent(onReply, isMine, onEdit, onDelete, onReport, menuExpanded)(this)
                }
            }
        }
        MarkdownText(post.content)
    }
}

/** The new post, reply or edit being written; only signed-in users post. */
@Composable
private fun TopicPostInput(vm: AppViewModel, route: AppRoute.BbsTopic, state: BbsListState) {
    // Signed-out users get a notice in place of the input.
    if (vm.username == null) {
        Text("ログインすると投稿できます。", Modifier.padding(16.dp), style = MaterialTheme.typography.bodySmall)
        return
    }
    val editing = state.editing.value
    val replyTo = state.replyTo.value
    // When both an edit and a reply are set, editing wins: the field binds to editText and the
    // button saves.
    val text = if (editing != null) state.editText else state.reply
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (editing != null || replyTo != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (editing != null) "投稿を編集中" else "返信先: ${displayText(replyTo?.displayName, replyTo?.username.orEmpty())}",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium,
                )
                // Cancel leaves both modes but keeps the typed text in its draft.
                TextButton({ state.editing.value = null; state.replyTo.value = null }) { Text("キャンセル") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(text.value, { text.value = it }, Modifier.weight(1f), placeholder = { Text("投稿内容") })
            // Sends the trimmed text together with both the reply target and the edited post. The
            // callback passed to sendBbsPost clears the draft and both modes. The button stays off
            // while the text is blank or a send is running.
            Button(
                onClick = {
                    vm.sendBbsPost(route, text.value.trim(), replyTo, editing) {
                        text.value = ""
                        state.editing.value = null
                        state.replyTo.value = null
                    }
                },
                enabled = text.value.isNotBlank() && !vm.bbsSending,
            ) { Text(if (editing != null) "保存" else "送信") }
        }
    }
}
