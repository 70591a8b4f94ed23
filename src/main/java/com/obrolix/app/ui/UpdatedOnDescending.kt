/*
 * Sorts plans by the updatedOn string, descending; null counts as empty, so it sorts last.
 */
package com.obrolix.app.ui

import com.obrolix.app.data.model.TripPlanOverview

@JvmName("plansByUpdatedDesc")
fun List<TripPlanOverview>.sortedByUpdatedDesc(): List<TripPlanOverview> =
    sortedWith { a, b -> (b.updatedOn ?: "").compareTo(a.updatedOn ?: "") }
