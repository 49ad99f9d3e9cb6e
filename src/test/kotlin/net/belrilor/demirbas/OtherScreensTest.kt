/*
 * Builds SettingsActivity and SecActivity directly, with no login or server, and checks what each
 * shows and saves. The settings screen reads and writes the app's shared preferences through
 * Util.getPrefs. So values written there before an activity is built show up in its fields.
 */
package net.belrilor.demirbas

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.qualeno.mylib.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 13 and 14: SettingsActivity and SecActivity, started as an intent would start them. */
@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {

    @Test
    fun settingsShowsAndSavesFuelMultipliers() {
        var activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The fields are looked up through lambdas so they follow the activity variable, which is
        // replaced by a fresh instance later in the test.
        val lt = { activity.findViewById<EditText>(R.id.editLtMultiplier) }
        val tl = { activity.findViewById<EditText>(R.id.editTlMultiplier) }
        assertEquals("1", lt().text.toString())
        assertEquals("1", tl().text.toString())

        val prefs = Util.getPrefs(TestEnv.app)
        // Saving keeps a positive value and stores 1 for a negative value, zero or an empty field.
        // For example, "2.5" and "-3" store 2.5 and 1, "0" and "4" store 1 and 4, and an empty tl
        // field stores 1.
        lt().setText("2.5"); tl().setText("-3")
        activity.findViewById<View>(R.id.btnKaydet).performClick()
        assertEquals(2.5f, prefs.getFloat("yakit_carpan_lt", 0f))
        assertEquals(1f, prefs.getFloat("yakit_carpan_tl", 0f))
        lt().setText("0"); tl().setText("4")
        activity.findViewById<View>(R.id.btnKaydet).performClick()
        assertEquals(1f, prefs.getFloat("yakit_carpan_lt", 0f))
        assertEquals(4f, prefs.getFloat("yakit_carpan_tl", 0f))
        tl().setText("")
        activity.findViewById<View>(R.id.btnKaydet).performClick()
        assertEquals(1f, prefs.getFloat("yakit_carpan_tl", 0f))

        // Writing the preferences directly and building a new activity tests loading. A whole
        // number shows without decimals ("3"), other values as written ("1.1"), and saving
        // unchanged keeps 1.1.
        prefs.edit().putFloat("yakit_carpan_tl", 3f).putFloat("yakit_carpan_lt", 1.1f).apply()
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("3", tl().text.toString())
        assertEquals("1.1", lt().text.toString())
        activity.findViewById<View>(R.id.btnKaydet).performClick()
        assertEquals(1.1f, prefs.getFloat("yakit_carpan_lt", 0f))
        // The home (up) item finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun secActivityOpensEmptyAndBackOrUpCloses() {
        val activity = Robolectric.buildActivity(SecActivity::class.java).setup().get()
        // Started without extras, SecActivity puts nothing in its frame, and both back and up
        // finish it.
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.sec_frame).childCount)
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.sec_frame))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        val other = Robolectric.buildActivity(SecActivity::class.java).setup().get()
        shadowOf(other).clickMenuItem(android.R.id.home)
        assertTrue(other.isFinishing)
    }
}
