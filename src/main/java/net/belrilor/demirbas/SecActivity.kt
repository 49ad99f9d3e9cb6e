/*
 * Hosts a single Myfrg in sec_frame, picked by matching the KEY_SEC_FROM int extra against the
 * companion constants. onCreate reads that value into from and calls handleFrom, which passes
 * fragment to openDetail. Back presses, including the action-bar up arrow, go to that fragment
 * before the activity.
 */
package net.belrilor.demirbas

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.qualeno.mylib.MyFrgAct
import com.qualeno.mylib.fragments.Myfrg

class SecActivity : MyFrgAct(), View.OnClickListener {
    companion object {
        val SURUCU_SEC = 0
        val FIRMA_SEC = 1
        val ARAC_SEC = 2
        val SEFER_SEC = 3
        val TANK_SEC = 4
    }

    var fragment: Myfrg? = null
    var from = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sec_activity)

        val actBar = supportActionBar
        if (actBar != null) {
            actBar.setDisplayHomeAsUpEnabled(true)
            actBar.setHomeAsUpIndicator(R.drawable.ic_back)
        }
        // A missing intent or extras bundle gives 0, the same as SURUCU_SEC.
        from = if (intent != null && intent.extras != null) intent.extras!!.getInt(C.KEY_SEC_FROM, 0) else 0

        handleFrom()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            when (item.itemId) {
                android.R.id.home -> {
                    // Sends up through the same fragment-first back handling.
                    onBackPressed()
                    return true
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun handleFrom() {
        when (from) {
            FIRMA_SEC -> {
            }
            ARAC_SEC -> {

            }
            SURUCU_SEC -> {

            }
            TANK_SEC -> {

            }
            SEFER_SEC -> {

            }
        }
        openDetail(R.id.sec_frame, fragment)
    }
    override fun onClick(v: View?) {
      if (v != null)
        when(v.id) {

        }
    }


    override fun onBackPressed() {
        // When the fragment reports canGoback() as true, the press ends here and the activity
        // stays open.
        if (fragment != null && fragment!!.canGoback()) return
        super.onBackPressed()
    }

}
