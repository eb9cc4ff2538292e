/*
 * Shows SpamItem entries as either a regular row or a native ad row built by AdViewHelper, chosen
 * by each item's type. A regular row has a name, a number and a remove button. Two lists are held:
 * the full list passed to setItems and the list currently on screen. The Filter replaces the
 * on-screen list with the entries whose title or number contains the query, ignoring case. A
 * remove tap is only passed on to the registered listener; the adapter does not drop the item
 * itself.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.AdViewHelper;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.DebugLog;

import java.util.ArrayList;

public class SpamListAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The list on screen, which is either the full list or a subset produced by the filter.
     */
    private ArrayList<SpamItem> items;
    /**
     * Holds the same list reference that setItems received. Every filter pass starts from it, so a
     * narrower query followed by a wider one still finds the earlier matches.
     */
    private ArrayList<SpamItem> unfilteredItems;
    private SpamListRemoveListener removeListener;
    private Filter filter;

    public SpamListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(ArrayList<SpamItem> list) {
        items = list;
        unfilteredItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // With two view types, ListView recycles ad rows and regular rows separately, so
        // getItemViewType has to return only 0 or 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks a native ad row, anything else is a regular entry
        int type = 0;
        SpamItem data = getItemAt(position);
        // Item types other than 0 and 1 fall through with type 0 and are drawn as regular rows.
        switch (data.getItemType()) {
            case 0:
                type = 0;
                break;

            case 1:
                type = 1;
                break;
        }

        return type;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View retView = null;
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                retView = bindItemView(position, view, parent);
                break;

            case 1:
                // Ad rows are built entirely by AdViewHelper, which also receives the recycled
                // view.
                retView = AdViewHelper.getNativeAdView(context, position, view, parent,
                        "ca-app-pub-0000000000000000/0000000000");
                break;
        }

        return retView;

    }

    public View bindItemView(final int position, View view, ViewGroup parent) {
        View retView = view;
        if (retView == null) {
            retView = inflater.inflate(R.layout.spam_list_item_layout, null);
            SpamListViewHolder viewHolder = new SpamListViewHolder();
            viewHolder.removeButton = (ImageView) retView.findViewById(R.id.remove_imageview);
            viewHolder.nameView = (TextView) retView.findViewById(R.id.name_textview);
            viewHolder.numberView = (TextView) retView.findViewById(R.id.number_textview);
            viewHolder.countView = (TextView) retView.findViewById(R.id.count_notifications);
            retView.setTag(viewHolder);
        }

        SpamListViewHolder holder = (SpamListViewHolder) retView.getTag();
        final SpamItem item = getItemAt(position);

        if (holder != null && item != null) {
            holder.nameView.setText(item.getSpamTitle());
            holder.numberView.setText(item.getSpamNumber());
            // The captured position indexes the list on screen. After filtering, that index can
            // differ from the item's index in the full list, so listeners should rely on the item.
            holder.removeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // setRemoveListener must be called before any remove button can be tapped.
                    removeListener.onRemove(position, item);
                }
            });
        }

        return retView;

    }

    @Override
    public int getCount() {
        return (items != null) ? items.size() : 0;
    }

    public SpamItem getItemAt(int position) {
        return (items != null) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setRemoveListener(SpamListRemoveListener listener) {
        removeListener = listener;
    }

    public interface SpamListRemoveListener {
        public void onRemove(int position, SpamItem item);
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    static class SpamListViewHolder {
        ImageView removeButton;
        TextView nameView;
        TextView numberView;
        TextView countView;
    }

    @Override
    public Filter getFilter() {
        // The filter is created lazily once and then reused for every query.
        if (filter == null) {
            filter = new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // When the full list is missing or empty, performFiltering leaves values null,
                    // so items becomes null and getCount reports 0.
                    items = (ArrayList<SpamItem>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // The query, the title and the number are all lowercased, so matching ignores
                    // case. An empty query is contained in every non-empty string, so it brings
                    // back every item that has a title or a number.
                    String query = constraint.toString().toLowerCase();
                    FilterResults result = new FilterResults();
                    // performFiltering runs off the UI thread, so the field is read once into a
                    // local variable and used from there.
                    ArrayList<SpamItem> localUnfilteredItems = unfilteredItems;
                    if (localUnfilteredItems != null && localUnfilteredItems.size() > 0) {
                        final int count = localUnfilteredItems.size();
                        final ArrayList<SpamItem> newValues = new ArrayList<SpamItem>(count);
                        for (int i = 0; i < count; i++) {
                            SpamItem item = localUnfilteredItems.get(i);
                            String label = item.getSpamTitle();
                            String number = item.getSpamNumber();
                            try {
                                // The title is tested first, and the else-if makes sure an item
                                // matching on both title and number is added only once.
                                if (!TextUtils.isEmpty(label) && label.toLowerCase().contains(query)) {
                                    newValues.add(localUnfilteredItems.get(i));
                                } else if (!TextUtils.isEmpty(number)
                                        && number.toLowerCase().contains(query)) {
                                    newValues.add(localUnfilteredItems.get(i));
                                }
                            } catch (Exception e) {
                                // An item that throws during matching is logged and skipped, and
                                // the loop goes on to the next item.
                                DebugLog.log("SpamList number Search ERR->" + e.getMessage());

                            }
                        }

                        result.values = newValues;
                        result.count = newValues.size();
                    }

                    return result;
                }
            };
        }

        return filter;
    }
}
