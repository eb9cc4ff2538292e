/*
 * Builds a results screen from separate cards (blocked-count report, like, rate, share, promote,
 * premium offers, banner ads and sponsored apps), then stacks a set of them into topView. The set
 * depends on the job type and is partly random. onCreate inflates the like and report cards
 * directly, then posts the creation of the other cards, and arrangeViewsForJobType, to the UI
 * thread. Data work goes through SponsoredAdTask, whose mode comes from the shared state field: 1
 * counts blocked calls and messages, 2 fetches sponsored ads, 4 records an ad impression and 5
 * records a click. Each finished task calls refreshViewState, which acts on the current state, so
 * the count result leads to the ad fetch and the ad fetch fills the sponsored card. onDestroy
 * clears context, and the posted UI work and task callbacks that test it then skip their view
 * updates.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.AdViewHelper;
import com.lorreto.vblocker.billing.SponsorAdManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.BannerItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;
import com.lorreto.vblocker.lib.FancyButton;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class JobDoneActivity extends Activity {

    /**
     * Card views, each inflated once by its create method and added to topView at most once, since
     * a View can have only one parent.
     */
    private View sponsoredParentView, reportView, promoteView, likeView, rateView, shareView, premiumPackage1View,
            premiumPackage2View, premiumPackage3View, removeAdsView, premiumUserView, nativeAdsView1, nativeAdsView2,
            nativeAdsView3;
    /**
     * sponsoredAdsPlaceholder sits inside sponsoredParentView and receives one row per sponsored
     * ad; topView is the container every chosen card is appended to, in order.
     */
    private LinearLayout sponsoredAdsPlaceholder, topView;
    private RelativeLayout rootView, titleBarView;
    private LayoutInflater inflater;
    /**
     * Set to this in onCreate and nulled in onDestroy; the posted UI work and the task callbacks
     * test it to tell whether the activity is still alive.
     */
    private Context context;
    /**
     * Written by SponsoredAdTask on its background thread in state 2, and read afterwards by
     * refreshViewState on the UI thread.
     */
    private ArrayList<BannerItem> sponsoredAds;
    private PlusOneButton plusOneButton;
    /**
     * state picks what the next SponsoredAdTask does and how refreshViewState reacts. The task
     * reads it when it is created, so set it before calling startLoadTask.
     */
    private int state, blockViewCount, callBlockedCount, smsBlockedCount, selectedCallIndex, jobDoneType;
    /**
     * Track which nativeAdViews and premiumViews indices were already placed, so random picks
     * never add the same view twice; key and value are the same index.
     */
    private HashMap<Integer, Integer> selectedBlockIndexMap;
    private HashMap<Integer, Integer> selectedCallIndexMap;
    /**
     * Only the most recently started task is kept here, so onDestroy can cancel only that one.
     */
    private SponsoredAdTask dataLoadTask;

    private final int typeOne = 1;
    private final int typeTwo = 2;
    private final int typeThree = 3;
    private final int typeFour = 4;
    private final int typeFive = 5;

    /**
     * Pools used by arrangeViewsForJobType; their sizes match the number of card fields copied
     * into each there, and the random picks use these lengths as bounds.
     */
    View[] middleViews = new View[3];
    View[] premiumViews = new View[5];
    View[] nativeAdViews = new View[3];
    View[] sponsoredParentViews = new View[1];
    View[] reportViews = new View[1];
    View[] promoteViews = new View[1];
    public final int viewTypeCount = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_done_layout);
        context = this;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing key gives -1 and a missing bundle leaves the default 0; neither matches a
            // case in arrangeViewsForJobType, so then no card is added.
            jobDoneType = bundle.getInt("job_done_type_key", -1);
        }
        // Order matters: the inflater must exist before any create method runs, and
        // createReportView starts the count task at once with state 1.
        initInflaterAndTopView();
        bindRootViews();
        createLikeView();
        createReportView();
        populateViews();
    }

    private void populateViews() {
        // The thread only posts back to the UI thread, so the remaining cards are inflated on the
        // main thread in a later message, after onCreate has returned.
        new Thread() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips building when onDestroy has already cleared context.
                        if (context != null) {
                            createNativeAdsView1();
                            createNativeAdsView2();
                            createNativeAdsView3();
                            createRateView();
                            createShareView();
                            createPromoteView();
                            createPremiumPackage1View();
                            createPremiumPackage2View();
                            createPremiumPackage3View();
                            createRemoveAdsView();
                            createPremiumUserView();
                            createSponsoredParentView();
                            // Runs last because it copies every card field into the pools, and
                            // those fields are only set by the create calls above.
                            arrangeViewsForJobType();
                        }
                    }
                });
            }
        }.start();
    }
    
    /**
     * Fetches sponsored ads unless the user is premium pro and has bought at least one of packages
     * 1 to 3. For example, pro with only package 2 skips; pro with none bought, or any non-pro
     * user, loads. The card stays hidden until refreshViewState finds ads.
     */
    private void checkSponsoredAds() {
        if(!PreferenceStore.isPremiumPro(context)
                || (!PreferenceStore.isPremium1Purchased(context)
                && !PreferenceStore.isPremium2Purchased(context)
                && !PreferenceStore.isPremium3Purchased(context))) {
            // state must be set before startLoadTask because the task copies it in its
            // constructor.
            state = 2;
            sponsoredParentView.setVisibility(View.GONE);
            startLoadTask(null);
        }
    }
    private void startLoadTask(BannerItem bannerItem) {
        // Each call replaces dataLoadTask with a new task that snapshots the current state.
        dataLoadTask = new SponsoredAdTask(bannerItem);
        dataLoadTask.execute2();
    }

    /**
     * Runs on the UI thread after every task, but switches on the current state, not the finished
     * task's. A count task (1) leads on to the ad fetch and an ad fetch (2) fills the card.
     * Impression and click tasks leave state at 4 or 5, which match no case, so their refresh does
     * nothing.
     */
    private void refreshViewState() {
        new Thread() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (context != null) {
                            switch (state) {
                                case 2:
                                    // A null or empty ad list leaves the sponsored card in the
                                    // GONE state that checkSponsoredAds set.
                                    if(sponsoredAds != null && sponsoredAds.size() > 0) {
                                        sponsoredParentView.setVisibility(View.VISIBLE);
                                        if(sponsoredAdsPlaceholder != null) {
                                            // Clearing first keeps rows from piling up if this
                                            // case runs again.
                                            sponsoredAdsPlaceholder.removeAllViews();
                                        }
                                        int size = sponsoredAds.size();
                                        for(int i = 0; i < size; i++) {
                                            BannerItem bannerItem = sponsoredAds.get(i);
                                            // Creating each row also sets state to 4 and starts an
                                            // impression task.
                                            sponsoredAdsPlaceholder.addView(createSponsoredAppView(bannerItem));
                                        }
                                    }
                                    break;
                                case 1:
                                    // Counts are loaded by now; bindReportCounts shows them and
                                    // checkSponsoredAds may move on to state 2.
                                    bindReportCounts();
                                    checkSponsoredAds();
                                    break;
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Click handler for views wired up in the layout; only the back view is handled, and it closes
     * the screen.
     */
    public void viewClickHandler(View view) {
        switch (view.getId()) {
            case R.id.back_view:
                finish();
            break;
        }
    }

    private void initInflaterAndTopView() {
        inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        topView = (LinearLayout) findViewById(R.id.top_view);
    }

    /**
     * To add the job done views for the job done type
     */
    private void arrangeViewsForJobType() {
        // The pools are filled here rather than at declaration because the card fields are only
        // set once the create methods have run.
        promoteViews[0] = promoteView;
        sponsoredParentViews[0] = sponsoredParentView;
        reportViews[0] = reportView;
        nativeAdViews[0] = nativeAdsView1;
        nativeAdViews[1] = nativeAdsView2;
        nativeAdViews[2] = nativeAdsView3;
        middleViews[0] = likeView;
        middleViews[1] = rateView;
        middleViews[2] = shareView;
        premiumViews[0] = premiumPackage1View;
        premiumViews[1] = premiumPackage2View;
        premiumViews[2] = premiumPackage3View;
        premiumViews[3] = removeAdsView;
        premiumViews[4] = premiumUserView;

        // Type 1 shows one random card out of like, rate and share, while type 2 shows all three
        // in fixed order. Both then add one random ad card, the sponsored and promote cards, some
        // premium cards and a second, different ad card. Types 3 and 4 use a fixed set with no
        // premium or sponsored cards.
        switch (jobDoneType) {
            case 1 :
                topView.addView(reportView);
                // nextInt(3) yields 0, 1 or 2, picking like, rate or share.
                topView.addView(middleViews[(new Random().nextInt(middleViews.length))]);
                selectedCallIndexMap = new HashMap<Integer, Integer>();
                selectedCallIndex = new Random().nextInt(nativeAdViews.length);
                selectedCallIndexMap.put(selectedCallIndex, selectedCallIndex);
                topView.addView(nativeAdViews[selectedCallIndex]);
                topView.addView(sponsoredParentView);
                topView.addView(promoteView);
                //random number between 1 to no of view blocks
                blockViewCount = 1 + new Random().nextInt(premiumViews.length);
                selectedBlockIndexMap = new HashMap<Integer, Integer>();
                // Draws indices until blockViewCount distinct ones are placed; a repeat is
                // rejected without advancing index. The loop ends because blockViewCount never
                // exceeds the five available indices. Cards their create method set to GONE are
                // still added but take no space.
                for (int index = 0; index < blockViewCount;) {
                    int selectedIndex = new Random().nextInt(premiumViews.length);
                    if(!selectedBlockIndexMap.containsKey(selectedIndex)) {
                        selectedBlockIndexMap.put(selectedIndex, selectedIndex);
                        topView.addView(premiumViews[selectedIndex]);
                        index++;
                    }
                }
                // Adds the lowest native ad index not used above: a first pick of 0 gives 1, a
                // first pick of 1 or 2 gives 0, so the two ad cards always differ.
                topView.addView(nativeAdViews[pickUnusedIndex(nativeAdViews.length, selectedCallIndexMap)]);
                break;
            case 2 :
                topView.addView(reportView);
                topView.addView(rateView);
                topView.addView(likeView);
                topView.addView(shareView);
                // The ad and premium selection that follows is the same as for type 1.
                selectedCallIndexMap = new HashMap<Integer, Integer>();
                selectedCallIndex = new Random().nextInt(nativeAdViews.length);
                selectedCallIndexMap.put(selectedCallIndex, selectedCallIndex);
                topView.addView(nativeAdViews[selectedCallIndex]);
                topView.addView(sponsoredParentView);
                topView.addView(promoteView);
                //random number between 1 to no of view blocks
                blockViewCount = 1 + new Random().nextInt(premiumViews.length);
                selectedBlockIndexMap = new HashMap<Integer, Integer>();
                for (int index = 0; index < blockViewCount;) {
                    int selectedIndex = new Random().nextInt(premiumViews.length);
                    if(!selectedBlockIndexMap.containsKey(selectedIndex)) {
                        selectedBlockIndexMap.put(selectedIndex, selectedIndex);
                        topView.addView(premiumViews[selectedIndex]);
                        index++;
                    }
                }
                topView.addView(nativeAdViews[pickUnusedIndex(nativeAdViews.length, selectedCallIndexMap)]);
                break;
            case 3 :
                topView.addView(reportView);
                topView.addView(shareView);
                topView.addView(rateView);
                topView.addView(likeView);
                // Type 3 uses the third ad card, the one loaded as a large banner.
                topView.addView(nativeAdsView3);
                break;
            case 4 :
                // Type 4 adds no ad card.
                topView.addView(reportView);
                topView.addView(rateView);
                topView.addView(likeView);
                topView.addView(shareView);
                break;
        }
    }
    /**
     * Returns the first index in 0..size-1 that is not a key in map, or 0 if map is null or every
     * index is taken. With size 3 and keys {0, 2} it returns 1.
     */
    private int pickUnusedIndex(int size,  HashMap<Integer, Integer> map) {
        if(map != null) {
            for(int i = 0; i < size; i++) {
                if(!map.containsKey(i)) {
                    return i;
                }
            }
        }
        return 0;
    }
    /**
     * To create view for sponsored app
     *
     * @param sponsorAdItem a ad item
     *
     * @return View for sponsored app
     */
    private View createSponsoredAppView(final BannerItem sponsorAdItem) {
        // Inflated with no parent; refreshViewState adds the returned row to
        // sponsoredAdsPlaceholder.
        View view = inflater.inflate(R.layout.job_done_sponsored_app_layout, null);

        TextView appName = (TextView) view.findViewById(R.id.app_name);
        TextView appDescription = (TextView) view.findViewById(R.id.app_description);
        ImageView appIcon = (ImageView) view.findViewById(R.id.app_icon);
        FancyButton installButton = (FancyButton) view.findViewById(R.id.install_button);

        // The icon is fetched off the UI thread only when there is a URL and a network connection;
        // otherwise the icon view is hidden rather than left empty.
        if (!TextUtils.isEmpty(sponsorAdItem.getIconUrl()) && VBlockerUtils.isNetworkConnected(context)) {
            new ImageLoadTask(appIcon).execute(sponsorAdItem.getIconUrl());
        } else {
            appIcon.setVisibility(View.GONE);
        }
        // Empty fields keep the layout's default text.
        if (!TextUtils.isEmpty(sponsorAdItem.getTitle())) {
            appName.setText(sponsorAdItem.getTitle());
        }
        if (!TextUtils.isEmpty(sponsorAdItem.getSubtitle())) {
            appDescription.setText(sponsorAdItem.getSubtitle());
        }
        if (!TextUtils.isEmpty(sponsorAdItem.getButtonText())) {
            installButton.setText(sponsorAdItem.getButtonText());
        }
        // The item travels on the button's tag, so the listener reads the item of the row that was
        // actually clicked.
        installButton.setTag(sponsorAdItem);
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BannerItem sponsorAdItem = (BannerItem) v.getTag();
                DebugLog.log("sponsorAdItem.getRedirectLink()-->" + sponsorAdItem.getRedirectUrl());
                // Opens the redirect link first, then records the click through a state 5 task.
                VBlockerUtils.openUrl(context, sponsorAdItem.getRedirectUrl());
                if(sponsorAdItem != null) {
                    state = 5;
                    startLoadTask(sponsorAdItem);
                }
            }
        });

        // Building the row records an impression through a state 4 task, which leaves state at 4
        // afterwards.
        if (sponsorAdItem != null) {
            state = 4;
            startLoadTask(sponsorAdItem);
        }

        return view;
    }

    /**
     * To create view for parent sponsored app
     *
     * @return View for sponsored parent app
     */
    private View createSponsoredParentView() {
        // Only the container is built here; its rows are added by refreshViewState once ads have
        // loaded.
        sponsoredParentView = inflater.inflate(R.layout.job_done_sponsored_parent_layout, null);

        sponsoredAdsPlaceholder = (LinearLayout) sponsoredParentView.findViewById(R.id.sponsored_adsplaceholder);

        return sponsoredParentView;
    }

    /**
     * To set like button view.
     *
     * @return View for like button
     */
    private View createLikeView() {
        // Built in onCreate, before onResume first runs, so the plus one button already exists
        // when onResume initializes it.
        likeView = inflater.inflate(R.layout.job_done_like_layout, null);
        plusOneButton = (PlusOneButton) likeView.findViewById(R.id.plus_one_button);

        return likeView;
    }
    
    @Override
    protected void onResume() {
        if (plusOneButton != null) {
            // Reinitialized on every resume with the app's store URL and request code 0.
            plusOneButton.initialize(BlockerApplication.getPlayStoreUrl(), 0);
        }
        super.onResume();
    }

    /**
     * To set share buttons.
     *
     * @return View for share buttons
     */
    private View createShareView() {
        shareView = inflater.inflate(R.layout.job_done_share_layout, null);

        // Each share target appends the app signature to its own message resource, sends it
        // through the matching helper and logs a tracker screen name for the share.
        LinearLayout facebookView = (LinearLayout) shareView.findViewById(R.id.facebook_view);
        LinearLayout twitterView = (LinearLayout) shareView.findViewById(R.id.twitter_view);
        LinearLayout googlePlusView = (LinearLayout) shareView.findViewById(R.id.google_plus_view);
        LinearLayout whatsappView = (LinearLayout) shareView.findViewById(R.id.whatsapp_view);

        facebookView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VBlockerUtils.shareToFacebook(context,
                        VBlockerUtils.appendAppSignature(context, context.getString(R.string.fb_message)));
                TrackerManager.getInstance().trackScreen(context, "Share by facebook");
            }
        });

        twitterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VBlockerUtils.shareToTwitter(context,
                            VBlockerUtils.appendAppSignature(context, context.getString(R.string.twitter_message)));
                TrackerManager.getInstance().trackScreen(context, "Share by twitter");
            }
        });

        googlePlusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Google Plus sharing is handed the activity itself rather than the stored
                // context.
                VBlockerUtils.shareToGooglePlus(JobDoneActivity.this,
                        VBlockerUtils.appendAppSignature(context, context.getString(R.string.gplus_message)));
                TrackerManager.getInstance().trackScreen(context, "Share by google plus");
            }
        });

        whatsappView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VBlockerUtils.shareToWhatsapp(context,
                        VBlockerUtils.appendAppSignature(context, context.getString(R.string.whatapp_message)));
                TrackerManager.getInstance().trackScreen(context, "Share by whatsapp");
            }
        });

        return shareView;
    }

    /**
     * To create app promotion view
     *
     * @return View for promote app
     */
    private View createPromoteView() {
        promoteView = inflater.inflate(R.layout.job_done_promote_your_app_layout, null);

        FancyButton promoteButton = (FancyButton) promoteView.findViewById(R.id.promote_button);

        promoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the feedback screen with an advertising subject extra; unlike the premium
                // cards, this screen stays open.
                Intent feedBackIntent = new Intent(context, FeedBackActivity.class);
                feedBackIntent.putExtra("advertise_subject", getString(R.string.want_advertise));
                startActivity(feedBackIntent);
            }
        });

        return promoteView;
    }

    /**
     * To create premium package 1
     *
     * @return View for premium package 1
     */
    private View createPremiumPackage1View() {
        premiumPackage1View = inflater.inflate(R.layout.job_done_premium1_layout, null);
        FancyButton premiumPackage1Button = (FancyButton) premiumPackage1View.findViewById(R.id.premium_package1_buy_button);
        // Each premium card opens the premium screen with its own code and closes this screen; the
        // codes are 1, 2 and 3 for the packages, 5 for remove ads and 4 for the premium user card.
        premiumPackage1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VBlockerUtils.openPremiumActivity(JobDoneActivity.this.context, 1);
                JobDoneActivity.this.finish();
            }
        });
        // Shown only to users who are not premium pro and have not bought package 1.
        if(!PreferenceStore.isPremiumPro(context)
                && !PreferenceStore.isPremium1Purchased(context)) {
            premiumPackage1View.setVisibility(View.VISIBLE);
        } else {
            premiumPackage1View.setVisibility(View.GONE);
        }

        return premiumPackage1View;
    }

    /**
     * To create premium package 2
     *
     * @return View for premium package 2
     */
    private View createPremiumPackage2View() {
        premiumPackage2View = inflater.inflate(R.layout.job_done_premium2_layout, null);
        FancyButton premiumPackage2Button = (FancyButton) premiumPackage2View.findViewById(R.id.premium_package2_buy_button);
        premiumPackage2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VBlockerUtils.openPremiumActivity(JobDoneActivity.this.context, 2);
                JobDoneActivity.this.finish();
            }
        });
        // Same rule as package 1, checked against package 2.
        if(!PreferenceStore.isPremiumPro(context)
                && !PreferenceStore.isPremium2Purchased(context)) {
            premiumPackage2View.setVisibility(View.VISIBLE);
        } else {
            premiumPackage2View.setVisibility(View.GONE);
        }
        return premiumPackage2View;
    }

    /**
     * To create premium package 3
     *
     * @return View for premium package 3
     */
    private View createPremiumPackage3View() {
        premiumPackage3View = inflater.inflate(R.layout.job_done_premium3_layout, null);
        FancyButton premiumPackage3Button = (FancyButton) premiumPackage3View.findViewById(R.id.premium_package3_buy_button);
        premiumPackage3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VBlockerUtils.openPremiumActivity(JobDoneActivity.this.context, 3);
                JobDoneActivity.this.finish();
            }
        });
        // Same rule as package 1, checked against package 3.
        if(!PreferenceStore.isPremiumPro(context)
                && !PreferenceStore.isPremium3Purchased(context)) {
            premiumPackage3View.setVisibility(View.VISIBLE);
        } else {
            premiumPackage3View.setVisibility(View.GONE);
        }

        return premiumPackage3View;
    }

    /**
     * To create remove ads view
     *
     * @return View for remove ads
     */
    private View createRemoveAdsView() {
        removeAdsView = inflater.inflate(R.layout.job_done_premium_remove_ads_layout, null);
        FancyButton premiumButton = (FancyButton) removeAdsView.findViewById(R.id.removeads_buy_button);
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VBlockerUtils.openPremiumActivity(JobDoneActivity.this.context, 5);
                JobDoneActivity.this.finish();
            }
        });
        // Shown only when the user is not pro, has not bought package 1 and has not already
        // removed ads; any one of these hides it.
        if(!PreferenceStore.isPremiumPro(context)
                && !PreferenceStore.isPremium1Purchased(context)
                && !PreferenceStore.isRemoveAds(context)) {
            removeAdsView.setVisibility(View.VISIBLE);
        } else {
            removeAdsView.setVisibility(View.GONE);
        }

        return removeAdsView;
    }

    /**
     * To create premium user view
     *
     * @return View for premium user
     */
    private View createPremiumUserView() {
        premiumUserView = inflater.inflate(R.layout.premium_user_layout, null);
        FancyButton premiumButton = (FancyButton) premiumUserView.findViewById(R.id.premium_user_buy_button);
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VBlockerUtils.openPremiumActivity(JobDoneActivity.this.context, 4);
                JobDoneActivity.this.finish();
            }
        });
        // Shown unless the user is pro or owns all three packages; owning one or two of them still
        // shows it.
        if(!PreferenceStore.isPremiumPro(context)
                && !(PreferenceStore.isPremium1Purchased(context)
                && PreferenceStore.isPremium2Purchased(context)
                && PreferenceStore.isPremium3Purchased(context))) {
            premiumUserView.setVisibility(View.VISIBLE);
        } else {
            premiumUserView.setVisibility(View.GONE);
        }

        return premiumUserView;
    }

    /**
     * To create sent report for call and sms blocked
     *
     * @return View for block count report
     */
    private View createReportView() {
        reportView = inflater.inflate(R.layout.job_done_report_layout, null);
        // Hidden until the count task finishes and bindReportCounts decides.
        reportView.setVisibility(View.GONE);
        // Starting the state 1 task here makes the counts the first data step; its refresh then
        // runs checkSponsoredAds, which may start the ad fetch.
        state = 1;
        startLoadTask(null);
        return reportView;
    }

    /**
     * To bind call sms count
     */
    private void bindReportCounts() {
        // Hidden only when both counts are zero; otherwise both lines are shown, e.g. 3 blocked
        // calls and 0 blocked messages.
        if (callBlockedCount == 0 && smsBlockedCount == 0) {
            reportView.setVisibility(View.GONE);
        } else {
            reportView.setVisibility(View.VISIBLE);

            TextView smsTextView = (TextView) reportView.findViewById(R.id.report_sms_block_textview);
            TextView callTextView = (TextView) reportView.findViewById(R.id.report_call_block_textview);

            // The string resources serve as format patterns that each take one count.
            String message_call = String.format(getString(R.string.call_blocked), callBlockedCount);
            String message_sms = String.format(getString(R.string.sms_blocked), smsBlockedCount);

            callTextView.setText(message_call);
            smsTextView.setText(message_sms);
        }
    }

    /**
     * To create native ads view
     */
    private View createNativeAdsView1() {
        nativeAdsView1 = inflater.inflate(R.layout.job_done_native_ads_layout, null);

        // The three ad cards share one layout but differ in the AdViewHelper call: this one loads
        // a banner only if enabled, the second a medium banner, the third a large banner.
        RelativeLayout nativeAdsViewGroup = (RelativeLayout) nativeAdsView1.findViewById(R.id.native_bottom_ads_view);
        AdViewHelper.loadBannerIfEnabled(this, nativeAdsViewGroup, "YOUR_AD_UNIT_ID_1");
        return nativeAdsView1;
    }

    /**
     * To create native ads view
     */
    private View createNativeAdsView2() {
        nativeAdsView2 = inflater.inflate(R.layout.job_done_native_ads_layout, null);
        RelativeLayout nativeAdsViewGroup = (RelativeLayout) nativeAdsView2.findViewById(R.id.native_bottom_ads_view);
        AdViewHelper.loadMediumBanner(this, nativeAdsViewGroup, "YOUR_AD_UNIT_ID_2");
        return nativeAdsView2;
    }

    /**
     * To create native ads view
     */
    private View createNativeAdsView3() {
        nativeAdsView3 = inflater.inflate(R.layout.job_done_native_ads_layout, null);
        RelativeLayout nativeAdsViewGroup = (RelativeLayout) nativeAdsView3.findViewById(R.id.native_bottom_ads_view);
        AdViewHelper.loadLargeBanner(this, nativeAdsViewGroup, "YOUR_AD_UNIT_ID_3");
        return nativeAdsView3;
    }

    /**
     * To create rate view
     */
    private View createRateView() {
        rateView = inflater.inflate(R.layout.job_done_rate_layout, null);
        LinearLayout notGoodView = (LinearLayout) rateView.findViewById(R.id.rate_not_good_view);
        LinearLayout goodView = (LinearLayout) rateView.findViewById(R.id.rate_good_view);
        LinearLayout excellentView = (LinearLayout) rateView.findViewById(R.id.rate_excellent_view);
        TextView messageTextView = (TextView) rateView.findViewById(R.id.message_textview);
        // The app name is formatted into the rating prompt.
        messageTextView.setText(String.format(getString(R.string.rate_dialog_message), getString(R.string.app_name)));

        notGoodView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A poor rating opens the feedback screen and closes this one; good and excellent
                // ratings open the store listing and leave this screen open.
                Intent feedBackIntent = new Intent(context, FeedBackActivity.class);
                startActivity(feedBackIntent);
                JobDoneActivity.this.finish();
            }
        });

        goodView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayStore();
            }
        });

        excellentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayStore();
            }
        });
        return rateView;
    }

    private void openPlayStore() {
        try {
            // Tries the market scheme for the store app first; with no activity to handle it,
            // falls back to the web listing for the same package name.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException anf) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    private void bindRootViews() {
        // Each lookup happens only while its field is still null, so repeat calls reuse the found
        // views.
        if (rootView == null) {
            rootView = (RelativeLayout) findViewById(R.id.rootview);
        }
        if (titleBarView == null) {
            titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the current task, then drops view references; context is cleared last, so task
        // callbacks and posted work that test it skip their view updates.
        if (context != null) {
            if(dataLoadTask != null) {
                dataLoadTask.cancel2(true);
                dataLoadTask = null;
            }
            if(selectedCallIndexMap != null) {
                selectedCallIndexMap.clear();
                selectedCallIndexMap = null;
            }
            if(selectedBlockIndexMap != null) {
                selectedBlockIndexMap.clear();
                selectedBlockIndexMap = null;
            }
            sponsoredParentView = null;
            reportView = null;
            promoteView = null;
            likeView = null;
            rateView = null;
            shareView = null;
            premiumPackage1View = null;;
            premiumPackage2View = null;;
            premiumPackage3View = null;;
            removeAdsView  = null;
            premiumUserView = null;
            nativeAdsView1=null;
            nativeAdsView2=null;
            nativeAdsView3=null;
            sponsoredAdsPlaceholder = null;
            topView = null;
            rootView = null;
            titleBarView = null;
            context = null;
            super.onDestroy();
        }
    }

    /**
     * Runs one data step chosen by taskState on a background thread and reports back through
     * refreshViewState. taskState is copied from state at construction, so later changes to state
     * do not alter what this task does.
     */
    public class SponsoredAdTask extends BackgroundTask<Void, Void, Boolean> {
        BannerItem ad;
        int taskState;

        SponsoredAdTask(BannerItem ad) {
            this.ad = ad;
            this.taskState = state;
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            try {
                switch (taskState) {
                    case 5:
                        // Clicks and impressions are recorded against the ad's target URL using
                        // the application context.
                        SponsorAdManager.incrementClicks(BlockerApplication.getAppContext(), ad.getTargetUrl(), ad);
                        break;
                    case 4:
                        SponsorAdManager.incrementImpressions(BlockerApplication.getAppContext(), ad.getTargetUrl(), ad);
                        break;
                    case 2:
                        // Ads are requested for the user's stored country locale.
                        sponsoredAds = SponsorAdManager.getAds(context, PreferenceStore.getUserCountryLocale(context));
                        break;
                    case 1:
                        // Counts stored entries of type call and of type message for the report
                        // card.
                        callBlockedCount = BlockerDao.countMessagesByType(context, "call");
                        smsBlockedCount = BlockerDao.countMessagesByType(context, "message");
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute2(Boolean isSuccess) {
            // Skips the refresh once the activity has been destroyed.
            if (context != null) {
                super.onPostExecute2(isSuccess);
                refreshViewState();
            }
        }
    }

    //////////////////////////Load image from url////////////////////////////////////
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Target view for the downloaded icon; one task is created per sponsored row.
         */
        ImageView imageView;

        public ImageLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

        protected Bitmap downloadBitmap(String[] params) {
            // Only the first URL passed to execute is used.
            String url = params[0];
            Bitmap mIcon = null;
            try {
                // A failure to open or decode leaves mIcon null, which showBitmap turns into a
                // hidden icon.
                InputStream in = new URL(url).openStream();
                mIcon = BitmapFactory.decodeStream(in);
            } catch (Exception e) {

            }
            return mIcon;
        }

        protected void showBitmap(Bitmap bitmap) {
            // Called from onPostExecute, so it runs on the UI thread and may touch the view.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }
}
