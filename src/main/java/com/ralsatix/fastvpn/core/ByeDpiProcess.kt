package com.ralsatix.fastvpn.core

import android.content.Context
import java.io.File

/** Runs the ByeDPI program that the APK ships as libbyedpi.so, on CoreConfig's ByeDPI port. */
class ByeDpiProcess(private val context: Context, private val backendRoute: Boolean) {
    private var process: Process? = null

    fun start() {
        val program = File(context.applicationInfo.nativeLibraryDir, "libbyedpi.so")
        // Backend routes are TLS to the node and take a split after the first byte; other traffic
        // takes a disordered first segment.
        val options = if (backendRoute) listOf("--split", "1+s") else listOf("--disorder", "1")
        process = ProcessBuilder(listOf(program.absolutePath, "--ip", "127.0.0.1", "--port", CoreConfig.BYEDPI_PORT.toString()) + options)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
    }

    fun alive() = process?.isAlive == true

    fun stop() {
        process?.run { destroy(); waitFor() }
        process = null
    }
}
