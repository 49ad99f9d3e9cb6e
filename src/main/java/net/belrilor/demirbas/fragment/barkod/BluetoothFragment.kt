/*
 * Lets the user pick a Bluetooth device and save it as the printer. On view creation it wires the
 * list and buttons, shows the system prompt to turn Bluetooth on if it is off, and lists bonded
 * devices. The scan button checks fine-location permission, starts discovery and posts a timer
 * that stops it. A receiver registered in onResume and unregistered in onPause adds found devices
 * and toggles the loading indicator. Tapping a list item stores it in selectedDevice and shows its
 * name and address, and the save button writes it as JSON to preferences and goes back.
 */
package net.belrilor.demirbas.fragment.barkod

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qualeno.mylib.Util
import com.qualeno.mylib.fragments.MyFragment
import com.qualeno.mylib.fragments.Myfrg
import com.qualeno.mylib.ui.SpacesItemDecoration
import com.qualeno.mylib.util.toast

import net.belrilor.demirbas.C
import net.belrilor.demirbas.R
import net.belrilor.demirbas.adapter.BTDevicesAdapter
import net.belrilor.demirbas.model.Printer

/**
 * A simple [Fragment] subclass.
 * Use the [BluetoothFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class BluetoothFragment : Myfrg(), View.OnClickListener {

    /**
     * Null when the device has no Bluetooth; bluetoothSetup then returns early, and every later
     * use goes through a null check or a null-safe call.
     */
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private val LOCATION_PERMISSION = 1256
    /**
     * Delay in milliseconds for postDelayed, so 20000 lets a scan run at most 20 seconds before
     * the timer cancels it.
     */
    private val SCAN_PERIOD = 20000L
    private val REQUEST_ENABLE_BT = 1346

    /**
     * Set by tapping a list item and read by the save button; while it is null, save shows a hint
     * instead of storing anything.
     */
    private var selectedDevice: Printer? = null
    /**
     * setup creates this only when the RecyclerView has no adapter yet.
     */
    private var adapter: BTDevicesAdapter? = null
    /**
     * Runs the end-of-scan timer on the main thread, where the button can be touched.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * Only hears discovery broadcasts between onResume and onPause, while it is registered.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null || intent == null)
                return

            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // Broadcasts without a device extra are dropped.
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                            ?: return
                    if (isAPrinter(device)) {
                        // A device with no name is listed under an empty name.
                        adapter?.add(Printer(device.address, device.name ?: ""))
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    showLoading(getString(R.string.cihaz_araniyor))
                }
                // Discovery can end before the timer does; this path re-enables the scan button at
                // once, and the later timer finds isDiscovering false and only re-enables it
                // again.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    dismissLoading()

                    mBluetoothAdapter?.cancelDiscovery()
                    requireView().findViewById<Button>(R.id.btnTara).isEnabled = true
                }
            }
        }
    }

    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(R.string.yazici_ayarlari)
        // setup must run before addPairedDevices, since it creates the adapter the paired devices
        // are added to; with a null adapter those adds would quietly do nothing.
        setup()
        bluetoothSetup()

        addPairedDevices()
    }

    fun setup() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.mRecycler)
        // Guards against setting the layout manager again and stacking another spacing decoration
        // when an adapter is already attached.
        if (recyclerView.adapter == null) {
            requireView().findViewById<RecyclerView>(R.id.mRecycler).layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            requireView().findViewById<RecyclerView>(R.id.mRecycler).addItemDecoration(SpacesItemDecoration(dp(10f)))
            adapter = BTDevicesAdapter(activity, this)
            requireView().findViewById<RecyclerView>(R.id.mRecycler).adapter = adapter
        }

        // The fragment is the click listener here, and onClick dispatches by view id.
        requireView().findViewById<Button>(R.id.btnTara).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBagla).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnKaydet).setOnClickListener(this)
    }

    private fun bluetoothSetup() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            if (activity != null) toast(activity, getString(R.string.bluetooth_destegi_yok))
            return
        }

        // The enable prompt is not awaited, so addPairedDevices runs before the user answers it.
        if (mBluetoothAdapter != null && !mBluetoothAdapter!!.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        }
    }

    override
    fun onResume() {
        super.onResume()
        // Register for device discovery broadcasts
        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        activity?.registerReceiver(mReceiver, filter)
    }

    override
    fun onPause() {
        // A running scan is stopped on leaving the screen so discovery does not go on in the
        // background.
        if (mBluetoothAdapter != null && mBluetoothAdapter!!.isDiscovering == true) {
            mBluetoothAdapter?.cancelDiscovery()
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is swallowed so onPause still reaches super.onPause.
        try {
            activity?.unregisterReceiver(mReceiver)
        }catch (ex:Exception){
        }
        super.onPause()
    }

    private fun addPairedDevices() {
        // Adds nothing when Bluetooth is unsupported.
        val pairedDevices = mBluetoothAdapter?.bondedDevices ?: return
        for (d in pairedDevices) {
            if (isAPrinter(d)) {
                adapter?.add(Printer(d.address, d.name))
            }
        }
    }

    override
    fun onClick(v: View?) {
        when (v?.id) {
            R.id.btDeviceItem -> {
                // The tapped item's tag must hold its Printer, or this cast throws.
                selectedDevice = v.tag as Printer
                requireView().findViewById<TextView>(R.id.textPrinterTitle).text = selectedDevice?.name
                requireView().findViewById<TextView>(R.id.textPrinter).text = "[${selectedDevice?.address}]"
            }

            R.id.btnTara -> {
                // Without the permission, the request is started and this tap ends;
                // onRequestPermissionsResult clicks the button again once it is granted.
                if (!checkPermission()) return
                mBluetoothAdapter?.startDiscovery()
                // Disabled so a second scan cannot start while one runs; it comes back on
                // discovery finish or when the timer fires.
                requireView().findViewById<Button>(R.id.btnTara).isEnabled = false
                mHandler.postDelayed({
                    if (mBluetoothAdapter?.isDiscovering == true)
                        mBluetoothAdapter?.cancelDiscovery()
                    // The screen may have been left meanwhile, and its view destroyed.
                    view?.findViewById<Button>(R.id.btnTara)?.isEnabled = true
                }, SCAN_PERIOD)
            }

            R.id.btnKaydet -> {
                val printer = selectedDevice
                if (printer != null) {
                    // A new Printer with the selected address and name is stored as JSON under
                    // C.PRINTER.
                    Util.savePref(activity, C.PRINTER, Printer(printer.address, printer.name).toJSON())
                    activity?.let { toast(it, getString(R.string.yazici_kaydedildi)) }
                    act.onBackPressed()
                } else {
                    showInfo(getString(R.string.once_bir_cihaz_secin))
                }
            }
        }
    }

    private fun checkPermission(): Boolean {
        // Returns true only when ACCESS_FINE_LOCATION is already granted; otherwise it starts the
        // request and returns false, and the result callback retries.
        return if (ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION)
            false
        } else {
            true
        }
    }

    override
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            LOCATION_PERMISSION -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // performClick reruns the scan branch of onClick, which now passes
                    // checkPermission.
                    requireView().findViewById<Button>(R.id.btnTara).performClick()
                } else {
                    Util.showToast(activity, getString(R.string.permission_rationale))
                }
                return
            }
        }
    }

    private fun isAPrinter(device: BluetoothDevice): Boolean {
        return true
    }

    companion object {
        fun newInstance() =
                BluetoothFragment().apply {
                    // The layout to show is passed in the arguments under MyFragment.RES_ID.
                    arguments = Bundle().apply{
                        putInt(MyFragment.RES_ID, R.layout.barkod_yazici_bagla_fragment)
                    }
                }
    }


}
