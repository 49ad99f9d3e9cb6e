/*
 * Holds one record that Gson reads from and writes to JSON, with each property bound by
 * @SerializedName to an upper-case key and marked with @Expose for a Gson built to serialise only
 * exposed fields.
 */
package net.belrilor.demirbas.model.inserts

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

// Only sirano takes part in equals/hashCode/toString/copy; the rest are plain body properties.
data class KMLOG(
    @SerializedName("SIRANO")
    @Expose
var sirano: Int
) {
    @SerializedName("AKTARIM_LOG_ID")
    @Expose
    var aktarim_log_id: Int? = null

    @SerializedName("BOLGE")
    @Expose
var bolge: String? = null

    @SerializedName("DORSE")
    @Expose
var dorse: Boolean? = null

    @SerializedName("ESKI_KM")
    @Expose
var eski_km: Double = 0.0

    @SerializedName("FARK")
    @Expose
var fark: Double = 0.0

    @SerializedName("KAYNAK")
    @Expose
var kaynak: String? = null

    @SerializedName("KAYNAK_KM_LOG")
    @Expose
var kaynak_km_log: Int? = null

    @SerializedName("PLAKA")
    @Expose
var plaka: String? = null

    @SerializedName("REZERVASYONSIRANO")
    @Expose
var rezervasyonsirano: Int? = null

    /**
     * saat, sefersirano, yakitsirano and the three Double fields are non-null with defaults, so an
     * unset record still writes "" or 0 for them. Gson's default settings leave out keys whose
     * value is null, so an unset nullable field is not written at all.
     */
    @SerializedName("SAAT")
    @Expose
var saat: String = ""

    @SerializedName("SEFERSIRANO")
    @Expose
var sefersirano: Int = 0

    @SerializedName("TARIH")
    @Expose
var tarih: String? = null

    @SerializedName("YAKITSIRANO")
    @Expose
var yakitsirano: Int = 0

    @SerializedName("YENI_KM")
    @Expose
var yeni_km: Double = 0.0
}
