/*
 * Runs FastVpnModel and FastVpnService together under Robolectric and checks the outcome of each
 * connect path. A test selects a location and connects, then waits with AndroidHost.runUntil,
 * which runs the main looper and hands started service intents to the service. It then checks the
 * published TunnelState, the text of the last posted notification and whether the service is still
 * alive. TunnelRuntime.state, StubServer.backendDown and the default time zone are shared across
 * tests, so start resets or checks them before each test and stop restores them after it.
 */
package com.ralsatix.fastvpn

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.ralsatix.fastvpn.core.FastVpnService
import com.ralsatix.fastvpn.core.LocationCatalog
import com.ralsatix.fastvpn.core.TunnelRuntime
import com.ralsatix.fastvpn.core.TunnelState
import com.ralsatix.fastvpn.host.AndroidHost
import com.ralsatix.fastvpn.host.StubServer
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val zone = TimeZone.getDefault()
    private lateinit var model: FastVpnModel

    @Before fun start() {
        AndroidHost.install()
        // A null prepare result makes VpnService.prepare report that consent is already given, so
        // connect can start the service without a consent screen.
        ShadowVpnService.setPrepareResult(null)
        // This state is shared by every model and the service, so each test begins from
        // Disconnected whatever the previous test left.
        TunnelRuntime.state.value = TunnelState.Disconnected
        model = FastVpnModel(app)
        runBlocking { model.checkRegion() }
        assertEquals(false, model.mainlandBlocked)
    }

    @After fun stop() {
        // Undone here rather than in the test, because JUnit runs @After even when an assertion
        // fails partway through.
        StubServer.backendDown = false
        TimeZone.setDefault(zone)
        model.disconnect()
        // Waits until the service has stopped itself and been destroyed, so the next test starts
        // with no running service.
        AndroidHost.runUntil { AndroidHost.service() == null }
    }

    private fun connect(code: String): TunnelState {
        model.select(LocationCatalog.locations.first { it.code == code })
        model.connect()
        // Connecting is the in-progress state; the helper returns whatever replaced it, Connected
        // or Failed.
        AndroidHost.runUntil { model.tunnel.value !is TunnelState.Connecting }
        return model.tunnel.value
    }

    private fun connected(code: String, notice: String) {
        // The cast fails the test if the connect ended in Failed.
        assertEquals(code, (connect(code) as TunnelState.Connected).location.code)
        // The service posts the notification just after it publishes Connected.
        AndroidHost.runUntil { lastNotificationText() == notice }
        assertNotNull(AndroidHost.service())
    }

    private fun lastNotificationText() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last().extras.getString("android.text")

    /**
     * By default the start takes the next generation from incrementAndGet, for example 5 after 4.
     */
    private fun start(code: String, session: Long = TunnelRuntime.generation.incrementAndGet()) {
        app.startForegroundService(Intent(app, FastVpnService::class.java).setAction(FastVpnService.START)
            .putExtra("code", code).putExtra("session", session))
        // Waits first for the service to appear and then to be gone. This only fits starts that
        // fail, as both callers' starts do.
        AndroidHost.runUntil { AndroidHost.service() != null }
        AndroidHost.runUntil { AndroidHost.service() == null }
    }

    @Test fun connectsThroughBackendRouteAndDisconnects() {
        connected("JP", "Tunnel active · Japan")
        model.disconnect()
        AndroidHost.runUntil { AndroidHost.service() == null }
        assertEquals(TunnelState.Disconnected, model.tunnel.value)
        assertNotNull(model.lastSession?.ended)
    }

    @Test fun connectsThroughImportedNode() {
        var saved = false
        // The callback reports whether the profile was saved. runUntil waits for true, so a false
        // result times out after 20 seconds.
        model.importProfile("FR", """{"type":"trojan","server":"fr.example","server_port":443,"password":"secret"}""") { saved = it }
        AndroidHost.runUntil { saved }
        assertTrue(model.configured("FR"))
        connected("FR", "Tunnel active · France")
    }

    @Test fun connectsLocalByeDpi() = connected("LOCAL", "Local ByeDPI active · device IP unchanged")

    @Test fun notificationDisconnectStopsTheTunnel() {
        connected("HK", "Tunnel active · Hong Kong")
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        // Sends the notification's Disconnect PendingIntent, as a tap on the button would.
        notification.actions.single { it.title == "Disconnect" }.actionIntent.send()
        AndroidHost.runUntil { AndroidHost.service() == null }
        assertEquals(TunnelState.Disconnected, model.tunnel.value)
    }

    @Test fun revokedVpnStopsTheTunnel() {
        connected("HK", "Tunnel active · Hong Kong")
        // The system calls onRevoke when VPN permission is taken from the app.
        AndroidHost.service()!!.onRevoke()
        AndroidHost.runUntil { AndroidHost.service() == null }
        assertEquals(TunnelState.Disconnected, model.tunnel.value)
    }

    @Test fun staleStartNeverConnects() {
        model.select(LocationCatalog.locations.first { it.code == "HK" })
        // Disconnects before the host has stepped, so the service intent from connect is still
        // queued.
        model.connect()
        model.disconnect()
        AndroidHost.runUntil { AndroidHost.service() == null && model.tunnel.value !is TunnelState.Connecting }
        // Gives background work real time to finish, then runs one more step, to show that the
        // cancelled start never publishes Connected or posts a notification.
        Thread.sleep(1500)
        AndroidHost.step()
        assertEquals(TunnelState.Disconnected, model.tunnel.value)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test fun failedStartsShowTheirMessages() {
        assertEquals(TunnelState.Failed("No available VPN route for Germany. Choose another location."), connect("DE"))
        AndroidHost.runUntil { AndroidHost.service() == null }
        StubServer.backendDown = true
        assertEquals(TunnelState.Failed("Could not load VPN routes. Check your network and try again."), connect("HK"))
        AndroidHost.runUntil { AndroidHost.service() == null }
        // XX goes into the intent directly, past the model's select.
        start("XX")
        assertEquals(TunnelState.Failed("Unknown location."), model.tunnel.value)
        // Only the default time zone changes here, and the next start fails with the mainland
        // message.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        start("HK")
        assertEquals(TunnelState.Failed("Fast VPN is unavailable in mainland China."), model.tunnel.value)
    }

    @Test fun byeDpiWatchdogClosesTheTunnel() {
        connected("LOCAL", "Local ByeDPI active · device IP unchanged")
        ProcessHandle.current().children().forEach { it.destroy() }
        AndroidHost.runUntil { AndroidHost.service() == null }
        assertEquals(TunnelState.Failed("ByeDPI stopped unexpectedly. The tunnel has been closed."), model.tunnel.value)
    }
}
