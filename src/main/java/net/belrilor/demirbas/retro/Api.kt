/*
 * Declares the Retrofit endpoints for login, access and database checks, asset and location lists,
 * image handling and profile updates, and builds a client for them. The companion invoke puts a
 * NetworkConnectionInterceptor on a fresh OkHttpClient, adds a Gson converter and returns the
 * generated proxy. Calls that need authorisation take the Authorization header value as a
 * parameter on each call, so the caller must pass it in every time. Suspend methods return a
 * Response the caller awaits, while methods that return Call are run with execute or enqueue.
 */
package net.belrilor.demirbas.retro

import net.belrilor.demirbas.io.NetworkConnectionInterceptor
import net.belrilor.demirbas.model.AccessCheck
import net.belrilor.demirbas.model.Bildirim
import net.belrilor.demirbas.model.Demirbas
import net.belrilor.demirbas.model.Lokasyon
import net.belrilor.demirbas.model.User

import okhttp3.OkHttpClient
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface Api {

    /**
     * Returning Response instead of the bare body lets the caller read the HTTP status and error
     * body. A non-2xx reply does not throw; body() is then null.
     */
    @GET("/api/getAccessCheck")
    @Headers("Content-Type: application/json; charset=utf-8")
    suspend fun checkAccess(@Query("kullId") kullId:Int): Response<AccessCheck>

    @GET("/api/VeritabaniBaglantiKontrol")
    @Headers("Content-Type: application/json; charset=utf-8")
    suspend fun dbConnect(): Response<Boolean>

    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("/api/Login")
    suspend fun login(@Body user: User): Response<User>

    /**
     * ilkDeger and sonDeger bound the slice of the list that is asked for. Every argument is
     * required and non-null, so each query key is always sent.
     */
    @GET("/api/makine")
    @Headers("Content-Type: application/json; charset=utf-8")
    suspend fun makineListesi(@Header("Authorization") auth: String,
                              @Query("ilkDeger") ilkDeger: Int ,
                              @Query("sonDeger") sonDeger : Int,
                              @Query("ID") userId : Int,
                              @Query("Tip") tipId : Int,
                              @Query("kategori") katId : Int,
                              @Query("prm") searchStr : String,
                              @Query("b") isBarcode : Boolean,
                              @Query("lokasyonID") lokasyonId : Int,
                              @Query("yakitkullanimi") yakitKullanimi: Int): Response<List<Demirbas>>

    /**
     * Same request as makineListesi, but as a Call for code that runs outside a coroutine or needs
     * to cancel the request.
     */
    @GET("/api/makine")
    @Headers("Content-Type: application/json; charset=utf-8")
    fun makineListesiCall(@Header("Authorization") auth: String,
                              @Query("ilkDeger") ilkDeger: Int ,
                              @Query("sonDeger") sonDeger : Int,
                              @Query("ID") userId : Int,
                              @Query("Tip") tipId : Int,
                              @Query("kategori") katId : Int,
                              @Query("prm") searchStr : String,
                              @Query("b") isBarcode : Boolean,
                              @Query("lokasyonID") lokasyonId : Int,
                              @Query("yakitkullanimi") yakitKullanimi: Int): Call<List<Demirbas>>

    @GET("/api/lokasyon")
    @Headers("Content-Type: application/json; charset=utf-8")
    suspend fun lokasyonListesi(@Header("Authorization") auth: String, @Query("id") userId: Int):
            Response<List<Lokasyon>>

    @GET("/api/ResimSil")
    fun removeImage(@Header("Authorization") auth: String, @Query("resimID") resimId: Int): Call<Bildirim>

    /**
     * Gson turns the bare Int body into a plain JSON number, for example 5 is sent as 5, not
     * wrapped in an object.
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("/api/ResimVarsayilanYap")
    fun setImageDefault(@Header("Authorization") auth: String, @Body id: Int, @Query("refid") refid:Int, @Query("refGrup") refGrup: String): Call<Bildirim>

    @POST("/api/User/Update")
    fun updateProfile(@Header("Authorization") auth: String,
                      @Body user: User,
                      @Query("oldPass") oldPass: String,
                      @Query("updatePass") updatePass:Boolean): Call<Bildirim>

    /**
     * A RequestBody parameter is sent as given, with its own content type, and skips the Gson
     * converter, so the caller builds the upload body itself.
     */
    @POST("/api/ResimYukle")
    fun uploadImages(@Header("Authorization") auth: String,
                        @Query("kulid") kulId: Int,
                        @Query("refid") refid: Int,
                        @Query("refGrup") refGrup: String,
                        @Query("setFirstDefault") setFirstDefault: Boolean,
                        @Body files: RequestBody): Call<Bildirim>

    companion object {
        // Every call builds a new OkHttpClient with its own connection pool. Reuse the returned
        // Api instead of calling invoke for each request.
        operator fun invoke(url: String, networkConnectionInterceptor: NetworkConnectionInterceptor): Api {
            val client = OkHttpClient.Builder()
                .addInterceptor(networkConnectionInterceptor)
                .build()
            val retrofit = Retrofit.Builder()
                .client(client)
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            return retrofit.create(Api::class.java)
        }
    }
}
