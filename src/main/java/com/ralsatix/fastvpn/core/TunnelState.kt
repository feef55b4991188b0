/*
 * Tunnel lifecycle states: Connected holds the location and start time, Failed holds a message.
 */
package com.ralsatix.fastvpn.core

sealed interface TunnelState {
    data object Disconnected : TunnelState
    data object Connecting : TunnelState
    data class Connected(val location: Location, val sinceMillis: Long) : TunnelState
    data class Failed(val message: String) : TunnelState
}
