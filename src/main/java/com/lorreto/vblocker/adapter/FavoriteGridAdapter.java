/*
 * Binds a grid of favorite entries, one AccountSettings per cell, each showing a title and a
 * contact photo loaded with Picasso. setItems swaps the list and refreshes the grid, and getView
 * delegates to handleView, which reuses cells through FavoriteViewHolder. Taps on a cell's more
 * and favorite icons are forwarded, with that cell's entry, to the FavoriteActionListener given
 * through setListener. release clears the shared contact URI cache and drops the context and
 * inflater, so it belongs at the end of the grid's life.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.model.AccountSettings;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

public class FavoriteGridAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<AccountSettings> items;
	private FavoriteActionListener listener;

	public FavoriteGridAdapter(Context context) {
		this.context = context;
		// The inflater is obtained from the application context, not from the context passed in.
		inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setItems(ArrayList<AccountSettings> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The grid is empty until a list has been set.
		return this.items != null ? items.size() : 0;
	}

	public AccountSettings getItemAt(int position) {
		// Returns null before setItems; once a list is set, an out-of-range position throws from
		// ArrayList.get.
		return this.items != null ? items.get(position) : null;
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = handleView(position, convertView, getItemAt(position));
		return convertView;
	}

	/* Constructing view by item parameters */
	private View handleView(int position, View convertView, final AccountSettings item) {

		if (convertView == null) {
			// Inflated without a parent; the grid attaches the view after getView returns it.
			convertView = inflater.inflate(R.layout.favorite_grid_item_layout, null);

			FavoriteViewHolder holder = new FavoriteViewHolder();

			holder.parentView = (RelativeLayout) convertView.findViewById(R.id.parent_view);
			holder.thumbnailParentView = (RelativeLayout) convertView.findViewById(R.id.thumbnail_imageview_parent_view);
			holder.albumInfoView = (RelativeLayout) convertView.findViewById(R.id.album_info_view);
			holder.thumbnailView = (ImageView) convertView.findViewById(R.id.thumbnail_imageview);
			holder.titleView = (TextView) convertView.findViewById(R.id.title_textview);
			holder.favoriteIndicator = (ImageView) convertView.findViewById(R.id.favorite_indicator);
			holder.moreIndicator = (ImageView) convertView.findViewById(R.id.more_indicator);

			convertView.setTag(holder);
		}

		// Read from the tag on both paths, so freshly inflated and recycled cells go through the
		// same code below.
		final FavoriteViewHolder holder = (FavoriteViewHolder) convertView.getTag();
		
		if (holder != null) {
			if (item != null) {
				
				//Set item title
				holder.titleView.setText(item.getPassword());
				
				// Drop any pending load and photo left from a previous bind of this cell
				com.squareup.picasso.Picasso.with(context).cancelRequest(holder.thumbnailView);
				holder.thumbnailView.setImageDrawable(null);

				// A null or empty username means there is no contact to look up, so the
				// placeholder avatar is used directly.
				if(!TextUtils.isEmpty(item.getUsername())){
					
					//Loading favourite thumbnail from parsing uri
					Uri uri = VBlockerUtils.getContactUri(context, item.getUsername());
					// A loader call is made only when a URI exists and its text is not the literal
					// "null". Callback onError() puts the empty-avatar background on the thumbnail,
					// and onSuccess() does nothing.
					if (uri != null && !uri.toString().equals("null")) {
						// Picasso loads asynchronously; the earlier cancelRequest stops a slow
						// load for an old entry from landing in this reused cell.
						com.squareup.picasso.Picasso.with(context).load(uri).into(holder.thumbnailView,
								new com.squareup.picasso.Callback() {
							@Override
							public void onError() {
								holder.thumbnailView.setBackgroundResource(R.drawable.empty_avatar_favorites);
							}
							@Override
							public void onSuccess() {
							}
						});
					}
				}else{
					
					//Else set image resource
					holder.thumbnailView.setBackgroundResource(R.drawable.empty_avatar_favorites);

				}
				// Listeners are reset on every bind so a recycled cell reports its current item,
				// captured as final; when no listener is set, taps do nothing.
				holder.moreIndicator.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onMoreClick(item);
						}
					}
				});
				
				holder.favoriteIndicator.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onFavoriteClick(item);
						}
					}
				});
				
			}
		}
		return convertView;
	}

	public void setListener(FavoriteActionListener listener) {
		this.listener = listener;
	}

	static class FavoriteViewHolder {

		RelativeLayout parentView;
		RelativeLayout thumbnailParentView;
		RelativeLayout albumInfoView;
		ImageView thumbnailView;
		TextView titleView;
		ImageView moreIndicator;
		ImageView favoriteIndicator;
	}

	/**
	 * Call this only after the grid stops binding cells, because handleView uses both the inflater
	 * and the context that this method nulls.
	 */
	public void release() {
	    VBlockerUtils.clearUriCache();
		this.inflater = null;
		this.context = null;
	}

	/**
	 * Callback for the two per-cell icons; each method receives the entry bound to the tapped
	 * cell.
	 */
	public interface FavoriteActionListener {

		public void onMoreClick(AccountSettings item);

		public void onFavoriteClick(AccountSettings item);

	}

	

}
