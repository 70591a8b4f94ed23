/*
 * Wraps one optional PostBbsResult under newAIBbs, defaulting to null.
 */
package com.obrolix.app.data.model

data class NewAIBbsData(
    val newAIBbs: PostBbsResult? = null
)
