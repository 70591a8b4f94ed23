package com.obrolix.app.ui

/** 경로 한 건([route])과 나라([country]). */
internal data class QuickRouteResult(
    val route: Map<String, Any?>,
    val country: String?,
)
