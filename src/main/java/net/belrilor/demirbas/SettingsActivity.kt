/*
 * Edits two positive multipliers kept in preferences under KEY_YAKIT_CARPAN_LT and
 * KEY_YAKIT_CARPAN_TL. onCreate fills both fields from the stored values, and the save button
 * parses, clamps and writes both back through one editor.
 */
package net.belrilor.demirbas

import android.os.Bundle
import android.view.MenuItem
import com.qualeno.mylib.MyFrgAct
import com.qualeno.mylib.Util
import kotlinx.android.synthetic.main.settings.*

class SettingsActivity : MyFrgAct() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings)

        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setHomeAsUpIndicator(R.drawable.ic_back)
            ab.setTitle(R.string.ayarlar)
        }

        var multiplierLt = Util.getPrefDouble(this, C.KEY_YAKIT_CARPAN_LT)
        var multiplierTl = Util.getPrefDouble(this, C.KEY_YAKIT_CARPAN_TL)
        // A stored 0.0 is shown as 1. Saving never writes 0, because non-positive input becomes
        // 1.0.
        if (multiplierLt == 0.0) multiplierLt = 1.0
        if (multiplierTl == 0.0) multiplierTl = 1.0

        // Shown as the stored float reads, without a trailing ".0": 1.5 as "1.5", 3 as "3".
        editLtMultiplier.setText(multiplierLt.toFloat().toBigDecimal().stripTrailingZeros().toPlainString())
        editTlMultiplier.setText(multiplierTl.toFloat().toBigDecimal().stripTrailingZeros().toPlainString())


        btnKaydet.setOnClickListener() {
            Util.hideKeyboard(this@SettingsActivity)
            var mt = editLtMultiplier.text.toString().toDoubleOrNull()
            // Unparsable, zero or negative text falls back to 1.0: "abc" and "-2" both save 1.0,
            // while "2.5" saves 2.5.
            multiplierLt = if (mt != null && mt > 0) mt else 1.0

            mt = editTlMultiplier.text.toString().toDoubleOrNull()
            multiplierTl = if (mt != null && mt > 0) mt else 1.0

            val ed = Util.getPrefs(this@SettingsActivity).edit()
            // Kept as Float, so digits beyond float precision are dropped; the display path goes
            // through toFloat to match.
            ed.putFloat(C.KEY_YAKIT_CARPAN_LT, multiplierLt.toFloat())
            ed.putFloat(C.KEY_YAKIT_CARPAN_TL, multiplierTl.toFloat())
            ed.apply()
        }

    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            when (item.itemId) {
                android.R.id.home -> {
                    // The up arrow behaves like the system back button.
                    onBackPressed()
                    return true
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
