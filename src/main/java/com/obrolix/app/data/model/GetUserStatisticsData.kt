/*
 * Wraps a single optional UserStatistics value, which defaults to null when unset.
 */
package com.obrolix.app.data.model

data class GetUserStatisticsData(
    val getUserStatistics: UserStatistics? = null
)
