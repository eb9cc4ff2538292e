// Stand-in for the IndexableStickyListView library's adapter (IndexableAdapter, reached under its
// obfuscated name c; the library is not on Maven Central): the rows of the indexed list, a title
// row for each first letter followed by its items. Subclasses make the title views and the item
// holders and bind the items.
package me.yokeyword.indexablelistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class c<T extends a_2> extends BaseAdapter {

	/** Section letters (String) and items (T) in the order shown. */
	final List<Object> rows = new ArrayList<Object>();

	/** Holds the view of an item row. */
	public static class a_2 {
		public final View itemView;

		public a_2(View itemView) {
			this.itemView = itemView;
		}
	}

	/** Makes the view of a section title row. */
	protected abstract TextView a(ViewGroup parent);

	/** Makes the holder of an item row. */
	protected abstract a_2 b(ViewGroup parent);

	/** Fills an item row. */
	protected abstract void a(a_2 holder, T item);

	/** The first letter of the name, upper case, or "#" when it is no letter. */
	static String letterOf(me.yokeyword.indexablelistview.a_2 item) {
		String name = item.getName();
		return name != null && name.length() > 0 && Character.isLetter(name.charAt(0))
				? name.substring(0, 1).toUpperCase() : "#";
	}

	/** Files the items under their letters: A to Z in order, then "#"; items keep their order. */
	void setItems(List<T> items) {
		rows.clear();
		List<String> letters = new ArrayList<String>();
		for (T item : items) {
			if (!letters.contains(letterOf(item))) {
				letters.add(letterOf(item));
			}
		}
		java.util.Collections.sort(letters, new java.util.Comparator<String>() {
			@Override
			public int compare(String l, String r) {
				return l.equals(r) ? 0 : l.equals("#") ? 1 : r.equals("#") ? -1 : l.compareTo(r);
			}
		});
		for (String letter : letters) {
			rows.add(letter);
			for (T item : items) {
				if (letter.equals(letterOf(item))) {
					rows.add(item);
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return rows.get(position) instanceof String ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == 1;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == 0) {
			TextView title = convertView != null ? (TextView) convertView : a(parent);
			title.setText((String) rows.get(position));
			return title;
		}
		a_2 holder;
		if (convertView != null) {
			holder = (a_2) convertView.getTag();
		} else {
			holder = b(parent);
			holder.itemView.setTag(holder);
		}
		a(holder, (T) rows.get(position));
		return holder.itemView;
	}
}
