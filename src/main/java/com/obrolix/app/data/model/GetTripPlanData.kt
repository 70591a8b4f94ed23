package com.obrolix.app.data.model

// 行程计划
data class GetTripPlanData(
    val getTripPlan: TripPlan? = null
)
