/*
 * Wraps one optional PostBbsResult under postBbs, the same type NewAIBbsData holds.
 */
package com.obrolix.app.data.model

data class PostBbsData(
    val postBbs: PostBbsResult? = null
)
