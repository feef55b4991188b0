/*
 * Process-wide shared tunnel state: a mutex for service operations, a generation counter, and the
 * current state.
 */
package com.ralsatix.fastvpn.core

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

object TunnelRuntime {
    val serviceLock = Mutex()
    val generation = AtomicLong()
    val state = MutableStateFlow<TunnelState>(TunnelState.Disconnected)
}
