package com.synolix.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.util.List;

/**
 * A class that overrides super class: FrameLayout, takes care of image
 * presentation and display along with adapter.
 */
public abstract class ImageBanner<T> extends FrameLayout {
	private CustomSwipeViewPager pager;
	private BannerAdapter<T> adapter;
	private PageIndicator indicator;

	/**
	 * Ticks every 25000 ms (25 s) once started. Each tick lets the adapter advance, and the
	 * adapter jumps off the copy pages at either end.
	 */
	private PeriodicTimer timer = new PeriodicTimer(25000) {
		@Override
		protected void onTick() {
			Log.d("TEST", "onTick");
			adapter.scrollToNext(pager);
		}
	};

	public ImageBanner(Context context) {
		this(context, null);
	}

	public ImageBanner(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageBanner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * Initialize view based on {@linkplain #getLayoutRes()}
	 */
	private void initViews() {
		// Inflated with attach set to true, so the layout's views become children of this banner
		// and the lookups below can find them.
		LayoutInflater.from(this.getContext()).inflate(getLayoutRes(), this,
				true);

		// The layout must contain a CustomSwipeViewPager with this id; the cast and
		// setLayoutParams below depend on it.
		pager = (CustomSwipeViewPager) findViewById(getImagePagerViewId());
		// The indicator is optional and may stay null; every use checks for null.
		indicator = (PageIndicator) findViewById(getBannerIndicatorViewId());

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		pager.setLayoutParams(lp);
		adapter = createAdapter();
		pager.setAdapter(adapter);

		adapter.setOnItemSelectedListener(new BannerAdapter.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int pos) {
				if (indicator != null) {
					indicator.setCurrentPage(pos);
				}
			}
		});
	}

	/** Id of the {@linkplain CustomSwipeViewPager} in the layout. */
	protected abstract int getImagePagerViewId();

	/**
	 * Method should always return a resource id of layout implementation.
	 * 
	 * @return int
	 */
	protected abstract int getLayoutRes();

	/**
	 * Method should return resource id of {@linkplain PageIndicator} otherwise
	 * return 0 (default value).
	 * 
	 * @return int
	 */
	protected int getBannerIndicatorViewId() {
		return 0;
	}

	/**
	 * Sets the images shown by the banner.
	 * 
	 * @param images
	 */
	public void setImages(List<T> images) {
		// Any running auto play stops before the data changes.
		if (!timer.isStopped()) {
			timer.cancel();
		}
		// An empty list leaves the pager, adapter and indicator exactly as they were.
		if (!images.isEmpty()) {
			if (indicator != null) {
				indicator.setPageCount(images.size());
			}
			// A single image cannot be swiped, although the adapter still adds its two copy pages
			// around it.
			if (images.size() == 1) {
				pager.setPagingEnabled(false);
			} else {
				pager.setPagingEnabled(true);
			}

			adapter.bindPager(pager, images);
			adapter.notifyDataSetChanged();
			// Page 0 is the copy of the last image, so page 1 is the first real image.
			pager.setCurrentItem(1);
		}
	}

	/**
	 * Method should always create {@linkplain BannerAdapter}
	 * 
	 * @return BannerAdapter<T>
	 */
	protected abstract BannerAdapter<T> createAdapter();

	public void startAutoPlay() {
		timer.start();
		adapter.setAutoScrollEnabled(true);
	}

	public void stopAutoPlay() {
		timer.cancel();
		adapter.setAutoScrollEnabled(false);
	}

}
