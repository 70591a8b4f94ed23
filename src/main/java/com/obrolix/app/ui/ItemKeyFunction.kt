package com.obrolix.app.ui

import com.obrolix.app.data.model.RouteModel

/**
 * Maps a list index to the item key produced by [key] for the route at that index.
 */
class ItemKeyFunction(
    private val key: (Int, RouteModel) -> Any,
    private val items: List<RouteModel>,
) : (Int) -> Any {
    /**
     * Index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
