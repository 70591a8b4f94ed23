/*
 * Holds one Bbs channel; every field is nullable and defaults to null, and channelName is a list
 * of MultiLang entries rather than a single string.
 */
package com.obrolix.app.data.model

data class BbsChannel(
    val channelId: String? = null,
    val channelName: List<MultiLang>? = null,
    val parentChannelId: String? = null,
    val order: Int? = null,
    val createdOn: String? = null,
    val deletedOn: String? = null,
    val topicCount: Int? = null,
    val lastPostedOn: String? = null
)
