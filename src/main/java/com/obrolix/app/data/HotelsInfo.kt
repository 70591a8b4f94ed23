/*
 * Groups one result page of hotels with its total record and page counts.
 */
package com.obrolix.app.data

data class HotelsInfo(
    val recordCount: Int,
    val pageCount: Int,
    val page: Int,
    val hotels: List<HotelInfo>
)
