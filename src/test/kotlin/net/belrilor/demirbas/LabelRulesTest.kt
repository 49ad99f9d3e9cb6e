/*
 * Exercises MainActivity's label screens and the BtPrinter helper under Robolectric on a
 * 1000dp-high screen. It covers the location bottom sheet's search and navigation, the asset
 * filter, the CPCL forms sent per label, the printer connection dialogs and toasts, and the
 * adapters and models underneath. Most tests open MainActivity with Labels.openMain, switch to the
 * label tile with Labels.tile(main, 2), and poll with TestEnv.waitUntil, because locations, assets
 * and print results arrive asynchronously. The printer tests share CPCLPrinter.sent, which
 * bondedBtPrinter empties first so each test counts only its own forms.
 */
package net.belrilor.demirbas

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.graphics.Bitmap
import android.os.Parcel
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.qualeno.mylib.Util
import com.sewoo.jpos.printer.CPCLPrinter
import kotlinx.coroutines.runBlocking
import net.belrilor.demirbas.adapter.BTDevicesAdapter
import net.belrilor.demirbas.adapter.DemirbasPrintAdapter
import net.belrilor.demirbas.fragment.barkod.BarkodFragment
import net.belrilor.demirbas.model.Barcode
import net.belrilor.demirbas.model.Demirbas
import net.belrilor.demirbas.model.Lokasyon
import net.belrilor.demirbas.model.Printer
import net.belrilor.demirbas.ui.LokasyonSearchBottomSheetDialog
import net.belrilor.demirbas.util.BtPrinter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.IOException

/** The rules jobs 10-12 rest on: sheet search, asset filter, CPCL per label, printer messages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class LabelRulesTest {
    /**
     * Picks the most recent AlertDialog that is still showing and whose message equals the given
     * string resource; last throws NoSuchElementException when none matches, which is why the
     * waits wrap this call in runCatching.
     */
    private fun dialog(main: MainActivity, text: Int) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .last { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == main.getString(text) }

    /**
     * Reads the asset codes listed by the DemirbasPrintAdapter behind mRecycler, giving an empty
     * list while the adapter is unset or of another type, so waits can poll it before loading
     * finishes.
     */
    private fun assets(main: MainActivity) =
        (main.findViewById<RecyclerView>(R.id.mRecycler).adapter as? DemirbasPrintAdapter)?.getItems()?.map { it.kod }.orEmpty()

    /**
     * Sheet search spans the whole location tree and ignores case: "Kat" finds two floors under
     * Merkez Bina, lowercase "araç" finds Araç Parkı under Depo, and an empty query brings back
     * the two roots.
     */
    @Test
    fun sheetSearchMatchesNamesOnEveryLevelWhateverTheCaseAndOkCollapses() {
        val main = Labels.openMain()
        Labels.tile(main, 2)
        // The sheet fills asynchronously, so the two root locations must be present before
        // anything is tapped or asserted.
        TestEnv.waitUntil("root locations") { Labels.sheetNames(main) == listOf("Merkez Bina", "Depo") }
        // Unselecting before any location's assets were listed clears the empty choice.
        (main.supportFragmentManager.findFragmentById(R.id.main_fragment_holder) as BarkodFragment).onUnSelect()
        assertEquals("", main.findViewById<TextView>(R.id.textLokasyon).text.toString())
        // Tapping the location row opens the sheet so its search field can be used.
        main.findViewById<View>(R.id.lokasyon_relative).performClick()
        val search = main.findViewById<EditText>(R.id.search_view)
        search.setText("Kat")
        assertEquals(listOf("Zemin Kat", "Birinci Kat"), Labels.sheetNames(main))
        search.setText("araç")
        assertEquals(listOf("Araç Parkı"), Labels.sheetNames(main))
        search.setText("")
        assertEquals(listOf("Merkez Bina", "Depo"), Labels.sheetNames(main))
        // A found location deep in the tree opens its level; back climbs to the root list.
        search.setText("zemin")
        // Tapping a search hit opens that floor's own children; two back presses are then needed
        // to return to the root list.
        Labels.tap(main, "Zemin Kat")
        assertEquals(listOf("Muhasebe", "Danışma"), Labels.sheetNames(main))
        main.onBackPressed()
        main.onBackPressed()
        assertEquals(listOf("Merkez Bina", "Depo"), Labels.sheetNames(main))
        // OK must collapse the sheet; settle lets the behaviour's state change run before its
        // state is read.
        main.findViewById<View>(R.id.btn_ok).performClick()
        Labels.settle()
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(main.findViewById<View>(R.id.sheetLaoyut)).state)
    }

    /**
     * The filter only applies from three characters on: "of" keeps all three Danışma assets, "ofi"
     * narrows them to DMB-0012, and clearing restores all three. Choosing a second location must
     * also replace the first location's five assets with the latest location's three.
     */
    @Test
    fun assetFilterNeedsThreeLettersAndSearchesTheLatestLocation() {
        val main = Labels.openMain()
        Labels.tile(main, 2)
        TestEnv.waitUntil("root locations") { Labels.sheetNames(main).isNotEmpty() }
        main.findViewById<View>(R.id.lokasyon_relative).performClick()
        // Walks down Merkez Bina, Zemin Kat, Muhasebe; tapping the leaf loads its five assets.
        for (name in listOf("Merkez Bina", "Zemin Kat", "Muhasebe")) Labels.tap(main, name)
        TestEnv.waitUntil("assets of Muhasebe") { assets(main).size == 5 }
        // Danışma is tapped without walking down again, so the reopened sheet still lists the
        // Zemin Kat level.
        main.findViewById<View>(R.id.lokasyon_relative).performClick()
        Labels.tap(main, "Danışma")
        TestEnv.waitUntil("assets of Danışma") { assets(main) == listOf("DMB-0004", "DMB-0012", "DMB-0017") }
        val filter = main.findViewById<EditText>(R.id.editSearchDemirbas)
        filter.setText("of")
        assertEquals(listOf("DMB-0004", "DMB-0012", "DMB-0017"), assets(main))
        filter.setText("ofi")
        assertEquals(listOf("DMB-0012"), assets(main))
        filter.setText("")
        assertEquals(3, assets(main).size)
    }

    /** A printer helper for a bonded printer, with nothing sent yet. */
    private fun bondedBtPrinter(): BtPrinter {
        // Bonds the device on the default adapter before BtPrinter is built for its address, and
        // empties CPCLPrinter.sent so the form counts start at zero.
        val device = Labels.device("00:11:22:33:44:55", "SEWOO LK-P30")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        CPCLPrinter.sent.clear()
        return BtPrinter(Printer(device.address, "SEWOO LK-P30"))
    }

    /**
     * Each Barcode becomes one CPCL form: the last header number is its copy count (2 for Klima, 1
     * for Sunucu), the code goes into a Code 128 barcode with the printed text under it turned
     * off, and the name is printed as a text line.
     */
    @Test
    fun btPrinterSendsOneCode128FormPerLabelWithItsCopies() {
        val printer = bondedBtPrinter()
        // connect suspends, so runBlocking waits for it; it has to succeed before printTextBarcode
        // sends anything.
        assertTrue(runBlocking { printer.connect() })
        printer.printTextBarcode(mutableListOf(Barcode("Klima", "DMB-0016", 2), Barcode("Sunucu", "DMB-0007", 1)))
        // The forms are sent asynchronously, so the test waits for both instead of asserting at
        // once.
        TestEnv.waitUntil("two forms") { CPCLPrinter.sent.size == 2 }
        runBlocking { printer.disconnect() }
        // The expected form takes the copy count for %d and the code and name for the two %s
        // fields; every line ends in CR LF.
        val form = "! 0 203 203 150 %d\r\nBARCODE-TEXT OFF\r\nBARCODE 128 0 0 40 0 55 %s\r\nTEXT 0 16 0 30 %s\r\nFORM\r\nPRINT\r\n"
        assertEquals(listOf(form.format(2, "DMB-0016", "Klima"), form.format(1, "DMB-0007", "Sunucu")), CPCLPrinter.sent)
    }

    /**
     * A saved but unbonded printer makes the first connection fail with the baglanilamadi dialog;
     * once it is bonded, the dialog's positive button retries and connects. Printing with nothing
     * ticked asks for an asset, and after the printer's link drops and reconnecting is declined,
     * printing shows the once_yazici_bagla toast.
     */
    @Test
    fun printerDialogsAndPrintMessagesFollowTheConnection() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Storing the printer's JSON under activeprinter makes the activity try to connect to it
        // as it opens.
        Util.savePref(TestEnv.app, "activeprinter", Printer("00:11:22:33:44:55", "SEWOO LK-P30").toJSON())
        val main = Labels.openMain()
        Labels.tile(main, 2)
        TestEnv.waitUntil("failed connection dialog") { runCatching { dialog(main, R.string.baglanilamadi) }.isSuccess }
        // Bonding only after the first attempt makes that attempt fail and the retry succeed.
        shadowOf(adapter).setBondedDevices(setOf(Labels.device("00:11:22:33:44:55", "SEWOO LK-P30")))
        dialog(main, R.string.baglanilamadi).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestEnv.waitUntil("printer connected") { Labels.connected(main) }
        main.findViewById<View>(R.id.lokasyon_relative).performClick()
        Labels.tap(main, "Depo")
        Labels.tap(main, "Araç Parkı")
        TestEnv.waitUntil("assets of Araç Parkı") { assets(main).size == 4 }
        // No asset is ticked yet, so printing must show the demirbas_secin prompt; dialog throws
        // if it is absent.
        main.findViewById<View>(R.id.btnYazdir).performClick()
        dialog(main, R.string.demirbas_secin)

        // Only the printer's own link counts, not another device's such as a headset.
        TestEnv.app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, Labels.device("66:77:88:99:AA:BB", "Kulaklık")))
        // settle lets the broadcast reach its receiver before the connection state is read.
        Labels.settle()
        assertTrue(Labels.connected(main))
        // The printer's own address dropping must raise the reconnect question.
        TestEnv.app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, Labels.device("00:11:22:33:44:55", "SEWOO LK-P30")))
        TestEnv.waitUntil("reconnect question") { runCatching { dialog(main, R.string.reconnect_question) }.isSuccess }
        // Declining leaves the printer disconnected, so the later print is refused.
        dialog(main, R.string.reconnect_question).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Labels.settle()
        // Ticking the first row gets the print past the asset check, so it reaches the connection
        // check and its toast.
        main.findViewById<RecyclerView>(R.id.mRecycler).children.first().findViewById<CheckBox>(R.id.chkTanim).performClick()
        main.findViewById<View>(R.id.btnYazdir).performClick()
        assertEquals(main.getString(R.string.once_yazici_bagla), ShadowToast.getTextOfLatestToast())
    }

    /**
     * printBitmap returns true and sends exactly one item for the image. A form send that throws
     * IOException must then reach the listener as onPrintFailed alone.
     */
    @Test
    fun btPrinterReportsWhetherTheImageAndTheLabelsWerePrinted() {
        val printer = bondedBtPrinter()
        assertTrue(printer.printBitmap(Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888), printer.printer.address))
        assertEquals(1, CPCLPrinter.sent.size)
        val results = mutableListOf<String>()
        // Results are recorded in order, so listOf("failed") also shows that onPrintSuccessful
        // never fired.
        printer.mPrintListener = object : BtPrinter.PrintListener {
            override fun onPrintSuccessful() { results += "successful" }
            override fun onPrintFailed() { results += "failed" }
            override fun onPrintStarted() {}
        }
        // The printer drops while the form is sent.
        printer.cpclPrinter = object : CPCLPrinter() { override fun printForm(): Unit = throw IOException("connection lost") }
        printer.printTextBarcode(mutableListOf(Barcode("Klima", "DMB-0016", 1)))
        // The outcome is reported asynchronously, so the test waits for the first callback.
        TestEnv.waitUntil("print result") { results.isNotEmpty() }
        runBlocking { printer.disconnect() }
        assertEquals(listOf("failed"), results)
    }

    /** The rows a RecyclerView holds after the adapter's notifications for a change. */
    private fun rowsAfter(adapter: RecyclerView.Adapter<*>, change: () -> Unit): Int {
        // Starts from the current count and applies each notification as a RecyclerView would: a
        // full change rereads itemCount, and inserts and removes shift the count by their size.
        // With one empty row, removing 1 and inserting 2 gives 2.
        var rows = adapter.itemCount
        val observer = object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { rows = adapter.itemCount }
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { rows += itemCount }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { rows -= itemCount }
        }
        // The observer is removed right after the change so the caller's later changes do not
        // reach it.
        adapter.registerAdapterDataObserver(observer)
        change()
        adapter.unregisterAdapterDataObserver(observer)
        return rows
    }

    /**
     * An empty adapter shows a single empty row that the first items replace, so two assets end at
     * 2 rows and one printer at 1, whether it is added with add or with addItems. An item edited
     * while a search hides part of the list must keep the edit once the search is cleared.
     */
    @Test
    fun listsPutFirstRowsInPlaceOfTheEmptyRowAndKeepUpdatesPastASearch() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The adapter is never attached to a RecyclerView; only its data calls are made.
        val assets = DemirbasPrintAdapter(activity, null)
        assets.setItems(mutableListOf())
        val devices = BTDevicesAdapter(activity, View.OnClickListener {})
        devices.setItems(mutableListOf())
        // The result of the single add is kept before the reset, since devices is reused for the
        // addItems case.
        val added = rowsAfter(devices) { devices.add(Printer("00:11:22:33:44:55", "SEWOO LK-P30")) }
        devices.setItems(mutableListOf())
        assertEquals(listOf(2, 1, 1), listOf(
            rowsAfter(assets) { assets.addItems(mutableListOf(Demirbas(1, "DMB-0001", "Klima"), Demirbas(2, "DMB-0002", "Sunucu"))) },
            added, rowsAfter(devices) { devices.addItems(mutableListOf(Printer("66:77:88:99:AA:BB", "Depo Yazıcısı"))) }))
        // updateItem runs while only the Sunucu row is shown, so clearing the search proves the
        // edit reached the full list.
        assets.search("sunucu")
        assets.updateItem(Demirbas(2, "DMB-0002", "Sunucu Rafı"))
        assets.search("")
        assertEquals(listOf("Klima", "Sunucu Rafı"), assets.getItems().map { it.tanim })
    }

    /**
     * Printers compare by address, so two names at one address make a single set entry. A Lokasyon
     * read from JSON with a null image index must come back equal from a parcel, with its name and
     * the null kept.
     */
    @Test
    fun printersAndLocationsKeepTheirIdentityInSetsAndParcels() {
        assertEquals(1, hashSetOf(Printer("00:11:22:33:44:55", "SEWOO LK-P30"), Printer("00:11:22:33:44:55", "Depo Yazıcısı")).size)
        val lokasyon = Util.getGson().fromJson("{\"TB_LOKASYON_ID\":7,\"LOK_TANIM\":\"Depo\",\"LOK_RESIM_INDEKS\":null}", Lokasyon::class.java)
        val parcel = Parcel.obtain()
        lokasyon.writeToParcel(parcel, 0)
        // The parcel is rewound to read from the start of what was just written.
        parcel.setDataPosition(0)
        val copy = Lokasyon.CREATOR.createFromParcel(parcel)
        assertEquals(lokasyon, copy)
        assertEquals("Depo", copy.lok_tanim)
        assertNull(copy.lok_resim_indeks)
    }

    /**
     * Building the sheet with WITH_BEHAVIOR right after create, before start and layout, must
     * still leave its peek height equal to the title's measured height once layout has run.
     */
    @Test
    fun locationSheetBuiltBeforeLayoutPeeksWithItsTitle() {
        TestEnv.signIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        LokasyonSearchBottomSheetDialog(controller.get(), null, LokasyonSearchBottomSheetDialog.WITH_BEHAVIOR)
        val main = controller.start().resume().visible().get()
        Labels.settle()
        val title = main.findViewById<View>(R.id.search_title)
        // A zero height would let the equality pass trivially, so it is checked first.
        assertTrue(title.height > 0)
        assertEquals(title.height, BottomSheetBehavior.from(main.findViewById<View>(R.id.sheetLaoyut)).peekHeight)
    }

    /**
     * With no Bluetooth support and location denied, the settings screen shows the
     * bluetooth_destegi_yok toast, saving with no device shows once_bir_cihaz_secin, scanning asks
     * for ACCESS_FINE_LOCATION alone, and a denial shows the permission_rationale toast.
     */
    @Test
    fun printerSettingsNoticesWithoutBluetoothDeviceOrPermission() {
        // Set before openMain so the settings screen finds no Bluetooth support when it opens.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        shadowOf(TestEnv.app).denyPermissions(ACCESS_FINE_LOCATION)
        val main = Labels.openMain()
        Labels.drawer(main, R.id.btnAyarlar)
        assertEquals(main.getString(R.string.bluetooth_destegi_yok), ShadowToast.getTextOfLatestToast())
        main.findViewById<View>(R.id.btnKaydet).performClick()
        dialog(main, R.string.once_bir_cihaz_secin)
        main.findViewById<View>(R.id.btnTara).performClick()
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        // The recorded request gets no answer by itself, so the denial is delivered by hand with
        // its request code.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertEquals(main.getString(R.string.permission_rationale), ShadowToast.getTextOfLatestToast())
    }
}
