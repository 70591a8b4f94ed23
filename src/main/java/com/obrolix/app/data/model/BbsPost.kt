/*
 * Holds one Bbs post; every field is nullable and defaults to null, and topicId and replyPostId
 * link to other items only by ID strings.
 */
package com.obrolix.app.data.model

data class BbsPost(
    val username: String? = null,
    val displayName: String? = null,
    val profileId: String? = null,
    val postId: String? = null,
    val topicId: String? = null,
    val content: String? = null,
    val replyPostId: String? = null,
    val deleted: Boolean? = null,
    val createdOn: String? = null,
    val updatedOn: String? = null
)
