/*
 * Gives the base ImageBanner its layout and pager id, plus an adapter for BannerItem pages. The
 * adapter loads each item's banner URL into its page with Picasso, and a tap on a page opens the
 * item's target URL through VBlockerUtils.
 */
package com.lorreto.vblocker.bannerads;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.model.BannerItem;
import com.lorreto.vblocker.util.VBlockerUtils;
import com.squareup.picasso.Picasso;
import com.synolix.lib.BannerAdapter;
import com.synolix.lib.ImageBanner;

/**
 * The house-ad carousel: shows each banner item's image, and a tap opens the item's target
 * link.
 */
public class CustomImageBanner extends ImageBanner<BannerItem> {

	public CustomImageBanner(Context context) {
		super(context);
	}

	public CustomImageBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomImageBanner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int getImagePagerViewId() {
		// Must name a view inside custom_image_banner, the layout returned below.
		return R.id.banner_pager;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.custom_image_banner;
	}

	@Override
	protected BannerAdapter<BannerItem> createAdapter() {
		return new BannerAdapter<BannerItem>(getContext()) {
			@Override
			protected void bindImage(ImageView view, BannerItem item) {
				if (TextUtils.isEmpty(item.getBannerUrl())) {
					// A page view can be reused while a load for an earlier item is still running,
					// so that load is cancelled first; otherwise it could finish later and draw
					// over the cleared view.
					Picasso.with(context).cancelRequest(view);
					view.setImageDrawable(null);
				} else {
					Picasso.with(context).load(item.getBannerUrl()).into(view);
				}
			}

			@Override
			protected void onItemClick(BannerItem item) {
				VBlockerUtils.openUrl(context, item.getTargetUrl());
			}
		};
	}
}
