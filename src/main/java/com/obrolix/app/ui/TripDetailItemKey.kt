/*
 * Maps a list index to a key by applying key to the post at it.
 */
package com.obrolix.app.ui

import com.obrolix.app.data.model.BbsPost

class TripDetailItemKey(
    private val key: (BbsPost) -> Any,
    private val items: List<BbsPost>,
) : (Int) -> Any {

    override fun invoke(
        index: Int,
    ): Any = key(items[index])
}
