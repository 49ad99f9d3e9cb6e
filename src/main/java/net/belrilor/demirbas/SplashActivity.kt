/*
 * Shows a splash screen with a version label, obtains a login view model if it can, and then opens
 * the tutorial, main or login screen. onCreate calls checkDelayTime, which posts openApp on the
 * main-thread handler, and openApp posts the actual navigation after the fixed delay. onStop
 * clears every pending callback on that handler, and onRestart starts the wait again.
 */
package net.belrilor.demirbas

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.crashlytics.android.Crashlytics
import com.qualeno.mylib.MyFrgAct
import com.qualeno.mylib.Util

import io.fabric.sdk.android.Fabric

import net.belrilor.demirbas.io.NetworkConnectionInterceptor
import net.belrilor.demirbas.retro.Api
import net.belrilor.demirbas.viewmodels.LoginViewModel
import net.belrilor.demirbas.viewmodels.factory.ViewModelsFactory

import org.kodein.di.KodeinAware
import org.kodein.di.conf.ConfigurableKodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.instanceOrNull
import org.kodein.di.generic.provider
import org.kodein.di.generic.singleton

@SuppressLint("Registered")
class SplashActivity : MyFrgAct(), KodeinAware {
    override val kodein: ConfigurableKodein by lazy { app.kodein }
    val networkConnectionInterceptor: NetworkConnectionInterceptor by instance()
    /**
     * Resolves to null while no ViewModelsFactory is bound in the container, which sends onCreate
     * to the base URL branch.
     */
    val loginViewModelFactory: ViewModelsFactory? by instanceOrNull()
    var loginVM: LoginViewModel? = null
    var apiChecked = false

    var mHandler = Handler(Looper.getMainLooper())
    val delay: Long = 2000

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash)

        Fabric.with(this, Crashlytics())

        val tvVer = findViewById<TextView>(R.id.textVer)
        tvVer.text = getString(R.string.version, "1.0b1")

        // The local copy lets the null check smart-cast the delegated property.
        val loginViewModelFactory = loginViewModelFactory
        // If there is no factory and no stored base URL, loginVM stays null.
        if (loginViewModelFactory != null) {
            loginVM = ViewModelProvider(this, loginViewModelFactory).get(LoginViewModel::class.java)
        } else if (Util.hasPref(this, C.KEY_BASE_URL)) {
            // No factory bound yet: register the API and view model factory using the stored base URL
            kodein.addConfig {
                // This is a singleton, so the base URL is read from preferences only once, when
                // Api is first resolved.
                bind<Api>() with singleton {
                    val baseUrl = Util.getPref(app, C.KEY_BASE_URL)
                    Api(baseUrl, instance())
                }
                bind<ViewModelsFactory>() with provider { ViewModelsFactory(app) }
            }
            val factory: ViewModelsFactory by instance()
            loginVM = ViewModelProvider(this, factory).get(LoginViewModel::class.java)
        }

        checkDelayTime(0)
    }

    private fun checkDelayTime(processDuration: Long) {
        // A processDuration above delay becomes 0, and any other value is used as is, so 0 stays 0
        // and 1500 stays 1500. openApp then waits its own 2000 ms, so checkDelayTime(0) opens the
        // next screen about 2 s later.
        mHandler.postDelayed({ openApp() }, if (processDuration > delay) 0L else processDuration)
    }

    private fun openApp() {
        mHandler.postDelayed({
            // Skips navigation if the activity was destroyed during the wait, but finish still
            // runs.
            if (!isDestroyed) {
                // The tutorial has priority, so it opens even for a logged-in user.
                val showTutorial = !Util.hasPref(this, C.KEY_OGRETICI)
                val isLogged = Util.hasPref(this, C.KEY_USER)

                //  activity'leri kontrol et
                val openActivity =
                    if (showTutorial) Intent(this, OgreticiActivity::class.java)
                    else if (isLogged) Intent(this, MainActivity::class.java)
                    else Intent(this, LoginActivity::class.java)
                if (isLogged) {
                    // This is set whenever a user is stored, so the tutorial intent can carry the
                    // flag as well.
                    openActivity.putExtra(C.KEY_API_CHECK, true)
                }
                startActivity(openActivity)
            }
            finish()
        }, delay)
    }

    override fun onStop() {
        // Every pending callback is dropped here, so nothing opens while the splash is not shown;
        // onRestart posts the wait again when the user comes back.
        mHandler.removeCallbacksAndMessages(null)
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        // The callbacks were cleared in onStop, so the full wait is posted again here.
        checkDelayTime(0)
    }

}
