/*
 * Opens MainActivity with a user already stored by TestEnv.signIn, then checks what the main
 * screen and its navigation drawer show and do. drawer and screen are getters, so every use sees
 * the current view tree and whichever fragment is in main_fragment_holder at that moment.
 * Robolectric draws no frames, so every step that opens or closes the drawer is followed by
 * settle. settle steps the looper and the drawer's slide until the slide ends. started drains the
 * queue of activities the main activity has started since it was last called.
 */
package net.belrilor.demirbas

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.request.Request
import com.google.android.material.navigation.NavigationView
import com.qualeno.mylib.Util
import net.belrilor.demirbas.TestEnv.app
import net.belrilor.demirbas.TestEnv.waitUntil
import net.belrilor.demirbas.fragment.Demirbas.DemirbasSorgulamaFragment
import net.belrilor.demirbas.fragment.MainFragment
import net.belrilor.demirbas.fragment.barkod.BarkodFragment
import net.belrilor.demirbas.fragment.barkod.BluetoothFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

/** Jobs 6 and 7: the main screen and its drawer, with a user signed in against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var main: MainActivity
    private val drawer get() = main.findViewById<DrawerLayout>(R.id.drawer_layout)
    private val screen get() = main.supportFragmentManager.findFragmentById(R.id.main_fragment_holder)

    /**
     * Passing the drawer makes TestEnv.settle call its computeScroll on every step, which is what
     * carries the open or close slide to its end.
     */
    private fun settle() = TestEnv.settle(drawer)

    @Before
    fun start() {
        TestEnv.signIn()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the first fragment attach and the first server answers arrive before any test looks
        // at the screen.
        settle()
    }

    /**
     * Opens the drawer fully before clicking one of its buttons. The second settle lets the drawer
     * close and the chosen screen replace the old one.
     */
    private fun fromDrawer(button: Int) {
        drawer.openDrawer(GravityCompat.START)
        settle()
        main.findViewById<View>(button).performClick()
        settle()
    }

    /**
     * generateSequence stops at the first null, so the list holds every activity started since the
     * previous call, in order. Calling it empties that queue, so a call whose result is ignored
     * just clears it.
     */
    private fun started() = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className }.toList()

    @Test
    fun mainScreenShowsUserAndModules() {
        val header = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        // The header title comes from KLL_TANIM in the stored user.
        assertEquals("Sistem Yöneticisi", header.findViewById<TextView>(R.id.textTitle).text.toString())
        val image = header.findViewById<ImageView>(R.id.imageMenu)
        // The header image is loaded by Glide from the server. The test waits until Glide's
        // request kept on that view reports itself complete.
        waitUntil("the user's image from the server") {
            (image.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as? Request)?.isComplete == true
        }

        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        // Position 0 is the user card. The module tiles follow from position 1, which is why tiles
        // starts there and must match module_list in order.
        val top = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Sistem Yöneticisi", top.findViewById<TextView>(R.id.text_user_name).text.toString())
        assertEquals("admin", top.findViewById<TextView>(R.id.text_user_emal).text.toString())
        // The card's date text starts with today's date in dd.MM.yyyy form.
        assertTrue(top.findViewById<TextView>(R.id.text_tarih).text.startsWith(SimpleDateFormat("dd.MM.yyyy").format(Date())))
        fun tiles() = (1 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.textTitle).text.toString()
        }
        assertEquals(app.resources.getStringArray(R.array.module_list).toList(), tiles())

        // SwipeRefreshLayout keeps its listener in a private field, so the test fetches it by
        // reflection and calls onRefresh as a pull would. Afterwards the spinner must be off and
        // the tiles unchanged.
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
        assertFalse(swipe.isRefreshing)
        assertEquals(app.resources.getStringArray(R.array.module_list).toList(), tiles())

        // The tile at position 2 leaves MainFragment in place, while the tile at position 3 opens
        // BarkodFragment.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        settle()
        assertTrue(screen is MainFragment)
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        settle()
        assertTrue(screen is BarkodFragment)
    }

    @Test
    fun drawerButtonsOpenTheirScreenOnceClosed() {
        drawer.openDrawer(GravityCompat.START)
        settle()
        // The click only starts closing the drawer: right after it the old screen is still shown.
        // The new screen takes over once the drawer has finished closing during settle.
        main.findViewById<View>(R.id.btnDemirbasSorgu).performClick()
        assertTrue(screen is MainFragment)
        settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertTrue(screen is DemirbasSorgulamaFragment)
        fromDrawer(R.id.btnBarkodIslem)
        assertTrue(screen is BarkodFragment)
        fromDrawer(R.id.btnAyarlar)
        assertTrue(screen is BluetoothFragment)
        fromDrawer(R.id.btnAnasayfa)
        assertTrue(screen is MainFragment)
        // Clears activities started by earlier steps, so the next check sees only what the
        // tutorial button starts.
        started()
        fromDrawer(R.id.btnOgretici)
        assertEquals(listOf(OgreticiActivity::class.java.name), started())
        // Exit removes user_key and starts LoginActivity.
        fromDrawer(R.id.btnCikis)
        assertEquals(listOf(LoginActivity::class.java.name), started())
        assertFalse(Util.hasPref(app, "user_key"))
    }

    @Test
    fun backGoesToTheScreenThenTheDrawerThenThePreviousScreen() {
        fromDrawer(R.id.btnDemirbasSorgu)
        val assets = screen as DemirbasSorgulamaFragment
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        // The first page of assets holds 10 items, and a search narrows it to somewhere between 1
        // and 9, which tells the two states apart.
        waitUntil("first page") { list.adapter!!.itemCount == 10 }
        val search = main.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.search).actionView
                as androidx.appcompat.widget.SearchView
        search.isIconified = false
        search.setQuery("Masaüstü", false)
        waitUntil("search results") { list.adapter!!.itemCount in 1..9 }
        drawer.openDrawer(GravityCompat.START)
        settle()

        // Back is handled in layers. The first press closes the open search view. The second
        // restores the full first page and clears the subtitle while the drawer stays open. The
        // third closes the drawer over the same fragment instance. Only the fourth returns to
        // MainFragment.
        main.onBackPressed()
        assertTrue(search.isIconified)
        main.onBackPressed()
        waitUntil("the whole first page again") { list.adapter!!.itemCount == 10 }
        assertNull(main.supportActionBar!!.subtitle)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        main.onBackPressed()
        settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertTrue(screen === assets)
        main.onBackPressed()
        settle()
        assertTrue(screen is MainFragment)
    }

    @Test
    fun fiveQuickTapsOnTheVersionLogOut() {
        val version = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.textVersion)
        // One tap is a down and an up at the same point, sent straight to the version view's touch
        // handler.
        fun tap() = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            version.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0))
        }
        // Four quick taps followed by a pause show that a broken series does not log out.
        repeat(4) { tap() }
        Thread.sleep(500)
        tap() // after a pause: only resets the count
        repeat(4) { tap() }
        // After the reset tap and four more, the count toast reads "1" and nothing has started.
        // The next tap shows "0", starts LoginActivity and leaves every preference cleared, not
        // only the user.
        assertEquals("1", ShadowToast.getTextOfLatestToast())
        assertTrue(started().isEmpty())
        tap()
        assertEquals("0", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(LoginActivity::class.java.name), started())
        assertTrue(Util.getPrefs(app).all.isEmpty())
    }
}
