/*
 * Tests the label jobs through MainActivity under Robolectric. It browses the location sheet level
 * by level, prints selected labels to a bonded Bluetooth printer and checks the CPCL jobs sent,
 * and finds, saves and connects a printer from the settings screen. The Labels object holds the
 * shared steps. Its settle advances the main looper by a fixed 700 ms, and the tests wait for
 * asynchronous results with TestEnv.waitUntil.
 */
package net.belrilor.demirbas

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.core.view.children
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.qualeno.mylib.Util
import com.sewoo.jpos.printer.CPCLPrinter
import net.belrilor.demirbas.adapter.DemirbasPrintAdapter
import net.belrilor.demirbas.adapter.SearchDialogAdapter
import net.belrilor.demirbas.fragment.barkod.BarkodFragment
import net.belrilor.demirbas.model.Lokasyon
import net.belrilor.demirbas.model.Module
import net.belrilor.demirbas.model.Printer
import net.belrilor.demirbas.util.PrinterStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Jobs 10-12 as users reach them: MainActivity with a stored user, its drawer, tiles and menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class LabelJobsTest {

    @Test
    fun locationSheetOpensLevelsGoesBackAndLoadsLeafAssets() {
        val main = Labels.openMain()
        Labels.drawer(main, R.id.btnBarkodIslem)
        // The sheet lists the root locations as soon as the screen opens.
        TestEnv.waitUntil("root locations") { Labels.sheetNames(main) == listOf("Merkez Bina", "Depo") }
        main.findViewById<View>(R.id.lokasyon_relative).performClick()
        Labels.tap(main, "Merkez Bina")
        Labels.tap(main, "Zemin Kat")
        assertEquals(listOf("Muhasebe", "Danışma"), Labels.sheetNames(main))
        // While the sheet is open, Back moves one level up the location tree instead of leaving
        // the screen.
        main.onBackPressed()
        assertEquals(listOf("Zemin Kat", "Birinci Kat"), Labels.sheetNames(main))
        main.onBackPressed()
        assertEquals(listOf("Merkez Bina", "Depo"), Labels.sheetNames(main))
        Labels.tap(main, "Merkez Bina")
        Labels.tap(main, "Birinci Kat")
        // Bilgi İşlem is a leaf, so tapping it loads its assets into the screen's list and
        // collapses the sheet.
        Labels.tap(main, "Bilgi İşlem")
        val assets = main.findViewById<RecyclerView>(R.id.mRecycler)
        TestEnv.waitUntil("assets of Bilgi İşlem") { assets.adapter?.itemCount == 6 }
        // Shows the chosen path, one level per line, with each level indented by tabs and an
        // arrow.
        assertEquals("Merkez Bina\n\t\t->Birinci Kat\n\t\t\t->Bilgi İşlem", main.findViewById<TextView>(R.id.textLokasyon).text.toString())
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(main.findViewById<View>(R.id.sheetLaoyut)).state)
    }

    @Test
    fun printsSelectedLabelsWithTheirCopiesAndMarksThemPrinted() {
        val printer = Labels.device("00:11:22:33:44:55", "SEWOO LK-P30")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(printer))
        // The bonded device is also saved as the active printer, so the screen connects to it on
        // opening.
        Util.savePref(TestEnv.app, "activeprinter", Printer(printer.address, "SEWOO LK-P30").toJSON())
        // Cleared so the comparison sees only this test's jobs.
        CPCLPrinter.sent.clear()
        val main = Labels.openMain()
        // Opens the dashboard tile of module 2, whose screen connects to the saved printer.
        Labels.tile(main, 2)
        TestEnv.waitUntil("printer connected") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.connected_successfully) }
        main.findViewById<View>(R.id.lokasyon_relative).performClick()
        Labels.tap(main, "Depo")
        Labels.tap(main, "Araç Parkı")
        val list = main.findViewById<RecyclerView>(R.id.mRecycler)
        TestEnv.waitUntil("assets of Araç Parkı") { list.adapter?.itemCount == 4 }
        Labels.settle()
        // Select all checks the four rows; then row 1 is unchecked, row 0 asks for 2 copies and
        // row 2's quantity is cleared.
        main.findViewById<CheckBox>(R.id.chkSelectAll).performClick()
        Labels.settle()
        val rows = list.children.toList()
        rows[1].findViewById<CheckBox>(R.id.chkTanim).performClick()
        rows[0].findViewById<EditText>(R.id.editMiktar).setText("2")
        rows[2].findViewById<EditText>(R.id.editMiktar).setText("")
        main.findViewById<View>(R.id.btnYazdir).performClick()
        Labels.settle()
        TestEnv.waitUntil("labels printed") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.yazdirma_basarili) }
        // Each job is keyed by its first line plus the last word of its third line. DMB-0023 is
        // absent, DMB-0022's first line ends in 2, and the cleared DMB-0024 still ends in 1, as
        // does DMB-0025.
        assertEquals(listOf("! 0 203 203 150 2 DMB-0022", "! 0 203 203 150 1 DMB-0024", "! 0 203 203 150 1 DMB-0025"),
            CPCLPrinter.sent.map { it.lines()[0] + " " + it.lines()[2].substringAfterLast(' ') })
        val adapter = list.adapter as DemirbasPrintAdapter
        // Only the printed rows are marked; the unchecked DMB-0023 stays unmarked.
        assertEquals(listOf("DMB-0022", "DMB-0024", "DMB-0025"), adapter.getItems().filter { it.printed }.map { it.kod })
    }

    @Test
    fun printerSettingsListScanAndSaveThenBarcodeScreenConnects() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(Labels.device("00:11:22:33:44:55", "SEWOO LK-P30")))
        val main = Labels.openMain()
        Labels.tile(main, 2)
        // The toolbar's printer status action opens the printer settings, which list the bonded
        // devices first.
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.printer_status, 0)
        Labels.settle()
        val list = main.findViewById<RecyclerView>(R.id.mRecycler)
        assertEquals(listOf("SEWOO LK-P30"), list.children.map { it.findViewById<TextView>(R.id.deviceName).text.toString() }.toList())

        val scan = main.findViewById<View>(R.id.btnTara)
        scan.performClick()
        // Scanning needs fine location first, so the click only requests it; granting it and
        // forwarding the result is what starts discovery.
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        shadowOf(TestEnv.app).grantPermissions(ACCESS_FINE_LOCATION)
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        Labels.settle()
        assertTrue(adapter.isDiscovering)
        // The scan button stays disabled while discovery runs and is enabled again on
        // DISCOVERY_FINISHED.
        assertFalse(scan.isEnabled)
        TestEnv.app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, Labels.device("66:77:88:99:AA:BB", "Depo Yazıcısı")))
        TestEnv.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        Labels.settle()
        assertTrue(scan.isEnabled)
        // A found device is appended after the bonded one.
        assertEquals(listOf("SEWOO LK-P30", "Depo Yazıcısı"), list.children.map { it.findViewById<TextView>(R.id.deviceName).text.toString() }.toList())

        list.getChildAt(0).performClick()
        assertEquals("[00:11:22:33:44:55]", main.findViewById<TextView>(R.id.textPrinter).text.toString())
        main.findViewById<View>(R.id.btnKaydet).performClick()
        Labels.settle()
        // Saving writes the picked device as JSON under activeprinter, and the screen then
        // connects to it.
        assertEquals("00:11:22:33:44:55", Util.getGson().fromJson(Util.getPref(TestEnv.app, "activeprinter"), Printer::class.java).address)
        TestEnv.waitUntil("saved printer connected") { Labels.connected(main) }
        Labels.settle()
        val icon = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.printer_status).icon
        // createdFromResId shows which drawable the icon was built from: the connected one.
        assertEquals(R.drawable.ic_printer_connected, shadowOf(icon).createdFromResId)
        // The scan's 20-second limit runs out after the settings screen was left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
    }
}

/** Shared steps of the label tests. */
object Labels {
    /**
     * Advances the main looper clock by 700 ms, running everything posted to run within that time.
     */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))

    fun device(address: String, name: String): BluetoothDevice =
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).also { shadowOf(it).setName(name) }

    fun openMain(): MainActivity {
        TestEnv.signIn()
        // Signs in first, so MainActivity opens with a stored user.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
    }

    /** The drawer's closing slide advances in computeScroll, which only drawing calls: run it per frame. */
    fun drawer(main: MainActivity, button: Int) {
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Opened without animation so the button can be clicked at once; the click then closes the
        // drawer with an animation.
        drawer.openDrawer(GravityCompat.START, false)
        main.findViewById<View>(button).performClick()
        // Forty steps of 25 ms make one second of frames.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            drawer.computeScroll()
        }
        settle()
    }

    fun tile(main: MainActivity, id: Int) {
        // Tiles carry their Module as tag, so a tile is found by module id rather than by
        // position.
        main.findViewById<RecyclerView>(R.id.recyclerView).children.first { (it.tag as? Module)?.id == id }.performClick()
        settle()
    }

    fun connected(main: MainActivity) = (main.supportFragmentManager.findFragmentById(R.id.main_fragment_holder) as? BarkodFragment)
        ?.printerViewModel?.printerStatus?.value == PrinterStatus.BT_DEVICE_CONNECTED

    fun sheetNames(main: MainActivity): List<String> {
        val a = main.findViewById<RecyclerView>(R.id.search_recycler).adapter as? SearchDialogAdapter ?: return emptyList()
        // Skips the rows of the chosen path and the two rows after them; for example, with one
        // level chosen, the names start at position 3.
        return (a.selectedItems.size + 2 until a.itemCount).map { a.getItem(it).toString() }
    }

    fun tap(main: MainActivity, name: String) {
        // Settles first so the rows of the level just opened are laid out as children.
        settle()
        main.findViewById<RecyclerView>(R.id.search_recycler).children
            .first { it.id == R.id.text_view && it.tag is Lokasyon && (it as TextView).text == name }.performClick()
        settle()
    }
}
