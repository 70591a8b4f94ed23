/*
 * Wraps one optional BbsTopic under onCreateBbsTopic, defaulting to null.
 */
package com.obrolix.app.data.model

data class OnCreateBbsTopicData(
    val onCreateBbsTopic: BbsTopic? = null
)
