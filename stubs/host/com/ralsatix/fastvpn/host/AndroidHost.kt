// The part of Android that Robolectric only records: it starts the web stand-in and the keystore
// stand-in, points nativeLibraryDir at the ByeDPI stand-in (as the package installer would), and
// hands each started service intent to FastVpnService (create once, a start command per intent,
// destroy after stopSelf) while running the main looper.
package com.ralsatix.fastvpn.host

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.ralsatix.fastvpn.core.FastVpnService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object AndroidHost {
    private var service: ServiceController<FastVpnService>? = null
    private var startId = 0

    fun install() {
        StubServer.start()
        AndroidKeyStoreProvider.install()
        val app = ApplicationProvider.getApplicationContext<Application>()
        app.applicationInfo.nativeLibraryDir = System.getProperty("byedpi.dir") ?: "stubs/byedpi"
        service = null
        // A device has one Application for the life of the process; Robolectric makes one per test,
        // so the factory's cached Application of an earlier test is dropped.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /** The running FastVpnService, if any. */
    fun service(): FastVpnService? = service?.get()

    /** Runs the main looper and delivers started services once. */
    fun step() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        while (true) {
            val intent = app.nextStartedService ?: break
            if (intent.component?.className != FastVpnService::class.java.name) continue
            val controller = service ?: Robolectric.buildService(FastVpnService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        looper.idle()
    }

    /** Steps until the condition holds, failing after the timeout. */
    fun runUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            step()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for the app" }
            Thread.sleep(20)
        }
    }
}
