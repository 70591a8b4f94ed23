package com.obrolix.app.data

/** ホテル 1 件分の情報（name と link 以外は任意） */
data class HotelInfo(
    val name: String,
    val link: String,
    val image: String? = null,
    val score: Double? = null,
    val reviewLink: String? = null,
    val minCharge: String? = null,
    val address: String? = null,
    val nearestStation: String? = null
)
