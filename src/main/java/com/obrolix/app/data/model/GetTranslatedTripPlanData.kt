package com.obrolix.app.data.model

// 翻译后的行程计划
data class GetTranslatedTripPlanData(
    val getTranslatedTripPlan: TripPlan? = null
)
