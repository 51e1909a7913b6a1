/*
 * Lets the user pick a category from a list for a purpose set by the launching intent: remembering
 * the last-used income or expense category, or filling the category filter of the line or bar
 * report screens. Each resume reloads the list from the local CategoryRepo, filtered by the stored
 * group, the in_out flag and any search text. When online and no sync has succeeded today, a
 * background task posts to the server for changes since the last sync timestamp and saves them. It
 * then records the day and reloads the list.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

public class CategoryChooseActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    AppCompatActivity activity;
    RecyclerView recycler;
    LinearLayoutManager manager;
    RecyclerAdapter recyclerAdapter;
    ArrayList<HashMap<String, String>> arrList;
    SearchView search_view;
    TextView lbl_all_category;
    CardView all_category;
    SwipeRefreshLayout refresh;
    ConnectivityManager connectivityManager;
    SharedPreferences preferences;
    SharedPreferences.Editor prefEditor;
    SyncTask syncTask;
    Calendar c;
    CategoryRepo categoryRepo;
    String date_current;

    /**
     * Which side is listed: 0 selects the "out" preference keys when a category is picked, any
     * other value the "in" keys.
     */
    int in_out = 0;
    /**
     * Purpose of the pick: 1 stores the choice in preferences, 2 and 3 write it into the static
     * fields of ReportLineActivity and ReportBarActivity; other values only close the screen on
     * click.
     */
    int mode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_category);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"black\">" + getResources().getString(R.string.choose_category) +  "</font>"));
        getSupportActionBar().setElevation(0);

        // getExtras() must be non-null; a missing key reads as 0.
        in_out = getIntent().getExtras().getInt("in_out");
        mode = getIntent().getExtras().getInt("mode");

        recycler = findViewById(R.id.recycler);
        all_category = findViewById(R.id.all_category);
        lbl_all_category = findViewById(R.id.lbl_all_category);
        refresh = findViewById(R.id.refresh);

        activity = this;
        manager = new LinearLayoutManager(this);
        recycler.setLayoutManager(manager);

        preferences = getSharedPreferences(getResources().getString(R.string.pref_name), MODE_PRIVATE);
        prefEditor = preferences.edit();

        categoryRepo = new CategoryRepo(this);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // The "all" row only makes sense as a report filter, where it sets category_id to 0, so it
        // is hidden when picking a category to store.
        if(mode==1) {
            all_category.setVisibility(View.GONE);
        } else {
            all_category.setVisibility(View.VISIBLE);
        }

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Calling onResume directly reloads the list and may start a sync. If no sync is
                // running afterwards the spinner is stopped here; otherwise SyncTask stops it when
                // it finishes or is cancelled.
                onResume();
                if(syncTask == null || syncTask.getStatus() != AsyncTask.Status.RUNNING) {
                    refresh.setRefreshing(false);
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_choose_close) {
            Helper.closeSoftKeyboard(activity);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_choose, menu);
        MenuItem item = menu.add(getResources().getString(R.string.search__));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The search box is built in code and added as the action view of a new menu item, with
        // its text and icons tinted black.
        search_view = new SearchView(this);
        search_view.setQueryHint(getResources().getString(R.string.search));
        ((EditText)search_view.findViewById(R.id.search_src_text)).setTextColor(Color.BLACK);
        ((ImageView)search_view.findViewById(R.id.search_close_btn)).setColorFilter(Color.BLACK);
        ((ImageView)search_view.findViewById(R.id.search_button)).setColorFilter(Color.BLACK);
        search_view.setIconified(true);
        search_view.setOnQueryTextListener(this);
        item.setActionView(search_view);
        final MenuItem itemClose = menu.findItem(R.id.action_choose_close);
        // The close item has its own action view, which swallows normal menu clicks, so the click
        // is forwarded through performIdentifierAction to reach onOptionsItemSelected.
        itemClose.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.performIdentifierAction(itemClose.getItemId(), 0);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Helper.closeSoftKeyboard(activity);
        // Submitting reruns onResume so refreshList picks up the current query text.
        onResume();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing does not filter live; the list is reloaded only on submit or when the box is
        // cleared. Returning false leaves the default handling to the SearchView.
        if(newText.equals(""))
            onResume();
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();
        refreshList();

        c = Calendar.getInstance();
        // Builds a year-month-day string for today; Calendar.MONTH is zero-based, hence the +1. It
        // is compared with the date saved after the last successful sync, so later resumes on the
        // same day skip syncing.
        date_current = c.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf(c.get(Calendar.MONTH) + 1)) + "-" + Helper.settle2PadLeft(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));

        if(Helper.isConnected(connectivityManager)) {
                if(!preferences.getString(getResources().getString(R.string.pref_sync_category),"").equals(date_current)) {
                    syncTask = new SyncTask();
                    syncTask.execute();
                }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) interrupts the request; AsyncTask then calls onCancelled instead of
        // onPostExecute, which stops the spinner and skips saving.
        if(syncTask != null && syncTask.getStatus() == AsyncTask.Status.RUNNING) {
            syncTask.cancel(true);
        }
    }

    /**
     * Click handler for the "all" row, bound from the layout; category_id 0 stands for no filter
     * in the report screens.
     */
    public void allCategoryClicked(View view) {
        if(mode==2) {
            ReportLineActivity.lbl_category.setText(getResources().getString(R.string.all));
            ReportLineActivity.category_id = 0;
        } else if(mode==3) {
            ReportBarActivity.lbl_category.setText(getResources().getString(R.string.all));
            ReportBarActivity.category_id = 0;
        }
        finish();
    }

    /**
     * Rebuilds the adapter on each call instead of updating it. The query is null until the search
     * view has been created, and categoryRepo.list receives that null as the filter.
     */
    private void refreshList() {
        String q = null;
        if(search_view != null) {
            q = search_view.getQuery().toString();
        }
        arrList = categoryRepo.list(preferences.getInt(getResources().getString(R.string.pref_group_id), 0), in_out, q);
        recyclerAdapter = new RecyclerAdapter(activity, arrList);
        recycler.setAdapter(recyclerAdapter);
    }

    /**
     * Fetches category changes from the server and writes them to CategoryRepo; the spinner runs
     * from onPreExecute until onPostExecute or onCancelled.
     */
    private class SyncTask extends AsyncTask<String, Integer, String> {
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refresh.setRefreshing(true);
        }

        @Override
        protected void onCancelled() {
            refresh.setRefreshing(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                // The body carries the account, the group and up_date, the "u" value stored from
                // the last saved item, which may be null on the first sync.
                String url = getResources().getString(R.string.api_dev) + "/api/group/category/sync";
                HttpPost httpPost = new HttpPost(url);

                httpPost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                httpPost.setHeader("Authorization", "Bearer " + preferences.getString(getResources().getString(R.string.pref_token), ""));

                JSONObject jsonObject = new JSONObject();

                jsonObject.accumulate("account_id", preferences.getInt(getResources().getString(R.string.pref_account_id), 0));
                jsonObject.accumulate("group_id", preferences.getInt(getResources().getString(R.string.pref_group_id), 0));
                jsonObject.accumulate("up_date", preferences.getString(getResources().getString(R.string.pref_sync_category_up), null));

                String json = jsonObject.toString();
                httpPost.setEntity(new StringEntity(json, "UTF-8"));

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();

                if(entity != null) {
                    result = EntityUtils.toString(entity);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any network or encoding failure returns null; onPostExecute still runs and
                // handles it in its catch block.
                return null;
            }

            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                JSONObject resultObject = new JSONObject(result);
                String resultCode = resultObject.getString(getResources().getString(R.string.api_code));
                // Three outcomes are handled: success saves the data, an expired session shows the
                // server message and ends the session, and any other code only shows the message.
                if(resultCode.equals(getResources().getString(R.string.api_result_code_success))) {
                    JSONArray data = new JSONArray(resultObject.getString("data"));
                    for(int i=0; i<data.length(); i++) {
                        Category category = new Category();
                        category.id = data.getJSONObject(i).getInt("i");
                        // The group comes from preferences, not from the response, so rows are
                        // saved under the currently stored group.
                        category.group_id = preferences.getInt(getResources().getString(R.string.pref_group_id), 0);
                        category.in_out = data.getJSONObject(i).getInt("o");
                        category.is_general = data.getJSONObject(i).getInt("g");
                        category.img = data.getJSONObject(i).getString("m");
                        // Names of general categories (g equal to 1) are translated only when the
                        // language preference is "en"; the default "id" keeps the server name.
                        if(data.getJSONObject(i).getInt("g") == 1 && preferences.getString(getResources().getString(R.string.pref_key_language), "id").equals("en")) {
                            category.name = Helper.translateGeneralCategory(data.getJSONObject(i).getString("n"));
                        } else {
                            category.name = data.getJSONObject(i).getString("n");
                        }
                        if(data.getJSONObject(i).isNull("r")) {
                            category.remark = null;
                        } else {
                            category.remark = data.getJSONObject(i).getString("r");
                        }
                        category.deleted = data.getJSONObject(i).getInt("d");

                        categoryRepo.save(category);
                        // The timestamp is committed after each saved row, so the last row
                        // processed sets up_date for the next request. If a later row throws, the
                        // rows before it stay saved and the next sync resumes after them.
                        prefEditor.putString(getResources().getString(R.string.pref_sync_category_up), data.getJSONObject(i).getString("u"));
                        prefEditor.commit();
                    }
                    // Updates the premium label in MainActivity and stores the subscription flag.
                    // Only on success is today's date recorded, so a failed sync is retried on the
                    // next resume.
                    Helper.tagPremium(getBaseContext(), resultObject.getBoolean("is_subscribe"), MainActivity.lbl_premium);
                    prefEditor.putBoolean(getResources().getString(R.string.pref_subscribed), resultObject.getBoolean("is_subscribe"));
                    prefEditor.putString(getResources().getString(R.string.pref_sync_category), date_current);
                    prefEditor.commit();
                    refreshList();

                } else if(resultCode.equals(getResources().getString(R.string.api_result_code_session_expired))) {
                    Toast.makeText(getBaseContext(), resultObject.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_LONG).show();
                    Helper.killSession(CategoryChooseActivity.this, preferences);
                } else {
                    Toast.makeText(activity, resultObject.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }
            } catch(Exception e) {
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            } finally {
                // Runs on every outcome, including parse errors, so the spinner never stays on
                // after the task ends.
                refresh.setRefreshing(false);
            }
        }
    }

    /**
     * Shows the rows returned by CategoryRepo.list; each row is a map read by the keys "id",
     * "name" and "img".
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {
        LayoutInflater inflater;
        ArrayList<HashMap<String, String>> arrayList;

        public RecyclerAdapter(Context context, ArrayList<HashMap<String, String>> arrayList) {
            this.inflater = LayoutInflater.from(context);
            this.arrayList = arrayList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = inflater.inflate(R.layout.entry_category, viewGroup, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            viewHolder.lbl_id.setText(arrayList.get(i).get("id"));
            viewHolder.lbl_name.setText(arrayList.get(i).get("name"));
            // The icon is looked up by drawable name; getIdentifier returns 0 when no drawable has
            // that name.
            viewHolder.img_icon.setImageResource(getResources().getIdentifier(arrayList.get(i).get("img"), "drawable", getPackageName()));

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picked id and name are read back from the row's views, so the "id" text
                    // must parse as an int or parseInt throws.
                    TextView lbl_id = v.findViewById(R.id.lbl_id);
                    TextView lbl_name = v.findViewById(R.id.lbl_name);

                    if(mode == 1) {
                        if(in_out==0) {
                            // in_out 0 writes the "out" keys and any other value writes the "in"
                            // keys; for example an expense screen started with in_out 0 stores the
                            // pick under pref_last_category_id_out.
                            prefEditor.putInt(getResources().getString(R.string.pref_last_category_id_out), Integer.parseInt(lbl_id.getText().toString()));
                            prefEditor.putString(getResources().getString(R.string.pref_last_category_name_out), lbl_name.getText().toString());
                        } else {
                            prefEditor.putInt(getResources().getString(R.string.pref_last_category_id_in), Integer.parseInt(lbl_id.getText().toString()));
                            prefEditor.putString(getResources().getString(R.string.pref_last_category_name_in), lbl_name.getText().toString());
                        }
                        prefEditor.commit();
                    } else if(mode==2) {
                        ReportLineActivity.lbl_category.setText(lbl_name.getText().toString());
                        ReportLineActivity.category_id = Integer.parseInt(lbl_id.getText().toString());
                    } else if(mode==3) {
                        ReportBarActivity.lbl_category.setText(lbl_name.getText().toString());
                        ReportBarActivity.category_id = Integer.parseInt(lbl_id.getText().toString());
                    }
                    // Finishes in every mode, so the calling screen reads the stored preference or
                    // static field when it resumes.
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        class ViewHolder extends  RecyclerView.ViewHolder {
            TextView lbl_id, lbl_name;
            ImageView img_icon;
            public ViewHolder(View itemView) {
                super(itemView);
                lbl_id = itemView.findViewById(R.id.lbl_id);
                lbl_name = itemView.findViewById(R.id.lbl_name);
                img_icon = itemView.findViewById(R.id.img_icon);
            }
        }
    }
}
