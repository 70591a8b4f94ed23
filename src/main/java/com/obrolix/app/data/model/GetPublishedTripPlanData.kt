package com.obrolix.app.data.model

// 已发布的行程计划
data class GetPublishedTripPlanData(
    val getPublishedTripPlan: TripPlan? = null
)
