/*
 * Declares a single endpoint that returns a service path for a given firmaAd. Its companion builds
 * the client in the same way as Api: an interceptor-backed OkHttpClient with a Gson converter.
 */
package net.belrilor.demirbas.retro

import net.belrilor.demirbas.io.NetworkConnectionInterceptor

import okhttp3.OkHttpClient

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

interface UrlApi {
    @GET("/api/ServisYoluGetir")
    @Headers("Content-Type: application/json; charset=utf-8")
    suspend fun getUrl(@Query("firmaAd") key: String): Response<String>

    companion object {
        // The path starts with "/", so any path segment in url is dropped when the request is
        // resolved.
        operator fun invoke(url: String, networkConnectionInterceptor: NetworkConnectionInterceptor): UrlApi {
            val client = OkHttpClient.Builder()
                .addInterceptor(networkConnectionInterceptor)
                .build()
            val retrofit = Retrofit.Builder()
                .client(client)
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            return retrofit.create(UrlApi::class.java)
        }
    }
}
