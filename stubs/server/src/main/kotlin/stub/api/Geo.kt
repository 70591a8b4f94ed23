// Stand-in for the geocoding behind searchLocation/searchGeoCodes, for Rakuten Travel's
// SimpleHotelSearch/20170426 and for the photo recognition service: all answered from the
// gazetteer (places.json) and the hotel list (hotels.json) by name and distance.
package stub.api

import com.google.gson.GsonBuilder
import graphql.schema.DataFetchingEnvironment
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal object Geo {
    /** Places farther than this from the given coordinates are not taken for them. */
    private const val NEAR_KM = 3.0
    private const val HOTELS_PER_PAGE = 30
    /** Leaves out absent fields, as the hotel client reads each field that is there as a value. */
    private val plain = GsonBuilder().disableHtmlEscaping().create()

    fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = Math::toRadians
        val a = sin(r(lat2 - lat1) / 2).pow(2) + cos(r(lat1)) * cos(r(lat2)) * sin(r(lng2 - lng1) / 2).pow(2)
        return 6371.0 * 2 * asin(sqrt(a))
    }

    private fun Rec.lat() = (this["latitude"] as Number).toDouble()
    private fun Rec.lng() = (this["longitude"] as Number).toDouble()

    private fun nearest(lat: Double, lng: Double): Pair<Rec, Double>? =
        Store.places.map { it to km(lat, lng, it.lat(), it.lng()) }.minByOrNull { it.second }?.takeIf { it.second <= NEAR_KM }

    private fun byName(text: String?): Rec? {
        val q = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return Store.places.firstOrNull { it["name"] == q }
            ?: Store.places.firstOrNull { (it["name"] as String).contains(q) || q.contains(it["name"] as String) }
            ?: Store.places.firstOrNull { (it["address"] as String).startsWith(q) || q.startsWith(it["address"] as String) }
            ?: Store.places.firstOrNull { Plans.inPrefecture(it["address"] as String, q) }
            ?: Plans.prefectureOf(q)?.let { area -> Store.places.firstOrNull { Plans.prefectureOf(it["address"]) == area } }
    }

    fun searchLocation(env: DataFetchingEnvironment): Rec? =
        byName(env.str("location"))?.let { linkedMapOf("latitude" to it["latitude"], "longitude" to it["longitude"]) }

    /** The first of the geocodes that names a gazetteer place, or lies near one. */
    fun searchGeoCodes(env: DataFetchingEnvironment): Rec? {
        val place = Store.list(env.arg("geocodes")).firstNotNullOfOrNull { code ->
            val lat = code["latitude"] as? Double
            val lng = code["longitude"] as? Double
            (byName(code["name"] as? String) ?: byName(code["address"] as? String))
                ?.takeIf { lat == null || lng == null || km(lat, lng, it.lat(), it.lng()) <= NEAR_KM }
                ?: if (lat != null && lng != null) nearest(lat, lng)?.first else null
        } ?: return null
        return linkedMapOf("name" to place["name"], "address" to place["address"], "hourOpen" to place["hourOpen"],
            "hourClose" to place["hourClose"], "country" to place["country"], "url" to place["url"], "type" to place["spotType"],
            "location" to mapOf("latitude" to place["latitude"], "longitude" to place["longitude"]))
    }

    /**
     * SimpleHotelSearch: hotels within searchRadius km (default 1, at most 3) of latitude/longitude,
     * nearest first. datumType 1 gives WGS84 degrees; otherwise Tokyo datum in seconds, as the real API.
     */
    fun hotelSearch(query: Map<String, String>): Pair<Int, String> {
        val degrees = query["datumType"] == "1"
        val lat0 = query["latitude"]?.toDoubleOrNull()
        val lng0 = query["longitude"]?.toDoubleOrNull()
        if (lat0 == null || lng0 == null) {
            return 400 to plain.toJson(mapOf("error" to "wrong_parameter", "error_description" to "latitude and longitude are required"))
        }
        val (lat, lng) = if (degrees) lat0 to lng0 else tokyoToWgs(lat0 / 3600, lng0 / 3600)
        val radius = (query["searchRadius"]?.toDoubleOrNull() ?: 1.0).coerceIn(0.1, 3.0)
        val hits = (query["hits"]?.toIntOrNull() ?: HOTELS_PER_PAGE).coerceIn(1, HOTELS_PER_PAGE)
        val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val found = Store.hotels.map { it to km(lat, lng, it.lat(), it.lng()) }.filter { it.second <= radius }.sortedBy { it.second }
        val shown = found.drop((page - 1) * hits).take(hits)
        val hotels = shown.map { (hotel, _) ->
            val (hLat, hLng) = if (degrees) hotel.lat() to hotel.lng() else wgsToTokyo(hotel.lat(), hotel.lng()).let { it.first * 3600 to it.second * 3600 }
            val info = LinkedHashMap(hotel)
            info["hotelInformationUrl"] = "https://localhost/hotels/${hotel["hotelNo"]}"
            info["reviewUrl"] = "https://localhost/hotels/${hotel["hotelNo"]}/reviews"
            info["latitude"] = hLat
            info["longitude"] = hLng
            mapOf("hotel" to listOf(mapOf("hotelBasicInfo" to info)))
        }
        val paging = mapOf("recordCount" to found.size, "pageCount" to ceil(found.size / hits.toDouble()).toInt(), "page" to page,
            "first" to if (shown.isEmpty()) 0 else (page - 1) * hits + 1, "last" to (page - 1) * hits + shown.size)
        return 200 to plain.toJson(mapOf("pagingInfo" to paging, "hotels" to hotels))
    }

    // The approximate conversion between the Tokyo datum and WGS84 used for Japan.
    private fun tokyoToWgs(lat: Double, lng: Double) =
        (lat - lat * 0.00010695 + lng * 0.000017464 + 0.0046017) to (lng - lat * 0.000046038 - lng * 0.000083043 + 0.010040)

    private fun wgsToTokyo(lat: Double, lng: Double) =
        (lat + lat * 0.00010696 - lng * 0.000017467 - 0.0046020) to (lng + lat * 0.000046047 + lng * 0.000083049 - 0.010041)

    /**
     * Stand-in for the photo recognition: the images are not looked at; the place is the gazetteer
     * place nearest to where the photos were taken, with a confidence falling off with distance.
     */
    fun recognize(body: String): Pair<Int, String> {
        val request = Store.rec(Store.gson.fromJson(body, Map::class.java))
        val lat = (request["latitude"] as? Number)?.toDouble()
        val lng = (request["longitude"] as? Number)?.toDouble()
        val images = (request["images"] as? List<*>)?.size ?: 0
        val (place, distance) = (if (lat != null && lng != null) nearest(lat, lng) else null)
            ?: return 404 to Store.gson.toJson(mapOf("error" to "No known place within $NEAR_KM km of the photos' location"))
        return 200 to Store.gson.toJson(linkedMapOf(
            "name" to place["name"], "address" to place["address"], "country" to place["country"],
            "spotType" to place["spotType"], "latitude" to place["latitude"], "longitude" to place["longitude"],
            "note" to "${place["note"] ?: ""}（写真${images}枚と撮影地点からの推定・スタンドイン）",
            "confidence" to Math.round((1 - distance / NEAR_KM) * 100) / 100.0,
        ))
    }
}
