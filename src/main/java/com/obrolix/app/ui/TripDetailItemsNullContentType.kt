/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.obrolix.app.ui

object TripDetailItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
