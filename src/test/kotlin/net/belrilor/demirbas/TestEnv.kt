package net.belrilor.demirbas

import android.os.Looper
import androidx.core.content.FileProvider
import apistub.ApiServer
import com.qualeno.mylib.Util
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared test set-up: the API server replacement on loopback and the app pointed at it. */
object TestEnv {
    val server: ApiServer by lazy { ApiServer.launch(0) }

    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** Saves the server's address the way a connection key does. */
    fun useServer() {
        Util.savePref(app, "base_url_key", server.baseUrl())
        Util.savePref(app, "away_url_key", server.baseUrl())
        Util.savePref(app, "ogretici_key", "true")
    }

    /** Stores a signed-in user as LoginActivity does after /api/Login. */
    fun signIn() {
        useServer()
        Util.savePref(app, "user_key", "{\"TB_KULLANICI_ID\":1,\"resimId\":101,\"KLL_TANIM\":\"Sistem Yöneticisi\",\"KLL_KOD\":\"admin\",\"KLL_SIFRE\":\"admin123\"}")
    }

    /** Runs the main looper until the condition holds, while server calls finish on other threads. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue("timed out waiting for $what", condition())
    }

    /** FileProvider keeps its roots in a static map, made for the folders of the first test that used it. */
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
