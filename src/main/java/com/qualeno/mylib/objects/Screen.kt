/*
 * Captures the display's pixel width, height and density scale once, when constructed from the
 * Context's display metrics.
 */
package com.qualeno.mylib.objects

import android.content.Context

class Screen(val context:Context){
    var sw=0f
    var sh=0f
    var scale=1f
    init{
        sw=context.resources.displayMetrics.widthPixels.toFloat()
        sh=context.resources.displayMetrics.heightPixels.toFloat()
        scale= context.resources.displayMetrics.density
    }
}
