/*
 * Base activity offering a lambda style for Retrofit callbacks and typed access to the
 * application. The enqueue extension creates a CallBackKt, runs the caller's block to set its
 * handlers, then passes it to Retrofit's own enqueue.
 */
package com.qualeno.mylib

import net.belrilor.demirbas.App
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class MyFrgAct : MyFragmentActivity() {



    class CallBackKt<T> : Callback<T> {

        var onResponse: ((Response<T>) -> Unit)? = null
        var onFailure: ((Throwable) -> Unit)? = null
        override fun onFailure(call: Call<T>, t: Throwable) {
            onFailure?.invoke(t)
        }

        override fun onResponse(call: Call<T>, response: Response<T>) {
            onResponse?.invoke(response)

        }


    }

    fun <T> Call<T>.enqueue(callback: CallBackKt<T>.() -> Unit) {
        val mCallback = CallBackKt<T>()
        callback(mCallback)
        enqueue(mCallback)
    }

    val app: App by lazy {
        application as App
    }


    fun getImageUrl(imageId: Int): String {
        // Gives an empty string when the application is not a MyApp.
        return (application as? MyApp)?.getImageUrl(imageId) ?: ""

    }



}
