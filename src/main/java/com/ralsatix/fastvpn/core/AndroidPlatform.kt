package com.ralsatix.fastvpn.core

import android.net.VpnService
import android.os.ParcelFileDescriptor
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions

/** The platform side of the core: opens the TUN with the service's VpnService.Builder. */
class AndroidPlatform(private val service: VpnService) : PlatformInterface {
    var tun: ParcelFileDescriptor? = null
        private set

    override fun openTun(options: TunOptions): Int {
        val builder = service.Builder()
            .setSession("Fast VPN")
            .setMtu(options.mtu)
            .addAddress(options.address, options.prefixLength)
            .addDnsServer(options.dnsServer)
            // The app's own traffic, including the core's, stays outside the tunnel.
            .addDisallowedApplication(service.packageName)
        if (options.autoRoute) builder.addRoute("0.0.0.0", 0)
        val descriptor = builder.establish() ?: error("Android did not establish the VPN interface.")
        tun = descriptor
        return descriptor.fd
    }

    fun close() {
        tun?.close()
        tun = null
    }
}
