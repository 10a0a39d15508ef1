package com.galvelia.warehouse

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Drives the running app through Compose's semantics tree (ui-test is not served): the host's
 * part, finding nodes by their text, clicking and typing, and letting the main looper run.
 */
class Screen private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    /** Lets the main looper run while the app works against the backend stand-in. */
    fun settle(rounds: Int = 10) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(rounds) {
            // As idleFor(50 ms), but task by task up to that time: a pop-up's frame loop (each frame moves
            // the clock on) would keep idleFor idling for ever.
            val end = SystemClock.uptimeMillis() + 50
            var tasks = 0
            while (tasks++ < 5000) {
                if (looper.isIdle) {
                    val next = looper.nextScheduledTaskTime.toMillis()
                    if (next == 0L || next > end) break
                    SystemClock.setCurrentTimeMillis(next)
                }
                looper.runOneTask()
            }
            if (end > SystemClock.uptimeMillis()) SystemClock.setCurrentTimeMillis(end)
            // As ui-test does: lazy lists compose their new items only when measured.
            windows().flatMap(::roots).forEach { it.measureAndLayoutForTest() }
            Thread.sleep(20)
        }
    }

    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /** Open pop-ups (a DropdownMenu's), newest first: their windows stand only in WindowManagerGlobal. */
    @Suppress("UNCHECKED_CAST")
    private fun popups(): List<View> = Class.forName("android.view.WindowManagerGlobal").let { global ->
        (global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<View>)
            .filter { it.javaClass.simpleName == "PopupLayout" }.reversed()
    }

    private fun windows(): List<View> =
        popups() + listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView) + activity.window.decorView

    /** Every node on screen, the latest dialog's first when one is showing. */
    fun nodes(): List<SemanticsNode> = windows().flatMap(::roots).flatMap { it.semanticsOwner.rootSemanticsNode.all() }

    fun SemanticsNode.text(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotBlank() }

    fun has(text: String) = texts().any { text in it }

    /** Waits, letting the app work, until [text] shows. */
    fun waitFor(text: String, rounds: Int = 150): Screen {
        repeat(rounds) { if (has(text)) return this; settle(2) }
        fail("\"$text\" never showed; on screen: ${texts()}")
        return this
    }

    /** Clicks the node that shows [text] (exactly, else within its text) and can be clicked, or holds such a node. */
    fun click(text: String): Screen {
        // A lazy list composes only what is in view: scroll down until the text shows.
        repeat(20) {
            if (has(text)) return@repeat
            nodes().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                ?.let { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 800f); settle(1) }
        }
        // A disabled control takes no tap, as on a device.
        fun SemanticsNode.tappable() = config.getOrNull(SemanticsActions.OnClick) != null && SemanticsProperties.Disabled !in config
        val clickable = nodes().filter { it.tappable() }
        val node = (clickable.firstOrNull { it.text() == text } ?: clickable.firstOrNull { text in it.text() })
            ?: nodes().firstOrNull { text in it.text() }?.let { generateSequence(it) { n -> n.parent }
                .firstOrNull { n -> n.tappable() } }
        assertNotNull("nothing clickable shows \"$text\"; on screen: ${texts()}", node)
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        return this
    }

    /** Types into the [index]th text field whose label or text contains [label]. */
    fun type(label: String, value: String, index: Int = 0): Screen {
        fun fields() = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null && label in it.text() }
        repeat(60) { if (fields().size <= index) settle(2) }
        val fields = fields()
        if (fields.size <= index) fail("no field \"$label\"; on screen: ${texts()}")
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle(2)
        return this
    }

    /** Plays the system picker's part: answers the newest request the app started with [result]. */
    fun answerPicker(result: Intent): Screen {
        repeat(20) { if (shadowOf(activity).peekNextStartedActivityForResult() == null) settle(2) }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertNotNull("the app opened no picker; on screen: ${texts()}", started)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        settle()
        return this
    }

    /** Answers a save picker with [file], as a person choosing where to save. */
    fun saveTo(file: File): Screen = answerPicker(Intent().setData(Uri.fromFile(file.apply { parentFile!!.mkdirs() })))

    /** Answers an open picker with files of these names and contents, as content Uris. */
    fun pick(vararg files: Pair<String, ByteArray>): Screen {
        val uris = files.map { (name, bytes) ->
            Uri.parse("content://com.galvelia.warehouse.test/$name").also { uri ->
                shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
            }
        }
        val result = Intent().setData(uris.first())
        if (uris.size > 1) {
            result.clipData = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        return answerPicker(result)
    }

    /** Saves what the activity shows as target/screenshots/[name].png. */
    fun screenshot(name: String): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return File("target/screenshots/$name.png").apply {
            parentFile!!.mkdirs()
            FileOutputStream(this).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** The next launch of the app, as a person reopening it. */
    fun relaunch(): Screen {
        controller.pause().stop().destroy()
        return launch()
    }

    companion object {
        fun launch(): Screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup()).apply { settle() }

        /** Launches the app and signs in as the seeded admin, up to the workbench. */
        fun signIn(): Screen =
            launch().type("站点地址", Backend.SITE).type("账号或邮箱", "admin").type("密码", "Admin@12345").click("登录").waitFor("今日入库")
    }
}
