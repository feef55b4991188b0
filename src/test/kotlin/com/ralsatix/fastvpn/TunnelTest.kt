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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var model: FastVpnModel

    @Before fun start() {
        AndroidHost.install()
        ShadowVpnService.setPrepareResult(null)
        TunnelRuntime.state.value = TunnelState.Disconnected
        model = FastVpnModel(app)
        model.checkRegionNow()
    }

    @After fun stop() {
        model.disconnect()
        AndroidHost.runUntil { AndroidHost.service() == null }
    }

    private fun FastVpnModel.checkRegionNow() {
        kotlinx.coroutines.runBlocking { checkRegion() }
        assertEquals(false, mainlandBlocked)
    }

    private fun connect(code: String): TunnelState {
        model.select(LocationCatalog.locations.first { it.code == code })
        model.connect()
        AndroidHost.runUntil { model.tunnel.value !is TunnelState.Connecting }
        return model.tunnel.value
    }

    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.last().extras.getString("android.text")

    @Test fun connectsThroughBackendRoute() {
        val s = connect("JP"); println("STATE $s"); assertEquals("JP", (s as TunnelState.Connected).location.code)
        assertEquals("Tunnel active · Japan", notificationText())
    }
}
