/*
 * Wraps one nullable Boolean, addFirstPublishedOn, which defaults to null when absent.
 */
package com.obrolix.app.data.model

data class AddFirstPublishedOnData(
    val addFirstPublishedOn: Boolean? = null
)
