/*
 * Renders one row of a lazy list of forum posts by index and hands its menu actions to PostCard.
 * The reply and edit actions write into state objects held by the caller, while delete and report
 * go through the view model. Each action is remembered with its inputs as keys, so it is rebuilt
 * only when those inputs change.
 */
package com.obrolix.app.ui

import androidx.compose.runtime.Composable

internal class TopicPostItem(
    private val items: List<com.obrolix.app.data.model.BbsPost>,
    private val vm: AppViewModel,
    private val route: AppRoute.BbsTopic,
    private val replyTo: androidx.compose.runtime.MutableState<com.obrolix.app.data.model.BbsPost?>,
    private val reply: androidx.compose.runtime.MutableState<String>,
    private val editing: androidx.compose.runtime.MutableState<com.obrolix.app.data.model.BbsPost?>,
    private val editText: androidx.compose.runtime.MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val post = items[index]
        // A null username yields false, and a post counts as mine only when its username equals
        // the current one exactly.
        val isMine = vm.username?.let { post.username == it } ?: false
        val onReply = androidx.compose.runtime.remember(post) { replyAction(post, replyTo, reply) }
        val onEdit = androidx.compose.runtime.remember(post) { editAction(post, editing, editText) }
        // Delete also keys on route, so a change of topic rebuilds it even for the same post.
        val onDelete = androidx.compose.runtime.remember(post, vm, route) { deleteAction(post, vm, route) }
        val onReport = androidx.compose.runtime.remember(post, vm) { reportAction(post, vm) }
        PostCard(post, isMine, onReply, onEdit, onDelete, onReport)
    }
}
