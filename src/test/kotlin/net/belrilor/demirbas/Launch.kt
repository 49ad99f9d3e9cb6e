/*
 * Walks the app's chain of activities from SplashActivity: builds each activity with the intent
 * that started it, draws its decor view into a bitmap and saves it as a numbered PNG, then follows
 * the next activity it started. The loop stops when an activity starts nothing or after ten
 * screens.
 */
package net.belrilor.demirbas

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command (README): starts the API server replacement, then the app in its host,
 * Robolectric, from its launcher, following the activities it opens and saving a PNG of each
 * screen under target/screens/. Left out of the test suite; run with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launch {
    @Test
    fun run() {
        println("API server replacement at " + TestEnv.server.baseUrl())
        val dir = File("target/screens").apply { mkdirs() }
        var intent: Intent? = Intent(TestEnv.app, SplashActivity::class.java)
        var n = 0
        while (intent != null && n < 10) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            // Both sides are at least 1 because createBitmap rejects a zero size, which a window
            // not laid out would report.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(dir, "${++n}-${type.simpleName}.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen $n: ${type.simpleName} -> $file")
            // Moves the main looper's clock three seconds ahead so starts posted with a delay
            // happen before nextStartedActivity is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            intent = shadowOf(activity).nextStartedActivity
        }
    }
}
