/*
 * Maps an index to the key of the topic at that position in items.
 */
package com.obrolix.app.ui

import com.obrolix.app.data.model.BbsTopic

internal class TopicItemsKey(
    private val key: (BbsTopic) -> Any,
    private val items: List<BbsTopic>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
