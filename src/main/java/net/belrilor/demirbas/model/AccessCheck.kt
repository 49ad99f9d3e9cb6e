/*
 * Holds the server's access-check reply as Gson fills it and turns its two strings into answers.
 * isDateValid parses the expiry with a strict formatter and compares it with the current time.
 * isVersionValid splits both version strings into integer parts and compares them in order,
 * padding the shorter one with zeros.
 */
package net.belrilor.demirbas.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import net.belrilor.demirbas.C
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Reply of /api/getAccessCheck: the licence expiry date and the API version of the server.
 */
class AccessCheck {

    /**
     * Expiry date in the server format of C.SERVER_DATE_FORMAT, e.g. "2030-12-31T23:59:59".
     */
    @SerializedName("BITIS_TARIHI")
    @Expose
    var bitisTarihi: String? = null

    /**
     * Dotted version of the server's API, e.g. "1.0".
     */
    @SerializedName("API_VERSIYON")
    @Expose
    var apiVersiyon: String? = null

    /**
     * True only when the expiry date is present, parses and lies after now. A missing or
     * malformed date counts as expired.
     */
    fun isDateValid(): Boolean {
        val text = bitisTarihi ?: return false
        // A fresh formatter with C's pattern, since the shared one is not safe across threads.
        val format = SimpleDateFormat(C.SERVER_DATE_FORMAT.toPattern()).apply { isLenient = false }
        val expiry: Date = try {
            format.parse(text.trim()) ?: return false
        } catch (e: ParseException) {
            return false
        }
        return expiry.after(Date())
    }

    /**
     * Compares apicomp, the API version this app needs, with the server's one, part by part as
     * numbers ("1.10" is newer than "1.9"; a missing or non-numeric part counts as 0). 0: the same;
     * above 0: the server's API is older and needs an update; below 0: the server's API is newer
     * and the app needs an update.
     */
    fun isVersionValid(apicomp: String): Int {
        val needed = versionParts(apicomp)
        val server = versionParts(apiVersiyon)
        for (i in 0 until maxOf(needed.size, server.size)) {
            // For example, needed "1.2" against server "1.10" gives parts [1, 2] and [1, 10];
            // index 1 compares 2 with 10, which is negative, so the server is newer. "1.0" against
            // "1" pads to [1, 0] and [1, 0] and gives 0.
            val diff = needed.getOrElse(i) { 0 }.compareTo(server.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    private fun versionParts(version: String?): List<Int> =
        version?.trim()?.split(".")?.map { it.trim().toIntOrNull() ?: 0 } ?: emptyList()
}
