package com.galvelia.warehouse

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way a device would, with the stand-ins in place of the key store and the WMS
 * site; prints the texts on screen and saves target/screenshots/start.png. Its name is outside
 * surefire's default includes, so it runs only on request: mvn -B test -Dtest=WarehouseLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WarehouseLauncher {
    @Test
    fun start() {
        com.galvelia.keystore.AndroidKeyStoreProvider.install()
        // The site must outlive Robolectric's sandbox, so it is loaded by the system class loader.
        ClassLoader.getSystemClassLoader().loadClass("com.galvelia.wms.WmsServer").getMethod("start").invoke(null)
        // Looked up by name while MainActivity.kt is still on the pom's exclude list; once it compiles
        // this reads Robolectric.buildActivity(MainActivity::class.java).
        val activity = Robolectric.buildActivity(Class.forName("com.galvelia.warehouse.MainActivity").asSubclass(Activity::class.java)).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        // Restoring a sign-in goes through the network on another thread, so the looper is given time.
        repeat(20) { looper.idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        val view = activity.window.decorView
        composeRoots(view).forEach { root -> texts(root.semanticsOwner.rootSemanticsNode).forEach(::println) }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("截图：${file.absolutePath}")
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap(::texts)
}
