/*
 * Shows the current account's journal entries from the local store, filtered by a date range, a
 * category, an in/out value and a search keyword, and keeps that store in step with a server. On
 * each resume, a first run with no loaded data starts LoadTask, which downloads categories and
 * journals and then marks the data as loaded. Later resumes redraw the list from the local store
 * and, when online, start SyncTask unless a successful sync already saved the same date_hour
 * marker. SyncTask sends unsynced local journals and saves the rows the server returns. Both tasks
 * share the preference editor and the repositories, onPause cancels whichever one is running, and
 * every path that changes data ends in refreshList.
 */
package com.elrito.bukurekeningonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the query listener so the SearchView built in onCreateOptionsMenu reports submits and
 * changes back to this fragment.
 */
public class JournalFragment extends Fragment implements
        SearchView.OnQueryTextListener {
    /**
     * Set in onCreateView and then used as the context for toasts, dialogs, the LoadTask progress
     * dialog and the list adapter.
     */
    FragmentActivity activity;
    ConnectivityManager connectivityManager;
    /**
     * Holds the session token, the account and group ids, the display settings and the sync
     * markers that both tasks read and write.
     */
    SharedPreferences preferences;
    /**
     * One editor shared by both tasks; values put on it are stored only when commit runs, so
     * unsaved puts wait for the next commit.
     */
    SharedPreferences.Editor prefEditor;
    LinearLayoutManager manager;
    PackageInfo packageInfo;
    /**
     * Built in onResume from the saved format pattern; the adapter formats every amount with it,
     * so rows are bound only after onResume has set it.
     */
    DecimalFormat myFormat;
    View v;
    RecyclerView recycler;
    RecyclerAdapter recyclerAdapter;
    /**
     * Rows from journalRepo.list, each a map of column names to strings such as date, amount,
     * in_out, synced and loan_id; refreshList replaces it whole.
     */
    java.util.ArrayList<HashMap<String, String>> arrList;

    JournalRepo journalRepo;
    CategoryRepo categoryRepo;
    /**
     * Filled in SyncTask.onPreExecute on the main thread, sent in doInBackground, and passed to
     * Helper.update_synced only after the server reports success.
     */
    JSONArray jsonJournals;

    LinearLayout layout_empty, layoutChooseCategory;

    LinearLayout layoutJournalChooseDate;
    /**
     * Static labels that onCreateView rebinds to the new view each time and onResume fills from
     * date_text and category_text.
     */
    static TextView lblDateText, lblCategoryName;
    ImageView img_choose_date, img_choose_category;

    FloatingActionButton fabMiniCredit, fabMiniDebit, fabMiniMutate;
    FloatingActionMenu fabMenu;
    SwipeRefreshLayout refresh;
    /**
     * The latest task of each kind is kept so onPause can cancel it.
     */
    SyncTask syncTask;
    LoadTask loadTask;
    SearchView search_view;

    /**
     * These fields are static, so they outlive this fragment instance and are shared by every
     * instance. onCreateView resets the date range and the category filter.
     */
    static String date_from, date_to, date_text;
    /**
     * category_id and in_out are passed to journalRepo.list as filters; onCreateView sets them
     * back to 0 and 2 together with the "all" label.
     */
    static int category_id, in_out = 2;
    static String category_text = "Semua";

    LinearLayout layJournalHeader;
    Calendar c;
    /**
     * Both are built in onCreateView: date_current is saved as the category sync marker, and
     * date_hour is saved as the journal sync marker and compared in onResume.
     */
    String date_current = null, date_hour = null;

    int requestCodeWriteEx = 3001;

    /**
     * Replaced in onResume from preferences and put before each formatted amount in the list.
     */
    String currency = "Rp";

    /**
     * Inflates the layout, binds the views, loads preferences and the repositories, resets the
     * filters to the current month and all categories, and wires the click listeners. No data is
     * loaded here; onResume does that. Any exception is shown as a toast and the view is still
     * returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_journal, container, false);
        getActivity().setTitle(getResources().getString(R.string.transaction));

        try {
            fabMenu = v.findViewById(R.id.fabMenu);

            layout_empty = v.findViewById(R.id.layout_empty);

            // fab mini menu
            fabMiniDebit = v.findViewById(R.id.fabMiniDebit);
            fabMiniCredit = v.findViewById(R.id.fabMiniCredit);
            fabMiniMutate = v.findViewById(R.id.fabMiniMutate);

            layJournalHeader = v.findViewById(R.id.layJournalHeader);

            layoutChooseCategory = v.findViewById(R.id.layoutChooseCategory);

            recycler = v.findViewById(R.id.recycler);

            layoutJournalChooseDate = v.findViewById(R.id.layoutJournalChooseDate);
            lblDateText = v.findViewById(R.id.lblDateTextJournal);
            lblCategoryName = v.findViewById(R.id.lblCategoryName);

            img_choose_category = v.findViewById(R.id.img_choose_category);
            img_choose_date = v.findViewById(R.id.img_choose_date);

            refresh = v.findViewById(R.id.refresh);

            preferences = getActivity().getSharedPreferences(
                    getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
            prefEditor = preferences.edit();

            activity = getActivity();

            manager = new LinearLayoutManager(activity);
            recycler.setLayoutManager(manager);

            // packageInfo feeds the versionCode check in SyncTask; if this lookup throws, the rest
            // of the setup, including every listener below, is skipped.
            packageInfo = getContext().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            journalRepo = new JournalRepo(getActivity());
            categoryRepo = new CategoryRepo(getActivity());

            // Each time the view is created, the filter goes back to "all", label and values alike.
            category_text = getResources().getString(R.string.all);
            category_id = 0;
            in_out = 2;
            c = Calendar.getInstance();
            // Year, month and day joined with dashes, with month and day passed through
            // Helper.settle2PadLeft; the month is given one added because Calendar months start at
            // 0.
            date_current = c.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf((c.get(Calendar.MONTH) + 1))) + "-" + Helper.settle2PadLeft(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
            // The same date followed by a space and the padded value 11; the result serves only as
            // a marker string that is compared and stored, not parsed.
            date_hour = c.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf((c.get(Calendar.MONTH) + 1))) + "-" + Helper.settle2PadLeft(String.valueOf(c.get(Calendar.DAY_OF_MONTH))) + " " + Helper.settle2PadLeft(String.valueOf(11));

            // Range of the current month: date_from always uses day 01, and date_to uses
            // getActualMaximum, so for a 30-day month it ends in -30 and for February in a leap
            // year in -29.
            date_from = c.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf((c.get(Calendar.MONTH) + 1))) + "-" + "01";
            date_to = c.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf((c.get(Calendar.MONTH) + 1))) + "-" + Helper.settle2PadLeft(String.valueOf(c.getActualMaximum(Calendar.DAY_OF_MONTH)));

            // The label gets Helper.settleMonthName on the 1-based month number, followed by the
            // year.
            date_text = Helper.settleMonthName(String.valueOf(c.get(Calendar.MONTH) + 1)) + " " + c.get(Calendar.YEAR);

            // A pull starts a sync on every pull, whatever the date_hour marker holds;
            // SyncTask.onPreExecute switches the spinner on.
            refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    syncTask = new SyncTask();
                    syncTask.execute();
                }
            });

            // Opens the add screen for a new entry: id 0 and no JSON, with in_out 1; the adapter
            // colours rows with in_out "1" green.
            fabMiniDebit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), JournalAddActivity.class);
                    intent.putExtra("id", 0);
                    intent.putExtra("in_out", 1);
                    intent.putExtra("json", (String) null);
                    startActivity(intent);
                    fabMenu.close(true);
                }
            });

            // Same as the button above but with in_out 0; such rows are shown in red.
            fabMiniCredit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), JournalAddActivity.class);
                    intent.putExtra("id", 0);
                    intent.putExtra("in_out", 0);
                    intent.putExtra("json", (String) null);
                    startActivity(intent);
                    fabMenu.close(true);
                }
            });

            fabMiniMutate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), MutateActivity.class));
                    fabMenu.close(true);
                }
            });

            // The date row and its icon below start the same DateActivity with slug "journal".
            layoutJournalChooseDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, DateActivity.class);
                    intent.putExtra("slug", "journal");
                    startActivity(intent);
                }
            });

            img_choose_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, DateActivity.class);
                    intent.putExtra("slug", "journal");
                    startActivity(intent);
                }
            });

            // The category row and its icon below start the same filter screen with slug
            // "journal".
            layoutChooseCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), CategoryChooseFilterActivity.class);
                    intent.putExtra("slug", "journal");
                    startActivity(intent);
                }
            });

            img_choose_category.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), CategoryChooseFilterActivity.class);
                    intent.putExtra("slug", "journal");
                    startActivity(intent);
                }
            });

            // Without this call onCreateOptionsMenu would not run and the search field would not
            // appear.
            setHasOptionsMenu(true);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (final Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        return v;
    }

    /**
     * Runs on each return to the screen and also when onActivityResult calls it directly. It
     * rereads the display settings and labels, then picks the first full download or the routine
     * redraw and sync.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Read on every resume, so a format or book chosen on another screen shows on return.
        myFormat = new DecimalFormat(preferences.getString(getResources().getString(R.string.pref_format), getResources().getString(R.string.format_default)));
        currency = preferences.getString(getResources().getString(R.string.pref_currency), getResources().getString(R.string.default_currency));
        lblCategoryName.setText(category_text);
        lblDateText.setText(date_text);

        // pref_loaded turns true only in LoadTask's success branch, so a first load that fails or
        // finds no connection is tried again on the next resume, and the list stays empty until
        // then.
        if (!preferences.getBoolean(getResources().getString(R.string.pref_loaded), false)) {
            if (Helper.isConnected(connectivityManager)) {
                loadTask = new LoadTask();
                loadTask.execute();
            } else {
                Toast.makeText(
                        activity,
                        getResources().getString(R.string.load_failed_internet),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // The list is drawn from local data first so it shows even offline; a sync, if it
            // starts, redraws it when done.
            refreshList();
            if (Helper.isConnected(connectivityManager)) {
                // Example: after a successful sync saved today's date_hour, a later resume on the
                // same date finds equal strings and skips the automatic sync.
                if (!preferences.getString(getResources().getString(R.string.pref_sync_journal), "").equals(date_hour)) {
                    syncTask = new SyncTask();
                    syncTask.execute();
                }
            }
        }

    }

    /**
     * cancel(true) interrupts doInBackground and makes AsyncTask call onCancelled in place of
     * onPostExecute, so the spinner and the dialog are cleared there.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (loadTask != null) {
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
        }

        if (syncTask != null) {
            if (syncTask.getStatus() == AsyncTask.Status.RUNNING) {
                syncTask.cancel(true);
            }
        }

    }

    /**
     * The SearchView is built in code and its text and icons are tinted black; it starts collapsed
     * and passes query events to this fragment.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item_search = menu.add("Search");
        item_search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        search_view = new SearchView(getActivity());
        search_view.setQueryHint(getResources().getString(R.string.search));
        EditText searchEditText = search_view.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(Color.BLACK);
        ((ImageView) search_view.findViewById(R.id.search_close_btn)).setColorFilter(Color.BLACK);
        ((ImageView) search_view.findViewById(R.id.search_button)).setColorFilter(Color.BLACK);

        search_view.setIconified(true);
        search_view.setOnQueryTextListener(this);
        item_search.setActionView(search_view);
    }

    /**
     * Returning false leaves every item to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return false;
    }

    /**
     * On RESULT_OK this calls onResume directly, which rereads settings, redraws the list and may
     * start a task.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            onResume();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * refreshList reads the query from search_view itself, not from the keyword argument;
     * returning true marks the submit as handled.
     */
    @Override
    public boolean onQueryTextSubmit(String keyword) {
        refreshList();
        Helper.closeSoftKeyboard(activity);
        return true;
    }

    /**
     * Typing does not filter the list; only clearing the field to "" redraws it, so every row
     * shows again without a submit.
     */
    @Override
    public boolean onQueryTextChange(String keyword) {
        if (keyword.equals("")) {
            refreshList();
        }

        return false;
    }

    /**
     * Two-way journal sync. onPreExecute gathers unsynced rows on the main thread, doInBackground
     * posts them with the last download marker, and onPostExecute saves the server's answer and
     * redraws the list.
     */
    private class SyncTask extends AsyncTask<String, Integer, String> {
        /**
         * Stays "" when the response has no entity; parsing "" then throws and the error ends up
         * as a toast in onPostExecute.
         */
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            refresh.setRefreshing(true);

            // The account id defaults to 0 when it is not stored.
            jsonJournals = journalRepo.list_unsynced(preferences.getInt(getResources().getString(R.string.pref_account_id), 0));
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {

                HttpClient client = new DefaultHttpClient();

                String url = getResources().getString(R.string.api_dev) + "/api/journal/sync";
                HttpPost post = new HttpPost(url);

                post.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                // Bearer token taken from preferences; an empty token is sent if none is stored.
                post.setHeader("Authorization", "Bearer " + preferences.getString(getResources().getString(R.string.pref_token), ""));

                JSONObject parent = new JSONObject();
                parent.accumulate("group_id", preferences.getInt(getResources().getString(R.string.pref_group_id), 0));
                parent.accumulate("account_id", preferences.getInt(getResources().getString(R.string.pref_account_id), 0));
                // up_date carries the "u" value of the last journal row saved by an earlier
                // download.
                parent.accumulate("up_date", preferences.getString(getResources().getString(R.string.pref_sync_journal_up), null));
                parent.accumulate("journals", jsonJournals);

                String str = parent.toString();
                StringEntity se = new StringEntity(str, "UTF-8");
                post.setEntity(se);

                HttpResponse httpResponse = client.execute(post);
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    result = EntityUtils.toString(httpEntity);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A null result makes parsing in onPostExecute throw, so any network failure ends
                // as a toast showing the exception message.
                return null;
            }
            return result;
        }

        /**
         * Applies the response by its code: success saves the data and may show a dialog, an
         * expired session ends the session, and any other code shows the server message.
         */
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            try {
                JSONObject json = new JSONObject(res);
                String code = json.getString(getResources().getString(R.string.api_code));
                if (code.equals(getResources().getString(R.string.api_result_code_success))) {
                    Helper.tagPremium(getContext(), json.getBoolean("is_subscribe"), MainActivity.lbl_premium);
                    prefEditor.putBoolean(getResources().getString(R.string.pref_subscribed), json.getBoolean("is_subscribe"));
                    // The marker is committed before the rows are applied, so onResume skips its
                    // automatic sync for this date_hour even if a later step throws.
                    prefEditor.putString(getResources().getString(R.string.pref_sync_journal), date_hour);
                    prefEditor.commit();

                    // The sent rows are marked synced only after the server reports success; a
                    // failed request leaves them to be sent again.
                    Helper.update_synced(journalRepo, jsonJournals);

                    // Each returned row is saved with synced 1, and its "u" value is committed
                    // right away, so after a failure midway the next up_date holds the last row
                    // that was applied.
                    JSONArray jsonArray_1 = new JSONArray(json.getString("data"));
                    for (int i = 0; i < jsonArray_1.length(); i++) {
                        Journal journal = new Journal();
                        journal.id = jsonArray_1.getJSONObject(i).getString("i");
                        journal.account_id = preferences.getInt(getResources().getString(R.string.pref_account_id), 0);
                        journal.category_id = jsonArray_1.getJSONObject(i).getInt("c");
                        journal.loan_id = jsonArray_1.getJSONObject(i).getInt("l");
                        // The amount is parsed from its string form into BigDecimal, which keeps
                        // the decimal value exact.
                        journal.amount = new BigDecimal(jsonArray_1.getJSONObject(i).getString("a"));
                        journal.date = jsonArray_1.getJSONObject(i).getString("t");

                        // The explicit null check keeps a JSON null remark as null; getString
                        // would turn it into the text "null".
                        if (jsonArray_1.getJSONObject(i).isNull("r")) {
                            journal.remark = null;
                        } else {
                            journal.remark = jsonArray_1.getJSONObject(i).getString("r");
                        }

                        journal.photod = jsonArray_1.getJSONObject(i).getInt("p");
                        journal.deleted = jsonArray_1.getJSONObject(i).getInt("d");
                        journal.synced = 1;
                        journalRepo.save(journal);
                        prefEditor.putString(getResources().getString(R.string.pref_sync_journal_up), jsonArray_1.getJSONObject(i).getString("u"));
                        prefEditor.commit();
                    }

                    // removed from group, or a newer app version is available
                    final int version_android = json.getInt("version_android");
                    // is_kicked is checked first, so at most one dialog shows: removal from the
                    // group ends the session when OK is tapped, otherwise a server version_android
                    // above this app's versionCode offers the store page.
                    final Boolean is_kicked = json.getBoolean("is_kicked");
                    if (is_kicked) {
                        new AlertDialog.Builder(activity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getResources().getString(R.string.group_account_unavailable))
                                .setMessage(getResources().getString(R.string.group_account_unavailable_desc))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Helper.killSession(activity, preferences);
                                    }
                                })
                                .show();
                    } else if (version_android > packageInfo.versionCode) {
                        new AlertDialog.Builder(activity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getResources().getString(R.string.new_version_available))
                                .setMessage(getResources().getString(R.string.please_download_new_version))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
                                    }
                                })
                                .show();
                    }

                    // The dialogs do not block, so the list is redrawn and the snackbar shown
                    // while a dialog may still be open.
                    refreshList();
                    Snackbar.make(recycler, getResources().getString(R.string.synchronization_done), Snackbar.LENGTH_SHORT).show();
                } else if (code.equals(getResources().getString(R.string.api_result_code_session_expired))) {
                    Toast.makeText(getActivity(), json.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_LONG).show();
                    Helper.killSession(getActivity(), preferences);
                } else {
                    Toast.makeText(activity, json.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }
            } catch (final Exception e) {
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            } finally {
                // The spinner stops after every outcome, including parse errors.
                refresh.setRefreshing(false);
            }
        }

        @Override
        protected void onCancelled() {
            // A sync cancelled in onPause gets no onPostExecute, so the spinner stops here.
            refresh.setRefreshing(false);
        }
    }

    /**
     * First full download for the account: categories and then journals are saved locally and
     * pref_loaded is set, after which onResume uses SyncTask. Nothing is uploaded.
     */
    private class LoadTask extends AsyncTask<String, Integer, String> {
        /**
         * The dialog is created with the task, so activity must already be set; onResume creates
         * the task after onCreateView has set it.
         */
        private final ProgressDialog dialog = new ProgressDialog(activity);
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.setMessage(getResources().getString(R.string.download_data_from_server));
            // Non-cancelable: the user cannot dismiss the dialog while the first download runs. It
            // is closed in onPostExecute's finally, or in onCancelled.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {

                HttpClient client = new DefaultHttpClient();

                String url = getResources().getString(R.string.api_dev) + "/api/accounts/sync/load";
                HttpPost post = new HttpPost(url);

                post.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                post.setHeader("Authorization", "Bearer " + preferences.getString(getResources().getString(R.string.pref_token), ""));

                JSONObject parent = new JSONObject();
                parent.accumulate("group_id", preferences.getInt(getResources().getString(R.string.pref_group_id), 0));
                parent.accumulate("account_id", preferences.getInt(getResources().getString(R.string.pref_account_id), 0));

                String str = parent.toString();
                StringEntity se = new StringEntity(str, "UTF-8");
                post.setEntity(se);

                HttpResponse httpResponse = client.execute(post);
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpEntity != null) {
                    result = EntityUtils.toString(httpEntity);
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return result;
        }

        /**
         * Saves categories first and then journals, committing each row's "u" marker as it goes,
         * and only at the end sets pref_loaded and the subscription flag.
         */
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            try {
                JSONObject json = new JSONObject(res);
                String code = json.getString(getResources().getString(R.string.api_code));
                if (code.equals(getResources().getString(R.string.api_result_code_success))) {
                    JSONArray jsonArray_1 = new JSONArray(json.getString("categories"));
                    for (int i = 0; i < jsonArray_1.length(); i++) {
                        Category category = new Category();
                        category.id = jsonArray_1.getJSONObject(i).getInt("i");
                        category.group_id = preferences.getInt(getResources().getString(R.string.pref_group_id), 0);
                        category.in_out = jsonArray_1.getJSONObject(i).getInt("o");
                        category.is_general = jsonArray_1.getJSONObject(i).getInt("g");
                        category.img = jsonArray_1.getJSONObject(i).getString("m");

                        // Example: a row with g 1 while the language preference is "en" gets its
                        // name from Helper.translateGeneralCategory; with g 0, or any other
                        // language including the default "id", the server name is kept.
                        if (jsonArray_1.getJSONObject(i).getInt("g") == 1 && preferences.getString(getResources().getString(R.string.pref_key_language), "id").equals("en")) {
                            category.name = Helper.translateGeneralCategory(jsonArray_1.getJSONObject(i).getString("n"));
                        } else {
                            category.name = jsonArray_1.getJSONObject(i).getString("n");
                        }

                        if (jsonArray_1.getJSONObject(i).isNull("r")) {
                            category.remark = null;
                        } else {
                            category.remark = jsonArray_1.getJSONObject(i).getString("r");
                        }
                        category.deleted = jsonArray_1.getJSONObject(i).getInt("d");
                        categoryRepo.save(category);
                        // Each category's "u" value is committed as soon as that row is saved, so
                        // the stored marker follows the last saved row.
                        prefEditor.putString(getResources().getString(R.string.pref_sync_category_up), jsonArray_1.getJSONObject(i).getString("u"));
                        prefEditor.commit();
                    }
                    // The category marker takes date_current, unlike the journal marker, which
                    // takes date_hour.
                    prefEditor.putString(getResources().getString(R.string.pref_sync_category), date_current);
                    prefEditor.commit();

                    // Journals are mapped exactly as in SyncTask and saved as synced.
                    jsonArray_1 = new JSONArray(json.getString("journals"));
                    for (int i = 0; i < jsonArray_1.length(); i++) {
                        Journal journal = new Journal();
                        journal.id = jsonArray_1.getJSONObject(i).getString("i");
                        journal.account_id = preferences.getInt(getResources().getString(R.string.pref_account_id), 0);
                        journal.category_id = jsonArray_1.getJSONObject(i).getInt("c");
                        journal.loan_id = jsonArray_1.getJSONObject(i).getInt("l");
                        journal.amount = new BigDecimal(jsonArray_1.getJSONObject(i).getString("a"));
                        journal.date = jsonArray_1.getJSONObject(i).getString("t");

                        if (jsonArray_1.getJSONObject(i).isNull("r")) {
                            journal.remark = null;
                        } else {
                            journal.remark = jsonArray_1.getJSONObject(i).getString("r");
                        }

                        journal.photod = jsonArray_1.getJSONObject(i).getInt("p");
                        journal.deleted = jsonArray_1.getJSONObject(i).getInt("d");
                        journal.synced = 1;
                        journalRepo.save(journal);
                        prefEditor.putString(getResources().getString(R.string.pref_sync_journal_up), jsonArray_1.getJSONObject(i).getString("u"));
                        prefEditor.commit();
                    }
                    // This value is saved by the commit below, not by a commit of its own.
                    prefEditor.putString(getResources().getString(R.string.pref_sync_journal), date_hour);

                    Helper.tagPremium(getContext(), json.getBoolean("is_subscribe"), MainActivity.lbl_premium);

                    // This commit also stores the journal marker put above, the loaded flag and
                    // the subscription flag together.
                    prefEditor.putBoolean(getResources().getString(R.string.pref_loaded), true);
                    prefEditor.putBoolean(getResources().getString(R.string.pref_subscribed), json.getBoolean("is_subscribe"));
                    prefEditor.commit();

                    refreshList();
                    Snackbar.make(recycler, getResources().getString(R.string.synchronization_done), Snackbar.LENGTH_SHORT).show();
                } else if (code.equals(getResources().getString(R.string.api_result_code_session_expired))) {
                    Toast.makeText(getActivity(), json.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_LONG).show();
                    Helper.killSession(getActivity(), preferences);
                } else {
                    Toast.makeText(activity, json.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }
            } catch (final Exception e) {
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            } finally {
                // The dialog closes after every outcome of the response handling.
                dialog.dismiss();
            }
        }

        @Override
        protected void onCancelled() {
            // A download cancelled in onPause gets no onPostExecute, so the dialog closes here.
            dialog.dismiss();
        }
    }

    /**
     * Queries the local store with the current filters, the search text (null before the menu
     * exists) and the saved sort order, then installs a new adapter rather than updating the old
     * one. An empty result shows the empty layout and hides it otherwise.
     */
    private void refreshList() {
        String keyword = null;
        if (search_view != null) {
            keyword = search_view.getQuery().toString();
        }
        arrList = journalRepo.list(preferences.getInt(getResources().getString(R.string.pref_account_id), 0),
                date_from, date_to, category_id, in_out, keyword,
                preferences.getString(getResources().getString(R.string.pref_sort), getResources().getString(R.string.default_sort_value)));
        recyclerAdapter = new RecyclerAdapter(activity, arrList);
        recycler.setAdapter(recyclerAdapter);

        if (arrList.size() == 0) {
            layout_empty.setVisibility(View.VISIBLE);
        } else {
            layout_empty.setVisibility(View.GONE);
        }
    }

    /**
     * Binds one journal row per map in the list it was built with; it reads currency and myFormat
     * from the fragment at bind time.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {
        LayoutInflater inflater;
        ArrayList<HashMap<String, String>> arrayList;

        public RecyclerAdapter(Context context, ArrayList<HashMap<String, String>> list) {
            inflater = LayoutInflater.from(context);
            this.arrayList = list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int ViewType) {
            View view = inflater.inflate(R.layout.entry_journal, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Fills one row: the date is split on "-", so YYYY-MM-DD shows DD on the first line and
         * MM-YYYY on the second. The icon is looked up by the drawable name in "img", and the
         * synced marker, remark, amount and colour come from the row's string values. Any error
         * while binding is shown as a toast.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            try {
                String[] arr1 = arrList.get(position).get("date").split("-");

                holder.journal_id.setText(arrayList.get(position).get("id"));
                holder.ic_category.setImageResource(
                        getActivity().getResources().getIdentifier(arrList.get(position).get("img"), "drawable", getActivity().getPackageName())
                );
                holder.journal_in_out.setText(arrayList.get(position).get("in_out"));
                holder.journal_date_1.setText(arr1[2]);
                holder.journal_date_2.setText(arr1[1] + "-" + arr1[0]);
                holder.journal_category.setText(arrayList.get(position).get("category_name"));
                // Rows with synced "1" hide the marker icon; any other value shows it.
                if (arrayList.get(position).get("synced").equals("1")) {
                    holder.synced.setVisibility(View.GONE);
                } else {
                    holder.synced.setVisibility(View.VISIBLE);
                }
                // A loan_id of "0" shows the remark; any other value shows LN- and the id, so 12
                // gives LN-12.
                if (arrayList.get(position).get("loan_id").equals("0")) {
                    holder.journal_remark.setText(arrayList.get(position).get("remark"));
                } else {
                    holder.journal_remark.setText("LN-" + arrayList.get(position).get("loan_id"));
                }

                // With a pattern such as #,##0 and an English locale, an amount of 1500000 shows
                // as Rp 1,500,000.
                holder.journal_amount.setText(currency + " " + myFormat.format(new BigDecimal(arrList.get(position).get("amount"))));
                if (arrList.get(position).get("in_out").equals("1")) {
                    holder.journal_amount.setTextColor(getActivity().getResources().getColor(R.color.green));
                } else {
                    holder.journal_amount.setTextColor(getActivity().getResources().getColor(R.color.red));
                }

                // The click handler reads the id from the row's journal_id text rather than from
                // the position, so it opens the entry that the row is showing when clicked.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView journal_id = view.findViewById(R.id.journal_id);
                        Intent intent = new Intent(getActivity(), JournalShowActivity.class);
                        intent.putExtra("id", journal_id.getText().toString());
                        startActivity(intent);
                    }
                });
            } catch (final Exception e) {
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public int getItemCount() {
            // The count comes from the list given to this adapter; refreshList builds a new
            // adapter for each new list.
            return arrayList.size();
        }

        /**
         * Looks up the row's views once per holder so binding does not search the layout again;
         * journal_in_out is not looked up here.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView journal_id, journal_date_1, journal_date_2, journal_category, journal_remark, journal_amount, journal_in_out;
            ImageView ic_category, synced;

            public ViewHolder(View itemView) {
                super(itemView);
                journal_id = itemView.findViewById(R.id.journal_id);
                ic_category = itemView.findViewById(R.id.ic_category);
                journal_in_out = itemView.findViewById(R.id.journal_in_out);
                journal_date_1 = itemView.findViewById(R.id.journal_date_1);
                journal_date_2 = itemView.findViewById(R.id.journal_date_2);
                journal_category = itemView.findViewById(R.id.journal_category);
                journal_remark = itemView.findViewById(R.id.journal_remark);
                journal_amount = itemView.findViewById(R.id.journal_amount);
                synced = itemView.findViewById(R.id.synced);
            }

        }
    }

}
