/*
 * Shows the images in imageIds as swipeable full-size pages with a row of dots marking the current
 * page. onCreate inflates the layout and calls loadContent, which wires the close button, builds
 * one dot per image, then attaches MyPagerAdapter and onPageSelectedListener. Pausing stores
 * KEY_OGRETICI as "true".
 */
package net.belrilor.demirbas

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.core.view.get
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.qualeno.mylib.MyFrgAct
import com.qualeno.mylib.Util
import kotlinx.android.synthetic.main.activity_ogretici.*

class OgreticiActivity : MyFrgAct() {
    // Array order is page order, and the array must hold at least one id, since loadContent
    // selects dot 0 unconditionally.
    val imageIds = arrayOf(R.drawable.ogr1, R.drawable.ogr2, R.drawable.ogr3, R.drawable.ogr4, R.drawable.ogr5, R.drawable.ogr6, R.drawable.ogr7, R.drawable.ogr8, R.drawable.ogr9)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ogretici)
        loadContent()
    }

    fun loadContent() {
        btnClose.setOnClickListener {
            val loggedIn = Util.hasPref(this@OgreticiActivity, C.KEY_USER)
            // If KEY_USER is present, MainActivity opens with KEY_API_CHECK set to true; otherwise
            // LoginActivity opens with no extra.
            val intent = Intent(this@OgreticiActivity, if (loggedIn) MainActivity::class.java else LoginActivity::class.java)
            if (loggedIn) intent.putExtra(C.KEY_API_CHECK, true)
            startActivity(intent)
        }


        // Cleared first so a second call does not append a second set of dots.
        indicatorsLinear.removeAllViews()
        for (i in imageIds.indices) {
            val child = View(this)
            val lp = LinearLayout.LayoutParams(dp(10f), dp(10f))
            lp.setMargins(dp(2.5f), dp(2.5f), dp(2.5f), dp(2.5f))
            child.layoutParams = lp
            child.setBackgroundResource(R.drawable.ogr_indicator)
            indicatorsLinear.addView(child)
        }
        indicatorsLinear.get(0).setSelected(true)

        viewPager.adapter = MyPagerAdapter()
        viewPager.clearOnPageChangeListeners()
        viewPager.addOnPageChangeListener(onPageSelectedListener)
    }



    override fun onPause() {
        Util.savePref(this, C.KEY_OGRETICI, "true")
        super.onPause()
    }

    inner class MyPagerAdapter : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val image = ImageView(this@OgreticiActivity)
            image.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            image.adjustViewBounds = true
            image.setImageResource(imageIds[position])
            container.addView(image)
            return image
        }
        override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
            container.removeView(view as View)
        }
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the ImageView itself as the page key, so a page matches only
            // its own view.
            return obj == view
        }
        override fun getCount(): Int {
            return imageIds.size
        }
    }

    // Initialised with the instance, before onCreate runs, so it is ready when loadContent
    // attaches it.
    val onPageSelectedListener =
            object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    // Clears every dot, then selects the one at the new page index, so exactly one
                    // dot stays selected.
                    for (child in indicatorsLinear.children) child.setSelected(false)
                    indicatorsLinear[position].setSelected(true)
                }

            }
}
