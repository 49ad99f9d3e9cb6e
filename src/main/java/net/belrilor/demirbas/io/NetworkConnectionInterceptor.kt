/*
 * Checks connectivity through Util.isInternetAvailable on every call that passes this OkHttp
 * interceptor. With no network it fails the call with NoInternetException, carrying the
 * net_err_msg string; otherwise it passes the unchanged request down the chain.
 */
package net.belrilor.demirbas.io

import android.content.Context
import com.qualeno.mylib.Util
import com.qualeno.mylib.util.NoInternetException
import net.belrilor.demirbas.R
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Stops every request before it is sent when the device has no network. NoInternetException is an
 * IOException, so OkHttp hands it to the caller like any other IO failure.
 */
class NetworkConnectionInterceptor(context: Context) : Interceptor {

    // The application context, so the singleton binding never holds an activity.
    private val appContext: Context = context.applicationContext ?: context

    override fun intercept(chain: Interceptor.Chain): Response {
        // The check runs on each request, so a call retried after the network returns goes
        // through.
        if (!Util.isInternetAvailable(appContext))
            throw NoInternetException(appContext.getString(R.string.net_err_msg))
        return chain.proceed(chain.request())
    }
}
