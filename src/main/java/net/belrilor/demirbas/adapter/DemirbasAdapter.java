/*
 * Shows Demirbas records in a RecyclerView, or one centered message row once a list has been
 * supplied and turns out empty. Records come in through setItems, which adopts the caller's list,
 * or addItems, which appends only records not already held; updateItem replaces one record in
 * place. Each record row fills its text views from the record and tags the row view with it.
 * Clicks go to the hosting activity and long clicks to the listener passed in.
 */
package net.belrilor.demirbas.adapter;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.belrilor.demirbas.R;
import net.belrilor.demirbas.model.Demirbas;

public class DemirbasAdapter extends MyRecyclerAdapter<RecyclerView.ViewHolder> {
    private List<Demirbas> makineler;
    private View.OnClickListener mOnClickListener;
    private View.OnLongClickListener onLongClickListener;
    /**
     * Stays false until setItems or addItems is first called, so an empty list before any load
     * shows no rows rather than the placeholder message.
     */
    private boolean firstSetted = false;

    public DemirbasAdapter(Activity context, View.OnLongClickListener onLongClickListener) {
        super(context);
        // The activity must implement View.OnClickListener, or this cast throws
        // ClassCastException.
        this.mOnClickListener = (View.OnClickListener) context;
        makineler = new ArrayList<>();
        this.onLongClickListener = onLongClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Type 1 is a record row and type 0 the placeholder text, matching getItemViewType.
        switch (viewType) {
            case 1:
                view = getLayoutInflater().inflate(R.layout.makine_list_item, parent, false);
                return new DemirbasAdapter.Vh(view);

            case 0:
            default:
                view = new TextView(getContext());
                return new VhNoItem(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof Vh) {
            ((Vh) holder).onBind(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any non-empty list makes every position a record row, so type 0 only appears for the
        // single placeholder position.
        if (makineler == null || makineler.size() == 0)
            return 0;

        return 1;
    }

    @Override
    public int getItemCount() {
        // Example: before any load with no records the count is 0, after a load with no records it
        // is 1 (the placeholder), and with 5 records it is 5.
        if (makineler.size() == 0 && firstSetted)
            return 1;
        else
            return makineler.size();
    }

    /**
     * Sends no change notification, so the shown rows stay until the caller notifies or sets new
     * items.
     */
    public void clearItems(){
        makineler.clear();
    }

    public List<Demirbas> getItems(){
        return makineler;
    }

    public void addItems(List<Demirbas> makinelerNew){
        firstSetted = true;
        // Incoming records equal to one already held are removed from the passed list itself, so
        // the caller's list changes and must support remove.
        Iterator<Demirbas> iterator = makinelerNew.iterator();
        while (iterator.hasNext()){
            Demirbas demir = iterator.next();
            for (Demirbas demirbas : makineler) {
                if (demirbas.equals(demir)) {
                    iterator.remove();
                    break;
                }
            }
        }
        if (makinelerNew.size() > 0){
            int itemCount = makineler.size();
            makineler.addAll(makinelerNew);
            // On an empty list the placeholder row may be showing; a full change replaces it.
            if (itemCount == 0) notifyDataSetChanged();
            else notifyItemRangeInserted(itemCount, makinelerNew.size());
        }
    }

    /**
     * Finds the stored record by equals and puts the passed instance at the same index, so the row
     * shows the new object's fields; a record not found is ignored.
     */
    public void updateItem(Demirbas demirbas){
        if (makineler.contains(demirbas)){
            int index = makineler.indexOf(demirbas);
            makineler.remove(index);
            makineler.add(index, demirbas);
            notifyItemChanged(index);
        }
    }

    public void setItems(List<Demirbas> makineler) {
        firstSetted = true;
        // The caller's list becomes the backing list, so later clearItems and addItems calls act
        // on that same object.
        this.makineler = makineler;
        notifyDataSetChanged();
    }

    class VhNoItem extends RecyclerView.ViewHolder {
        public VhNoItem(View itemView) {
            super(itemView);
            TextView textView = (TextView) itemView;
            textView.setText(R.string.no_dmb_noti);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            textView.setGravity(Gravity.CENTER);
            // Uses one eighth of getSw() from the inherited screen helper as padding on all four
            // sides.
            int padding = (int) (getScreen().getSw() / 8f);
            textView.setPadding(padding, padding, padding, padding);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            textView.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
            textView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.black_italic));
        }
    }

    class Vh extends RecyclerView.ViewHolder {
        private TextView textTanim, textLokasyon, textMarka, textPlaka, textDurum, textTur;

        public Vh(View itemView) {
            super(itemView);
            itemView.setOnClickListener(mOnClickListener);
            itemView.setOnLongClickListener(onLongClickListener);
            textTanim = (TextView) gc(R.id.text_makine_tanim);
            textLokasyon = (TextView) gc(R.id.text_makine_lokasyon);
            textTur = (TextView) gc(R.id.text_makine_tur);
            textMarka = (TextView) gc(R.id.text_makine_marka);
            textDurum = (TextView) gc(R.id.text_makine_durum);
            textPlaka = (TextView) gc(R.id.text_makine_plaka);
        }

        void onBind(int position) {
            Demirbas demirbas = makineler.get(position);
            // The tag lets the click listeners find which record was touched.
            itemView.setTag(demirbas);
            textTanim.setText(demirbas.toString());
            textLokasyon.setText(demirbas.getTam_lokasyon());
            textTur.setText(demirbas.getTip());
            textMarka.setText(demirbas.getMarkaModel());
            textDurum.setText(demirbas.getDurum());
            textPlaka.setText(demirbas.getPlaka());
            // The plate line is shown only for a non-null, non-empty plate.
            if (demirbas.getPlaka() != null && !demirbas.getPlaka().isEmpty()){
                textPlaka.setVisibility(View.VISIBLE);
            }else {
                textPlaka.setVisibility(View.GONE);
            }
            ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams)itemView.getLayoutParams());
            // The first row gets a top margin of getScale() times 10 and every other row gets 0,
            // so a recycled view that was once first loses the margin.
            params.topMargin = position == 0 ? (int)(getScreen().getScale() * 10f) : 0;
        }

        View gc(int id) {
            return itemView.findViewById(id);
        }
    }

}
