/*
 * Fills a list of plan choices, showing each TextValue with a radio button and a free or premium
 * badge. The adapter keeps a single selected position. Tapping a row's radio button selects that
 * row, tells the registered listener, and redraws the list so that only that button stays checked.
 * The badge is hidden once the stored purchase flag is set; until then the first five rows read
 * free and the rest read premium. The list's final entry is laid out but set to gone.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.model.TextValue;
import com.lorreto.vblocker.util.PreferenceStore;

import java.util.ArrayList;

public class PlanListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<TextValue> items;
    /**
     * Defaults to 0, so the first row shows as checked until setSelectedPosition or a tap changes
     * it.
     */
    private int selectedPosition;
    private PlanSelectListener listener;

    public PlanListAdapter(Context context) {
        this.context = context;
        // The inflater comes from the application context rather than the passed context.
        inflater = (LayoutInflater) context.getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(ArrayList<TextValue> list) {
        items = list;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View retView = view;
        final TextValue item = getItemAt(position);
        if (retView == null) {
            retView = inflater.inflate(R.layout.listitem_layout, null);
            PlanViewHolder viewHolder = new PlanViewHolder();
            viewHolder.badgeView = (TextView) retView.findViewById(R.id.free_premium_textview);
            viewHolder.titleView = (TextView) retView.findViewById(R.id.title);
            viewHolder.radioButton = (RadioButton) retView.findViewById(R.id.bg_radiobutton);
            retView.setTag(viewHolder);
            // A newly inflated view for the last position is hidden at once.
            if (items != null && position == items.size() - 1) {
                retView.setVisibility(View.GONE);
            }
        }

        PlanViewHolder holder = (PlanViewHolder) retView.getTag();

        if (holder != null && item != null) {
            // the last entry is kept hidden
            if (items != null && position == items.size() - 1) {
                // Visibility is set in both directions because a recycled view that was hidden for
                // the last row may come back for another position.
                retView.setVisibility(View.GONE);
            } else {
                retView.setVisibility(View.VISIBLE);
            }

            if (PreferenceStore.isPremium1Purchased(context)) {
                holder.badgeView.setVisibility(View.INVISIBLE);
            } else {
                // Position 3 gets the free badge and position 5 gets the premium badge, both in
                // their own text colours.
                if (position < 5) {
                    holder.badgeView.setText(context.getString(R.string.free));
                    holder.badgeView.setTextColor(context.getResources().getColor(R.color.free_color));
                } else {
                    holder.badgeView.setText(context.getString(R.string.premium));
                    holder.badgeView.setTextColor(context.getResources()
                            .getColor(R.color.premium_color));

                }
            }

            holder.titleView.setText(item.getText());
            if (selectedPosition == position) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }

            // The click listener is replaced on every bind, so the captured position and item
            // always belong to the row's current content and not to an earlier use of the recycled
            // view.
            holder.radioButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    setSelectedPosition(position);
                    if (listener != null) {
                        listener.onItemSelected(position, item);
                    }

                    // Redrawing re-runs getView for the visible rows, which unchecks the
                    // previously selected button.
                    notifyDataSetChanged();

                }
            });

        }

        return retView;

    }

    @Override
    public int getCount() {
        return (items != null) ? items.size() : 0;
    }

    public TextValue getItemAt(int position) {
        // Returns null when no list has been set; an index outside the list throws from ArrayList.
        return (items != null) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setListener(PlanSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    /**
     * After this, getCount reports 0 and getItemAt returns null.
     */
    public void clear() {
        items = null;
        inflater = null;
        context = null;
    }

    public interface PlanSelectListener {
        public void onItemSelected(int position, TextValue value);
    }

    static class PlanViewHolder {
        TextView badgeView;
        TextView titleView;
        RadioButton radioButton;
    }

}
