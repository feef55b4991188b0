/*
 * Checks connectivity through a local SOCKS5 proxy. It authenticates with username/password, asks
 * the proxy to connect to a remote host, upgrades that same socket to TLS with host name checking,
 * and requires a 204 status line. The stage variable records progress, so the failure log names
 * the step that failed before the exception is rethrown. The register callback receives the raw
 * socket before it connects.
 */
package com.ralsatix.fastvpn.core

import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

object TunnelProbe {
    // Authenticates against the local SOCKS proxy, tunnels to the check host and expects an HTTP 204 over TLS.
    @Throws(IOException::class)
    fun check(secret: String, register: (Socket) -> Unit = {}) {
        // The catch block reads stage, so each step sets it before its I/O starts.
        var stage = "socket"
        try {
            Socket().use { socket ->
                register(socket)
                socket.connect(InetSocketAddress("", CoreConfig.PROBE_PORT), 2_000)
                // The 2-second limit covers only the connect; after that, each read can block for
                // up to 8 seconds.
                socket.soTimeout = 8_000
                val input = socket.getInputStream()
                val output = socket.getOutputStream()
                stage = "socks-method"
                // Version 5, one method offered: username/password.
                output.write(byteArrayOf(0x05, 0x01, 0x02))
                // check throws IllegalStateException rather than IOException on a wrong version or
                // method, and a read that returns -1 at end of stream fails here too.
                check(input.read() == 0x05 && input.read() == 0x02)
                val username = byteArrayOf()
                val password = secret.toByteArray()
                stage = "socks-auth"
                output.write(byteArrayOf(0x01, username.size.toByte()) + username + byteArrayOf(password.size.toByte()) + password)
                check(input.read() == 0x01 && input.read() == 0x00)
                stage = "socks-destination"
                val host = "cp.cloudflare.com".toByteArray()
                // CONNECT to a domain name, then port 443.
                output.write(byteArrayOf(0x05, 0x01, 0x00, 0x03, host.size.toByte()) + host + byteArrayOf(0x01, 0xBB.toByte()))
                check(input.read() == 0x05 && input.read() == 0x00)
                input.read()
                // Skip the bound address and port of the reply.
                val addressLength = when (input.read()) {
                    0x01 -> 4
                    // For a domain name, this byte gives the length of the name that follows.
                    0x03 -> input.read()
                    0x04 -> 16
                    else -> error("Invalid SOCKS reply")
                }
                // The extra two bytes are the port, and -1 means the stream ended early.
                repeat(addressLength + 2) { check(input.read() >= 0) }
                val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                (factory.createSocket(socket, "cp.cloudflare.com", 443, true) as SSLSocket).use { tls ->
                    tls.soTimeout = 8_000
                    // HTTPS endpoint identification makes the handshake check that the certificate
                    // matches the host name.
                    tls.sslParameters = tls.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                    tls.startHandshake()
                    stage = "http"
                    tls.outputStream.write(
                        "GET /generate_204 HTTP/1.1\r\nHost: cp.cloudflare.com\r\nConnection: close\r\n\r\n"
                            .toByteArray(),
                    )
                    // Only the status line is read, and the rest of the response is ignored.
                    val status = tls.inputStream.bufferedReader().readLine()
                    check(status?.startsWith("HTTP/1.1 204") == true || status?.startsWith("HTTP/1.0 204") == true) {
                        "Internet verification failed"
                    }
                }
            }
        } catch (error: Exception) {
            // Only the exception class name is logged, not its message.
            Log.w("FastVpnCore", "Probe failed at $stage (${error.javaClass.simpleName})")
            throw error
        }
    }
}
