/*
 * Turns an index into a key by passing both the index and the route at that position to key.
 */
package com.obrolix.app.ui

import com.obrolix.app.data.model.RouteModel

class TripDetailIndexedItemKey(
    private val key: (Int, RouteModel) -> Any,
    private val items: List<RouteModel>,
) : (Int) -> Any {

    override fun invoke(
        index: Int,
    ): Any = key(index, items[index])
}
