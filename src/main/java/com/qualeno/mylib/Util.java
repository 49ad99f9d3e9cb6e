/*
 * Static helpers shared across the library: a lazily made Gson, the app's default
 * SharedPreferences file and HTML-to-Spanned conversion. There are also helpers to hide the soft
 * keyboard, check for an emulator or a network, log for debugging, validate an IPv4 address and
 * copy streams. The only state kept is the cached Gson; everything else reads system services or
 * Build fields on each call. FileUtils reuses copy and log, and MyFragmentActivity reuses the
 * preference and Gson helpers.
 */
package com.qualeno.mylib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tercihler, JSON, klavye, ağ ve dosya için statik yardımcılar.
 */
public class Util {

    private static final String TAG = "mylib";
    /**
     * Built by the first getGson call and returned unchanged afterwards.
     */
    private static Gson gson;

    private Util() {
    }

    /**
     * A plain Gson: every field is written and read, marked with @Expose or not.
     */
    public static Gson getGson() {
        if (gson == null)
            gson = new Gson();
        return gson;
    }

    public static String getAsJson(Object object) {
        return getGson().toJson(object);
    }

    /**
     * The default preferences of the app, the file PreferenceManager would use.
     */
    public static SharedPreferences getPrefs(Context context) {
        // MODE_PRIVATE keeps the file to this app's own user id.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static void savePref(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    /**
     * The stored string, or "" when the key is absent.
     */
    public static String getPref(Context context, String key) {
        // A key stored with "" reads the same as a missing one; hasPref tells the two apart.
        String value = getPrefs(context).getString(key, "");
        return value == null ? "" : value;
    }

    /**
     * A number stored with putFloat; 0 when absent.
     */
    public static double getPrefDouble(Context context, String key) {
        // getFloat throws ClassCastException when the key holds another type, such as a string
        // from savePref. Widening keeps float precision: a stored 0.1f comes back as
        // 0.10000000149011612.
        return getPrefs(context).getFloat(key, 0f);
    }

    public static boolean hasPref(Context context, String key) {
        return getPrefs(context).contains(key);
    }

    public static Spanned getSpanned(String html) {
        if (html == null)
            html = "";
        // FROM_HTML_MODE_LEGACY gives the same paragraph handling as the one-argument fromHtml
        // used below for older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    /**
     * Hides the soft keyboard of whatever has focus in the activity.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null)
            return;
        View view = activity.getCurrentFocus();
        // Without a focused view, the decor view supplies a window token of the same window.
        if (view == null)
            view = activity.getWindow().getDecorView();
        hide(activity, view);
    }

    /**
     * Hides the soft keyboard shown for the view; without a view, the activity's.
     */
    public static void hideKeyboard(Context context, View view) {
        if (context == null)
            return;
        if (view == null) {
            // A plain Context without a view has no window to hide a keyboard from, so nothing
            // happens.
            if (context instanceof Activity)
                hideKeyboard((Activity) context);
            return;
        }
        hide(context, view);
    }

    private static void hide(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard however it was opened, not only when it was shown implicitly.
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isDeviceEmulator() {
        // A single match is enough; each test compares a Build string with a marker used by common
        // emulator images.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || Build.PRODUCT.startsWith("sdk")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        // Null when no network is active; a connected network says nothing about whether a given
        // server answers.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Android 10 (Q) or newer.
     */
    public static boolean isQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static void log(String message) {
        // String.valueOf turns a null message, as from an exception without one, into "null"
        // before it reaches Log.d.
        Log.d(TAG, String.valueOf(message));
    }

    public static void showToast(Context context, String message) {
        if (context == null)
            return;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A dotted IPv4 address, four numbers of 0-255, optionally followed by ":port" (1-65535) and a
     * final "/": "10.0.0.5", "10.0.0.5:8080" and "10.0.0.5:8080/" are valid.
     */
    public static boolean validIP(String ip) {
        if (ip == null)
            return false;
        ip = ip.trim();
        if (ip.endsWith("/"))
            ip = ip.substring(0, ip.length() - 1);
        int colon = ip.indexOf(':');
        if (colon >= 0) {
            String port = ip.substring(colon + 1);
            // The five-digit limit keeps parseInt within int range; leading zeros pass, so ":080"
            // is port 80.
            if (port.isEmpty() || port.length() > 5 || !isDigits(port))
                return false;
            int p = Integer.parseInt(port);
            if (p < 1 || p > 65535)
                return false;
            ip = ip.substring(0, colon);
        }
        // The -1 limit keeps trailing empty parts: "1.2.3.4." gives five parts and is rejected,
        // where a plain split would drop the empty part and accept it.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4)
            return false;
        for (String part : parts) {
            // Up to three digits with leading zeros allowed, so "010" counts as 10; "256" passes
            // this check and fails the next.
            if (part.isEmpty() || part.length() > 3 || !isDigits(part))
                return false;
            if (Integer.parseInt(part) > 255)
                return false;
        }
        return true;
    }

    /**
     * Only ASCII 0-9 count. An empty string returns true, which is why both callers test isEmpty
     * first.
     */
    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9')
                return false;
        }
        return true;
    }

    /**
     * Copies src over dst, creating dst when missing.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            // copy closes the output stream; the finally closes in, even when opening dst throws.
            copy(in, new FileOutputStream(dst));
        } finally {
            in.close();
        }
    }

    /**
     * Writes all of in to out and closes out; in is left open.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // read may return fewer bytes than the buffer holds, so only read bytes are written;
            // -1 marks the end of input.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            out.flush();
        } finally {
            // out is closed even on failure; in stays open for the caller, and both copyFile
            // methods close it in their own finally.
            out.close();
        }
    }
}
