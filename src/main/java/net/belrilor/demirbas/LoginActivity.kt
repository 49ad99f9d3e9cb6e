/*
 * Runs the login screen: it makes sure a server address is known, checks the database connection
 * and signs the user in. On start, viewModels builds LoginViewModel through Kodein only when a
 * factory is already bound or a base URL preference exists; otherwise a key dialog asks for a
 * connection key. getUrl either turns that key into an address directly or hands it to
 * UrlViewModel to look up. Both view models report through LiveData observers that drive loading
 * indicators, retry dialogs and navigation, and a successful login stores the user and opens
 * MainActivity. Addresses are kept in shared preferences, which viewModels, getUrl and saveUrl
 * read and write.
 */
package net.belrilor.demirbas

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import com.qualeno.mylib.MyFrgAct
import com.qualeno.mylib.Util
import com.qualeno.mylib.util.ApiException
import com.qualeno.mylib.util.NoInternetException
import kotlinx.android.synthetic.main.login.*
import net.belrilor.demirbas.io.NetworkConnectionInterceptor
import net.belrilor.demirbas.model.Operation
import net.belrilor.demirbas.model.User
import net.belrilor.demirbas.retro.Api
import net.belrilor.demirbas.util.ErrorOn
import net.belrilor.demirbas.viewmodels.LoginViewModel
import net.belrilor.demirbas.viewmodels.UrlViewModel
import net.belrilor.demirbas.viewmodels.factory.UrlViewModelFactory
import net.belrilor.demirbas.viewmodels.factory.ViewModelsFactory
import org.kodein.di.KodeinAware
import org.kodein.di.conf.ConfigurableKodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.instanceOrNull
import org.kodein.di.generic.provider
import org.kodein.di.generic.singleton

class LoginActivity : MyFrgAct(), View.OnClickListener, KodeinAware {

    /**
     * Injected from the container below; observeUrl uses it to build urlVM.
     */
    val urlVf: UrlViewModelFactory by instance()
    var loginVf: ViewModelsFactory? = null
    val networkInterceptor: NetworkConnectionInterceptor by instance()

    /**
     * Lazy, so the container is taken from app on first access; the instance() delegates above
     * read it the first time they are used.
     */
    override val kodein: ConfigurableKodein by lazy { app.kodein }

    /**
     * Stays null while no ViewModelsFactory can be bound, that is, before any base URL has been
     * saved; every use is null-guarded for that reason.
     */
    var loginVM: LoginViewModel? = null
    /**
     * Assigned in observeUrl, which onCreate calls before any key can be entered, so getUrl's
     * fallback to fetchUrl finds it set.
     */
    lateinit var urlVM: UrlViewModel
    /**
     * Holds the last key typed into the dialog; the fetch retry in observeUrl reads it again with
     * !!.
     */
    var key: String? = null
    /**
     * Only one key dialog is tracked; showKeyDialog replaces it, and DB_CONNECT_SUCCESS and finish
     * close it.
     */
    var keyDialog: AlertDialog? = null
    var snackbar: Snackbar? = null
    var dbSnackbar: Snackbar? = null

    /**
     * Order matters: viewModels must run before dbConnect, because loginVM is null until it does.
     * With no stored base URL the key dialog is shown instead and no connection is attempted.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login)
        findViewById<TextView>(R.id.textVersion).text =
            getString(R.string.version, "1.0b1")
        viewModels()
        observeUrl()
        if (!Util.hasPref(this, C.KEY_BASE_URL)) {
            showKeyDialog()
        } else {
            loginVM?.dbConnect()
        }
        findViewById<Button>(R.id.btnGiris).setOnClickListener(this)
    }

    /**
     * The login button does nothing while offline; checkNetworkConnectivity shows the snackbar in
     * that case.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.btnGiris) {
            if (!checkNetworkConnectivity()) return
            checkFields()
        }
    }

    /**
     * Three outcomes: a factory already bound is used as is; otherwise, if a base URL preference
     * exists, an Api singleton for that URL and a factory provider are added to the container
     * first; with neither, loginVM stays null. observeLogin runs in every case, but it registers
     * nothing while loginVM is null.
     */
    fun viewModels() {
        val vf: ViewModelsFactory? by kodein.instanceOrNull()
        if (vf != null) {
            loginVM = ViewModelProvider(this, vf!!).get(LoginViewModel::class.java)
        } else {
            if (Util.hasPref(this, C.KEY_BASE_URL)) {
                // The Api singleton is built from the stored base URL at the moment it is first
                // resolved, so a later address change needs the overriding binding made in getUrl.
                kodein.addConfig {
                    bind<Api>() with singleton {
                        Api(
                            Util.getPref(app, C.KEY_BASE_URL),
                            instance()
                        )
                    }
                    bind<ViewModelsFactory>() with provider { ViewModelsFactory(app) }
                }
                val vf: ViewModelsFactory by instance()
                loginVM = ViewModelProvider(this, vf).get(LoginViewModel::class.java)
            }
        }
        observeLogin()
    }

    /**
     * Registers the four LoginViewModel observers with this activity as lifecycle owner, so they
     * are removed when it is destroyed. getUrl calls this again only for a new view model
     * instance, which prevents duplicate observers.
     */
    fun observeLogin() {
        loginVM?.let { vm ->

            vm.user.observe(this, Observer { user ->
                user?.let {
                    // The user is stored as JSON under KEY_USER before navigating; the access
                    // check later uses the presence of this key to skip the login step.
                    Util.savePref(this, C.KEY_USER, Util.getAsJson(it))
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
            })

            vm.operation.observe(this, Observer { operation ->
                operation?.let {
                    // Every operation first clears the current indicator, so each new state
                    // replaces the one before it rather than stacking.
                    dismissLoading()
                    when(operation) {
                        Operation.STARTED -> {
                            showLoading()
                        }
                        Operation.LOGIN_STARTED -> {
                            showLoading(getString(R.string.giris_yapiliyor))
                        }
                        Operation.USER_NOT_FOUND -> {
                            showInfo(getString(R.string.kullanici_bulunamadi))
                        }
                        Operation.ENDED -> dismissLoading()
                        Operation.CHECK_ACCESS_STARTED -> {
                            showLoading(getString(R.string.api_comp_checking))
                        }
                        // After a successful connection the keyboard is hidden from the dialog's
                        // input field, then the key dialog is closed; with no dialog open only the
                        // toast is shown.
                        Operation.DB_CONNECT_SUCCESS -> {
                            dismissLoading()
                            Util.showToast(applicationContext,  getString(R.string.db_connected))
                            keyDialog?.let { dialog ->
                                Util.hideKeyboard(this, dialog.findViewById(R.id.edit_input))
                                dialog.dismiss()
                            }
                        }
                        Operation.DB_CONNECT_FAIL -> {
                            dismissLoading()
                            // The retry offered there reopens the key dialog, so the user can
                            // enter a different key.
                            showCouldNotConnectApi()
                        }
                        else -> dismissLoading()
                    }
                }
            })

            vm.error.observe(this, Observer { error ->
                error?.let {
                    dismissLoading()
                    // Chooses the message from the exception type: ApiException,
                    // NoInternetException, and any other error.
                    val message = when(error.exception) {
                        is ApiException -> getString(R.string.api_exception)
                        is NoInternetException -> getString(R.string.net_err_msg)
                        else -> getString(R.string.err_msg)
                    }
                    showErrorDialogRetry(message, "", DialogInterface.OnClickListener { _, which ->
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Retry re-runs only the step named by error.on, either the database
                            // connect or the whole field check and login; other error sources are
                            // ignored.
                            when(error.on) {
                                ErrorOn.DB_CONNECT -> vm.dbConnect()
                                ErrorOn.LOGIN -> checkFields()
                                else -> {}
                            }
                        }
                    })
                }
            })

            vm.accessCheck.observe(this, Observer { access ->
                access?.let {
                    // A failed date check closes the screen at once. Otherwise isVersionValid's
                    // integer decides: 0 continues, any positive value shows the update_api_info
                    // message and any negative value shows update_app_info, and closing that
                    // message ends the activity.
                    when {
                        !it.isDateValid() -> finish()
                        else -> {
                            val versionValid = it.isVersionValid(getString(R.string.apicomp))
                            when(versionValid) {
                                0 -> {
                                    when {
                                        // With a stored user MainActivity is opened without
                                        // finishing this screen; without one the database
                                        // connection is checked first.
                                        Util.hasPref(this, C.KEY_USER) -> startActivity(Intent(this, MainActivity::class.java))
                                        else -> vm.dbConnect()
                                    }
                                }
                                else -> {
                                    val msgId = when {
                                        versionValid > 0 -> R.string.update_api_info
                                        else -> R.string.update_app_info
                                    }
                                    showInfo(getString(msgId), DialogInterface.OnClickListener { _, _ ->
                                        finish()
                                    })
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    fun observeUrl() {
        urlVM = ViewModelProvider(this, urlVf).get(UrlViewModel::class.java)
        urlVM.url.observe(this, Observer { url ->
            url?.let {
                // The fetched value is split on spaces and empty trailing parts are dropped; for
                // "a b c", urls[0] is "a" and urls[2] is "c", which become the base and away URLs.
                val urls = it.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                saveUrl(urls[0], urls[2], "")
                Util.showToast(application, getString(R.string.conn_succes_go_on))
                keyDialog?.dismiss()
                if (checkNetworkConnectivity()) {
                    Util.hasPref(application, C.KEY_KEYWORD)
                }
            }
        })
        // Only GET_API_URL_STARTED and ENDED change the loading view; other operations from this
        // view model are ignored here.
        urlVM.operation.observe(this, Observer { operation ->
            operation?.let {
                when(operation) {
                    Operation.GET_API_URL_STARTED -> {
                        showLoading(getString(R.string.conn_info_get))
                    }
                    Operation.ENDED -> dismissLoading()
                    else -> {}
                }
            }
        })
        urlVM.error.observe(this, Observer { error ->
            error?.let {
                dismissLoading()
                val msgId = when(error.exception) {
                    is ApiException -> R.string.api_exception
                    is NoInternetException -> R.string.net_err_msg
                    else -> R.string.err_msg
                }
                // Retry repeats the lookup with the stored key; it applies only to FETCH_URL
                // errors.
                showErrorDialogRetry(getString(msgId), "", DialogInterface.OnClickListener { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        when(error.on) {
                            ErrorOn.FETCH_URL -> getUrl(key!!)
                            else -> {}
                        }
                    }
                })
            }
        })
    }

    /**
     * Only the user name is required; an empty password is still sent. If loginVM is missing,
     * viewModels is tried once and the check repeats only when that produced a view model, so it
     * cannot loop.
     */
    private fun checkFields() {
        when {
            editUserName.text.isEmpty() -> {
                showInfo(getString(R.string.req_user_name))
                editUserName.error = getString(R.string.req_user_name)
            }
            else -> {
                editUserName.error = null
                editSifre.error = null
                loginVM?.let {
                    it.login(
                        User(
                            editUserName.text.toString(),
                            editSifre.text.toString()
                        )
                    )
                }?: viewModels().also { if (loginVM != null) checkFields() }
            }
        }
    }

    private fun showKeyDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.input_dialog_layout, null, false)
        // A key dialog still open (retry after a failed connect) is closed before its replacement.
        keyDialog?.dismiss()
        // Cancelling the dialog (back or an outside touch) shows a notice whose button reopens the
        // dialog, so no key entry is skipped except through the exit button.
        keyDialog = AlertDialog.Builder(this, R.style.Theme_UserDialog).setView(view).setOnCancelListener {
            showInfo(getString(R.string.conn_info_noti), DialogInterface.OnClickListener { dialog, which ->
                showKeyDialog()
            })
        }.create()
        with(view) {
            findViewById<Button>(R.id.btn_negative).setText(R.string.cikis)
            findViewById<Button>(R.id.btn_positive).setText(R.string.kaydet)
            findViewById<TextView>(R.id.text_title).setText(R.string.baglanti_anahtar_girin)
            val listener = View.OnClickListener {
                when (it.id) {
                    R.id.btn_negative -> finish()
                    R.id.btn_positive -> {
                        // The key is read from the dialog's input field; entries that trim to
                        // empty, spaces only for example, get a prompt instead of a lookup.
                        key = keyDialog?.findViewById<EditText>(R.id.edit_input)!!.text.toString()
                        if (key!!.trim { it <= ' ' }.isEmpty()) showInfo(getString(R.string.pls_anahtar_gir))
                        else getUrl(key!!)
                    }
                    else -> {}
                }
            }
            findViewById<Button>(R.id.btn_negative).setOnClickListener(listener)
            findViewById<Button>(R.id.btn_positive).setOnClickListener(listener)
        }
        keyDialog?.show()
    }

    // A key that is an IP address (optionally with port) or an http URL to one is used directly;
    // any other key is passed to fetchUrl.
    private fun getUrl(key: String) {
        app.setApiNull()
        var check = false
        if (key.startsWith("http") && key.contains("//")) {
            key.split("//".toRegex()).dropLastWhile { it.isEmpty() }.let {
                if (it.size > 1) {
                    if (Util.validIP(it[1])) {
                        saveUrl(key, key, key)
                        check = true
                    }
                }
            }
        }

        when {
            !check -> {
                val ip = if (key.contains(":")) {
                    key.split(":".toRegex()).dropLastWhile { it.isEmpty() }[0]
                } else key
                if (Util.validIP(ip)) {
                    val newUrl = "http://$key"
                    saveUrl(newUrl, newUrl, newUrl)
                    check = true
                } else {
                    check = false
                }
            }
        }
        if (check) {
            showLoading(getString(R.string.db_connect_check))
            // The factory binding is overridden so the view model is built against the address
            // just saved.
            kodein.addConfig {
                bind<ViewModelsFactory>(overrides = true) with provider { ViewModelsFactory(app) }
            }
            val vf: ViewModelsFactory by instance()
            // The activity keeps one LoginViewModel, so it is observed only the first time it is taken.
            val vm = ViewModelProvider(this@LoginActivity, vf).get(LoginViewModel::class.java)
            if (vm !== loginVM) { loginVM = vm; observeLogin() }
            loginVM?.dbConnect()
        } else {
            urlVM.fetchUrl(key)
        }
    }

    /**
     * Needs at least two values: the first becomes the base URL, the second is stored as both the
     * away URL and the keyword, and any further value is ignored.
     */
    private fun saveUrl(vararg urls: String) {
        Util.savePref(application, C.KEY_BASE_URL, urls[0])
        Util.savePref(application, C.KEY_AWAY_URL, urls[1])
        Util.savePref(application, C.KEY_KEYWORD, urls[1])
    }

    /**
     * Any snackbar already showing is dismissed in both cases; when offline, a new indefinite one
     * with an OK action takes its place and false is returned.
     */
    private fun checkNetworkConnectivity(): Boolean {
        return when {
            !Util.isInternetAvailable(this) -> {
                with(snackbar) {
                    this?.let {
                        if (it.isShown) it.dismiss()
                    }
                }
                snackbar = Snackbar.make(root, getString(R.string.network_unavailable), Snackbar.LENGTH_INDEFINITE)
                    .addCallback(object : Snackbar.Callback() {
                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            super.onDismissed(transientBottomBar, event)
                        }
                    })
                    .setAction(getString(R.string.ok)) { snackbar?.dismiss() }
                    .apply { show() }
                false
            }
            else -> {
                with(snackbar) {
                    this?.let {
                        if (it.isShown) it.dismiss()
                    }
                }
                true
            }
        }
    }

    /**
     * Replaces any visible database snackbar. Connected shows a long-duration notice with OK;
     * disconnected stays until acted on, and its action reopens the key dialog.
     */
    private fun showDbSnackBar(isConnected: Boolean) {
        with(dbSnackbar) {
            this?.let {
                if (it.isShown) it.dismiss()
            }
        }
        val message = if (isConnected) R.string.db_connected else R.string.db_disconnected
        val duration =
            if (isConnected) Snackbar.LENGTH_LONG else Snackbar.LENGTH_INDEFINITE
        dbSnackbar = Snackbar.make(root, getString(message), duration)
            .addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)
                }
            })
            .setAction(
                getString(if (isConnected) R.string.ok else R.string.duzenle),
                View.OnClickListener {
                    dbSnackbar?.dismiss()
                    if (!isConnected)
                        showKeyDialog()
                })
        dbSnackbar!!.show()
    }

    /**
     * The retry button reopens the key dialog; the other button only closes this dialog.
     */
    private fun showCouldNotConnectApi() {
        showErrorDialogRetry(getString(R.string.could_not_connect_server), "",
            DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) showKeyDialog()
            })
    }
    /**
     * A key dialog still showing is dismissed first, so its window does not stay attached to a
     * finishing activity.
     */
    override fun finish() {
        if (keyDialog != null) {
            if (keyDialog!!.isShowing) keyDialog!!.dismiss()
        }
        super.finish()
    }
}
