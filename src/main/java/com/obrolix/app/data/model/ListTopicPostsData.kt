/*
 * Holds an optional list of BbsPost values, null by default.
 */
package com.obrolix.app.data.model

data class ListTopicPostsData(
    val listTopicPosts: List<BbsPost>? = null
)
