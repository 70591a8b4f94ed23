/*
 * Turns a per-channel content type function into a per-index one by looking the channel up in
 * items.
 */
package com.obrolix.app.ui

import com.obrolix.app.data.model.BbsChannel

internal class ChannelItemsContentType(
    private val contentType: (BbsChannel) -> Any?,
    private val items: List<BbsChannel>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
