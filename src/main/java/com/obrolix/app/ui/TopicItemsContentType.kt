/*
 * Maps an index to the content type of the topic at that position.
 */
package com.obrolix.app.ui

import com.obrolix.app.data.model.BbsTopic

internal class TopicItemsContentType(
    private val contentType: (BbsTopic) -> Any?,
    private val items: List<BbsTopic>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
