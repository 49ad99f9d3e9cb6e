package com.qualeno.mylib.interfaces

import com.google.gson.Gson

interface JSONConvertable {
    /**
     * Serializes this instance with a fresh default Gson on each call.
     */
    fun toJSON(): String = Gson().toJson(this)
}
