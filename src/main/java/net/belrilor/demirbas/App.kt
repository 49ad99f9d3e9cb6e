/*
 * Application class that lazily builds the dependency container and derives Basic credentials from
 * the stored user. The interceptor and UrlApi are bound as singletons, created once, while both
 * view-model factories are providers, rebuilt on each retrieval. getAuth rereads the saved user
 * JSON on every call.
 */
package net.belrilor.demirbas

import com.qualeno.mylib.MyApp
import com.qualeno.mylib.Util
import java.nio.charset.Charset
import net.belrilor.demirbas.io.NetworkConnectionInterceptor
import net.belrilor.demirbas.model.User
import net.belrilor.demirbas.retro.UrlApi
import net.belrilor.demirbas.viewmodels.factory.UrlViewModelFactory
import net.belrilor.demirbas.viewmodels.factory.ViewModelsFactory
import okhttp3.Credentials
import org.kodein.di.android.x.androidXModule
import org.kodein.di.conf.ConfigurableKodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.provider
import org.kodein.di.generic.singleton

class App: MyApp(){
    val kodein by lazy {
        ConfigurableKodein(true).apply {
            addConfig {
                import(androidXModule(this@App))
                bind<NetworkConnectionInterceptor>() with singleton { NetworkConnectionInterceptor(instance()) }
                bind<ViewModelsFactory>() with provider { ViewModelsFactory(this@App) }
                bind<UrlApi>() with singleton { UrlApi(getString(R.string.get_url_url),instance()) }
                bind<UrlViewModelFactory>() with provider { UrlViewModelFactory(instance()) }
            }
        }
    }
    fun getAuth():String{
        // If the stored JSON yields no user, both fields keep their defaults, so credentials are
        // still produced.
        val user=Util.getGson().fromJson(Util.getPref(this,C.KEY_USER), User::class.java)
        var kod=""
        var sifre=""
        user?.let {
            kod=it.kod ?: ""
            sifre=it.sifre ?: ""
        }
        // Credentials.basic builds an Authorization value of the form Basic plus the Base64 of
        // kod:sifre.
        return Credentials.basic(kod, sifre, Charset.forName("UTF-8"))
    }
}
