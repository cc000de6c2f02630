package com.renvabex.tochki.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renvabex.tochki.app.ui.main.MainActivity
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.internal.TextListener
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess

/**
 * The app's start (README, "Starting the app"): the stand-in server, then the app under Robolectric as
 * a phone starts it (MainApplication, then MainActivity or the activity named by -Dhost.activity; first
 * signed in with -Dhost.contact), the main looper running for -Dhost.seconds while the app talks to the
 * server, then the screen printed and drawn to target/screen.png.
 */
object AppHost {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().apply { addListener(TextListener(System.out)) }.run(AppStart::class.java)
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Robolectric's run of the app for [AppHost]: a program entry, not a test (surefire runs only *Test). */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppStart {
    companion object {
        // Started inside Robolectric's sandbox, whose classes (the server's too) are its own: Host.signIn
        // takes the server the sandbox knows
        private lateinit var server: StandInServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = Host.startServer()
            println("Stand-in server: ${server.url}")
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.shutdown()
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun start() {
        System.getProperty("host.contact")?.takeIf { it.isNotBlank() }?.let { println("Signed in as uid ${Host.signIn(server, it)}") }
        val name = System.getProperty("host.activity").orEmpty().ifBlank { MainActivity::class.java.name }
        var activity: Activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>).setup().get()
        val seconds = System.getProperty("host.seconds")?.toLongOrNull() ?: 8L
        Host.runUntil(1000L * seconds)
        // An activity the app starts (the registration screen on the first run) comes to the front, as on a phone
        while (true) {
            val next = shadowOf(activity).nextStartedActivity ?: break
            if (next.component?.packageName != activity.packageName) break
            println("${activity.javaClass.simpleName} started ${next.component?.className}")
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            Host.runUntil(1000L * seconds)
        }

        val root = activity.window.decorView
        println("Screen of ${activity.javaClass.name}:")
        printView(root, 0)

        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen drawn to ${png.absolutePath} (${root.width}x${root.height})")
    }

    /** Each visible view: class, id name and text, indented by depth. */
    private fun printView(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID && view.id ushr 24 != 0) runCatching { "#" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + id + text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printView(view.getChildAt(i), depth + 1)
    }
}
