package net.belrilor.demirbas

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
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
import net.belrilor.demirbas.adapter.DemirbasPrintAdapter
import net.belrilor.demirbas.model.Barcode
import net.belrilor.demirbas.model.Printer
import net.belrilor.demirbas.util.BtPrinter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The rules jobs 10-12 rest on: sheet search, asset filter, CPCL per label, printer messages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class LabelRulesTest {
    private fun dialog(main: MainActivity, text: Int) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .last { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == main.getString(text) }

    private fun assets(main: MainActivity) =
        (main.findViewById<RecyclerView>(R.id.mRecycler).adapter as? DemirbasPrintAdapter)?.getItems()?.map { it.kod }.orEmpty()

    @Test
    fun sheetSearchMatchesNamesOnEveryLevelWhateverTheCaseAndOkCollapses() {
        val main = Labels.openMain()
        Labels.tile(main, 2)
        TestEnv.waitUntil("root locations") { Labels.sheetNames(main) == listOf("Merkez Bina", "Depo") }
        main.findViewById<View>(R.id.lokasyon_relative).performClick()
        val search = main.findViewById<EditText>(R.id.search_view)
        search.setText("Kat")
        assertEquals(listOf("Zemin Kat", "Birinci Kat"), Labels.sheetNames(main))
        search.setText("araç")
        assertEquals(listOf("Araç Parkı"), Labels.sheetNames(main))
        search.setText("")
        assertEquals(listOf("Merkez Bina", "Depo"), Labels.sheetNames(main))
        main.findViewById<View>(R.id.btn_ok).performClick()
        Labels.settle()
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(main.findViewById<View>(R.id.sheetLaoyut)).state)
    }

    @Test
    fun assetFilterNeedsThreeLettersAndSearchesTheLatestLocation() {
        val main = Labels.openMain()
        Labels.tile(main, 2)
        TestEnv.waitUntil("root locations") { Labels.sheetNames(main).isNotEmpty() }
        main.findViewById<View>(R.id.lokasyon_relative).performClick()
        for (name in listOf("Merkez Bina", "Zemin Kat", "Muhasebe")) Labels.tap(main, name)
        TestEnv.waitUntil("assets of Muhasebe") { assets(main).size == 5 }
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

    @Test
    fun btPrinterSendsOneCode128FormPerLabelWithItsCopies() {
        val device = Labels.device("00:11:22:33:44:55", "SEWOO LK-P30")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        CPCLPrinter.sent.clear()
        val printer = BtPrinter(Printer(device.address, "SEWOO LK-P30"))
        assertTrue(runBlocking { printer.connect() })
        printer.printTextBarcode(mutableListOf(Barcode("Klima", "DMB-0016", 2), Barcode("Sunucu", "DMB-0007", 1)))
        TestEnv.waitUntil("two forms") { CPCLPrinter.sent.size == 2 }
        runBlocking { printer.disconnect() }
        val form = "! 0 203 203 150 %d\r\nBARCODE-TEXT OFF\r\nBARCODE 128 0 0 40 0 55 %s\r\nTEXT 0 16 0 30 %s\r\nFORM\r\nPRINT\r\n"
        assertEquals(listOf(form.format(2, "DMB-0016", "Klima"), form.format(1, "DMB-0007", "Sunucu")), CPCLPrinter.sent)
    }

    @Test
    fun printerDialogsAndPrintMessagesFollowTheConnection() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        Util.savePref(TestEnv.app, "activeprinter", Printer("00:11:22:33:44:55", "SEWOO LK-P30").toJSON())
        val main = Labels.openMain()
        Labels.tile(main, 2)
        TestEnv.waitUntil("failed connection dialog") { runCatching { dialog(main, R.string.baglanilamadi) }.isSuccess }
        shadowOf(adapter).setBondedDevices(setOf(Labels.device("00:11:22:33:44:55", "SEWOO LK-P30")))
        dialog(main, R.string.baglanilamadi).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestEnv.waitUntil("printer connected") { Labels.connected(main) }
        main.findViewById<View>(R.id.lokasyon_relative).performClick()
        Labels.tap(main, "Depo")
        Labels.tap(main, "Araç Parkı")
        TestEnv.waitUntil("assets of Araç Parkı") { assets(main).size == 4 }
        main.findViewById<View>(R.id.btnYazdir).performClick()
        dialog(main, R.string.demirbas_secin)

        TestEnv.app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED))
        TestEnv.waitUntil("reconnect question") { runCatching { dialog(main, R.string.reconnect_question) }.isSuccess }
        dialog(main, R.string.reconnect_question).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Labels.settle()
        main.findViewById<RecyclerView>(R.id.mRecycler).children.first().findViewById<CheckBox>(R.id.chkTanim).performClick()
        main.findViewById<View>(R.id.btnYazdir).performClick()
        assertEquals(main.getString(R.string.once_yazici_bagla), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun printerSettingsNoticesWithoutBluetoothDeviceOrPermission() {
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
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertEquals(main.getString(R.string.permission_rationale), ShadowToast.getTextOfLatestToast())
    }
}
