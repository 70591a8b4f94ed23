package com.obrolix.app.data.model

// 地址解析结果（对应 GeoCode）
data class GeoCodeResult(
    val name: String? = null,
    val address: String? = null,
    val hourOpen: String? = null,
    val hourClose: String? = null,
    val country: String? = null,
    val url: String? = null,
    val type: String? = null,
    val location: GeoLocation? = null  // 经纬度
)
