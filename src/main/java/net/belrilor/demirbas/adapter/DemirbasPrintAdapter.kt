/*
 * Shows Demirbas items for printing. Each row has a checkbox that sets the item's selected flag
 * and a text field that sets its printCount. Once a set or add has left the list empty, a single
 * placeholder row is shown. Two lists are kept: demirbaslar holds what the rows show, and
 * itemsFull is the source that search filters from. Rows write back through the Demirbas that
 * onBind stores in the row view's tag, so edits change the listed objects themselves.
 */
package net.belrilor.demirbas.adapter

import android.app.Activity
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import net.belrilor.demirbas.R
import net.belrilor.demirbas.model.Demirbas

class DemirbasPrintAdapter(context: Activity, private val mOnClickListener: View.OnClickListener?) : MyRecyclerAdapter<RecyclerView.ViewHolder>(context), CompoundButton.OnCheckedChangeListener {

    private var onLongClickListener: View.OnLongClickListener? = null
    /**
     * Stays false until the first setItems or addItems, so before any load an empty list shows no
     * rows instead of the placeholder.
     */
    private var firstSetted = false
    /**
     * True while a query longer than two characters is active. It stops setItems from recording
     * filtered results as itemsFull.
     */
    private var searching = false
    private var demirbaslar = mutableListOf<Demirbas>()
    /**
     * Starts as the same list object. setItems outside a search replaces it with the full list
     * that search filters from.
     */
    private var itemsFull = demirbaslar

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        0 -> VhNoItem(TextView(context))

        1 -> Vh(layoutInflater.inflate(R.layout.demirbas_list_item, parent, false))
        else -> VhNoItem(TextView(context))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is Vh) {
            holder.onBind(position)
        }
    }

    /**
     * Type 0 only occurs when the list is empty, which leaves just the single placeholder position
     * that getItemCount adds.
     */
    override fun getItemViewType(position: Int): Int = if (demirbaslar.size == 0) 0 else 1

    /**
     * Before any load an empty list gives 0 rows. After a load an empty list gives 1 placeholder
     * row, and five items give 5 rows.
     */
    override fun getItemCount(): Int = if (demirbaslar.size == 0 && firstSetted) 1 else demirbaslar.size

    fun clearItems() {
        demirbaslar.clear()
    }

    fun getItems(): List<Demirbas> {
        return demirbaslar
    }

    /**
     * Edits the caller's list in place, removing entries equal to ones already shown. Showing [A,
     * B] and adding [B, C] leaves items as [C] and inserts it at position 2.
     */
    fun addItems(items: MutableList<Demirbas>) {
        firstSetted = true
        // drop the items that are already in the list
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val i = iterator.next()
            for (j in demirbaslar) {
                if (j == i) {
                    iterator.remove()
                    break
                }
            }
        }
        // Outside a search, itemsFull is the same list object, so appended items also become
        // searchable. During a search they go only into the filtered list.
        if (items.size > 0) {
            val x = demirbaslar.size
            demirbaslar.addAll(items)
            // From an empty list the placeholder row, if shown, gives way to the new rows.
            if (x == 0) notifyDataSetChanged() else notifyItemRangeInserted(x, items.size)
        }
    }

    /**
     * Does nothing unless an equal item is present. The new instance takes the old one's position,
     * in the full list too while a search shows a filtered copy, so its fields are shown.
     */
    fun updateItem(dmb: Demirbas) {
        if (demirbaslar.contains(dmb)) {
            val pos = demirbaslar.indexOf(dmb)
            // Removing and re-inserting at pos swaps in the new instance without moving it. An
            // equality check alone would leave the old object displayed.
            demirbaslar.removeAt(pos)
            // The lists are separate objects only while a filtered copy is shown. Only then does
            // the full list need its own replacement.
            if (itemsFull !== demirbaslar && itemsFull.contains(dmb)) itemsFull[itemsFull.indexOf(dmb)] = dmb

            demirbaslar.add(pos, dmb)


            notifyItemChanged(pos)
        }
    }

    fun setItems(items: MutableList<Demirbas>) {
        // Every call outside a search, such as a new location's items, records the full list.
        // Search results leave it intact so search can always restore it.
        if (!searching) {
            itemsFull = items
        }
        firstSetted = true
        // The passed list is kept by reference, so later clearItems or addItems calls also change
        // the caller's list.
        demirbaslar = items
        notifyDataSetChanged()
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Relies on the checkbox being a direct child of the row view whose tag onBind sets to the
        // item.
        val parent = buttonView.parent as View
        (parent.tag as Demirbas).selected = isChecked
    }

    /**
     * Affects only the rows currently shown, which is the filtered subset during a search.
     */
    fun selectAll(select: Boolean) {
        for (dmb in demirbaslar) {
            dmb.selected = select
        }
        notifyDataSetChanged()
    }

    /**
     * Each query filters from itemsFull, so a longer or shorter query both start from the full
     * list. "ab" restores everything, while "abc" filters.
     */
    fun search(search: String) {
        if (search.length > 2) {
            searching = true
            val temp = ArrayList<Demirbas>()
            for (dmb in itemsFull) {
                if (dmb.contains(search)) {
                    temp.add(dmb)
                }
            }
            setItems(temp.toMutableList())
        } else {
            searching = false
            // searching is cleared before setItems so the restored list is recorded again as
            // itemsFull.
            setItems(itemsFull)
        }
    }

    inner class Vh(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textTanim: CheckBox
        private val editMiktar: EditText

        init {
            itemView.setOnLongClickListener(onLongClickListener)
            textTanim = gc(R.id.chkTanim) as CheckBox
            editMiktar = gc(R.id.editMiktar) as EditText
            editMiktar.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                // Empty or non-numeric text stores 1 as the item's printCount.
                override fun afterTextChanged(s: Editable?) {
                    s?.let {
                        val dmb = itemView.tag as Demirbas
                        try {
                            dmb.printCount = it.toString().toInt()
                        } catch (ex: Exception) {
                            dmb.printCount = 1
                        }
                    }
                }
            })
        }

        fun onBind(pos: Int) {
            val demirbas = demirbaslar[pos]
            // The tag must be set before setText and isChecked below. Both fire listeners that
            // write into whatever item the tag holds, so the new item gets its own values back.
            itemView.tag = demirbas
            textTanim.text = demirbas.toString()
            textTanim.isChecked = demirbas.selected
            textTanim.setOnCheckedChangeListener(this@DemirbasPrintAdapter)
            (textTanim as AppCompatCheckBox).supportButtonTintList = ColorStateList.valueOf(ContextCompat.getColor(context, if (demirbas.printed) R.color.apple_green else R.color.colorAccent))
            editMiktar.setText(demirbas.printCount.toString())
        }

        fun gc(id: Int): View {
            return itemView.findViewById(id)
        }

    }

    /**
     * Placeholder row shown once a load leaves the list empty. Its text fills the parent and is
     * centred.
     */
    inner class VhNoItem(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            val tw = itemView as TextView
            tw.setText(R.string.no_dmb_noti_lok)
            tw.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            tw.gravity = Gravity.CENTER
            // Padding on every side is screen.sw divided by eight, truncated to an Int.
            val p = (screen.sw / 8).toInt()
            tw.setPadding(p, p, p, p)
            tw.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
            tw.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            tw.setTypeface(ResourcesCompat.getFont(context, R.font.black_italic))
        }
    }
}
