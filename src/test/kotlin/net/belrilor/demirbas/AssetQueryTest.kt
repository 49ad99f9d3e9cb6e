/*
 * Drives the asset query screen end to end under Robolectric. Each test signs in, opens
 * MainActivity, taps the dashboard tile and reads the list through its adapter's asset codes. The
 * tests cover the first page, search and pull-to-refresh, a refresh racing the next page, a scan
 * after an empty search, paging across navigation, retry after a failed first page, and the camera
 * scanner returning a decoded frame. Data arrives asynchronously, so the steps wait with TestEnv's
 * settle and waitUntil.
 */
package net.belrilor.demirbas

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import apistub.ApiServer
import com.google.android.gms.vision.barcode.Barcode
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import com.qualeno.mylib.Util
import jp.wasabeef.recyclerview.adapters.AnimationAdapter
import net.belrilor.demirbas.TestEnv.app
import net.belrilor.demirbas.TestEnv.settle
import net.belrilor.demirbas.TestEnv.waitUntil
import net.belrilor.demirbas.adapter.DemirbasAdapter
import net.belrilor.demirbas.fragment.Demirbas.DemirbasSorgulamaFragment
import net.belrilor.demirbas.qrcode.BarcodeCaptureActivity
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
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket

/** Jobs 8 and 9: the asset query, reached from the main screen's first module, and its camera lookup. */
@RunWith(RobolectricTestRunner::class)
class AssetQueryTest {
    private lateinit var main: MainActivity
    private val list get() = main.findViewById<RecyclerView>(R.id.recyclerView)
    /**
     * Unwraps the AnimationAdapter to reach the DemirbasAdapter, so assertions see the data rather
     * than only the bound views; the items are read afresh on each access.
     */
    private val codes get() = ((list.adapter as AnimationAdapter).wrappedAdapter as DemirbasAdapter).items.map { it.kod }

    @Before
    fun signIn() = TestEnv.signIn()

    /** MainActivity, then the asset query's tile on its dashboard. */
    private fun openAssets() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        // Position 1 of the dashboard list is the asset query tile; the assertion below fails at
        // once if the tile order changes.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        settle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_fragment_holder) is DemirbasSorgulamaFragment)
    }

    /**
     * Formats the code the list shows for an asset number; for example, 7 gives DMB-0007.
     */
    private fun code(n: Int) = "DMB-%04d".format(n)
    /**
     * Null when no dialog has been shown or when the latest dialog has no message view.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun assetQueryListsSearchesAndRefreshes() {
        openAssets()
        waitUntil("first page") { codes == (1..10).map(::code) }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("[DMB-0001] Dizüstü Bilgisayar", row.findViewById<TextView>(R.id.text_makine_tanim).text.toString())
        assertEquals("/Birinci Kat/Bilgi İşlem", row.findViewById<TextView>(R.id.text_makine_lokasyon).text.toString())

        val search = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search).actionView as SearchView
        search.isIconified = false
        search.setQuery("Ma", false)
        settle()
        // Two letters leave the first page as it is, so the search starts only from the third
        // letter.
        assertEquals((1..10).map(::code), codes)
        search.setQuery("Mas", false)
        // Asset 13 lies beyond the loaded first page, so the results must come from the server
        // rather than from a filter of the rows already shown.
        waitUntil("search results") { codes == listOf(3, 4, 10, 13).map(::code) }
        assertEquals("\"Mas\" içeren demirbaşlar", main.supportActionBar!!.subtitle)

        // SwipeRefreshLayout has no public call that fires its listener, so the private mListener
        // field is read by reflection and invoked as a pull would.
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh also ends the search: the full first page returns and the subtitle goes
        // away.
        waitUntil("the whole first page again") { codes == (1..10).map(::code) && !swipe.isRefreshing }
        assertNull(main.supportActionBar!!.subtitle)
    }

    @Test
    fun refreshDropsTheNextPageStillLoading() {
        openAssets()
        waitUntil("first page") { codes.size == 10 }
        // Records the codes at every full change notification, so any stale page shown along the
        // way would appear as an extra entry.
        val shown = mutableListOf<List<String>>()
        (list.adapter as AnimationAdapter).wrappedAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { shown += codes }
        })
        // Scrolling far past the end makes the list ask for the next page, and the refresh below
        // starts before that reply arrives.
        list.scrollBy(0, 100_000) // asks for rows 11-20
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("the first page again") { shown.isNotEmpty() && !swipe.isRefreshing }
        // The extra settle gives a late next-page reply time to land; the assertion then demands a
        // single change showing only the fresh first page.
        settle()
        assertEquals(listOf((1..10).map(::code)), shown)
    }

    @Test
    fun barcodeAfterAnEmptySearchShowsItsAsset() {
        openAssets()
        waitUntil("first page") { codes.size == 10 }
        val search = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search).actionView as SearchView
        search.isIconified = false
        search.setQuery("zzz", false)
        // An empty result still leaves one child, the list's no-item row.
        waitUntil("no rows") { codes.isEmpty() && list.childCount == 1 }
        // the rows the list is told of, against the adapter's count (1: the "no item" row)
        val adapter = (list.adapter as AnimationAdapter).wrappedAdapter
        var rows = adapter.itemCount
        // Rebuilds the row count the list believes from notifications: a full change resets it and
        // an insert adds to it. If the no-item row were replaced by the asset with only an insert
        // of 1, rows would be 2 against an itemCount of 1.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { rows = adapter.itemCount }
            override fun onItemRangeInserted(start: Int, count: Int) { rows += count }
        })
        main.findViewById<View>(R.id.action_barcode).performClick()
        // The scanner's request is taken from the shadow and answered directly, so no camera runs
        // in this test.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("Barcode", Barcode().apply { displayValue = "DMB-0017" }))
        waitUntil("the scanned asset") { codes == listOf("DMB-0017") }
        assertEquals(adapter.itemCount, rows)
    }

    @Test
    fun platePatternTakesEveryProvinceCode() {
        for (plate in listOf("10 ABC 123", "34 AB 1234", "70 A 12345", "06 XY 987"))
            // Samples with province codes from 06 to 70, one to three letters and two to five
            // digits must all match.
            assertTrue(plate, Regex(C.PLAKA_REGEX).matches(plate))
    }

    @Test
    fun scrollingToTheEndLoadsTheNextWindowOfTen() {
        openAssets()
        waitUntil("first page") { codes.size == 10 }
        // Showing row 9, the last one of the first page, asks for the next ten.
        list.scrollToPosition(9)
        waitUntil("20 rows") { codes.size == 20 }
        // away to another screen from the drawer, and Back: the rows stay and paging goes on from them
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START)
        settle(drawer)
        // Leaving for another screen and pressing Back must bring back the same 20 loaded rows.
        main.findViewById<View>(R.id.btnBarkodIslem).performClick()
        settle(drawer)
        main.onBackPressed()
        settle()
        assertEquals((1..20).map(::code), codes)
        list.scrollToPosition(19)
        // The next request brings only five more, so the list stops at 25.
        waitUntil("25 rows") { codes.size == 25 }
        list.scrollToPosition(24)
        // Scrolling to the last row must then neither load nor duplicate anything.
        settle()
        assertEquals((1..25).map(::code), codes)
    }

    @Test
    fun failedFirstPageOffersRetry() {
        // Binds a free port and closes it at once, so the saved URLs point at a port with nothing
        // listening and the first page fails to connect.
        val port = ServerSocket(0).use { it.localPort }
        Util.savePref(app, "base_url_key", "http://127.0.0.1:$port")
        Util.savePref(app, "away_url_key", "http://127.0.0.1:$port")
        openAssets()
        waitUntil("retry dialog") { dialogText() == app.getString(R.string.err_msg) }
        // The server starts on that same port only after the failure, so the retry is the call
        // that succeeds.
        val server = ApiServer.launch(port)
        try {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil("first page after retry") { codes.size == 10 }
        } finally {
            // Stopped in finally, so a failing assertion does not leave the server holding the
            // port for later tests.
            server.stop()
        }
    }

    /** An NV21 preview frame: white, with the code drawn as a Code 128 across its middle; chroma at 128. */
    private fun frame(code: String?, width: Int, height: Int): ByteArray {
        // NV21 holds width × height luma bytes followed by half as many chroma bytes, so 640 × 480
        // gives 460800 bytes. As bytes, -1 is 255, white luma, and -128 is 128.
        val bytes = ByteArray(width * height * 3 / 2) { if (it < width * height) -1 else -128 }
        // The bars fill the full width and half the height; with no code, the blank frame is
        // returned as it is.
        val bars = code?.let { Code128Writer().encode(it, BarcodeFormat.CODE_128, width, height / 2) } ?: return bytes
        for (y in 0 until bars.height) for (x in 0 until bars.width)
            // The quarter-height offset puts the band in the middle, and 0 is black luma.
            if (bars[x, y]) bytes[(y + height / 4) * width + x] = 0
        return bytes
    }

    @Test
    fun cameraBarcodeFetchesItsAsset() {
        openAssets()
        waitUntil("first page") { codes.size == 10 }
        fun scan(): Intent {
            main.findViewById<View>(R.id.action_barcode).performClick()
            return shadowOf(main).nextStartedActivityForResult.intent
        }
        // a code with no asset
        shadowOf(main).receiveResult(scan(), Activity.RESULT_OK, Intent().putExtra("Barcode", Barcode().apply { displayValue = "DMB-9999" }))
        // An unknown code shows the no_dmb_noti notice and leaves the first page untouched.
        waitUntil("its notice") { dialogText() == app.getString(R.string.no_dmb_noti) }
        assertEquals((1..10).map(::code), codes)

        val request = scan()
        assertEquals(BarcodeCaptureActivity::class.java.name, request.component!!.className)
        assertTrue(request.getBooleanExtra("AutoFocus", false))
        // Granted before the activity is built, so onCreate requests nothing and onResume opens
        // the camera, which capture.camera then exposes.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val capture = Robolectric.buildActivity(BarcodeCaptureActivity::class.java, request).setup().get()
        val camera = capture.camera!!
        // The system makes the preview surface; Robolectric's SurfaceView leaves that to the test.
        val surface = shadowOf(capture.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as SurfaceView).fakeSurfaceHolder
        // Firing surfaceCreated starts the preview on the already open camera; in auto mode it
        // also requests focus, which the assertion checks.
        surface.callbacks.forEach { it.surfaceCreated(surface) }
        assertTrue(shadowOf(camera).isPreviewing && shadowOf(camera).hasRequestedAutoFocus())
        val size = camera.parameters.previewSize
        // A blank frame decodes to nothing, so the activity keeps scanning.
        shadowOf(camera).invokePreviewCallback(frame(null, size.width, size.height))
        assertFalse(capture.isFinishing)
        // A frame carrying the drawn code ends the scan synchronously inside the callback.
        shadowOf(camera).invokePreviewCallback(frame("DMB-0017", size.width, size.height))
        assertTrue(capture.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(capture).resultCode)
        val result = shadowOf(capture).resultIntent
        assertEquals("DMB-0017", result.getParcelableExtra<Barcode>("Barcode")!!.displayValue)
        // The result goes back to MainActivity, which loads that asset into the list.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result)
        waitUntil("the scanned asset") { "DMB-0017" in codes }

        // A second scanner for the same request, this one closed with Back.
        val cancelled = Robolectric.buildActivity(BarcodeCaptureActivity::class.java, request).setup().get()
        cancelled.onBackPressed()
        assertTrue(cancelled.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
        // There is no data because onCreate set RESULT_CANCELED without an intent and nothing
        // replaced it.
        assertNull(shadowOf(cancelled).resultIntent)
    }
}
