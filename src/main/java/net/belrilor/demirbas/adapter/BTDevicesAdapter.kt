/*
 * Lists Printer entries by name and bracketed address, and shows a single centred message row
 * instead once results have been set and the list is empty. Entries arrive in bulk through
 * addItems or setItems, which also enable that message row, or one at a time through add. add and
 * addItems skip entries already listed. Each row is tagged with its Printer, and clicks go to the
 * listener passed in.
 */
package net.belrilor.demirbas.adapter

import android.app.Activity
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import net.belrilor.demirbas.R
import net.belrilor.demirbas.model.Printer

class BTDevicesAdapter : MyRecyclerAdapter<RecyclerView.ViewHolder> {
    private val mOnClickListener: OnClickListener
    private var devices: MutableList<Printer>
    /**
     * Set by addItems and setItems and never cleared in this class; until it is set, an empty list
     * shows no rows at all.
     */
    private var firstSetted = false

    /**
     * A null activity throws at the !! here.
     */
    constructor(context: Activity?, mOnClickListener: OnClickListener) : super(context!!) {
        this.mOnClickListener = mOnClickListener
        devices = ArrayList<Printer>()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_ITEM -> Vh(layoutInflater.inflate(R.layout.bt_device_list_item, parent, false))
            // The message row is built in code rather than inflated.
            TYPE_NO_ITEM ->
                VhNoItem(TextView(context))
            else -> VhNoItem(TextView(context))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The message row is fully set up when it is created, so only device rows need binding.
        if (holder is Vh) {
            holder.onBind(position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The type depends only on whether the list is empty; an empty list has a count of 0 or 1,
        // so only position 0 can get this type.
        return if (!devices.isEmpty()) TYPE_ITEM else TYPE_NO_ITEM
    }

    // Shows a single "no device found" row once a search result has been set
    override fun getItemCount(): Int {
        return if (devices.isEmpty() && firstSetted) 1 else devices.size
    }

    fun clearItems() {
        // Sends no notify, so rows stay on screen until a later notify; firstSetted stays true, so
        // the next refresh of an empty list shows the message row.
        devices.clear()
    }

    fun search(search: String) {}
    val items: List<Printer>
        get() = devices

    /**
     * Entries already listed are removed from the caller's list, which then holds only the newly
     * added ones.
     */
    fun addItems(items: MutableList<Printer>) {
        firstSetted = true
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val device = iterator.next()
            for (object1 in devices) {
                if (object1 == device) {
                    iterator.remove()
                    break
                }
            }
        }
        if (items.size > 0) {
            val p = devices.size
            devices.addAll(items)
            // From an empty list the no-device row, if shown, gives way to the new rows.
            if (p == 0) notifyDataSetChanged() else notifyItemRangeInserted(p, items.size)
        }
    }

    fun add(device: Printer) {
        // Ignores duplicates and leaves firstSetted untouched, so adding alone never enables the
        // no-device row. The first device takes the place of that row when it is shown.
        if (devices.contains(device)) return
        devices.add(device)
        if (devices.size == 1) notifyDataSetChanged() else notifyItemInserted(devices.size - 1)
    }

    /**
     * Puts the given object at the index of its equal entry, so a newer Printer that compares
     * equal replaces the old one; with a match at index 2, only row 2 redraws.
     */
    fun updateItem(device: Printer) {
        if (devices.contains(device)) {
            val index = devices.indexOf(device)
            devices.removeAt(index)
            devices.add(index, device)
            notifyItemChanged(index)
        }
    }

    /**
     * Keeps the caller's list by reference, so later add calls also grow that list.
     */
    fun setItems(items: MutableList<Printer>) {
        firstSetted = true
        devices = items
        notifyDataSetChanged()
    }

    internal inner class Vh(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textTanim: TextView
        private val textId: TextView
        fun gc(id: Int): View {
            return itemView.findViewById(id)
        }

        fun onBind(pos: Int) {
            val device = devices[pos]
            // The tag lets the click listener know which Printer was chosen.
            itemView.tag = device
            textTanim.text = device.name
            textId.text =
                String.format("[%s]", device.address)
        }

        init {
            itemView.setOnClickListener(mOnClickListener)
            textTanim = gc(R.id.deviceName) as TextView
            textId = gc(R.id.deviceId) as TextView
        }
    }

    internal inner class VhNoItem(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            val tv = itemView as TextView
            tv.setText(R.string.no_bt_device_found)
            // MATCH_PARENT lets the message fill the list area so the centred text sits in its
            // middle.
            tv.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            tv.gravity = Gravity.CENTER
            // The padding is one eighth of screen.sw on every side; an sw of 800 gives 100.
            val pad = (screen.sw / 8).toInt()
            tv.setPadding(pad, pad, pad, pad)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            tv.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            tv.typeface = ResourcesCompat.getFont(context, R.font.black_italic)
        }
    }

    companion object {
        private const val TYPE_ITEM = 1
        private const val TYPE_NO_ITEM = 0
    }
}
