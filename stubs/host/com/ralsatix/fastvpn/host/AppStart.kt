// The start command's host run (README: "Start the app"): launches MainActivity under Robolectric
// with the stand-ins running, and saves pictures of the first screen (target/start.png) and of the
// main screen after consent (target/start-main.png). Not a test: Surefire runs it only when named.
package com.ralsatix.fastvpn.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.ralsatix.fastvpn.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var activity: MainActivity

    @Test fun start() {
        AndroidHost.install()
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        rule.waitUntil(20_000) { AndroidHost.step(); rule.onAllNodesWithText("Accept").fetchSemanticsNodes().isNotEmpty() }
        save("start.png")
        rule.onNodeWithText("Accept").performClick()
        rule.waitUntil(20_000) { AndroidHost.step(); rule.onAllNodesWithText("Connect").fetchSemanticsNodes().isNotEmpty() }
        // Past the launch.
        rule.mainClock.advanceTimeBy(2_000)
        save("start-main.png")
    }

    private fun save(name: String) {
        val file = File("target", name)
        val view = activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }
}
