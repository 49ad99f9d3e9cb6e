/*
 * Shows a searchable, tree-shaped list of Lokasyon items, either in a modal BottomSheetDialog or
 * in a bottom sheet already in the activity's layout, as chosen by mType. The constructor inflates
 * or finds the view, wires the adapter and listeners, and in sheet mode attaches a
 * BottomSheetBehavior. show and setItems hand lists to SearchDialogAdapter, and typing re-filters
 * them through afterTextChanged. Clicking a row either opens its children, tracked by
 * mCurrentLokasyon and depth, or reports it to OnSelectedListener and closes. canGoBack unwinds
 * that navigation one level per call before closing the sheet.
 */
package net.belrilor.demirbas.ui

import android.app.Activity
import android.content.DialogInterface
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.view.doOnLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.qualeno.mylib.Util
import com.qualeno.mylib.customListeners.SimpleTextWatcher

import net.belrilor.demirbas.R
import net.belrilor.demirbas.adapter.SearchDialogAdapter
import net.belrilor.demirbas.model.Lokasyon

/**
 * Any mType other than WITHOUT_BEHAVIOR takes the in-layout sheet path in init. The
 * onClickListener argument is only stored in mOnClickListener.
 */
class LokasyonSearchBottomSheetDialog(context: Activity, onClickListener: View.OnClickListener?, private val mType: Int) :
    SimpleTextWatcher(), View.OnClickListener,
    DialogInterface.OnDismissListener,
    DialogInterface.OnCancelListener {
    /**
     * Counts levels opened by row clicks; canGoBack lowers it and sets it to 0 once the root list
     * is shown again.
     */
    private var depth = 0

    interface OnCloseListener {
        fun onClose(titleId: Int, removed: Boolean)
    }

    interface OnSelectedListener {
        fun onSelected(titleId: Int, item: Lokasyon)

        fun onUnSelect()
    }

    /**
     * The full flat list, which filtering and back navigation search; the adapter usually shows
     * only a subset of it.
     */
    private var items: List<Lokasyon>? = null

    private val btnOk: ImageButton
    private val title: TextView
    private var selecteds: List<Lokasyon>? = null
    private var mOnCloseListener: OnCloseListener? = null
    private var mOnSelectedListener: OnSelectedListener? = null
    private var isModeMultiple = false
    private val mAdapter: SearchDialogAdapter
    private val mSearchView: EditText
    private var mView: View?
    private val mContext: Activity
    /**
     * Passed back to both listeners as titleId; setTitle(Int) sets it, so it stays 0 if only
     * setTitle(String) is used.
     */
    var selectingStrId = 0
    /**
     * The row whose children were last opened; null until the first drill-down.
     */
    var mCurrentLokasyon: Lokasyon? = null

    private val mRecyclerView: RecyclerView

    private var sheetBehavior: BottomSheetBehavior<*>? = null
    private val scrollingView: View

    private val height: Float
    private val scale: Float
    private var mOnClickListener: View.OnClickListener? = null

    //dialog
    private var bottomSheet: BottomSheetDialog? = null

    fun show(
        items: List<Lokasyon>?,
        selected: Lokasyon?
    ) {
        // A single selection is wrapped in a one-element list; null clears any earlier selection
        // before show(items) runs.
        if (selected != null) {
            selecteds = ArrayList()
            (selecteds as ArrayList<Lokasyon>).add(selected)
        } else selecteds = null
        show(items)
    }

    fun show(
        items: List<Lokasyon>?,
        selecteds: List<Lokasyon>?
    ) {
        this.selecteds = selecteds
        show(items)
    }

    fun setModeMultiple(modeMultiple: Boolean) {
        isModeMultiple = modeMultiple
        mAdapter.setModeMultiple(modeMultiple)
    }

    fun setTitle(title: String?) {
        mAdapter.setTitle(title)
    }

    fun setTitle(titleId: Int) {
        mAdapter.setTitle(mContext.getString(titleId))
        selectingStrId = titleId
    }

    /**
     * Uses bottomSheet, so it applies to WITHOUT_BEHAVIOR mode; while the dialog is already
     * showing, the call leaves items and selection untouched.
     */
    fun show(items: List<Lokasyon>?) {
        if (bottomSheet!!.isShowing) {
            return
        }
        this.items = items
        mAdapter.setItems(items)
        mAdapter.setSelectedItems(selecteds)
        mSearchView.addTextChangedListener(this)
        bottomSheet!!.show()
    }

    /**
     * Builds the tree in place: each item gets as children the items whose lok_ana_lokasyon_id
     * equals its tb_lokasyon_id. For example, A(id 1) and B(parent 1) give A.altLokasyonlar = [B].
     * This scans the list once per item. Only items whose hasUstLokasyon is false go to the
     * adapter.
     */
    fun setItems(items: List<Lokasyon>) {
        this.items = items
        for (lokasyon in items) {
            lokasyon.altLokasyonlar = items.filter {
                (it.lok_ana_lokasyon_id == lokasyon.tb_lokasyon_id)
            }
                .toMutableList()

        }
        mAdapter.setItems(this.items!!.filter { !it.hasUstLokasyon }.toMutableList())

    }

    fun hide() {
        // The text is cleared only when the field has focus; clearing it runs afterTextChanged,
        // which resets the shown list.
        if (mSearchView.isFocused) {
            mSearchView.setText("")
            Util.hideKeyboard(mContext, mSearchView)
        }
        // WITH_BEHAVIOR has no dialog to dismiss, so its sheet is collapsed instead.
        if (mType == WITH_BEHAVIOR) sheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
        else bottomSheet!!.dismiss()
    }

    fun getSelecteds(): List<Lokasyon> = mAdapter.getSelectedItems() as List<Lokasyon>

    /**
     * Picks the list for the current text and level. With no open row and blank text, root items
     * are filtered by the text. With non-blank text, matches come from the whole tree. With an
     * open row and blank text, the list shows the items that share that row's parent, which is the
     * open row's own level.
     */
    override fun afterTextChanged(editable: Editable) {

        if (items == null) return

        var newItems: List<Lokasyon> = items!!.filter { !it.hasUstLokasyon }.filter {
            (it.contains(editable.toString()))

        }
        if (mCurrentLokasyon != null) {
            newItems = if (!editable.toString().isBlank())
                items!!.filter {

                    (it.contains(editable.toString()))
                }
            else
                items!!.filter {
                    it.lok_ana_lokasyon_id == mCurrentLokasyon!!.lok_ana_lokasyon_id
                }
        } else if (!editable.toString().isBlank())
            newItems = items!!.filter {

                (it.contains(editable.toString()))
            }
        mAdapter.setItems(newItems)

    }

    /**
     * Rows carry their Lokasyon or selected item in view.tag, so a row without a tag is ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_ok -> hide()
            R.id.textSearchTitle -> toggleBottomSheet()
            R.id.search_select_item -> {
                mAdapter.removeSelected(view.tag)
                return
            }
            R.id.text_view -> {
                if (view.tag == null) return
                mSearchView.clearFocus()
                val lokasyon = view.tag as Lokasyon
                // A row with children opens a deeper level instead of being selected, so only
                // leaves reach OnSelectedListener.
                if (lokasyon.hasAltLokasyon) {
                    mCurrentLokasyon = lokasyon
                    depth++
                    mAdapter.setItems(lokasyon.altLokasyonlar)
                } else {
                    if (mOnSelectedListener != null)
                        mOnSelectedListener!!.onSelected(
                            selectingStrId,
                            lokasyon
                        )
                    mAdapter.addSelectedItem(view.tag)
                    // After a leaf is picked, sheet mode toggles the sheet and dialog mode
                    // dismisses the dialog, which fires onDismiss.
                    if (mType == WITH_BEHAVIOR)
                        toggleBottomSheet()
                    else
                        hide()
                }
            }
        }
    }

    /**
     * In sheet mode any state other than collapsed counts as shown, including dragging or
     * settling.
     */
    val isShown: Boolean
        public get() {
            if (mType == WITHOUT_BEHAVIOR) {
                if (bottomSheet != null && bottomSheet!!.isShowing) return true
            }
            if (mType == WITH_BEHAVIOR) {
                if (sheetBehavior?.state != BottomSheetBehavior.STATE_COLLAPSED)
                    return true
            }
            return false
        }

    fun setOnCloseListener(onCloseListener: OnCloseListener?) {
        mOnCloseListener = onCloseListener
    }

    fun setOnSelectedListener(onSelectedListener: OnSelectedListener?) {
        mOnSelectedListener = onSelectedListener
    }

    override fun onDismiss(dialog: DialogInterface) {
        if (mOnCloseListener != null)
            // removed is true when the adapter holds no selection after the dialog closes.
            mOnCloseListener!!.onClose(selectingStrId, mAdapter.getSelectedItems().size == 0)
        // Reuses onCancel so that a plain dismiss also hides the keyboard.
        onCancel(dialog)
    }

    override fun onCancel(dialog: DialogInterface) {
        // Errors from hiding the keyboard are swallowed, so closing the dialog goes on.
        try {
            Util.hideKeyboard(mContext)
        } catch (ignored: Exception) {
        }
    }

    fun setOnClickListener(onClickListener: View.OnClickListener?) {
        mOnClickListener = onClickListener


    }

    /**
     * Does nothing in dialog mode. Every state other than expanded is expanded, and the title's
     * selected state follows.
     */
    fun toggleBottomSheet() {
        if (mType != WITH_BEHAVIOR) return
        when (sheetBehavior!!.state) {
            BottomSheetBehavior.STATE_EXPANDED -> {
                sheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
                title.isSelected = false
            }
            else -> {
                sheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
                title.isSelected = true
            }
        }
    }

    /**
     * Back-press handler that returns true when it used the press. Trace: R→P→C opened gives depth
     * 3 and C's children. Back shows P's children, sets P current and depth 2. Back again shows
     * R's children and depth 1. Back again shows the roots and sets depth 0. After that, the sheet
     * is closed.
     */
    public fun canGoBack(): Boolean {
        if (mCurrentLokasyon != null) {
            if (mCurrentLokasyon!!.hasUstLokasyon) {
                mAdapter.setItems(
                    items!!.filter { it.lok_ana_lokasyon_id == mCurrentLokasyon!!.lok_ana_lokasyon_id }
                        .toMutableList()
                )
                // first throws if no item has the parent's id, so every parent id must exist in
                // items.
                mCurrentLokasyon =
                    items!!.first { it.tb_lokasyon_id == mCurrentLokasyon!!.lok_ana_lokasyon_id }
                // The parent's children are shown now, so at least one level is left to unwind,
                // also when a search result deep in the tree was opened at depth 1.
                if (depth > 1) depth--
                return true
            } else if (depth >= 1) {
                // A root's children are shown. A search result opened while deeper can leave
                // depth above 1, so the root level sets it back to 0.
                mAdapter.setItems(
                    items!!.filter { !it.hasUstLokasyon }
                )
                depth = 0
                return true
            }
        }
        // Once no level is left to unwind, the visible dialog is hidden.
        if (mType == WITHOUT_BEHAVIOR) {

            if (isShown) {
                hide()
                return true
            }
        }
        if (mType == WITH_BEHAVIOR) {
            // An expanded sheet is collapsed; a collapsed one lets the caller handle back.
            if (sheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
                toggleBottomSheet()
                return true
            }
        }
        return false
    }

    companion object {
        var WITHOUT_BEHAVIOR = 0
        var WITH_BEHAVIOR = 1
    }

    /**
     * Dialog mode inflates its own layout. Sheet mode looks up R.id.sheetLaoyut in the activity,
     * so the activity's content view must already be set.
     */
    init {

        if (mType == WITHOUT_BEHAVIOR)
            mView = context.layoutInflater.inflate(R.layout.search_dialog, null, false)
        else
            mView = context.findViewById(R.id.sheetLaoyut)
        mContext = context
        btnOk = mView!!.findViewById(R.id.btn_ok)
        title = mView!!.findViewById(R.id.textSearchTitle)
        title.isSelected = false
        title.setOnClickListener(this)
        mSearchView = mView!!.findViewById(R.id.search_view)
        mRecyclerView = mView!!.findViewById(R.id.search_recycler)
        mRecyclerView.layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
        mOnClickListener = onClickListener
        mAdapter = SearchDialogAdapter(mContext, this)
        mRecyclerView.adapter = mAdapter
        mSearchView.addTextChangedListener(this)
        mView!!.setOnClickListener(this)
        btnOk.setOnClickListener(this)
        scrollingView = mView!!.findViewById(R.id.scrolling_view)
        height = mContext.resources.displayMetrics.heightPixels.toFloat()
        scale = mContext.resources.displayMetrics.density
        if (mType == WITHOUT_BEHAVIOR) {
            bottomSheet =
                BottomSheetDialog(mContext)
            bottomSheet!!.setContentView(mView!!)
            bottomSheet!!.setOnDismissListener(this)
            bottomSheet!!.setOnCancelListener(this)
        } else {
            sheetBehavior =
                BottomSheetBehavior.from(mView!!)
            // The sheet starts collapsed; its peek height is set later, once the title has been
            // laid out.
            sheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
            // The title's height is known once it is laid out, which may be after construction;
            // the collapsed sheet shows the title.
            mView!!.findViewById<View>(R.id.search_title).doOnLayout { sheetBehavior!!.peekHeight = it.height }
            // The sheet cannot be swiped away, so collapsed is its closed state, as hide and
            // isShown assume.
            sheetBehavior!!.isHideable = false
            sheetBehavior!!.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(
                    bottomSheet: View,
                    newState: Int
                ) {
                    // Keeps the title's selected state in step with drags as well as toggles.
                    title.isSelected = newState == BottomSheetBehavior.STATE_EXPANDED
                }

                override fun onSlide(
                    bottomSheet: View,
                    slideOffset: Float
                ) {
                }
            })
        }
    }
}
