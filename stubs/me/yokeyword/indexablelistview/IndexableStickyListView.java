// Stand-in for the IndexableStickyListView library's list view (library not on Maven Central;
// the tree calls it with obfuscated member names): a list of items filed under their first
// letters, the current letter kept on top while scrolling, a bar of the letters on the right that
// jumps to a section, item clicks and search by name.
package me.yokeyword.indexablelistview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class IndexableStickyListView extends FrameLayout {

	/** Told of a click on an item row. */
	public interface b {
		void a(View view, a_2 entity);
	}

	private final ListView listView;
	private final TextView stickyTitle;
	private final LinearLayout indexBar;
	private c adapter;
	private List<? extends a_2> items = new ArrayList<a_2>();
	private String query = "";
	private b clickListener;

	public IndexableStickyListView(Context context) {
		this(context, null);
	}

	public IndexableStickyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		listView = new ListView(context);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		stickyTitle = new TextView(context);
		stickyTitle.setBackgroundColor(Color.LTGRAY);
		stickyTitle.setVisibility(GONE);
		addView(stickyTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		indexBar = new LinearLayout(context);
		indexBar.setOrientation(LinearLayout.VERTICAL);
		addView(indexBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object row = adapter.getItem(position);
				if (clickListener != null && row instanceof a_2) {
					clickListener.a(view, (a_2) row);
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
				updateStickyTitle(first);
			}
		});
		indexBar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int count = indexBar.getChildCount();
				if (count > 0 && indexBar.getHeight() > 0) {
					int index = Math.max(0, Math.min(count - 1, (int) (event.getY() * count / indexBar.getHeight())));
					listView.setSelection(adapter.rows.indexOf(((TextView) indexBar.getChildAt(index)).getText().toString()));
				}
				return true;
			}
		});
	}

	public void setAdapter(c adapter) {
		this.adapter = adapter;
		listView.setAdapter(adapter);
		refresh();
	}

	public void setOnItemContentClickListener(b listener) {
		clickListener = listener;
	}

	/** Shows these items; the tree passes no header groups. */
	public <T extends a_2> void a(List<T> items, me.yokeyword.indexablelistview.b<T>... headers) {
		this.items = items;
		refresh();
	}

	/** Shows only the items whose name holds the text, ignoring case; an empty text shows all. */
	public void a(String text) {
		query = text != null ? text.trim().toLowerCase() : "";
		refresh();
	}

	@SuppressWarnings("unchecked")
	private void refresh() {
		if (adapter == null) {
			return;
		}
		List<a_2> shown = new ArrayList<a_2>();
		for (a_2 item : items) {
			if (item.getName() != null && item.getName().toLowerCase().contains(query)) {
				shown.add(item);
			}
		}
		adapter.setItems(shown);
		indexBar.removeAllViews();
		for (Object row : adapter.rows) {
			if (row instanceof String) {
				TextView letter = new TextView(getContext());
				letter.setText((String) row);
				letter.setGravity(Gravity.CENTER);
				indexBar.addView(letter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1));
			}
		}
		updateStickyTitle(listView.getFirstVisiblePosition());
	}

	/** Keeps the letter of the first visible row on top. */
	private void updateStickyTitle(int first) {
		if (adapter == null || adapter.rows.isEmpty() || first >= adapter.rows.size()) {
			stickyTitle.setVisibility(GONE);
			return;
		}
		Object row = adapter.rows.get(first);
		stickyTitle.setText(row instanceof String ? (String) row : c.letterOf((a_2) row));
		stickyTitle.setVisibility(VISIBLE);
	}
}
