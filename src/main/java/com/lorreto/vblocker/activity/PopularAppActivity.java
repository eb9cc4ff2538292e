/*
 * Hosts a WebView that opens a fixed home page, restores its page state after recreation, and
 * tracks loading with a progress bar that hides on completion or error. Link clicks are screened
 * in shouldOverrideUrlLoading: dial, SMS, share and media links go to other apps through intents,
 * document links open through an online viewer prefix, and the rest load normally. Geolocation
 * prompts are granted only to origins on the home page's host. Lifecycle calls are forwarded to
 * the WebView, and onDestroy blanks and releases it.
 */
package com.lorreto.vblocker.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ZoomButtonsController;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.lang.reflect.Field;
import java.net.URLDecoder;

/**
 * loads web pages
 */
public class PopularAppActivity extends Activity {

	private static final String HOME_PAGE_URL = "http://popular-apps.example/";

	private Context context;
	private WebView webView;
	private ProgressBar progressBar;
	private ValueCallback<Uri> filePathCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popular_app_layout);
		context = PopularAppActivity.this;

		initViews();
		setupTitleBar();

		// With saved state the page history is restored and no load starts, so the progress bar is
		// hidden; a fresh start loads the home page and shows the bar until progress hits 100 or
		// the page finishes.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
			setupWebView();
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}

		} else {
			setupWebView();
			loadHomePage();
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	private void loadHomePage() {
		webView.loadUrl(HOME_PAGE_URL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 1 hands the picked file's Uri, or null when cancelled or empty, to
		// filePathCallback and then clears it so one callback is answered only once.
		if (requestCode == 1) {
			if (null == filePathCallback) {
				return;
			}

			Uri result = null;
			if (intent != null && resultCode == RESULT_OK) {
				result = intent.getData();
			}
			filePathCallback.onReceiveValue(result);
			filePathCallback = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the WebView's page state so onCreate can restore it instead of reloading the home
		// page.
		webView.saveState(outState);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void configureWebSettings() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setAppCacheEnabled(true);
		// LOAD_CACHE_ELSE_NETWORK serves a cached copy whenever one exists, even if stale, and
		// goes to the network only on a cache miss.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// 8 * 1024 * 1024 = 8,388,608 bytes of app cache.
		webSettings.setAppCacheMaxSize(8 * 1024 * 1024); // 8MB
		webSettings.setJavaScriptEnabled(true);

		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);

		// GONE the zoom controls
		webSettings.setBuiltInZoomControls(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webSettings.setDisplayZoomControls(false);
		}
		else {
			// Older platforms lack setDisplayZoomControls, so reflection swaps the WebView's
			// private zoom controller for one whose controls are hidden; any reflection failure is
			// printed and ignored, leaving the zoom controls as they were.
			Field field;
			try {
				field = WebView.class.getDeclaredField("mZoomButtonsController");
				field.setAccessible(true);
				ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(webView);
				mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
				try {
					field.set(webView, mZoomButtonsController);
				}
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			catch (SecurityException e) {
				e.printStackTrace();
			}
			catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Configure web view settings
	 */
	@SuppressWarnings("deprecation")
	public void setupWebView() {
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.requestFocus();
		WebSettings webSettings = webView.getSettings();
		webSettings.setDomStorageEnabled(true);

		webSettings.setSupportZoom(true);
		webSettings.setAllowFileAccess(true);
		// Database
		webSettings.setDatabaseEnabled(true);
		// Web databases and geolocation permissions are stored in the app's own databases
		// directory.
		webSettings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		// Geolocation
		webSettings.setGeolocationEnabled(true);
		webSettings.setGeolocationDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webSettings.setUseWideViewPort(true);
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// Runs after the settings above, so the cache, JavaScript and zoom choices it makes
		// override any overlap.
		configureWebSettings();

		// Set the WebChromeClient
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {

				if (progressBar != null) {
					progressBar.setProgress(progress);
				}

				// Progress 100 means the load completed, so the bar is hidden.
				if (progress == 100) {
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
				}
			}

		});

		// This client is installed once and stays, while the chrome client set below replaces the
		// progress client above.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}

				// Each page start swaps in a progress-only chrome client, replacing the
				// geolocation client installed at the end of setupWebView.
				webView.setWebChromeClient(new WebChromeClient() {

					@Override
					public void onProgressChanged(WebView view, int progress) {

						if (progressBar != null) {
							progressBar.setProgress(progress);
							if (progress == 100) {
								progressBar.setVisibility(View.GONE);
							}
						}
					}

				});
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Offline, nothing is intercepted: the default result lets the WebView handle the
				// link itself.
				if (!VBlockerUtils.isNetworkConnected(context)) {
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					return super.shouldOverrideUrlLoading(view, url);
				}

				try {
					String sms = "sms:";
					String tel = "tel:";
					String pdf = ".pdf";
					String txt = ".txt";
					String zip = ".zip";
					String rar = ".rar";
					String xls = ".xls";
					String xlsx = ".xlsx";
					String doc = ".doc";
					String docx = ".docx";
					String pages = ".pages";
					String png = ".png";
					String PNG = ".PNG";
					String ai = ".ai";
					String ppt = ".ppt";
					String pptx = ".pptx";
					String dxf = ".dxf";
					String svg = ".svg";
					String psd = ".psd";
					String tiff = ".tiff";
					String ttf = ".ttf";
					String xps = ".xps";
					String eps = ".eps";
					String ps = ".ps";
					String viewUrl = "https://docs.google.com/viewer?url=";
					String jpg = ".jpg";
					String JPG = ".JPG";
					String jpeg = ".jpeg";
					String JPEG = ".JPEG";
					String gif = ".gif";
					String GIF = ".GIF";
					String mp3 = ".mp3";
					String MP3 = ".MP3";
					String mp4 = ".mp4";
					String MP4 = ".MP4";
					String gp3 = ".3gp";
					String shareUrl = "share:";

					// Checks run in order and the first match wins; handled links return true so
					// the WebView does not load them, anything else falls to the default.
					if (url.startsWith(tel)) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
					} else if (url.endsWith(pdf) || url.endsWith(txt) || url.endsWith(zip) || url.endsWith(rar) || url.endsWith(xls) || url.endsWith(xlsx) || url.endsWith(doc) || url.endsWith(docx) || url.endsWith(pages) || url.endsWith(ai) || url.endsWith(ppt) || url.endsWith(pptx) || url.endsWith(dxf) || url.endsWith(svg) || url.endsWith(psd) || url.endsWith(tiff)
							|| url.endsWith(ttf) || url.endsWith(xps) || url.endsWith(eps) || url.endsWith(ps)) {
						webView.loadUrl(viewUrl + url);
					} else if (url.startsWith(sms)) {
						Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
						startActivity(intent);
					} else if (url.startsWith(shareUrl)) {
						// Only the text between the first and second colon is used:
						// "share:abc%20def" decodes to "abc def" and is shared as the video page
						// prefix plus that id.
						String[] shareFile = url.split(":");
						try {
							String fileUrl = "http://www.youtube.com/watch?v=";
							String file_url = URLDecoder.decode(shareFile[1], "UTF-8");
							Intent shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", fileUrl+file_url);
							shareIntent.putExtra("android.intent.extra.SUBJECT", "Interesting for you, check this!");
							startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					} else if (url.endsWith(jpg) || url.endsWith(png) || url.endsWith(PNG) || url.endsWith(JPG) || url.endsWith(gif) || url.endsWith(GIF) || url.endsWith(jpeg) || url.endsWith(JPEG)) {
						Intent intend = new Intent(Intent.ACTION_VIEW);
						intend.setDataAndType(Uri.parse(url), "image/*");
						startActivity(intend);
					} else if (url.endsWith(mp3) || url.endsWith(MP3)) {
						Intent intend = new Intent(Intent.ACTION_VIEW);
						intend.setDataAndType(Uri.parse(url), "audio/mp3");
						startActivity(intend);
					} else if (url.endsWith(mp4) || url.endsWith(MP4)) {
						Intent intend = new Intent(Intent.ACTION_VIEW);
						intend.setDataAndType(Uri.parse(url), "video/mp4");
						startActivity(intend);
					} else if (url.endsWith(gp3)) {
						Intent intend = new Intent(Intent.ACTION_VIEW);
						intend.setDataAndType(Uri.parse(url), "video/3gp");
						startActivity(intend);
					} else {
						// Unmatched links, and any exception while launching an intent, fall back
						// to the default so the WebView loads them.
						return super.shouldOverrideUrlLoading(view, url);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					return super.shouldOverrideUrlLoading(view, url);
				}
				return true;
			}

		});

		// Set the WebViewGeolocation client
		webView.setWebChromeClient(new GeolocationChromeClient());
	}

	/**
	 * Geolocation web client
	 */
	public class GeolocationChromeClient extends android.webkit.WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// A null origin, or one whose host cannot be parsed, is denied.
			String originHost = origin != null ? Uri.parse(origin).getHost() : null;
			String homeHost = Uri.parse(HOME_PAGE_URL).getHost();
			// Hosts are compared case-insensitively, so only the home page's host gets access.
			boolean allow = originHost != null && originHost.equalsIgnoreCase(homeHost);
			// Passing false for retain means the answer is not remembered and the page asks again
			// next time.
			callback.invoke(origin, allow, false);
		}
	}

	/**
	 * sets up pop-up window title bar (according to the theme)
	 */
	private void setupTitleBar() {
		// title bar
		RelativeLayout titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
		// The title bar takes the theme's action bar colour, with -1 passed as the second
		// argument.
		titleBarView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
	}

	/**
	 * get instances of UI elements
	 */
	private void initViews() {
		// WebView
		webView = (WebView) findViewById(R.id.webview);
		// A transparent background lets the layout show through until the page draws.
		webView.setBackgroundColor(Color.TRANSPARENT);
		progressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resuming and pausing the WebView together with the activity resumes and pauses its page
		// processing as well.
		webView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		webView.onPause();
	}

	@Override
	protected void onDestroy() {
		if (context != null) {

			if (webView != null) {
				// Loads an empty URL, stops loading and clears the view before dropping the
				// reference, so the page stops working once the activity is gone.
				webView.loadUrl("");
				webView.stopLoading();
				webView.clearView();
				webView = null;
			}

			progressBar = null;

			context = null;

			super.onDestroy();
		}
	}
}
