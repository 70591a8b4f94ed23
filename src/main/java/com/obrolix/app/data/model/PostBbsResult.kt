/*
 * Carries four nullable strings, channelId, ownername, topicId and postId, each defaulting to
 * null.
 */
package com.obrolix.app.data.model

data class PostBbsResult(
    val channelId: String? = null,
    val ownername: String? = null,
    val topicId: String? = null,
    val postId: String? = null
)
