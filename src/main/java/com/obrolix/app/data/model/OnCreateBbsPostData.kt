/*
 * Wraps one optional BbsPost under onCreateBbsPost, defaulting to null.
 */
package com.obrolix.app.data.model

data class OnCreateBbsPostData(
    val onCreateBbsPost: BbsPost? = null
)
