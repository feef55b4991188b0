// Stand-in for the three web services that the app names, on this machine (127.0.0.1:443, with the
// certificate that tools/android-build.sh makes): the node backend (GET /api/v2/nodes, from
// stubs/data/nodes.json), the geo-IP service (GET /json/, the caller's country by address) and the
// connectivity check (GET /generate_204). The runs point the code's host names here through
// -Djdk.net.hosts.file.
package com.ralsatix.fastvpn.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    private val countries = mapOf("127.0.0.1" to "JP")
    /** Set by a test to make the node backend answer 503. */
    @Volatile var backendDown = false
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val folder = File(System.getProperty("stubs.dir") ?: "target/stubs")
        val keys = KeyStore.getInstance("PKCS12", "SUN").apply { File(folder, "server.p12").inputStream().use { load(it, PASSWORD) } }
        val managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, PASSWORD) }.keyManagers
        val context = SSLContext.getInstance("TLS").apply { init(managers, null, null) }
        val nodes = File(System.getProperty("stubs.data") ?: "stubs/data", "nodes.json")
        server = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        } catch (_: BindException) {
            return
        }.apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/api/v2/nodes") { exchange ->
                val headers = exchange.requestHeaders
                when {
                    backendDown -> exchange.reply(503, "{}")
                    headers.getFirst("X-Client-Platform") != "android" || headers.getFirst("X-App-ID").isNullOrBlank() ->
                        exchange.reply(403, "{}")
                    else -> exchange.reply(200, nodes.readText())
                }
            }
            createContext("/json/") { exchange ->
                val address = exchange.remoteAddress.address.hostAddress
                val country = countries[address]?.let { ",\"country_code\":\"$it\"" } ?: ""
                exchange.reply(200, "{\"ip\":\"$address\"$country}")
            }
            createContext("/generate_204") { exchange -> exchange.reply(204, null) }
            start()
        }
    }

    private fun HttpExchange.reply(status: Int, body: String?) {
        val bytes = body?.toByteArray() ?: ByteArray(0)
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, if (body == null) -1 else bytes.size.toLong())
        if (body != null) responseBody.use { it.write(bytes) } else close()
    }

    private val PASSWORD = "changeit".toCharArray()
}
