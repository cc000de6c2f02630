/*
 * Turns a free-text address into coordinates and reports the outcome to a callback as a LatLon, or
 * null, plus an optional error message. The public entry point tries the platform Geocoder first
 * on an IO context. When that gives nothing usable, it falls back to a Retrofit request to the
 * Nominatim search endpoint. Each network path builds its own Retrofit client per call, reads only
 * the first match, and reports problems through the handler instead of throwing, except when
 * building the client fails. The handler may run on the caller's thread, an IO thread, or
 * Retrofit's callback executor.
 */
package com.renvabex.tochki.util.geo

import com.renvabex.tochki.net.ServerAddress
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.renvabex.tochki.util.log.Logs
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

object RGeocoder {

    const val LOG_TAG = "RGeocoder"

    /**
     * A null result, or one whose latitude is exactly 0.0, sends the request on to Nominatim, and
     * Nominatim's outcome alone reaches the handler. Google's error text is dropped in that case,
     * and a true point on the equator also falls back.
     */
    fun getLatLonFromAddress(context: Context, address: String, handler: (LatLon?, String?) -> Unit) {
        // Fetch from Google Geocoder, fall back to OSM Nominatim
        getGoogleLatLonFromAddress(context, address) { found, err ->
            if (found != null && found.lat != 0.0) handler(found, err)
            else getOSMNominatimFromAddress(address, handler)
        }
    }

    /**
     * Declares a single GET on "search" with the address in the "q" query parameter, returning the
     * raw body so the callers can parse the JSON by hand.
     */
    interface RestSputnik {
        @GET("search")
        fun getLatLon(@Query("q") address: String): Call<ResponseBody>
    }

    interface RestOSMNominatim {
        /**
         * Besides the address, this sends the response language and format as query parameters;
         * the caller fixes them to "ru" and "json".
         */
        @GET("search")
        fun getLatLon(@Query("q") address: String, @Query("accept-language") language: String, @Query("format") format: String) : Call<ResponseBody>
    }

    /// Get coordinates from Sputnik.ru by address
    @Deprecated("See getOSMNominatimFromAddress()")
    private fun getSputnikLatLonFromAddress(address: String, handler: (LatLon?, String?) -> Unit) {

        // Any failure while building the client is logged and rethrown, so it reaches the caller
        // synchronously, before any request is sent.
        val restSputnik = try {
            val gson = GsonBuilder()
                    .setLenient()
                    .create()

            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl(ServerAddress.of("http://search.maps.sputnik.ru/"))
                    .build()

            retrofit.create<RestSputnik>(RestSputnik::class.java!!)

        } catch (e: Exception) {
            Log.e(LOG_TAG, e.toString(), e)
            throw e
        }

        // enqueue runs the request asynchronously; the handler is called later from one of the
        // callback methods below.
        restSputnik.getLatLon(address).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Only status 200 is parsed; every other code, including other 2xx codes, goes to
                // the error branch.
                if (response.code() == 200) {
                    val body: ResponseBody? = response.body()
                    // When the body is null, neither branch runs and no handler call is made.
                    if (body != null) {
                        try {
                            val jsonResult = JSONObject(body.string())
                            // The response must have a top-level "result" array; a missing key or
                            // a wrong type throws and is handled by the catch below.
                            val results = jsonResult["result"] as JSONArray
                            if (results.length() == 0) {
                                val err = "Sputnik returns empty list for address: \"$address\""
                                Logs.e(LOG_TAG, err)
                                // An empty list is reported with LatLon.empty and an error message
                                // together, not with null.
                                handler(LatLon.empty, err)
                            }  else {
                                val firstPlace = results[0] as JSONObject
                                val type = firstPlace["type"] as String
                                val fullMatch = firstPlace["full_match"] as Boolean
                                val position = firstPlace["position"] as JSONObject
                                // org.json stores whole numbers as Integer, so a coordinate such
                                // as 55 with no fraction fails this Double cast and is reported as
                                // a parse error.
                                val lat = position["lat"] as Double
                                val lon = position["lon"] as Double
                                Logs.i(LOG_TAG, "Sputnik returns: results=${results.length()} " +
                                        "position=$position, type=${type}, fullMatch=$fullMatch for address: $address")
                                handler(LatLon(lat, lon), null)
                            }
                        } catch (e: Throwable) {
                            val err = "Could not parse JSON: \"${body.string()}\""
                            Logs.e(LOG_TAG, err)
                            handler(null, err)
                        }
                    }
                } else {
                    val err = "Can't process response code: ${response.code()}"
                    Log.e(LOG_TAG, err)
                    handler(null, err)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                val err = "Failure Sputnik.getLatLon: " + t.message
                Log.e(LOG_TAG, err)
                handler(null, err)
            }
        })
    }

    private fun getGoogleLatLonFromAddress(context: Context, address: String, handler: (LatLon?, string: String?) -> Unit) {
        // This check runs on the caller's thread, so in this case the handler is called
        // synchronously, before the method returns.
        if (!Geocoder.isPresent()) {
            Logs.e(LOG_TAG, "No Google geocoder!")
            handler(null, "No Google geocoder!")
            return
        }
        // The coroutine starts on Main, but the whole body, handler calls included, runs inside
        // the IO context, so the handler runs off the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO)
            {
                try {
                    val geoCoder = Geocoder(context)
                    // may throw IO exception
                    val geoMatches: List<Address>? = geoCoder.getFromLocationName(address, 1)
                    Log.i(LOG_TAG, "Fetch address list: ${geoMatches}")
                    if (geoMatches == null) {
                        handler(null, "Google geocoder response: geoMatches is null!")
                    } else if (geoMatches.isEmpty()) {
                        handler(LatLon.empty, null)
                    } else {
                        val first = geoMatches[0]
                        Logs.i(LOG_TAG, "Google geocoder returns: lat=${first.latitude} lon=${first.longitude} for address: $address")
                        handler(LatLon.round6(first.latitude, first.longitude), null)
                    }
                } catch (e: IOException) {
                    Logs.e(LOG_TAG, "Failed Fetched Address List!")
                    Logs.e(LOG_TAG, e.toString())
                    handler(null, e.toString())
                }
            }
        }
    }

    internal fun getOSMNominatimFromAddress(address: String, handler: (LatLon?, String?) -> Unit) {

        val restNominatim = try {
            val gson: Gson = GsonBuilder()
                    .setLenient()
                    .create()
            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl(ServerAddress.of("https://nominatim.openstreetmap.org/"))
                    .build()
            retrofit.create<RestOSMNominatim>(RestOSMNominatim::class.java!!)

        } catch (e: Exception) {
            Log.e(LOG_TAG, e.toString(), e)
            Logs.e(LOG_TAG, e.toString())
            throw e
        }

        // With format "json", Nominatim answers with a top-level JSON array of places, which the
        // parser below expects.
        restNominatim.getLatLon(address, "ru", "json").enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.code() == 200) {
                    val body = response.body()
                    if (body != null) {
                        // The body is read once, before the try block, so the catch block can
                        // still put the raw text into its error message.
                        val jsonString = body.string()
                        try {
                            // Results:
                            val jsonResponse = JSONArray(jsonString)
                            if (jsonResponse.length() == 0) {
                                Logs.e(LOG_TAG, "OSMRapid returns empty list for address: \"$address\"")
                                handler(LatLon.empty, null)
                                // This return leaves only onResponse; the handler has already been
                                // called with LatLon.empty and no error.
                                return
                            }
                            val firstPlace = jsonResponse[0] as JSONObject
                            val type = firstPlace["type"] as String
                            // All of these fields are read even though only lat and lon are
                            // returned; if any field is missing or has another type, the whole
                            // response counts as a parse error.
                            val osm_importance = firstPlace["importance"] as Double
                            val osm_type = firstPlace["osm_type"] as String
                            val objClass = firstPlace["class"] as String
                            val displayObj = firstPlace["display_name"] as String
                            val latStr = firstPlace["lat"] as String
                            val lonStr = firstPlace["lon"] as String
                            // Nominatim sends coordinates as strings, so they are parsed here; for
                            // example "55.7558" becomes 55.7558 before LatLon.round6 is applied.
                            val lat = latStr.toDouble()
                            val lon = lonStr.toDouble()
                            Logs.i(LOG_TAG, "OSMRapid returns: results=${jsonResponse.length()} importance=$osm_importance, objClass=$objClass, osmType=$osm_type, type=${type}, for address: $address, DisplayName: $displayObj")
                            handler(LatLon.round6(lat, lon), null)
                        } catch (e: Throwable) {
                            val err = "Could not parse JSON: \"$jsonString\""
                            Logs.e(LOG_TAG, err)
                            handler(null, err)
                        }
                    }
                } else {
                    val err = "Can't process response code: ${response.code()}"
                    Logs.e(LOG_TAG, err)
                    handler(null, err)
                }
            }

            // Called for transport failures such as no connection or a timeout, where there is no
            // HTTP response; only the exception message reaches the handler.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                val err = "Failure OSM.getLatLon: " + t.message
                Logs.e(LOG_TAG, err)
                handler(null, err)
            }
        })
    }
}
