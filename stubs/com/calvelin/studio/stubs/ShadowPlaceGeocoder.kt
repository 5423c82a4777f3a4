// Stand-in for the device's geocoding service, a server that can't be had here: a Robolectric shadow of
// Geocoder.getFromLocationName(name, max) that looks the name up in a small table of Brazilian places.
// Registered for every Robolectric run in src/test/resources/robolectric.properties.
package com.calvelin.studio.stubs

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.text.Normalizer
import java.util.Locale

@Implements(Geocoder::class)
class ShadowPlaceGeocoder {
    private class Place(val locality: String, val state: String, val latitude: Double, val longitude: Double)

    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> {
        val query = fold(locationName)
        /**
         * Matches only this table and never throws IOException. The platform Geocoder asks a
         * remote service and can throw IOException.
         */
        return PLACES.filter { fold(it.locality).let { name -> name.contains(query) || query.contains(name) } }
            .take(maxResults)
            .map {
                Address(Locale("pt", "BR")).apply {
                    locality = it.locality
                    adminArea = it.state
                    countryName = "Brasil"
                    latitude = it.latitude
                    longitude = it.longitude
                }
            }
    }

    private fun fold(text: String) =
        Normalizer.normalize(text.trim().lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")

    private companion object {
        val PLACES = listOf(
            Place("São Paulo", "São Paulo", -23.5505, -46.6333),
            Place("Rio de Janeiro", "Rio de Janeiro", -22.9068, -43.1729),
            Place("Curitiba", "Paraná", -25.4284, -49.2733),
            Place("Salvador", "Bahia", -12.9777, -38.5016),
            Place("Recife", "Pernambuco", -8.0476, -34.8770),
            Place("Brasília", "Distrito Federal", -15.7939, -47.8828)
        )
    }
}
