/*
 * Shows a list of items loaded through DemirbasViewModel in a RecyclerView, filters it by a typed
 * query and scrolls to an item whose code is read from a barcode. The view model's op, list and
 * error LiveData drive the loading indicator, the adapter contents and a retry dialog.
 * fetchDemirbasList runs on start, on swipe refresh, on retry, and when the query reaches three
 * characters. Whenever code sets the search field's text, the query listener is detached first, so
 * those changes never start a fetch.
 */
package net.belrilor.demirbas.fragment.Demirbas

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.vision.barcode.Barcode
import com.qualeno.mylib.Util
import com.qualeno.mylib.customListeners.EndlessRecyclerOnScrollListener
import com.qualeno.mylib.fragments.MyFragment
import com.qualeno.mylib.fragments.Myfrg
import com.qualeno.mylib.ui.SpacesItemDecoration
import com.qualeno.mylib.util.ApiException
import com.qualeno.mylib.util.NoInternetException
import com.qualeno.mylib.util.toast

import net.belrilor.demirbas.R
import net.belrilor.demirbas.adapter.DemirbasAdapter
import net.belrilor.demirbas.model.Operation
import net.belrilor.demirbas.qrcode.BarcodeCaptureActivity
import net.belrilor.demirbas.util.ErrorOn
import net.belrilor.demirbas.viewmodels.factory.ViewModelsFactory

import org.kodein.di.generic.instance

class DemirbasSorgulamaFragment_ : Myfrg(), SearchView.OnQueryTextListener,
    View.OnFocusChangeListener {
    private var isBarcode=false
    /**
     * Resolved on first access, which happens in prepareItems, and cached after that.
     */
    private val mRecycler by lazy { getChild(R.id.recyclerView) as RecyclerView }
    /**
     * Matched in onActivityResult to tell the scanner's result from other results.
     */
    private val REQ_BARCODE = 4522
    private lateinit var searchView: SearchView
    companion object {
        /**
         * Puts the layout id in the arguments under MyFragment.RES_ID, so the base fragment gets
         * it from there.
         */
        fun newInstance() =
                DemirbasSorgulamaFragment_().apply {
                    arguments = Bundle().apply {
                        putInt(MyFragment.RES_ID, R.layout.recycler)
                    }
                }
    }
    val mVmFactory: ViewModelsFactory by instance()
    /**
     * Scoped to this fragment and built by the injected factory; the lazy delegate defers creation
     * until the factory has been injected.
     */
    val mViewModel by lazy {
        ViewModelProvider(this,mVmFactory).get(DemirbasViewModel::class.java)
    }

    /**
     * Holds the last query of three or more characters. Every fetch is filtered by it, and it is
     * put back into the field when the field gains focus.
     */
    var search = ""
    var currentPage=0
    /**
     * When true, the next onQueryTextChange call is ignored and the flag is reset.
     */
    var dontSearch = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is never invoked, and searchView would stay
        // uninitialised.
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The observers use viewLifecycleOwner, which exists only once the view has been created.
        viewModel()
    }

    override fun prepareItems() {
        // The null check stops a second item decoration being added if prepareItems runs again.
        // The adapter starts with no items until list emits.
        if (mRecycler.adapter==null) {
            mRecycler.layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)
            mRecycler.addItemDecoration(SpacesItemDecoration(dp(7.5f)))
            mRecycler.adapter = DemirbasAdapter(activity,null)
        }
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener {
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = true
            // A refresh always reloads from page 0 with the current search. The spinner is cleared
            // when op reports ENDED.
            mViewModel.fetchDemirbasList(0,Int.MAX_VALUE,auth,user.id,-1,search)
        }
    }

    fun viewModel() {
        mViewModel.run {
            op.observe(viewLifecycleOwner, Observer { it?.let {
                when (it) {
                    // The full loading overlay shows only while the list is empty. A refresh over
                    // existing items shows only the swipe spinner.
                    Operation.STARTED -> if ((mRecycler.adapter?.itemCount
                            ?: 0) < 1
                    ) showLoading()
                    Operation.ENDED -> {
                        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
                        dismissLoading()
                    }
                    else -> {
                    }
                }
            }
            })
            list.observe(viewLifecycleOwner, Observer { it?.let { (mRecycler.adapter as? DemirbasAdapter)?.setItems(it) } })
            error.observe(viewLifecycleOwner, Observer { it?.let {
                // The message depends on the exception type. Retry refetches only for
                // FETCH_LOKASYON_LIST; other errors just close the dialog.
                showErrorDialogRetry(
                        getString(when {
                            it.exception is ApiException -> R.string.api_exception
                            it.exception is NoInternetException -> R.string.net_err_msg
                            else -> R.string.err_msg
                        }),
                        DialogInterface.OnClickListener { dialog, which ->
                            if (which == DialogInterface.BUTTON_POSITIVE) when (it.on) {
                                ErrorOn.FETCH_LOKASYON_LIST -> fetchDemirbasList(currentPage,Int.MAX_VALUE,auth,user.id,-1,search)
                                else -> {
                                }
                            }
                        })
            } })
            // Runs after the observers are registered, so the first STARTED state and the first
            // result reach them.
            fetchDemirbasList(currentPage,Int.MAX_VALUE,auth,user.id,-1,search)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

            inflater.inflate(R.menu.barcode_search, menu)
            val searchManager= activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
            // This is where searchView is assigned. onQueryTextSubmit and onFocusChange depend on
            // this method having run first.
            searchView=menu.findItem(R.id.search).actionView as SearchView
            searchView.setOnQueryTextListener(this)
            searchView.setOnQueryTextFocusChangeListener(this)
            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity!!.componentName))
    }

    val endlessRecyclerOnScrollListener =
            object : EndlessRecyclerOnScrollListener() {
                override fun onLoadMore(current_page: Int) {
                       // Only records the page number; nothing here triggers a fetch.
                       currentPage= current_page

                }
            }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_barcode) {
            val barcodeIntent = Intent(activity, BarcodeCaptureActivity::class.java)
            startActivityForResult(barcodeIntent, REQ_BARCODE)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // An intent without a "Barcode" extra is ignored whatever its request code.
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("Barcode")) {
            if (requestCode == REQ_BARCODE) {
                val barcode = data.getParcelableExtra<Barcode>("Barcode")
                val code = barcode.displayValue
                (mRecycler.adapter as DemirbasAdapter).items.indexOfFirst { it.kod == code }.also {
                    if (it >= 0) mRecycler.smoothScrollToPosition(it)
                    else toast(act,getString(R.string.demirbas_bulunamadi))
                }
            }
        }
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        if (dontSearch) {
            dontSearch=false
            return false
        }
        newText?.let {
            // With a short query such as "ab", the previous search and list are kept. Returning
            // here also skips the subtitle update.
            if (it.length < 3) return false
            search = it
            currentPage= 0
            isBarcode=false
            mViewModel.fetchDemirbasList(0,Int.MAX_VALUE,auth,user.id,-1,search)
        }
        // When newText is null, the subtitle shows the previous search unchanged.
        setSubTitle(getString(R.string.iceren_makineler, search))
        return false
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Not set: the field is cleared below with the listener detached, so no text change is
        // left to skip, and the next one the user types searches.
        dontSearch=false
        Util.hideKeyboard(activity,searchView)
        // Detaching the listener stops setQuery("") from reaching onQueryTextChange. The empty
        // text would be ignored anyway for being under three characters.
        searchView.setOnQueryTextListener(null)
        searchView.setQuery("",false)
        searchView.setOnQueryTextListener(this)
        searchView.clearFocus()
        // Collapses the action view back to its icon once the field has been cleared.
        if (!searchView.isIconified)
        searchView.isIconified=true

        return false
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            searchView.setOnQueryTextListener(null)
            // Fills in the last search when the user returns to the field. The listener is off
            // during this, so no fetch runs.
            searchView.setQuery(search,false)
            searchView.setOnQueryTextListener(this)
        }
    }

}
