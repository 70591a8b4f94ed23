/*
 * Maps a list index to a content type by applying contentType to the post there.
 */
package com.obrolix.app.ui

import com.obrolix.app.data.model.BbsPost

class TripDetailItemContentType(
    private val contentType: (BbsPost) -> Any?,
    private val items: List<BbsPost>,
) : (Int) -> Any? {

    override fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}
