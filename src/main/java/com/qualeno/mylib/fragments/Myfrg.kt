/*
 * Base fragment for screens hosted by MyFrgAct. It takes its Kodein container lazily from the host
 * activity's app and calls prepareItems once the activity is created. On select it shows loading,
 * starts a refresh or dismisses loading, depending on the fetch and load state. A Retrofit Call
 * extension lets subclasses fill in a MyFrgAct.CallBackKt inside a lambda before the call is
 * enqueued.
 */
package com.qualeno.mylib.fragments

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.qualeno.mylib.MyApp
import com.qualeno.mylib.MyFrgAct
import com.qualeno.mylib.customListeners.OnRefreshCompleteListener
import net.belrilor.demirbas.R
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import retrofit2.Call

open class Myfrg : MyFragment(), KodeinAware {

    override val kodein: Kodein by lazy { getAct().app.kodein }
    open fun prepareItems() {

    }
    var isCurrent = false
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        prepareItems()
    }

    fun select() {
        isCurrent = true
        when {
            isDataFetching()&&!isLoaded() -> showLoading()
            // Nothing is loaded and nothing is in flight, so a refresh starts here with a no-op
            // completion listener.
            !isDataFetching()&&!isLoaded()-> {
                refresh(OnRefreshCompleteListener { })
            }
            else -> dismissLoading()
        }
    }

    fun getImageUrl(imageId: Int): String = (activity?.application as? MyApp)?.getImageUrl(imageId) ?: ""

    fun unSelect() {
        isCurrent = false
    }

    /**
     * The lambda runs on a fresh CallBackKt before enqueue, so every handler it sets is in place
     * when the call starts.
     */
    fun <T> Call<T>.enqueue(callback: MyFrgAct.CallBackKt<T>.() -> Unit) {
        val mCallback = MyFrgAct.CallBackKt<T>()
        callback(mCallback)
        enqueue(mCallback)
    }

    fun openInMainHolder(frg : Fragment){
        getAct().openDetail(R.id.main_fragment_holder, frg)
    }

    /**
     * The !! throws when the fragment is not attached.
     */
    fun getColor(resId: Int) = ContextCompat.getColor(activity!!, resId)
    override fun getAct(): MyFrgAct = activity as MyFrgAct
}
