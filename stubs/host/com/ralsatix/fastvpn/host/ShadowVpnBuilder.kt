// Stand-in for the device's VPN interface: a Robolectric shadow of VpnService.Builder, whose own
// address, route and DNS calls fail under Robolectric and whose establish() gives null. establish()
// here returns a real descriptor (a temporary file) in place of the TUN.
package com.ralsatix.fastvpn.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation protected fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation protected fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation protected fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)
}
