/*
 * Drives LoginActivity under Robolectric against the loopback ApiServer from TestEnv. Tests type
 * connection keys into its key dialog, or user names and passwords into its form. Each test then
 * reads what the app leaves behind: the latest dialog's message, the latest toast, saved
 * preferences, whether the activity is finishing and which activity it starts next. Server answers
 * come back on other threads. So every check that depends on one goes through waitUntil, which
 * idles the main looper until the condition holds or ten seconds pass.
 */
package net.belrilor.demirbas

import android.app.Dialog
import android.content.DialogInterface
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import apistub.ApiServer
import com.google.android.material.R as MaterialR
import com.qualeno.mylib.Util
import net.belrilor.demirbas.TestEnv.app
import net.belrilor.demirbas.TestEnv.server
import net.belrilor.demirbas.TestEnv.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 3, 4 and 5: the connection key, sign-in and the access check, through LoginActivity. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun startServer() {
        // Reading the port forces the lazy server to start before any activity is built, so the
        // first key entered in a test already has something listening at that address.
        server.port
    }

    /**
     * Returns null when the latest dialog is not an AlertDialog or has no message view, so a
     * comparison with an expected string keeps failing until the right dialog is up.
     */
    private fun dialogText(): String? =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Fills the input of the most recently shown dialog and presses its positive button, so it
     * relies on the key dialog being the latest one. It returns that dialog so a test can type
     * into it again or check whether it closed.
     */
    private fun enterKey(key: String): Dialog {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edit_input).setText(key)
        dialog.findViewById<Button>(R.id.btn_positive).performClick()
        return dialog
    }

    /**
     * useServer saves the server's address and marks the tutorial as seen before the activity is
     * built, so LoginActivity opens on its sign-in form instead of asking for a key.
     */
    private fun signIn(user: String, password: String): LoginActivity {
        TestEnv.useServer()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.editUserName).setText(user)
        activity.findViewById<EditText>(R.id.editSifre).setText(password)
        activity.findViewById<Button>(R.id.btnGiris).performClick()
        return activity
    }

    @Test
    fun ipKeySavesTheServerAndChecksTheDatabase() {
        // No address is saved in this test, so setting up the activity shows the key dialog that
        // enterKey then fills.
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        val dialog = enterKey("127.0.0.1:${server.port}")
        waitUntil("db check") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.db_connected) }
        assertEquals("http://127.0.0.1:${server.port}", Util.getPref(app, "base_url_key"))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun companyKeyIsLookedUpAtTheUrlService() {
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        // A key with no host:port form is looked up at the URL service, which answers with this
        // server's base URL. Both the base and the away address get that same value.
        enterKey("belrilor")
        waitUntil("url saved") { Util.hasPref(app, "base_url_key") }
        assertEquals(server.baseUrl(), Util.getPref(app, "base_url_key"))
        assertEquals(server.baseUrl(), Util.getPref(app, "away_url_key"))
    }

    @Test
    fun keyMistakesShowTheirMessages() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A key of only spaces counts as empty: the dialog asks for a key and nothing is saved.
        val keyDialog = enterKey("  ")
        assertEquals(app.getString(R.string.pls_anahtar_gir), dialogText())
        // an unknown company key: the URL service answers with an error status
        keyDialog.findViewById<EditText>(R.id.edit_input).setText("nobody")
        // The same key dialog stays usable after an error, and its negative button closes the
        // whole activity.
        keyDialog.findViewById<Button>(R.id.btn_positive).performClick()
        waitUntil("retry dialog") { dialogText() == app.getString(R.string.api_exception) }
        // A rejected company key leaves no base address behind.
        assertFalse(Util.hasPref(app, "base_url_key"))
        keyDialog.findViewById<Button>(R.id.btn_negative).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun retryAfterAFailedDatabaseReplacesTheKeyDialogAndAnswersOnce() {
        // a server whose data is missing answers the database check with false
        val empty = ApiServer(0, File("target/no-data")).apply { start() }
        // Counts only failure dialogs still on screen, so a second copy shown by a duplicated
        // answer would push the count above one.
        fun failures() = ShadowDialog.getShownDialogs().count {
            it.isShowing && (it as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString() == app.getString(R.string.could_not_connect_server)
        }
        // Port 0 lets the system pick a free port for this extra server, which runs beside the
        // shared one.
        try {
            Robolectric.buildActivity(LoginActivity::class.java).setup()
            val first = enterKey("127.0.0.1:${empty.port}")
            waitUntil("could not connect") { failures() == 1 }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Pressing retry on the failure dialog must close the first key dialog, not stack a
            // new one over it. The looper is idled so the dismissal runs before first.isShowing is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(first.isShowing)
            enterKey("127.0.0.1:${empty.port}")
            waitUntil("could not connect again") { failures() > 0 }
            // settle leaves time for any late second answer, so an answer delivered twice would
            // show as two failure dialogs.
            TestEnv.settle()
            assertEquals(1, failures())
        } finally {
            // Stops the extra server even when an assertion fails, so its port and thread do not
            // outlive the test.
            empty.stop()
        }
    }

    @Test
    fun validUserIsStoredAndMainOpens() {
        // These credentials are accepted by the server. LoginActivity finishes, starts
        // MainActivity and stores the user as JSON under user_key, whose id is read back as 1
        // through the app's Gson.
        val activity = signIn("admin", "admin123")
        waitUntil("login") { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(1, Util.getGson().fromJson(Util.getPref(app, "user_key"), net.belrilor.demirbas.model.User::class.java).id)
    }

    @Test
    fun signInMistakesShowTheirMessages() {
        val activity = signIn("admin", "wrong")
        // A wrong password shows the user-not-found message and stores no user.
        waitUntil("user not found") { dialogText() == app.getString(R.string.kullanici_bulunamadi) }
        assertFalse(Util.hasPref(app, "user_key"))

        // An empty user name is caught before any request, so its message is checked without
        // waiting.
        activity.findViewById<EditText>(R.id.editUserName).setText("")
        activity.findViewById<Button>(R.id.btnGiris).performClick()
        assertEquals(app.getString(R.string.req_user_name), dialogText())

        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the sign-in button shows a Snackbar rather than a dialog. The
        // looper is idled so the Snackbar view is attached before its text is read.
        shadowOf(cm).setActiveNetworkInfo(null)
        activity.findViewById<Button>(R.id.btnGiris).performClick()
        shadowOf(activity.mainLooper).idle()
        val snack = activity.findViewById<TextView>(MaterialR.id.snackbar_text)
        assertEquals(app.getString(R.string.network_unavailable), snack.text.toString())
    }

    @Test
    fun unreachableServerOffersRetry() {
        // Nothing listens on port 1 of loopback, so the first request the activity makes on start
        // fails and the err_msg dialog appears without any user action.
        Util.savePref(app, "base_url_key", "http://127.0.0.1:1")
        Util.savePref(app, "away_url_key", "http://127.0.0.1:1")
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        waitUntil("retry dialog") { dialogText() == app.getString(R.string.err_msg) }
    }

    @Test
    fun expiredAccessClosesTheScreen() {
        TestEnv.useServer()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // checkAccess is called on the view model directly with user id 1. The server's answer for
        // that user fails isDateValid, so the activity finishes without starting another.
        activity.loginVM!!.checkAccess(1)
        waitUntil("access check") { activity.loginVM!!.accessCheck.value != null }
        assertFalse(activity.loginVM!!.accessCheck.value!!.isDateValid())
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
