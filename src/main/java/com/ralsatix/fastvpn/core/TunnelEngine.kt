/*
 * Contract for a tunnel backend: suspending connect and disconnect, plus observable state.
 */
package com.ralsatix.fastvpn.core

import kotlinx.coroutines.flow.StateFlow

interface TunnelEngine {
    val state: StateFlow<TunnelState>
    suspend fun connect(location: Location)
    suspend fun disconnect()
}
