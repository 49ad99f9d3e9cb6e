/*
 * Holds the chosen Bluetooth printer and reports its link state through printerStatus. connect and
 * disconnect call the printer inside coroutines, and connect posts a PrinterStatus for its
 * outcome. print forwards barcodes directly. mReceiver turns link broadcasts for the printer's
 * address, and BtPrinter.BT_CONN_FAILED, into status updates, disconnecting on loss or failure.
 */
package net.belrilor.demirbas.fragment.barkod

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.qualeno.mylib.util.Coroutines

import kotlinx.coroutines.launch

import net.belrilor.demirbas.model.Barcode
import net.belrilor.demirbas.util.BtPrinter
import net.belrilor.demirbas.util.PrinterStatus

class PrinterViewModel: ViewModel(){

    /**
     * Must be set before connect; while it is empty, connect only posts NO_BT_DEVICE.
     */
    val printer = MutableLiveData<BtPrinter>()
    val printerStatus = MutableLiveData<PrinterStatus>()

    fun connect(){
        printer.value ?: run{
            printerStatus.postValue(PrinterStatus.NO_BT_DEVICE)
            return
        }

        viewModelScope.launch {
            // A true result posts BT_DEVICE_CONNECTED and false posts BT_DEVICE_CONNECTION_FAILED;
            // if printer was cleared after the check above, nothing is posted.
            val connected = printer.value?.connect() ?: return@launch
            if(connected){
                printerStatus.postValue(PrinterStatus.BT_DEVICE_CONNECTED)
            }else{
                printerStatus.postValue(PrinterStatus.BT_DEVICE_CONNECTION_FAILED)
            }
        }
    }

    fun disconnect(){
        // Handed to Coroutines.io; the receiver posts its status right after calling this.
        Coroutines.io {
            printer.value?.disconnect()
        }
    }

    fun print(barcodes: List<Barcode>){
        // A mutable copy of the list is passed on; nothing happens when no printer is set.
        printer.value?.printTextBarcode(barcodes.toMutableList())
    }

    val mReceiver = object : BroadcastReceiver() {
        override
        fun onReceive(context: Context?, intent: Intent?) {
            if(context == null || intent == null) return
            // Link changes of other devices, such as a headset, say nothing of the printer.
            val isPrinter = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.address == printer.value?.printer?.address
            when(intent.action){
                BluetoothDevice.ACTION_ACL_CONNECTED->{
                    if (isPrinter) printerStatus.postValue(PrinterStatus.BT_DEVICE_CONNECTED)
                }

                BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED->{
                }

                BluetoothDevice.ACTION_ACL_DISCONNECTED->{
                    if (!isPrinter) return
                    disconnect()
                    printerStatus.postValue(PrinterStatus.BT_DEVICE_DISCONNECTED)
                }

                // This action has no device check, so any such broadcast disconnects and reports
                // failure.
                BtPrinter.BT_CONN_FAILED->{
                    disconnect()
                    printerStatus.postValue(PrinterStatus.BT_DEVICE_CONNECTION_FAILED)
                }
            }
        }
    }


    val intentFilter:IntentFilter

    init {
        // Lists exactly the four actions mReceiver has branches for.
        intentFilter = IntentFilter().apply{
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BtPrinter.BT_CONN_FAILED)
        }
    }

    /**
     * False when no printer is set.
     */
    fun isConnected() = printer.value?.isConnected == true

}
