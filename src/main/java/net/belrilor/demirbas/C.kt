/*
 * A single shared object holding constants used across the app: date and time patterns, preference
 * and bundle key strings, numeric timing and image settings, a money suffix, and a plate-matching
 * regular expression.
 */
package net.belrilor.demirbas

import java.text.SimpleDateFormat

object C {
    /**
     * The quoted 'T' is a literal separator between date and time. The pattern has no zone field,
     * so parsing and formatting use the device's default time zone.
     */
    val SERVER_DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    val SERVER_TIME_FORMAT = SimpleDateFormat("HH:mm:ss")
    val ddMMyyyy = SimpleDateFormat("dd.MM.yyyy")
    /**
     * The quoted '/' is output literally, so the result is the day.month.year date, a space, a
     * slash, a space and then hours:minutes.
     */
    val YAKIT_LISTE_TARIH_FORMAT = SimpleDateFormat("dd.MM.yyyy '/' HH:mm")
    val TARIH_SAAT_FORMAT = SimpleDateFormat("dd.MM.yyyy HH:mm")
    /**
     * Differs from ddMMyyyy only in that the day has no leading zero; the month keeps two digits.
     */
    val dMMyyyy = SimpleDateFormat("d.MM.yyyy")
    const val PRINTER: String = "activeprinter"
    const val TIME_OUT_SEC = 10
    const val IMAGE_QUALITY = 90
    const val IMAGE_SIZE = 2000
    const val ITEM_ANIM_DURATION = 400
    const val IMAGE_ANIM_DUR = 300

    const val REF_GRUP_NONE = "ref_grup_none_key"
    const val KEY_POSITION = "position_key"
    const val KEY_QR_NOTIFY = "qr_notify_key"
    const val KEY_USER = "user_key"
    const val KEY_ARAC = "arac_key"
    const val KEY_ARAC_SEC = "arac_sec_key"
    const val KEY_FIRMA = "firmaKod"
    const val KEY_SURUCU = "surucu"
    const val KEY_OGRETICI = "ogretici_key"
    const val KEY_SIGORTA = "sigorta_key"
    const val KEY_PLAKA = "plaka_key"
    const val KEY_REF_ID = "ref_id_key"
    const val KEY_REF_GRUP = "ref_grup_key"
    const val KEY_TEXT_BLOCK = "text_block"
    const val KEY_YAKIT_CARPAN_TL = "yakit_carpan_tl"
    const val KEY_YAKIT_CARPAN_LT = "yakit_carpan_lt"
    const val KEY_YAKIT_MALZEME_KOD = "yakit_malzeme_kod_key"
    const val KEY_AYAR = "ayar_key"
    const val KEY_RESIM = "resim_key"
    const val KEY_AWAY_URL = "away_url_key"
    const val KEY_BASE_URL = "base_url_key"
    const val KEY_API_CHECK = "api_checked_key"
    const val KEY_KAZA = "kaza_key"
    const val KEY_DEPO = "depo_key"
    const val KEY_YAKIT = "yakit_key"
    const val KEY_CEZA = "ceza_key"
    const val KEY_CATCH_SOUND = "make_sound_key"
    const val KEY_SEFER = "sefer_key"
    const val KEY_FILTRE = "filtre_key"
    const val KEY_FILES = "files_key"
    const val KEY_IDS = "ids_key"
    const val KEY_KEYWORD = "keyword_key"
    const val KEY_BOOL_VALUE = "bool_value_key"
    const val KEY_SEC_FROM = "sec_from"
    const val KEY_DEF_IMAGE_ID = "def_image_id_key"
    const val KEY_IS_QUICK_ADD = "quick_add_key"
    const val KEY_FILTRE_TYPE = "filtre_type_key"
    /**
     * Leading space included so it can be appended directly after an amount.
     */
    const val MONEY_UNIT = " TL"
    /**
     * Matches an optional prefix of one to three capital letters, then a two-digit code from 01 to
     * 81, then one of: one letter and 4–5 digits, two letters and 3–4 digits, or three letters and
     * 2–3 digits. Spaces, or a line break surrounded by optional spaces, may separate the parts,
     * so text split across lines still matches.
     */
    const val PLAKA_REGEX = "([A-Z]{1,3})? *((0[1-9])|([1-7][0-9])|(8[0-1])) *(([A-Z]( *| *\\n *)(\\d{4,5}))|(([A-Z]{2})( *| *\\n *)\\d{3,4})|([A-Z]{3}( *| *\\n *)(\\d{2,3})))"
}
