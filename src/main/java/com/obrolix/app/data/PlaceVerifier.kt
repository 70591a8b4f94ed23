package com.obrolix.app.data

/**
 * Checks a recognised place against the API's geocoder (searchGeoCodes) and returns what it
 * found there, or null when it knows no such place.
 */
object PlaceVerifier {

    private val repo = AiChatRepository()

    suspend fun verify(place: RecognizedPlace): VerifiedPlace? {
        val found = repo.searchGeoCodes(
            tripPlanID = "",
            geocodes = listOf(
                mapOf(
                    "name" to place.name,
                    "address" to place.address,
                    "latitude" to place.latitude,
                    "longitude" to place.longitude,
                )
            ),
        ) ?: return null
        if (found.name.isNullOrBlank()) return null
        return VerifiedPlace(found.name, found.address, found.country, "searchGeoCodes")
    }
}
