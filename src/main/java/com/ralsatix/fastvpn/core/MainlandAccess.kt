/*
 * Decides whether the device counts as blocked, first from the default locale's country and the
 * time zone, then, only if those don't match, from an IP geolocation lookup run on the IO
 * dispatcher. A failed lookup gives false.
 */
package com.ralsatix.fastvpn.core

import java.io.IOException
import java.net.URL
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

object MainlandAccess {
    fun deviceIsMainland(): Boolean {
        val locale = Locale.getDefault()
        return locale.country.equals("", ignoreCase = true) ||
            TimeZone.getDefault().id == "Asia/Shanghai"
    }

    suspend fun isBlocked(): Boolean {
        // This local check returns early, so no network request is made when it already matches.
        if (deviceIsMainland()) return true
        return withContext(Dispatchers.IO) {
            val connection = URL("https://ipapi.co/json/").openConnection() as HttpsURLConnection
            connection.connectTimeout = 3500
            connection.readTimeout = 3500
            // Redirects are not followed, so a 3xx reply goes to the non-200 branch and returns
            // false.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            // Network or parse errors count as "not blocked"; anything else propagates.
            try {
                if (connection.responseCode != HttpsURLConnection.HTTP_OK) return@withContext false
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                    .optString("country_code")
                    .equals("", ignoreCase = true)
            } catch (e: IOException) {
                false
            } catch (e: JSONException) {
                false
            } finally {
                // Runs on every path, including the early return for a non-200 status.
                connection.disconnect()
            }
        }
    }
}
