/*
 * Shows the device's phone contacts in an indexed list, with one entry per distinct number, and
 * offers search, add-contact and support actions from the options menu. When the activity is
 * created, it binds the list views on the UI thread and starts a background task. That task
 * queries the contacts provider sorted by display name and stores the result in the shared
 * contacts field. When the task finishes, it dismisses the progress dialog, shows either the list
 * or the empty view, and reports to the host HomeActivity. Tapping a row opens a details screen
 * for that contact, and onDestroy cancels the load and drops the view, adapter and activity
 * references.
 */
package com.lorreto.vblocker.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.activity.ContactDetailsActivity;
import com.lorreto.vblocker.activity.HomeActivity;
import com.lorreto.vblocker.activity.JobDoneActivity;
import com.lorreto.vblocker.adapter.ContactIndexAdapter;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.model.IndexedContact;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.Constants;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.HashMap;

import me.yokeyword.indexablelistview.IndexableStickyListView;

public class ContactsFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDestroy; the task callbacks and UI posts check it for null
     * so they skip their work once the fragment is destroyed.
     */
    private Activity activity;
    private View rootView;
    private IndexableStickyListView indexListView;
    private ContactIndexAdapter adapter;
    private TextView emptyView;
    /**
     * Written by queryContacts on the background thread and read on the UI thread by
     * updateListVisibility and the search listeners; it stays null when the query fails or returns
     * no rows.
     */
    private ArrayList<IndexedContact> contacts;
    /**
     * Numbers already listed by the current load, keyed by the number with spaces removed.
     */
    private HashMap<String, String> addedNumbers = new HashMap<>();
    /**
     * Only one load is referenced at a time; loadContacts cancels the previous task before
     * replacing it.
     */
    private LoadContactsTask loadTask;

    /**
     * Stores the tab position under "position"; nothing in this class reads it back.
     */
    public static ContactsFragment newInstance(int position) {
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Called before the container check, so the menu is requested even when no view is
        // created.
        setHasOptionsMenu(true);
        // Without a parent container no view is inflated, and rootView stays null.
        if (container == null)
            return null;
        rootView = inflater.inflate(R.layout.contact_fragment_layout, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.activity = context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TrackerManager.getInstance().trackScreen(activity, "Contacts Tab Launched");
        // Binding is posted to the UI thread while the load starts at once, so the two calls run
        // independently of each other.
        setupViewsAsync();
        loadContacts();
    }

    /**
     * The thread's only work is to post bindViews back to the UI thread, so binding runs on a
     * later UI pass rather than inside onActivityCreated.
     */
    private void setupViewsAsync() {
        new Thread() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != activity)
                            bindViews();
                    }
                });
            }
        }.start();
    }

    private void bindViews() {
        // Views are looked up through the activity rather than rootView, so the fragment's layout
        // must already be attached to the activity's hierarchy.
        indexListView = (IndexableStickyListView) activity.findViewById(R.id.contact_index_listview);
        indexListView.setSaveEnabled(true);
        emptyView = (TextView) activity.findViewById(R.id.contact_no_found_textview);
        indexListView.setOnItemContentClickListener(new IndexableStickyListView.b() {
            @Override
            public void a(View view, me.yokeyword.indexablelistview.a_2 entity) {
                // Entities given to the list are the IndexedContact objects built by
                // queryContacts, which is why this cast holds.
                IndexedContact indexedContact = (IndexedContact) entity;
                Intent intent = new Intent(activity, ContactDetailsActivity.class);
                // Passing a custom object as an extra compiles only if IndexedContact is
                // Parcelable or Serializable.
                intent.putExtra("contact_item", indexedContact);
                ContactsFragment.this.startActivity(intent);
            }
        });
    }

    /**
     * Has no effect before the first non-empty load has created the adapter, or after onDestroy.
     */
    public void refresh() {
        if (null != activity)
            if (null != adapter)
                adapter.notifyDataSetChanged();
    }

    private void loadContacts() {
        if (null != loadTask) {
            loadTask.cancel2(true);
            loadTask = null;
        }
        // Query to load contacts.
        loadTask = new LoadContactsTask();
        loadTask.execute2();
    }

    public class LoadContactsTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute2() {
            if (null != activity) {
                super.onPreExecute2();
                // show a wait dialog.
                String tabName = PreferenceStore.getSlidingTabPos(activity);
                // The wait dialog is shown only when the stored sliding-tab name matches one of
                // these three tab labels; other tabs load without a dialog.
                if (getResources().getString(R.string.tab_recent).equals(tabName)
                        || getResources().getString(R.string.tab_contacts).equals(tabName)
                        || getResources().getString(R.string.tab_whitelist).equals(tabName)) {
                    VBlockerUtils.showProgressDialog(activity, ContactsFragment.this.getString(R.string.loading));
                }
            }
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            //Load contacts.
            try {
                // queryContacts catches its own errors and returns null, and onPostExecute2 shows
                // whatever is in contacts regardless of this result.
                contacts = queryContacts();
            } catch (Exception ex) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute2(Boolean result) {
            // Skipped entirely if the fragment was destroyed while the query ran.
            if (null != activity) {
                super.onPostExecute2(result);
                // Dismiss existing wait dialog.
                VBlockerUtils.dismissProgressDialog();

                // Display contacts on screen.
                showContacts();
                ((HomeActivity) activity).addPendingCount(Constants.CONTACTS_TAB);

            }
        }
    }

    /**
     * The UI update is posted through a short-lived thread; any exception it throws, for example
     * from views that are still null, is printed and not rethrown.
     */
    private void showContacts() {
        new Thread() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != activity)

                            try {
                                updateListVisibility();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }
                });
            }
        }.start();
    }

    private void updateListVisibility() {
        // A null or empty list shows the empty text; otherwise the adapter is created once and
        // reused on later loads.
        if (null != activity && null != contacts && contacts.size() > 0) {
            if (null == adapter) {
                adapter = new ContactIndexAdapter(activity);
            }
            emptyView.setVisibility(View.GONE);
            indexListView.setVisibility(View.VISIBLE);
            indexListView.a(contacts, new me.yokeyword.indexablelistview.b[0]);
            indexListView.setAdapter(adapter);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            indexListView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads one row per phone entry, sorted by display name, and keeps only the first row for each
     * cleaned number. It returns null when the cursor is null or empty or the query throws. A row
     * that throws is logged and skipped.
     */
    private ArrayList<IndexedContact> queryContacts() {
        Cursor phones = null;
        ArrayList<IndexedContact> contacts = null;
        // Cleared so each load removes duplicates only among its own rows.
        addedNumbers.clear();
        try {
            phones = getActivity().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            if (null != phones && phones.getCount() > 0) {
                int phones_size = phones.getCount();
                int name_index = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                // For phone rows the DATA column holds the phone number.
                int contact_index = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
                phones.moveToFirst();
                contacts = new ArrayList<>();

                // The loop runs a fixed count and advances the cursor after the inner try, so a
                // failing row cannot stall the loop.
                for (int iter = 0; iter < phones_size; iter++) {
                    try {
                        String name = phones.getString(name_index);
                        if (TextUtils.isEmpty(name))
                            name = BlockerApplication.getUnknownString();
                        String contactNumber = phones.getString(contact_index);
                        if (!TextUtils.isEmpty(contactNumber))
                            contactNumber = contactNumber.replaceAll(" ", "").trim();

                        IndexedContact indexed_contact = new IndexedContact();
                        // The sort key is the cleaned number, not the name.
                        indexed_contact.setSortKey(contactNumber);
                        indexed_contact.setName(name);

                        // Rows arrive sorted by name, so for a repeated number the alphabetically
                        // earliest name is the one kept.
                        if (!addedNumbers.containsKey(contactNumber)) {
                            addedNumbers.put(contactNumber, contactNumber);
                            contacts.add(indexed_contact);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        DebugLog.log("Contact ERR->>" + ex.getMessage());
                    }
                    phones.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.log("Contact ERR->>" + ex.getMessage());
        } finally {
            // The cursor is closed on every path, including when the query or a row throws.
            if (null != phones) {
                phones.close();
            }
        }
        return contacts;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_fragment_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.contact_action_search);
        // Search Option.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // getActionView returns null when the menu item has no action view, so all search wiring
        // is skipped in that case.
        if (null != searchView) {
            searchView.setQueryHint(getString(R.string.search_hint));
            searchView.setMaxWidth(2129960);
            // A click on the search view closes the drawer and hides the keyboard if it is open.
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((HomeActivity) activity).handleDrawerBack();
                    TrackerManager.getInstance().trackScreen(activity, "Contacts Menu - Search");
                    refreshContactsState();
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Filtering only runs once the list is bound and contacts are loaded;
                    // returning true marks the event as handled.
                    if (null != indexListView)
                        if (null != contacts && contacts.size() > 0)
                            indexListView.a(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (null != indexListView)
                        if (null != contacts && contacts.size() > 0)
                            indexListView.a(newText);
                    return true;
                }

            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides any keyboard left open, for example by the search view, whenever the tab comes
        // back into view.
        refreshContactsState();
    }

    private void refreshContactsState() {
        if (null != activity && VBlockerUtils.isKeyboardOpen(activity)) {
            VBlockerUtils.hideKeyboardFromActivity(activity);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        ((HomeActivity) activity).handleDrawerBack();
        switch (item.getItemId()) {

            case R.id.contact_menu_add_contact:
                // Opens contact insertion with an empty name and number, for the user to fill in.
                VBlockerUtils.insertContact(activity, "", "");
                break;

            case R.id.support_app:
                Intent intent = new Intent(activity, JobDoneActivity.class);
                intent.putExtra("job_done_type_key", 1);
                startActivity(intent);
                TrackerManager.getInstance().trackScreen(activity, "Contact Support Clicked");
                break;

            default:
                // Items this fragment does not own are passed to the default handling, whose
                // result is returned.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // Clearing activity last makes the null checks in pending task callbacks and UI posts skip
        // their work.
        if (null != activity) {
            if (null != loadTask) {
                loadTask.cancel2(true);
                loadTask = null;
            }

            if (null != adapter) {
                adapter.clear();
                adapter = null;
            }
            rootView = null;
            indexListView = null;
            emptyView = null;
            contacts = null;
            activity = null;
            super.onDestroy();
        }
    }

}
