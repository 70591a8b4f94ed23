package com.obrolix.app.ui

/** 경로 후보 목록 [routes] 와 나라 [country]. */
internal data class QuickRoutes(
    val routes: List<Map<String, Any?>>,
    val country: String?,
)
