package com.obrolix.app.ui

import com.obrolix.app.data.model.RouteModel

class TripDetailIndexedItemContentType(
    private val items: List<RouteModel>,
) : (Int) -> Any? {

    // Reads the item at the index, then reports no content type
    override fun invoke(
        index: Int,
    ): Any? {
        // An out-of-range index still throws, even though the result is discarded.
        items[index]
        return null
    }
}
