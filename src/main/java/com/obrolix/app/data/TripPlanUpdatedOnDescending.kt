/*
 * Sorts overviews by the updatedOn string, largest first; a null updatedOn compares as empty and
 * so lands last.
 */
package com.obrolix.app.data

import com.obrolix.app.data.model.TripPlanOverview

class TripPlanUpdatedOnDescending : Comparator<TripPlanOverview> {
    override fun compare(a: TripPlanOverview, b: TripPlanOverview): Int =
        compareValues(b.updatedOn ?: "", a.updatedOn ?: "")
}
