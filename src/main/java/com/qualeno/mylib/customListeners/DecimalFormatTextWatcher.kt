/*
 * Formats numeric input in an EditText with a Turkish-locale NumberFormat built from a decimal
 * pattern. setEditText must run first: it attaches the watcher, limits the accepted keys and wraps
 * the field's focus listener. afterTextChanged normalises separators and trims extra fraction
 * digits as the user types. checkBirim reformats on focus change, adding the setBirim unit when
 * focus is lost and removing it when focus returns. Both detach the watcher while editing, so
 * their own changes do not retrigger it.
 */
package com.qualeno.mylib.customListeners

import android.text.Editable
import android.view.View
import android.widget.EditText
import com.qualeno.mylib.Util
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParseException
import java.util.Locale

open class DecimalFormatTextWatcher : SimpleTextWatcher {

    private var hasBirim = false
    private var birim: String? = null
    val decimalFormat: String
    protected val format: NumberFormat
    private val locale = Locale("tr", "TR")
    private val intFormat: NumberFormat
    private val frSize: Int
    private val decimal: Boolean
    private var edit: EditText? = null
    private val defaultSeparator: String


    @JvmOverloads
    constructor(decimalFormat: String = ",0.00") {
        this.decimalFormat = decimalFormat
        format = getOndalikFrm()
        frSize = getOndalikSize()
        decimal = getOndalikSize() > 0
        // In the tr-TR locale this is a comma, so typed dots are either turned into it or removed
        // as grouping marks.
        defaultSeparator = Character.toString((format as DecimalFormat).decimalFormatSymbols.decimalSeparator)
        intFormat = DecimalFormat.getInstance(locale)
        intFormat.isGroupingUsed = true
        intFormat.isParseIntegerOnly = true
        intFormat.maximumFractionDigits = 0


    }

    override fun afterTextChanged(s: Editable) {
        var newVal = s.toString()
        if (newVal.isEmpty())
            return
        edit!!.removeTextChangedListener(this)
        // A trailing dot counts as starting the fraction, so "12." becomes "12,". The remaining
        // dots are taken as grouping and dropped, so "1.234,5" becomes "1234,5".
        if (newVal.lastIndexOf(".") == newVal.length - 1) {
            s.replace(newVal.length - 1, newVal.length, defaultSeparator)
            newVal = s.toString()
        }
        s.replace(0, s.length, newVal.replace(".", ""))
        newVal = s.toString()
        // keep only the first decimal separator
        var sayac = newVal.length - newVal.replace(defaultSeparator, "").length
        // Removes later separators one at a time, so "12,3,4" becomes "12,34".
        while (sayac > 1) {
            val lastIndex = newVal.lastIndexOf(defaultSeparator)
            s.replace(lastIndex, lastIndex + 1, "")
            newVal = s.toString()
            sayac = newVal.length - newVal.replace(defaultSeparator, "").length
        }

        // cut the fraction down to the allowed number of digits
        val fr = newVal.split(defaultSeparator.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // With frSize 2, "12,345" splits into "12" and "345". The text is cut to its first 2+2+1
        // characters, "12,34", and the cursor moves to the end.
        if (frSize > 0 && fr.size > 1 && fr[1].length > frSize) {
            edit!!.setText(newVal.substring(0, fr[0].length + frSize + 1))
            edit!!.setSelection(edit!!.text.length)
        }
        edit!!.addTextChangedListener(this)



    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    private var itsFocusChangeListener: View.OnFocusChangeListener? = null
    private val mFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
        checkBirim(hasFocus)
        if (itsFocusChangeListener != null)
            itsFocusChangeListener!!.onFocusChange(v, hasFocus)
    }

    private fun checkBirim(hasFocus: Boolean) {

        edit!!.removeTextChangedListener(this)
        if (hasFocus) {
            // On focus gain, drops the unit suffix by keeping the text before the first space, so
            // "1.234,50 kg" becomes "1.234,50".
            if (hasBirim && edit!!.text.toString().isNotEmpty()) {
                try {
                    val text = edit!!.text.toString()
                    if (text.isNotEmpty() && text.contains(" "))
                        edit!!.setText(text.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0])
                } catch (e: Exception) {
                    Util.log(e.message)
                }

            }

        } else if (hasBirim) {
            if (edit!!.text.toString().isNotEmpty())
                try {
                    // On focus loss, parses and reformats the number, then appends the unit. Text
                    // that cannot be parsed stays as it was and the error is logged.
                    edit!!.setText(String.format("%s %s", format.format(format.parse(edit!!.text.toString())), birim))
                } catch (e: ParseException) {
                    Util.log(e.message)

                }

        } else {
            try {
                // Without a unit the text is only reformatted, and text that fails to parse,
                // including empty text, stays unchanged.
                edit!!.setText(format.format(format.parse(edit!!.text.toString())))
            } catch (e: ParseException) {
                Util.log(e.message)
            }

        }

        edit!!.addTextChangedListener(this)
    }

    override fun setEditText(edit: EditText) {
        // When switching fields, the previous field gets back the focus listener it had before.
        if (this.edit != null) {
            this.edit!!.removeTextChangedListener(this)
            this.edit!!.onFocusChangeListener = itsFocusChangeListener
        }
        this.edit = edit
        val fulls = if (!decimal) "0123456789" else "0123456789.,"
        this.edit!!.keyListener = DigitsKeyListener.getInstance(fulls, false, decimal)
        this.edit!!.removeTextChangedListener(this)
        this.edit!!.addTextChangedListener(this)
        // Saves the field's own focus listener so mFocusChangeListener can pass events on to it,
        // unless ours is already installed.
        if (mFocusChangeListener != this.edit!!.onFocusChangeListener)
            itsFocusChangeListener = edit.onFocusChangeListener
        this.edit!!.onFocusChangeListener = mFocusChangeListener

    }

    fun setBirim(birim: String?) {
        this.birim = birim
        hasBirim = this.birim != null
        // Requires setEditText to have been called first. A null unit switches suffixing off.
        checkBirim(edit!!.isFocused)
    }

    fun getOndalikFrm(): NumberFormat {

        val returnFormat: NumberFormat = if (getOndalikSize() == 0) {
            NumberFormat.getIntegerInstance(locale)
        } else {
            val instance = NumberFormat.getInstance(locale)
            (instance as DecimalFormat).applyPattern(decimalFormat)

            instance.groupingSize = 3
            instance
        }
        returnFormat.isGroupingUsed = true

        return returnFormat
    }

    fun getOndalikSize(): Int {
        val split = decimalFormat.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return if (split.size > 1) split[1].length else 0
    }

}
