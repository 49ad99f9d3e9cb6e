/*
 * Shows a two-page pager for barcode work (a printer settings page and a barcode printing page)
 * and tracks the Bluetooth printer link while the fragment is resumed. newInstance passes the
 * layout id in the arguments. onActivityCreated sets the title and installs the adapter, which
 * builds each page once and keeps it in fragments. onResume asks printerViewModel to connect and
 * registers mReceiver, and onPause undoes both. mReceiver turns Bluetooth broadcasts into
 * PrinterStatus values posted to the view model.
 */
package net.belrilor.demirbas.fragment.barkod

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.SparseArray
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.qualeno.mylib.fragments.MyFragment
import com.qualeno.mylib.fragments.Myfrg
import net.belrilor.demirbas.R
import net.belrilor.demirbas.util.BtPrinter
import net.belrilor.demirbas.util.PrinterStatus
import net.belrilor.demirbas.viewmodels.factory.ViewModelsFactory
import org.kodein.di.generic.instance

class BarkodPagerFragment: Myfrg(){
    /**
     * Pages are cached by position, so getItem hands back the same instance on later calls: key 0
     * holds BluetoothFragment and key 1 holds BarkodFragment.
     */
    val fragments = SparseArray<Myfrg>()
    companion object{
        fun newInstance(): BarkodPagerFragment{
            val fragment = BarkodPagerFragment()
            val bundle = Bundle()
            bundle.putInt(MyFragment.RES_ID, R.layout.barkod_islem_fragment)
            fragment.arguments = bundle
            return fragment
        }
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setTitle(R.string.barkod_islemleri)
        loadItems()
    }
    override fun loadItems() {
        val mPager = requireView().findViewById<ViewPager>(R.id.mPager)
        mPager.adapter = BarkodPagerAdapter(childFragmentManager)
    }
    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the resumed state
     * and the other page stays at most started.
     */
    inner class BarkodPagerAdapter(fm: FragmentManager): FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment {
            // Any position other than 0 yields BarkodFragment, so getCount of 2 is what limits the
            // pager to these two pages.
            return fragments[position] ?: if (position == 0){
                BluetoothFragment.newInstance().also {
                    fragments.put(position, it)
                }
            }else {
                BarkodFragment.newInstance().also {
                    fragments.put(position, it)
                }
            }
        }
        override fun getPageTitle(position: Int): CharSequence = if (position == 0) getString(R.string.yazici_ayarlari) else getString(R.string.barkod_yazdirma)
        override fun getCount(): Int = 2
    }
    var printer: BtPrinter? = null
    val viewModelsFactory by instance<ViewModelsFactory>()
    var printerViewModel: PrinterViewModel? = null
    override fun onResume() {
        super.onResume()
        // Connecting here and disconnecting in onPause ties the printer link to the time this
        // fragment is visible; both calls are skipped while printerViewModel is null.
        printerViewModel?.connect()
        activity?.registerReceiver(
            mReceiver,
            IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                addAction(BtPrinter.BT_CONN_FAILED)
            }
        )
    }
    override fun onPause() {
        printerViewModel?.disconnect()

        // unregisterReceiver throws if the receiver is not registered, so the catch keeps onPause
        // going on to super.onPause.
        try {
            activity?.unregisterReceiver(mReceiver)
        }catch (e: Exception) {}

        super.onPause()
    }
    val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null || intent == null)return
            // Each listed action maps to one PrinterStatus, and any other action is ignored;
            // postValue lets the status be set from any thread.
            when(intent.action) {
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    printerViewModel?.printerStatus?.postValue(PrinterStatus.BT_DEVICE_CONNECTED)
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    printerViewModel?.printerStatus?.postValue(PrinterStatus.BT_DEVICE_DISCONNECTED)
                }
                BtPrinter.BT_CONN_FAILED -> {
                    printerViewModel?.printerStatus?.postValue(PrinterStatus.BT_DEVICE_CONNECTION_FAILED)
                }
            }
        }
    }
}
