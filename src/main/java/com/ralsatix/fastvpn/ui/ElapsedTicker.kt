/*
 * Writes whole seconds since connection into the state every second until cancelled; 5,500 ms
 * elapsed gives 5.
 */
package com.ralsatix.fastvpn.ui

import androidx.compose.runtime.MutableLongState

import com.ralsatix.fastvpn.core.TunnelState

import kotlinx.coroutines.delay

/** Connected 时每秒刷新已连接时长(秒)。 */
suspend fun tickElapsed(
    state: TunnelState,
    elapsed: MutableLongState,
) {
    while (true) {
        // Requires a Connected state, or the cast fails.
        val since = (state as TunnelState.Connected).sinceMillis
        elapsed.longValue = (System.currentTimeMillis() - since) / 1000
        delay(1000)
    }
}
