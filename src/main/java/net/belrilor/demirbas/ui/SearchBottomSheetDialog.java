/*
 * Shows a searchable pick-list either as a modal bottom-sheet dialog built from its own layout or
 * as a sheet already placed in the activity layout and driven by a BottomSheetBehavior. The
 * constructor wires the title, OK button, search field and recycler to this object, which acts as
 * their click listener and text watcher. show fills the adapter with the items and any preselected
 * values, and typing filters the list. A row click either adds to the selection in multiple mode,
 * or reports one choice and closes or collapses the sheet. Listeners get back the selecting id set
 * through setTitle(int) or setSelectingStrId.
 */
package net.belrilor.demirbas.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.qualeno.mylib.Util;
import com.qualeno.mylib.customListeners.Searchable;
import com.qualeno.mylib.customListeners.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.List;

import net.belrilor.demirbas.R;
import net.belrilor.demirbas.adapter.SearchDialogAdapter;

public class SearchBottomSheetDialog extends SimpleTextWatcher implements View.OnClickListener,
        DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {
    /**
     * The constructor treats any type other than WITHOUT_BEHAVIOR as WITH_BEHAVIOR: the sheet is
     * then only expanded or collapsed, never dismissed.
     */
    public static int WITHOUT_BEHAVIOR = 0;
    public static int WITH_BEHAVIOR = 1;

    private boolean isModeMultiple = false;

    private BottomSheetDialog bottomSheet;
    private Activity mContext;
    private View mView;
    private ImageButton btnOk;
    private TextView title;
    private EditText mSearchView;
    private RecyclerView mRecyclerView;
    private SearchDialogAdapter mAdapter;
    private List items;
    /**
     * Preselected items handed to the adapter on the next show; null means none. The live
     * selection is read from the adapter, not from here.
     */
    private List selecteds;
    /**
     * String resource id passed back to both listeners, so one shared callback can tell which
     * field was being chosen.
     */
    private int selecting;
    private OnSelectedListener mOnSelectedListener;
    private View.OnClickListener mOnClickListener; // for adapter item clicks
    private OnCloseListener mOnCloseListener; // for close dialog

    private int mType;

    private BottomSheetBehavior sheetBehavior;
    private View scrollingView;
    private float scale;
    private float height;
    private final int duration = 200;
    private boolean isAnimating;

    public SearchBottomSheetDialog(Activity context, View.OnClickListener listener, int type) {
        mType = type;

        // The inflated view has no parent until it becomes the dialog's content; the other mode
        // looks the sheet up in the activity, so its layout must contain it.
        if (mType == WITHOUT_BEHAVIOR)
            mView = context.getLayoutInflater().inflate(R.layout.search_dialog, null, false);
        else
            mView = context.findViewById(R.id.sheetLaoyut);

        mContext = context;

        btnOk = this.mView.findViewById(R.id.btn_ok);
        title = this.mView.findViewById(R.id.textSearchTitle);
        title.setSelected(false);
        title.setOnClickListener(this);
        mSearchView = this.mView.findViewById(R.id.search_view);
        mRecyclerView = this.mView.findViewById(R.id.search_recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

        mOnClickListener = listener;
        // The adapter reports row and selected-chip clicks to this object, so they arrive in
        // onClick below.
        mAdapter = new SearchDialogAdapter(mContext, this);
        mRecyclerView.setAdapter(mAdapter);
        mSearchView.addTextChangedListener(this);
        mView.setOnClickListener(this);
        btnOk.setOnClickListener(this);

        scrollingView = mView.findViewById(R.id.scrolling_view);
        height = mContext.getResources().getDisplayMetrics().heightPixels;
        scale = context.getResources().getDisplayMetrics().density;

        if (mType == WITHOUT_BEHAVIOR) {
            bottomSheet = new BottomSheetDialog(mContext);
            bottomSheet.setContentView(mView);
            bottomSheet.setOnDismissListener(this);
            bottomSheet.setOnCancelListener(this);
        } else {
            // BottomSheetBehavior.from throws IllegalArgumentException unless the view's layout
            // params carry a BottomSheetBehavior.
            sheetBehavior = BottomSheetBehavior.from(mView);
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            // The title's height is known once it is laid out, which may be after construction;
            // the collapsed sheet shows the title.
            sheetBehavior.setPeekHeight(mView.findViewById(R.id.search_title).getMeasuredHeight());
            mView.findViewById(R.id.search_title).addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
                    sheetBehavior.setPeekHeight(v.getHeight()));
            sheetBehavior.setHideable(false);
            sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View view, int i) {
                    // Runs on user drags too, so the title's selected state follows the sheet even
                    // when toggleBottomSheet is not called.
                    title.setSelected(i == BottomSheetBehavior.STATE_EXPANDED);
                }

                @Override
                public void onSlide(View view, float v) {
                }
            });
        }
    }

    /**
     * A single value is wrapped in a one-element list; null clears the previous preselection so it
     * does not carry over to this show.
     */
    public void show(List items, Object selected) {
        if (selected != null) {
            List selecteds = new ArrayList<>();
            selecteds.add(selected);
            this.selecteds = selecteds;
        } else
            selecteds = null;

        show(items);
    }

    public void show(List items, List selected) {
        selecteds = selected;
        show(items);
    }

    public void setModeMultiple(boolean multiple) {
        isModeMultiple = multiple;
        mAdapter.setModeMultiple(multiple);
    }

    public void setTitle(String txt) {
        mAdapter.setTitle(txt);
    }

    public void setTitle(int id) {
        mAdapter.setTitle(mContext.getString(id));
        setSelectingStrId(id);
    }

    public void show(List items) {
        // Returns early when already showing, so a second call keeps the items and selection from
        // the first.
        if (bottomSheet.isShowing())
            return;

        this.items = items;
        mAdapter.setItems(items);
        mAdapter.setSelectedItems(selecteds);
        mSearchView.addTextChangedListener(this);
        bottomSheet.show();
    }

    /**
     * Replaces the full list without reapplying the current search text; the next edit filters the
     * new list.
     */
    public void setItems(List items) {
        this.items = items;
        mAdapter.setItems(items);
        mAdapter.notifyDataSetChanged();
    }

    public void hide() {
        // Clearing the text fires afterTextChanged with an empty string, which restores the full
        // string list before closing.
        if (mSearchView.isFocused()) {
            mSearchView.setText("");
            Util.hideKeyboard(mContext, mSearchView);
        }

        // WITH_BEHAVIOR has no dialog to dismiss, so its sheet is collapsed instead.
        if (mType == WITH_BEHAVIOR) sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        else bottomSheet.dismiss();
    }

    public List getSelecteds() {
        return mAdapter.getSelectedItems();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (items == null)
            return;

        // The filter rebuilds from the full list on each edit. Searchable items decide matching
        // themselves, and strings match case-insensitively by substring, so "ank" keeps "Ankara".
        // Empty text keeps every string, while items of any other type are dropped by every filter
        // pass.
        List items = new ArrayList<>();

        for (Object item : this.items) {
            if (item instanceof Searchable && ((Searchable) item).contains(editable.toString())) {
                items.add(item);
            } else if (item instanceof String && ((String) item).toLowerCase().contains(editable.toString().toLowerCase())) {
                items.add(item);
            }

        }

        mAdapter.setItems(items);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                hide();
                break;
            // The tag is the item to deselect; returning keeps the sheet open.
            case R.id.search_select_item:
                mAdapter.removeSelected(v.getTag());
                return;
            case R.id.textSearchTitle:
                toggleBottomSheet();
                break;
            case R.id.text_view:
                // Multiple mode only adds the tapped item and leaves the sheet open.
                if (isModeMultiple) {
                    mAdapter.addSelectedItem(v.getTag());
                    return;
                }

                // An external click listener takes precedence over OnSelectedListener, and the
                // selected listener is skipped when the row has no tag.
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                } else if (mOnSelectedListener != null && v.getTag() != null)
                    mOnSelectedListener.onSelected(selecting, v.getTag());

                // The choice is still recorded in the adapter before the sheet collapses or
                // closes.
                mAdapter.addSelectedItem(v.getTag());

                if (mType == WITH_BEHAVIOR)
                    toggleBottomSheet();
                else
                    hide();
                break;
        }
    }

    public boolean isShown() {
        return bottomSheet.isShowing();
    }

    public void setSelectingStrId(int id) {
        selecting = id;
    }

    public int getSelectingStrId() {
        return selecting;
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        mOnCloseListener = onCloseListener;
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        mOnSelectedListener = onSelectedListener;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // clear is true when the adapter holds no selected items.
        if (mOnCloseListener != null)
            mOnCloseListener.onClose(selecting, mAdapter.getSelectedItems().size() == 0);

        // Dialog.cancel leads to a dismiss as well, so the keyboard is hidden on either path.
        onCancel(dialogInterface);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Any exception from hiding the keyboard is swallowed so closing the dialog is not
        // interrupted.
        try {
            Util.hideKeyboard(mContext);
        } catch (Exception ex) {
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * Any state other than expanded, such as collapsed, dragging or settling, is expanded on the
     * next call.
     */
    public void toggleBottomSheet() {
        if (mType != WITH_BEHAVIOR) return;
        if (sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            title.setSelected(true);
        } else {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            title.setSelected(false);
        }

    }

    /**
     * For back-press handling: true means the press was used to close the dialog or collapse an
     * expanded sheet; false leaves it to the caller.
     */
    public boolean canGoBack() {
        if (mType == WITHOUT_BEHAVIOR && this.isShown()) {
            hide();
            return true;
        }

        if (mType == WITH_BEHAVIOR && sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            toggleBottomSheet();
            return true;
        }

        return false;
    }

    /**
     * Receives the selecting id and the tag of the tapped row in single mode.
     */
    public interface OnSelectedListener {
        void onSelected(int selecting, Object object);
    }

    /**
     * Receives the selecting id and whether the selection was empty when the dialog closed.
     */
    public interface OnCloseListener {
        void onClose(int selecting, boolean clear);
    }
}
