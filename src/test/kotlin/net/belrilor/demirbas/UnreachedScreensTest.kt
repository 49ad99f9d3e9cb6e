/*
 * Opens screens and dialogs straight from code over a signed-in MainActivity, as a caller would.
 * openDetail puts a fragment into main_fragment_holder. SearchBottomSheetDialog is built either as
 * its own dialog or bound to the activity's sheet layout. Lists that come from the server are
 * awaited with TestEnv.waitUntil. Purely local steps only need idle, which runs what is due on the
 * main looper without moving its clock.
 */
package net.belrilor.demirbas

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.gms.vision.barcode.Barcode
import net.belrilor.demirbas.adapter.DemirbasAdapter
import net.belrilor.demirbas.fragment.Demirbas.DemirbasSorgulamaFragment_
import net.belrilor.demirbas.fragment.barkod.BarkodFragment
import net.belrilor.demirbas.fragment.barkod.BarkodPagerFragment
import net.belrilor.demirbas.fragment.barkod.BluetoothFragment
import net.belrilor.demirbas.qrcode.BarcodeCaptureActivity
import net.belrilor.demirbas.ui.SearchBottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 15: the screens nothing in the app opens, opened the way a caller would. */
@RunWith(RobolectricTestRunner::class)
class UnreachedScreensTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Stores a signed-in user and the server's address before the activity that reads them is
     * built.
     */
    private fun main(): MainActivity {
        TestEnv.signIn()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun barkodPagerHoldsPrinterSettingsAndBarcodePrinting() {
        val activity = main()
        val pagerFragment = BarkodPagerFragment.newInstance()
        activity.openDetail(R.id.main_fragment_holder, pagerFragment)
        idle()
        val pager = activity.findViewById<ViewPager>(R.id.mPager)
        assertEquals(2, pager.adapter!!.count)
        assertEquals(activity.getString(R.string.yazici_ayarlari), pager.adapter!!.getPageTitle(0))
        assertEquals(activity.getString(R.string.barkod_yazdirma), pager.adapter!!.getPageTitle(1))
        // fragments holds the pager's pages in order: printer settings first, barcode printing
        // second. Only the page on screen is resumed, and changing currentItem swaps which one is.
        val settings = pagerFragment.fragments[0] as BluetoothFragment
        val printing = pagerFragment.fragments[1] as BarkodFragment
        assertNotNull(settings.requireView().findViewById<View>(R.id.btnTara))
        assertTrue(settings.isResumed && !printing.isResumed)

        pager.currentItem = 1
        idle()
        assertTrue(printing.isResumed && !settings.isResumed)
        assertNotNull(printing.requireView().findViewById<View>(R.id.btnYazdir))
        // Once shown, the printing page fills lokasyonList from the server.
        TestEnv.waitUntil("locations of the printing page") { printing.lokasyonList?.isNotEmpty() == true }
    }

    @Test
    fun viewModelAssetQueryListsSearchesAndLooksUpBarcodes() {
        val activity = main()
        activity.openDetail(R.id.main_fragment_holder, DemirbasSorgulamaFragment_.newInstance())
        idle()
        val adapter = activity.findViewById<RecyclerView>(R.id.recyclerView).adapter as DemirbasAdapter
        // With no search, the query loads all 25 assets.
        TestEnv.waitUntil("all assets") { adapter.items.size == 25 }

        // Rebuilding the options menu and idling makes sure the search item exists on the toolbar
        // before its action view is read.
        activity.invalidateOptionsMenu()
        idle()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        (menu.findItem(R.id.search).actionView as SearchView).setQuery("dizüstü", false)
        // Searching "dizüstü" leaves 2 assets, both with that description, and puts the query into
        // the toolbar subtitle.
        TestEnv.waitUntil("search result") { adapter.items.size == 2 }
        assertTrue(adapter.items.all { it.tanim == "Dizüstü Bilgisayar" })
        assertEquals("\"dizüstü\" içeren demirbaşlar", activity.supportActionBar!!.subtitle)

        // The barcode action starts BarcodeCaptureActivity for a result. A returned barcode whose
        // value matches no asset shows the not-found toast.
        shadowOf(activity).clickMenuItem(R.id.action_barcode)
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BarcodeCaptureActivity::class.java.name, scan.intent.component!!.className)
        val unknown = Barcode().apply { displayValue = "YOK-1" }
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("Barcode", unknown))
        assertEquals(activity.getString(R.string.demirbas_bulunamadi), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun viewModelAssetQueryEndsLoadingWhenTheListFails() {
        TestEnv.signIn()
        // Binding port 0 and closing the socket at once gives a free port with nothing listening,
        // so every request to it fails.
        val port = java.net.ServerSocket(0).use { it.localPort }
        com.qualeno.mylib.Util.savePref(TestEnv.app, "base_url_key", "http://127.0.0.1:$port")
        com.qualeno.mylib.Util.savePref(TestEnv.app, "away_url_key", "http://127.0.0.1:$port")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.openDetail(R.id.main_fragment_holder, DemirbasSorgulamaFragment_.newInstance())
        val retry = activity.getString(R.string.err_msg)
        fun showing() = org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }
            .map { it.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString() }
        TestEnv.waitUntil("retry dialog") { retry in showing() }
        // The first failed load shows exactly one retry dialog. A pull-to-refresh then fails again
        // and adds a second one, and the spinner must still stop.
        assertEquals(listOf(retry), showing())

        val swipe = activity.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipe)
        (swipe.javaClass.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
        TestEnv.waitUntil("second retry dialog") { showing().size == 2 }
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun genericSheetFiltersAndReportsTheChosenItem() {
        val activity = main()
        // WITHOUT_BEHAVIOR shows the sheet as a dialog of its own. Its list has two rows besides
        // the items: 5 rows for 3 items, and 4 after "depo" leaves Depo A and Depo B. Position 3
        // is then Depo B.
        val sheet = SearchBottomSheetDialog(activity, null, SearchBottomSheetDialog.WITHOUT_BEHAVIOR)
        var chosen: Pair<Int, Any>? = null
        sheet.setOnSelectedListener { selecting, item -> chosen = selecting to item }
        sheet.setTitle(R.string.lokasyon_secin)
        sheet.show(listOf("Merkez Ofis", "Depo A", "Depo B"), null)
        idle()
        assertTrue(sheet.isShown)
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.search_recycler)
        assertEquals(5, list.adapter!!.itemCount)
        dialog.findViewById<EditText>(R.id.search_view).setText("depo")
        idle()
        assertEquals(4, list.adapter!!.itemCount)
        // A measure and layout pass makes the RecyclerView create its view holders. Without it,
        // findViewHolderForAdapterPosition finds none.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        idle()
        // The listener receives the title resource and the chosen item, and choosing closes the
        // sheet.
        assertEquals(R.string.lokasyon_secin to "Depo B", chosen)
        assertFalse(sheet.isShown)
    }

    @Test
    fun genericSheetInTheActivityLayoutPeeksWithItsTitleAndOkCollapsesIt() {
        TestEnv.signIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        // Built after create but before start, with WITH_BEHAVIOR, so it binds to sheetLaoyut in
        // the activity layout. visible() then attaches and lays out the window, which gives the
        // title a height.
        SearchBottomSheetDialog(controller.get(), null, SearchBottomSheetDialog.WITH_BEHAVIOR)
        val activity = controller.start().resume().visible().get()
        idle()
        val title = activity.findViewById<View>(R.id.search_title)
        val behavior = BottomSheetBehavior.from(activity.findViewById<View>(R.id.sheetLaoyut))
        assertTrue(title.height > 0)
        // The peek height equals the title's height, so a collapsed sheet shows just its title.
        // Tapping the title expands the sheet and OK collapses it, with settle letting each slide
        // run.
        assertEquals(title.height, behavior.peekHeight)
        activity.findViewById<View>(R.id.textSearchTitle).performClick()
        TestEnv.settle()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.state)
        activity.findViewById<View>(R.id.btn_ok).performClick()
        TestEnv.settle()
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.state)
    }
}
