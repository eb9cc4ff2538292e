/*
 * Keeps ad unit ids and interstitial counters in the private "ads_prefs" preferences and refreshes
 * the ids from a remote service. fetchAdIds posts the package name through postRequest, takes the
 * first object of the "admob_detail" array and writes each banner and interstitial id through the
 * static setters. ActionBrodcastListener starts that fetch when connectivity changes and
 * isNetworkAvailable reports a usable network. Getters fall back to fixed defaults when nothing is
 * stored. The interstitial count defaults come from static fields that a successful fetch
 * overwrites for the rest of the process.
 */
package com.lorreto.vblocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;

import com.lorreto.vblocker.util.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsProvider {
	/**
	 * Fallback for getInterstitial1Count when no value is stored. fetchAdIds replaces it from the
	 * server, so with nothing saved and a reply of "5", the getter returns 5 until the process
	 * restarts and the field is back to 3.
	 */
	public static int defaultInterstitial1Count = 3;
	public static int defaultInterstitial2Count = 3;
	public static int defaultInterstitial3Count = 3;

	/**
	 * While this is true, ActionBrodcastListener skips the fetch.
	 */
	private boolean requestInProgress;
	/**
	 * Sent as the "tag" form field of every fetch.
	 */
	private static String tagValue = "package";
	private Context context;

	public AdsProvider(Context context) {
		this.context = context;
	}

	/**
	 * Each setter opens the same "ads_prefs" file in private mode and uses commit, which writes to
	 * disk before returning.
	 */
	public static void setInterstitial1AppCounter(Context context, int count) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode
		SharedPreferences.Editor edit = appPref.edit();

		edit.putInt("interstitial1_app_counter", count);
		edit.commit();
	}

	/**
	 * Returns 1 when the counter was never stored.
	 */
	public static int getInterstitial1AppCounter(Context context) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode

		return appPref.getInt("interstitial1_app_counter",
				1);
	}

	public static void setInterstitial2AppCounter(Context context, int count) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode
		SharedPreferences.Editor edit = appPref.edit();

		edit.putInt("interstitial2_app_counter", count);
		edit.commit();
	}

	public static int getInterstitial2AppCounter(Context context) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode

		return appPref.getInt("interstitial2_app_counter",
				1);
	}


	public static void setInterstitial3AppCounter(Context context, int count) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode
		SharedPreferences.Editor edit = appPref.edit();

		edit.putInt("interstitial3_app_counter", count);
		edit.commit();
	}

	public static int getInterstitial3AppCounter(Context context) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode

		return appPref.getInt("interstitial3_app_counter",
				1);
	}

	/**
	 * Once written, this stored value takes priority over defaultInterstitial1Count in the getter.
	 */
	public static void setInterstitial1Count(Context context, int count) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode
		SharedPreferences.Editor edit = appPref.edit();

		edit.putInt("interstitial1_count", count);
		edit.commit();
	}

	public static int getInterstitial1Count(Context context) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode

		return appPref.getInt("interstitial1_count",
				defaultInterstitial1Count);
	}

	public static void setInterstitial2Count(Context context, int count) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode
		SharedPreferences.Editor edit = appPref.edit();

		edit.putInt("interstitial2_count", count);
		edit.commit();
	}

	public static int getInterstitial2Count(Context context) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode

		return appPref.getInt("interstitial2_count",
				defaultInterstitial2Count);
	}

	public static void setInterstitial3Count(Context context, int count) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode
		SharedPreferences.Editor edit = appPref.edit();

		edit.putInt("interstitial3_count", count);
		edit.commit();
	}

	public static int getInterstitial3Count(Context context) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode

		return appPref.getInt("interstitial3_count",
				defaultInterstitial3Count);
	}

	public static void setInterstitial2Id(Context context, String interstituial2) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode
		SharedPreferences.Editor edit = appPref.edit();

		edit.putString("interstitial2", interstituial2);
		edit.commit();
	}

	/**
	 * Returns the stored id, or the fixed placeholder string when none has been saved yet.
	 */
	public static String getInterstitial2Id(Context context) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode

		return appPref.getString("interstitial2",
				"ca-app-pub-0000000000000000/0000000000");
	}

	public static void setInterstitial1Id(Context context, String interstitial1) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode
		SharedPreferences.Editor edit = appPref.edit();

		edit.putString("interstitial1", interstitial1);
		edit.commit();
	}

	public static String getInterstitial1Id(Context context) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode

		return appPref.getString("interstitial1",
				 "ca-app-pub-0000000000000000/0000000000");
	}

	public static void setBanner1Id(Context context, String banner1) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode
		SharedPreferences.Editor edit = appPref.edit();

		edit.putString("banner1", banner1);
		edit.commit();
	}

	public static String getBanner1Id(Context context) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode

		return appPref
				.getString("banner1", "ca-app-pub-0000000000000000/1111111111");
	}

	public static void setBanner2Id(Context context, String banner2) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode
		SharedPreferences.Editor edit = appPref.edit();

		edit.putString("banner2", banner2);
		edit.commit();
	}

	public static void setBanner3Id(Context context, String banner3) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode
		SharedPreferences.Editor edit = appPref.edit();

		edit.putString("banner3", banner3);
		edit.commit();
	}

	public static void setBanner4Id(Context context, String banner4) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode
		SharedPreferences.Editor edit = appPref.edit();

		edit.putString("banner4", banner4);
		edit.commit();
	}

	public static void setBanner5Id(Context context, String banner5) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode
		SharedPreferences.Editor edit = appPref.edit();

		edit.putString("banner5", banner5);
		edit.commit();
	}

	public static void setBanner6Id(Context context, String banner6) {
		SharedPreferences appPref = context.getSharedPreferences(
				"ads_prefs", 0); // 0 - for private mode
		SharedPreferences.Editor edit = appPref.edit();

		edit.putString("banner6", banner6);
		edit.commit();
	}

	/**
	 * Inner receiver bound to its enclosing AdsProvider, so it uses that instance's context and
	 * flag rather than the context passed to onReceive.
	 */
	public class ActionBrodcastListener extends BroadcastReceiver {

		AdsProvider adsProvider = AdsProvider.this;

		@Override
		public void onReceive(Context context, Intent intent) {
			// A fetch needs all three conditions: the action is a connectivity change, a network
			// is up or coming up, and no request is flagged as running. The package name of the
			// stored context is then sent.
			if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())
					&& adsProvider.isNetworkAvailable(adsProvider.context)
					&& !adsProvider.requestInProgress) {
				DebugLog.logWithTag("TEST", "mHandler:");
				adsProvider.fetchAdIds(adsProvider.context.getPackageName());
			}
		}

	}

	/**
	 * Runs the POST on the calling thread and stores the reply; nothing is returned, and any
	 * failure is only logged.
	 */
	public void fetchAdIds(String packageName) {

		JSONObject jsonnn = null;
		try {

			// On API levels above 9, lifts StrictMode checks for the calling thread so the
			// blocking network call below is not refused when this runs on the main thread, as it
			// does from onReceive.
			if (android.os.Build.VERSION.SDK_INT > 9) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("tag", this.tagValue));// package
			nameValuePairs.add(new BasicNameValuePair("package", packageName));

			jsonnn = postRequest(
					"https://api.example/admob_apps_ids/get_admob_id.php",
					nameValuePairs);

			// A null reply, from a failed request or an unparsable body, leaves every stored value
			// unchanged.
			if (jsonnn != null) {
				// Only the first element is read; an empty array or a missing key throws
				// JSONException, which is caught below.
				JSONArray array = jsonnn.getJSONArray("admob_detail");

				JSONObject jsonObject = array.getJSONObject(0);

				// Values are written one at a time, so if a later key is missing, the ids already
				// committed stay saved.
				AdsProvider.setBanner1Id(context,
						jsonObject.getString("banner_id1"));
				setBanner2Id(context, jsonObject.getString("banner_id2"));
				setBanner3Id(context, jsonObject.getString("banner_id3"));
				setBanner4Id(context, jsonObject.getString("banner_id4"));
				setBanner5Id(context, jsonObject.getString("banner_id5"));
				setBanner6Id(context, jsonObject.getString("banner_id6"));

				setInterstitial1Id(context,
						jsonObject.getString("interistitial1"));
				setInterstitial2Id(context,
						jsonObject.getString("interistitial2"));

				// Counts arrive as strings. A non-numeric one throws NumberFormatException, which
				// the generic catch handles, after all ids have been stored.
				defaultInterstitial1Count = Integer.parseInt(jsonObject
						.getString("interistitial1_count"));
				defaultInterstitial2Count = Integer.parseInt(jsonObject
						.getString("interistitial2_count"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
			DebugLog.logWithTag("TEST", "AP Err:" + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logWithTag("TEST", "AP Err: " + e.getMessage());
		}

	}

	/**
	 * Treats a null context as connected and returns true. Otherwise it reports whether the active
	 * network is connected or connecting, and no active network gives false.
	 */
	private boolean isNetworkAvailable(Context context) {
		boolean received = true;
		if (context != null) {
			boolean mnetUp = false;
			ConnectivityManager mcm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = mcm.getActiveNetworkInfo();
			if (activeNetwork != null) {
				mnetUp = activeNetwork.isConnectedOrConnecting();
			}
			return mnetUp;
		}
		return received;
	}

	/**
	 * Sends the pairs as a URL-encoded form body and parses the reply into a JSONObject, returning
	 * null when no parse attempt succeeds.
	 */
	private JSONObject postRequest(String link, List<NameValuePair> nameValuePairs) {

		HttpClient httpclient;
		HttpPost httppost;
		InputStream in = null;
		String result = "";

		try {
			// Create a new HttpClient and Post Header
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(link);
			// Add your data

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			// If the request threw, in stays null, the reader below fails at once, and result
			// stays empty.
			HttpEntity entity = response.getEntity();

			in = entity.getContent();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					in, "utf-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = "";
			while ((line = reader.readLine()) != null) {
				// readLine drops line endings, so each line is re-terminated with a newline before
				// parsing.
				sb.append(line + "\n");
			}
			in.close();
			reader.close();
			result = sb.toString();
		} catch (Exception e) {
		}
		// Parsing falls back through looser attempts: the whole body, then the span from the first
		// '{' to the last '}', then the body with its first one, two or three characters removed.
		// A body of ok{"a":1} fails the first try and succeeds on the second. An empty body fails
		// every step, because indexOf gives -1 and substring throws, and ends as null.
		JSONObject jsonObject = null;

		try {
			jsonObject = new JSONObject(result);
		} catch (Exception n) {
			try {
				jsonObject = new JSONObject(result.substring(result.indexOf("{"),
						result.lastIndexOf("}") + 1));
			} catch (Exception e) {
				try {
					jsonObject = new JSONObject(result.substring(1));
				} catch (Exception o) {
					try {
						jsonObject = new JSONObject(result.substring(2));
					} catch (Exception p) {
						try {
							jsonObject = new JSONObject(result.substring(3));
						} catch (Exception p1) {
							jsonObject = null;
						}

					}
				}

			}
		}
		// The raw body is logged whether or not parsing succeeded.
		DebugLog.logWithTag("TEST", "Ads Response:" + result.toString());
		return jsonObject;
	}
}
