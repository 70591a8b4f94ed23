/*
 * Holds one Bbs topic; every field is nullable and defaults to null, with counts as Int and pinTop
 * and ownerOnly as Booleans.
 */
package com.obrolix.app.data.model

data class BbsTopic(
    val ownername: String? = null,
    val topicId: String? = null,
    val topic: String? = null,
    val channelId: String? = null,
    val postCount: Int? = null,
    val lastPostedOn: String? = null,
    val closedOn: String? = null,
    val pinTop: Boolean? = null,
    val ownerOnly: Boolean? = null
)
