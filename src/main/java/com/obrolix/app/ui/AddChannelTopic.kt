/*
 * Prepends the topic only when no entry matches both ownername and topicId; bbsTopics is replaced
 * by a new list.
 */
package com.obrolix.app.ui

// 未登録の掲示板トピックなら先頭へ登録する
suspend fun AppViewModel.addChannelTopic(topic: com.obrolix.app.data.model.BbsTopic) {
    if (bbsTopics.none { it.ownername == topic.ownername && it.topicId == topic.topicId }) {
        bbsTopics = listOf(topic) + bbsTopics
    }
}
