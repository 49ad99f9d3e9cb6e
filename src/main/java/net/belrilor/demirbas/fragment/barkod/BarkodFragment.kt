/*
 * Lets the user pick a location from a bottom sheet, loads that location's items into a checkable
 * list, and sends the barcodes of the checked items to a Bluetooth printer. BarkodViewModel
 * supplies the location list, the item list, and the loading and error state. PrinterViewModel
 * holds the chosen printer and its connection status, and each status change here leads to a
 * dialog or an options-menu refresh. Picking a location posts it to selectedLokasyon, whose
 * observer rewrites the label, remembers the location and fetches its items, which then fill the
 * adapter. onStart restores a saved printer and registers the printer receiver, and onStop undoes
 * both.
 */
package net.belrilor.demirbas.fragment.barkod

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.qualeno.mylib.Util
import com.qualeno.mylib.fragments.MyFragment
import com.qualeno.mylib.fragments.Myfrg
import com.qualeno.mylib.ui.SpacesItemDecoration
import com.qualeno.mylib.util.ApiException
import com.qualeno.mylib.util.NoInternetException
import com.qualeno.mylib.util.hide
import com.qualeno.mylib.util.show
import com.qualeno.mylib.util.toast

import kotlinx.android.synthetic.main.barkod_yazdir_fragment.*
import kotlinx.android.synthetic.main.barkod_yazdir_fragment.view.*

import net.belrilor.demirbas.C
import net.belrilor.demirbas.R
import net.belrilor.demirbas.adapter.DemirbasPrintAdapter
import net.belrilor.demirbas.model.Demirbas
import net.belrilor.demirbas.model.Lokasyon
import net.belrilor.demirbas.model.Operation
import net.belrilor.demirbas.model.Printer
import net.belrilor.demirbas.ui.LokasyonSearchBottomSheetDialog
import net.belrilor.demirbas.util.BtPrinter
import net.belrilor.demirbas.util.ErrorOn
import net.belrilor.demirbas.util.PrinterStatus
import net.belrilor.demirbas.viewmodels.factory.ViewModelsFactory

import org.kodein.di.generic.instance

class BarkodFragment : Myfrg(),LokasyonSearchBottomSheetDialog.OnSelectedListener {


    /**
     * Only the lokasyon_secin title id is handled, and other ids are ignored. Posting to
     * selectedLokasyon triggers the observer in viewModels, which fetches the items for the chosen
     * location.
     */
    override fun onSelected(titleId: Int, item: Lokasyon) {
        when(titleId){
            R.string.lokasyon_secin ->{
                viewModel?.selectedLokasyon?.postValue(item)
            }
        }
    }

    /**
     * Clears the label and the adapter rows and hides the list, leaving currentLokasyon as it was.
     */
    override fun onUnSelect() {
        textLokasyon.text=""
        (mRecycler.adapter as? DemirbasPrintAdapter)?.clearItems()
        hide(listParent)
    }

    /**
     * Injected through Kodein and used only to build BarkodViewModel.
     */
    val viewModelsFactory: ViewModelsFactory by instance()
    var viewModel: BarkodViewModel?=null
    var printerViewModel: PrinterViewModel?=null
    var currentLokasyon:Lokasyon?=null
    var lokasyonList:List<Lokasyon>?=null
    /**
     * Runs on the main looper, so the delayed print call made from the print button runs on the UI
     * thread.
     */
    val mHandler:Handler=Handler(Looper.getMainLooper())


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not be invoked for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.barcode,menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The icon is chosen each time the menu is prepared. The invalidateOptionsMenu calls in
        // the status observers make it pick up connection changes.
        menu.findItem(R.id.printer_status).setIcon(if(printerViewModel?.isConnected() == true){
            R.drawable.ic_printer_connected
        }else{
            R.drawable.ic_pinter_disconnected
        })
        super.onPrepareOptionsMenu(menu)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setTitle(R.string.barkod_islemleri)
        // onActivityCreated runs before onStart, so both view models exist by the time onStart
        // reads the saved printer.
        loadItems()
    }



    override fun loadItems() {

        // The checkbox is set back to false whenever a new location is selected.
        chkSelectAll.setOnCheckedChangeListener { _, isChecked ->
            (mRecycler.adapter as? DemirbasPrintAdapter)?.selectAll(isChecked)
        }

        editSearchDemirbas.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Filters the adapter on every edit. Before the first item list arrives there is no
            // adapter, so typing does nothing.
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    (mRecycler.adapter as? DemirbasPrintAdapter)?.search(it.toString())
                }
            }
        })
        viewModels()
        btnYazdir.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // Printing needs both a printer value and the BT_DEVICE_CONNECTED status; a
                // missing printer or any other status shows a toast instead.
                if (printerViewModel?.printer?.value != null && printerViewModel?.printerStatus?.value ==PrinterStatus.BT_DEVICE_CONNECTED){
                    (mRecycler.adapter as? DemirbasPrintAdapter)?.let {
                        // Only the barcodes of the checked rows are sent. With nothing checked, an
                        // info dialog asks the user to select items.
                        val selected= it.getItems().filter { it.selected }.map { it.barcode}
                        if (selected.isNotEmpty()){
                            // The print call is posted to run 645 ms after the tap.
                            mHandler.postDelayed({
                                printerViewModel?.print(selected)
                            },645)
                        }else{
                            showInfo(getString(R.string.demirbas_secin))
                        }
                    }

                }else{

                    Util.showToast(getAct(),getString(R.string.once_yazici_bagla))
                }

            }
        })

        lokasyon_relative.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                searchBottomSheetDialog.toggleBottomSheet()
            }
        })

        // The list stays hidden until a location is chosen, because loadDemirbasList is what shows
        // it.
        if (currentLokasyon==null){
            hide(listParent)
        }
    }

    fun viewModels() {
        // Built with the injected factory and scoped to this fragment.
        viewModel=ViewModelProvider(this,viewModelsFactory)[BarkodViewModel::class.java]
        viewModel?.let { viewModel ->
            viewModel.operation.observe(viewLifecycleOwner, Observer { operation ->
                operation?.let {
                    // STARTED shows the loading dialog, while ENDED and any other value dismiss
                    // it.
                    when(operation){
                        Operation.STARTED -> {
                            showLoading()
                        }
                        Operation.ENDED -> {
                            dismissLoading()
                        }
                        else->{
                            dismissLoading()
                        }
                    }
                }
            })

            // ApiException maps to the API message and NoInternetException to the network message;
            // anything else gets the generic text. Retry re-fetches only for FETCH_LOKASYON_LIST,
            // and for any other operation it does nothing.
            viewModel.error.observe(viewLifecycleOwner, Observer { on ->
                on?.let {exceptionOn ->
                    showErrorDialogRetry(
                        getString( when(exceptionOn.exception){
                            is ApiException ->{ R.string.api_exception}
                            is NoInternetException ->{R.string.net_err_msg}
                            else -> R.string.err_msg }

                    ),
                    DialogInterface.OnClickListener { _, which ->
                        when(which){
                            DialogInterface.BUTTON_POSITIVE -> {
                                when(exceptionOn.on){
                                    ErrorOn.FETCH_LOKASYON_LIST ->{ viewModel.fetchLokasyonList(getAuth(),getUser().id) }
                                    else->{}
                                }

                            }
                        }
                    })
                }
            })
            // Keeps the list and hands it to the bottom sheet, which then offers it under the
            // location-selection title.
            viewModel.lokasyonList.observe(viewLifecycleOwner, Observer {
                lokasyonList=it
                searchBottomSheetDialog.setItems(it)
                searchBottomSheetDialog.setTitle(R.string.lokasyon_secin)
            })
            viewModel.demirbasList.observe(viewLifecycleOwner, Observer {
                loadDemirbasList(it)
            })

            viewModel.selectedLokasyon.observe(viewLifecycleOwner, Observer {
                // For the path "A/B/C" the label becomes "A", then a line break, two tabs and
                // "->B", then a line break, three tabs and "->C". A null path falls back to
                // lok_tanim.
                lokasyon -> textLokasyon.text= if (lokasyon.lok_tum_yol!=null) {
                // one path segment per line, each indented one tab deeper than the previous
                lokasyon.lok_tum_yol!!.split("/").let { it ->
                    val modStr=StringBuilder()
                    it.forEachIndexed { index, s ->
                        modStr.append(s)
                        if (index< (it.size-1)) {
                            modStr.append("\n")
                            // The loop counts from index + 1 down to 0, so it appends index + 2
                            // tabs; the first separator gets two tabs.
                            for (i in (index + 1) downTo 0){
                                modStr.append("\t")
                            }
                            modStr.append("->")
                        }
                    }
                    modStr.toString()
                }
            }else{ lokasyon.lok_tanim}
                currentLokasyon=lokasyon
                // Fetches the items for the chosen location's id; the result comes back through
                // demirbasList into loadDemirbasList.
                viewModel.fetchDemirbasList(getAuth(),getUser().id,lokasyon.tb_lokasyon_id)
                chkSelectAll.isChecked=false
            })

            // The location list is fetched only while no location has been chosen.
            if (currentLokasyon == null) {
                viewModel.fetchLokasyonList(getAuth(),getUser().id)
            }



        }
        // Created with the default provider and no factory, and scoped to this fragment.
        printerViewModel = ViewModelProvider(this).get(PrinterViewModel::class.java)
        printerViewModel.let { printerViewModel ->
            printerViewModel?.printer?.let {
                it.observe(viewLifecycleOwner, Observer {
                    it?.let {

                        // Each new printer value, such as the one posted in onStart, starts a
                        // connection and refreshes the menu icon.
                        printerViewModel?.connect()
                        activity?.invalidateOptionsMenu()
                    }
                })
            }
            printerViewModel?.printerStatus?.let {
                it.observe(viewLifecycleOwner,Observer{
                    it?.let { printerStatus ->
                        when(printerStatus){
                            // Asks whether to reconnect. Yes reconnects only if a printer is set,
                            // and otherwise shows the no-printer error.
                            PrinterStatus.BT_DEVICE_DISCONNECTED -> {
                                activity?.invalidateOptionsMenu()
                                showYesNo(getString(R.string.reconnect_question), DialogInterface.OnClickListener { _, which ->
                                    when(which){
                                        DialogInterface.BUTTON_POSITIVE -> {
                                            if (printerViewModel?.printer?.value != null) {
                                                printerViewModel?.connect()
                                            } else {
                                                showErrorDialog(getString(R.string.bagli_yazici_yok))
                                            }
                                        }
                                    }
                                })
                                activity?.invalidateOptionsMenu()
                            }
                            PrinterStatus.BT_DEVICE_CONNECTED -> {
                                activity?.toast(getString(R.string.connected_successfully))
                                activity?.invalidateOptionsMenu()
                            }
                            // After the info dialog is closed, BluetoothFragment is opened in the
                            // main holder so a printer can be chosen.
                            PrinterStatus.NO_BT_DEVICE -> {
                                showInfo(getString(R.string.once_yazici_bagla),DialogInterface.OnClickListener { _, _ ->

                                    openInMainHolder(BluetoothFragment.newInstance())
                                })
                            }
                            PrinterStatus.NONE -> {}
                            // Retry calls connect again, while any other button navigates back.
                            PrinterStatus.BT_DEVICE_CONNECTION_FAILED -> {
                                showAlertDialogRetry(getString(R.string.baglanilamadi),DialogInterface.OnClickListener { _, which ->
                                    when(which){
                                        DialogInterface.BUTTON_POSITIVE ->{
                                            printerViewModel?.connect()
                                        }
                                        else ->{
                                            activity?.onBackPressed()
                                        }
                                    }

                                })
                                activity?.invalidateOptionsMenu()
                            }

                        }
                    }
                })
            }
        }

    }

    /**
     * The first call sets up the layout manager, the 7dp spacing and the adapter. Later calls only
     * replace the items, so the decoration is added once. Every call shows the list.
     */
    fun loadDemirbasList(items:List<Demirbas>){

         (mRecycler.adapter as? DemirbasPrintAdapter)?.let {
             it.setItems(items.toMutableList())
        }?: kotlin.run {
             mRecycler.layoutManager=LinearLayoutManager(getAct(),LinearLayoutManager.VERTICAL,false)
             mRecycler.addItemDecoration(SpacesItemDecoration(dp(7f)))
             mRecycler.adapter= DemirbasPrintAdapter(getAct(), null).apply {
                 setItems(items.toMutableList())
             }
         }
        show(listParent)
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.printer_status->{
                // The status icon opens BluetoothFragment in the main fragment holder.
                getAct().openDetail(R.id.main_fragment_holder, BluetoothFragment.newInstance())
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Returns true to mark the printer-status item as handled; every other item goes to the
        // superclass.
        return true
    }

    override fun onStart() {
        super.onStart()
        val strActivePrinter=Util.getPref(activity,C.PRINTER)
        // A blank preference means no saved printer. Otherwise any current connection is dropped
        // before the stored JSON becomes a new BtPrinter.
        if(!strActivePrinter.isBlank()) {
            printerViewModel?.disconnect()
            Gson().fromJson(strActivePrinter,Printer::class.java).let {printer->
                printerViewModel?.printer?.let {
                    val mPrinter=BtPrinter(printer)
                    mPrinter.mPrintListener=printListener
                    // Posting the printer fires the printer observer, which connects. This
                    // listener reports print progress back to this fragment.
                    it.postValue(mPrinter)
                }

            }
        }

        // The receiver registered here is unregistered in onStop.
        printerViewModel?.let { printerViewModel ->
            activity?.registerReceiver(printerViewModel.mReceiver, printerViewModel.intentFilter)
        }

    }

    override fun onStop() {
        super.onStop()
        printerViewModel?.let { printerViewModel ->
            try {
                // An exception here is swallowed so that disconnect below still runs.
                activity?.unregisterReceiver(printerViewModel.mReceiver)
            }catch (e:Exception){
                // receiver may not be registered
            }
        }
        // The connection is closed on every stop; the next onStart re-posts the saved printer,
        // which reconnects.
        printerViewModel?.disconnect()
    }
    /**
     * Print progress drives the loading dialog. On success, every checked row is marked printed
     * and the list is redrawn; on failure, an error dialog is shown.
     */
    val printListener=object : BtPrinter.PrintListener{
        override fun onPrintStarted() {
            showLoading(getString(R.string.connecting))
        }

        override fun onPrintSuccessful() {
            dismissLoading()
            activity?.toast(getString(R.string.yazdirma_basarili))
            (requireView().mRecycler?.adapter as? DemirbasPrintAdapter)?.let {
                it.getItems().filter { it.selected }.forEach {
                    it.printed=true
                }
                it.notifyDataSetChanged()
            }

        }

        override fun onPrintFailed() {
            dismissLoading()
            showErrorDialog(getString(R.string.yazdirma_basarisiz))
        }

    }
    /**
     * Built lazily on first use with the activity, and registers this fragment as the selection
     * listener that receives onSelected and onUnSelect.
     */
    val searchBottomSheetDialog by lazy{ LokasyonSearchBottomSheetDialog(requireActivity(),onClickListener = null,mType = LokasyonSearchBottomSheetDialog.WITH_BEHAVIOR).apply {
        setOnSelectedListener(this@BarkodFragment)
    }}
    /**
     * True only while the sheet is shown and its own canGoBack agrees.
     */
    override fun canGoback(): Boolean {
        return searchBottomSheetDialog.isShown&&searchBottomSheetDialog.canGoBack()
    }
    companion object {
        fun newInstance(): BarkodFragment {
            return BarkodFragment().apply {
                // The layout id is passed in the arguments under MyFragment.RES_ID.
                arguments= bundleOf(Pair(MyFragment.RES_ID,R.layout.barkod_yazdir_fragment))
            }
        }
    }
}
