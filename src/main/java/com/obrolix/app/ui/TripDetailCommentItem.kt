package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obrolix.app.data.model.BbsPost

/**
 * Draws one comment row for the post at the given index of items.
 */
class TripDetailCommentItem(
    private val items: List<BbsPost>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        CommentRow(items[index])
    }
}
