package com.ralsatix.fastvpn

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ralsatix.fastvpn.core.CoreConfig
import com.ralsatix.fastvpn.core.CoreProfiles
import com.ralsatix.fastvpn.core.FastVpnBackend
import com.ralsatix.fastvpn.host.AndroidHost
import io.nekohasekai.libbox.Libbox
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vless = """{"type":"vless","tag":"mine","server":"node.example","server_port":443,"uuid":"8d1c7a52-3c0e-4d3e-9a5e-3f1b2c4d5e61","detour":"gone"}"""

    @Before fun start() = AndroidHost.install()

    @Test fun backendKeepsConnectableRealityNodesAndPicksTheFastest() = runBlocking {
        // DE is hysteria2, FR cannot connect, AU needs an ad reward and US has reality off.
        assertEquals(listOf("JP", "HK", "SG"), FastVpnBackend.availableCountries().toList())
        assertEquals("jp2.nodes.example", JSONObject(FastVpnBackend.outbound("JP")!!).getString("server"))
        assertEquals("sg1.nodes.example", JSONObject(FastVpnBackend.outbound("SG")!!).getString("server"))
        assertNull(FastVpnBackend.outbound("DE"))
    }

    @Test fun importOutboundRejectsWhatIsNotOneProxyOutbound() {
        listOf(
            "not json", """[{"type":"vless"}]""", """{"type":"hysteria2","server":"a","server_port":1,"password":"p"}""",
            """{"type":"vless","server_port":443,"uuid":"u"}""", """{"type":"vless","server":"a","server_port":70000,"uuid":"u"}""",
            """{"type":"vmess","server":"a","server_port":443}""", """{"type":"shadowsocks","server":"a","server_port":443,"password":"p"}""",
        ).forEach { text -> assertThrows(text, IllegalArgumentException::class.java) { CoreConfig.importOutbound(text) } }
        assertEquals("proxy", JSONObject(CoreConfig.importOutbound(vless)).getString("tag"))
    }

    @Test fun generatedConfigsPassTheCoreCheck() {
        val node = CoreConfig.importOutbound(vless)
        for (outbound in listOf(node, null)) for (byeDpi in listOf(true, false)) for (dns in listOf("cloudflare", "alidns")) {
            if (outbound == null && !byeDpi) continue
            val config = CoreConfig.generate(outbound, byeDpi, app.packageName, "token", dns)
            Libbox.checkConfig(config)
            val root = JSONObject(config)
            val proxy = root.getJSONArray("outbounds").getJSONObject(0)
            assertEquals(if (outbound == null) "byedpi" else "proxy", root.getJSONObject("route").getString("final"))
            if (outbound != null) assertEquals(if (byeDpi) "byedpi" else "", proxy.optString("detour"))
            assertEquals(if (dns == "alidns") "223.5.5.5" else "1.1.1.1",
                root.getJSONObject("dns").getJSONArray("servers").getJSONObject(0).getString("server"))
            val inbounds = root.getJSONArray("inbounds")
            assertEquals(app.packageName, inbounds.getJSONObject(0).getJSONArray("exclude_package").getString(0))
            assertEquals("token", inbounds.getJSONObject(1).getJSONArray("users").getJSONObject(0).getString("password"))
        }
        assertEquals(1, JSONObject(CoreConfig.generate(node, true, app.packageName, dnsProvider = "cloudflare")).getJSONArray("inbounds").length())
    }

    @Test fun savedNodesAreEncryptedAndSurviveANewProfileStore() {
        val node = CoreConfig.importOutbound(vless)
        CoreProfiles(app).apply { save("JP", node); byeDpi = true; dnsProvider = "alidns" }
        val stored = app.getSharedPreferences("core-profiles", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored.contains("node.example"))
        CoreProfiles(app).apply {
            assertEquals(node, read("JP"))
            assertTrue(byeDpi)
            assertEquals("alidns", dnsProvider)
            remove("JP")
            assertFalse(has("JP"))
            assertNull(read("JP"))
        }
    }

    @Test fun importNoticeNeverNamesThePassword() {
        val model = FastVpnModel(app)
        var result: Boolean? = null
        model.importProfile("JP", """{"type":"trojan","server":"a","server_port":443}""") { result = it }
        AndroidHost.runUntil { result != null }
        assertEquals(false, result)
        assertEquals("Unsupported node configuration.", model.notice)
        assertFalse(model.hasImportedNode("JP"))
    }
}
