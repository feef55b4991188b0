/*
 * Hosts the Compose UI and connects it to Android's VPN consent, notification-permission and
 * link-opening flows, with the model driving state in both directions. The model exposes a tunnel
 * state and a permission-request flag; effects watch these and call back with permissionLaunched
 * and permissionResult. Private shared preferences remember across launches whether privacy terms
 * were accepted and whether notifications were already asked for. FastVpnApp gets the model plus
 * callbacks that write those flags, close the activity or open links.
 */
package com.ralsatix.fastvpn

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralsatix.fastvpn.core.TunnelState
import com.ralsatix.fastvpn.ui.FastVpnApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val preferences = getSharedPreferences("fastvpn", MODE_PRIVATE)
        setContent {
            val model: FastVpnModel = viewModel()
            // Only RESULT_OK counts as consent; cancelling or closing the system VPN dialog
            // reports false to the model.
            val permission = rememberLauncherForActivityResult(
                ActivityResultContracts.StartActivityForResult(),
            ) { result -> model.permissionResult(result.resultCode == RESULT_OK) }
            // The answer is ignored because the request is never repeated automatically, whatever
            // the user chooses.
            val notifications = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) {}
            val tunnel by model.tunnel.collectAsState()
            val connected = tunnel is TunnelState.Connected
            // Ask for the notification permission once, the first time a tunnel is connected.
            LaunchedEffect(connected) {
                // The effect is keyed on the connected flag, so it re-runs only when connection
                // starts or ends; disconnecting runs it too, hence the state check here.
                if (tunnel is TunnelState.Connected &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED &&
                    !preferences.getBoolean("notification-permission-asked", false)
                ) {
                    // The flag is stored before launching, so a denial still counts as asked and
                    // later connections do not prompt again.
                    preferences.edit().putBoolean("notification-permission-asked", true).apply()
                    notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }

            LaunchedEffect(model.permissionRequest) {
                if (model.permissionRequest) {
                    val intent = VpnService.prepare(this@MainActivity)
                    // The request is acknowledged before launching, so the flag can drop and a
                    // later request re-triggers this effect.
                    model.permissionLaunched()
                    // A null intent means VPN consent is already held, so success is reported
                    // without showing a dialog.
                    if (intent != null) permission.launch(intent) else model.permissionResult(true)
                }
            }

            var accepted by remember {
                mutableStateOf(preferences.getBoolean("privacy-accepted-v1", false))
            }
            FastVpnApp(
                model = model,
                privacyAccepted = accepted,
                onPrivacyAccepted = {
                    preferences.edit().putBoolean("privacy-accepted-v1", true).apply()
                    accepted = true
                },
                onPrivacyDecline = { finish() },
                onOpenLink = { url ->
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (_: ActivityNotFoundException) {
                        // The failure becomes a model notice instead of an uncaught exception.
                        model.notice = "No application is available to open this link."
                    }
                },
            )
        }
    }
}
