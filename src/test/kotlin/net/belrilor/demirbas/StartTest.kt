/*
 * Checks where SplashActivity sends the user and how the tutorial behaves, using the real App and
 * the preferences each test saves. splashOpens builds a new splash and moves the main looper's
 * clock on three seconds so the delayed hand-off runs. It then returns the intent that was
 * started. A test can therefore change preferences between calls and watch the route change.
 */
package net.belrilor.demirbas

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.children
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import com.qualeno.mylib.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs 1 and 2: the launcher's routing and the tutorial, as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * A getter, so each use reads the application Robolectric made for the current test.
     */
    private val app: App get() = RuntimeEnvironment.getApplication() as App

    private fun splashOpens(): android.content.Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun splashRoutesByTutorialAndStoredUser() {
        // With nothing saved, the tutorial opens first. Once ogretici_key is saved the route is
        // LoginActivity, and with user_key as well it is MainActivity, with api_checked_key set to
        // true.
        assertEquals(OgreticiActivity::class.java.name, splashOpens().component!!.className)
        Util.savePref(app, "ogretici_key", "true")
        assertEquals(LoginActivity::class.java.name, splashOpens().component!!.className)
        // A user JSON holding only the id and code is enough for the route to become MainActivity.
        Util.savePref(app, "user_key", "{\"TB_KULLANICI_ID\":3,\"KLL_KOD\":\"ali\"}")
        val main = splashOpens()
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("api_checked_key", false))
    }

    @Test
    fun splashLeftBeforeItsDelayOpensTheNextScreenOnReturn() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // A splash paused and stopped before its delay ends starts nothing while in the
        // background. After restart and resume the delay runs again and the tutorial opens.
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(controller.get().isFinishing)
        controller.restart().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(controller.get().isFinishing)
        assertEquals(OgreticiActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun tutorialDotsFollowPagesAndCloseOpensLogin() {
        val controller = Robolectric.buildActivity(OgreticiActivity::class.java).setup()
        val activity = controller.get()
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        val dots = activity.findViewById<LinearLayout>(R.id.indicatorsLinear)
        // Nine pages with one dot each. Moving to page 4 leaves only the dot at index 4 selected.
        assertEquals(9, pager.adapter!!.count)
        assertEquals(9, dots.childCount)
        pager.currentItem = 4
        assertEquals(listOf(4), dots.children.mapIndexedNotNull { i, v -> if (v.isSelected) i else null }.toList())

        activity.findViewById<View>(R.id.btnClose).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // ogretici_key is checked only after pause, once the tutorial is left.
        controller.pause()
        assertTrue(Util.hasPref(app, "ogretici_key"))
    }

    @Test
    fun tutorialCloseOpensMainForStoredUser() {
        // With a stored user, closing the tutorial skips login and opens MainActivity with the
        // same api_checked_key flag the splash sets.
        Util.savePref(app, "user_key", "{\"TB_KULLANICI_ID\":3}")
        val activity = Robolectric.buildActivity(OgreticiActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnClose).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("api_checked_key", false))
    }
}
