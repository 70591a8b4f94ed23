/*
 * Sorts photos ascending by effectiveDate.time; equal times keep their input order.
 */
package com.obrolix.app.ui

@JvmName("photosByEffectiveDateAsc")
internal fun List<QuickPhoto>.sortedByEffectiveDateAsc(): List<QuickPhoto> =
    sortedBy { it.effectiveDate.time }
