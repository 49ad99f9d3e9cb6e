package com.qualeno.mylib.interfaces

import com.google.gson.Gson

/**
 * Reified T gives the class at runtime; its generic arguments are dropped.
 */
inline fun <reified T: JSONConvertable> String.toObject(): T{
    val gson=Gson()

    return gson.fromJson<T>(this,T::class.java)
}
