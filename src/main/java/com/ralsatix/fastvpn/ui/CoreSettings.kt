/*
 * Renders the connection settings screen, where the user picks local processing or imports a JSON
 * outbound for a country chip and then selects it, removes it or changes the ByeDPI and DNS
 * options. JSON reaches FastVpnModel.importProfile in one of two ways: as pasted text, or as a
 * document that is read on the IO dispatcher with a size cap. The country, text and busy states
 * are shared by both import paths. busy is set before each import and cleared by the import
 * callback or by a read failure. Editing controls stay disabled unless the tunnel is idle and no
 * import is running.
 */
package com.ralsatix.fastvpn.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ralsatix.fastvpn.FastVpnModel
import com.ralsatix.fastvpn.core.LocationCatalog
import com.ralsatix.fastvpn.core.TunnelState
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CoreSettings(model: FastVpnModel, back: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Local mode has no chip in the row below, so when it is the current selection the chip
    // selection starts at "HK"; any other selected code carries over as it is.
    var country by remember { mutableStateOf(if (model.selected.code == "LOCAL") "HK" else model.selected.code) }
    var text by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val tunnel by model.tunnel.collectAsState()
    // Treated as idle for any tunnel state other than Connected or Connecting.
    val idle = tunnel !is TunnelState.Connected && tunnel !is TunnelState.Connecting
    // A null uri means the picker was cancelled, and then nothing happens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            busy = true
            try {
                val value = withContext(Dispatchers.IO) {
                    // A null stream from the resolver throws here and ends in the catch below,
                    // like any other read failure.
                    val input = context.contentResolver.openInputStream(uri)!!
                    input.use {
                        // Stops reading once past 1 MB; anything larger is rejected below.
                        val data = ByteArrayOutputStream()
                        val chunk = ByteArray(8 * 1024)
                        // The loop runs while the buffer holds at most 1,048,576 bytes, so a last
                        // chunk can push it past that. For example, after 128 full 8 KB chunks the
                        // size is exactly 1,048,576, so one more read runs; if it returns data,
                        // the size reaches 1,056,768 and the check below fails.
                        while (data.size() <= 1024 * 1024) {
                            val read = it.read(chunk)
                            if (read < 0) break
                            data.write(chunk, 0, read)
                        }
                        val bytes = data.toByteArray()
                        // A failed require throws IllegalArgumentException, which the catch turns
                        // into the size notice.
                        require(bytes.size <= 1024 * 1024)
                        String(bytes, Charsets.UTF_8)
                    }
                }
                // busy is cleared by the model's callback, not here, so it stays true until
                // validation finishes.
                model.importProfile(country, value) { busy = false }
            } catch (e: Exception) {
                // busy is reset here as well, so a failed read does not leave every control
                // disabled.
                busy = false
                model.notice = "Could not read this JSON file (maximum 1 MB)."
            }
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Bar("Connection settings", back)
        Label("Local ByeDPI", 24, true)
        Label("Processes traffic on this device. Adds no VPN encryption and does not change your public IP.", 13)
        // Selects the first catalog entry and closes the screen.
        Button(onClick = { model.select(LocationCatalog.locations.first()); back() }, enabled = idle) { Text("Use Local ByeDPI") }
        HorizontalDivider()
        Label("Remote node", 24, true)
        Label("Import one sing-box outbound as JSON. IKEv2 files and subscription links are not supported. Assigning a country is a label, not verified server geography.", 13)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            LocationCatalog.locations.filter { it.code != "LOCAL" }.forEach { location ->
                FilterChip(selected = country == location.code, onClick = { country = location.code }, label = { Text(location.code) }, enabled = idle && !busy)
            }
        }
        // hasImportedNode is called again on every recomposition, so this label tracks the current
        // chip.
        Label(if (model.hasImportedNode(country)) "Node saved for $country" else "No private node saved for $country", 13)
        // The cap counts characters, not bytes, so multi-byte text can go over 1 MB once encoded.
        OutlinedTextField(value = text, onValueChange = { text = it.take(1_048_576) }, modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp), enabled = idle && !busy, label = { Text("JSON outbound object") })
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The pasted text is cleared only when the callback reports that the profile was
            // saved; on failure it stays so it can be edited.
            Button(onClick = { busy = true; model.importProfile(country, text) { saved -> busy = false; if (saved) text = "" } }, enabled = idle && !busy && text.isNotBlank()) { Text(if (busy) "Validating…" else "Save JSON") }
            // The MIME list is broad so that files without a JSON type can still be picked.
            // Content is checked by importProfile, not by type.
            OutlinedButton(onClick = { picker.launch(arrayOf("application/json", "text/*", "application/octet-stream")) }, enabled = idle && !busy) { Text("Open file") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Offered only when a node is saved for the chosen country, and it selects the catalog
            // location with that code.
            Button(onClick = { model.select(LocationCatalog.locations.first { it.code == country }); back() }, enabled = idle && !busy && model.hasImportedNode(country)) { Text("Use selected node") }
            // The screen stays open after removal, and the label above switches back to the
            // no-node text on the next recomposition.
            TextButton(onClick = { model.removeProfile(country) }, enabled = idle && !busy && model.hasImportedNode(country)) { Text("Remove node") }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                Label("Use ByeDPI for imported nodes", 14, true)
                Label("Fast VPN routes always use ByeDPI. This setting applies to your imported TCP node.", 12)
            }
            // The current value is read from the model, and each change goes straight to
            // updateByeDpi.
            Switch(checked = model.byeDpi, onCheckedChange = model::updateByeDpi, enabled = idle && !busy)
        }
        Label("Encrypted DNS", 16, true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each chip writes its string key through updateDnsProvider and shows as selected only
            // when dnsProvider equals that key.
            FilterChip(
                selected = model.dnsProvider == "cloudflare",
                onClick = { model.updateDnsProvider("cloudflare") },
                label = { Text("Cloudflare") },
                enabled = idle && !busy,
            )
            FilterChip(
                selected = model.dnsProvider == "alidns",
                onClick = { model.updateDnsProvider("alidns") },
                label = { Text("AL-DNS") },
                enabled = idle && !busy,
            )
        }
        Label("DNS uses your selected DoH provider. Fast VPN itself is excluded from device capture. Node secrets are stored privately with Android Keystore encryption.", 12, color = Ink.quiet)
        // Shown whenever the tunnel is connecting or connected, which is when the controls above
        // are disabled.
        if (!idle) Label("Disconnect before editing connection settings.", 13)
    }
}
