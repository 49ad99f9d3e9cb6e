/*
 * Shows a time picker inside an AlertDialog with its own OK and Cancel buttons, and passes the
 * chosen hour and minute to the given OnTimeSetListener. The constructor inflates the layout,
 * presets the picker and prepares the builder. show() must run before any button click, because
 * onClick dismisses the dialog that show() stores.
 */
package net.belrilor.demirbas.ui

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import net.belrilor.demirbas.R

class TimePickerDialog : View.OnClickListener {
    private val onTimeSetListener: android.app.TimePickerDialog.OnTimeSetListener
    private val timePicker: TimePicker
    private val builder: AlertDialog.Builder
    /**
     * Null until show() runs. onClick uses !! on it, so a click before show() throws.
     */
    private var dialog: AlertDialog? = null

    constructor(
            context: Context, onTimeSetListener: android.app.TimePickerDialog.OnTimeSetListener, hourOfDay: Int, minute: Int,
            is24HourView: Boolean
    ) {
        this.onTimeSetListener = onTimeSetListener
        val view: View = LayoutInflater.from(context).inflate(R.layout.time_picker_dialog, null)
        timePicker = view.findViewById(R.id.timePicker)
        timePicker.isEnabled = true
        timePicker.setIs24HourView(is24HourView)
        // setHour and setMinute need API 23 or later, so older levels fall back to the deprecated
        // setCurrentHour and setCurrentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hourOfDay)
            timePicker.setMinute(minute)
        } else {
            timePicker.setCurrentHour(hourOfDay)
            timePicker.setCurrentMinute(minute)
        }
        // Both buttons share this listener, and onClick tells them apart by view id.
        view.findViewById<Button>(R.id.btn_ok).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener(this)
        builder = AlertDialog.Builder(context, R.style.Theme_TimePickerDialog).setView(view)
    }

    fun show() {
        // builder.show() creates and displays a new dialog each call, and the stored reference
        // then points to the newest one.
        dialog = builder.show()
    }

    override fun onClick(view: View) {
        when (view.getId()) {
            R.id.btn_ok -> {
                // The picker itself is passed as the view argument, with the values read through
                // the hour and minute getters below.
                onTimeSetListener.onTimeSet(
                        timePicker, hour, minute
                )
                dialog!!.dismiss()
            }
            R.id.btn_cancel -> dialog!!.dismiss()
            else -> {
            }
        }
    }

    /**
     * Uses the same API-level split as the constructor, here to read back what the user picked.
     */
    private val hour: Int
        private get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.getHour()
            } else {
                timePicker.getCurrentHour()
            }
        }
    private val minute: Int
        private get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.getMinute()
            } else {
                timePicker.getCurrentMinute()
            }
        }
}
