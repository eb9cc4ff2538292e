/*
 * Shows one web page whose address and title arrive as the launching intent's "webview_url" and
 * "webview_title" extras, and closes at once when no title is given. onCreate finds the views, may
 * add a bottom banner ad and then either restores saved WebView state or sets up the WebView and
 * loads the address; onSaveInstanceState writes that state back for the next creation. A
 * WebViewClient drives the progress bar and sends phone, SMS, share, document, image, audio and
 * video links to other apps or a document viewer. A WebChromeClient asks the user before granting
 * geolocation, and the lifecycle methods pass pause, resume and teardown on to the WebView.
 */
package com.lorreto.vblocker.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.lorreto.vblocker.AdsProvider;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.lang.reflect.Field;
import java.net.URLDecoder;

public class WebViewActivity extends Activity {

	/**
	 * Holds this activity; onDestroy sets it to null, and goBack, goForward and onDestroy do
	 * nothing further once it is null.
	 */
	private Context context;
	private WebView webView;
	private String url;
	private String title;
	private ProgressBar progressBar;
	private TextView titleView;
	/**
	 * Visible only when the title matches the how-to-use string, ignoring case.
	 */
	View bottomLinearView;
	/**
	 * Pending file-chooser callback; onActivityResult hands it one result for request code 1 and
	 * then clears it, so it fires at most once.
	 */
	private ValueCallback<Uri> filePathCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popular_app_layout);
		context = WebViewActivity.this;

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			url = bundle.getString("webview_url");
			title = bundle.getString("webview_title");
		}
		// initViews and loadBottomAds both compare the title, so without it the activity finishes,
		// and the return stops the rest of onCreate from running.
		if (title == null) {
			finish();
			return;
		}

		initViews();
		loadBottomAds();
		setupTitleBar();

		// On re-creation the saved page history is restored rather than reloading the address, but
		// the clients are plain objects that still have to be attached again.
		if (savedInstanceState != null) {

			webView.restoreState(savedInstanceState);
			setupWebView();

			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}

		} else {
			// Clients are attached before loadUrl so the first page's start and finish events
			// reach the progress bar.
			setupWebView();
			loadUrl();
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Loading buttom banner ads
	 */
	private void loadBottomAds() {

		// Uses the same case-insensitive title test as initViews, so the ad and the bottom bar
		// appear together.
		if (title.equalsIgnoreCase(getString(R.string.how_to_use))) {

			VBlockerUtils.loadBannerAd(
					WebViewActivity.this,
					((RelativeLayout) findViewById(R.id.bottom_ads_view)),
					AdsProvider.getBanner1Id(context));
		}

	}

	/**
	 * initialize views
	 */
	private void initViews() {

		webView = (WebView) findViewById(R.id.webview);
		// Lets the layout behind the WebView show until the page draws its own background.
		webView.setBackgroundColor(Color.TRANSPARENT);

		progressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);
		bottomLinearView = findViewById(R.id.bottomLinear_view);

		if (title.equalsIgnoreCase(getString(R.string.how_to_use))) {
			bottomLinearView.setVisibility(View.VISIBLE);
		} else {
			bottomLinearView.setVisibility(View.GONE);
		}

		findViewById(R.id.back_view).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

	}

	/**
	 * Load client url
	 */
	private void loadUrl() {
		webView.loadUrl(url);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 1) {

			if (null == filePathCallback) {
				return;
			}
			// A cancelled pick or a missing intent delivers null, so the page's pending chooser is
			// still released.
			Uri result = data == null || resultCode != RESULT_OK ? null
					: data.getData();
			filePathCallback.onReceiveValue(result);
			filePathCallback = null;
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes WebView history into the bundle that onCreate later passes to restoreState.
		webView.saveState(outState);
	}

	/**
	 * Configuring web-view settings.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void configureWebSettings() {
		try {

			WebSettings webSettings = webView.getSettings();
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

			webSettings.setBuiltInZoomControls(true);

			webSettings.setAppCacheEnabled(true);
			// This later mode is the one left in force: cached copies are used when present, even
			// if stale, and the network only otherwise.
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			// 8 * 1024 * 1024 = 8,388,608 bytes.
			webSettings.setAppCacheMaxSize(8 * 1024 * 1024); // 8MB
			webSettings.setJavaScriptEnabled(true);

			// For platforms that wasn't having built-in zoom controls
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webSettings.setDisplayZoomControls(true);
			} else {
				// Older platforms get zoom controls by replacing the WebView's private
				// mZoomButtonsController field through reflection with a new controller whose
				// controls are visible; any failure is printed and the page still loads without
				// them.
				try {
					Field mZoomButtonsControllerField = WebView.class
							.getDeclaredField("mZoomButtonsController");

					mZoomButtonsControllerField.setAccessible(true);
					ZoomButtonsController zoomButtonsController = new ZoomButtonsController(
							webView);

					zoomButtonsController.getZoomControls().setVisibility(
							View.VISIBLE);
					try {
						mZoomButtonsControllerField.set(webView,
								zoomButtonsController);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}

				} catch (SecurityException e1) {
					e1.printStackTrace();
				} catch (NoSuchFieldException e1) {
					e1.printStackTrace();
				}

			}

		} catch (Exception e) {

		}

	}

	@SuppressLint("SetJavaScriptEnabled")
	public void setupWebView() {

		// Runs on both fresh start and restore; the try swallows any settings failure so the
		// clients below are still attached.
		WebSettings settings = webView.getSettings();
		try {
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			configureWebSettings();
		} catch (Exception e) {

		}

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				// Hides the spinner on a load error, since onPageFinished may not follow.
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap facIcon) {
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Link routing runs only while the network is connected; offline, the spinner is
				// hidden and default handling decides.
				if (VBlockerUtils.isNetworkConnected(context)) {

					try {

						// Each matching branch returns true so the WebView does not load the link
						// itself; document suffixes are case-sensitive, so "report.PDF" falls
						// through to a normal load.
						if (url.startsWith("tel:")) {

							Intent intent = new Intent(Intent.ACTION_DIAL,
									Uri.parse(url));

							startActivity(intent);
							return true;
						} else if (url.endsWith(".pdf")
								|| url.endsWith(".txt") || url.endsWith(".zip")
								|| url.endsWith(".rar")
								|| url.endsWith(".xls")
								|| url.endsWith(".xlsx")
								|| url.endsWith(".doc")
								|| url.endsWith(".docx")
								|| url.endsWith(".pages") || url.endsWith(".ai")
								|| url.endsWith(".ppt") || url.endsWith(".pptx")
								|| url.endsWith(".dxf") || url.endsWith(".svg")
								|| url.endsWith(".psd") || url.endsWith(".tiff")
								|| url.endsWith(".ttf") || url.endsWith(".xps")
								|| url.endsWith(".eps") || url.endsWith(".ps")) {

							// The document address is appended as is to the viewer address and
							// loaded in this same WebView.
							String newUrl = "https://docs.google.com/viewer?url="
									+ url;
							webView.loadUrl(newUrl);
							return true;
						} else if (url.startsWith("sms:")) {
							// send sms

							Intent sendIntent = new Intent(
									Intent.ACTION_SENDTO, Uri.parse(url));

							startActivity(sendIntent);
							return true;

						} else if (url.startsWith("share:")) {
							// share media link

							String[] variableSplit = url.split(":");
							try {

								// For "share:abc%3D", splitting on ':' gives ["share", "abc%3D"]
								// and element 1 decodes to "abc=", the video id; a bare "share:"
								// has no element 1, and the exception is caught and the link still
								// counts as handled.
								String vid = URLDecoder.decode(variableSplit[1],
										"UTF-8");

								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);

								// Add data to the intent, the receiving app will
								// decide
								// what to do with it.
								sendIntent.setType("text/plain");

								String shareMessage = "http://www.youtube.com/watch?v="
										+ vid;

								sendIntent.putExtra(Intent.EXTRA_TEXT,
										shareMessage);
								sendIntent
										.putExtra(Intent.EXTRA_SUBJECT,
												"Interesting for you, check this!");
								// The chooser makes the user pick the target app each time.
								startActivity(Intent.createChooser(sendIntent,
										getString(R.string.share_title)));

								return true;

							} catch (Exception e) {
								e.printStackTrace();
								return true;
							}

						} else if (url.endsWith(".jpg")
								|| url.endsWith(".png")
								|| url.endsWith(".PNG")
								|| url.endsWith(".JPG")
								|| url.endsWith(".gif")
								|| url.endsWith(".GIF")
								|| url.endsWith(".jpeg")
								|| url.endsWith(".JPEG")) {

							// Only the listed all-lowercase or all-caps suffixes match, so ".Jpg"
							// loads inside the WebView instead.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(url), "image/*");
							startActivity(intent);
							return true;

						} else if (url.endsWith(".mp3")
								|| url.endsWith(".MP3")) {

							// Audio and video addresses go to whatever app handles the given MIME
							// type, so they are streamed outside this screen.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(url), "audio/mp3");
							startActivity(intent);
							return true;

						} else if (url.endsWith(".mp4")
								|| url.endsWith(".MP4")) {

							// to play video online
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(url), "video/mp4");
							startActivity(intent);
							return true;

						} else if (url.endsWith(".3gp")) {

							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(url), "video/3gp");
							startActivity(intent);
							return true;
						}

					} catch (Exception e) {
						// If no app accepts an intent, startActivity throws, the error is printed,
						// and the link falls to the default handling below.
						e.printStackTrace();

					}

				} else {
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}

				}
				// The base method returns false, which lets the WebView load the address itself.
				return super.shouldOverrideUrlLoading(view, url);
			}

		});

		webView.setWebChromeClient(new GeoPermissionChromeClient());

	}

	// hide title bar and apply theme colour
	private void setupTitleBar() {
		RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.title_bar_view);
		// The hidden bar still gets the action-bar colour from ThemeManager.
		titleBar.setVisibility(View.GONE);
		titleBar.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(context, -1));
	}

	/**
	 * Asks the user before granting geolocation permission to a requesting origin.
	 */
	public class GeoPermissionChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			// OK, cancel and dismissal each invoke the callback once, so the page always gets an
			// answer; the final false means the choice is not remembered for later requests.
			new AlertDialog.Builder(WebViewActivity.this)
					.setMessage(getString(R.string.location_request, origin))
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d, int w) {
									callback.invoke(origin, true, false);
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d, int w) {
									callback.invoke(origin, false, false);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface d) {
							callback.invoke(origin, false, false);
						}
					}).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets the WebView pause and resume its own work in step with the activity.
		webView.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
		webView.onPause();
	}

	private void goBack() {

		if (context == null) {
		} else {

			// Steps back through page history first; with no earlier page, normal back handling
			// closes the activity.
			if (webView != null && webView.canGoBack()) {
				webView.goBack();

			} else {

				onBackPressed();
			}
		}
	}

	private void goForward() {

		if (context == null) {
		} else {

			if (webView != null && webView.canGoForward()) {
				webView.goForward();
			}
		}
	}

	/**
	 * To check which view is clicked
	 * 
	 * @param v
	 */
	public void viewClickHandler(View v) {

		// The arrow views step through page history; any other id is ignored.
		switch (v.getId()) {

		case R.id.arrow_left_view:
			goBack();
			break;

		case R.id.arrow_right_view:
			goForward();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {

		if (context == null) {
		} else {

			if (webView != null) {

				// Teardown clears history and cache, stops loading and drops the references, so
				// goBack and goForward later see null.
				webView.clearHistory();

				// NOTE: clears RAM cache, if you pass true, it will also clear
				// the DISK cache.
				webView.clearCache(true);

				// Loading a blank page is optional, but will ensure that the
				// WebView isn't doing anything when you destroy it.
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
