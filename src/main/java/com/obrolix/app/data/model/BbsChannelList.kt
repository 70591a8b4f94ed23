/*
 * Pairs a nullable list of BbsChannel items with a nullable nextToken string.
 */
package com.obrolix.app.data.model

data class BbsChannelList(
    val items: List<BbsChannel>? = null,
    val nextToken: String? = null
)
