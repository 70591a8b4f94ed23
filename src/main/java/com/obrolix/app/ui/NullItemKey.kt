/*
 * A key function that returns null for every item, whatever its value.
 */
package com.obrolix.app.ui

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
