/*
 * A plain Gson-bound holder of a success flag, which stays false unless the reply sets it, and a
 * message, which stays null when absent.
 */
package net.belrilor.demirbas.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The server's notice for image and profile updates: whether it succeeded and its message.
 */
class Bildirim {

    @SerializedName("BASARILI")
    @Expose
    var basarili: Boolean = false

    @SerializedName("MESAJ")
    @Expose
    var mesaj: String? = null
}
