/*
 * Lokasyon models one location record. Gson fills it from JSON keys given by the SerializedName
 * annotations. It also travels between Android components as a Parcelable, and it can be filtered
 * by name through Searchable. Identity is the database id alone: equals and hashCode both use
 * tb_lokasyon_id. The Parcel constructor and writeToParcel must list the fields in the same order.
 * The child list altLokasyonlar is never written to the parcel, so it is null after a round trip.
 */
package net.belrilor.demirbas.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.qualeno.mylib.customListeners.Searchable

/**
 * The primary constructor takes only the id. Every other field starts at its default and is set
 * afterwards by Gson, a secondary constructor or the caller.
 */
data class Lokasyon(
        @field:SerializedName("TB_LOKASYON_ID") @field:Expose var tb_lokasyon_id: Int
                    ): Parcelable, Searchable {

    @SerializedName("LOK_ANA_LOKASYON_ID")
    @Expose
    var lok_ana_lokasyon_id: Int = 0

    @SerializedName("LOK_TANIM")
    @Expose
    var lok_tanim: String? = null

    @SerializedName("LOK_TUM_YOL")
    @Expose
    var lok_tum_yol: String? = null

    @SerializedName("LOK_CARI_ID")
    @Expose
    var lok_cari_id: Int = 0

    @SerializedName("LOK_RESIM_INDEKS")
    @Expose
    var lok_resim_indeks: Byte? = 0

    @SerializedName("LOK_OLUSTURAN_ID")
    @Expose
    var lok_olusturan_id: Int = 0

    @SerializedName("LOK_OLUSTURMA_TARIH")
    @Expose
    var lok_olusturma_tarih: String? = null

    @SerializedName("LOK_DEGISTIREN_ID")
    @Expose
    var lok_degistiren_id: Int = 0

    @SerializedName("LOK_DEGISTIRME_TARIH")
    @Expose
    var lok_degistirme_tarih: String? = null

    @SerializedName("LOK_PERSONEL_ID")
    @Expose
    var lok_personel_id: Int = 0

    @SerializedName("LOK_KATEGORI_KOD_ID")
    @Expose
    var lok_kategori_kod_id: Int = 0

    @SerializedName("LOK_MASRAF_MERKEZ_KOD_ID")
    @Expose
    var lok_masraf_merkez_kod_id: Int = 0

    @SerializedName("LOK_RENK")
    @Expose
    var lok_renk: String? = null

    @SerializedName("LOK_EMAIL")
    @Expose
    var lok_email: String? = null

    @SerializedName("LOK_ACIKLAMA")
    @Expose
    var lok_aciklama: String? = null

    @SerializedName("LOK_AKTIF")
    @Expose
    var lok_aktif: Boolean? = null

    @SerializedName("LOK_RESIM")
    @Expose
    var lok_resim: ByteArray? = null

    @SerializedName("LOK_ICON")
    @Expose
    var lok_icon: ByteArray? = null

    @SerializedName("LOK_BINA_KOD_ID")
    @Expose
    var lok_bina_kod_id: Int = 0

    @SerializedName("LOK_KAT_KOD_ID")
    @Expose
    var lok_kat_kod_id: Int = 0

    @SerializedName("LOK_MALZEME_DEPO_ID")
    @Expose
    var lok_malzeme_depo_id: Int = 0

    @SerializedName("LOK_TIP_ID")
    @Expose
    var lok_tip_id: Int = 0

    /**
     * This list has no Gson annotations and is left out of writeToParcel, so a parceled copy
     * arrives with null here and hasAltLokasyon false.
     */
    var altLokasyonlar: List<Lokasyon>? = null

    /**
     * Only the name and full path are filled in. All other fields keep their defaults of 0 or
     * null.
     */
    constructor(id: Int, tanim: String, tumYol: String) : this(id) {
        this.lok_tanim = tanim
        this.lok_tum_yol = tumYol
    }

    /**
     * The reads here mirror writeToParcel step for step. A field added or moved in one place must
     * change in the other, or every later value is read from the wrong position.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        // The Int fields were written with writeValue, which stores a type tag before the value.
        // They must be read back with readValue, not readInt.
        lok_ana_lokasyon_id = parcel.readValue(Int::class.java.classLoader) as Int
        lok_tanim = parcel.readString()
        lok_tum_yol = parcel.readString()
        lok_cari_id = parcel.readValue(Int::class.java.classLoader) as Int
        // The value is cast to a nullable Byte because writeValue keeps a null, and a null written
        // there comes back as null.
        lok_resim_indeks = parcel.readValue(Byte::class.java.classLoader) as Byte?
        lok_olusturan_id = parcel.readValue(Int::class.java.classLoader) as Int
        lok_olusturma_tarih = parcel.readString()
        lok_degistiren_id = parcel.readValue(Int::class.java.classLoader) as Int
        lok_degistirme_tarih = parcel.readString()
        lok_personel_id = parcel.readValue(Int::class.java.classLoader) as Int
        lok_kategori_kod_id = parcel.readValue(Int::class.java.classLoader) as Int
        lok_masraf_merkez_kod_id = parcel.readValue(Int::class.java.classLoader) as Int
        lok_renk = parcel.readString()
        lok_email = parcel.readString()
        lok_aciklama = parcel.readString()
        // The safe cast gives null when a null active flag was written.
        lok_aktif = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        // createByteArray returns null when writeByteArray was given null, so an empty image stays
        // null instead of becoming an empty array.
        lok_resim = parcel.createByteArray()
        lok_icon = parcel.createByteArray()
        lok_bina_kod_id = parcel.readValue(Int::class.java.classLoader) as Int
        lok_kat_kod_id = parcel.readValue(Int::class.java.classLoader) as Int
        lok_malzeme_depo_id = parcel.readValue(Int::class.java.classLoader) as Int
        lok_tip_id = parcel.readValue(Int::class.java.classLoader) as Int
    }

    /**
     * A null name gives an empty string, never the text "null".
     */
    override fun toString(): String {
        return this.lok_tanim ?: ""
    }

    /**
     * Only the id is compared. For example, two instances with id 5 and different names are equal.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? Lokasyon)?.tb_lokasyon_id == this.tb_lokasyon_id
    }

    /**
     * A parent id of 0, which is also the default, means the location has no parent. Any positive
     * id means it has one.
     */
    val hasUstLokasyon: Boolean
        get() = this.lok_ana_lokasyon_id > 0

    val hasAltLokasyon: Boolean
        get() = this.altLokasyonlar != null && !this.altLokasyonlar!!.isEmpty()

    /**
     * A null or blank search matches every location. The name and the search text are both
     * lowercased. A location with no name never matches a non-blank search.
     */
    override fun contains(search: String?): Boolean {
        // For example, the search "depo" matches the name "Ana DEPO" because both sides are
        // lowercased with the default locale.
        return if (search.isNullOrBlank()) {
            true
        } else {
            this.lok_tanim?.toLowerCase()?.contains(search.toLowerCase()) ?: false
        }
    }

    /**
     * The id goes first with writeInt, because the Parcel constructor passes readInt() straight to
     * the primary constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(tb_lokasyon_id)
        parcel.writeValue(lok_ana_lokasyon_id)
        parcel.writeString(lok_tanim)
        parcel.writeString(lok_tum_yol)
        parcel.writeValue(lok_cari_id)
        parcel.writeValue(lok_resim_indeks)
        parcel.writeValue(lok_olusturan_id)
        parcel.writeString(lok_olusturma_tarih)
        parcel.writeValue(lok_degistiren_id)
        parcel.writeString(lok_degistirme_tarih)
        parcel.writeValue(lok_personel_id)
        parcel.writeValue(lok_kategori_kod_id)
        parcel.writeValue(lok_masraf_merkez_kod_id)
        parcel.writeString(lok_renk)
        parcel.writeString(lok_email)
        parcel.writeString(lok_aciklama)
        parcel.writeValue(lok_aktif)
        parcel.writeByteArray(lok_resim)
        parcel.writeByteArray(lok_icon)
        parcel.writeValue(lok_bina_kod_id)
        parcel.writeValue(lok_kat_kod_id)
        parcel.writeValue(lok_malzeme_depo_id)
        parcel.writeValue(lok_tip_id)
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The hash uses the id, matching equals, so sets and maps treat locations with the same id as
     * one entry.
     */
    override fun hashCode(): Int {
        return tb_lokasyon_id.hashCode()
    }

    /**
     * Android finds this CREATOR to rebuild instances. Each instance is built through the Parcel
     * constructor.
     */
    companion object CREATOR : Parcelable.Creator<Lokasyon> {
        override fun createFromParcel(parcel: Parcel): Lokasyon {
            return Lokasyon(parcel)
        }

        override fun newArray(size: Int): Array<Lokasyon?> {
            return arrayOfNulls(size)
        }
    }

}
