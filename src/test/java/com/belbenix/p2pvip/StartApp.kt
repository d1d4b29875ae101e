package com.belbenix.p2pvip

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * The app's start on this machine: stubs/server.py on the port the settings name, then
 * MainActivity under Robolectric. -Dsteps="click:TV;type:Senha=x;desc:live;wait:text;back;restart"
 * drives it as a user would; after each step the text on screen is printed and a PNG is saved in
 * target/start-N.png. Not a test: run it as the README says.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    @Test
    fun start() {
        val server = ProcessBuilder("python3", "stubs/server.py").inheritIO().start()
        try {
            waitFor(10_000) { runCatching { Socket("127.0.0.1", 8765).close() }.isSuccess }
            scenario = ActivityScenario.launch(MainActivity::class.java)
            show(0, "start")
            System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }
                .forEachIndexed { i, step -> run(step.trim()); show(i + 1, step) }
        } finally {
            scenario?.close()
            server.destroy()
        }
    }

    private fun run(step: String) {
        val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "click" -> {
                rule.waitForText(arg)
                rule.onAllNodesWithText(arg, substring = true)[0].apply { runCatching { performScrollTo() } }.performClick()
            }
            "desc" -> rule.onAllNodesWithContentDescription(arg)[0].performClick()
            "type" -> arg.split('=', limit = 2).let { (label, value) ->
                rule.waitForText(label); rule.onAllNodesWithText(label)[0].performTextInput(value)
            }
            "wait" -> rule.waitForText(arg, 60_000)
            "back" -> scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "restart" -> { scenario!!.close(); scenario = ActivityScenario.launch(MainActivity::class.java) }
            "sleep" -> settle(arg.toLong())
        }
        settle(3_000)
    }

    /** Lets [ms] of the app's time pass, with replies arriving in between. */
    private fun settle(ms: Long) = repeat((ms / 250).toInt()) {
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
        Thread.sleep(40)
    }

    private fun show(n: Int, step: String) {
        rule.waitForIdle()
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
            node.children.forEach { walk(it) }
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("== step $n ($step): ${lines.joinToString(" | ")}")
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start-$n.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
