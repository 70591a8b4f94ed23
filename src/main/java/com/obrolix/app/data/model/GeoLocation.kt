package com.obrolix.app.data.model

// 地址解析结果中的经纬度坐标（对应 GeoLocation）
data class GeoLocation(
    val latitude: Double? = null,
    val longitude: Double? = null
)
