/*
 * Lets the user pick a category filter for either the journal screen or the export screen and
 * hands the choice back by writing static fields on JournalFragment or ExportActivity, as selected
 * by the "slug" intent extra, then finishes. Categories come from CategoryRepo, filtered by the
 * stored group id, the income or expense tab and the search text, and each reload builds a fresh
 * RecyclerAdapter. On resume, a background SyncTask pulls category changes from the server at most
 * once a day, saves them through the repo and reloads the list. Tab changes, search submits, a
 * cleared query and the pull-to-refresh gesture all go through refreshList.
 */
package com.elrito.bukurekeningonline;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryChooseFilterActivity extends AppCompatActivity implements androidx.appcompat.widget.SearchView.OnQueryTextListener {
    /**
     * Binds rows from the list that refreshList builds, and turns a row tap into the chosen filter
     * on the screen named by slug.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {
        /**
         * Each map holds the keys "id", "name" and "img" that onBindViewHolder reads.
         */
        ArrayList<HashMap<String, String>> arrayList;
        LayoutInflater inflater;

        public RecyclerAdapter(Context context, ArrayList<HashMap<String, String>> arrayList) {
            this.inflater = LayoutInflater.from(context);
            this.arrayList = arrayList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(this.inflater.inflate(R.layout.entry_category, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.lbl_id.setText(this.arrayList.get(position).get("id"));
            holder.lbl_name.setText(this.arrayList.get(position).get("name"));
            // The icon is looked up by drawable name, so "img" must match a drawable resource name
            // in this package.
            holder.img_icon.setImageResource(CategoryChooseFilterActivity.this.getResources().getIdentifier(this.arrayList.get(position).get("img"), "drawable", CategoryChooseFilterActivity.this.getPackageName()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id and name are read back from the tapped row's own TextViews rather
                    // than from the list, so they match what onBindViewHolder displayed.
                    TextView id = v.findViewById(R.id.lbl_id);
                    TextView name = v.findViewById(R.id.lbl_name);
                    if (CategoryChooseFilterActivity.this.slug.equals("journal")) {
                        // Tab 1 is the expense tab, giving in_out 0, and tab 0 is the income tab,
                        // giving in_out 1; for example, tapping a row while on the expense tab
                        // stores in_out 0.
                        if (CategoryChooseFilterActivity.this.tab_host.getCurrentTab() == 1) {
                            JournalFragment.in_out = 0;
                        } else {
                            JournalFragment.in_out = 1;
                        }
                        // The id label holds the category id as text, so it must parse as an int
                        // or the tap throws.
                        JournalFragment.category_id = Integer.parseInt(id.getText().toString());
                        JournalFragment.category_text = name.getText().toString();
                    } else if (CategoryChooseFilterActivity.this.slug.equals("export")) {
                        ExportActivity.in_out = CategoryChooseFilterActivity.this.tab_host.getCurrentTab() == 1 ? 0 : 1;
                        ExportActivity.category_id = Integer.parseInt(id.getText().toString());
                        ExportActivity.category_text = name.getText().toString();
                    }
                    // Finishing returns to the caller, which reads the static fields set above;
                    // any other slug value changes nothing and only closes.
                    CategoryChooseFilterActivity.this.finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.arrayList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView img_icon;
            TextView lbl_id;
            TextView lbl_name;

            public ViewHolder(View itemView) {
                super(itemView);
                this.lbl_id = itemView.findViewById(R.id.lbl_id);
                this.lbl_name = itemView.findViewById(R.id.lbl_name);
                this.img_icon = itemView.findViewById(R.id.img_icon);
            }
        }
    }

    AppCompatActivity activity;
    /**
     * Holds the rows from the latest refreshList, and is replaced on every reload.
     */
    ArrayList<HashMap<String, String>> arrList;
    Calendar c;
    CategoryRepo categoryRepo;
    ConnectivityManager connectivityManager;
    /**
     * The "yyyy-MM-dd" day stamp built in onResume; SyncTask stores it once a sync succeeds.
     */
    String date_current;
    ImageView img_category;
    TextView lbl_all_category;
    TextView lbl_all_category_inout;
    LinearLayoutManager manager;
    SharedPreferences preferences;
    SharedPreferences.Editor prefsEditor;
    RecyclerView recycler;
    RecyclerAdapter recyclerAdapter;
    SwipeRefreshLayout refresh;
    SearchView search_view;
    /**
     * Names the calling screen, "journal" or "export"; every selection handler branches on it.
     */
    String slug;
    /**
     * Null until the first sync starts; onPause and the refresh handler check its status.
     */
    SyncTask syncTask;
    /**
     * Tab index 0 is income and 1 is expense, and this index decides in_out everywhere in the
     * class.
     */
    TabHost tab_host;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_category_filter);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"black\">" + getResources().getString(R.string.choose_category) + "</font>"));
        getSupportActionBar().setElevation(0.0f);
        // The caller must pass a "slug" extra; a null extras bundle or a missing slug makes the
        // later equals calls throw.
        this.slug = getIntent().getExtras().getString("slug");
        this.tab_host = findViewById(R.id.tab_host);
        this.recycler = findViewById(R.id.recycler);
        this.img_category = findViewById(R.id.img_category);
        this.lbl_all_category = findViewById(R.id.lbl_all_category);
        this.lbl_all_category_inout = findViewById(R.id.lbl_all_category_inout);
        this.refresh = findViewById(R.id.refresh);
        this.activity = this;
        this.categoryRepo = new CategoryRepo(this);
        this.manager = new LinearLayoutManager(this.activity);
        this.recycler.setLayoutManager(this.manager);
        this.preferences = getSharedPreferences(getResources().getString(R.string.pref_name), MODE_PRIVATE);
        this.prefsEditor = getSharedPreferences(getResources().getString(R.string.pref_name), MODE_PRIVATE).edit();
        // setup must run before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        this.tab_host.setup();
        this.connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        TabHost.TabSpec spec = this.tab_host.newTabSpec(getResources().getString(R.string.income));
        spec.setContent(R.id.layout_piv_1);
        spec.setIndicator(getResources().getString(R.string.income));
        // Added first, so income becomes tab index 0.
        this.tab_host.addTab(spec);
        TabHost.TabSpec spec2 = this.tab_host.newTabSpec(getResources().getString(R.string.expense));
        spec2.setContent(R.id.layout_piv_2);
        spec2.setIndicator(getResources().getString(R.string.expense));
        // Added second, so expense becomes tab index 1.
        this.tab_host.addTab(spec2);
        for (int i = 0; i < this.tab_host.getTabWidget().getChildCount(); i++) {
            ((TextView) this.tab_host.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextColor(getResources().getColor(R.color.black));
        }
        ((TextView) this.tab_host.getCurrentTabView().findViewById(android.R.id.title)).setTextColor(getResources().getColor(R.color.black));
        this.tab_host.setBackgroundColor(getResources().getColor(R.color.white));
        // Expense is the starting tab. The listener is attached afterwards, so this switch does
        // not reload the list; the first load comes from onResume.
        this.tab_host.setCurrentTab(1);
        this.tab_host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Reloads the list for the newly selected tab, which also swaps the "all" label
                // and icon.
                CategoryChooseFilterActivity.this.refreshList();
            }
        });
        this.refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reuses onResume to reload the list and perhaps start a sync.
                CategoryChooseFilterActivity.this.onResume();
                // If no sync is running, the spinner is stopped here; otherwise SyncTask stops it
                // in onPostExecute or onCancelled. A task just started by onResume already reports
                // RUNNING.
                if (CategoryChooseFilterActivity.this.syncTask == null || CategoryChooseFilterActivity.this.syncTask.getStatus() != AsyncTask.Status.RUNNING) {
                    CategoryChooseFilterActivity.this.refresh.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the close item is handled here; other items fall through to the default handling.
        if (item.getItemId() != R.id.action_choose_close) {
            return super.onOptionsItemSelected(item);
        }
        Helper.closeSoftKeyboard(this.activity);
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_choose, menu);
        // The search item is added in code with a SearchView built here; its text is read by
        // refreshList as the keyword filter.
        MenuItem item_menu_search = menu.add("Search");
        item_menu_search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.search_view = new SearchView(this);
        this.search_view.setQueryHint(getResources().getString(R.string.search));
        ((EditText) this.search_view.findViewById(R.id.search_src_text)).setTextColor(Color.BLACK);
        ((ImageView) this.search_view.findViewById(R.id.search_close_btn)).setColorFilter(Color.BLACK);
        ((ImageView) this.search_view.findViewById(R.id.search_button)).setColorFilter(Color.BLACK);
        this.search_view.setIconified(true);
        // This activity receives submit and text change events through the two onQueryText methods
        // below.
        this.search_view.setOnQueryTextListener(this);
        item_menu_search.setActionView(this.search_view);
        final MenuItem item_choose_close = menu.findItem(R.id.action_choose_close);
        // An action view takes the tap instead of the menu item, so the click is sent back through
        // performIdentifierAction to reach onOptionsItemSelected.
        item_choose_close.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.performIdentifierAction(item_choose_close.getItemId(), 0);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A submit reloads the list with the current query as keywords.
        Helper.closeSoftKeyboard(this.activity);
        refreshList();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Only clearing the query reloads, restoring the full list; typed text waits for a submit.
        if (newText.equals("")) {
            refreshList();
        }
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume and on pull-to-refresh, so the list reflects the repo even when no
        // sync runs.
        refreshList();
        this.c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so it gets +1. For example, month index 2
        // becomes "3" before padding. The result is compared with the stored daily sync stamp.
        this.date_current = this.c.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf(this.c.get(Calendar.MONTH) + 1)) + "-" + Helper.settle2PadLeft(String.valueOf(this.c.get(Calendar.DAY_OF_MONTH)));
        // Sync at most once a day, and only when mobile data or Wi-Fi is connected
        if (Helper.isConnected(this.connectivityManager) && !this.preferences.getString(getResources().getString(R.string.pref_sync_category), "").equals(this.date_current)) {
            // A fresh task is made each time, since an AsyncTask instance can only be executed
            // once.
            this.syncTask = new SyncTask();
            this.syncTask.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a running task is cancelled. A cancelled AsyncTask skips onPostExecute, so the sync
        // stamp is not updated by it; its onCancelled stops the spinner.
        if (this.syncTask != null && this.syncTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.syncTask.cancel(true);
        }
    }

    /**
     * Selects every category of both directions: category_id 0 with in_out 2.
     */
    public void allCategoryClicked(View view) {
        if (this.slug.equals("journal")) {
            JournalFragment.category_text = getResources().getString(R.string.all);
            JournalFragment.category_id = 0;
            JournalFragment.in_out = 2;
        } else if (this.slug.equals("export")) {
            ExportActivity.category_text = getResources().getString(R.string.all);
            ExportActivity.category_id = 0;
            ExportActivity.in_out = 2;
        }
        finish();
    }

    /**
     * Selects every category of the current tab's direction, with category_id 0 and the same
     * tab-to-in_out mapping as a row tap.
     */
    public void allCategoryInOutClicked(View view) {
        if (this.slug.equals("journal")) {
            JournalFragment.category_id = 0;
            if (this.tab_host.getCurrentTab() == 1) {
                JournalFragment.in_out = 0;
                JournalFragment.category_text = getResources().getString(R.string.all_expenses);
            } else {
                JournalFragment.in_out = 1;
                JournalFragment.category_text = getResources().getString(R.string.all_incomes);
            }
        } else if (this.slug.equals("export")) {
            ExportActivity.category_id = 0;
            if (this.tab_host.getCurrentTab() == 1) {
                ExportActivity.in_out = 0;
                ExportActivity.category_text = getResources().getString(R.string.all_expenses);
            } else {
                ExportActivity.in_out = 1;
                ExportActivity.category_text = getResources().getString(R.string.all_incomes);
            }
        }
        finish();
    }

    private void refreshList() {
        // The "all" row's label and arrow icon follow the tab: expense on tab 1, income otherwise.
        if (this.tab_host.getCurrentTab() == 1) {
            this.lbl_all_category_inout.setText(getResources().getString(R.string.all_expenses));
            this.img_category.setImageDrawable(getResources().getDrawable(R.drawable.ic_left));
        } else {
            this.lbl_all_category_inout.setText(getResources().getString(R.string.all_incomes));
            this.img_category.setImageDrawable(getResources().getDrawable(R.drawable.ic_right));
        }
        // For example, on tab 1 (expense) in_out becomes 0; on tab 0 (income) it stays 1.
        int in_out = 1;
        if (this.tab_host.getCurrentTab() == 1) {
            in_out = 0;
        }
        // Before the options menu is created there is no SearchView, so keywords stays null.
        String keywords = null;
        if (this.search_view != null) {
            keywords = this.search_view.getQuery().toString();
        }
        // The group id comes from preferences, defaulting to 0 when none is stored.
        this.arrList = this.categoryRepo.list(this.preferences.getInt(getResources().getString(R.string.pref_group_id), 0), in_out, keywords);
        // A new adapter is set each time instead of notifying the old one, which rebinds every
        // row.
        this.recyclerAdapter = new RecyclerAdapter(this.activity, this.arrList);
        this.recycler.setAdapter(this.recyclerAdapter);
    }

    /**
     * Sends the last stored category update time to the server and saves each returned category
     * locally, then stamps today's date so onResume skips syncing for the rest of the day.
     */
    private class SyncTask extends AsyncTask<String, Integer, String> {
        /**
         * Starts empty, so a response without an entity returns "" instead of null.
         */
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the spinner while the request runs; onPostExecute's finally block or
            // onCancelled hides it.
            CategoryChooseFilterActivity.this.refresh.setRefreshing(true);
        }

        @Override
        protected void onCancelled() {
            CategoryChooseFilterActivity.this.refresh.setRefreshing(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(CategoryChooseFilterActivity.this.getResources().getString(R.string.api_dev) + "/api/group/category/sync");
                httpPost.setHeader("Content-type", CategoryChooseFilterActivity.this.getResources().getString(R.string.api_application_json));
                // The saved token is sent as a Bearer credential; an expired session is detected
                // from the reply's code.
                httpPost.setHeader("Authorization", "Bearer " + CategoryChooseFilterActivity.this.preferences.getString(CategoryChooseFilterActivity.this.getResources().getString(R.string.pref_token), ""));
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("account_id", CategoryChooseFilterActivity.this.preferences.getInt(CategoryChooseFilterActivity.this.getResources().getString(R.string.pref_account_id), 0));
                jsonObject.accumulate("group_id", CategoryChooseFilterActivity.this.preferences.getInt(CategoryChooseFilterActivity.this.getResources().getString(R.string.pref_group_id), 0));
                // up_date is the "u" value of the last category saved by an earlier sync, so the
                // server can send only newer changes.
                jsonObject.accumulate("up_date", CategoryChooseFilterActivity.this.preferences.getString(CategoryChooseFilterActivity.this.getResources().getString(R.string.pref_sync_category_up), null));
                httpPost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
                HttpEntity httpEntity = httpClient.execute(httpPost).getEntity();
                if (httpEntity != null) {
                    this.result = EntityUtils.toString(httpEntity);
                }
                return this.result;
            } catch (Exception e) {
                e.printStackTrace();
                // A network or JSON failure returns null, and parsing it in onPostExecute fails
                // into that method's catch, which shows a toast.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // The catch below turns any failure to parse or find a key into a toast with the
                // exception message.
                JSONObject jsonObject = new JSONObject(s);
                String resultCode = jsonObject.getString(CategoryChooseFilterActivity.this.getResources().getString(R.string.api_code));
                // On success the "data" field is read as a string and parsed again as a JSON
                // array.
                if (resultCode.equals(CategoryChooseFilterActivity.this.getResources().getString(R.string.api_result_code_success))) {
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Category category = new Category();
                        // Short keys map to fields: "i" id, "o" in_out, "g" is_general, "m" image
                        // name, "n" name, "r" remark, "d" deleted, "u" update time.
                        category.id = jsonArray.getJSONObject(i).getInt("i");
                        // The group id comes from preferences, not from the response.
                        category.group_id = CategoryChooseFilterActivity.this.preferences.getInt(CategoryChooseFilterActivity.this.getResources().getString(R.string.pref_group_id), 0);
                        category.in_out = jsonArray.getJSONObject(i).getInt("o");
                        category.is_general = jsonArray.getJSONObject(i).getInt("g");
                        category.img = jsonArray.getJSONObject(i).getString("m");
                        // Only a general category ("g" equal to 1) with the language preference
                        // set to "en" gets a translated name; for example, g 0, or g 1 with the
                        // default "id", keeps "n" as sent.
                        if (jsonArray.getJSONObject(i).getInt("g") != 1 || !CategoryChooseFilterActivity.this.preferences.getString(CategoryChooseFilterActivity.this.getResources().getString(R.string.pref_key_language), "id").equals("en")) {
                            category.name = jsonArray.getJSONObject(i).getString("n");
                        } else {
                            category.name = Helper.translateGeneralCategory(jsonArray.getJSONObject(i).getString("n"));
                        }
                        // A JSON null remark is stored as Java null rather than as the text
                        // "null".
                        if (jsonArray.getJSONObject(i).isNull("r")) {
                            category.remark = null;
                        } else {
                            category.remark = jsonArray.getJSONObject(i).getString("r");
                        }
                        category.deleted = jsonArray.getJSONObject(i).getInt("d");
                        // Deleted rows are saved too, with their "d" flag, so the repo receives
                        // deletions as well as changes.
                        CategoryChooseFilterActivity.this.categoryRepo.save(category);
                        // The stamp is committed after each row, so if a later row throws, the
                        // next sync resumes from the last saved row.
                        CategoryChooseFilterActivity.this.prefsEditor.putString(CategoryChooseFilterActivity.this.getResources().getString(R.string.pref_sync_category_up), jsonArray.getJSONObject(i).getString("u"));
                        CategoryChooseFilterActivity.this.prefsEditor.commit();
                    }
                    // Updates the premium label on MainActivity and stores the subscription flag
                    // from the same reply.
                    Helper.tagPremium(CategoryChooseFilterActivity.this.getBaseContext(), jsonObject.getBoolean("is_subscribe"), MainActivity.lbl_premium);
                    CategoryChooseFilterActivity.this.prefsEditor.putBoolean(CategoryChooseFilterActivity.this.getResources().getString(R.string.pref_subscribed), jsonObject.getBoolean("is_subscribe"));
                    // Written only on success, so a failed or session-expired sync is retried on
                    // the next resume.
                    CategoryChooseFilterActivity.this.prefsEditor.putString(CategoryChooseFilterActivity.this.getResources().getString(R.string.pref_sync_category), CategoryChooseFilterActivity.this.date_current);
                    CategoryChooseFilterActivity.this.prefsEditor.commit();
                    // Reloads the list so newly synced categories appear at once.
                    CategoryChooseFilterActivity.this.refreshList();
                } else if (resultCode.equals(CategoryChooseFilterActivity.this.getResources().getString(R.string.api_result_code_session_expired))) {
                    Toast.makeText(CategoryChooseFilterActivity.this.getBaseContext(), jsonObject.getString(CategoryChooseFilterActivity.this.getResources().getString(R.string.api_msg)), Toast.LENGTH_LONG).show();
                    // The server's message is shown before the session is ended through
                    // Helper.killSession.
                    Helper.killSession(CategoryChooseFilterActivity.this, CategoryChooseFilterActivity.this.preferences);
                } else {
                    Toast.makeText(CategoryChooseFilterActivity.this.activity, jsonObject.getString(CategoryChooseFilterActivity.this.getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(CategoryChooseFilterActivity.this.activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            } finally {
                // Runs on every outcome, so the spinner never stays on after the task finishes.
                CategoryChooseFilterActivity.this.refresh.setRefreshing(false);
            }
        }
    }
}
