/*
 * Keeps the local spam-number table and a remote community list in step over HTTP form posts, and
 * answers single-number lookups and searches against the remote list. Each public entry point
 * stores the caller's Context in a shared field, checks connectivity and, when forced or after a
 * time gap, starts a background task. Each task kind has its own field, and starting one cancels
 * the previous instance of that kind. Upload tasks pick local rows by their reported or sync flag,
 * send one item as form fields or several as a JSON array, and then rewrite the matching local
 * rows from the reply. Download paths either upsert the returned rows or, on the forced path,
 * replace the table once flagged rows have been uploaded. Every network helper records a success
 * message or a failure reason through TrackerManager.
 */
package com.lorreto.vblocker.billing;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.database.SpamDatabase;
import com.lorreto.vblocker.model.AttachmentInfo;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.ApiConfig;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance. Tasks and helpers read the context field when they run, not when they
 * were started, so whichever entry point ran last decides the Context that running tasks use.
 */
public class SpamSyncManager {
    /**
     * Overwritten by every public entry point that receives a non-null Context. The network
     * helpers use this field for preferences, database writes and tracking, even when a different
     * Context is passed in as a parameter.
     */
    private Context context;
    /**
     * One field per task kind. The matching start method cancels the held instance before
     * replacing it.
     */
    private ServerNewSpamCountTask serverCountTask;
    private ReportSpamTask reportSpamTask;
    private ReportLocalToServerTask reportLocalToServerTask;
    private ReportServerToLocalTask reportServerToLocalTask;
    private InternetCheckTask internetCheckTask;
    private PushForceUpdateServerToLocalTask pushUpdateTask;
    private static SpamSyncManager instance;
    private PushForceServerToLocalTask pushForceServerToLocalTask;

    /**
     * Created on the first call. Later calls return the same object, so task fields and the stored
     * context persist between callers.
     */
    public static SpamSyncManager getInstance() {
        if (instance == null) {
            instance = new SpamSyncManager();
        }
        return instance;
    }

    private SpamSyncManager() {

    }

    /**
     * Starts a fetch of the remote new-spam count when connected. A forced call always fetches; an
     * unforced call fetches only when more than two hours have passed since the stored
     * count-update time.
     */
    public void requestNewSpamCount(Context context, String countryLocale, String lastServerSyncTimestamp, boolean forceSync) {
        // A null Context makes the call do nothing at all: no field is updated and no task starts.
        if(context==null){

        }
        else{
            this.context = context;
            if (VBlockerUtils.isNetworkConnected(this.context)) {
                // check for internet connectivity
                if (forceSync) {
                    startServerCountTask(countryLocale, lastServerSyncTimestamp);
                } else {
                    // Worked example: if the stored time is 3 hours before now, diffTime is
                    // 10,800,000, which is over 7,200,000, so the task starts. At 1 hour it is
                    // 3,600,000 and nothing happens.
                    long lastSyncTime = PreferenceStore.getServerSpamCountUpdateTime(this.context);
                    long currentTime = System.currentTimeMillis();
                    long diffTime = currentTime - lastSyncTime;
                    if (diffTime > 7200000L) { // 2 hours
                        startServerCountTask(countryLocale, lastServerSyncTimestamp);
                    }
                }
            }
        }
    }

    /**
     * Uploads rows not yet reported to the community list. Only a forced call does anything; with
     * forceSync false it logs and returns.
     */
    public void reportSpamToCommunity(Context context, boolean forceSync) {
        DebugLog.log("reportSpamToCommunity forceSync->" + forceSync);
        if(context==null){

        }
        else{
            this.context = context;
            if (VBlockerUtils.isNetworkConnected(this.context)) {
                DebugLog.log("reportSpamToCommunity isInternetConnected->" + VBlockerUtils.isNetworkConnected(this.context));
                // check for internet connectivity
                if (forceSync) {
                    startReportSpamTask();
                }
            }
        }
    }

    /**
     * Pushes rows whose sync status is "TRUE" to the server. A forced call starts at once;
     * otherwise it starts only after more than twelve hours since the stored local-to-server
     * update time.
     */
    public void updateLocalToServer(Context context, boolean forceSync) {
        DebugLog.log("updateLocalToServer forceSync->" + forceSync);
        if(context==null){

        }
        else{
            this.context = context;
            if (VBlockerUtils.isNetworkConnected(this.context)) {
                DebugLog.log("isInternetConnected->" + VBlockerUtils.isNetworkConnected(this.context));
                // check for internet connectivity
                if (forceSync) {

                    startReportLocalToServerTask();
                } else {
                    // Worked example: a stored time 13 hours ago gives a diffTime of 46,800,000,
                    // which is over 43,200,000, so the upload starts. At 11 hours (39,600,000) it
                    // is skipped.
                    long lastSyncTime = PreferenceStore.getLocalServerUpdateTime(this.context);
                    long currentTime = System.currentTimeMillis();
                    long diffTime = currentTime - lastSyncTime;
                    if (diffTime > 43200000L) { // 12 hours
                        DebugLog.log("SPAM_LOCAL_TO_SERVER_UPDATE_DURATION->");

                        startReportLocalToServerTask();
                    }
                }
            }
        }
    }

    /**
     * Downloads remote rows into the local table. It needs both connectivity and forceSync; there
     * is no time-based path here.
     */
    public void updateServerToLocal(Context context, boolean forceSync) {
        DebugLog.log("updateServerToLocal forceSync->" + forceSync);
        if(context==null){

        }
        else{
            this.context = context;
            DebugLog.log("isInternetConnected->" + VBlockerUtils.isNetworkConnected(this.context));
            // check for internet connectivity
            if (VBlockerUtils.isNetworkConnected(this.context) && forceSync) {
                startReportServerToLocalTask();
            }
        }
    }

    /**
     * Each start method below follows the same pattern: call cancel2(true) on any previous task of
     * that kind, drop it, then create and execute a fresh one. The field then holds at most one
     * instance per kind.
     */
    private void startServerCountTask(String countryLocale, String lastServerSyncTimestamp) {
        if (serverCountTask != null) {
            serverCountTask.cancel2(true);
            serverCountTask = null;
        }
        serverCountTask = new ServerNewSpamCountTask(countryLocale, lastServerSyncTimestamp);
        serverCountTask.execute2();
    }

    private void startReportSpamTask() {
        if (reportSpamTask != null) {
            reportSpamTask.cancel2(true);
            reportSpamTask = null;
        }
        reportSpamTask = new ReportSpamTask();
        reportSpamTask.execute2();
    }

    private void startReportLocalToServerTask() {
        if (reportLocalToServerTask != null) {
            reportLocalToServerTask.cancel2(true);
            reportLocalToServerTask = null;
        }
        reportLocalToServerTask = new ReportLocalToServerTask();
        reportLocalToServerTask.execute2();
    }

    private void startReportServerToLocalTask() {
        if (reportServerToLocalTask != null) {
            reportServerToLocalTask.cancel2(true);
            reportServerToLocalTask = null;
        }
        reportServerToLocalTask = new ReportServerToLocalTask();
        reportServerToLocalTask.execute2();
    }

    /**
     * Uploads local rows whose reported flag is "FALSE". Success is recorded per row in the
     * database by the helpers, not through this task's Boolean result.
     */
    public class ReportSpamTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            DebugLog.log("ReportSpamTask onPreExecute");
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            try {
                DebugLog.log("ReportSpamTask doInBackground");
                // Selects by the reported flag. addSpamToServer and addSpamJsonToServer set the
                // flag to "TRUE" on rows the server accepted, so those rows are not selected on
                // the next run.
                ArrayList<SpamItem> spamList = SpamDatabase.getSpamItemsByReported(context, "FALSE");
                if (spamList != null && spamList.size() > 0) {
                    int size = spamList.size();
                    DebugLog.log("ReportSpamTask getSpamListByReported->" + size);
                    // A single row goes through the form-field endpoint; two or more go as one
                    // JSON array, so the batch endpoint is only used for lists of two or more.
                    if (size == 1) {
                        SpamItem item = spamList.get(0);
                        addSpamToServer(context, item);
                    } else {
                        addSpamJsonToServer(context, spamList);
                    }
                }
            } catch (Exception e) {
                return false;
            }
            // Both the normal path and the exception path return false, so onPostExecute2 always
            // receives false from this task.
            return false;
        }


        @Override
        protected void onPostExecute2(Boolean result) {
            // With a null context only the log and the superclass call are skipped. No follow-up
            // work depends on the result here.
            if(context==null){

            }
            else{
                super.onPostExecute2(result);
                DebugLog.log("ReportSpamTask onPostExecute");
            }
        }
    }

    /**
     * Sends local edits, meaning rows flagged with sync status "TRUE", to the server's update
     * endpoints, using one request for a single row or a JSON batch for more.
     */
    public class ReportLocalToServerTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            DebugLog.log("ReportLocalToServerTask onPreExecute->");
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            try {
                DebugLog.log("ReportLocalToServerTask doInBackground->");
                // Rows are selected by sync status "TRUE". After the server accepts an update, the
                // helpers clear that status to "", so the row is not picked again.
                ArrayList<SpamItem> spamList = SpamDatabase.getSpamItemsBySyncStatus(context, "TRUE");
                if (spamList != null && spamList.size() > 0) {
                    int size = spamList.size();
                    DebugLog.log("ReportLocalToServerTask size->" + size);
                    if (size == 1) {
                        SpamItem item = spamList.get(0);
                        updateSpamToServer(context, item);
                    } else {
                        updateSpamJsonToServer(context, spamList);
                    }
                }
            } catch (Exception e) {
                return false;
            }
            // Returns false on success and on failure alike. Nothing downstream acts on the
            // result.
            return false;
        }


        @Override
        protected void onPostExecute2(Boolean result) {
            if(context==null){

            }
            else{
                super.onPostExecute2(result);
                DebugLog.log("ReportLocalToServerTask onPostExecute->");
            }
        }
    }

    /**
     * Incremental download. It fetches rows changed since the last stored server-to-local time and
     * upserts them through processServerToLocalSync.
     */
    public class ReportServerToLocalTask extends BackgroundTask<Void, Void, Boolean> {
        /**
         * Despite its name, this field is filled with the user's country locale in onPreExecute2
         * and is passed as the locale argument.
         */
        String lastSyncTime;
        String lastServerSyncTimestamp;

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            if(context==null){

            }
            else{
                DebugLog.log("ReportServerToLocalTask onPreExecute->");
                // Both values are captured here and then used by doInBackground2. With a null
                // context they stay null, and getSpamListFromServer then omits the timestamp
                // fields.
                lastSyncTime = PreferenceStore.getUserCountryLocale(context);
                lastServerSyncTimestamp = PreferenceStore.getServerToLocalLastmodTime(context);
            }
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            try {
                DebugLog.log("ReportServerToLocalTask doInBackground->");
                // The boolean from processServerToLocalSync is ignored. That method catches its
                // own exceptions, so this task reports true unless setLocalCount throws.
                processServerToLocalSync(lastSyncTime, lastServerSyncTimestamp);
                // The local counter is reset to 0 after every sync attempt that does not throw,
                // including one that returned no rows.
                PreferenceStore.setLocalCount(context, 0);
            } catch (Exception e) {
                return false;
            }
            return true;
        }


        @Override
        protected void onPostExecute2(Boolean result) {
            if(context==null){

            }
            else{
                DebugLog.log("onPostExecute->");
                super.onPostExecute2(result);
                if (result) {
                    // On success this broadcasts the completion action, re-initialises
                    // BlockingManager with the argument 6, and starts the count notification, in
                    // that order.
                    context.sendBroadcast(new Intent("vblocker.intent.action.SPAM_SYNC_COMPLETED"));

                    BlockingManager.getInstance().initialize(context, 6);

                    DebugLog.log("SPAM COMM NOTI->");
                    BlockingManager.getInstance().startNotifyCount(context);
                }
            }
        }
    }

    /**
     * Fetches remote rows for the given locale and timestamp and upserts each one locally. It
     * returns true only when the server sent at least one row and no exception escaped.
     */
    public boolean processServerToLocalSync(String lastSyncTime, String lastServerSyncTimestamp) {
        // The first parameter carries the country locale, as the log text shows, even though it is
        // named lastSyncTime.
        DebugLog.log("processServerToLocalSync countryLocale->" + lastSyncTime + " lastServerSyncTimestamp->" + lastServerSyncTimestamp);
        boolean result = false;
        try {
            // Through getSpamListFromServer this also advances the stored server-to-local time
            // when the request succeeds, even if the reply was empty.
            ArrayList<SpamItem> spamList = getSpamListFromServer(context, lastSyncTime, lastServerSyncTimestamp);
            if (spamList != null && spamList.size() > 0) {
                int size = spamList.size();
                DebugLog.log("processServerToLocalSync size->" + size);
                for (int i = 0; i < size; i++) {
                    SpamItem spamItem = spamList.get(i);
                    if (spamItem != null) {
                        // Upsert: an entry already present, as decided by spamItemExists, is
                        // updated in place, otherwise it is inserted. Null items are skipped.
                        boolean isExist = SpamDatabase.spamItemExists(context, spamItem);
                        DebugLog.log("isSpamEntryExist result->" + isExist);
                        if (isExist) {
                            DebugLog.log("updateSpamItem");
                            SpamDatabase.updateSpamItemApi(context, spamItem);
                        } else {
                            DebugLog.log("addSpamItem");
                            SpamDatabase.addSpamItem(context, spamItem);
                        }
                    }
                }
                result = true;
            } else {
                result = false;
            }

            // Reached whenever no exception occurred, with or without rows. It marks the first
            // sync done and resets the stored new-spam count to "0". An exception skips both
            // writes.
            PreferenceStore.setFirstTimeSync(context, true);
            PreferenceStore.setServerNewSpamCount(context, "0");
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Fetches the remote new-spam count and, when it is positive, triggers the count notification
     * after the task finishes.
     */
    public class ServerNewSpamCountTask extends com.lorreto.vblocker.util.BackgroundTask<Void, Void, Boolean> {
        String countryLocale;
        String lastServerSyncTimestamp;
        String newSpamCount;

        public ServerNewSpamCountTask(String countryLocale, String lastServerSyncTimestamp) {
            this.countryLocale = countryLocale;
            this.lastServerSyncTimestamp = lastServerSyncTimestamp;
        }

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            boolean result = false;
            try {
                // getServerNewSpamCount catches its own errors and returns "0", so result is true
                // on nearly every run and failures show up as a zero count.
                newSpamCount = getServerNewSpamCount(context,countryLocale, lastServerSyncTimestamp);
                result = true;
            } catch (Exception e) {
                result = false;
            }
            return result;
        }


        @Override
        protected void onPostExecute2(Boolean result) {
            if(context==null){

            }
            else{
                super.onPostExecute2(result);
                if (result) {
                    // The update time is written as -1 after every successful fetch, whatever the
                    // count was.
                    PreferenceStore.setServerSpamCountUpdateTime(context, -1);
                    try {
                        // Worked example: a count of "3" parses to 3 and starts the notification,
                        // while "0" does not. A non-numeric value throws NumberFormatException,
                        // which is swallowed, so no notification is sent.
                        if (Integer.parseInt(newSpamCount) > 0) {
                            BlockingManager.getInstance().startNotifyCount(context);
                        }
                    } catch (NumberFormatException e) {

                    }
                }
            }
        }
    }

    /**
     * Posts the count query and returns the "count" field of the first element of the
     * "VBlockerApp" array. Any empty, "[]", empty-array or failed response yields "0".
     */
    public String getServerNewSpamCount(Context context,String countryLocale, String lastServerSyncTimestamp) {
        DebugLog.log("getServerNewSpamCount API" + countryLocale + " lastServerSyncTimestamp-->" + lastServerSyncTimestamp);
        String count = "0";
        String message = "";
        boolean isError = false;
        try {
            HttpClient client = new DefaultHttpClient();
            // The endpoint is the address returned by the session manager's decode of
            // ApiConfig.encodedKey, with the script name appended. Every request in this class
            // builds its URL the same way.
            HttpPost post = new HttpPost(BlockerApplication.getSessionManager().decode(ApiConfig.encodedKey)+"api-v1.php");
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            // The "new_spam_count" field selects the count query on the shared api-v1.php script.
            // The same timestamp is sent as both "lastmodified" and "datetime".
            list.add(new BasicNameValuePair("new_spam_count", "new_spam_count"));
            list.add(new BasicNameValuePair("countrylocale", countryLocale));
            list.add(new BasicNameValuePair("lastmodified", lastServerSyncTimestamp));
            list.add(new BasicNameValuePair("datetime", lastServerSyncTimestamp));
            post.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
            HttpResponse res = client.execute(post);
            String response = EntityUtils.toString(res.getEntity());
            DebugLog.logWithTag("TEST","getServerNewSpamCount response:" + response);
            // An empty body or a literal "[]" (compared without regard to case) is treated as no
            // data, before any JSON parsing is tried.
            if (TextUtils.isEmpty(response) || response.equalsIgnoreCase("[]")) {
                count = "0";
            } else {
                JSONObject responseJSON = new JSONObject(response);
                if (responseJSON != null) {
                    JSONArray jArray = responseJSON.getJSONArray("VBlockerApp");
                    if (jArray != null && jArray.length() > 0) {
                        JSONObject countJSON = (JSONObject) jArray.get(0);
                        if (countJSON != null) {
                            // The raw string is stored in preferences before it is validated as a
                            // number, so a non-numeric value is stored but never broadcast.
                            count = countJSON.getString("count");
                            PreferenceStore.setServerNewSpamCount(this.context, count);
                            try {
                                int ct = Integer.parseInt(count);
                                if (ct > 0) {
                                    // The count-updated broadcast goes out only for a positive
                                    // integer, and it is sent from inside this method, before the
                                    // task's onPostExecute2 runs.
                                    context.sendBroadcast(new Intent("vblocker.intent.action.SPAM_COUNT_UPDATED"));
                                }
                            } catch (NumberFormatException e) {

                            }
                        } else {
                            count = "0";
                        }
                    } else {
                        count = "0";
                    }
                } else {
                    count = "0";
                }
            }
        } catch (Exception e) {
            // A missing "VBlockerApp" or "count" key, a parse error or a network failure all end
            // here. count keeps whatever it held at that point, which is "0" unless the failure
            // came after it was assigned.
            e.printStackTrace();
            isError = true;
            DebugLog.log("getServerNewSpamCount API" + e.getMessage());
            message = "Get Server new spam count " + " - false Reason- " + e.getMessage();
        }
        DebugLog.log("getServerNewSpamCount API count-->" + count);
        if (!isError){
            message = "Get Server new spam count " + " - true";
        }
        // Tracking uses this.context, not the context parameter, so the message goes to the last
        // Context stored by an entry point.
        TrackerManager.getInstance().trackScreen(this.context, message);
        return count;
    }

    /**
     * Downloads spam rows for a locale. It returns null for an empty or "[]" reply or an empty
     * array, and otherwise a list of SpamItem built from each JSON object.
     */
    public ArrayList<SpamItem> getSpamListFromServer(Context context,String countryLocale, String lastServerSyncTimestamp) {
        ArrayList<SpamItem> spamList = null;
        String message = "";
        boolean isError = false;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(BlockerApplication.getSessionManager().decode(ApiConfig.encodedKey)+"api-v1.php");
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            // With an empty or null timestamp the timestamp fields are left out, so the request
            // carries only the locale. The forced path relies on this to receive the full list.
            if (!TextUtils.isEmpty(lastServerSyncTimestamp)) {
                list.add(new BasicNameValuePair("lastmodified", lastServerSyncTimestamp));
                list.add(new BasicNameValuePair("datetime", lastServerSyncTimestamp));
            }
            list.add(new BasicNameValuePair("countrylocale", countryLocale));
            post.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
            HttpResponse res = client.execute(post);
            String response = EntityUtils.toString(res.getEntity());
            DebugLog.logWithTag("TEST","getSpamListFromServer response:" + response);
            if (TextUtils.isEmpty(response) || response.equalsIgnoreCase("[]")) {
                spamList = null;
            } else {
                JSONObject responseJSON = new JSONObject(response);
                if (responseJSON != null) {
                    JSONArray jArray = responseJSON.getJSONArray("VBlockerApp");
                    if (jArray != null && jArray.length() > 0) {
                        // The list is created before the loop. A row missing any of the fifteen
                        // keys throws out of the loop, and the method returns the items parsed
                        // before that row.
                        spamList = new ArrayList<SpamItem>();
                        int length = jArray.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject json = (JSONObject) jArray.get(i);
                            if (json != null) {
                                SpamItem spamItem = new SpamItem();

                                // All fields are read as strings with getString, so a missing key
                                // fails the whole remaining parse instead of producing a default
                                // value.
                                spamItem.setCountryLocale(json.getString("countrylocale"));
                                spamItem.setCountryCode(json.getString("countrycode"));
                                spamItem.setDeviceId(json.getString("deviceid"));
                                spamItem.setAppVersion(json.getString("appversion"));
                                spamItem.setDeviceName(json.getString("devicename"));
                                spamItem.setDeviceVersion(json.getString("deviceversion"));
                                spamItem.setSpamNumber(json.getString("spamnumber"));
                                spamItem.setSpamTitle(json.getString("spamtitle"));
                                spamItem.setCategory(json.getString("category"));
                                spamItem.setMessage(json.getString("message"));
                                spamItem.setTimestamp(json.getString("timestamp"));
                                spamItem.setStatus(json.getString("status"));
                                spamItem.setBlockCount(json.getString("blockcount"));
                                spamItem.setTotalBlockCount(json.getString("totalblockcount"));
                                spamItem.setLastModified(json.getString("lastmodified"));

                                spamList.add(spamItem);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On failure the stored server-to-local time is left unchanged, so the next
            // incremental fetch asks again from the older timestamp.
            isError = true;
            e.printStackTrace();
            DebugLog.log("getSpamListFromServer API" + e.getMessage());
            message = "Get Spam List From server " + " - false Reason- " + e.getMessage();
        }

        if (!isError) {
            message = "Get Spam List From server " + " - true";
            // Success, including an empty reply, moves the stored server-to-local time to now.
            // This is the timestamp ReportServerToLocalTask sends on its next run.
            PreferenceStore.setServerToLocalLastmodTime(this.context, DateUtil.getNowTimestamp());
            DebugLog.log("getServerToLocalLastModifiedTime->" + PreferenceStore.getServerToLocalLastmodTime(this.context));
        }

        TrackerManager.getInstance().trackScreen(this.context, message);

        return spamList;
    }

    /**
     * Sends one item as form fields to the add endpoint. On a "success" of "TRUE" it marks the
     * local row as reported and returns the database update's result; otherwise it returns false.
     */
    public boolean addSpamToServer(Context context,SpamItem spamItem) {
        boolean result = false;
        String message = "";
        boolean isError = false;
        try {
            DebugLog.log("addSpamToServer API num->" + spamItem.getSpamNumber() + " Name->" + spamItem.getSpamTitle() + "Message-->" + spamItem.getMessage());
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(BlockerApplication.getSessionManager().decode(ApiConfig.encodedKey)+"add-spam-v1.php");
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair(ApiConfig.spamTitleKey, spamItem.getSpamTitle()));
            list.add(new BasicNameValuePair(ApiConfig.spamNumberKey, spamItem.getSpamNumber()));
            list.add(new BasicNameValuePair(ApiConfig.categoryKey, spamItem.getCategory()));
            list.add(new BasicNameValuePair(ApiConfig.messageKey, spamItem.getMessage()));
            list.add(new BasicNameValuePair(ApiConfig.countryLocaleKey, spamItem.getCountryLocale()));
            list.add(new BasicNameValuePair(ApiConfig.countryCodeKey, spamItem.getCountryCode()));
            list.add(new BasicNameValuePair(ApiConfig.deviceIdKey, spamItem.getDeviceId()));
            list.add(new BasicNameValuePair(ApiConfig.deviceNameKey, spamItem.getDeviceName()));
            list.add(new BasicNameValuePair(ApiConfig.deviceVersionKey, spamItem.getDeviceVersion()));
            list.add(new BasicNameValuePair(ApiConfig.appVersionKey, spamItem.getAppVersion()));
            list.add(new BasicNameValuePair(ApiConfig.statusKey, spamItem.getStatus()));
            list.add(new BasicNameValuePair(ApiConfig.blockCountKey, spamItem.getBlockCount()));
            list.add(new BasicNameValuePair(ApiConfig.timestampKey, spamItem.getTimestamp()));
            list.add(new BasicNameValuePair(ApiConfig.lastModifiedKey, spamItem.getLastModified()));
            list.add(new BasicNameValuePair(ApiConfig.totalBlockCountKey, spamItem.getTotalBlockCount()));
            // lastModified is sent twice, under its ApiConfig key and as "datetime".
            list.add(new BasicNameValuePair("datetime", spamItem.getLastModified()));
            post.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
            HttpResponse res = client.execute(post);
            String response = EntityUtils.toString(res.getEntity());
            DebugLog.logWithTag("TEST","addSpamToServer response:" + response);
            if (TextUtils.isEmpty(response) || response.equalsIgnoreCase("[]")) {
                result = false;
            } else {
                JSONObject responseJSON = new JSONObject(response);
                if (responseJSON != null) {
                    // The reply must be a JSON object with a "success" key. A missing key throws,
                    // the call is logged as a failure, and the result stays false.
                    String success = responseJSON.getString("success");
                    if (!TextUtils.isEmpty(success) && "TRUE".equalsIgnoreCase(success)) {
                        // After a successful add, the entry is marked reported "TRUE" and keeps
                        // its lastModified value. The row is located by number, timestamp and
                        // device id.
                        SpamItem tempItem = new SpamItem();
                        tempItem.setLastModified(spamItem.getLastModified());
                        tempItem.setSpamReported("TRUE");
                        result = SpamDatabase.updateSpamItemLocal(this.context,spamItem.getSpamNumber(), spamItem.getTimestamp(), spamItem.getDeviceId(), tempItem);
                        // Cleared only after an accepted add; a rejected or failed add leaves the
                        // flag as it was.
                        PreferenceStore.setSpamSyncNeeded(this.context, false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isError = true;
            DebugLog.log("addSpamToServer ERR num->" + e.getMessage());
            message = "Add Spam to server " + " - false Reason- " + e.getMessage();
        }
        DebugLog.log("addSpamToServer API result->" + result);
        if (!isError){
            message = "Add Spam to server " + " - true";
        }
        TrackerManager.getInstance().trackScreen(this.context, message);
        return result;
    }

    /**
     * Batch form of addSpamToServer. It posts all items as one JSON array and then marks each row
     * that the server reports as accepted.
     */
    public boolean addSpamJsonToServer(Context context,ArrayList<SpamItem> spamList) {
        boolean result = false;
        String message = "";
        boolean isError = false;
        if (spamList != null && spamList.size() > 0) {
            int size = spamList.size();
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < size; i++) {
                SpamItem spamItem = spamList.get(i);
                // A JSONException on one item skips only that item. It is left out of the array
                // and so stays unreported locally.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(ApiConfig.statusKey, spamItem.getStatus());
                    jsonObject.put(ApiConfig.spamTitleKey, spamItem.getSpamTitle());
                    jsonObject.put(ApiConfig.spamNumberKey, spamItem.getSpamNumber());
                    jsonObject.put(ApiConfig.categoryKey, spamItem.getCategory());
                    jsonObject.put(ApiConfig.messageKey, spamItem.getMessage());
                    jsonObject.put(ApiConfig.countryLocaleKey, spamItem.getCountryLocale());
                    jsonObject.put(ApiConfig.countryCodeKey, spamItem.getCountryCode());
                    jsonObject.put(ApiConfig.deviceIdKey, spamItem.getDeviceId());
                    jsonObject.put(ApiConfig.deviceNameKey, spamItem.getDeviceName());
                    jsonObject.put(ApiConfig.deviceVersionKey, spamItem.getDeviceVersion());
                    jsonObject.put(ApiConfig.appVersionKey, spamItem.getAppVersion());
                    jsonObject.put(ApiConfig.blockCountKey, spamItem.getBlockCount());
                    jsonObject.put(ApiConfig.timestampKey, spamItem.getTimestamp());
                    jsonObject.put(ApiConfig.lastModifiedKey, spamItem.getLastModified());
                    jsonObject.put("datetime", spamItem.getLastModified());
                    jsonObject.put(ApiConfig.totalBlockCountKey, spamItem.getTotalBlockCount());
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    DebugLog.log("addSpamJsonToServer ERR->" + e.getLocalizedMessage());
                }
            }
            // If no items could be serialised, no request is made and the method returns false,
            // but the tracker still records a "true" message because isError stays false.
            if (jsonArray != null && jsonArray.length() > 0) {
                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpPost post = new HttpPost(BlockerApplication.getSessionManager().decode(ApiConfig.encodedKey)+"add-spam-json-v1.php");
                    List<NameValuePair> list = new ArrayList<NameValuePair>();
                    // The whole array goes in one form field, "add_spammer_json", as its JSON
                    // text.
                    list.add(new BasicNameValuePair("add_spammer_json", jsonArray.toString()));
                    post.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
                    HttpResponse res = client.execute(post);
                    String response = EntityUtils.toString(res.getEntity());
                    DebugLog.logWithTag("TEST","addSpamToServer response:" + response);
                    if (TextUtils.isEmpty(response) || response.equalsIgnoreCase("[]")) {
                        result = false;
                    } else {
                        JSONObject responseJSON = new JSONObject(response);
                        if (responseJSON != null) {
                            // This is a plain substring test for "false" anywhere in the raw
                            // reply. A single rejected row, or the word in any field value, marks
                            // the spam sync as still needed.
                            if(response.contains("FALSE".toLowerCase())){
                                PreferenceStore.setSpamSyncNeeded(this.context,true);
                            }
                            else{
                                PreferenceStore.setSpamSyncNeeded(this.context,false);
                            }

                            // Each reply element names a row by timestamp, number and device id.
                            // The local update uses these values from the reply, not from the
                            // submitted list.
                            JSONArray jArray = responseJSON.getJSONArray("VBlockerApp");
                            if (jArray != null && jArray.length() > 0) {
                                int length = jArray.length();
                                for (int i = 0; i < length; i++) {
                                    JSONObject object = jArray.getJSONObject(i);
                                    String success = object.getString("success");
                                    if (!TextUtils.isEmpty(success) && "TRUE".equalsIgnoreCase(success)) {
                                        String timestamp = object.getString(ApiConfig.timestampKey);
                                        String spamNumber = object.getString(ApiConfig.spamNumberKey);
                                        String deviceId = object.getString(ApiConfig.deviceIdKey);
                                        String lastModified = object.getString(ApiConfig.lastModifiedKey);

                                        SpamItem sItem =new SpamItem();
                                        sItem.setLastModified(lastModified);
                                        sItem.setSpamReported("TRUE");

                                        // result is overwritten for every accepted element, so the
                                        // method's return value reflects only the last accepted
                                        // row's database update.
                                        result = SpamDatabase.updateSpamItemLocal(this.context,spamNumber, timestamp, deviceId, sItem);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isError = true;
                    DebugLog.log("addSpamJsonToServer ER->" + e.getMessage());
                    message = "Add Spam Json to server " + " - false Reason- " + e.getMessage();
                }
            }
        }

        if (!isError){
            message = "Add Spam Json to server " + " - true";
        }

        TrackerManager.getInstance().trackScreen(this.context, message);
        return result;
    }

    /**
     * Sends one edited item to the update endpoint, including its old number. When the server
     * accepts it, the local row's sync fields are reset.
     */
    public boolean updateSpamToServer(Context context,SpamItem spamItem) {
        boolean result = false;
        DebugLog.log("updateSpamToServer API num->" + spamItem.getSpamNumber() + " Name->" + spamItem.getSpamTitle());
        String message = "";
        boolean isError = false;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(BlockerApplication.getSessionManager().decode(ApiConfig.encodedKey)+"update-spam-v1.php");
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair(ApiConfig.spamTitleKey, spamItem.getSpamTitle()));
            list.add(new BasicNameValuePair(ApiConfig.spamNumberKey, spamItem.getSpamNumber()));
            list.add(new BasicNameValuePair(ApiConfig.categoryKey, spamItem.getCategory()));
            list.add(new BasicNameValuePair(ApiConfig.messageKey, spamItem.getMessage()));
            list.add(new BasicNameValuePair(ApiConfig.countryLocaleKey, spamItem.getCountryLocale()));
            list.add(new BasicNameValuePair(ApiConfig.countryCodeKey, spamItem.getCountryCode()));
            list.add(new BasicNameValuePair(ApiConfig.deviceIdKey, spamItem.getDeviceId()));
            list.add(new BasicNameValuePair(ApiConfig.deviceNameKey, spamItem.getDeviceName()));
            list.add(new BasicNameValuePair(ApiConfig.deviceVersionKey, spamItem.getDeviceVersion()));
            list.add(new BasicNameValuePair(ApiConfig.appVersionKey, spamItem.getAppVersion()));
            list.add(new BasicNameValuePair(ApiConfig.statusKey, spamItem.getStatus()));
            list.add(new BasicNameValuePair(ApiConfig.blockCountKey, spamItem.getBlockCount()));
            list.add(new BasicNameValuePair(ApiConfig.timestampKey, spamItem.getTimestamp()));
            list.add(new BasicNameValuePair(ApiConfig.lastModifiedKey, spamItem.getLastModified()));
            // The old number goes with the rest so the server can match an entry whose number was
            // changed locally. It is the only field the update sends that the add does not.
            list.add(new BasicNameValuePair(ApiConfig.oldNumberKey, spamItem.getOldNumber()));
            post.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
            HttpResponse res = client.execute(post);
            String response = EntityUtils.toString(res.getEntity());
            DebugLog.logWithTag("TEST","updateSpamToServer response:" + response);
            if (TextUtils.isEmpty(response) || response.equalsIgnoreCase("[]")) {
                result = false;
            } else {
                JSONObject responseJSON = new JSONObject(response);
                if (responseJSON != null) {
                    String success = responseJSON.getString("success");
                    if (!TextUtils.isEmpty(success) && "TRUE".equalsIgnoreCase(success)) {
                        // After an accepted update the row gets a fresh lastModified, a reported
                        // flag of "FALSE", an empty sync status and a block count of "0". This
                        // drops it from the sync-status selection and puts it back into the
                        // reported-"FALSE" selection used by ReportSpamTask.
                        SpamItem tempItem = new SpamItem();
                        tempItem.setLastModified(DateUtil.getNowTimestamp());
                        tempItem.setSpamReported("FALSE");
                        tempItem.setSyncStatus("");
                        tempItem.setBlockCount("0");

                        result = SpamDatabase.updateSpamItemLocal(this.context,spamItem.getSpamNumber(), spamItem.getTimestamp(), spamItem.getDeviceId(), tempItem);
                        PreferenceStore.setSpamSyncNeeded(this.context, false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isError = true;
            DebugLog.log("updateSpamToServer API ERR->" + e.getMessage());
            message = "Update Spam to server " + " - false - Reason- " + e.getMessage();
        }

        DebugLog.log("updateSpamToServer API result->" + result);
        if (!isError){
            message = "Update Spam to server " + " - true";
        }
        TrackerManager.getInstance().trackScreen(this.context, message);
        return result;
    }

    /**
     * Batch form of updateSpamToServer. It serialises each item, posts the array once, and resets
     * the local sync fields of every row that the reply marks as successful.
     */
    public boolean updateSpamJsonToServer(Context context,ArrayList<SpamItem> spamList) {
        boolean result = false;
        String message = "";
        boolean isError = false;
        if (spamList != null && spamList.size() > 0) {
            int size = spamList.size();
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < size; i++) {
                SpamItem spamItem = spamList.get(i);
                // Each item gets a fresh object. An item that fails serialisation is skipped, and
                // its local row keeps sync status "TRUE" for a later run.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(ApiConfig.spamTitleKey, spamItem.getSpamTitle());
                    jsonObject.put(ApiConfig.spamNumberKey, spamItem.getSpamNumber());
                    jsonObject.put(ApiConfig.categoryKey, spamItem.getCategory());
                    jsonObject.put(ApiConfig.messageKey, spamItem.getMessage());
                    jsonObject.put(ApiConfig.countryLocaleKey, spamItem.getCountryLocale());
                    jsonObject.put(ApiConfig.countryCodeKey, spamItem.getCountryCode());
                    jsonObject.put(ApiConfig.deviceIdKey, spamItem.getDeviceId());
                    jsonObject.put(ApiConfig.deviceNameKey, spamItem.getDeviceName());
                    jsonObject.put(ApiConfig.deviceVersionKey, spamItem.getDeviceVersion());
                    jsonObject.put(ApiConfig.appVersionKey, spamItem.getAppVersion());
                    jsonObject.put(ApiConfig.statusKey, spamItem.getStatus());
                    jsonObject.put(ApiConfig.blockCountKey, spamItem.getBlockCount());
                    jsonObject.put(ApiConfig.timestampKey, spamItem.getTimestamp());
                    jsonObject.put(ApiConfig.lastModifiedKey, spamItem.getLastModified());
                    jsonObject.put(ApiConfig.oldNumberKey, spamItem.getOldNumber());
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    DebugLog.log("jsonArray ERR->" + e.getLocalizedMessage());
                }
            }
            if (jsonArray != null && jsonArray.length() > 0) {
                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpPost post = new HttpPost(BlockerApplication.getSessionManager().decode(ApiConfig.encodedKey)+"update-spam-json-v1.php");
                    List<NameValuePair> list = new ArrayList<NameValuePair>();
                    // Unlike the batch add, the raw reply is not scanned for "false". The
                    // sync-needed flag is only cleared, once per accepted row, inside the loop
                    // below.
                    list.add(new BasicNameValuePair("update_spammer_json", jsonArray.toString()));
                    post.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
                    HttpResponse res = client.execute(post);
                    String response = EntityUtils.toString(res.getEntity());
                    DebugLog.logWithTag("TEST","updateSpamToServer response:" + response);
                    if (TextUtils.isEmpty(response) || response.equalsIgnoreCase("[]")) {
                        result = false;
                    } else {
                        JSONObject responseJSON = new JSONObject(response);
                        if (responseJSON != null) {
                            JSONArray jArray = responseJSON.getJSONArray("VBlockerApp");
                            if (jArray != null && jArray.length() > 0) {
                                int length = jArray.length();
                                for (int i = 0; i < length; i++) {
                                    JSONObject object = jArray.getJSONObject(i);
                                    String success = object.getString("success");
                                    // Elements whose "success" is not "TRUE" leave their local
                                    // rows untouched, so those rows are still selected by sync
                                    // status next time.
                                    if (!TextUtils.isEmpty(success) && "TRUE".equalsIgnoreCase(success)) {

                                        String timestamp = object.getString(ApiConfig.timestampKey);
                                        String spamNumber = object.getString(ApiConfig.spamNumberKey);
                                        String deviceId = object.getString(ApiConfig.deviceIdKey);

                                        SpamItem sItem =new SpamItem();
                                        sItem.setLastModified(DateUtil.getNowTimestamp());
                                        sItem.setSyncStatus("");
                                        sItem.setSpamReported("FALSE");
                                        sItem.setBlockCount("0");

                                        // The row is located by the number, timestamp and device
                                        // id echoed in the reply. As in the add batch, result ends
                                        // as the last accepted row's update outcome.
                                        result = SpamDatabase.updateSpamItemLocal(this.context,spamNumber, timestamp, deviceId, sItem);
                                        PreferenceStore.setSpamSyncNeeded(this.context, false);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isError = true;
                    DebugLog.log("updateSpamToServer Err ->" + e.getLocalizedMessage());
                    message = "Update Spam Json to server " + " - false Reason-  " + e.getMessage();
                }
            }
        }

        if (!isError){
            message = "Update Spam Json to server " + " - true";
        }
        TrackerManager.getInstance().trackScreen(this.context, message);
        return result;
    }

    /**
     * Looks up a single number on the remote list and returns every matching row as a SpamItem. It
     * returns null when the reply is empty, "[]" or an empty array, or when the request fails
     * before the list is created.
     */
    public ArrayList<SpamItem> checkSpammerInServer(Context context,String number) {
        ArrayList<SpamItem> spamList = null;
        String message = "";
        boolean isError = false;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(BlockerApplication.getSessionManager().decode(ApiConfig.encodedKey)+"api-v1.php");
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            // Only the number field is sent. With no selector field, as the search and count
            // requests have, the request goes to the same api-v1.php script.
            list.add(new BasicNameValuePair(ApiConfig.spamNumberKey, number));
            post.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
            HttpResponse res = client.execute(post);
            String response = EntityUtils.toString(res.getEntity());
            DebugLog.logWithTag("TEST","checkSpammerInServer response:" + response);
            if (TextUtils.isEmpty(response) || response.equalsIgnoreCase("[]")) {
                spamList = null;
            } else {
                JSONObject responseJSON = new JSONObject(response);
                if (responseJSON != null) {
                    JSONArray jArray = responseJSON.getJSONArray("VBlockerApp");
                    if (jArray != null && jArray.length() > 0) {
                        spamList = new ArrayList<SpamItem>();
                        int length = jArray.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject json = (JSONObject) jArray.get(i);
                            if (json != null) {
                                // Per-row guard: a row with a missing key is skipped and the rest
                                // are still parsed, unlike getSpamListFromServer, where one bad
                                // row ends the parse.
                                try {
                                    SpamItem spamItem = new SpamItem();

                                    spamItem.setCountryLocale(json.getString("countrylocale"));
                                    spamItem.setCountryCode(json.getString("countrycode"));
                                    spamItem.setDeviceId(json.getString("deviceid"));
                                    spamItem.setAppVersion(json.getString("appversion"));
                                    spamItem.setDeviceName(json.getString("devicename"));
                                    spamItem.setDeviceVersion(json.getString("deviceversion"));
                                    spamItem.setSpamNumber(json.getString("spamnumber"));
                                    spamItem.setSpamTitle(json.getString("spamtitle"));
                                    spamItem.setCategory(json.getString("category"));
                                    spamItem.setMessage(json.getString("message"));
                                    spamItem.setTimestamp(json.getString("timestamp"));
                                    spamItem.setStatus(json.getString("status"));
                                    spamItem.setBlockCount(json.getString("blockcount"));
                                    spamItem.setTotalBlockCount(json.getString("totalblockcount"));
                                    spamItem.setLastModified(json.getString("lastmodified"));

                                    spamList.add(spamItem);
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isError = true;
            DebugLog.log("checkSpammerInServer API" + e.getMessage());
            message = "Check Spam List From server " + " - false Reason- " + e.getMessage();
        }

        if (!isError) {
            message = "Check Spam List From server " + " - true";
        }

        TrackerManager.getInstance().trackScreen(this.context, message);
        return spamList;
    }

    /**
     * Searches the remote list and folds the rows into one AttachmentInfo per number, leaving out
     * numbers already present in localAttachmentList. AttachmentInfo fields are reused as follows:
     * name is the title, mime type is the number, label is the categories, thumbnail is the
     * locales, size is the row count and duration is the summed block count.
     */
    public ArrayList<AttachmentInfo> searchSpammerInServer(Context context,String query,ArrayList<AttachmentInfo> localAttachmentList) {
        ArrayList<AttachmentInfo> spamList = null;
        String message = "";
        boolean isError = false;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(BlockerApplication.getSessionManager().decode(ApiConfig.encodedKey)+"api-v1.php");
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            // The "search_spammer" field selects the search query, and the query text is sent in
            // the spam-number field.
            list.add(new BasicNameValuePair("search_spammer", "search_spammer"));
            list.add(new BasicNameValuePair(ApiConfig.spamNumberKey, query));
            post.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
            HttpResponse res = client.execute(post);
            String response = EntityUtils.toString(res.getEntity());
            DebugLog.logWithTag("TEST","serachSpammerInServer response:" + response);
            if (TextUtils.isEmpty(response) || response.equalsIgnoreCase("[]")) {
                spamList = null;
            } else {
                JSONObject responseJSON = new JSONObject(response);
                if (responseJSON != null) {
                    JSONArray jArray = responseJSON.getJSONArray("VBlockerApp");
                    if (jArray != null && jArray.length() > 0) {
                        int length = jArray.length();
                        // serverMap collects merged results keyed by number. localMap holds the
                        // caller's entries keyed by their mime type, which here carries the
                        // number.
                        HashMap<String, AttachmentInfo> serverMap = new HashMap<String, AttachmentInfo>();
                        HashMap<String, AttachmentInfo> localMap = new HashMap<String, AttachmentInfo>();
                        if (localAttachmentList != null && localAttachmentList.size() > 0) {
                            int size = localAttachmentList.size();
                            for (int i = 0; i < size; i++) {
                                // If two local entries share a number, the later one replaces the
                                // earlier, which makes no difference here because only key
                                // presence is checked.
                                localMap.put(localAttachmentList.get(i).getMimeType(), localAttachmentList.get(i));
                            }
                        }

                        for (int i = 0; i < length; i++) {
                            JSONObject json = (JSONObject) jArray.get(i);
                            if (json != null) {

                                String spamNumber = json.getString("spamnumber");
                                String title = json.getString("spamtitle");
                                String category = json.getString("category");
                                String locale = json.getString("countrylocale");
                                // A non-numeric "totalblockcount" throws before spamList is
                                // assigned, so the whole search returns null.
                                int totalCount = Integer.parseInt(json.getString("totalblockcount"));
                                // Numbers already in the local list are ignored entirely, so the
                                // result never duplicates an entry the caller already shows.
                                if (localMap.containsKey(spamNumber)) { //check number exists in local list
                                } else if (serverMap.containsKey(spamNumber)) { //duplicate number
                                    // Worked example: two rows for the same number with totals 5
                                    // and 3 and categories "A" then "B" give a size of 2, a
                                    // duration of 8 and a label of "A,B".
                                    AttachmentInfo attchItem = serverMap.get(spamNumber);
                                    int count = attchItem.getSize();
                                    count++;
                                    attchItem.setSize(count);

                                    if (localMap.containsKey(spamNumber)) { //check number exists in local list
                                        serverMap.remove(spamNumber);
                                    } else {
                                        int totalCountTemp = attchItem.getDuration();
                                        totalCountTemp = totalCountTemp + totalCount;
                                        attchItem.setDuration(totalCountTemp);
                                    }

                                    // This is a substring test on the joined text, so a category
                                    // already contained in the label is not appended again. An
                                    // empty label is never extended.
                                    if (!TextUtils.isEmpty(attchItem.getLabel()) && (!attchItem.getLabel().contains(category))) {
                                        String newCat = attchItem.getLabel() + "," + category;
                                        attchItem.setLabel(newCat);
                                    }

                                    // Locales are merged the same way, into a comma-joined list
                                    // held in the thumbnail field.
                                    if (!TextUtils.isEmpty(attchItem.getThumbnail()) && (!attchItem.getThumbnail().contains(locale))) {
                                        String newLoc = attchItem.getThumbnail() + "," + locale;
                                        attchItem.setThumbnail(newLoc);
                                    }
                                } else { // new number
                                    AttachmentInfo info = new AttachmentInfo();
                                    info.setName(title);
                                    info.setMimeType(spamNumber);
                                    info.setLabel(category);
                                    // Marks the entry's origin as the server with a localised
                                    // string resource. Label is set twice to the same category.
                                    info.setPath(context.getString(R.string.search_type_spam_server));
                                    info.setSize(1);
                                    info.setDuration(totalCount);
                                    info.setLabel(category);
                                    info.setThumbnail(locale);
                                    serverMap.put(info.getMimeType(), info);
                                }
                            }
                        }

                        // Converts the map to a list. HashMap iteration order is not defined, so
                        // the result order is not the server's row order.
                        if (serverMap != null && serverMap.size() > 0) {
                            spamList = new ArrayList<AttachmentInfo>();
                            Iterator<Map.Entry<String, AttachmentInfo>> iterator = serverMap.entrySet().iterator();
                            while (iterator.hasNext()) {
                                spamList.add(((Map.Entry<String, AttachmentInfo>) iterator.next()).getValue());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isError = true;
            DebugLog.log("serachSpammerInServer API" + e.getMessage());
            message = "SEARCH Spam List From server " + " - false Reason- " + e.getMessage();
        }

        if (!isError) {
            message = "SEARCH Spam List From server " + " - true";
        }

        TrackerManager.getInstance().trackScreen(this.context, message);
        return spamList;
    }

    /**
     * Entry point of the forced refresh. It checks connectivity in a background task and, when
     * connected, runs the upload-then-replace chain.
     */
    public void startInternetCheckTask() {
        if (internetCheckTask != null) {
            internetCheckTask.cancel2(true);
            internetCheckTask = null;
        }
        internetCheckTask = new InternetCheckTask();
        internetCheckTask.execute2();
    }

    /**
     * Checks the network using the application context rather than the stored one, so it works
     * before any entry point has set context.
     */
    public class InternetCheckTask extends BackgroundTask<Void, Void, Boolean> {

        public InternetCheckTask() {

        }

        boolean internetConnected = true;

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            try {
                // Any exception during the check counts as offline, and then nothing further
                // happens.
                internetConnected = VBlockerUtils.isNetworkConnected(BlockerApplication.getAppContext());
            } catch (Exception e) {
                internetConnected = false;
            }
            return internetConnected;
        }


        @Override
        protected void onPostExecute2(Boolean result) {
            super.onPostExecute2(result);
            // Reads the field rather than the result parameter; both hold the same value set in
            // doInBackground2.
            if (internetConnected) {
                pushUpdateForceServerToLocal(BlockerApplication.getAppContext(), true);
            } else {
                // no internet
            }
        }
    }

    /**
     * Forced path of the two-step refresh. Flagged local entries are uploaded first, then the
     * whole table is replaced from the server. The order matters because hasSpamItems drops any
     * local entry that was not sent.
     */
    public void pushUpdateForceServerToLocal(Context context, boolean forceSync) {
        // As with the other entry points, a null Context does nothing and an unforced call only
        // logs.
        DebugLog.log("pushUpdateForceServerToLocal forceSync->" + forceSync);
        if(context==null){

        }
        else{
            this.context = context;
            if (VBlockerUtils.isNetworkConnected(this.context)) {
                DebugLog.log("isInternetConnected->" + VBlockerUtils.isNetworkConnected(this.context));
                // check for internet connectivity
                if (forceSync) {
                    startPushForceUpdateTask();
                }
            }
        }
    }

    /**
     * Replaces any running upload step of the forced chain before starting a new one.
     */
    private void startPushForceUpdateTask() {
        if (pushUpdateTask != null) {
            pushUpdateTask.cancel2(true);
            pushUpdateTask = null;
        }
        pushUpdateTask = new PushForceUpdateServerToLocalTask();
        pushUpdateTask.execute2();
    }

    /**
     * First step of the forced chain. It uploads rows with sync status "TRUE", then starts the
     * full download when it finishes without an exception.
     */
    public class PushForceUpdateServerToLocalTask extends BackgroundTask<Void, Void, Boolean> {


        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            DebugLog.log("PushForceUpdateServerToLocalTask onPreExecute->");
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            try {
                DebugLog.log("PushForceUpdateServerToLocalTask doInBackground->");
                // Same selection and one-or-batch split as ReportLocalToServerTask. The upload
                // helpers catch their own errors, so a failed upload still lets the chain
                // continue.
                ArrayList<SpamItem> spamList = SpamDatabase.getSpamItemsBySyncStatus(context, "TRUE");
                if (spamList != null && spamList.size() > 0) {
                    int size = spamList.size();
                    DebugLog.log("PushForceUpdateServerToLocalTask size->" + size);
                    if (size == 1) {
                        SpamItem item = spamList.get(0);
                        updateSpamToServer(context, item);
                    } else {
                        updateSpamJsonToServer(context, spamList);
                    }
                }
            } catch (Exception e) {
                return false;
            }
            // Returns true even when there was nothing to upload or the server rejected the rows.
            // Only an escaped exception stops the download step.
            return true;
        }


        @Override
        protected void onPostExecute2(Boolean result) {
            if(context==null){

            }
            else{
                super.onPostExecute2(result);
                DebugLog.log("PushForceUpdateServerToLocalTask onPostExecute->");
                // The download starts only after this step's onPostExecute2, which is what puts
                // the upload before the table replacement.
                if (result) {
                    startPushForceServerToLocalTask();
                }
            }
        }
    }

    /**
     * Replaces any running download step of the forced chain before starting a new one.
     */
    private void startPushForceServerToLocalTask() {
        if (pushForceServerToLocalTask != null) {
            pushForceServerToLocalTask.cancel2(true);
            pushForceServerToLocalTask = null;
        }
        pushForceServerToLocalTask = new PushForceServerToLocalTask();
        pushForceServerToLocalTask.execute2();
    }

    /**
     * Second step of the forced chain. It fetches the full remote list for the user's locale and
     * replaces the local table with it.
     */
    public class PushForceServerToLocalTask extends BackgroundTask<Void, Void, Boolean> {

        String lastSyncTime;
        String lastServerSyncTimestamp;

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            if(context==null){

            }
            else{
                DebugLog.log("PushForceServerToLocalTask onPreExecute->");
                // As in ReportServerToLocalTask, the field named lastSyncTime holds the country
                // locale.
                lastSyncTime = PreferenceStore.getUserCountryLocale(context);
                // An empty timestamp makes getSpamListFromServer send only the locale, so the full
                // list is requested instead of recent changes.
                lastServerSyncTimestamp = "";
            }
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            try {
                DebugLog.log("PushForceServerToLocalTask doInBackground->");
                // The returned boolean is ignored. pushForceServerToLocalSync catches everything,
                // so the task reports true unless setLocalCount throws.
                pushForceServerToLocalSync(lastSyncTime, lastServerSyncTimestamp);
                PreferenceStore.setLocalCount(context, 0);
            } catch (Exception e) {
                return false;
            }
            return true;
        }


        @Override
        protected void onPostExecute2(Boolean result) {
            if(context==null){

            }
            else{
                DebugLog.log("PushForceServerToLocalTask onPostExecute->" + result);
                super.onPostExecute2(result);

                if (result) {
                    // On success only BlockingManager is re-initialised. Unlike the incremental
                    // sync, no completion broadcast or count notification is sent.
                    BlockingManager.getInstance().initialize(context, 6);
                }
            }
        }
    }

    /**
     * Fetches rows for a locale and timestamp and, if any came back, writes them as a list after
     * calling hasSpamItems. It returns true only when rows were written without an exception.
     */
    public boolean pushForceServerToLocalSync(String lastSyncTime, String lastServerSyncTimestamp) {
        boolean result = false;
        DebugLog.log("pushForceServerToLocalSync countryLocale->" + lastSyncTime + " lastServerSyncTimestamp->" + lastServerSyncTimestamp);
        try {
            ArrayList<SpamItem> spamList = getSpamListFromServer(context, lastSyncTime, lastServerSyncTimestamp);
            if (spamList != null && spamList.size() > 0) {
                // Runs only when the server returned at least one row, so an empty or failed
                // download leaves the local table as it was. The return value is not used.
                SpamDatabase.hasSpamItems(context);
                int size = spamList.size();
                DebugLog.log("pushForceServerToLocalSync size->" + size);

                // The whole list is written in one call rather than upserted row by row as
                // processServerToLocalSync does.
                SpamDatabase.addSpamItemList(context, spamList);
                result = true;
                // The server-list-update flag is cleared only after rows were written.
                PreferenceStore.setServerListUpdate(context, false);
            }

            // The new-spam count is reset to "0" even when nothing was downloaded, but not when an
            // exception occurred earlier in the try block.
            PreferenceStore.setServerNewSpamCount(context, "0");
        } catch (Exception e) {

        }
        return result;
    }
}
