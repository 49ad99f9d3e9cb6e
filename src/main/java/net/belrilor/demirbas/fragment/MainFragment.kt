/*
 * Shows a two-column grid of modules read from a string array resource, under a full-width header
 * that shows the current user. getData rebuilds moduleList and calls loadItems, which builds the
 * layout manager, spacing and adapter only on the first call, handing the adapter that same list
 * object. Each loadItems call then observes the activity-scoped UserViewModel so that user changes
 * update the header. Swipe-to-refresh runs the same getData path.
 */
package net.belrilor.demirbas.fragment

import android.os.Bundle
import android.view.LayoutInflater

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.qualeno.mylib.fragments.MyFragment
import com.qualeno.mylib.fragments.Myfrg
import com.qualeno.mylib.ui.GridSpacingItemDecoration

import kotlinx.android.synthetic.main.recycler.*

import net.belrilor.demirbas.MainActivity
import net.belrilor.demirbas.R
import net.belrilor.demirbas.adapter.MainAdapter
import net.belrilor.demirbas.model.Module
import net.belrilor.demirbas.viewmodels.UserViewModel

class MainFragment : Myfrg(), SwipeRefreshLayout.OnRefreshListener {

    var moduleList = ArrayList<Module>()
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as MainActivity).hideFab()
        setTitle(R.string.app_name)
        swipe.setOnRefreshListener(this)
        getData()
    }

    override fun loadItems() {

        // A null adapter marks the first call; without this guard every refresh would add another
        // spacing decoration.
        if (recyclerView.adapter == null) {
            recyclerView.layoutManager = GridLayoutManager(activity, 2)
            // The header at position 0 spans the full row
            (recyclerView.layoutManager as GridLayoutManager).spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (position == 0) {
                        2
                    } else {
                        1
                    }
                }
            }
            recyclerView.addItemDecoration(
                GridSpacingItemDecoration(2, dp(10f), true)
                .setHasHeader(true))

            val header = LayoutInflater.from(context).inflate(R.layout.main_header, recyclerView, false)
            recyclerView.adapter = MainAdapter(activity, moduleList, header)
        }

        // Scoped to the activity, so this fragment gets the same UserViewModel instance as the
        // activity; activity!! throws if the fragment is detached.
        val model = ViewModelProvider(activity!!).get(UserViewModel::class.java)
        // Each refresh comes here again, so the observer of the one before is removed first.
        model.user.removeObservers(this)
        model.user.observe(
            this,
            Observer { user ->
                if (user != null) {
                    val adapter = recyclerView.adapter as? MainAdapter
                    adapter?.updateHeader(user)
                }
            })
    }

    fun getData() {
        moduleList.clear()
        var num = 0
        for (itm in resources.getStringArray(R.array.module_list)) {
            // Each Module gets its position in the array as first argument, so the third string
            // becomes Module(2, item, 0, 0).
            moduleList.add(Module(num, itm, 0, 0))
            num++
        }
        loadItems()
        // loadItems has already returned, so the spinner stops right after the list is rebuilt; ?.
        // skips this when swipe is null.
        swipe?.isRefreshing = false
    }


    override fun onRefresh() {
        swipe?.isRefreshing = true
        getData()
    }

    companion object {
        fun newInstance(): MainFragment {
            val args = Bundle()
            args.putInt(MyFragment.RES_ID, R.layout.recycler)
            val fragment = MainFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
