/*
 * Drives a Bluetooth label printer that takes CPCL forms. Every print path fills a form on the
 * shared cpclPrinter, then sends it with printForm. printBitmap connects by address itself and
 * prints one image, returning its result. printTextBarcode works only after connect has opened the
 * port; it runs printJob for each barcode inside Coroutines.main and reports to mPrintListener.
 * PrintAsync prints one name/text pair as an AsyncTask with the same listener calls, and
 * disconnect closes the port and ends the handler thread.
 */
package net.belrilor.demirbas.util

import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.os.AsyncTask
import android.util.Log

import com.qualeno.mylib.util.Coroutines
import com.sewoo.jpos.printer.CPCLPrinter
import com.sewoo.port.android.BluetoothPort
import com.sewoo.request.android.RequestHandler

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import net.belrilor.demirbas.model.Barcode
import net.belrilor.demirbas.model.Printer

class BtPrinter(val printer: Printer) {

    val TAG = "BTprinter"
    val REQUEST_ENABLE_BT = 2

    /**
     * Stays null when the device has no Bluetooth adapter; that case is only logged, and nothing
     * in this class reads the adapter later.
     */
    var mBluetoothAdapter: BluetoothAdapter?
    var mPrintListener: PrintListener? = null
    /**
     * Shared by every print path: each path calls setForm before adding content and printForm
     * last.
     */
    var cpclPrinter: CPCLPrinter
    var bluetoothPort: BluetoothPort
    /**
     * Holds the RequestHandler thread that is started after connect succeeds or inside
     * printBitmap; clearHthread interrupts it.
     */
    var hThread: Thread? = null

    init {
        updateStatus("BTprinter()...")
        bluetoothPort = BluetoothPort.getInstance()
        updateStatus("bluetoothPort initialized")
        cpclPrinter = CPCLPrinter()
        updateStatus("new CPCLPrinter created")
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (mBluetoothAdapter == null) updateStatus("BluetoothAdapter.getDefaultAdapter() FAILED")
    }

    // The stored value can be set, but reading always asks the port
    var isConnected: Boolean = false
        get() = bluetoothPort.isConnected

    /**
     * Returns true only when printBitmap and printForm both return without throwing. An
     * IOException or InterruptedException from connect yields false, and any other exception from
     * connect reaches the caller.
     */
    fun printBitmap(pageImage: Bitmap, sBTaddr: String): Boolean {
        updateStatus("doPrint started with BT: $sBTaddr")
        var nRet = false
        try {
            // connect to BT
            updateStatus("bt.connect()...")
            bluetoothPort.connect(sBTaddr)

            // start handler thread, ending the one an earlier call started
            clearHthread()
            hThread = Thread(RequestHandler())
            hThread?.start()

            // print
            updateStatus("CPCLprinter start form")
            // The form is 10 units taller than the bitmap, so a 300-pixel-high image gives a form
            // height of 310.
            val bHeight = pageImage.height + 10
            cpclPrinter.setForm(0, 200, 200, bHeight, 1)
            cpclPrinter.setMedia(2)

            try {
                updateStatus("CPCLprinter start printBitmap")
                cpclPrinter.printBitmap(pageImage, 1, 1)
                cpclPrinter.printForm()
                updateStatus("printBitmap done")
                nRet = true
            } catch (e: Exception) {
                updateStatus("PrintBitmap FAILED: " + e.message)
            }

        } catch (e: IOException) {
            updateStatus("IOException: " + e.message)
        } catch (e: InterruptedException) {
            updateStatus("InterruptedException: " + e.message)
        }

        return nRet
    }

    fun printTextBarcode(barcodes: MutableList<Barcode>) {

        // When the port is not connected this returns without calling any listener method, so
        // callers see no start, success or failure.
        if (!bluetoothPort.isConnected) return

        Coroutines.main {
            mPrintListener?.onPrintStarted()
            var retVal = true
            // Barcodes print one after another in list order, because each printJob suspends until
            // its form is sent. An empty list still reports onPrintStarted and then
            // onPrintSuccessful; any failed job reports onPrintFailed.
            barcodes.forEach { barcode ->
                if (!printJob(barcode)) retVal = false
            }

            if (retVal) {
                updateStatus("onpost print successfull")
                mPrintListener?.onPrintSuccessful()
            } else mPrintListener?.onPrintFailed()
        }
    }

    /**
     * Returns true only when printForm finished without an exception. Any failure in the form
     * steps is logged and turned into false rather than thrown.
     */
    internal suspend fun printJob(barcode: Barcode): Boolean {
        var nRet = false
        try {

            // start form
            updateStatus("CPCLprinter start form")
            val bHeight = 150
            // barcode.count goes into the last setForm argument, where printBitmap and PrintAsync
            // pass 1.
            val quantity = barcode.count
            try {
                cpclPrinter.setForm(0, 203, 203, bHeight, quantity)
                cpclPrinter.setMeasure(3)
                cpclPrinter.setCharSet("UTF-8")
                cpclPrinter.setMedia(0)

                updateStatus("CPCLprinter start print Barcode")
                cpclPrinter.setCPCLBarcode(0, 0, 0)
                cpclPrinter.printCPCLBarcode(0, "128", 0, 0, 40, 0, 55, barcode.text, 0)
                cpclPrinter.printAndroidFont(barcode.title, 600, 16, 30, 0)
                // Only the send moves to Dispatchers.Default, so the caller's coroutine is
                // suspended rather than blocked while the form goes out. The setup calls above run
                // on the caller's context.
                withContext(Dispatchers.Default) {
                    cpclPrinter.printForm()
                }
                updateStatus("Print Barcode done")
                nRet = true
            } catch (e: Exception) {
                updateStatus("Print Barcode FAILED: " + e.message)
            }

        } catch (e: IOException) {
            updateStatus("IOException: " + e.message)
        } catch (e: InterruptedException) {
            updateStatus("InterruptedException: " + e.message)
        }
        return nRet
    }

    internal fun updateStatus(s: String) {
        Log.d(TAG, s)
    }

    /**
     * Uses the address stored in printer. The handler thread starts only when the connection
     * succeeded; a false result leaves hThread as it was.
     */
    suspend fun connect(): Boolean {
        val address = printer.address
        val retVal = connectToDevice(address)
        if (retVal) {
            hThread = Thread(RequestHandler())
            hThread?.start()
        }
        return retVal
    }

    /**
     * The port is closed on Dispatchers.Default before clearHthread runs, so the handler thread is
     * interrupted only after the disconnect call returns.
     */
    suspend fun disconnect() {
        coroutineScope {
            withContext(Dispatchers.Default) {
                bluetoothPort.disconnect()
            }
        }
        clearHthread()
    }

    /**
     * Only a live thread is interrupted and dropped; a thread that has already ended keeps its
     * reference in hThread.
     */
    fun clearHthread() {
        if (hThread != null && hThread!!.isAlive) {
            hThread?.interrupt()
            hThread = null
        }
    }

    /**
     * Only an IOException becomes false; any other exception from connect propagates out of
     * coroutineScope to the caller.
     */
    internal suspend fun connectToDevice(address: String): Boolean {
        var retVal = false
        coroutineScope {
            try {
                withContext(Dispatchers.Default) {
                    bluetoothPort.connect(address)
                }
                retVal = true
            } catch (e: IOException) {
                // A null exception message is logged as an empty line.
                updateStatus(e.message ?: "")
                retVal = false
            }
        }
        return retVal
    }

    /**
     * Must be executed with two strings, the label name first and the barcode text second.
     */
    inner class PrintAsync : AsyncTask<String, Void, Boolean>() {


        override fun onPreExecute() {
            mPrintListener?.onPrintStarted()
        }

        override fun doInBackground(vararg params: String?): Boolean? {
            var nRet = false
            // A missing or null parameter throws here, before the try block, so doInBackground
            // ends with an exception rather than returning false.
            val name = params[0]!!
            val text = params[1]!!
            try {

                // start form
                updateStatus("CPCLprinter start form")
                val bHeight = 150
                try {
                    cpclPrinter.setForm(0, 203, 203, bHeight, 1)
                    cpclPrinter.setMeasure(3)
                    cpclPrinter.setCharSet("UTF-8")
                    cpclPrinter.setMedia(2)

                    updateStatus("CPCLprinter start print Barcode")
                    cpclPrinter.setCPCLBarcode(0, 0, 0)
                    cpclPrinter.printCPCLBarcode(0, "128", 0, 0, 40, 0, 55, text, 0)
                    cpclPrinter.printAndroidFont(name, 300, 16, 30, 0)
                    cpclPrinter.printForm()
                    updateStatus("Print Barcode done")
                    nRet = true
                } catch (e: Exception) {
                    updateStatus("Print Barcode FAILED: " + e.message)
                }

            } catch (e: IOException) {
                updateStatus("IOException: " + e.message)
            } catch (e: InterruptedException) {
                updateStatus("InterruptedException: " + e.message)
            }
            return nRet
        }

        /**
         * A null result counts as failure, so exactly one of onPrintSuccessful or onPrintFailed
         * follows onPrintStarted.
         */
        override fun onPostExecute(result: Boolean?) {
            if (result == true) {
                updateStatus("onpost print successfull")
                mPrintListener?.onPrintSuccessful()
            } else mPrintListener?.onPrintFailed()
        }
    }

    companion object {
        val BT_CONN_FAILED = "BT_PRINTER_CONN_FAILED"
    }

    /**
     * printTextBarcode and PrintAsync call onPrintStarted first, then one of the other two
     * methods; printBitmap never calls this listener.
     */
    interface PrintListener {
        fun onPrintSuccessful()
        fun onPrintFailed()
        fun onPrintStarted()
    }
}
