package com.nornevik.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import backend.BackendStandIn
import com.nornevik.Globals
import com.nornevik.login.LoginActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on its host: Robolectric runs the launcher, login.LoginActivity, as a device would,
 * with the stand-ins from stubs/ in place (the backend stand-in is started and the JVM pointed at it).
 * It prints what the screen shows and saves a PNG of it to target/start/. This does only the host's
 * part; everything on screen is the app's own. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        BackendStandIn.start(Globals.api_host)
        ActivityScenario.launch(LoginActivity::class.java).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                println("== ${activity.javaClass.name} shows:")
                show(root)
                // createBitmap throws on a zero width or height, so the main looper must have been
                // idled first for the window to be laid out.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                // A relative path, resolved against the working directory the test runs in.
                val png = File("target/start/login.png").absoluteFile
                png.parentFile!!.mkdirs()
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== screenshot: $png")
            }
        }
    }

    private fun show(view: View) {
        // isShown is false when any ancestor is hidden, so a hidden subtree is skipped whole.
        if (!view.isShown) return
        if (view is TextView) {
            // An empty field prints its hint in brackets, or "[]" when it has no hint.
            val text = if (view is EditText && view.text.isEmpty()) "[${view.hint ?: ""}]" else view.text.toString()
            println("  ${view.javaClass.simpleName}: $text")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }
}
