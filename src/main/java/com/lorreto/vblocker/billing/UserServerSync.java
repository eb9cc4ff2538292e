/*
 * Keeps the app's single local user profile in step with a remote HTTP API. addUser and
 * updateIfConnected store the caller's Context in a shared field and start a background task, and
 * the task later reads that field. AddUserTask posts the profile as a URL-encoded form.
 * UpdateUserTask loads the stored profile and uploads it as multipart data only when its
 * lastModified differs from the timestamp kept in PreferenceStore. getUserFromServer looks up a
 * profile by phone number and returns it. After a successful add or update, the code writes one
 * fresh timestamp to both UserStore and PreferenceStore, so the next update check finds nothing to
 * send until the profile changes again.
 */
package com.lorreto.vblocker.billing;

import android.content.Context;
import android.text.TextUtils;

import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.database.UserStore;
import com.lorreto.vblocker.lib.ProgressMultipartEntity;
import com.lorreto.vblocker.model.UserProfile;
import com.lorreto.vblocker.util.ApiConfig;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserServerSync {
	/**
	 * Every public entry point overwrites this field, and the background tasks read it when they
	 * run rather than when they are created, so they use the Context of the most recent caller.
	 */
	private Context context;
	/**
	 * At most one add task and one update task are held at a time, and starting a new one cancels
	 * the one held before it.
	 */
	private AddUserTask addTask;
	private UpdateUserTask updateTask;
	/**
	 * Created on the first getInstance call and shared after that, so the context and task fields
	 * are shared by every caller.
	 */
	private static UserServerSync instance;
	
	public static UserServerSync getInstance()
	{
		if(null == instance)
		{
			instance = new UserServerSync();
		}
		return instance;
	}
	
	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private UserServerSync()
	{}
	
	/**
	 * Returns at once; the outcome of the upload is only visible through the task's result, not to
	 * this caller.
	 */
	public void addUser(Context context,UserProfile user)
	{
		this.context = context;
		startAddTask(user);
	}
	
	/**
	 * A null context does nothing at all and leaves the stored context unchanged. Otherwise the
	 * update task starts only when the network is connected and the flag is true.
	 */
	public void updateIfConnected(Context context, boolean to)
	{
		if(null != context)
		{
			this.context = context;
			if(VBlockerUtils.isNetworkConnected(this.context) && to)
			{
				startUpdateTask();
			}
		}
	}
	
	private void startAddTask(UserProfile user) {
		// The previous task is cancelled before its reference is replaced, so an older add cannot
		// run alongside a newer one that this object tracks.
		if (addTask != null) {
			addTask.cancel2(true);
			addTask = null;
		}
		addTask = new AddUserTask(user);
		addTask.execute2();
	}
	
	private void startUpdateTask() {
		if (updateTask != null) {
			updateTask.cancel2(true);
			updateTask = null;
		}
		updateTask = new UpdateUserTask();
		updateTask.execute2();
	}
	
	/**
	 * Blocking network call, run on the background thread by AddUserTask. The result is true only
	 * when the reply has success "TRUE" and a non-empty id, and UserStore.updateUser then reports
	 * success.
	 */
	public boolean addUserToServer(Context context, UserProfile userInfo)
	{
		boolean isAddedToServer = false;
		
		this.context = context;
		
		String dataSend = null;
		
	    try
	    {
	    	
	    	HttpClient httpClient = new DefaultHttpClient();
            // The decoded value is used as a plain prefix, so it must already end where the script
            // name begins.
            HttpPost post = new HttpPost(BlockerApplication.getSessionManager().decode(ApiConfig.encodedKey)+"add-user-v1.php");
            
            List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
            
            postParameters.add(new BasicNameValuePair("photoblob", userInfo.getPhotoBlob()));
            postParameters.add(new BasicNameValuePair("firstname", userInfo.getFirstName()));
            postParameters.add(new BasicNameValuePair("lastname", userInfo.getLastName()));
            postParameters.add(new BasicNameValuePair("mobno", userInfo.getMobileNumber()));
            postParameters.add(new BasicNameValuePair("email", userInfo.getEmail()));
            postParameters.add(new BasicNameValuePair("gender", userInfo.getGender()));
            postParameters.add(new BasicNameValuePair("address", userInfo.getAddress()));
            postParameters.add(new BasicNameValuePair("usertype", userInfo.getUserType()));
            postParameters.add(new BasicNameValuePair("countrylocale", userInfo.getCountryLocale()));
            postParameters.add(new BasicNameValuePair("countrycode", userInfo.getCountryCode()));
            postParameters.add(new BasicNameValuePair("deviceid", userInfo.getDeviceId()));
            postParameters.add(new BasicNameValuePair("devicename", userInfo.getDeviceName()));
            postParameters.add(new BasicNameValuePair("appversion", userInfo.getAppVersion()));
            postParameters.add(new BasicNameValuePair("createdtimestamp", userInfo.getCreatedTimestamp()));
            postParameters.add(new BasicNameValuePair("lastmodified", userInfo.getLastModified()));

            // Sends the fields as a UTF-8 URL-encoded form. Photo data goes in the "photoblob"
            // text field here, not as a file part as in updateUserToServer.
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, HTTP.UTF_8);
            post.setEntity(formEntity);

            HttpResponse response = httpClient.execute(post);

            HttpEntity httpEntity = response.getEntity();
            
            dataSend = EntityUtils.toString(httpEntity);

            DebugLog.logWithTag("TEST", "addUserToServer response:"+dataSend);
            
            // An empty body or a literal "[]" is treated as no result: the flag stays false, but
            // the method still reaches the final tracking call.
            if(!TextUtils.isEmpty(dataSend) && !dataSend.equalsIgnoreCase("[]"))
            {
            	JSONObject jObj = new JSONObject(dataSend);

                if(null != jObj)
                {
                	// getString throws if "success" or "id" is missing, and the catch below then
                	// returns the flag, which is still false at that point.
                	String success = jObj.getString("success");
                	
                	if(success.equalsIgnoreCase("TRUE"))
                	{
                		String id = jObj.getString("id");
                		if (!TextUtils.isEmpty(success) 
            				&& !TextUtils.isEmpty(id)) 
                		{
                			if ("TRUE".equalsIgnoreCase(success)) 
                			{
                				// A fresh profile carries only the server id and a new timestamp
                				// into UserStore.updateUser.
                				UserProfile userProfileForUpdate = new UserProfile();
                				userProfileForUpdate.setServerId(id);
                				userProfileForUpdate.setLastModified(DateUtil.getCurrentTimestamp());
                				
                				isAddedToServer = UserStore.updateUser(this.context, userProfileForUpdate);
                				// Stores the same timestamp that was just written to the profile,
                				// so UpdateUserTask finds the two equal and skips its upload.
                				PreferenceStore.setUserLastmodTime(this.context, userProfileForUpdate.getLastModified());
                			}
                		}
                	}
                }
            }
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    	DebugLog.log("addUserToServer ERR-->" + e.getMessage());
	    	TrackerManager.getInstance().trackScreen(this.context, "Add user to server - true"+e.getMessage());
	    	return isAddedToServer;
	    }
	    
	    TrackerManager.getInstance().trackScreen(this.context, "Add user to server - true");
		return isAddedToServer;
	}
	
	/**
	 * The number is sent as the country code followed by the phone number with no separator, for
	 * example "91" and "9876543210" give "919876543210". The method returns null for an empty or
	 * "[]" reply, for a missing or empty array, and when a request fails before the profile is
	 * created.
	 */
	public UserProfile getUserFromServer(Context context, String phoneNumber, String countryCode)
	{
		UserProfile user = null;
		
		this.context = context;
		
		String dataSend = null;

	    try
	    {
	    	HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(BlockerApplication.getSessionManager().decode(ApiConfig.encodedKey)+"api-v1.php");

            List<BasicNameValuePair> nameValuePair = new ArrayList<BasicNameValuePair>();
            
            nameValuePair.add(new BasicNameValuePair("mobno", countryCode + phoneNumber));

            UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8);
            httpPost.setEntity(encodedFormEntity);

            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            dataSend = EntityUtils.toString(httpEntity);
            
            DebugLog.logWithTag("TEST", "getUserFromServer response:"+dataSend);
            
            // Unlike the add and update paths, this reply is trimmed before the "[]" check and the
            // parse, so surrounding whitespace does not break it.
            if(!TextUtils.isEmpty(dataSend) && !dataSend.trim().equalsIgnoreCase("[]"))
            {
            	JSONObject jObj = new JSONObject(dataSend.trim());

                if(null != jObj)
                {
                	// Expects an object holding an array under "VBlockerApp". Only the first
                	// element is read, and any further elements are ignored.
                	JSONArray jData = jObj.getJSONArray("VBlockerApp");
                    if(null != jData && jData.length() > 0)
                    {
                    	JSONObject jVblocker = (JSONObject) jData.get(0);
                    	
                    	if(null != jVblocker)
                        {
                        	user = new UserProfile();
                        	user.setCountryLocale(jVblocker.getString("countrylocale"));
                        	user.setCountryCode(jVblocker.getString("countrycode"));
                        	user.setMobileNumber(jVblocker.getString("mobno"));
                        	user.setFirstName(jVblocker.getString("firstname"));
                        	user.setLastName(jVblocker.getString("lastname"));
                        	user.setEmail(jVblocker.getString("email"));
                        	user.setPhotoBlob(jVblocker.getString("photoblob"));
                        	user.setDeviceId(jVblocker.getString("deviceid"));
                        	user.setAppVersion(jVblocker.getString("appversion"));
                        	user.setCreatedTimestamp(jVblocker.getString("createdtimestamp"));
                        	user.setDeviceName(jVblocker.getString("devicename"));
                        	user.setGender(jVblocker.getString("gender"));
                        	user.setAddress(jVblocker.getString("address"));
                        	user.setUserType(jVblocker.getString("usertype"));
                        	user.setLastModified(jVblocker.getString("lastmodified"));
                        	// The server's "id" becomes the server id that updateUserToServer
                        	// later sends as its "id" part.
                        	user.setServerId(jVblocker.getString("id"));
                        }
                    }
                }
            }
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    	DebugLog.log("getUserFromServer ERR->" + e.getMessage());
	    	TrackerManager.getInstance().trackScreen(this.context, "Get user from server  - false Reason- " + e.getMessage());
	    	return user;
	    }
	    
	    TrackerManager.getInstance().trackScreen(this.context, "Get user from server - true");
		return user;
	}
	
	/**
	 * Holds the profile to add. The upload reads the outer context field at run time.
	 */
	public class AddUserTask extends BackgroundTask<Void, Void, Boolean>
	{
		UserProfile user;
		public AddUserTask(UserProfile user)
		{
			this.user = user;
		}
		@Override
		protected Boolean doInBackground2(Void... params) 
		{
			try
			{
				return addUserToServer(context, user);
			}
			catch(Exception e)
			{
				// Any exception from the upload is reported as a false result.
				return false;
			}
		}
		
		@Override
		protected void onPostExecute2(Boolean result) {
			// With no context left on the outer object, the base post-execute handling is skipped.
			if (null == context) {
				return;
			}
			super.onPostExecute2(result);
		}
	}
	
	/**
	 * Loads the stored profile itself, so it needs no constructor arguments. It is started only
	 * through startUpdateTask.
	 */
	public class UpdateUserTask extends BackgroundTask<Void, Void, Boolean>
	{
		
		@Override
		protected void onPreExecute2() 
		{
			super.onPreExecute2();
		}
		
		@Override
		protected Boolean doInBackground2(Void... params) 
		{
			boolean result = false;
			try
			{
				// A null profile makes the check below false, so no request is made.
				UserProfile userProfile = UserStore.loadUser(context);
				
				// Upload only when the local profile changed since the last sync
				result = userProfile == null ? false : 
				(TextUtils.isEmpty(userProfile.getLastModified()) 
				|| TextUtils.isEmpty(PreferenceStore.getUserLastmodTime(context)) 
				|| !PreferenceStore.getUserLastmodTime(context).equals(userProfile.getLastModified())) ? true : false;
				
				// An upload also happens when either timestamp is empty. For example, before the
				// first successful sync the preference is empty, so the profile is sent even if it
				// has a timestamp.
				if(result)
				{
					// Returns the upload result directly, so a true result from the check alone
					// never reaches the caller.
					return updateUserToServer(context, userProfile);
				}
			}
			catch(Exception e)
			{
				return false;
			}	
			// Reached only when no upload was needed, and then the result is false.
			return result;
		}
		
		@Override
		protected void onPostExecute2(Boolean result) {
			if (null == context) {
				return;
			}
			super.onPostExecute2(result);
		}
	}
	
	/**
	 * Sends every profile field as a multipart part, using an empty string for each one that is
	 * missing, and sends the photo as a file part. The method returns true only when the reply
	 * parses as a JSON object and UserStore.updateUser succeeds.
	 */
	private boolean updateUserToServer(Context context, UserProfile userInfo)
	{
		boolean isAddedToServer = false;
		
		this.context = context;
		
		String dataSend = null;
		
	    try
	    {
	    	HttpClient httpClient = new DefaultHttpClient();
            HttpPost post = new HttpPost(BlockerApplication.getSessionManager().decode(ApiConfig.encodedKey)+"api-v1.php");
            
            // The progress listener ignores the byte counts it receives.
            ProgressMultipartEntity multiPartEntity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
				
				@Override
				public void transferred(long num) {
					// Upload progress is not tracked
				}
			});
            
            // The id part is left out entirely when no server id is known, unlike the other
            // fields, which always appear.
            if(!TextUtils.isEmpty(userInfo.getServerId()))
            {
            	multiPartEntity.addPart("id", new StringBody(userInfo.getServerId()));
            }
            
            // With no photo path, the default avatar drawable is copied to a file and uploaded
            // instead. Otherwise the photoblob value is used as a local file path.
            if(TextUtils.isEmpty(userInfo.getPhotoBlob()))
            {
            	File file = VBlockerUtils.copyRawResourceToFile(context, R.drawable.ic_default_avtar, "ic_default_avtar");
            	
            	multiPartEntity.addPart("photoblob", new FileBody(file));
            }
            else
            {
            	File file = new File(userInfo.getPhotoBlob());
            	
            	multiPartEntity.addPart("photoblob", new FileBody(file));
            }
            
            if(!TextUtils.isEmpty(userInfo.getFirstName()))
            {
            	// Non-empty values carry an explicit UTF-8 charset, while the empty placeholders
            	// use the StringBody default.
            	multiPartEntity.addPart("firstname", new StringBody(userInfo.getFirstName(), Charset.forName(HTTP.UTF_8)));
            }
            else
            {
            	multiPartEntity.addPart("firstname", new StringBody(""));
            }
            
            if(!TextUtils.isEmpty(userInfo.getLastName()))
            {
            	multiPartEntity.addPart("lastname", new StringBody(userInfo.getLastName(), Charset.forName(HTTP.UTF_8)));
            }
            else
            {
            	multiPartEntity.addPart("lastname", new StringBody(""));
            }
            
            // Both the country code and the number must be present. If either is empty, "mobno" is
            // sent empty even though the other value exists.
            if(!TextUtils.isEmpty(userInfo.getCountryCode()) && !TextUtils.isEmpty(userInfo.getMobileNumber()))
            {
            	multiPartEntity.addPart("mobno", new StringBody(userInfo.getCountryCode() + userInfo.getMobileNumber(), Charset.forName(HTTP.UTF_8)));
            }
            else
            {
            	multiPartEntity.addPart("mobno", new StringBody(""));
            }
            
            if(!TextUtils.isEmpty(userInfo.getEmail()))
            {
            	multiPartEntity.addPart("email", new StringBody(userInfo.getEmail(), Charset.forName(HTTP.UTF_8)));
            }
            else
            {
            	multiPartEntity.addPart("email", new StringBody(""));
            }
            
            if(!TextUtils.isEmpty(userInfo.getGender()))
            {
            	multiPartEntity.addPart("gender", new StringBody(userInfo.getGender(), Charset.forName(HTTP.UTF_8)));
            }
            else
            {
            	multiPartEntity.addPart("gender", new StringBody(""));
            }
            
            if(!TextUtils.isEmpty(userInfo.getAddress()))
            {
            	multiPartEntity.addPart("address", new StringBody(userInfo.getAddress(), Charset.forName(HTTP.UTF_8)));
            }
            else
            {
            	multiPartEntity.addPart("address", new StringBody(""));
            }
            
            if(!TextUtils.isEmpty(userInfo.getUserType()))
            {
            	multiPartEntity.addPart("usertype", new StringBody(userInfo.getUserType(), Charset.forName(HTTP.UTF_8)));
            }
            else
            {
            	multiPartEntity.addPart("usertype", new StringBody(""));
            }
            
            if(!TextUtils.isEmpty(userInfo.getCountryLocale()))
            {
            	multiPartEntity.addPart("countrylocale", new StringBody(userInfo.getCountryLocale(), Charset.forName(HTTP.UTF_8)));
            }
            else
            {
            	multiPartEntity.addPart("countrylocale", new StringBody(""));
            }
            
            // The country code is also sent on its own here, in addition to being joined into
            // "mobno" above.
            if(!TextUtils.isEmpty(userInfo.getCountryCode()))
            {
            	multiPartEntity.addPart("countrycode", new StringBody(userInfo.getCountryCode(), Charset.forName(HTTP.UTF_8)));
            }
            else
            {
            	multiPartEntity.addPart("countrycode", new StringBody(""));
            }
            
            if(!TextUtils.isEmpty(userInfo.getDeviceId()))
            {
            	multiPartEntity.addPart("deviceid", new StringBody(userInfo.getDeviceId(), Charset.forName(HTTP.UTF_8)));
            }
            else
            {
            	multiPartEntity.addPart("deviceid", new StringBody(""));
            }
            
            if(!TextUtils.isEmpty(userInfo.getDeviceName()))
            {
            	multiPartEntity.addPart("devicename", new StringBody(userInfo.getDeviceName(), Charset.forName(HTTP.UTF_8)));
            }
            else
            {
            	multiPartEntity.addPart("devicename", new StringBody(""));
            }
            
            if(!TextUtils.isEmpty(userInfo.getAppVersion()))
            {
            	multiPartEntity.addPart("appversion", new StringBody(userInfo.getAppVersion(), Charset.forName(HTTP.UTF_8)));
            }
            else
            {
            	multiPartEntity.addPart("appversion", new StringBody(""));
            }
            
            if(!TextUtils.isEmpty(userInfo.getCreatedTimestamp()))
            {
            	multiPartEntity.addPart("createdtimestamp", new StringBody(userInfo.getCreatedTimestamp(), Charset.forName(HTTP.UTF_8)));
            }
            else
            {
            	multiPartEntity.addPart("createdtimestamp", new StringBody(""));
            }
            
            if(!TextUtils.isEmpty(userInfo.getLastModified()))
            {
            	multiPartEntity.addPart("lastmodified", new StringBody(userInfo.getLastModified(), Charset.forName(HTTP.UTF_8)));
            }
            else
            {
            	multiPartEntity.addPart("lastmodified", new StringBody(""));
            }
            
            post.setEntity(multiPartEntity);
            HttpResponse response = httpClient.execute(post);
            HttpEntity httpEntity = response.getEntity();
            dataSend = EntityUtils.toString(httpEntity);

            DebugLog.logWithTag("TEST", "updateUserToServer response:"+dataSend);
           
            // The reply's content is not examined; any non-empty body other than "[]" that parses
            // as a JSON object counts as success.
            if(!TextUtils.isEmpty(dataSend) && !dataSend.equalsIgnoreCase("[]"))
            {
            	JSONObject jObj = new JSONObject(dataSend);

                if(null != jObj)
                {
                	UserProfile userProfileForUpdate = new UserProfile();
    				
    				// The new timestamp goes into both UserStore and PreferenceStore, so the next
    				// UpdateUserTask comparison finds them equal.
    				userProfileForUpdate.setLastModified(DateUtil.getCurrentTimestamp());
    				
    				isAddedToServer = UserStore.updateUser(this.context, userProfileForUpdate);
    				
    				PreferenceStore.setUserLastmodTime(this.context, userProfileForUpdate.getLastModified());
    				
    				// Both sync-needed flags are cleared only on this success path. A failed
    				// upload leaves them as they were.
    				PreferenceStore.setUserSyncNeeded(this.context, false);
    				
    				PreferenceStore.setUserSerToLocSyncNeeded(this.context, false);
                }
            }
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    	DebugLog.log("updateUserToServer ER->" + e.getMessage());
	    	TrackerManager.getInstance().trackScreen(this.context, "Update user to server  - false Reason- " + e.getMessage());
	    	// Returns the flag as it stood when the exception was thrown, which is false unless
	    	// the failure came after the store update.
	    	return isAddedToServer;
	    }
	    
	    TrackerManager.getInstance().trackScreen(this.context, "Update user to server - true");
	    
		return isAddedToServer;
	}
}
