/*
 * Six optional user counters; each defaults to null when not passed in, so a missing count stays
 * apart from zero.
 */
package com.obrolix.app.data.model

data class UserStatistics(
    val createdTripPlansCount: Int? = null,
    val stayedNightsCount: Int? = null,
    val likedTripPlansCount: Int? = null,
    val quotedTripPlansCount: Int? = null,
    val commentsCount: Int? = null,
    val gainedTotalPoints: Int? = null
)
