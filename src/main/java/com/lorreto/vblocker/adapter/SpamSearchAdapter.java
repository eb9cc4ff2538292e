/*
 * Shows search results stored as AttachmentInfo entries, mixing regular rows with native ad rows
 * according to each item's type. Regular rows give AttachmentInfo fields their own meanings. The
 * path is the source label, shown as a badge and used by the filter. The duration is a count, the
 * thumbnail a country code, the label a comma-separated category list, the size a report count,
 * the mimeType the phone number and the name the display name. A row shows a letter avatar by
 * default and switches to a contact photo when ListTaskQueue or Picasso finds one. The filter
 * keeps the rows whose source label equals the query, or every labelled row when the query is the
 * all-calls string.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.AdViewHelper;
import com.lorreto.vblocker.lib.FlowLayout;
import com.lorreto.vblocker.lib.RoundedImageView;
import com.lorreto.vblocker.lib.RoundedLetterView;
import com.lorreto.vblocker.model.AttachmentInfo;
import com.lorreto.vblocker.tasks.ListTaskQueue;
import com.lorreto.vblocker.regex.CountryMap;
import com.lorreto.vblocker.util.FontLoader;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

public class SpamSearchAdapter extends BaseAdapter implements Filterable {

    private SpamSearchItemClickListener itemClickListener;
    private Context context;
    private ArrayList<AttachmentInfo> items;
    private ArrayList<AttachmentInfo> unfilteredItems;
    private LayoutInflater inflater;
    private Filter filter;
    private boolean searchActive = false;
    /**
     * The typeface is static and shared by all instances, and each constructor reloads it and
     * overwrites the shared value.
     */
    private static Typeface typeface;

    public SpamSearchAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        typeface = FontLoader.loadFontAsset(context, "description.ttf");

    }

    public void setItems(ArrayList<AttachmentInfo> list) {
        items = list;
        unfilteredItems = items;

        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Ad rows and regular rows are recycled separately, so getItemViewType has to return only
        // 0 or 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks a native ad row, anything else is a regular entry
        int type = 0;
        AttachmentInfo item = getItemAt(position);
        // Item types other than 0 and 1 keep type 0 and are drawn as regular rows.
        int index = item.getItemType();

        switch (index) {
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
    public View getView(final int position, View view, ViewGroup parent) {
        View retView = null;
        int type = getItemViewType(position);
        final AttachmentInfo attachmentInfo = getItemAt(position);
        switch (type) {

            case 0:
                retView = bindItemView(position, view, parent, attachmentInfo);
                break;

            case 1:

                retView = AdViewHelper.getNativeAdView(context, position, view, parent,
                        "ca-app-pub-0000000000000000/0000000000");
                break;

        }

        return retView;

    }

    private View bindItemView(final int position, View view, ViewGroup parent,
            final AttachmentInfo attachmentInfo) {
        View retView = view;
        // When no item is found, the incoming view is returned unchanged, and it may be null.
        if (attachmentInfo != null) {
            if (retView == null) {

                retView = inflater.inflate(R.layout.spam_search_item_layout, null);
                SpamSearchViewHolder viewHolder = new SpamSearchViewHolder();

                viewHolder.featuredView = (TextView) retView.findViewById(R.id.search_featured_textview);
                viewHolder.numberView = (TextView) retView.findViewById(R.id.recent_number_textview);
                viewHolder.nameView = (TextView) retView.findViewById(R.id.recent_name_textview);
                viewHolder.dateView = (TextView) retView.findViewById(R.id.recent_date_textview);
                viewHolder.profilePicView = (RoundedImageView) retView.findViewById(R.id.recent_profile_pic_imageview);
                viewHolder.letterView = (RoundedLetterView) retView.findViewById(R.id.recent_rounded_letter_view);
                viewHolder.arrowView = (ImageView) retView.findViewById(R.id.arrow_indicator);
                viewHolder.swipeView = (ImageView) retView.findViewById(R.id.swipe_indicator);
                viewHolder.spamInfoLayout = (LinearLayout) retView.findViewById(R.id.spam_info);
                viewHolder.locationView = (TextView) retView.findViewById(R.id.spam_number_location);
                viewHolder.reportedView = (TextView) retView.findViewById(R.id.reported_as_spam_textview);
                viewHolder.categoryLayout = (FlowLayout) retView.findViewById(R.id.spam_category_view);
                viewHolder.totalCountView = (TextView) retView.findViewById(R.id.total_block_search_count_textview);

                // The typeface and background colour are the same for every row, so they are set
                // once when the view is inflated rather than on each bind.
                viewHolder.letterView.setTextTypeface(typeface);
                viewHolder.letterView.setBackgroundColor(context.getResources().getColor(
                        R.color.theme2_actionbar_color));
                retView.setTag(viewHolder);
            }

            final AttachmentInfo info = getItemAt(position);
            final SpamSearchViewHolder holder = (SpamSearchViewHolder) retView.getTag();
            if (holder != null && info != null) {
                if (!TextUtils.isEmpty(info.getPath())) {
                    holder.featuredView.setVisibility(View.VISIBLE);
                    holder.featuredView.setText(info.getPath());
                } else {
                    holder.featuredView.setVisibility(View.GONE);
                }

                // A count appears only when the duration is positive and the path exactly equals
                // the blacklist, spam-server or spam-reason string. For example, the blacklist
                // path with duration 12 shows "12", while the same duration under any other path
                // hides the count. This comparison is case-sensitive, unlike the spam-info check
                // below.
                if (info.getDuration() > 0 && !TextUtils.isEmpty(info.getPath())) {
                    if (info.getPath().equals(context.getString(R.string.blacklist))
                            || info.getPath().equals(context.getString(R.string.search_type_spam_server))
                            || info.getPath().equals(context.getString(R.string.spam_reason))) {
                        String data = String.valueOf(info.getDuration());
                        holder.totalCountView.setVisibility(View.VISIBLE);
                        holder.totalCountView.setText(data);
                    } else {
                        holder.totalCountView.setVisibility(View.GONE);
                    }

                } else {
                    holder.totalCountView.setVisibility(View.GONE);
                }

                // The spam details block appears only for the spam-reason and spam-server sources,
                // matched ignoring case, and blacklist rows do not get it.
                if (!TextUtils.isEmpty(info.getPath())
                        && (info.getPath().equalsIgnoreCase(context.getString(R.string.spam_reason)) || info
                            .getPath().equalsIgnoreCase(context.getString(R.string.search_type_spam_server)))) {

                    if (!TextUtils.isEmpty(info.getThumbnail())) {
                        // The code is uppercased before lookup, so a thumbnail of "de" is looked
                        // up as "DE".
                        String countryCode = info.getThumbnail().toUpperCase();
                        String countryName = CountryMap.getCountryName(countryCode);
                        holder.locationView.setText(countryName);
                        holder.locationView.setVisibility(View.VISIBLE);
                    } else {
                        holder.locationView.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(info.getLabel())) {
                        // Old chips are cleared first because a recycled row may still carry
                        // categories from an earlier item. Empty pieces, such as the middle one in
                        // "a,,b", are skipped, and each category chip is followed by a spacer
                        // view.
                        String[] labelsArray = info.getLabel().split(",");
                        if (labelsArray != null && labelsArray.length > 0) {
                            holder.categoryLayout.removeAllViews();
                            for (int i = 0; i < labelsArray.length; i++) {
                                if (!TextUtils.isEmpty(labelsArray[i])) {
                                    TextView categoryView = new TextView(context);
                                    categoryView.setTextAppearance(context,
                                            R.style.SpamNumberCateogryGreyTextStyle);
                                    int padding = (int) context.getResources()
                                            .getDimension(R.dimen.dimen_2dip);
                                    // Horizontal padding uses the 2dip dimension, while the
                                    // vertical padding of 5 is in raw pixels.
                                    categoryView.setPadding(padding, 5, padding, 5);
                                    categoryView.setText(labelsArray[i]);
                                    categoryView.setBackgroundResource(R.drawable.search_category_bg_squar);
                                    holder.categoryLayout.addView(categoryView);
                                    View spacerView = createSpacerView();
                                    holder.categoryLayout.addView(spacerView);
                                }

                            }
                        }
                    } else {
                        holder.categoryLayout.removeAllViews();
                        holder.categoryLayout.setVisibility(View.VISIBLE);
                    }

                    if (info.getSize() > 0) {
                        String value = String.valueOf(info.getSize());
                        // A size of 7, for example, is turned into the string "7" and placed into
                        // the people_reported format.
                        String formatedString = String.format(context.getString(R.string.people_reported),
                                value);
                        holder.reportedView.setVisibility(View.VISIBLE);
                        holder.reportedView.setText(formatedString);
                    } else {
                        holder.reportedView.setVisibility(View.GONE);
                    }

                    holder.spamInfoLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.spamInfoLayout.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(info.getName())) {
                    holder.nameView.setText(info.getName());
                } else {
                    // Rows without a name show the application's shared unknown label.
                    holder.nameView.setText(BlockerApplication.getUnknownString());
                }

                // When mimeType is empty the text is left alone, so a recycled row keeps whatever
                // number it showed before.
                if (!TextUtils.isEmpty(info.getMimeType())) {
                    holder.numberView.setText(info.getMimeType());
                }

                if (!TextUtils.isEmpty(info.getName())) {
                    holder.letterView.setVisibility(View.VISIBLE);
                    // The avatar letter is the first character of the name, uppercased, so "bank"
                    // shows "B".
                    String letter = info.getName().substring(0, 1);
                    letter = letter.toUpperCase();
                    holder.letterView.setTitleText(letter);
                    holder.profilePicView.setVisibility(View.GONE);
                    if (!info.isImage()) {
                        // Without the image flag, the photo lookup is handed to ListTaskQueue
                        // together with the holder, and the letter avatar stays in place
                        // meanwhile.
                        ListTaskQueue.getInstance().start(context, info, holder);
                    } else {
                        Uri photoUri = VBlockerUtils.getContactUri(context, info.getMimeType());
                        // A null URI, or one whose text is "null", means there is no contact
                        // photo, and the letter avatar stays.
                        if (photoUri != null && !photoUri.toString().equals(new String("null"))) {
                            com.squareup.picasso.Picasso.with(context)
                                    .load(photoUri)
                                    .into(holder.profilePicView, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onError() {
                                        }

                                        @Override
                                        public void onSuccess() {
                                            // The views swap only after Picasso loads the photo
                                            // successfully; on error the letter avatar set above
                                            // stays visible.
                                            holder.profilePicView.setVisibility(View.VISIBLE);
                                            holder.letterView.setVisibility(View.GONE);
                                        }
                                    });
                        } else {
                            holder.letterView.setVisibility(View.VISIBLE);
                            holder.profilePicView.setVisibility(View.GONE);
                        }
                    }

                } else {
                    // Rows without a name hide the letter avatar and show the picture view
                    // instead.
                    holder.letterView.setVisibility(View.GONE);
                    holder.profilePicView.setVisibility(View.VISIBLE);
                }

            }
        }
        return retView;

    }

    private View createSpacerView() {
        View spacerView = null;
        int padding = (int) context.getResources().getDimension(R.dimen.dimen_2dip);
        spacerView = new TextView(context);
        String spacerString = " ";
        ((TextView) spacerView).setText(spacerString);
        ((TextView) spacerView).setPadding(padding, padding + padding, padding, padding
                + padding);

        return spacerView;

    }

    @Override
    public int getCount() {
        return (items != null) ? items.size() : 0;

    }

    public AttachmentInfo getItemAt(int position) {
        // Returns null when the list is missing or empty; an index outside a non-empty list throws
        // from ArrayList.
        return (items != null && items.size() > 0) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setItemClickListener(SpamSearchItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface SpamSearchItemClickListener {

    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public static class SpamSearchViewHolder {
        TextView totalCountView;
        TextView featuredView;
        TextView nameView;
        TextView numberView;
        TextView dateView;
        public RoundedLetterView letterView;
        public RoundedImageView profilePicView;
        ImageView arrowView;
        ImageView swipeView;
        LinearLayout spamInfoLayout;
        TextView locationView;
        TextView reportedView;
        FlowLayout categoryLayout;
    }

    @Override
    public Filter getFilter() {
        // The filter is created lazily once and then reused for every query.
        if (filter == null) {
            filter = new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // When the full list is missing or empty, values stays null, so items becomes
                    // null and getCount reports 0.
                    items = (ArrayList<AttachmentInfo>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    String query = constraint.toString().toLowerCase();
                    FilterResults result = new FilterResults();
                    ArrayList<AttachmentInfo> localUnfilteredItems = unfilteredItems;
                    if (localUnfilteredItems != null && localUnfilteredItems.size() > 0) {
                        final int count = localUnfilteredItems.size();
                        final ArrayList<AttachmentInfo> newValues = new ArrayList<AttachmentInfo>(count);
                        for (int i = 0; i < count; i++) {

                            try {
                                AttachmentInfo data = localUnfilteredItems.get(i);
                                String featuredString = data.getPath();
                                if (!TextUtils.isEmpty(featuredString)) {
                                    String value = featuredString.toLowerCase();
                                    // A query equal to the lowercased all-calls string keeps every
                                    // row with a non-empty path. Rows with an empty path are
                                    // dropped even then.
                                    if (query.equals(context.getString(R.string.all_call).toLowerCase())) {
                                        newValues.add(localUnfilteredItems.get(i));
                                    } else if (value.toLowerCase().equalsIgnoreCase(query)) {
                                        newValues.add(localUnfilteredItems.get(i));
                                    }
                                }

                            } catch (Exception e) {
                                // An item that throws while being matched is kept in the results
                                // rather than dropped.
                                newValues.add(localUnfilteredItems.get(i));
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

    /**
     * Only the inflater and context are dropped here; the item lists and the shared typeface stay
     * in place.
     */
    public void release() {
        inflater = null;
        context = null;

    }
}
