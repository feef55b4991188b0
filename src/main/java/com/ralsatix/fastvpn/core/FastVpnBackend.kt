/*
 * Fetches a node list over HTTPS and keeps only VLESS outbounds with Reality enabled. It answers
 * two queries on that list: which country codes have nodes, and the lowest-latency outbound for
 * one country. Each public call runs on the IO dispatcher and downloads the list again, so nothing
 * is cached between calls.
 */
package com.ralsatix.fastvpn.core

import java.io.IOException
import java.net.URL
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object FastVpnBackend {
    private const val NODES_URL = "https://nodes.example/api/v2/nodes"
    private const val APP_ID = "YOUR_APP_ID"

    suspend fun availableCountries(): Set<String> = withContext(Dispatchers.IO) {
        // The insertion-ordered set keeps the response order of country codes while dropping
        // duplicates.
        fetchNodes().mapTo(linkedSetOf()) { it.countryCode }
    }

    /**
     * Matching is exact, so the argument must be uppercase like the stored codes. Returns null
     * when no node has that code; on equal latency the first node in response order wins.
     */
    internal suspend fun outbound(countryCode: String): String? = withContext(Dispatchers.IO) {
        fetchNodes()
            .filter { it.countryCode == countryCode }
            .minByOrNull { it.latencyMs }
            ?.outbound
    }

    private fun fetchNodes(): List<Node> {
        val connection = (URL(NODES_URL).openConnection() as HttpsURLConnection).apply {
            connectTimeout = 5_000
            readTimeout = 5_000
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-App-ID", APP_ID)
            setRequestProperty("X-Client-Platform", "android")
        }
        try {
            // Any status other than 200, including a 3xx since redirects are not followed, becomes
            // an IOException that reaches the suspend callers.
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) throw IOException("Node request failed.")
            val data = connection.inputStream.bufferedReader().use { it.readText() }
            val items = JSONObject(data).getJSONArray("items")
            val nodes = mutableListOf<Node>()
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                // Entries that are not objects or fail a check are skipped one by one, so a bad
                // entry never fails the whole list.
                if (item.optString("protocol") != "vless_reality" || !item.optBoolean("canConnect") || item.optBoolean("requiresAdReward")) continue
                val config = item.optJSONObject("singboxConfig") ?: continue
                // A throwing import or unparsable result drops only this node.
                val outbound = try {
                    JSONObject(CoreConfig.importOutbound(config.toString()))
                } catch (e: Exception) {
                    null
                } ?: continue
                if (outbound.optString("type") != "vless") continue
                val tls = outbound.optJSONObject("tls") ?: continue
                val reality = tls.optJSONObject("reality") ?: continue
                if (!reality.optBoolean("enabled")) continue
                nodes += Node(
                    countryCode = item.optString("countryCode").uppercase(Locale.ROOT),
                    latencyMs = item.optInt("latencyMs", Int.MAX_VALUE).takeIf { it > 0 } ?: Int.MAX_VALUE,
                    outbound = outbound.toString()
                )
            }
            return nodes
        } finally {
            // Runs on success, on a non-200 status and on parse errors alike.
            connection.disconnect()
        }
    }

    private data class Node(
        val countryCode: String,
        val latencyMs: Int,
        val outbound: String
    )
}
