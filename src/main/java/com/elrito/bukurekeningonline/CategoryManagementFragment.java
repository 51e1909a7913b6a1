/*
 * Shows a group's income or expense categories from the local database in a two-tab list with a
 * search box, and keeps that table in step with the server. Tab changes, search input, resume and
 * a finished sync all lead to refreshList, which asks CategoryRepo for rows and rebuilds the
 * adapter. SyncTask sends the last stored update marker, saves each returned category through
 * CategoryRepo and stores the day of the sync in shared preferences. Because of that stored day,
 * onResume starts an automatic sync only once per day while connected. onPause cancels a running
 * sync so that its result handler does not run.
 */
package com.elrito.bukurekeningonline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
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
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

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

public class CategoryManagementFragment extends Fragment implements SearchView.OnQueryTextListener{

    SharedPreferences preferences;
    SharedPreferences.Editor prefEditor;
    RecyclerView recycler;
    FloatingActionButton fab_add;
    View v;
    SearchView search_view;
    /**
     * Rows last loaded by refreshList. The adapter reads icon names from this field, not from its
     * own list, so the two must stay the same list.
     */
    ArrayList<HashMap<String, String>> arrList;
    CategoryRepo categoryRepo;
    RecyclerAdapter recyclerAdapter;
    FragmentActivity activity;
    LinearLayoutManager manager;
    TabHost tabHostCategory;
    ConnectivityManager connectivityManager;
    SwipeRefreshLayout refresh;
    DecimalFormat myFormat;
    /**
     * The most recently started sync, kept so that onPause can cancel it.
     */
    SyncTask syncTask;
    Calendar c;
    /**
     * Today's date as built in onResume. It is compared with the pref_sync_category preference and
     * written back to it after a successful sync, including one started by pull-to-refresh.
     */
    String date_current;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        v = inflater.inflate(R.layout.fragment_category, container,false);
        recycler = v.findViewById(R.id.recycler);
        fab_add = v.findViewById(R.id.fab_add);
        tabHostCategory = v.findViewById(R.id.tabHostCategory);
        refresh = v.findViewById(R.id.refresh);
        preferences = getActivity().getSharedPreferences(getResources().getString(R.string.pref_name),
                Context.MODE_PRIVATE);
        prefEditor = preferences.edit();
        // A TabHost taken from a layout needs setup() before any addTab call, or adding the tabs
        // fails.
        tabHostCategory.setup();
        activity = getActivity();
        manager = new LinearLayoutManager(activity);
        recycler.setLayoutManager(manager);
        myFormat = new DecimalFormat(preferences.getString(
                getResources().getString(R.string.pref_format),
                getResources().getString(R.string.format_default)));
        categoryRepo = new CategoryRepo(getActivity());
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Income is added first (index 0) and expense second (index 1). refreshList and the add
        // button rely on this order to map index 1 to in_out 0 and index 0 to in_out 1.
        TabHost.TabSpec tabIncome = tabHostCategory.newTabSpec(getResources().getString(R.string.income));
        tabIncome.setContent(R.id.layoutCategoryInManagement);
        tabIncome.setIndicator(getResources().getString(R.string.income));
        tabHostCategory.addTab(tabIncome);

        TabHost.TabSpec tabExpense = tabHostCategory.newTabSpec(getResources().getString(R.string.expense));
        tabExpense.setContent(R.id.layoutCategoryOutManagement);
        tabExpense.setIndicator(getResources().getString(R.string.expense));
        tabHostCategory.addTab(tabExpense);

        // Sets each tab title to black. The current tab's title is set again below.
        for(int i = 0; i < tabHostCategory.getTabWidget().getChildCount(); i++){
            TextView tabTitle = tabHostCategory.getTabWidget().getChildAt(i).
                    findViewById(android.R.id.title);
            tabTitle.setTextColor(getResources().getColor(R.color.black));
        }

        TextView tabTitle = tabHostCategory.getCurrentTabView().findViewById(android.R.id.title);
        tabTitle.setTextColor(getResources().getColor(R.color.black));

        fab_add.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Adding is refused unless mobile data or Wi-Fi is connected.
                if(!Helper.isConnected(connectivityManager)){
                    Toast.makeText(activity,
                            getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                }
                else if(Helper.isSubscribed(getContext(), preferences)){
                    Intent intent = new Intent(getContext(), CategoryAddActivity.class);
                    intent.putExtra("id", 0);
                    // The expense tab (index 1) opens the add screen with in_out 0, and the income
                    // tab with in_out 1, the same mapping refreshList uses.
                    if(tabHostCategory.getCurrentTab() == 1){
                        intent.putExtra("in_out", 0);
                    }
                    else{
                        intent.putExtra("in_out", 1);
                    }
                    intent.putExtra("json", "");
                    startActivity(intent);
                }
                else{
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle(getResources().getString(R.string.subscription_expired));
                    alertDialog.setMessage(getResources().getString(R.string.subscription_expired_desc));
                    alertDialog.setPositiveButton(getResources().getString(R.string.extend_subscription),
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int which){
                                    Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
                                    startActivity(intent);
                                }
                            });
                    alertDialog.setNegativeButton(getResources().getString(R.string.no),
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int which){
                                    dialog.cancel();
                                }
                            });
                    alertDialog.show();
                }
            }
        });

        // The expense tab is selected before the change listener is attached, so this switch does
        // not call refreshList. The first load comes from onResume.
        tabHostCategory.setCurrentTab(1);

        tabHostCategory.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
            @Override
            public void onTabChanged(String tabId){
                refreshList();
            }
        });

        // Pull-to-refresh always starts a sync, whatever day is stored in preferences and without
        // its own connectivity check.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh(){
                syncTask = new SyncTask();
                syncTask.execute();
            }
        });

        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Returning false leaves the item to other handlers. The search item works through its
        // action view, not through this callback.
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        // The search item is built in code rather than from a menu resource, and its SearchView is
        // wired to this fragment's query callbacks.
        MenuItem searchItem = menu.add(getResources().getString(R.string.search__));
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        search_view = new SearchView(getActivity());
        search_view.setQueryHint(getResources().getString(R.string.search));
        // The SearchView's inner text field, close icon and search icon are tinted black one by
        // one.
        EditText txtSearch = ((EditText) search_view.findViewById(R.id.search_src_text));
        txtSearch.setTextColor(Color.BLACK);
        ImageView searchClose = search_view.findViewById(R.id.search_close_btn);
        searchClose.setColorFilter(Color.BLACK);
        ImageView magImage = search_view.findViewById(R.id.search_button);
        magImage.setColorFilter(Color.BLACK);
        search_view.setIconified(true);
        search_view.setOnQueryTextListener(this);
        searchItem.setActionView(search_view);
    }

    @Override
    public void onResume(){
        super.onResume();
        // The list is loaded from the local table first, so the rows show while a sync may still
        // follow.
        refreshList();
        c = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so 1 is added. For example, index 2 becomes month 3
        // before it is padded into the year-month-day string.
        date_current = c.get(Calendar.YEAR) + "-" +
                Helper.settle2PadLeft(String.valueOf(c.get(Calendar.MONTH)+1)) + "-" +
                Helper.settle2PadLeft(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
        // An automatic sync runs only when connected and when the stored sync day differs from
        // today. A successful sync stores today's date, which blocks further automatic runs that
        // day.
        if(Helper.isConnected(connectivityManager) &&
                !preferences.getString(
                        getResources().getString(R.string.pref_sync_category), "")
                        .equals(date_current)){
            syncTask = new SyncTask();
            syncTask.execute();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the spinner is
        // cleared there and no results are saved after the fragment pauses.
        if(syncTask != null && syncTask.getStatus() == AsyncTask.Status.RUNNING){
            syncTask.cancel(true);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s){
        Helper.closeSoftKeyboard(activity);
        refreshList();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s){
        // Clearing the box reloads the full list at once. Typed text filters only on submit.
        // Returning false leaves the default SearchView handling in place.
        if(s.equals("")){
            refreshList();
        }
        return false;
    }

    private void refreshList(){
        // Tab index 1 (expense) maps to in_out 0, and any other tab index maps to in_out 1.
        int inOut = 1;
        if(tabHostCategory.getCurrentTab() == 1){
            inOut = 0;
        }
        // The keyword stays null until the options menu has built the SearchView. CategoryRepo
        // treats null and empty text the same, as no filter.
        String keyword = null;
        if(search_view != null){
            keyword = search_view.getQuery().toString();
        }
        arrList = categoryRepo.list(preferences.getInt(
                getResources().getString(R.string.pref_group_id), 0),inOut, keyword);
        // A new adapter is created on each refresh instead of notifying the old one, so the list
        // always matches arrList.
        recyclerAdapter = new RecyclerAdapter(activity, arrList);
        recycler.setAdapter(recyclerAdapter);
    }

    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder>{

        LayoutInflater inflater;
        ArrayList<HashMap<String, String>> arrayList;

        public RecyclerAdapter(Context context, ArrayList<HashMap<String, String>> arrayList){
            this.inflater = LayoutInflater.from(context);
            this.arrayList = arrayList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            View view = inflater.inflate(R.layout.entry_category, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerAdapter.ViewHolder viewHolder, final int position){
            viewHolder.lbl_id.setText(arrayList.get(position).get("id"));
            viewHolder.lbl_name.setText(arrayList.get(position).get("name"));
            // The icon is looked up by drawable name. getIdentifier returns 0 when no drawable has
            // that name.
            viewHolder.img_icon.setImageResource(getActivity().getResources()
                    .getIdentifier(arrList.get(position).get("img"), "drawable",
                            getActivity().getPackageName()));
            viewHolder.itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    TextView lbl_id = view.findViewById(R.id.lbl_id);
                    Intent intent = new Intent(getActivity(), CategoryShowActivity.class);
                    // The category id is parsed back from the row's id label rather than taken
                    // from the position, and is passed to the detail screen.
                    intent.putExtra("id", Integer.parseInt(lbl_id.getText().toString()));
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount(){
            return arrayList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder{

            TextView lbl_id, lbl_name;
            ImageView img_icon;

            public ViewHolder(View itemView){
                super(itemView);
                lbl_id = itemView.findViewById(R.id.lbl_id);
                lbl_name = itemView.findViewById(R.id.lbl_name);
                img_icon = itemView.findViewById(R.id.img_icon);
            }
        }
    }

    /**
     * Posts a sync request, then applies the returned category changes on the main thread. The
     * swipe spinner is shown while the task runs and is cleared on every way out.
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
        protected String doInBackground(String... param){
            try {
                HttpClient httpClient = new DefaultHttpClient();
                // Every sync goes to one fixed endpoint under the api_dev base address, with the
                // stored token sent as a Bearer header.
                String apiUrl = getResources().getString(R.string.api_dev)
                        + "/api/group/category/sync";
                HttpPost httpPost = new HttpPost(apiUrl);
                httpPost.setHeader("Content-type", getResources().
                        getString(R.string.api_application_json));
                httpPost.setHeader("Authorization",
                        "Bearer " + preferences.getString(
                                getResources().getString(R.string.pref_token), ""));
                JSONObject object = new JSONObject();
                object.accumulate("account_id", preferences.getInt(getResources().
                        getString(R.string.pref_account_id), 0));
                object.accumulate("group_id", preferences.getInt(
                        getResources().getString(R.string.pref_group_id), 0));
                // up_date is the "u" value of the last record saved by an earlier sync. It is null
                // until the first record has been stored.
                object.accumulate("up_date", preferences.getString(
                        getResources().getString(R.string.pref_sync_category_up), null));
                String json = object.toString();
                StringEntity stringEntity = new StringEntity(json, "UTF-8");
                httpPost.setEntity(stringEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                if(httpEntity != null){
                    result = EntityUtils.toString(httpEntity);
                }
                // Returns the response body, or the empty starting value when the response has no
                // entity. Any exception returns null instead.
                return result;
            }
            catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try{
                // A null, empty or non-JSON result throws here and ends in the catch below, which
                // shows the exception message.
                JSONObject resObj = new JSONObject(result);
                String result_code = resObj.getString(getResources().
                        getString(R.string.api_code));

                if(result_code.equals(getResources().
                        getString(R.string.api_result_code_success))){
                    JSONArray dataObj = new JSONArray(resObj.getString("data"));
                    for(int i = 0; i < dataObj.length(); i++){
                        Category category = new Category();
                        // Each record uses single-letter keys: i is the id, o is in_out, g is
                        // is_general, m is the image name, n is the name, r is the remark, d is
                        // the deleted flag and u is the update marker.
                        category.id = dataObj.getJSONObject(i).getInt("i");
                        category.group_id = preferences.getInt(
                                getResources().getString(R.string.pref_group_id), 0);
                        category.in_out = dataObj.getJSONObject(i).getInt("o");
                        category.is_general = dataObj.getJSONObject(i).getInt("g");
                        category.img = dataObj.getJSONObject(i).getString("m");
                        // Names of general categories are passed through
                        // Helper.translateGeneralCategory only when the language preference is
                        // "en". The default value is "id".
                        if(dataObj.getJSONObject(i).getInt("g") == 1 &&
                                preferences.getString(
                                        getResources().getString(R.string.pref_key_language),
                                        "id").equals("en")){
                            category.name = Helper.translateGeneralCategory(
                                    dataObj.getJSONObject(i).getString("n"));
                        }
                        else{
                            category.name = dataObj.getJSONObject(i).getString("n");
                        }
                        // A JSON null remark is stored as a real null rather than as the text
                        // getString would return for it.
                        if(dataObj.getJSONObject(i).isNull("r")){
                            category.remark = null;
                        }
                        else{
                            category.remark = dataObj.getJSONObject(i).getString("r");
                        }
                        // Deletions from the server are stored as the deleted flag, and
                        // CategoryRepo's list queries then hide those rows.
                        category.deleted = dataObj.getJSONObject(i).getInt("d");
                        categoryRepo.save(category);
                        // The marker is saved after every record. If a later record fails to
                        // parse, the next sync resumes after the last record that was stored.
                        prefEditor.putString(
                                getResources().getString(R.string.pref_sync_category_up),
                                dataObj.getJSONObject(i).getString("u"));
                        prefEditor.commit();
                    }
                    // The subscription flag from the response updates both the premium label on
                    // MainActivity and the pref_subscribed preference that the add button checks.
                    Helper.tagPremium(getContext(), resObj.getBoolean("is_subscribe"),
                            MainActivity.lbl_premium);
                    prefEditor.putBoolean(
                            getResources().getString(R.string.pref_subscribed),
                            resObj.getBoolean("is_subscribe"));
                    // Storing today's date here is what stops onResume from syncing again until
                    // the date changes.
                    prefEditor.putString(
                            getResources().getString(R.string.pref_sync_category),
                            date_current);
                    prefEditor.commit();
                    Snackbar.make(recycler,
                            getResources().getString(R.string.synchronization_done),
                            Snackbar.LENGTH_SHORT).show();
                    refreshList();
                }
                else if(result_code.equals(getResources().
                        getString(R.string.api_result_code_session_expired))){
                    Toast.makeText(getActivity(), resObj.getString(getResources().
                            getString(R.string.api_msg)), Toast.LENGTH_LONG).show();
                    // An expired session shows the server message and then ends the session
                    // through Helper.killSession.
                    Helper.killSession(getActivity(), preferences);
                }
                else{
                    Toast.makeText(activity, resObj.getString(
                            getResources().getString(R.string.api_msg)),
                            Toast.LENGTH_SHORT).show();
                }
            }catch(Exception e){
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            finally{
                // Runs on success, on an error code and on an exception alike, so the spinner
                // never stays on after a result arrives.
                refresh.setRefreshing(false);
            }
        }
    }
}
