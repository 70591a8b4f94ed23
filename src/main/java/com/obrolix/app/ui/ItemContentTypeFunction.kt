/*
 * Gives every route index a null content type; an out-of-range index throws.
 */
package com.obrolix.app.ui

import com.obrolix.app.data.model.RouteModel

class ItemContentTypeFunction(
    private val items: List<RouteModel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
