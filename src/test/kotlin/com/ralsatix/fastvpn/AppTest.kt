package com.ralsatix.fastvpn

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralsatix.fastvpn.core.TunnelRuntime
import com.ralsatix.fastvpn.core.TunnelState
import com.ralsatix.fastvpn.host.AndroidHost
import com.ralsatix.fastvpn.ui.PearlView
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val zone = TimeZone.getDefault()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    @Before fun start() {
        AndroidHost.install()
        TunnelRuntime.state.value = TunnelState.Disconnected
    }

    @After fun stop() {
        TimeZone.setDefault(zone)
        if (::activity.isInitialized && AndroidHost.service() != null) {
            model().disconnect()
            waitFor { AndroidHost.service() == null }
        }
        if (::scenario.isInitialized) scenario.close()
    }

    private fun launch(accepted: Boolean = true) {
        app.getSharedPreferences("fastvpn", Context.MODE_PRIVATE).edit().putBoolean("privacy-accepted-v1", accepted).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        // The main body takes touches once the launch is over and the region check has passed.
        if (accepted) waitFor { model().mainlandBlocked == false }
    }

    private fun model() = ViewModelProvider(activity)[FastVpnModel::class.java]

    private fun pearl(view: View = activity.window.decorView): PearlView = view as? PearlView
        ?: (0 until (view as ViewGroup).childCount).firstNotNullOf { runCatching { pearl(view.getChildAt(it)) }.getOrNull() }

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000) { AndroidHost.step(); condition() }

    private fun shows(text: String) = waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        shows(text)
        rule.onNodeWithText(text).performClick()
    }

    /** Gives resultCode as the answer of the VPN consent dialog that the app started. */
    private fun answerConsent(resultCode: Int) {
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, null)
    }

    @Test fun privacyAcceptIsStoredAndDeclineCloses() {
        launch(accepted = false)
        tap("Accept")
        shows("Connect")
        assertTrue(app.getSharedPreferences("fastvpn", Context.MODE_PRIVATE).getBoolean("privacy-accepted-v1", false))
        scenario.close()
        launch(accepted = false)
        tap("Decline")
        assertTrue(activity.isFinishing)
    }

    @Test fun policyLinkOpensThroughTheSystem() {
        launch(accepted = false)
        tap("Privacy Policy")
        assertEquals("https://fastvpn.example/privacy", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun mainlandShowsOnlyTheRegionScreen() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        launch(accepted = false)
        tap("Accept")
        tap("Exit")
        rule.onNodeWithText("Not available in your region").assertExists()
        assertTrue(activity.isFinishing)
    }

    @Test fun locationListIsSortedAndAPickPersists() {
        launch()
        shows("Hong Kong")
        rule.onNodeWithContentDescription("Choose location").performClick()
        shows("Locations")
        val names = listOf("Hong Kong", "Local ByeDPI", "Australia", "Germany", "France", "Japan", "Singapore", "United States")
        // The list lies over the main body, so its rows come last.
        val tops = names.map { rule.onAllNodesWithText(it).fetchSemanticsNodes().last().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        waitFor { rule.onAllNodesWithText("Ready").fetchSemanticsNodes().size == 4 }
        tap("Japan")
        waitFor { rule.onAllNodesWithText("Locations").fetchSemanticsNodes().isEmpty() }
        assertEquals("JP", FastVpnModel(app).selected.code)
    }

    @Test fun powerButtonConnectsAfterConsentAndDisconnects() {
        launch()
        tap("Connect")
        answerConsent(Activity.RESULT_OK)
        shows("Connected · 0 seconds")
        // The connected time ticks on while the tunnel is up.
        waitFor { rule.onAllNodesWithText("Connected · ", substring = true).fetchSemanticsNodes()
            .any { "0 seconds" !in it.config[SemanticsProperties.Text].joinToString() } }
        assertEquals("protected", pearl().scene.phase)
        // The first connection asks for the notification permission.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        tap("Disconnect")
        shows("Not connected")
        assertEquals("waiting", pearl().scene.phase)
        shows("Duration:")
    }

    @Test fun settingsImportShowsNoticeThenSavesNode() {
        launch()
        tap("Connection settings")
        shows("JSON outbound object")
        rule.onNodeWithText("JSON outbound object").performTextInput("{oops")
        tap("Save JSON")
        shows("Enter one sing-box outbound JSON object.")
        tap("Dismiss")
        waitFor { rule.onAllNodesWithText("Enter one sing-box outbound JSON object.").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("JSON outbound object").performTextReplacement("""{"type":"trojan","server":"a.example","server_port":443,"password":"p"}""")
        tap("Save JSON")
        shows("Node saved for HK")
    }

    @Test fun reportOpensTheLinkAfterDisconnecting() {
        launch()
        tap("Report a problem")
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("https://fastvpn.example/report", shadowOf(app).nextStartedActivity.dataString)
        // A failed connection leaves no tunnel, so the report opens after it too. The activity
        // lists the link before the consent dialog.
        assertEquals("https://fastvpn.example/report", shadowOf(activity).nextStartedActivityForResult.intent.dataString)
        tap("Connect")
        answerConsent(Activity.RESULT_CANCELED)
        shows("VPN permission was not granted.")
        tap("Report a problem")
        // The consent dialog's start comes first.
        waitFor { shadowOf(app).nextStartedActivity?.dataString == "https://fastvpn.example/report" }
    }

    @Config(qualifiers = "+ru-rRU")
    @Test fun russianCopyWithPluralDuration() {
        app.getSharedPreferences("page-state", Context.MODE_PRIVATE).edit().putString("session-country", "JP")
            .putLong("session-start", 1_000_000L).putLong("session-end", 1_000_000L + 22 * 60_000L).commit()
        launch()
        shows("Подключить")
        shows("Fast VPN: быстро и надёжно")
        shows("Длительность: 22 минуты")
    }
}
