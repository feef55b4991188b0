package com.ralsatix.fastvpn.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.system.Os
import android.util.Log

import com.ralsatix.fastvpn.core.TunnelRuntime.generation
import com.ralsatix.fastvpn.core.TunnelRuntime.serviceLock
import com.ralsatix.fastvpn.core.TunnelRuntime.state

import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.SystemProxyStatus

import java.io.File
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.withLock

class FastVpnService : VpnService() {
    private data class Request(val start: Boolean, val code: String, val session: Long)
    private class ProfileException(message: String) : Exception(message)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val requests = Channel<Request>(Channel.CONFLATED)
    private var server: CommandServer? = null
    private var platform: AndroidPlatform? = null
    private var byeDpi: ByeDpiProcess? = null
    private var monitor: Job? = null
    private val activeProbe = AtomicReference<Socket?>()
    private var currentSession = 0L
    private var stage = "idle"

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "VPN connection", NotificationManager.IMPORTANCE_LOW))
        scope.launch {
            serviceLock.withLock {
                try {
                    for (request in requests) {
                        // Requests whose session no longer matches the shared generation are stale
                        // and skipped. For example, a START for session 5 is dropped once a STOP
                        // has moved the generation to 6.
                        if (request.session != generation.get()) continue
                        // Always tear down the previous tunnel before acting, so a new start never
                        // overlaps an old core, ByeDPI process or probe.
                        release()
                        if (!request.start) {
                            // A Failed state is kept so that its message stays visible after the
                            // stop request that follows a failure.
                            if (state.value !is TunnelState.Failed) state.value = TunnelState.Disconnected
                            finishIfIdle()
                            continue
                        }
                        // Remembered so that onDestroy resets the shared state only if no newer
                        // session has begun since.
                        currentSession = request.session
                        try {
                            start(request)
                        } catch (error: Exception) {
                            Log.w("FastVpnCore", "Startup failed at $stage (${error.javaClass.simpleName})")
                            // Clears whatever the failed start had created before the error is
                            // reported.
                            release()
                            // The error is shown only if this attempt is still the current
                            // session; otherwise a newer request already owns the state.
                            if (request.session == generation.get()) {
                                // Only ProfileException messages are shown to the user; any other
                                // exception becomes a generic message and its type goes to the
                                // log.
                                state.value = TunnelState.Failed(if (error is ProfileException) error.message!!
                                    else "The VPN core could not start. Check the node configuration and network.")
                                finishIfIdle()
                            }
                        }
                    }
                } finally {
                    // Runs when the channel is closed or the scope is cancelled in onDestroy, so
                    // nothing started here outlives the service.
                    release()
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Unknown or missing intents stop the service at once, and the service is never restarted
        // by the system.
        if (intent == null || (intent.action != START && intent.action != STOP)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A STOP without a session extra, such as the notification's Disconnect action, claims a
        // new generation. For example, generation 5 becomes 6, which invalidates any pending START
        // for 5.
        val session = if (intent.action == STOP && !intent.hasExtra("session")) generation.incrementAndGet()
            else intent.getLongExtra("session", generation.get())
        // Intents that carry an outdated session are ignored.
        if (session != generation.get()) return START_NOT_STICKY
        // Closing the probe socket here cuts short a hung connectivity check without waiting for
        // the request loop.
        if (intent.action == STOP) activeProbe.getAndSet(null)?.let { runCatching { it.close() } }
        if (intent.action == START) {
            try {
                // On API 34 and above a foreground service type must be given, so the
                // system-exempted type is passed there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(NOTIFICATION, notification("Connecting…"), ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
                else startForeground(NOTIFICATION, notification("Connecting…"))
            } catch (_: Exception) {
                state.value = TunnelState.Failed("Android did not allow the foreground VPN service.")
                stopSelf(); return START_NOT_STICKY
            }
        }
        // A missing code falls back to "LOCAL", which start treats as the local ByeDPI-only mode
        // with no outbound.
        requests.trySend(Request(intent.action == START, intent.getStringExtra("code") ?: "LOCAL", session))
        return START_NOT_STICKY
    }

    private suspend fun start(request: Request) {
        stage = "region"
        if (MainlandAccess.isBlocked()) throw ProfileException("Fast VPN is unavailable in mainland China.")
        // The session is checked again after each slow step, so a stop that arrives mid-start
        // abandons the attempt; the next loop iteration then releases what was built.
        if (request.session != generation.get()) return
        stage = "profile"
        val location = LocationCatalog.locations.firstOrNull { it.code == request.code }
            ?: throw ProfileException("Unknown location.")
        val profiles = CoreProfiles(this)
        val local = location.code == "LOCAL"
        // A stored profile takes priority, and the backend is asked only when none exists.
        // CancellationException is rethrown so that coroutine cancellation is not reported as a
        // route error.
        val imported = if (local) null else profiles.read(location.code)
        val outbound = when {
            local -> null
            imported != null -> imported
            else -> try { FastVpnBackend.outbound(location.code) }
                catch (error: CancellationException) { throw error }
                catch (_: Exception) { throw ProfileException("Could not load VPN routes. Check your network and try again.") }
                ?: throw ProfileException("No available VPN route for ${location.name}. Choose another location.")
        }
        if (request.session != generation.get()) return
        // ByeDPI runs in local mode, for backend-fetched routes, and for imported profiles only
        // when profiles.byeDpi is set.
        val startByeDpi = local || imported == null || profiles.byeDpi
        // The same token goes into the core config and into TunnelProbe.check, so the probe can
        // match the traffic it generates.
        val probeToken = UUID.randomUUID().toString()
        val config = CoreConfig.generate(outbound, startByeDpi, packageName, probeToken, profiles.dnsProvider)
        val base = File(noBackupFilesDir, "libbox")
        base.mkdirs()
        stage = "setup"
        Libbox.setup(SetupOptions().apply {
            basePath = base.absolutePath
            workingPath = base.absolutePath
            tempPath = cacheDir.absolutePath
            fixAndroidStack = true
            logMaxLines = 0
            crashReportSource = "FastVPN"
            oomKillerDisabled = true
            powerReportEnabled = false
            commandServerSecret = UUID.randomUUID().toString()
        })
        stage = "configuration"
        Libbox.checkConfig(config)
        stage = "byedpi"
        // The flag is true only for a backend-fetched route, that is, a non-local location with no
        // imported profile.
        if (startByeDpi) ByeDpiProcess(this, !local && imported == null).also { byeDpi = it }.start()
        if (request.session != generation.get()) { release(); return }
        stage = "libbox-start"
        platform = AndroidPlatform(this)
        server = CommandServer(object : CommandServerHandler {
            // Stop and reload from the core are both bound to this request's session, so a handler
            // left over from an older start fails the compare-and-set and does nothing.
            override fun serviceStop() { requestStop(request.session) }
            override fun serviceReload() { requestStop(request.session) }
            override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus()
            override fun setSystemProxyEnabled(enabled: Boolean) = Unit
            override fun triggerNativeCrash() { error("Not supported") }
            override fun writeDebugMessage(message: String) = Unit
            override fun connectSSHAgent(): Int { error("Not supported") }
        }, platform!!)
        server!!.start()
        // The configuration snapshot points at /dev/null so the generated config never lands on disk.
        val runtimeConfig = File(base, "configuration.json")
        // The old file or link is removed first, because Os.symlink fails when the path already
        // exists.
        runtimeConfig.delete()
        Os.symlink("/dev/null", runtimeConfig.absolutePath)
        try {
            server!!.startOrReloadService(config, OverrideOptions())
        } finally {
            // The link is removed even if the core throws while starting.
            runtimeConfig.delete()
        }
        if (request.session != generation.get()) { release(); return }
        // A failed check throws IllegalStateException, which the request loop reports with the
        // generic startup message.
        check(platform!!.tun != null) { "Core did not create a TUN interface." }
        stage = "connectivity"
        try {
            // The callback publishes the probe socket so a stop can close it. If the session has
            // already moved on, the socket is closed at once. Any probe failure becomes a
            // user-facing ProfileException.
            TunnelProbe.check(probeToken) { socket ->
                activeProbe.set(socket)
                if (request.session != generation.get()) socket.close()
            }
        } catch (_: Exception) {
            throw ProfileException("The core started, but DNS/TLS internet verification failed. Check your network, node or ByeDPI settings.")
        }
        activeProbe.set(null)
        if (request.session != generation.get()) { release(); return }
        stage = "active"
        state.value = TunnelState.Connected(location, System.currentTimeMillis())
        getSystemService(NotificationManager::class.java).notify(
            NOTIFICATION, notification(if (local) "Local ByeDPI active · device IP unchanged" else "Tunnel active · ${location.name}"))
        // Once a second the monitor checks that ByeDPI is still alive, but only when this session
        // started it.
        monitor = scope.launch {
            while (isActive) {
                delay(1000)
                if (startByeDpi && byeDpi?.alive() != true) {
                    val failedSession = request.session
                    val nextSession = failedSession + 1
                    // The generation advances only if nothing else has changed it. For example,
                    // session 7 becomes 8 and a stop for 8 is queued; its release then cancels
                    // this monitor. Failed is set first so the loop keeps the message.
                    if (generation.compareAndSet(failedSession, nextSession)) {
                        state.value = TunnelState.Failed("ByeDPI stopped unexpectedly. The tunnel has been closed.")
                        requests.send(Request(false, request.code, nextSession))
                    }
                    break
                }
            }
        }
    }

    private fun notification(text: String): Notification {
        val open = packageManager.getLaunchIntentForPackage(packageName)
        // Request codes 2 and 1 keep the Disconnect and open-app PendingIntents distinct.
        val stop = PendingIntent.getService(this, 2,
            Intent(this, FastVpnService::class.java).setAction(STOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("Fast VPN").setContentText(text)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(open?.let { PendingIntent.getActivity(this, 1, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) })
            .addAction(Notification.Action.Builder(null, "Disconnect", stop).build())
            .build()
    }

    /**
     * The default expected value is taken from the current generation, which is what onRevoke
     * relies on. The stop request's code is left empty because stop handling never reads it.
     */
    private fun requestStop(expected: Long = generation.get()) {
        val next = expected + 1
        // If the generation has already moved past the expected value, another start or stop has
        // taken over and this call does nothing.
        if (!generation.compareAndSet(expected, next)) return
        activeProbe.getAndSet(null)?.let { runCatching { it.close() } }
        requests.trySend(Request(false, "", next))
    }
    override fun onRevoke() = requestStop()

    /**
     * Can be called any number of times. Each close runs inside runCatching, so one failure does
     * not skip the rest, and every field is nulled afterwards.
     */
    private fun release() {
        activeProbe.getAndSet(null)?.let { runCatching { it.close() } }
        monitor?.cancel(); monitor = null
        runCatching { server?.closeService() }; runCatching { server?.close() }; server = null
        runCatching { platform?.close() }; platform = null
        runCatching { byeDpi?.stop() }; byeDpi = null
    }
    /**
     * Runs on the main thread and stops the service only when the state is neither Connecting nor
     * Connected, so a newer start keeps it running.
     */
    private suspend fun finishIfIdle() {
         withContext(Dispatchers.Main) {
            if (state.value !is TunnelState.Connecting && state.value !is TunnelState.Connected) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }
    override fun onDestroy() {
        // Closing the channel ends the request loop, and the probe is closed directly in case the
        // loop is blocked inside it.
        requests.close(); activeProbe.getAndSet(null)?.let { runCatching { it.close() } }
        scope.cancel()
        // The shared state is reset only if no newer session has started since this service's last
        // start, and a Failed state is never overwritten.
        if (currentSession == generation.get()) {
            if (state.value !is TunnelState.Failed) state.value = TunnelState.Disconnected
        }
        super.onDestroy()
    }

    companion object {
        const val START = "com.ralsatix.fastvpn.START"
        const val STOP = "com.ralsatix.fastvpn.STOP"
        private const val CHANNEL = "vpn"
        private const val NOTIFICATION = 41
    }
}
