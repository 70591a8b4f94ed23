package com.obrolix.app.data.model

// 删除行程计划的结果
data class DeleteTripPlanData(
    val deleteTripPlan: TripPlan? = null
)
