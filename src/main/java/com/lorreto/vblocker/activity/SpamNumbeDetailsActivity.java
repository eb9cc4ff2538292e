/*
 * Shows the reports stored for one spam number and lets the user call, text, share, save or
 * un-report it. onCreate reads the item and an optional list of reports from the intent extras,
 * binds the views and starts LoadDetailsTask. That task fetches the reports when no list was
 * passed, then totals them into reportCount, blockedCount and categories, which updateViews
 * renders. The click listeners and action bar are set up one main-thread turn later, after
 * spamItem is final. MarkNotSpamTask sets the number's status to "FALSE", returns RESULT_OK and
 * closes the screen.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.AdsProvider;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.database.SpamDatabase;
import com.lorreto.vblocker.lib.FlowLayout;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.regex.CountryMap;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SpamNumbeDetailsActivity extends ActionBarActivity
{
    /**
     * The row the screen describes. When a list is passed it is replaced by the list's first
     * element before any listener or the load task reads it.
     */
    private SpamItem spamItem;
    private RelativeLayout unusedLayout;

    private RelativeLayout shareView;
    private RelativeLayout addToContactView;
    private RelativeLayout smsView;
    private RelativeLayout callView;
    private RelativeLayout unBlockReportView;

    private TextView locationView;
    private TextView reportedView;
    private FlowLayout categoryLayout;
    private Context context;

    /**
     * All reports for the number, either passed in the "spam_list" extra or loaded by
     * LoadDetailsTask using spamItem's number.
     */
    private ArrayList<SpamItem> spamList;
    private LoadDetailsTask loadTask;
    /**
     * Written by LoadDetailsTask on its worker and read by updateViews only after the task's
     * post-execute step.
     */
    int blockedCount = 0;
    /**
     * Comma-terminated category names, each added once by LoadDetailsTask, such as "Fraud,Sales,".
     */
    private String categories = "";
    private int reportCount = 0;

    private TextView blockCountView;
    private MarkNotSpamTask markTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spam_number_details_layout);

        context = this;
        // Defaults to cancelled so that leaving by back or up gives the caller no RESULT_OK. Only
        // MarkNotSpamTask changes this to RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            spamItem = (SpamItem) bundle.getSerializable("spam_item");
            // The cast is unchecked; the extra is expected to be an ArrayList of SpamItem when
            // present.
            spamList = (ArrayList<SpamItem>) bundle.getSerializable("spam_list");
        }

        bindViews();
        loadAds();
        postUiSetup();
        if(spamList != null)
        {
            spamItem = spamList.get(0);
        }

        // Runs after spamItem is settled, because the task reads spamItem.getSpamNumber() when no list
        // was supplied.
        startLoadTask();
    }

    /**
     * Starts a thread whose only job is to post back to the main thread, so setClickListeners and
     * setupActionBar run after onCreate has returned. By then spamItem has been replaced by the
     * list's first entry, and the title shows that number. The context check skips the setup when
     * the screen was destroyed first.
     */
    private void postUiSetup()
    {
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(context != null)
                        {
                            setClickListeners();
                            setupActionBar();
                        }
                    }
                });
            }
        };
        thread.start();
    }

    private void loadAds()
    {
        RelativeLayout topBannerAdsView = (RelativeLayout) findViewById(R.id.bottom_ads_view);
        VBlockerUtils.loadBannerAd(context, topBannerAdsView, AdsProvider.getBanner1Id(context));
    }

    public void viewClickHandler(View view)
    {
        switch(view.getId())
        {
            case R.id.back_view:
            {
                finish();
            }
            break;

            default:
            break;
        }
    }

    private void bindViews()
    {
        blockCountView = (TextView) findViewById(R.id.total_block_count_textview);
        locationView = (TextView) findViewById(R.id.spam_number_location);
        reportedView = (TextView) findViewById(R.id.reported_as_spam_textview);
        categoryLayout = (FlowLayout) findViewById(R.id.spam_category_view);

        callView = (RelativeLayout) findViewById(R.id.call_view);
        smsView = (RelativeLayout) findViewById(R.id.sms_view);

        addToContactView = (RelativeLayout) findViewById(R.id.add_to_contact_view);
        shareView = (RelativeLayout) findViewById(R.id.share_view);
        unBlockReportView = (RelativeLayout) findViewById(R.id.un_block_report_spam_view);
    }

    /**
     * Fills the screen from the totals built by LoadDetailsTask. Each part hides itself when there
     * is nothing to show: no country locale hides the location, and a zero count hides that
     * count's line.
     */
    private void updateViews()
    {
        if(spamItem != null)
        {
            if(!TextUtils.isEmpty(spamItem.getCountryLocale()))
            {
                // The locale code is upper-cased before the CountryMap lookup, so a stored "us"
                // and "US" find the same country.
                String locationAbbrevation = spamItem.getCountryLocale().toUpperCase();
                String countryName = CountryMap.getCountryName(locationAbbrevation);
                locationView.setText(countryName);
            }
            else
            {
                locationView.setVisibility(View.GONE);
            }

            if(!TextUtils.isEmpty(categories))
            {

                // String.split drops trailing empty strings, so "Fraud,Sales," gives two entries.
                // The emptiness check below still skips blanks such as the middle of
                // "Fraud,,Sales".
                String[] categoryArray = categories.split(",");
                if(categoryArray != null && categoryArray.length > 0)
                {
                    for(int i = 0; i < categoryArray.length; i++)
                    {
                        if(!TextUtils.isEmpty(categoryArray[i]))
                        {
                            TextView textView = new TextView(context);
                            textView.setTextAppearance(context, R.style.SpamNumberCateogryTextStyle);

                            int padding = (int) context.getResources().getDimension(R.dimen.dimen_2dip);
                            // Horizontal padding comes from the 2dip dimension. Vertical padding
                            // is a fixed 5 pixels, so it does not scale with screen density.
                            textView.setPadding(padding, 5, padding, 5);
                            textView.setText(categoryArray[i]);
                            textView.setBackgroundResource(R.drawable.category_bg_squar);
                            categoryLayout.addView(textView);
                            // A blank spacer follows every chip, so chips in the FlowLayout stay
                            // apart.
                            categoryLayout.addView(createCategorySpacer());
                        }
                    }
                }
            }
            else
            {
                categoryLayout.setVisibility(View.VISIBLE);
            }

            if(blockedCount > 0)
            {
                // The count is passed as a string into the total_blocked_count format resource.
                String refriendlyText = String.format(getString(R.string.total_blocked_count), String.valueOf(blockedCount));
                blockCountView.setVisibility(View.VISIBLE);
                blockCountView.setText(refriendlyText);
            }
            else
            {
                blockCountView.setVisibility(View.GONE);
            }

            if(reportCount > 0)
            {
                String refriendlyText = String.format(getString(R.string.people_reported), String.valueOf(reportCount));
                reportedView.setVisibility(View.VISIBLE);
                reportedView.setText(refriendlyText);
            }
            else
            {
                reportedView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a blank TextView with twice as much vertical as horizontal padding, used only as a
     * gap between category chips.
     */
    private View createCategorySpacer()
    {
        int padding = (int) context.getResources().getDimension(R.dimen.dimen_2dip);
        TextView textSpacer = new TextView(context);
        textSpacer.setText(" ");
        textSpacer.setPadding(padding, padding + padding, padding, padding + padding);
        return textSpacer;
    }

    private void setClickListeners()
    {
        unBlockReportView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes the current spamItem. Only its number is used to update every stored
                // report of that number.
                startMarkTask(spamItem);
            }
        });

        shareView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(spamItem != null)
                {
                    String phone = spamItem.getSpamNumber();
                    String name = spamItem.getSpamTitle();

                    if(!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(phone))
                    {
                        VBlockerUtils.shareText(context, phone, name);
                    }
                }
            }
        });

        addToContactView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(spamItem != null)
                {
                    String phone = spamItem.getSpamNumber();
                    String name = spamItem.getSpamTitle();

                    if(!TextUtils.isEmpty(phone))
                    {
                        VBlockerUtils.insertContact(context, phone, name);
                    }
                }
            }
        });

        callView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(spamItem != null)
                {
                    String phone = spamItem.getSpamNumber();
                    if(!TextUtils.isEmpty(phone))
                    {
                        // With a ready SIM the user picks which SIM to call from. Otherwise the
                        // call is placed directly.
                        if(VBlockerUtils.isSimCardReady(context))
                        {
                            VBlockerUtils.showSimPickerDialog(SpamNumbeDetailsActivity.this, phone);
                        } else
                        {
                            VBlockerUtils.makeCall(context, phone);
                        }
                    }
                }
            }
        });

        smsView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(spamItem != null)
                {
                    String phone = spamItem.getSpamNumber();
                    if(!TextUtils.isEmpty(phone))
                    {
                        VBlockerUtils.replySms(context, phone);
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
            {
                finish();
            }
            return true;

            default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Colours the action bar and titles it with the number, or with the item's title when the
     * number is empty. htmlEncode escapes the text before it is wrapped in a white font tag for
     * Html.fromHtml. A null spamItem or action bar throws inside the try, and the rest of the
     * setup is then skipped.
     */
    private void setupActionBar()
    {
        try
        {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.spam_number_detail_bg)));
            if(!TextUtils.isEmpty(spamItem.getSpamNumber()))
            {
                String phone = spamItem.getSpamNumber();
                getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + TextUtils.htmlEncode(phone) + " </font>"));
            } else
            {
                String name = spamItem.getSpamTitle();
                getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + (name == null ? null : TextUtils.htmlEncode(name)) + " </font>"));
            }

            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch(Exception e){}
    }

    /**
     * Cancels any earlier load before starting a new one, so only one task writes the totals at a
     * time.
     */
    private void startLoadTask()
    {
        if(loadTask != null)
        {
            loadTask.cancel2(true);
            loadTask = null;
        }

        loadTask = new LoadDetailsTask();
        loadTask.execute2();
    }

    /**
     * Same cancel-then-restart pattern as startLoadTask, so repeated taps leave only the newest
     * mark task running.
     */
    private void startMarkTask(SpamItem item)
    {
        if(markTask != null)
        {
            markTask.cancel2(true);
            markTask = null;
        }

        markTask = new MarkNotSpamTask(item);
        markTask.execute2();
    }

    public class MarkNotSpamTask extends BackgroundTask<Void, Void, Boolean>
    {
        /**
         * Shadows the activity's spamItem. The task uses the item it was given.
         */
        SpamItem spamItem;
        boolean succeeded = true;

        public MarkNotSpamTask(SpamItem item)
        {
            super();
            spamItem = item;
        }

        @Override
        protected void onPreExecute2()
        {
            super.onPreExecute2();
        }

        @Override
        protected Boolean doInBackground2(Void... params)
        {
            try
            {
                // A fresh item carries only the new status "FALSE". It is written to every row
                // whose number matches.
                SpamItem item = new SpamItem();
                item.setStatus("FALSE");
                SpamDatabase.updateSpamItemStatusByNumber(context, item, spamItem.getSpamNumber());
            }
            catch(Exception e)
            {
                succeeded = false;
            }

            return succeeded;
        }

        @Override
        protected void onPostExecute2(Boolean result)
        {
            // Runs whether or not the update succeeded. A null context means the screen was
            // already destroyed, so nothing is done. The quiet-reload flag lets the caller's next
            // load run without a progress dialog, and RESULT_OK tells the list screen to reload.
            if(context != null)
            {
                super.onPostExecute2(result);
                AppState.getInstance().setQuietReload(true);
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Aggregates all reports for the number. reportCount is the row count and blockedCount is the
     * sum of the numeric total block counts. categories holds each distinct category once,
     * comma-terminated. Example: rows with counts "3", "x", "2" and categories Fraud, Fraud, Sales
     * give 3 reports, 5 blocked and "Fraud,Sales,".
     */
    public class LoadDetailsTask extends BackgroundTask<Void, Void, Boolean>
    {
        boolean succeeded = true;

        @Override
        protected void onPreExecute2()
        {
            super.onPreExecute2();
            // The progress dialog appears only when AppState's quiet-reload flag is off. The mark
            // tasks set it before a reload.
            if(!AppState.getInstance().getQuietReload())
            {
                VBlockerUtils.showProgressDialog(context, getString(R.string.loading));
            }
        }

        @Override
        protected Boolean doInBackground2(Void... params)
        {
            try
            {
                // A list passed in the extras is used as-is. Otherwise every report for the number
                // is read from the database.
                if(spamList == null)
                {
                    spamList = SpamDatabase.getSpamItemsByNumber(context, spamItem.getSpamNumber());
                }

                if(spamList != null && spamList.size() > 0)
                {
                    HashMap<String, String> map = new HashMap<String, String>();
                    int size = spamList.size();
                    reportCount = size;
                    for(int i = 0; i < size; i++)
                    {
                        SpamItem item = spamList.get(i);
                        if(!TextUtils.isEmpty(item.getTotalBlockCount()))
                        {
                            try
                            {
                                // Counts that are not integers are skipped by the empty catch, so
                                // one bad row does not stop the totals.
                                int blockCount = Integer.parseInt(item.getTotalBlockCount());
                                blockedCount = blockCount + blockedCount;
                            }
                            catch(NumberFormatException e){}
                        }

                        // collect each distinct category once
                        if(!map.containsKey(item.getCategory()))
                        {
                            map.put(item.getCategory(), item.getCategory());
                            categories = categories + item.getCategory() + ",";
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // Any other failure leaves whatever totals were already summed. updateViews still
                // runs afterward.
                succeeded = false;
            }

            return succeeded;
        }

        @Override
        protected void onPostExecute2(Boolean result)
        {
            if(context != null)
            {
                super.onPostExecute2(result);
                // The dialog is dismissed even when it was never shown because of a quiet reload.
                VBlockerUtils.dismissProgressDialog();
                updateViews();
            }
        }
    }

    /**
     * Cancels a pending mark task and drops view and list references. Clearing context makes the
     * tasks' post-execute steps and the deferred UI setup skip their work. The whole teardown,
     * including super.onDestroy, runs only while context is still set.
     */
    @Override
    protected void onDestroy()
    {
        if(context != null)
        {
            if(markTask != null)
            {
                markTask.cancel2(true);
                markTask = null;
            }

            spamList = null;
            unusedLayout = null;

            callView = null;
            smsView = null;
            addToContactView = null;
            shareView = null;
            unBlockReportView = null;

            locationView = null;
            reportedView = null;
            categoryLayout = null;
            context = null;
            super.onDestroy();
        }
    }
}
