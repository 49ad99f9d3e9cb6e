/*
 * Small null-tolerant helpers: hide and show set a view's visibility and do nothing for a null
 * view, and toast hands its text to Util.showToast.
 */
package com.qualeno.mylib.util

import android.content.Context
import android.view.View
import com.qualeno.mylib.Util

// In a file of their own: toast(Context, String) here and Context.toast(String) in General.kt
// would both compile to the static toast(Context, String) in one facade class.

/**
 * Takes the view out of the layout (GONE).
 */
fun hide(view: View?) {
    view?.visibility = View.GONE
}

fun show(view: View?) {
    view?.visibility = View.VISIBLE
}

/**
 * A short toast; nothing without a context.
 */
fun toast(context: Context?, msg: String) = Util.showToast(context, msg)
