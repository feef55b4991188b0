/*
 * Backs a Compose VPN screen by holding UI state in snapshot fields, passing connect and
 * disconnect requests to the tunnel engine, and saving the chosen country and the last session
 * window in private shared preferences. A collector started in init turns every tunnel state into
 * updates of lastSession and selected, so session bookkeeping happens there rather than in the
 * connect calls. Connecting needs checkRegion to have set mainlandBlocked to false first. When the
 * system asks for VPN consent, the pending location waits in permissionLocation until the UI
 * launches the request and reports back through permissionResult.
 */
package com.ralsatix.fastvpn

import android.app.Application
import android.content.Context
import android.net.VpnService
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralsatix.fastvpn.core.AndroidTunnelEngine
import com.ralsatix.fastvpn.core.CoreConfig
import com.ralsatix.fastvpn.core.CoreProfiles
import com.ralsatix.fastvpn.core.FastVpnBackend
import com.ralsatix.fastvpn.core.Location
import com.ralsatix.fastvpn.core.LocationCatalog
import com.ralsatix.fastvpn.core.MainlandAccess
import com.ralsatix.fastvpn.core.TunnelState
import io.nekohasekai.libbox.Libbox
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

class FastVpnModel(application: Application) : AndroidViewModel(application) {
    private val engine = AndroidTunnelEngine(application)
    private val profiles = CoreProfiles(application)
    val tunnel: StateFlow<TunnelState> = engine.state
    private val pagePreferences = application.getSharedPreferences("page-state", Context.MODE_PRIVATE)
    /**
     * Restores the saved country code, defaulting to HK. A saved code with no catalog entry also
     * falls back to HK, and first throws if the catalog has no HK entry.
     */
    var selected by mutableStateOf(
        LocationCatalog.locations.firstOrNull { it.code == pagePreferences.getString("selected-country", "HK") }
            ?: LocationCatalog.locations.first { it.code == "HK" }
    )
        private set
    var lastSession by mutableStateOf<SessionSummary?>(null)
        private set
    var notice by mutableStateOf<String?>(null)
    /**
     * Stays null until checkRegion runs. Connect proceeds only on exactly false, so both null and
     * true keep it idle.
     */
    var mainlandBlocked by mutableStateOf<Boolean?>(null)
        private set
    private var backendCountries by mutableStateOf<Set<String>>(emptySet())
    var permissionRequest by mutableStateOf(false)
        private set
    /**
     * Holds the location while VPN consent is pending. While it is non-null, connect ignores
     * further taps.
     */
    private var permissionLocation: Location? = null
    /**
     * This plain flag prevents overlapping refreshes. It is cleared in finally, so a failed fetch
     * still allows the next attempt.
     */
    private var loadingRoutes = false
    var profileRevision by mutableIntStateOf(0)
        private set
    var byeDpi by mutableStateOf(profiles.byeDpi)
        private set
    var dnsProvider by mutableStateOf(profiles.dnsProvider)
        private set

    init {
        // Rebuilds the previous session. A missing end time falls back to the start time, giving a
        // zero-length but closed session that the collector below will not restamp.
        val started = pagePreferences.getLong("session-start", 0L)
        val location = LocationCatalog.locations.firstOrNull {
            it.code == pagePreferences.getString("session-country", null)
        }
        if (started > 0 && location != null) {
            lastSession = SessionSummary(location, started, pagePreferences.getLong("session-end", started))
        }
        viewModelScope.launch {
            tunnel.collect { state ->
                if (state is TunnelState.Connected) {
                    lastSession = SessionSummary(state.location, state.sinceMillis)
                    selected = state.location
                    saveSession()
                } else if (state !is TunnelState.Connecting && lastSession?.ended == null) {
                    lastSession = lastSession?.copy(ended = System.currentTimeMillis())
                    saveSession()
                }
            }
        }
    }

    private fun saveSession() {
        lastSession?.let {
            pagePreferences.edit().putString("session-country", it.location.code)
                .putLong("session-start", it.started).putLong("session-end", it.ended ?: System.currentTimeMillis()).apply()
        }
    }

    suspend fun checkRegion() {
        mainlandBlocked = MainlandAccess.isBlocked()
        // Both a pending and a live tunnel are torn down once the region is reported blocked.
        if (mainlandBlocked == true && tunnel.value is TunnelState.Connecting ||
            mainlandBlocked == true && tunnel.value is TunnelState.Connected) {
            engine.disconnect()
        }
    }

    fun refreshRoutes() {
        if (loadingRoutes) return
        loadingRoutes = true
        viewModelScope.launch {
            try {
                // A successful fetch replaces the set wholesale, so an empty result removes every
                // backend route.
                backendCountries = FastVpnBackend.availableCountries()
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of being swallowed by
                // the generic catch below.
                throw cause
            } catch (_: Exception) {
                // Keep the previous route inventory when a refresh attempt fails.
            } finally {
                loadingRoutes = false
            }
        }
    }
    /**
     * Runs once the UI has launched the consent dialog, so a recomposition does not launch it
     * again.
     */
    fun permissionLaunched() { permissionRequest = false }
    fun permissionResult(granted: Boolean) {
        // A result that arrives with no pending location, for example after disconnect cleared it,
        // is ignored.
        val location = permissionLocation ?: return
        permissionLocation = null
        if (granted) viewModelScope.launch { engine.connect(location) } else engine.permissionDenied()
    }
    fun disconnect() {
        // Clearing the pending location first means a consent result arriving later cannot start a
        // connection.
        permissionLocation = null
        permissionRequest = false
        viewModelScope.launch { engine.disconnect() }
    }
    fun updateByeDpi(value: Boolean) {
        // Writes the setting to profiles and mirrors it into Compose state so the settings UI
        // updates.
        profiles.byeDpi = value
        byeDpi = value
    }
    fun updateDnsProvider(value: String) {
        profiles.dnsProvider = value
        dnsProvider = value
    }
    fun hasImportedNode(code: String): Boolean {
        // Reading the revision makes callers observe profile changes.
        profileRevision
        return profiles.has(code)
    }

    /**
     * LOCAL always counts as configured. Any other code needs either a backend route or an
     * imported node.
     */
    fun configured(code: String): Boolean = code == "LOCAL" || code in backendCountries || hasImportedNode(code)

    fun select(location: Location) {
        // Changing location is refused while the tunnel is up or coming up, and the user gets a
        // notice instead.
        if (tunnel.value !is TunnelState.Connected && tunnel.value !is TunnelState.Connecting) {
            selected = location
            pagePreferences.edit().putString("selected-country", location.code).apply()
        } else notice = "Disconnect before changing location."
    }

    fun selectFromLocations(location: Location, done: (Boolean) -> Unit) {
        viewModelScope.launch {
            var selectedLocation = false
            try {
                if (tunnel.value is TunnelState.Connected || tunnel.value is TunnelState.Connecting) {
                    engine.disconnect()
                    // Waits up to 10 seconds for the first state that is neither Connected nor
                    // Connecting, and a timeout yields null. Only Disconnected lets selection go
                    // on, so Failed also aborts here, unlike in disconnectForReport.
                    val state = withTimeoutOrNull(10_000) {
                        tunnel.first { it !is TunnelState.Connected && it !is TunnelState.Connecting }
                    }
                    if (state !is TunnelState.Disconnected) {
                        notice = "The VPN has not disconnected yet. Check it in Settings."
                        return@launch
                    }
                }
                select(location)
                selectedLocation = true
            } catch (cause: Exception) {
                if (cause is CancellationException) throw cause
                notice = "The VPN has not disconnected yet. Check it in Settings."
            } finally {
                // done runs on every path, including the early return, and reports true only once
                // select was reached.
                done(selectedLocation)
            }
        }
    }

    fun disconnectForReport(done: (Boolean) -> Unit) {
        viewModelScope.launch {
            var disconnected = false
            try {
                engine.disconnect()
                val state = withTimeoutOrNull(10_000) {
                    tunnel.first { it !is TunnelState.Connected && it !is TunnelState.Connecting }
                }
                // Unlike selectFromLocations, Failed counts as down here.
                disconnected = state is TunnelState.Disconnected || state is TunnelState.Failed
                if (!disconnected) notice = "The VPN has not disconnected yet. Check it in Settings."
            } catch (cause: Exception) {
                if (cause is CancellationException) throw cause
                notice = "The VPN has not disconnected yet. Check it in Settings."
            } finally {
                done(disconnected)
            }
        }
    }

    fun connect() {
        if (mainlandBlocked == false && tunnel.value !is TunnelState.Connected &&
            tunnel.value !is TunnelState.Connecting && permissionLocation == null) {
            // prepare returns non-null while consent is still needed, and in that case the UI is
            // asked to show the request.
            if (VpnService.prepare(getApplication<Application>()) != null) {
                permissionLocation = selected
                permissionRequest = true
            } else viewModelScope.launch { engine.connect(selected) }
        }
    }

    fun importProfile(code: String, text: String, done: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                // Parsing, config generation and the libbox check all run on IO. save runs only
                // after the check passes, so a rejected node never reaches storage.
                withContext(Dispatchers.IO) {
                    val imported = CoreConfig.importOutbound(text)
                    val candidate = CoreConfig.generate(
                        imported,
                        profiles.byeDpi,
                        getApplication<Application>().packageName,
                        dnsProvider = profiles.dnsProvider
                    )
                    Libbox.checkConfig(candidate)
                    profiles.save(code, imported)
                }
                // Bumping the revision makes composables that read hasImportedNode recompose with
                // the new profile.
                profileRevision += 1
                done(true)
            } catch (error: IllegalArgumentException) {
                // A null message, or one containing "password" in any case, is replaced by the
                // generic text.
                notice = error.message?.takeUnless { it.contains("password", true) }
                    ?: "Unsupported node configuration."
                done(false)
            } catch (_: Exception) {
                // Covers every other failure, including a libbox check rejection or a storage
                // error.
                notice = "Configuration validation or secure storage failed. Check the node protocol and fields."
                done(false)
            }
        }
    }

    fun removeProfile(code: String) {
        profiles.remove(code)
        // The revision bump makes hasImportedNode readers see the removal.
        profileRevision += 1
    }

    /**
     * A null ended means the session is still open.
     */
    data class SessionSummary(val location: Location, val started: Long, val ended: Long? = null)
}
