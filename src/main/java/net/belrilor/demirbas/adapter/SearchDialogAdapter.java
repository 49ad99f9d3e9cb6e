/*
 * Backs a search dialog list that shows, in order, a heading for the current selection, the
 * selected objects, a second heading from setTitle, and then the candidate items. getItemViewType
 * and getItem share one position scheme offset by the two heading rows. Every holder binds through
 * getItem, shows the object's toString and tags the row view with the object. Selection is kept in
 * its own list; in single mode adding an item replaces the earlier selection. The click listener
 * given at construction goes on every row.
 */
package net.belrilor.demirbas.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.belrilor.demirbas.R;

public class SearchDialogAdapter extends MyRecyclerAdapter<RecyclerView.ViewHolder> {
    /**
     * Only distinctness matters; these values are compared in getItemViewType, getItem and the
     * holders.
     */
    private static final int TITLE_ONE = 0, TITLE_TWO = 1, SELECTED_ITEM = 3, DEFAULT_ITEM = 4;

    private List selectedItems, items;
    private View.OnClickListener mOnClickListener;
    private String title;
    private boolean isModeMultiple;

    public SearchDialogAdapter(Context context, View.OnClickListener onClickListener) {
        super(context);
        items = new ArrayList();
        selectedItems = new ArrayList();
        title = "";
        isModeMultiple = false;
        this.mOnClickListener = onClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = getLayoutInflater();
        int layout = R.layout.simple_spinner_item;
        if (viewType == TITLE_ONE || viewType == TITLE_TWO) {
            layout = R.layout.search_title_item;
            return new Vh(inflater.inflate(layout, parent, false));
        } else if (viewType == SELECTED_ITEM) {
            layout = R.layout.search_select_item;
            return new VhSelected(inflater.inflate(layout, parent, false));
        }
        return new Vh(inflater.inflate(layout, parent,false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Heading and candidate rows both use Vh, so any other holder here is a VhSelected.
        if (holder instanceof Vh)
            ((Vh) holder).onBind(position);
        else
            ((VhSelected) holder).onBind(position);
    }

    @Override
    public int getItemCount() {
        // Both heading rows are always counted, so an adapter with no items has 2 rows.
        return 2 + selectedItems.size() + items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 2 selected and 3 items: position 0 is TITLE_ONE, 1 and 2 are SELECTED_ITEM,
        // 3 is TITLE_TWO, and 4 to 6 are DEFAULT_ITEM, for 7 rows.
        if (position == 0)
            return TITLE_ONE;
        else if (position > 0 && position < selectedItems.size() + 1)
            return SELECTED_ITEM;
        else if (position == selectedItems.size() + 1)
            return TITLE_TWO;
        else
            return DEFAULT_ITEM;
    }

    public Object getItem(int position) {
        switch (getItemViewType(position)) {
            case TITLE_ONE:
                // The heading wording follows the mode flag as it is when the row binds.
                return getContext().getString(isModeMultiple ? R.string.selected_items : R.string.selected_item);
            case TITLE_TWO:
                return title;
            case SELECTED_ITEM:
                return selectedItems.get(position - 1);
            case DEFAULT_ITEM:
            default:
                // Subtracts both headings and the selected block; with 2 selected, position 5 maps
                // to items index 1.
                return items.get(position - 2 - selectedItems.size());
        }
    }

    public void clearItems(){
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * No notification is sent, so the heading shows the new text only when its row is bound again.
     */
    public void setTitle(String title){
        this.title = title;
    }

    public boolean isItemInSelecteds(Object item){
        return -1 < selectedItems.indexOf(item);
    }

    public void removeSelected(Object item) {
        try {
            int index = selectedItems.indexOf(item);
            if (-1 < index) {
                selectedItems.remove(index);
                // The adapter position is one past the list index because the first heading row
                // sits before the selected block.
                notifyItemRemoved(index + 1);
            }
        } catch (Exception e) {
        }
    }

    public void setItems(List items){
        if (!this.items.isEmpty()) this.items.clear();
        // References are copied into the adapter's own list, so later structural changes to the
        // passed list do not affect it.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setSelectedItems(List _items){
        if (!selectedItems.isEmpty()) selectedItems.clear();
        if (_items != null)
            selectedItems.addAll(_items);
        notifyDataSetChanged();
    }

    public void addSelectedItem(Object item){
        // In single mode the earlier selection is dropped first, so at most one item stays
        // selected.
        if(!isModeMultiple && !selectedItems.isEmpty()){
            selectedItems.clear();
            notifyDataSetChanged();
        }
        // An item already selected, by equals, is not added twice.
        if(!isItemInSelecteds(item)) {
            selectedItems.add(item);
            // the new selected item sits right after the first title row
            notifyItemInserted(selectedItems.size());
        }
    }

    public void setModeMultiple(boolean isModeMultiple){
        this.isModeMultiple = isModeMultiple;
    }

    public List getSelectedItems() {
        return selectedItems;
    }

    class VhSelected extends RecyclerView.ViewHolder {
        private TextView textTanim;

        public VhSelected(View itemView) {
            super(itemView);
            itemView.setOnClickListener(mOnClickListener);
            textTanim = (TextView) gc(R.id.search_select_item);
        }

        void onBind(int position) {
            Object obj = getItem(position);
            this.itemView.setTag(obj);
            textTanim.setText(obj.toString());
            Drawable[] drawables = textTanim.getCompoundDrawables();
            // Index 0 is the left drawable, tinted green, and index 2 the right one, tinted red;
            // each is set back with its intrinsic bounds.
            if (drawables[0] != null) {
                // mutate gives this view its own drawable state, so the tint does not reach other
                // views using the same drawable resource.
                drawables[0] = drawables[0].mutate();
                drawables[0].setColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.SRC_ATOP);
                textTanim.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
            }
            if (drawables[2] != null) {
                drawables[2] = drawables[2].mutate();
                drawables[2].setColorFilter(ContextCompat.getColor(getContext(), R.color.red1), PorterDuff.Mode.SRC_ATOP);
                textTanim.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
            }
        }

        View gc(int id) {
            return itemView.findViewById(id);
        }
    }

    class Vh extends RecyclerView.ViewHolder {
        private TextView textTanim;

        public Vh(View itemView) {
            super(itemView);
            itemView.setOnClickListener(mOnClickListener);
            textTanim = (TextView) gc(R.id.text_view);
        }

        void onBind(int position) {
            Object item = getItem(position);
            itemView.setTag(item);
            textTanim.setText(item.toString());
            int type = getItemViewType();
            // Heading rows leave the inner text view without a click listener, while item rows
            // attach the shared listener to it as well as to the row.
            if (type == TITLE_ONE || type == TITLE_TWO) {
                textTanim.setOnClickListener(null);
            } else {
                textTanim.setOnClickListener(mOnClickListener);
            }
        }

        View gc(int id) {
            return itemView.findViewById(id);
        }
    }
}
