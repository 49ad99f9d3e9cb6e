/*
 * Wraps another RecyclerView adapter so each item view enters by growing from half size to full on
 * both axes while tipping from -60 degrees about its horizontal axis back to flat. The
 * AnimationAdapter base asks getAnimators for these animators for each view it animates.
 */
package net.belrilor.demirbas.adapter.animAdapter

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.recyclerview.widget.RecyclerView

import jp.wasabeef.recyclerview.adapters.AnimationAdapter

class SlideScaleBottomAdapter(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>) : AnimationAdapter(adapter) {

    /**
     * Returns the entrance animators for one item view.
     */
    override fun getAnimators(view: View): Array<Animator> {
        // One interpolator instance is shared by all three animators, so they ease in and out the
        // same way.
        val decelerateInterpolator = AccelerateDecelerateInterpolator()
        val rotationX = ObjectAnimator.ofFloat(view, View.ROTATION_X, -60f, 0f)
        rotationX.interpolator = decelerateInterpolator
        val scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 0.5f, 1f)
        scaleX.interpolator = decelerateInterpolator
        val scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.5f, 1f)
        scaleY.interpolator = decelerateInterpolator
        return arrayOf(scaleY, rotationX, scaleX)
    }

}
