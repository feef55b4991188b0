package com.ralsatix.fastvpn.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CoreConfig {
    /** The loopback port of the ByeDPI SOCKS proxy that ByeDpiProcess starts. */
    const val BYEDPI_PORT = 1080
    /** The loopback port that TunnelProbe dials. */
    const val PROBE_PORT = 1082
    private val credentials = mapOf(
        "vless" to listOf("uuid"),
        "vmess" to listOf("uuid"),
        "trojan" to listOf("password"),
        "shadowsocks" to listOf("method", "password")
    )

    /**
     * Checks one sing-box outbound object and gives it back as the stored outbound, tagged "proxy".
     * Every rejection is an IllegalArgumentException whose message can be shown.
     */
    fun importOutbound(text: String): String {
        val outbound = try {
            JSONObject(text.trim())
        } catch (_: JSONException) {
            throw IllegalArgumentException("Enter one sing-box outbound JSON object.")
        }
        val type = outbound.optString("type")
        val fields = credentials[type]
            ?: throw IllegalArgumentException("Unsupported outbound type \"$type\". Use vless, vmess, trojan or shadowsocks.")
        require(outbound.optString("server").isNotBlank()) { "The node has no server." }
        require(outbound.optInt("server_port") in 1..65535) { "The node has no valid server_port." }
        fields.forEach { require(outbound.optString(it).isNotBlank()) { "The $type node has no $it." } }
        return outbound.put("tag", "proxy").toString()
    }

    /**
     * Builds the full config: the TUN without this app, the probe's SOCKS inbound when a token is
     * given, the node (absent for LOCAL, where ByeDPI carries the traffic alone), ByeDPI under the
     * node when byeDpi is set, and DNS over HTTPS from the chosen provider.
     */
    fun generate(outbound: String?, byeDpi: Boolean, packageName: String, probeToken: String? = null, dnsProvider: String): String {
        val inbounds = JSONArray().put(JSONObject()
            .put("type", "tun").put("tag", "tun-in")
            .put("address", JSONArray().put("172.19.0.1/30")).put("mtu", 9000)
            .put("auto_route", true).put("strict_route", true)
            .put("exclude_package", JSONArray().put(packageName)))
        if (probeToken != null) inbounds.put(JSONObject()
            .put("type", "socks").put("tag", "probe-in").put("listen", "127.0.0.1").put("listen_port", PROBE_PORT)
            // The probe's user name is the empty one that TunnelProbe sends.
            .put("users", JSONArray().put(JSONObject().put("username", "").put("password", probeToken))))
        val outbounds = JSONArray()
        val node = outbound?.let { JSONObject(it).apply { remove("detour") } }
        if (node != null && byeDpi) node.put("detour", "byedpi")
        node?.let(outbounds::put)
        if (byeDpi) outbounds.put(JSONObject().put("type", "socks").put("tag", "byedpi")
            .put("server", "127.0.0.1").put("server_port", BYEDPI_PORT).put("version", "5"))
        outbounds.put(JSONObject().put("type", "direct").put("tag", "direct"))
        val exit = if (node != null) "proxy" else if (byeDpi) "byedpi" else "direct"
        val doh = if (dnsProvider == "alidns") "223.5.5.5" else "1.1.1.1"
        return JSONObject()
            .put("log", JSONObject().put("level", "warn"))
            .put("dns", JSONObject()
                .put("servers", JSONArray().put(JSONObject().put("type", "https").put("tag", "doh").put("server", doh).put("detour", exit)))
                .put("final", "doh"))
            .put("inbounds", inbounds)
            .put("outbounds", outbounds)
            .put("route", JSONObject()
                .put("rules", JSONArray()
                    .put(JSONObject().put("action", "sniff"))
                    .put(JSONObject().put("protocol", "dns").put("action", "hijack-dns")))
                .put("final", exit).put("auto_detect_interface", true))
            .toString()
    }
}
