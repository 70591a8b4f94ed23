/*
 * Sorts pinned topics ahead of unpinned ones, treating a null pinTop as unpinned.
 */
package com.obrolix.app.ui

import com.obrolix.app.data.model.BbsTopic

internal class PinTopFirstComparator : Comparator<BbsTopic> {
    override fun compare(a: BbsTopic, b: BbsTopic): Int =
        compareValues(b.pinTop == true, a.pinTop == true)
}
