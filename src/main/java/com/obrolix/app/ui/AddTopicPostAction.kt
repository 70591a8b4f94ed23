/*
 * Appends a post to the model's post list, skipping posts marked deleted and any whose postId is
 * already present.
 */
package com.obrolix.app.ui

import com.obrolix.app.data.model.BbsPost

class AddTopicPostAction(
    private val post: BbsPost,
    private val model: AppViewModel,
) {
    fun execute() {
        if (post.deleted == true) return
        if (model.bbsPosts.any { it.postId == post.postId }) return
        model.bbsPosts = model.bbsPosts + post
    }
}
