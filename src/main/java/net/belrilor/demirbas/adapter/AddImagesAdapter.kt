/*
 * Backs a RecyclerView of image thumbnails, where each entry is either a File loaded directly or
 * an Int that the host turns into a URL, followed by an optional footer row with an add button.
 * All entries live in one mutable list: positions below its size are images, and the one position
 * after them is the footer. Each mutating method sends exact notify calls so the footer stays
 * after the last image. The host activity or fragment gets every click, and each row and delete
 * button carries its entry as a tag so one shared listener can tell which item was touched.
 */
package net.belrilor.demirbas.adapter

import android.app.Activity
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnLongClickListener
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.qualeno.mylib.MyFrgAct
import com.qualeno.mylib.fragments.MyFragment
import com.qualeno.mylib.fragments.Myfrg
import java.io.File
import net.belrilor.demirbas.C
import net.belrilor.demirbas.GlideApp
import net.belrilor.demirbas.R

class AddImagesAdapter : MyRecyclerAdapter<RecyclerView.ViewHolder> {
    private var files: MutableList<Any>?
    var isDelActive = true
    private var mOnClickListener: OnClickListener? = null
    private var mOnLongClickListener: OnLongClickListener? = null
    private var myfrg: MyFragment? = null
    private var iw = 0
    /**
     * Controls both the footer slot and whether addItem accepts files; setHasAddItem sends no
     * notify and returns the adapter for chaining.
     */
    private var hasAddItem = true
    fun setHasAddItem(hasAddItem: Boolean): AddImagesAdapter {
        this.hasAddItem = hasAddItem
        return this
    }

    constructor(context: Activity, files: MutableList<Any>?) : super(context) {
        // The activity must implement OnClickListener or this cast throws; long clicks are wired
        // only when it also implements OnLongClickListener.
        mOnClickListener = context as OnClickListener
        if (context is OnLongClickListener) {
            mOnLongClickListener = context
        }
        // A null list becomes a fresh empty one; a given list is kept by reference, so changes
        // made here also show in the caller's list.
        if (files == null) {
            this.files = ArrayList<Any>()
        } else {
            this.files = files
        }
        iw = (75 * screen.scale).toInt()
    }

    /**
     * Needs a fragment that is attached (activity!! throws otherwise) and is both a MyFragment and
     * an OnClickListener; it is kept for URL lookups in onBind.
     */
    constructor(context: Fragment, files: MutableList<Any>?) : super(context.activity!!) {
        myfrg = context as MyFragment
        mOnClickListener = context as OnClickListener
        if (context is OnLongClickListener) {
            mOnLongClickListener = context
        }
        if (files == null) {
            this.files = ArrayList<Any>()
        } else {
            this.files = files
        }
        iw = (75 * screen.scale).toInt()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_FOOTER -> VhFooter(layoutInflater.inflate(R.layout.image_footer, parent, false))
            TYPE_ITEM -> VH(layoutInflater.inflate(R.layout.image_item, parent, false))
            else -> VhFooter(layoutInflater.inflate(R.layout.image_footer, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer rows need no binding, since their listener is set once when they are created.
        if (getItemViewType(position) == TYPE_ITEM) {
            (holder as VH).onBind(position)
        }
    }

    // One extra slot for the "add image" footer when it is enabled
    override fun getItemCount(): Int {
        return if (hasAddItem) files!!.size + 1 else files!!.size
    }

    val items: List<Any>?
        get() = files

    override fun getItemViewType(position: Int): Int {
        // With hasAddItem off, no position reaches files.size, so no footer row appears.
        return if (position < files!!.size) TYPE_ITEM else TYPE_FOOTER
    }

    /**
     * Removes from the caller's list every entry already present here, so afterwards that list
     * holds only what was appended.
     */
    fun addItems(items: MutableList<Any>) {
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val obj = iterator.next()
            for (object1 in files!!) {
                if (object1 == obj) {
                    iterator.remove()
                    break
                }
            }
        }
        if (items.size > 0) {
            // Taken before addAll. With 3 files, p is 3, where the first new entry lands, ahead of
            // the footer when it is on.
            val p = files!!.size
            files!!.addAll(items)
            notifyItemRangeInserted(p, items.size)
        }
    }

    fun setItems(items: MutableList<Any>?) {
        // Swaps in the caller's list by reference and redraws every row.
        files = items
        notifyDataSetChanged()
    }

    /**
     * Returns false when the footer is off or the file is already listed. With 2 files, the new
     * one lands at 2 and the footer, now shifted to 3, is refreshed.
     */
    fun addItem(item: File): Boolean {
        if (hasAddItem) {
            if (!files!!.contains(item)) {
                files!!.add(item)
                val p = files!!.size - 1
                notifyItemInserted(p)
                if (hasAddItem) notifyItemChanged(p + 1)
                return true
            }
        }
        return false
    }

    fun removeItem(file: Any?) {
        if (files!!.contains(file)) {
            val p = files!!.indexOf(file)
            files!!.removeAt(p)
            notifyItemRemoved(p)
            // Rebinds the rows that moved into and next to the removed index so their tags match
            // the new positions; when the list becomes empty, position 0 is refreshed instead.
            if (!files!!.isEmpty()) {
                if (p >= 0) notifyItemChanged(p)
                if (p < files!!.size - 1) notifyItemChanged(p + 1)
            } else {
                notifyItemChanged(0)
            }
        }
    }

    /**
     * Deletes each File entry from disk and from the list; non-File entries such as Int ids are
     * kept.
     */
    fun removeFiles() {
        val iterator: MutableIterator<Any> = files!!.iterator()
        while (iterator.hasNext()) {
            val file = iterator.next() as? File ?: continue
            file.delete()
            iterator.remove()
        }
        notifyDataSetChanged()
    }

    fun getItem(pos: Int): Any {
        return files!![pos]
    }

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val image: ImageView
        private val delImage: ImageButton
        fun gc(id: Int): View {
            return itemView.findViewById(id)
        }

        fun onBind(pos: Int) {
            val file = files!![pos]
            // Both views carry the entry so the shared listener can find which image was tapped or
            // deleted.
            delImage.tag = file
            itemView.tag = file
            var url: String? = null
            // A fragment-built adapter asks the fragment when it is a Myfrg; otherwise the context
            // must be a MyFrgAct.
            if (file is Int) {
                // A null answer from the fragment also falls back to the activity.
                url = (myfrg as? Myfrg)?.getImageUrl(file) ?: (context as MyFrgAct).getImageUrl(file)
            }
            // For an entry that is neither File nor Int, url stays null.
            GlideApp.with(context).load(if (file is File) file else url)
                .transition(DrawableTransitionOptions.withCrossFade(C.IMAGE_ANIM_DUR))
                .error(R.drawable.fail_placeholder).placeholder(R.drawable.default_placeholder)
                .into(image)
        }

        init {
            image = gc(R.id.image) as ImageView
            delImage = gc(R.id.delete_image) as ImageButton
            // The row and its delete button share one listener, which must use the view it
            // receives to tell them apart.
            delImage.setOnClickListener(mOnClickListener)
            itemView.setOnClickListener(mOnClickListener)
            itemView.setOnLongClickListener(mOnLongClickListener)
            delImage.visibility = if (isDelActive) View.VISIBLE else View.GONE
        }
    }

    inner class VhFooter(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // The footer's add button goes to the same host listener as the image rows.
            itemView.findViewById<ImageButton>(R.id.text_ekle).setOnClickListener(mOnClickListener)
        }
    }

    companion object {
        /**
         * onCreateViewHolder also builds a footer for any type other than these two.
         */
        private const val TYPE_ITEM = 1
        private const val TYPE_FOOTER = 0
    }
}
