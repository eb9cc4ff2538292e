/*
 * Shows a list of words with a remove icon on each row. Each word is a NameValuePair whose value
 * is the word and whose name is a count. getView inflates or reuses a row, attaches a fresh holder
 * and calls bindView. bindView fills the texts and sends remove taps to the WordRemoveListener
 * with the row's position and pair.
 */
package com.lorreto.vblocker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.model.NameValuePair;

import java.util.ArrayList;

public class WordAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private WordRemoveListener listener;

	private ArrayList<NameValuePair> items;

	public WordAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setItems(ArrayList<NameValuePair> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int index) {
		return getItemAt(index);
	}

	public NameValuePair getItemAt(int index) {
		return items != null ? items.get(index) : null;
	}

	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {

		if(view == null) {
			view = inflater.inflate(R.layout.word_item_layout, null);
		}
		
		// A new holder is built and tagged on every call, including for recycled views, so
		// bindView always reads the holder just set.
		WordViewHolder holder = new WordViewHolder();
		holder.nameText = (TextView) view.findViewById(R.id.name_textview);
		holder.countText = (TextView) view.findViewById(R.id.word_count_textview);
		holder.removeIcon = (ImageView) view.findViewById(R.id.word_item_remove_imageview);
		
		view.setTag(holder);
			
		bindView(position, view);

		return view;
	}

	/**
	 * Expects a view whose tag holds a WordViewHolder, as getView leaves it; a view without one,
	 * or a position with no item, is left unbound.
	 */
	public void bindView(int position, View view) {

		WordViewHolder holder = (WordViewHolder) view
				.getTag();

		final NameValuePair word = getItemAt(position);
		// A final copy of the position so the click handler below can capture it.
		final int pos = position;
		
		if (holder != null && word != null) {

			holder.nameText.setText(word.getValue());
			holder.countText.setText(word.getName());
			
			// A count of "0" is made INVISIBLE rather than GONE, so the row keeps its layout
			// space. The else branch restores visibility on recycled rows.
			if("0".equals(word.getName())) {
				holder.countText.setVisibility(View.INVISIBLE);
			} else {
				holder.countText.setVisibility(View.VISIBLE);
			}

			holder.removeIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no listener set, the tap is ignored.
					if(listener != null) {
						listener.onWordRemove(pos, word);
					}
				}
			});
		}

	}

	static class WordViewHolder {
		TextView nameText;
		TextView countText;
		ImageView removeIcon;
	}

	public interface WordRemoveListener {
		public void onWordRemove(int position, NameValuePair word);
	}

	public void setListener(WordRemoveListener listener) {
		this.listener = listener;
	}

}
