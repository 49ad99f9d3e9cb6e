/*
 * Extension shortcuts that delegate JSON conversion and toasts to Util.
 */
package com.qualeno.mylib.util

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.qualeno.mylib.Util

fun <T> T.toJson(): String =Util.getGson().toJson(this)

/**
 * An anonymous TypeToken keeps generic arguments, so nested types like List<User> deserialize
 * fully.
 */
inline fun <reified T>String.fromJson(): T =Util.getGson().fromJson<T>(this,object:TypeToken<T>(){}.type)

fun Context.toast(msg: String)=Util.showToast(this,msg)
