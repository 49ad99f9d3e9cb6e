/*
 * An object, so its init block and the lazy server run once per test JVM and are shared by every
 * test class. The server is never stopped here. useServer and signIn only write preferences, so
 * they must run before the activity that reads them is built.
 */
package net.belrilor.demirbas

import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import apistub.ApiServer
import com.qualeno.mylib.Util
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared test set-up: the API server replacement on loopback and the app pointed at it. */
object TestEnv {
    init {
        // Retrofit chooses its platform once, by the VM's name: as on a device, Call.enqueue callbacks
        // then come on the main looper (which waitUntil idles), not on OkHttp's threads.
        val vm = System.getProperty("java.vm.name")
        // The name is changed only while Retrofit's Platform class is loaded, and the finally
        // block restores it for everything else that reads it.
        System.setProperty("java.vm.name", "Dalvik")
        try { Class.forName("retrofit2.Platform", true, TestEnv::class.java.classLoader) } finally { System.setProperty("java.vm.name", vm) }
    }

    // On the port of R.string.get_url_url, the URL service the app asks for company keys.
    val server: ApiServer by lazy { ApiServer.launch(8089) }

    /**
     * A getter rather than a stored value, because Robolectric gives each test its own
     * application.
     */
    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** Saves the server's address the way a connection key does. */
    fun useServer() {
        Util.savePref(app, "base_url_key", server.baseUrl())
        Util.savePref(app, "away_url_key", server.baseUrl())
        // Also marks the tutorial as seen, so start-up routing skips it.
        Util.savePref(app, "ogretici_key", "true")
    }

    /** Stores a signed-in user as LoginActivity does after /api/Login. */
    fun signIn() {
        useServer()
        // The stored user has id 1 and the credentials the server accepts. MainScreenTest reads
        // the name and code back from the header and the user card.
        Util.savePref(app, "user_key", "{\"TB_KULLANICI_ID\":1,\"resimId\":101,\"KLL_TANIM\":\"Sistem Yöneticisi\",\"KLL_KOD\":\"admin\",\"KLL_SIFRE\":\"admin123\"}")
    }

    /** Runs the main looper until the condition holds, while server calls finish on other threads. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        // Each pass runs everything due on the main looper, checks, then sleeps 20 ms so
        // background threads can deliver. After ten seconds one final check fails with the given
        // name.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue("timed out waiting for $what", condition())
    }

    /** Runs the main looper frame by frame for a second. Robolectric draws no frames, so a view that
     *  moves on computeScroll during drawing (the drawer's slide) is moved here. */
    fun settle(sliding: View? = null) = repeat(50) {
        // Fifty steps of 20 ms of looper time make one simulated second. The view's computeScroll
        // runs after each step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        sliding?.computeScroll()
    }

    /** FileProvider keeps its roots in a static map, made for the folders of the first test that used it. */
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
