package com.obrolix.app.ui

import androidx.lifecycle.viewModelScope
import com.obrolix.app.data.ApiClient
import com.obrolix.app.data.GraphQLDocuments
import com.obrolix.app.data.model.BbsChannel
import com.obrolix.app.data.model.BbsPost
import com.obrolix.app.data.model.BbsTopic
import com.obrolix.app.data.model.OnCreateBbsPostData
import com.obrolix.app.data.model.OnCreateBbsTopicData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/** The parent id under which the board's top channels stand. */
internal const val BBS_ROOT_CHANNEL_ID = "root"

/** postBbs's topicModifyType for editing and for deleting a post. */
internal const val TOPIC_MODIFY_EDIT = 1
internal const val TOPIC_MODIFY_DELETE = 2

/** The user's language, in which channel names, notices and AI answers are asked for. */
internal fun userLanguage(): String = Locale.getDefault().language.ifBlank { "ja" }

/** The channel's name in the user's language, else Japanese, else the first one given. */
fun BbsChannel.localizedName(): String {
    val names = channelName.orEmpty().filter { !it.value.isNullOrBlank() }
    return (names.firstOrNull { it.language == userLanguage() }
        ?: names.firstOrNull { it.language == "ja" }
        ?: names.firstOrNull())?.value ?: channelId.orEmpty()
}

// Guests read the board through IAM, signed-in users through their user pool.
private fun AppViewModel.boardApi(): String =
    if (username != null) ApiClient.API_USER_POOLS else ApiClient.API_IAM

/** Loads the top channels, each with its child channels, in their given order. */
fun AppViewModel.loadBbsChannels() {
    viewModelScope.launch {
        bbsChannelsBusy = true
        bbsChannelsError = null
        try {
            bbsChannels = repo.getBbsChannelsByParent(BBS_ROOT_CHANNEL_ID)
                .sortedBy { it.order ?: Int.MAX_VALUE }
                .map { top ->
                    val children = top.channelId?.let { repo.getBbsChannelsByParent(it) }.orEmpty()
                    BbsTopChannel(top, children.sortedBy { it.order ?: Int.MAX_VALUE })
                }
        } catch (e: Exception) {
            bbsChannelsError = e.message ?: "掲示板の読み込みに失敗しました"
        } finally {
            bbsChannelsBusy = false
        }
    }
}

/**
 * Loads a channel's topics, newest first. Topics of this channel that arrived live meanwhile and
 * are not in the answer stay on top; those of other channels are dropped.
 */
fun AppViewModel.loadChannelTopics(channelId: String) {
    viewModelScope.launch {
        bbsTopicsBusy = true
        bbsTopicsError = null
        try {
            val loaded = repo.listChannelTopics(channelId = channelId, member = username != null)
                .sortedByDescending { it.lastPostedOn.orEmpty() }
            val arrived = bbsTopics.filter { t ->
                t.channelId == channelId && loaded.none { it.ownername == t.ownername && it.topicId == t.topicId }
            }
            bbsTopics = arrived + loaded
        } catch (e: Exception) {
            bbsTopicsError = e.message ?: "トピックの読み込みに失敗しました"
        } finally {
            bbsTopicsBusy = false
        }
    }
}

/** New topics of the channel arrive live until stopChannelTopicsSubscription. */
fun AppViewModel.startChannelTopicsSubscription(channelId: String) {
    stopChannelTopicsSubscription()
    channelTopicsOperation = ApiClient.subscribe(
        boardApi(),
        GraphQLDocuments.ON_CREATE_BBS_TOPIC,
        mapOf("channelId" to channelId),
        OnCreateBbsTopicData::class.java,
        { data -> data.onCreateBbsTopic?.let { viewModelScope.launch { addChannelTopic(it) } } },
    )
}

fun AppViewModel.stopChannelTopicsSubscription() {
    channelTopicsOperation?.cancel()
    channelTopicsOperation = null
}

/** Creates a topic with its first post; it goes on top of the list at once. */
fun AppViewModel.createBbsTopic(channelId: String, title: String, content: String, onDone: () -> Unit) {
    viewModelScope.launch {
        bbsSending = true
        bbsTopicsError = null
        try {
            val created = repo.postBbs(channelId = channelId, topic = title, content = content)
                ?: error("トピックの作成に失敗しました")
            addChannelTopic(
                BbsTopic(created.ownername ?: username, created.topicId, title, channelId, postCount = 1)
            )
            onDone()
        } catch (e: Exception) {
            bbsTopicsError = e.message ?: "トピックの作成に失敗しました"
        } finally {
            bbsSending = false
        }
    }
}

/**
 * Loads a topic's posts, oldest first, without deleted ones. Posts of this topic that arrived live
 * meanwhile and are not in the answer stay at the end; those of other topics are dropped.
 */
suspend fun AppViewModel.loadTopicPosts(route: AppRoute.BbsTopic) {
    val loaded = repo.listTopicPosts(route.ownername, route.topicId, member = username != null)
    val arrived = bbsPosts.filter { p -> p.topicId == route.topicId && loaded.none { it.postId == p.postId } }
    bbsPosts = loaded.filter { it.deleted != true } + arrived
}

/** New posts of the topic arrive live until stopTopicPostsSubscription. */
fun AppViewModel.startTopicPostsSubscription(topicId: String) {
    stopTopicPostsSubscription()
    topicPostsOperation = ApiClient.subscribe(
        boardApi(),
        GraphQLDocuments.ON_CREATE_BBS_POST,
        mapOf("topicId" to topicId),
        OnCreateBbsPostData::class.java,
        { data -> data.onCreateBbsPost?.let { viewModelScope.launch { AddTopicPostAction(it, this@startTopicPostsSubscription).execute() } } },
    )
}

fun AppViewModel.stopTopicPostsSubscription() {
    topicPostsOperation?.cancel()
    topicPostsOperation = null
}

/**
 * Posts to the topic (a reply when replyTo is given), or, with editing, replaces that post's
 * content; then reloads the posts. onDone runs only on success.
 */
fun AppViewModel.sendBbsPost(
    route: AppRoute.BbsTopic,
    content: String,
    replyTo: BbsPost?,
    editing: BbsPost?,
    onDone: () -> Unit,
) {
    viewModelScope.launch {
        bbsSending = true
        bbsMessage = null
        try {
            repo.postBbs(
                channelId = route.channelId,
                topicId = route.topicId,
                ownername = route.ownername,
                content = content,
                replyPostId = if (editing == null) replyTo?.postId else null,
                postId = editing?.postId,
                topicModifyType = if (editing != null) TOPIC_MODIFY_EDIT else null,
            ) ?: error("投稿に失敗しました")
            onDone()
            loadTopicPosts(route)
        } catch (e: Exception) {
            bbsMessage = e.message ?: "投稿に失敗しました"
        } finally {
            bbsSending = false
        }
    }
}

fun AppViewModel.deleteBbsPost(route: AppRoute.BbsTopic, post: BbsPost) {
    viewModelScope.launch {
        bbsMessage = null
        try {
            repo.postBbs(
                channelId = route.channelId,
                topicId = route.topicId,
                ownername = route.ownername,
                postId = post.postId,
                topicModifyType = TOPIC_MODIFY_DELETE,
            ) ?: error("削除に失敗しました")
            bbsPosts = bbsPosts.filter { it.postId != post.postId }
            loadTopicPosts(route)
        } catch (e: Exception) {
            bbsMessage = e.message ?: "削除に失敗しました"
        }
    }
}

fun AppViewModel.reportBbsPost(post: BbsPost) {
    viewModelScope.launch {
        bbsMessage = try {
            repo.reportInappropriate(post.username.orEmpty(), post.postId.orEmpty())
            "不適切な投稿として報告しました"
        } catch (e: Exception) {
            e.message ?: "報告に失敗しました"
        }
    }
}

// -------- AI chat --------

/** Starts a consultation: the question, then the AI's answer once it is written. */
fun AppViewModel.startAiChat(destination: String, purpose: String) {
    viewModelScope.launch {
        aiChatBusy = true
        aiChatError = null
        aiChatTopic = null
        aiChatMessages = listOf(ChatMessage(true, "行き先: $destination\n目的: $purpose"))
        try {
            val created = repo.newAIBbs(destination, purpose, userLanguage())
            val topicId = created?.topicId
            val postId = created?.postId
            if (topicId == null || postId == null) error("相談の作成に失敗しました")
            aiChatTopic = created
            // The answer is polled off the main thread.
            val answer = withContext(Dispatchers.IO) {
                repo.waitForNewThemeAnswer(created?.ownername ?: username.orEmpty(), topicId, postId)
            }
            aiChatMessages = aiChatMessages + ChatMessage(false, answer)
        } catch (e: Exception) {
            aiChatError = e.message ?: "AIへの相談に失敗しました"
        } finally {
            aiChatBusy = false
        }
    }
}

/** Asks a follow-up question in the consultation and adds the AI's answer to it. */
fun AppViewModel.askAiFollowUp(prompt: String) {
    val topic = aiChatTopic ?: return
    viewModelScope.launch {
        aiChatBusy = true
        aiChatError = null
        aiChatMessages = aiChatMessages + ChatMessage(true, prompt)
        try {
            val answer = withContext(Dispatchers.IO) {
                repo.askFollowUp(topic.channelId, topic.ownername ?: username.orEmpty(), topic.topicId.orEmpty(), prompt)
            }
            aiChatMessages = aiChatMessages + ChatMessage(false, answer)
        } catch (e: Exception) {
            aiChatError = e.message ?: "AIへの質問に失敗しました"
        } finally {
            aiChatBusy = false
        }
    }
}

fun AppViewModel.clearAiChat() {
    aiChatTopic = null
    aiChatMessages = emptyList()
    aiChatError = null
}
