/*
 * Holds app-wide networking state: one Gson and one OkHttpClient built at startup, and a cached
 * Retrofit Api whose base URL depends on the network. On Wi-Fi the local URL is used, otherwise
 * the remote URL. getApi first calls connectLocal or connectWan, which clear the cached Api if the
 * existing Retrofit points elsewhere, then rebuilds it when cleared. URLs are read lazily from
 * preferences and kept until setApiNull resets them.
 */
package com.qualeno.mylib;

import android.app.Application;
import android.net.ConnectivityManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import net.belrilor.demirbas.C;
import net.belrilor.demirbas.R;
import net.belrilor.demirbas.retro.Api;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MyApp extends Application {

    private Retrofit retrofit;
    private Gson gson;
    private Api mApi;
    private OkHttpClient client;
    private String baseUrl;
    private String wanUrl;
    private String urlKey = C.KEY_BASE_URL;
    @Override
    public void onCreate() {
        super.onCreate();

        // Only fields annotated with @Expose are read or written by this Gson.
        gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        client = new OkHttpClient.Builder()
                .connectTimeout(C.TIME_OUT_SEC, TimeUnit.SECONDS)
                .readTimeout(C.TIME_OUT_SEC, TimeUnit.SECONDS)
                .build();

    }

    public Api getApi(){

        boolean isOnWifi = isOnWifi();
        if(isOnWifi){
            connectLocal();
        } else {
            connectWan();
        }

        // The Retrofit instance is kept so connectLocal and connectWan can compare its base URL on
        // later calls.
        if(mApi == null){
            retrofit = new Retrofit.Builder()
                    .baseUrl(isOnWifi ? getBaseUrl() : getWanUrl())
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
            mApi = retrofit.create(Api.class);
        }

        return mApi;
    }

    /**
     * Clearing the URLs forces the next getter call to re-read preferences, so changed settings
     * take effect on the next getApi.
     */
    public void setApiNull(){
        mApi = null;
        baseUrl = null;
        wanUrl = null;
    }

    // Drops the cached Api unless it already targets the local URL
    public void connectLocal(){
        if(retrofit != null && retrofit.baseUrl().equals(HttpUrl.parse(getBaseUrl())))
            return;
        mApi = null;
    }

    // Drops the cached Api unless it already targets the remote URL
    public void connectWan(){
        if(retrofit != null && retrofit.baseUrl().equals(HttpUrl.parse(getWanUrl())))
            return;
        mApi = null;
    }

    public String getBaseUrl(){
        // An empty string counts as unset, so an empty preference is read again on every call.
        if(baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = Util.getPref(this, urlKey);
        }
        return baseUrl;
    }

    public String getImagePath(){
        return isOnWifi() ? getBaseUrl() : getWanUrl();
    }

    public String getImageUrl(int id){
        return getString(R.string.image_path, getImagePath(), id);
    }

    public String getWanUrl() {
        if(wanUrl == null || wanUrl.isEmpty()) {
            // On an emulator the remote URL uses the local URL's key, so both resolve to the same
            // address.
            String wanUrlKey = Util.isDeviceEmulator() ? urlKey : C.KEY_AWAY_URL;
            wanUrl = Util.getPref(this, wanUrlKey);
        }
        return wanUrl;
    }

    public boolean isOnWifi(){
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // No service or no active network gives false, which sends callers to the remote URL.
        return connManager != null && connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
    }
}
