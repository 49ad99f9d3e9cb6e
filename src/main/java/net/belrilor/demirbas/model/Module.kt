/*
 * Module describes one dashboard module with an id, a title and two counts. Its icon resource is
 * worked out from the id when the object is built, using the constants below.
 */
package net.belrilor.demirbas.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.qualeno.mylib.interfaces.JSONConvertable
import net.belrilor.demirbas.R

data class Module(
        @SerializedName("id")
        @Expose
        val id: Int,
        @SerializedName("title")
        @Expose
        val title: String,
        @SerializedName("count")
        @Expose
        val count: Int,
        @SerializedName("count1")
        @Expose
        val count1: Int
) : JSONConvertable {

    /**
     * The icon is computed once during construction. It is not a constructor parameter, so the
     * data class's equals and copy ignore it.
     */
    @SerializedName("resId")
    @Expose
    val resId: Int = getDrawableId()

    /**
     * For example, id 4 (SEFER) gives ic_seferler_main. HATIRLATICI (8) and any unlisted id fall
     * to the else branch.
     */
    fun getDrawableId() : Int {
        return when(id) {
            ARAC -> R.drawable.ic_dmb_main
            YAKIT -> R.drawable.ic_sayim_main
            SERVIS -> R.drawable.ic_barcode_main
            HARCAMA -> R.drawable.ic_money_main
            SEFER -> R.drawable.ic_seferler_main
            KAZA -> R.drawable.ic_kaza_ceza_main
            TARIHCE -> R.drawable.ic_tarihce_main
            SIGORTA -> R.drawable.ic_sigorta_main
            else -> R.drawable.ic_hatirlatici_main
        }
    }
}

/**
 * These ids are compared with Module.id in getDrawableId.
 */
const val ARAC = 0
const val YAKIT = 1
const val SERVIS = 2
const val HARCAMA = 3
const val SEFER = 4
const val KAZA = 5
const val TARIHCE = 6
const val SIGORTA = 7
const val HATIRLATICI = 8
