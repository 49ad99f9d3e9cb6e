/*
 * Base for the app's RecyclerView adapters. It keeps the given Context, builds a Screen and a
 * LayoutInflater from it once at construction, and offers helpers that read strings, colors and
 * formatted Spanned text from resources.
 */
package net.belrilor.demirbas.adapter

import android.content.Context
import android.text.Spanned
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.qualeno.mylib.Util
import com.qualeno.mylib.objects.Screen

abstract class MyRecyclerAdapter<T : RecyclerView.ViewHolder>(val context: Context) : RecyclerView.Adapter<T>() {
    val layoutInflater: LayoutInflater
    var screen: Screen

    init {
        screen = Screen(context)
        layoutInflater = LayoutInflater.from(context)
    }

    fun getString(resId: Int): String {
        return context.getString(resId)
    }

    fun getSpanned(resId: Int, prm: String?): Spanned {
        // A null prm is formatted as an empty string.
        return Util.getSpanned(context.getString(resId, prm ?: ""))
    }

    fun getColor(color: Int): Int {
        return ContextCompat.getColor(context, color)
    }
}
