/*
 * Wraps an optional list of BbsTopic items; null by default, distinct from empty.
 */
package com.obrolix.app.data.model

data class ListChannelTopicsData(
    val listChannelTopics: List<BbsTopic>? = null
)
