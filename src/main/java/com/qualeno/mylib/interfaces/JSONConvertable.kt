/*
 * Serializes implementers with Gson by default and parses Strings back into a reified implementing
 * type.
 */
package com.qualeno.mylib.interfaces

import com.google.gson.Gson

interface JSONConvertable {
    fun toJSON(): String = Gson().toJson(this)
}

inline fun <reified T: JSONConvertable> String.toObject(): T{
    return Gson().fromJson<T>(this,T::class.java)
}
