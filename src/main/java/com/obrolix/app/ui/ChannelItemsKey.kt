/*
 * Maps an index to the key of the channel at that position in items.
 */
package com.obrolix.app.ui

import com.obrolix.app.data.model.BbsChannel

internal class ChannelItemsKey(
    private val key: (BbsChannel) -> Any,
    private val items: List<BbsChannel>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
