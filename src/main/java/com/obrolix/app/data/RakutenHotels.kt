/*
 * Searches a hotel web API for hotels around a latitude/longitude and turns the JSON reply into a
 * HotelsInfo page. search builds the encoded query, sends a blocking GET on the IO dispatcher and
 * passes the body to parse. parse reads the paging numbers and flattens each nested hotel entry
 * into a HotelInfo. The connection is disconnected on every exit from search.
 */
package com.obrolix.app.data

import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * 楽天トラベル SimpleHotelSearch API（20170426）の最小クライアント。
 * 緯度経度＋半径でホテルを検索し、簡易レスポンス（responseType=small）を解析して返す。
 */
object RakutenHotels {

    private const val API_URL = "https://app.rakuten.co.jp/services/api/Travel/SimpleHotelSearch/20170426"
    private const val APP_ID = "YOUR_RAKUTEN_APP_ID"
    private const val AFF_ID = "YOUR_RAKUTEN_AFFILIATE_ID"

    /**
     * 指定座標から半径 [radius] 以内のホテルを取得。
     * 応答コードが 200 以外の時は空の HotelsInfo を返す。
     */
    suspend fun search(
        lat: Double,
        lng: Double,
        radius: String,
        page: Int = 1
    ): HotelsInfo = withContext(Dispatchers.IO) {
        // Only the values are URL-encoded as UTF-8. The fixed ASCII keys stay raw. The coordinates
        // go through Double.toString, so 35.68 becomes "35.68".
        val params = listOf(
            "applicationId" to APP_ID,
            "format" to "json",
            "affiliateId" to AFF_ID,
            "datumType" to "1",
            "latitude" to lat.toString(),
            "longitude" to lng.toString(),
            "sort" to "standard",
            "responseType" to "small",
            "searchRadius" to radius,
            "page" to page.toString()
        ).joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }

        val url = URL("$API_URL?$params")
        // Timeouts are in milliseconds: 15 s to connect and 20 s to read.
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 20_000
        }
        try {
            // Reading responseCode sends the request. Network errors are not caught here and reach
            // the caller. Only a completed non-200 reply yields the empty page, which still
            // carries the requested page number.
            if (conn.responseCode != 200) return@withContext HotelsInfo(0, 0, page, emptyList())
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            parse(body, page)
        } finally {
            conn.disconnect()
        }
    }

    private fun parse(body: String, fallbackPage: Int): HotelsInfo {
        // Throws if the body is not a JSON object.
        val root = JsonParser.parseString(body).asJsonObject
        val paging = root.getAsJsonObject("pagingInfo")
        // If pagingInfo is missing, both counts become 0 and page falls back to the requested one.
        val recordCount = paging?.get("recordCount")?.asInt ?: 0
        val pageCount = paging?.get("pageCount")?.asInt ?: 0
        val page = paging?.get("page")?.asInt ?: fallbackPage

        val list = mutableListOf<HotelInfo>()
        // Hotels are nested as hotels[i].hotel[j].hotelBasicInfo. Entries missing either level are
        // skipped instead of failing the whole parse.
        root.getAsJsonArray("hotels")?.forEach { wrapperEl ->
            val wrapper = wrapperEl.asJsonObject
            val hotelArr = wrapper.getAsJsonArray("hotel") ?: return@forEach
            hotelArr.forEach { hotelEl ->
                val basic = hotelEl.asJsonObject.getAsJsonObject("hotelBasicInfo") ?: return@forEach
                // minCharge uses Japanese digit grouping, so 12000 becomes "¥12,000". The address
                // joins address1 and address2 with no separator and is null when both are blank.
                list += HotelInfo(
                    name = basic.get("hotelName")?.asString ?: "",
                    link = basic.get("hotelInformationUrl")?.asString ?: "",
                    image = basic.get("hotelImageUrl")?.asString,
                    score = basic.get("reviewAverage")?.asDouble,
                    reviewLink = basic.get("reviewUrl")?.asString,
                    minCharge = basic.get("hotelMinCharge")?.let { "¥${String.format(Locale.JAPAN, "%,d", it.asInt)}" },
                    address = ((basic.get("address1")?.asString ?: "") + (basic.get("address2")?.asString ?: ""))
                        .let { if (it.isBlank()) null else it },
                    nearestStation = basic.get("nearestStation")?.asString
                )
            }
        }
        return HotelsInfo(recordCount, pageCount, page, list)
    }
}
