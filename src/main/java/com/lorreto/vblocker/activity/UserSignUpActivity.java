/*
 * Collects a user's first name, last name, email and profile photo, either to sign up a new user
 * or to edit an existing profile passed in through the "user_item" and "edit_profile" extras. The
 * fields can be prefilled from a Google account once the Google client connects. A photo can also
 * come from the camera (request 101) or the gallery (request 102), and its location is kept in
 * mediaPictureUrl. In edit mode, Next returns the profile to the caller with RESULT_OK and Skip
 * returns a cancel. In sign-up mode, both buttons save the profile through SaveUserTask, then open
 * HowToUseActivity and finish. validateInput must run before collectUserInfo, because only
 * validateInput fills the name and email fields that collectUserInfo copies into the profile.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.billing.UserServerSync;
import com.lorreto.vblocker.database.UserStore;
import com.lorreto.vblocker.model.UserProfile;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;
import com.lorreto.vblocker.lib.FancyButton;
import com.lorreto.vblocker.lib.RoundedImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;

/**
 * The activity is its own Google client callback target, so connection success and failure arrive
 * in onConnected and onConnectionFailed below.
 */
public class UserSignUpActivity extends Activity implements ConnectionCallbacks,
		OnConnectionFailedListener {

	private TextView headingView;
	private FancyButton nextButton, skipButton;

	private SignInButton googleSignInButton;
	private GoogleApiClient googleApiClient;

	private RoundedImageView profileImageView;
	private EditText firstNameEdit, lastNameEdit, emailEdit;

	/**
	 * firstName, lastName and email are written only by validateInput. mediaPictureUrl holds a
	 * file path or URL for the photo and is written by populateUserFields, onActivityResult and
	 * the image download task.
	 */
	private String firstName, lastName, email, mediaPictureUrl;

	private Context activityContext;
	private boolean signInInProgress;
	private boolean editProfile;
	private UserProfile user;
	/**
	 * captureFromCamera sets this to the output file handed to the camera, and the 101 result
	 * reads it back, because that result's intent is not used for the photo.
	 */
	private Uri captureUri;
	private SaveUserTask saveUserTask;
	private FlagUpdateTask flagUpdateTask;

	/**
	 * Cancel is the result reported unless Next in edit mode replaces it.
	 */
	private final int defaultResult = RESULT_CANCELED;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_sign_up_layout);

		activityContext = this;
		// The result is set before anything else, so any finish without an explicit result, such
		// as Back, reports a cancel.
		setResult(defaultResult);
		Bundle bundle = getIntent().getExtras();
		// Without extras, user stays null until bindViews creates a blank profile, and editProfile
		// stays false.
		if (null != bundle) {
			user = (UserProfile) bundle
					.getSerializable("user_item");
			editProfile = bundle.getBoolean("edit_profile", false);
		}

		// bindViews must run before populateUserFields and the visibility calls, which use the
		// view fields. It also guarantees that user is not null.
		bindViews();
		// Listeners and the Google client are attached only after onCreate returns. Until then,
		// clicks on these views do nothing.
		scheduleUiSetup();

		if (editProfile) {
			populateUserFields(user);
			googleSignInButton.setVisibility(View.GONE);
			headingView.setVisibility(View.GONE);
		} else {
			googleSignInButton.setVisibility(View.VISIBLE);
			headingView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only non-empty values are copied into the fields. The stored photo value is kept in
	 * mediaPictureUrl, so collectUserInfo writes it back unchanged when no new photo is picked. If
	 * the value names an existing file, the image is loaded as a file and cached nowhere in
	 * memory, so a file rewritten at the same path is read again. Otherwise the value is treated
	 * as a URL.
	 */
	private void populateUserFields(UserProfile user) {
		if (null != user) {

			if (!TextUtils.isEmpty(user.getFirstName())) {
				firstNameEdit.setText(user.getFirstName());
			}
			if (!TextUtils.isEmpty(user.getLastName())) {
				lastNameEdit.setText(user.getLastName());
			}
			if (!TextUtils.isEmpty(user.getEmail())) {
				emailEdit.setText(user.getEmail());
			}
			if (!TextUtils.isEmpty(user.getPhotoBlob())) {
				mediaPictureUrl = user.getPhotoBlob();
				File file = new File(user.getPhotoBlob());
				try {
					if (file.exists()) {
						int size = (int) getResources().getDimension(
								R.dimen.home_profile_rounded_radius_height);
						Picasso.with(activityContext).load(file)
								.error(R.drawable.ic_default_avtar).skipMemoryCache().resize(size, size)
								.centerCrop().into(profileImageView);
					} else {
						loadProfileImage(user.getPhotoBlob());
					}
				} catch (Exception e) {
					DebugLog.log("setUserInfo Photo ERR-->" + e.getMessage());
					profileImageView.setImageResource(R.drawable.ic_default_avtar);
				}

			}

		}
	}

	/**
	 * A non-empty value is fetched by Picasso with the default avatar as placeholder and error
	 * image. An empty value shows the default avatar directly.
	 */
	private void loadProfileImage(String imageUrl) {
		if (!TextUtils.isEmpty(imageUrl)) {
			Picasso.with(this).load(imageUrl)
					.placeholder(R.drawable.ic_default_avtar)
					.error(R.drawable.ic_default_avtar).into(profileImageView);
		} else {
			profileImageView.setImageResource(R.drawable.ic_default_avtar);
		}
	}

	/**
	 * The new thread only posts a runnable to the UI thread, so bindListeners and setupGoogleApi
	 * run on the UI thread after onCreate has finished.
	 */
	private void scheduleUiSetup() {
		new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (null != activityContext) {
							bindListeners();
							setupGoogleApi();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * The client is built here but not connected. Connecting happens only on a sign-in button
	 * click. The sign-in options exist only to supply the button's scope array.
	 */
	private void setupGoogleApi() {
		googleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN).build();
		GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(
				GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestScopes(new Scope("https://www.googleapis.com/auth/plus.login")).b().build();
		googleSignInButton.setSize(SignInButton.SIZE_STANDARD);
		googleSignInButton.setScopes(googleSignInOptions.getScopeArray());
	}

	private void bindViews() {
		headingView = (TextView) findViewById(R.id.sign_up_heading);

		profileImageView = (RoundedImageView) findViewById(R.id.profile_pic_imageview);
		googleSignInButton = (SignInButton) findViewById(R.id.login_google_button);

		nextButton = (FancyButton) findViewById(R.id.next_button);
		skipButton = (FancyButton) findViewById(R.id.skip_button);

		firstNameEdit = (EditText) findViewById(R.id.user_first_name_edittext);
		lastNameEdit = (EditText) findViewById(R.id.user_last_name_edittext);
		emailEdit = (EditText) findViewById(R.id.user_email_edittext);

		// A blank profile is created so that collectUserInfo always has an object to fill.
		if (null == user) {
			user = new UserProfile();
		}
	}

	private void bindListeners() {

		profileImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showImageSourceDialog();
			}
		});

		// The client connects only with a network present and only when not already connected. The
		// outcome arrives in onConnected or onConnectionFailed.
		googleSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (VBlockerUtils.isNetworkConnected(activityContext)) {
					if (!googleApiClient.isConnected()) {
						googleApiClient.connect();
					}
				} else {
					VBlockerUtils.showToast(activityContext,
							getString(R.string.no_internet_error_msg));
				}
			}
		});

		firstNameEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		lastNameEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		emailEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		// In sign-up mode, Skip saves without validateInput. The name and email fields then hold
		// whatever the last validation left, or null if none ran, and a null email makes the user
		// type free.
		skipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (editProfile) {
					setResult(defaultResult);
					finish();
				} else {
					saveUser(collectUserInfo());
					TrackerManager.getInstance().trackScreen(activityContext,
							"Start up - Registration Skip");
				}
			}
		});

		// Nothing happens unless every check passes. In edit mode, the collected profile is
		// returned under "edit_profile_result_item" instead of being saved here.
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (validateInput()) {

					if (editProfile) {
						Intent intent = new Intent();
						intent.putExtra(
								"edit_profile_result_item",
								collectUserInfo());
						setResult(RESULT_OK, intent);
						finish();
					} else {
						saveUser(collectUserInfo());
					}
				}
			}
		});

	}

	/**
	 * Changes and returns the same user object rather than a copy. The type depends only on email:
	 * empty or null gives free, anything else gives standard, and the chosen type is also written
	 * to preferences.
	 */
	private UserProfile collectUserInfo() {
		user.setFirstName(firstName);
		user.setLastName(lastName);
		user.setEmail(email);
		if (TextUtils.isEmpty(email)) {
			user.setUserType(getString(R.string.free));
		} else {
			user.setUserType(getString(R.string.user_type_standard));
		}
		PreferenceStore.setUserBatch(activityContext, user.getUserType());
		user.setPhotoBlob(mediaPictureUrl);
		return user;
	}

	/**
	 * Trims and stores all three fields, then checks first name, last name, email presence and
	 * email format, in that order. Only the first failure shows a toast. For example, first "Ann"
	 * with a blank last name shows empty_last_name, and the email is not checked.
	 */
	private boolean validateInput() {
		firstName = firstNameEdit.getText().toString().trim();
		lastName = lastNameEdit.getText().toString().trim();
		email = emailEdit.getText().toString().trim();

		if (TextUtils.isEmpty(firstName)) {
			VBlockerUtils.showToast(activityContext,
					getString(R.string.empty_first_name));
			return false;
		} else if (TextUtils.isEmpty(lastName)) {
			VBlockerUtils.showToast(activityContext,
					getString(R.string.empty_last_name));
			return false;
		} else if (TextUtils.isEmpty(email)) {
			VBlockerUtils.showToast(activityContext,
					getString(R.string.empty_email));
			return false;
		} else if (!VBlockerUtils.isValidEmail(email)) {
			VBlockerUtils.showToast(activityContext,
					getString(R.string.valid_email));
			return false;
		}

		return true;

	}

	/**
	 * Item indexes follow the array order: 0 is the camera and 1 is the gallery.
	 */
	private void showImageSourceDialog() {
		final CharSequence[] items = { getString(R.string.capture_from_camera),
				getString(R.string.capture_from_gallery) };
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(activityContext,
						android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle(getString(R.string.select_option));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {

				if (item == 0) {
					captureFromCamera();
				} else if (item == 1) {
					pickFromGallery();
				}
			}
		});
		builder.show();
	}

	/**
	 * The chooser is led by the GET_CONTENT intent, with the media store pick offered as an extra
	 * initial choice. The result comes back as request 102.
	 */
	private void pickFromGallery() {
		Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
		getIntent.setType("image/*");

		Intent pickIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		pickIntent.setType("image/*");

		Intent chooserIntent = Intent.createChooser(getIntent,
				getString(R.string.select_picture));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				new Intent[] { pickIntent });

		startActivityForResult(chooserIntent, 102);
	}

	/**
	 * Creates a folder named after the app on external storage if it is missing. The output file
	 * is named from the current time in milliseconds plus ".jpg", for example 1234567890123.jpg.
	 * Any exception is printed and no camera is started.
	 */
	private void captureFromCamera() {
		try {
			File mediaFile = new File(Environment.getExternalStorageDirectory(),
					getString(R.string.app_name));

			if (!mediaFile.exists()) {
				mediaFile.mkdirs();
			}

			Random generator = new Random();
			int n = 10000;
			n = generator.nextInt(n);
			String imageFileName = Calendar.getInstance().getTimeInMillis()
					+ ".jpg";
			captureUri = Uri.fromFile(new File(mediaFile, imageFileName));

			Intent cameraIntent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
			startActivityForResult(cameraIntent, 101);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Disconnecting here means the next sign-in click connects again, because the click handler
	 * connects whenever the client is not connected.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (googleApiClient != null && googleApiClient.isConnected()) {
			googleApiClient.disconnect();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		DebugLog.log("onConnectionFailed");
		// signInInProgress stops a repeated failure callback from starting a second resolution
		// while one is showing. It is cleared when launching fails or when any request-code-0
		// result comes back.
		if (!signInInProgress) {
			if (result.hasResolution()) {
				try {
					signInInProgress = true;
					// Request code 0 ties the resolution result to the sign-in branch of
					// onActivityResult.
					result.startResolutionForResult(this, 0);
				} catch (IntentSender.SendIntentException e) {
					signInInProgress = false;
					googleApiClient.connect();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		DebugLog.log("onActivityResult");

		// A request-code-0 result always clears signInInProgress. Otherwise only RESULT_OK is
		// handled.
		if (requestCode == 0) {
			signInInProgress = false;
		}
		if (responseCode == RESULT_OK) {
			// After a successful resolution, the client reconnects so that onConnected can read
			// the account. It does not reconnect if a connect is already under way.
			if (requestCode == 0) {
				if (!googleApiClient.isConnecting()) {
					googleApiClient.connect();
				}
			} else if (101 == requestCode) {
				// The camera's output file is turned into a path and shown at the
				// letter_image_height_width size. Nothing changes if captureUri was never set.
				if (captureUri != null) {
					mediaPictureUrl = VBlockerUtils.getPathFromUri(
							activityContext, captureUri);
					int size = (int) getResources().getDimension(
							R.dimen.letter_image_height_width);
					File file = new File(mediaPictureUrl);
					Picasso.with(activityContext).load(file)
							.error(R.drawable.ic_default_avtar).resize(size, size)
							.centerCrop().into(profileImageView);
				}
			} else if (102 == requestCode) {

				// mediaPictureUrl is assigned only after the path lookup and the dimension read
				// succeed. If either throws, the previous photo stays.
				if (intent != null) {
					Uri chosenImageUri = intent.getData();
					try {
						String filePath = VBlockerUtils.getPathFromUri(
								activityContext, chosenImageUri);

						int size = (int) getResources().getDimension(
								R.dimen.letter_image_height_width);
						mediaPictureUrl = filePath;
						File file = new File(mediaPictureUrl);
						Picasso.with(activityContext).load(file)
								.error(R.drawable.ic_default_avtar).resize(size, size)
								.centerCrop().into(profileImageView);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			DebugLog.log("mediaPictureUrl-->" + mediaPictureUrl);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		DebugLog.log("onConnected");
		// Typed values are replaced by the given name, the family name and the account name used
		// as email, each only when non-empty. The photo is fetched separately.
		if (Plus.PeopleApi.getCurrentPerson(googleApiClient) != null) {
			DebugLog.log("onConnected INSIDE");

			Person currentPerson = Plus.PeopleApi
					.getCurrentPerson(googleApiClient);
			currentPerson.f();
			String personName = currentPerson.getName().getGivenName();
			String lastName = currentPerson.getName().getFamilyName();
			String email = Plus.AccountApi
					.getAccountName(googleApiClient);
			String imageUrl = currentPerson.getImage().getUrl();

			if (!TextUtils.isEmpty(personName)) {
				firstNameEdit.setText(personName);
			}

			if (!TextUtils.isEmpty(lastName)) {
				lastNameEdit.setText(lastName);
			}

			if (!TextUtils.isEmpty(email)) {
				emailEdit.setText(email);
			}

			// Replace the last two characters of the photo URL with a larger size
			String personPhotoUrl = imageUrl.substring(0,
					imageUrl.length() - 2)
					+ "200";

			if (!TextUtils.isEmpty(personPhotoUrl)) {
				new ProfileImageLoadTask(profileImageView)
						.execute(personPhotoUrl);
			}

		}
	}

	/**
	 * Downloads the photo on a worker thread and saves it to storage, pointing mediaPictureUrl at
	 * the saved copy. As a result, the submitted profile refers to a local file rather than the
	 * remote URL.
	 */
	private class ProfileImageLoadTask extends
			AsyncTask<String, Void, Bitmap> {

		ImageView imageView;

		public ProfileImageLoadTask(ImageView imageView) {
			this.imageView = imageView;
		}

		/** The system calls this to perform work in a worker thread and **/
		/** delivers it the parameters given to AsyncTask.execute() **/
		protected Bitmap doInBackground(String... urls) {

			String urlDisplay = urls[0];

			Bitmap mIcon11 = null;
			try {
				InputStream in = new URL(urlDisplay).openStream();
				mIcon11 = BitmapFactory.decodeStream(in);
				if (null != mIcon11) {
					// Runs on the worker thread and changes mediaPictureUrl only when decoding
					// produced a bitmap. A failed download leaves the earlier value.
					mediaPictureUrl = VBlockerUtils.saveBitmapToSdCard(mIcon11);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mIcon11;
		}

		/** The system calls this to perform work in the UI thread and **/
		/** delivers the result from doInBackground() **/
		protected void showBitmap(Bitmap result) {
			if (null != activityContext && null != imageView && null != result) {
				imageView.setImageBitmap(result);
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showBitmap(result);
		}

	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	/**
	 * Any earlier save task is cancelled first, so only the latest call's task is tracked.
	 */
	private void saveUser(UserProfile item) {
		if (null != saveUserTask) {
			saveUserTask.cancel2(true);
			saveUserTask = null;
		}
		saveUserTask = new SaveUserTask(item);
		saveUserTask.execute2();
	}

	/**
	 * Marks that a sync is needed, stamps lastModified and writes the profile to the local store.
	 * Any exception makes succeeded false. The UI then moves to HowToUseActivity either way, and
	 * only a successful save also starts a server sync.
	 */
	public class SaveUserTask extends BackgroundTask<Void, Void, Boolean> {
		boolean succeeded = true;
		UserProfile userItem;

		public SaveUserTask(UserProfile userItem) {
			this.userItem = userItem;
		}

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}

		@Override
		protected Boolean doInBackground2(Void... voidParams) {
			try {
				// The sync flag is set before the write, so it stays set even if the write then
				// fails.
				PreferenceStore.setUserSyncNeeded(activityContext, true);
				userItem.setLastModified(DateUtil.getCurrentTimestamp());
				UserStore.updateUser(activityContext, userItem);
			} catch (Exception e) {
				succeeded = false;
			}
			return succeeded;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			if (null != activityContext) {
				super.onPostExecute2(result);
				if (succeeded) {
					startFlagUpdateTask();
				}
				startActivity(new Intent(activityContext,
						HowToUseActivity.class));
				finish();
			}
		}
	}

	private void startFlagUpdateTask() {
		if (null != flagUpdateTask) {
			flagUpdateTask.cancel2(true);
			flagUpdateTask = null;
		}
		flagUpdateTask = new FlagUpdateTask();
		flagUpdateTask.execute2();
	}

	/**
	 * Uses the application context for both the network check and the sync. This lets it keep
	 * working after SaveUserTask finishes the activity right after starting it. The sync is
	 * requested only when a network is connected.
	 */
	public class FlagUpdateTask extends BackgroundTask<Void, Void, Boolean> {
		boolean succeeded = true;

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}

		@Override
		protected Boolean doInBackground2(Void... voidParams) {
			try {
				succeeded = VBlockerUtils.isNetworkConnected(BlockerApplication.getAppContext());
			} catch (Exception e) {
				succeeded = false;
			}
			return succeeded;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			super.onPostExecute2(result);
			if (succeeded) {
				UserServerSync.getInstance().updateIfConnected(BlockerApplication.getAppContext(), true);
			}
		}
	}

	/**
	 * Only the save task is cancelled. A running FlagUpdateTask keeps going, since it does not
	 * depend on this activity.
	 */
	@Override
	protected void onDestroy() {
		if (null != saveUserTask) {
			saveUserTask.cancel2(true);
			saveUserTask = null;
		}
		headingView = null;

		nextButton = null;
		skipButton = null;

		googleSignInButton = null;
		googleApiClient = null;

		profileImageView = null;
		firstNameEdit = null;
		lastNameEdit = null;

		nextButton = null;
		skipButton = null;
		super.onDestroy();
	}
}
