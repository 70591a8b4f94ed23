/*
 * Wraps an optional list of SpotCommentCount entries, which defaults to null when missing.
 */
package com.obrolix.app.data.model

data class ListCommentCountsData(
    val listCommentCounts: List<SpotCommentCount>? = null
)
