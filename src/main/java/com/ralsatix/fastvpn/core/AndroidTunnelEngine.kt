package com.ralsatix.fastvpn.core

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.StateFlow

/** Drives FastVpnService through its START and STOP intents, each claiming the next session. */
class AndroidTunnelEngine(private val context: Context) : TunnelEngine {
    override val state: StateFlow<TunnelState> = TunnelRuntime.state

    override suspend fun connect(location: Location) {
        TunnelRuntime.state.value = TunnelState.Connecting
        context.startForegroundService(intent(FastVpnService.START).putExtra("code", location.code))
    }

    override suspend fun disconnect() {
        context.startService(intent(FastVpnService.STOP))
    }

    fun permissionDenied() {
        TunnelRuntime.state.value = TunnelState.Failed("VPN permission was not granted.")
    }

    private fun intent(action: String) = Intent(context, FastVpnService::class.java)
        .setAction(action).putExtra("session", TunnelRuntime.generation.incrementAndGet())
}
