package com.obrolix.app.ui

import kotlin.jvm.internal.Lambda

// Maps an item index to the content type of the item at that position.
class HomeScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The index must lie within items, otherwise the lookup throws.
        return contentType(items[i])
    }
}
