/*
 * Pager adapter for an endlessly looping image banner. The list is padded with a copy of its last
 * item in front and of its first item at the end. Once scrolling settles, the pager snaps from a
 * copy back to the matching real page. bindPager supplies the items and the pager and wires
 * page-change and attach listeners; subclasses supply bindImage and onItemClick. While auto scroll
 * is enabled, a Handler re-posts a delayed message that advances one page at a time, and pages the
 * pager removes are kept for reuse.
 */
package com.synolix.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class BannerAdapter<T> extends PagerAdapter {

	private OnItemSelectedListener pageListener;
	private List<T> items = new ArrayList<T>();
	private List<ImageView> recycledViews = new ArrayList<ImageView>();
	private ViewPager pager;

	/**
	 * Message code of the auto-scroll message, and the delay in milliseconds between page
	 * advances.
	 */
	private int autoScrollWhat = 1000;
	private int autoScrollDelay = 10000;
	/**
	 * Off until the banner's auto play turns it on; see setAutoScrollEnabled.
	 */
	private boolean autoScrollEnabled = false;
	private Handler autoScrollHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Each handled message moves one page and queues the next, so the chain keeps itself
			// going. Returning false also lets the Handler's own handleMessage run.
			if ((msg.what == autoScrollWhat) && (pager != null)
					&& (autoScrollEnabled)) {
				pager.setCurrentItem(pager.getCurrentItem() + 1, true);
				autoScrollHandler
						.sendEmptyMessageDelayed(autoScrollWhat, autoScrollDelay);
			}
			return false;
		}
	});

	protected Context context;

	public BannerAdapter(Context context) {
		this.context = context;
	}

	public void bindPager(ViewPager pager, List<T> adds) {
		this.items = adds;
		this.pager = pager;
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int pos) {
				int position = pager.getCurrentItem();
				// The copy pages at 0 and getCount()-1 report nothing. Real pages report position
				// minus one, so with items [A,B,C], page 2 reports index 1.
				if ((position < 1) || (position >= getCount() - 1)) {
					return;
				}

				if (pageListener != null) {
					pageListener.onItemSelected(position - 1);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

				if (state == 0) {
					// The first page always shows the last item in the list,
					// and the last page shows the first. This is to make sure
					// that we can scroll infinitely.
					int count = getCount();
					int position = pager.getCurrentItem();
					// Three items give five pages, C A B C A. Settling on 0 jumps to 3 and
					// settling on 4 jumps to 1, without animation so the swap is not visible.
					if (position == 0) {
						pager.setCurrentItem(count - 2, false);
					} else if (position == count - 1) {
						pager.setCurrentItem(1, false);
					}
				}
			}
		});
		// Ties auto scroll to the pager being on screen: it stops when detached and restarts when
		// attached again.
		pager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				startAutoScroll();
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				stopAutoScroll();
			}
		});
		if (autoScrollEnabled == true) {
			startAutoScroll();
		}
	}

	private void stopAutoScroll() {
		// Clears messages only while the flag is true, which is why setAutoScrollEnabled stops
		// before it changes the flag.
		if (autoScrollEnabled == true) {
			autoScrollHandler.removeMessages(autoScrollWhat);
		}
	}

	/**
	 * Starts or stops the adapter's own page advance along with the banner's auto play.
	 */
	void setAutoScrollEnabled(boolean enabled) {
		stopAutoScroll();
		autoScrollEnabled = enabled;
		startAutoScroll();
	}

	private void startAutoScroll() {
		// Clears any pending message first, so repeated starts do not queue several advances.
		stopAutoScroll();
		if (autoScrollEnabled == true) {
			autoScrollHandler.sendEmptyMessageDelayed(autoScrollWhat,
					autoScrollDelay);
		}
	}

	public void scrollToNext(ViewPager pager) {
		int position = pager.getCurrentItem();
		// On a copy page this jumps to the matching real page without advancing; otherwise it
		// moves one page forward with animation.
		if (position == 0) {
			pager.setCurrentItem(getCount() - 2, false);
		} else if (position == getCount() - 1) {
			pager.setCurrentItem(1, false);
		} else {
			position++;
			pager.setCurrentItem(position, true);
		}
	}

	/**
	 * An empty list yields zero pages, so instantiateItem is never asked for an item of an empty
	 * list.
	 */
	@Override
	public int getCount() {
		// Return real count plus 2 (additional items) for infinity scrolling.
		return items.isEmpty() ? 0 : items.size() + 2;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int tempPosition) {
		// This is to make sure that we can scroll infinitely.
		int position = tempPosition - 1;
		// Page 0 maps to the last item, the final page to item 0, and every other page to page
		// minus one.
		if (tempPosition == 0) {
			position = items.size() - 1;
		} else if (tempPosition == getCount() - 1) {
			position = 0;
		}

		final T item = items.get(position);
		ImageView view;
		// Reuses a view released by destroyItem when one is available, otherwise builds a new one.
		if (recycledViews.isEmpty()) {
			view = createImageView();
		} else {
			view = recycledViews.remove(0);
		}
		bindImage(view, item);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(item);
			}
		});
		container.addView(view);
		// The view itself serves as the page key, matching isViewFromObject.
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

		ImageView view = (ImageView) object;
		container.removeView(view);
		recycledViews.add(view);
	}

	protected ImageView createImageView() {
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setAdjustViewBounds(true);
		return imageView;
	}

	protected abstract void bindImage(ImageView view, T item);

	protected abstract void onItemClick(T item);

	/**
	 * Notified with the list position of the item that becomes selected.
	 */
	public interface OnItemSelectedListener {
		void onItemSelected(int pos);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		pageListener = listener;
	}
}
