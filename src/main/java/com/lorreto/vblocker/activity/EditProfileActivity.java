/*
 * Lets the user view and edit a stored user profile, save it locally and then start a server sync.
 * onCreate fills the form either from a profile passed in the launching intent or from one loaded
 * off the main thread, while country lists are built in the background to show the country
 * matching the stored country code. Tapping the photo or edit area opens a sign-up screen, and
 * tapping the number or country opens a number entry screen; both hand back an updated profile
 * through onActivityResult, which refreshes the form. A Google connection can prefill names,
 * email, gender and a downloaded photo. Saving validates the fields, copies them into the shared
 * userProfile and writes preferences, then SaveUserTask stores the profile, starts SyncProfileTask
 * on success, broadcasts an update and closes the screen.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.UserServerSync;
import com.lorreto.vblocker.database.UserStore;
import com.lorreto.vblocker.model.UserProfile;
import com.lorreto.vblocker.regex.CountryMap;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.CountryList;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;
import com.lorreto.vblocker.lib.RoundedImageView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class EditProfileActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Each task field holds the latest task of its kind, so a new request can cancel the old one;
     * onDestroy cancels the save and load tasks but not the sync task.
     */
    private SaveUserTask saveUserTask;
    private LoadUserTask loadUserTask;
    private SyncProfileTask syncProfileTask;
    private boolean countryLoaded;
    /**
     * countryNames and countryCodes are parallel lists matched by index; countryEntries holds the
     * joined "name code" strings built from them.
     */
    private ArrayList<String> countryNames;
    private ArrayList<String> countryCodes;
    private ArrayList<String> countryEntries;
    /**
     * Set in onCreate and cleared in onDestroy; the background tasks and the deferred setup test
     * it for null to skip UI work once the screen is destroyed.
     */
    private Context context;
    private RelativeLayout rootView;
    private RelativeLayout titleBarView;
    private RelativeLayout profileView;
    private RelativeLayout saveView;
    private RelativeLayout editView;
    private RelativeLayout countryView;
    private EditText countryNameEditText;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText emailEditText;
    private EditText mobileNumberEditText;
    private EditText addressEditText;
    private EditText genderEditText;
    private SignInButton googleSignInButton;
    private GoogleApiClient googleApiClient;
    /**
     * True while a Google connection error resolution is showing, so onConnectionFailed does not
     * start a second one; cleared when that screen returns OK or fails to launch.
     */
    private boolean resolvingConnection;
    private RoundedImageView profileImageView;
    /**
     * The profile being edited, shared by the form, the child screens it is passed to and the save
     * flow; LoadUserTask or results from the sign-up and number screens may replace it.
     */
    private UserProfile userProfile;
    /**
     * Written as the photo blob on save; taken from the loaded profile or set to the file written
     * after a Google photo download.
     */
    private String photoPath;
    /**
     * Trimmed field values captured by validateInput and read by the save listener right after it.
     */
    private String firstName;
    private String lastName;
    private String email;
    private String gender;
    private String mobileNumber;
    private String address;
    /**
     * Text shown in the country field; stays as it was if no country code matches the stored one.
     */
    private String selectedCountry = "";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.edit_profile_layout);
        context = this;
        // initViews must run before setUserInfo because it binds the EditText fields that
        // setUserInfo writes.
        initViews();
        setupViewsAsync();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A profile passed by the caller is shown right away; otherwise it is read from
            // UserStore off the main thread.
            userProfile = (UserProfile) extras.getSerializable("user_item");
        }
        if (userProfile == null) {
            loadUser();
        } else {
            setUserInfo(userProfile);
        }
        // The country lookup runs alongside the profile load because it reads the stored country
        // code preference, not the profile.
        runCountryTask(1);
    }

    private void initViews() {
        profileImageView = (RoundedImageView) findViewById(R.id.profile_pic_imageview);
        profileView = (RelativeLayout) findViewById(R.id.profile_view);
        editView = (RelativeLayout) findViewById(R.id.edit_view);
        saveView = (RelativeLayout) findViewById(R.id.save_view);
        firstNameEditText = (EditText) findViewById(R.id.first_name);
        lastNameEditText = (EditText) findViewById(R.id.last_name);
        emailEditText = (EditText) findViewById(R.id.email_editext);
        mobileNumberEditText = (EditText) findViewById(R.id.mobile_number);
        addressEditText = (EditText) findViewById(R.id.address_editext);
        genderEditText = (EditText) findViewById(R.id.gender_editext);
        countryView = (RelativeLayout) findViewById(R.id.country_view);
        countryNameEditText = (EditText) findViewById(R.id.country_name_edittext);
        profileView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
    }

    /**
     * The spawned thread only posts back to the UI thread, so Google sign-in setup, listeners and
     * theme run on the main thread after onCreate has returned; the context check skips them if
     * the activity was destroyed in between.
     */
    private void setupViewsAsync() {
        new Thread() {
            @Override
            public void run() {
                EditProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (EditProfileActivity.this.context != null) {
                            EditProfileActivity.this.initGoogleSignIn();
                            EditProfileActivity.this.setListeners();
                            EditProfileActivity.this.applyTheme();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Passes the current profile to the sign-up screen in edit mode; request code 6001 routes its
     * result to the branch that reads "edit_profile_result_item".
     */
    private void openSignUpScreen() {
        Intent intent = new Intent(context, UserSignUpActivity.class);
        intent.putExtra("user_item", userProfile);
        intent.putExtra("edit_profile", true);
        startActivityForResult(intent, 6001);
    }

    /**
     * Request code 2001 routes the returned profile back through onActivityResult, which also
     * rebuilds the country text.
     */
    private void openEnterNumberScreen() {
        Intent intent = new Intent(context, EnterNumberActivity.class);
        intent.putExtra("screen_flow", 2);
        intent.putExtra("user_item", userProfile);
        startActivityForResult(intent, 2001);
    }

    /**
     * The number field, country field and country row all open the same number entry screen, so
     * number and country are changed there rather than typed here.
     */
    private void setListeners() {
        mobileNumberEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditProfileActivity.this.openEnterNumberScreen();
            }
        });
        countryNameEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditProfileActivity.this.openEnterNumberScreen();
            }
        });
        countryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditProfileActivity.this.openEnterNumberScreen();
            }
        });
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditProfileActivity.this.openSignUpScreen();
            }
        });
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is saved if validation fails or no profile is loaded yet; validateInput
                // also refreshes the field values read below.
                if (EditProfileActivity.this.validateInput() && EditProfileActivity.this.userProfile != null) {
                    EditProfileActivity.this.userProfile.setAddress(EditProfileActivity.this.address);
                    EditProfileActivity.this.userProfile.setMobileNumber(EditProfileActivity.this.mobileNumber);
                    EditProfileActivity.this.userProfile.setGender(EditProfileActivity.this.gender);
                    // An empty email gives the free type; otherwise the email is stored and the
                    // type is premium when VBlockerUtils.isPremium says so, else standard. An
                    // empty email leaves the profile's previous email in place.
                    if (TextUtils.isEmpty(EditProfileActivity.this.email)) {
                        EditProfileActivity.this.userProfile.setUserType(EditProfileActivity.this.getString(R.string.free));
                    } else {
                        EditProfileActivity.this.userProfile.setEmail(EditProfileActivity.this.email);
                        if (VBlockerUtils.isPremium(EditProfileActivity.this.context)) {
                            EditProfileActivity.this.userProfile.setUserType(EditProfileActivity.this.getString(R.string.premium));
                        } else {
                            EditProfileActivity.this.userProfile.setUserType(EditProfileActivity.this.getString(R.string.user_type_standard));
                        }
                    }
                    PreferenceStore.setUserBatch(EditProfileActivity.this.context, EditProfileActivity.this.userProfile.getUserType());
                    EditProfileActivity.this.userProfile.setFirstName(EditProfileActivity.this.firstName);
                    EditProfileActivity.this.userProfile.setLastName(EditProfileActivity.this.lastName);
                    EditProfileActivity.this.userProfile.setPhotoBlob(EditProfileActivity.this.photoPath);
                    // Country code and locale come from the profile as last set by the number
                    // screen; the stored user number is the code followed directly by the mobile
                    // number, e.g. code "44" and number "7700900" give "447700900".
                    PreferenceStore.setUserCountryCode(EditProfileActivity.this.context, EditProfileActivity.this.userProfile.getCountryCode());
                    PreferenceStore.setUserCountryLocale(EditProfileActivity.this.context, EditProfileActivity.this.userProfile.getCountryLocale());
                    PreferenceStore.setUserNum(EditProfileActivity.this.context, EditProfileActivity.this.userProfile.getCountryCode() + EditProfileActivity.this.userProfile.getMobileNumber());
                    // Preferences are already written before the background save starts, so they
                    // change even if the store update fails.
                    EditProfileActivity.this.saveUser(EditProfileActivity.this.userProfile);
                }
            }
        });
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditProfileActivity.this.openSignUpScreen();
            }
        });
        genderEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditProfileActivity.this.showGenderDialog(EditProfileActivity.this);
            }
        });
    }

    /**
     * Only non-empty values overwrite the fields, so empty profile values leave whatever the
     * fields already show; when both names are empty the first name shows the default user name
     * string. A null profile changes nothing.
     */
    private void setUserInfo(UserProfile profile) {
        if (profile != null) {
            if (!TextUtils.isEmpty(profile.getFirstName()) && !TextUtils.isEmpty(profile.getLastName())) {
                firstNameEditText.setText(profile.getFirstName());
                lastNameEditText.setText(profile.getLastName());
            } else {
                if (!TextUtils.isEmpty(profile.getFirstName())) {
                    firstNameEditText.setText(profile.getFirstName());
                }
                if (!TextUtils.isEmpty(profile.getLastName())) {
                    lastNameEditText.setText(profile.getLastName());
                }
            }
            if (TextUtils.isEmpty(profile.getFirstName()) && TextUtils.isEmpty(profile.getLastName())) {
                firstNameEditText.setText(getString(R.string.default_user_name));
            }
            if (!TextUtils.isEmpty(profile.getEmail())) {
                emailEditText.setText(profile.getEmail());
            }
            if (!TextUtils.isEmpty(profile.getMobileNumber())) {
                mobileNumberEditText.setText(profile.getMobileNumber());
            }
            if (!TextUtils.isEmpty(profile.getAddress())) {
                addressEditText.setText(profile.getAddress());
            }
            if (!TextUtils.isEmpty(profile.getGender())) {
                genderEditText.setText(profile.getGender());
            }
            if (!TextUtils.isEmpty(profile.getPhotoBlob())) {
                // Keeping the stored path means a save without a new photo writes the same path
                // back.
                photoPath = profile.getPhotoBlob();
                File file = new File(profile.getPhotoBlob());
                try {
                    // An existing local file is loaded square at the rounded-radius dimension and
                    // center-cropped; skipping Picasso's memory cache makes a file replaced at the
                    // same path be read again.
                    if (file.exists()) {
                        int size = (int) getResources().getDimension(R.dimen.home_profile_rounded_radius_height);
                        Picasso.with(context).load(file).error(R.drawable.ic_default_avtar).skipMemoryCache().resize(size, size).centerCrop().into(profileImageView);
                    } else {
                        // Not a local file: treat the stored path as a remote image
                        loadProfileImage(profile.getPhotoBlob());
                    }
                } catch (Exception e1) {
                    // Any failure while checking or loading the photo falls back to the default
                    // avatar.
                    DebugLog.log("setUserInfo Photo ERR-->" + e1.getMessage());
                    profileImageView.setImageResource(R.drawable.ic_default_avtar);
                }
            } else {
                profileImageView.setImageResource(R.drawable.ic_default_avtar);
            }
        }
    }

    /**
     * Picasso loads the URL asynchronously, showing the default avatar while loading and on error;
     * an empty URL shows it at once.
     */
    private void loadProfileImage(String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.with(this).load(imageUrl).placeholder(R.drawable.ic_default_avtar).error(R.drawable.ic_default_avtar).into(profileImageView);
        } else {
            profileImageView.setImageResource(R.drawable.ic_default_avtar);
        }
    }

    /**
     * The client asks for the Plus API with the Plus login scope and reports back to this activity
     * through onConnected and onConnectionFailed; the button only starts a connection when none is
     * open.
     */
    private void initGoogleSignIn() {
        googleSignInButton = (SignInButton) findViewById(R.id.login_google_button);
        googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN).build();
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login")).b().build();
        googleSignInButton.setSize(0);
        // The button is given the same scope as the client through the sign-in options.
        googleSignInButton.setScopes(options.getScopeArray());
        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!EditProfileActivity.this.googleApiClient.isConnected()) {
                    EditProfileActivity.this.googleApiClient.connect();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnecting here pairs with the connect started by the sign-in button.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        DebugLog.log("onConnectionFailed");
        // Only one resolution runs at a time, and request code 0 brings its outcome back to
        // onActivityResult. If launching it throws, the flag is cleared and a plain reconnect is
        // tried; errors without a resolution are only logged.
        if (!resolvingConnection && result.hasResolution()) {
            try {
                resolvingConnection = true;
                result.startResolutionForResult(this, 0);
            } catch (IntentSender.SendIntentException e1) {
                resolvingConnection = false;
                googleApiClient.connect();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled results from any screen are ignored.
        if (resultCode == RESULT_OK) {
            // Each request code matches its launcher: 0 for connection resolution, 6001 for the
            // sign-up screen, 2001 for the number screen.
            if (requestCode == 0) {
                // Returned from resolving a Google connection error
                resolvingConnection = false;
                // Reconnect only when no connection attempt is already running.
                if (!googleApiClient.isConnecting()) {
                    googleApiClient.connect();
                }
            } else if (requestCode == 6001) {
                if (intent != null) {
                    // The sign-up screen returns the edited profile under a different key from the
                    // one used to send it.
                    userProfile = (UserProfile) intent.getExtras().getSerializable("edit_profile_result_item");
                    setUserInfo(userProfile);
                }
            } else if (2001 == requestCode) {
                userProfile = (UserProfile) intent.getExtras().getSerializable("user_item");
                setUserInfo(userProfile);
                // The number screen may have changed the country code preference, so the country
                // text is rebuilt.
                runCountryTask(1);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {}

    @Override
    public void onConnected(Bundle bundle) {
        DebugLog.log("onConnected");
        // Nothing is filled when the client has no current person.
        if (Plus.PeopleApi.getCurrentPerson(googleApiClient) != null) {
            DebugLog.log("onConnected INSIDE");
            Person currentPerson = Plus.PeopleApi.getCurrentPerson(googleApiClient);
            currentPerson.f();
            String accountEmail = Plus.AccountApi.getAccountName(googleApiClient);
            String imageUrl = currentPerson.getImage().getUrl();
            String givenName = currentPerson.getName().getGivenName();
            String familyName = currentPerson.getName().getFamilyName();
            // Gender value 0 maps to male; any other value maps to female.
            if (currentPerson.getGender() == 0) {
                genderEditText.setText(getString(R.string.gender_male));
            } else {
                genderEditText.setText(getString(R.string.gender_female));
            }
            // Name and email fields change only when Google supplies a non-empty value, so an
            // existing entry is not blanked.
            if (!TextUtils.isEmpty(givenName)) {
                firstNameEditText.setText(givenName);
            }
            if (!TextUtils.isEmpty(familyName)) {
                lastNameEditText.setText(familyName);
            }
            if (!TextUtils.isEmpty(accountEmail)) {
                emailEditText.setText(accountEmail);
            }
            // Replace the trailing size value of the image URL to request a larger picture
            String largeImageUrl = imageUrl.substring(0, imageUrl.length() - 2) + "200";
            // Example: a URL ending in "50" is requested ending in "200"; the task decodes it off
            // the main thread and records the saved file in photoPath.
            if (!TextUtils.isEmpty(largeImageUrl)) {
                new ProfileImageDownloadTask(profileImageView).execute(new String[]{largeImageUrl});
            }
        }
    }

    /**
     * Only the back view is handled, and it closes the screen without saving; other ids do
     * nothing.
     */
    public void viewClickHandler(View view) {
        switch (view.getId()) {
            case R.id.back_view:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Title bar and root background take the theme colours; the views are looked up once and
     * cached in fields that onDestroy clears.
     */
    private void applyTheme() {
        if (rootView == null) {
            rootView = (RelativeLayout) findViewById(R.id.rootview);
        }
        if (titleBarView == null) {
            titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
        }
        titleBarView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
        rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, -1));
    }

    /**
     * An empty number or email passes; a non-empty one must pass the matching VBlockerUtils check.
     * The number is checked first, so at most one toast shows. All six fields are captured
     * whatever the outcome.
     */
    private boolean validateInput() {
        boolean valid = false;
        firstName = firstNameEditText.getText().toString().trim();
        lastName = lastNameEditText.getText().toString().trim();
        mobileNumber = mobileNumberEditText.getText().toString().trim();
        address = addressEditText.getText().toString().trim();
        email = emailEditText.getText().toString().trim();
        gender = genderEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(mobileNumber) && !VBlockerUtils.isValidPhoneNumber(mobileNumber)) {
            VBlockerUtils.showToast(context, getString(R.string.valid_number));
        } else if (!TextUtils.isEmpty(email) && !VBlockerUtils.isValidEmail(email)) {
            VBlockerUtils.showToast(context, getString(R.string.valid_email));
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Items are listed male then female, so which values 0 and 1 map to them in that order; API
     * level 11 and later gets a Holo light dialog theme.
     */
    public void showGenderDialog(final Activity activity) {
        CharSequence[] sequences = {activity.getResources().getString(R.string.gender_male),
                activity.getResources().getString(R.string.gender_female)};
        ContextThemeWrapper wrapper = Build.VERSION.SDK_INT >= 11
                ? new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
                : new ContextThemeWrapper(activity, android.R.style.Theme_Light_NoTitleBar);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        builder.setTitle(activity.getResources().getString(R.string.gender));
        builder.setItems(sequences, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
                if (which == 0) {
                    EditProfileActivity.this.genderEditText.setText(activity.getResources().getString(R.string.gender_male));
                } else if (which == 1) {
                    EditProfileActivity.this.genderEditText.setText(activity.getResources().getString(R.string.gender_female));
                }
            }
        });
        builder.create().show();
    }

    /**
     * Cancelling the previous task first keeps a single save task referenced at a time.
     */
    private void saveUser(UserProfile profile) {
        if (saveUserTask != null) {
            saveUserTask.cancel2(true);
            saveUserTask = null;
        }
        saveUserTask = new SaveUserTask(profile);
        saveUserTask.execute2();
    }

    /**
     * Same cancel-then-start pattern as saveUser, for reading the profile.
     */
    private void loadUser() {
        if (loadUserTask != null) {
            loadUserTask.cancel2(true);
            loadUserTask = null;
        }
        loadUserTask = new LoadUserTask();
        loadUserTask.execute2();
    }

    /**
     * Same cancel-then-start pattern, for the server sync.
     */
    private void syncProfile() {
        if (syncProfileTask != null) {
            syncProfileTask.cancel2(true);
            syncProfileTask = null;
        }
        syncProfileTask = new SyncProfileTask();
        syncProfileTask.execute2();
    }

    /**
     * Each call starts a new CountryTask; earlier ones are not cancelled.
     */
    private void runCountryTask(int taskType) {
        new CountryTask(taskType).execute2();
    }

    private void showSelectedCountry() {
        countryLoaded = true;
        countryNameEditText.setText(selectedCountry);
    }

    /**
     * Runs on the background thread and pairs names and codes by index, so countryNames must be at
     * least as long as countryCodes; an entry reads name, space, code, e.g. "A" and "B" give "A
     * B". When several codes match the stored one, the last match wins.
     */
    private void buildCountryEntries() {
        if (countryCodes != null && countryCodes.size() > 0) {
            for (int index = 0; index < countryCodes.size(); index++) {
                String name = countryNames.get(index);
                String code = countryCodes.get(index);
                countryEntries.add(name + " " + code);
                if (countryCodes.get(index).equals(PreferenceStore.getUserCountryCode(context))) {
                    selectedCountry = name + " " + code;
                }
            }
        }
    }

    /**
     * Fresh lists on each run keep a repeat call from appending duplicate entries to
     * countryEntries.
     */
    private void loadCountryLists() {
        countryEntries = new ArrayList<>();
        countryNames = new ArrayList<>(Arrays.asList(CountryList.getCountryNames()));
        countryCodes = new ArrayList<>(Arrays.asList(CountryList.getCountryCodes()));
    }

    @Override
    protected void onDestroy() {
        // Cancels pending save and load tasks and clears context so their callbacks skip UI work;
        // the keyboard is hidden through the first name field.
        if (context != null) {
            VBlockerUtils.hideKeyboard(context, firstNameEditText);
            if (saveUserTask != null) {
                saveUserTask.cancel2(true);
                saveUserTask = null;
            }
            if (loadUserTask != null) {
                loadUserTask.cancel2(true);
                loadUserTask = null;
            }
            rootView = null;
            titleBarView = null;
            context = null;
            super.onDestroy();
        }
    }

    /**
     * Only task type 1 has work: the lists are built in doInBackground2 and the chosen entry shown
     * in onPostExecute2. The country text is shown even if building failed, in which case it keeps
     * its previous value.
     */
    public class CountryTask extends BackgroundTask<Void, Void, Boolean> {
        boolean success = true;
        int taskType;

        public CountryTask(int type) {
            taskType = type;
        }

        @Override
        protected Boolean doInBackground2(Void... vs) {
            try {
                switch (taskType) {
                    case 1:
                        EditProfileActivity.this.loadCountryLists();
                        EditProfileActivity.this.buildCountryEntries();
                        break;
                    default:
                        break;
                }
            } catch (Exception e1) {
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute2(Boolean result) {
            if (EditProfileActivity.this.context != null) {
                super.onPostExecute2(result);
                switch (taskType) {
                    case 1:
                        EditProfileActivity.this.showSelectedCountry();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Checks connectivity off the main thread with the application context, then asks
     * UserServerSync to update; its callback does not test this activity's context, so it still
     * runs after the screen has closed.
     */
    public class SyncProfileTask extends BackgroundTask<Void, Void, Boolean> {
        boolean success = true;

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
        }

        @Override
        protected Boolean doInBackground2(Void... vs) {
            try {
                success = VBlockerUtils.isNetworkConnected(BlockerApplication.getAppContext());
            } catch (Exception e1) {
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute2(Boolean result) {
            super.onPostExecute2(result);
            if (success) {
                UserServerSync.getInstance().updateIfConnected(BlockerApplication.getAppContext(), true);
            }
        }
    }

    /**
     * Shows a progress dialog, reads the profile into the shared field on the background thread,
     * then dismisses the dialog and fills the form. A failed read leaves userProfile null, which
     * setUserInfo ignores.
     */
    public class LoadUserTask extends BackgroundTask<Void, Void, Boolean> {
        boolean success = true;

        @Override
        protected void onPreExecute2() {
            if (EditProfileActivity.this.context != null) {
                super.onPreExecute2();
                VBlockerUtils.showProgressDialog(EditProfileActivity.this.context,
                        EditProfileActivity.this.getString(R.string.loading));
            }
        }

        @Override
        protected Boolean doInBackground2(Void... vs) {
            try {
                EditProfileActivity.this.userProfile = UserStore.loadUser(EditProfileActivity.this.context);
            } catch (Exception e1) {
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute2(Boolean result) {
            if (EditProfileActivity.this.context != null) {
                super.onPostExecute2(result);
                VBlockerUtils.dismissProgressDialog();
                EditProfileActivity.this.setUserInfo(EditProfileActivity.this.userProfile);
            }
        }
    }

    public class SaveUserTask extends BackgroundTask<Void, Void, Boolean> {
        boolean success = true;
        UserProfile profile;

        public SaveUserTask(UserProfile userProfile) {
            profile = userProfile;
        }

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
        }

        @Override
        protected Boolean doInBackground2(Void... vs) {
            try {
                PreferenceStore.setUserSyncNeeded(EditProfileActivity.this.context, true);
                profile.setLastModified(DateUtil.getCurrentTimestamp());
                UserStore.updateUser(EditProfileActivity.this.context, profile);
            } catch (Exception e1) {
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute2(Boolean result) {
            if (EditProfileActivity.this.context != null) {
                super.onPostExecute2(result);
                // The broadcast, success toast and closing happen whether or not the write
                // succeeded; only the server sync depends on success.
                if (success) {
                    EditProfileActivity.this.syncProfile();
                }
                EditProfileActivity.this.sendBroadcast(new Intent("vblocker.intent.action.USER_PROFILE_UPDATED"));
                VBlockerUtils.showToast(EditProfileActivity.this.context,
                        EditProfileActivity.this.getString(R.string.user_profile_update_success));
                EditProfileActivity.this.finish();
            }
        }
    }

    /**
     * Downloads one URL off the main thread, saves the bitmap to storage and records its path in
     * photoPath, then shows it if the screen still exists. Failures are printed and leave the
     * image unchanged.
     */
    private class ProfileImageDownloadTask extends AsyncTask {
        ImageView imageView;

        @Override
        protected Object doInBackground(Object[] os) {
            return downloadImage((String[]) os);
        }

        @Override
        protected void onPostExecute(Object o) {
            showImage((Bitmap) o);
        }

        public ProfileImageDownloadTask(ImageView target) {
            imageView = target;
        }

        protected Bitmap downloadImage(String... urls) {
            String imageUrl = urls[0];
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeStream(new URL(imageUrl).openStream());
                if (bitmap != null) {
                    EditProfileActivity.this.photoPath = VBlockerUtils.saveBitmapToSdCard(bitmap);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return bitmap;
        }

        protected void showImage(Bitmap bitmap) {
            // The context check skips the update after onDestroy; a null bitmap from a failed
            // download leaves the current image.
            if (EditProfileActivity.this.context != null && imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
