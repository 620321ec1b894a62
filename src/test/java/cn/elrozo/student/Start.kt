/*
 * Starts the app against the stub server, accepts the privacy gate, prints every text and content
 * description on the gate and on the main screen, and saves the main screen as a PNG. The screen
 * size and density are fixed, and the native graphics mode lets drawing into a bitmap produce real
 * pixels.
 */
package cn.elrozo.student

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): `mvn -B -o test -Dtest=Start`. Starts the stub server, runs
 * MainActivity with the app pointed at it, accepts the privacy gate as a first-time user does,
 * prints the texts on each screen and saves the main screen as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class Start {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        // Printing the stub's address lets its answers be checked by hand while the test runs.
        println("stub server: ${stub.server.baseUrl}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntilShown("同意")
            printScreen("privacy gate")
            compose.onNodeWithText("同意").performClick()
            // Waits for two texts, so both the tab bar and the k1 entry have drawn before the
            // capture.
            compose.waitUntilShown("个人中心")
            compose.waitUntilShown("科目一")
            printScreen("main")
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                // At 360×740 dp and xhdpi (2×), the bitmap comes to 720×1480 px.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                // The relative path resolves against the working directory of the test run.
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("saved target/start.png")
        }
    }

    private fun printScreen(name: String) {
        // The unmerged tree gives each node's own texts. The root is left out, and a node's Text
        // values are joined with its content descriptions.
        val texts = compose.onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }
        println("== $name ==")
        // Blank entries are skipped, so only readable texts are printed.
        texts.filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
