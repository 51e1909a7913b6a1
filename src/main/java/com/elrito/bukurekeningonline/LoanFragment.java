/*
 * Shows the current account's loans and receivables in two tabs, each backed by a list read from
 * the local loan table through LoanRepo. It keeps that table in step with the server by posting to
 * the loan sync endpoint and writing each returned loan back through LoanRepo.save. onCreateView
 * wires the views, tabs, floating button and pull-to-refresh. onResume reloads the list and starts
 * a background sync unless one already succeeded under today's marker. The search box, tab changes
 * and sync completion all end in refreshList, so the list is always rebuilt from the database
 * rather than patched in place.
 */
package com.elrito.bukurekeningonline;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
 * Implements the search listener itself, so the SearchView built in onCreateOptionsMenu reports
 * queries straight to onQueryTextSubmit and onQueryTextChange.
 */
public class LoanFragment extends Fragment implements SearchView.OnQueryTextListener{

    View v;
    TabHost tab_host;
    FloatingActionButton fab_add;
    FragmentActivity activity;
    SharedPreferences preferences;
    SharedPreferences.Editor prefEditor;
    LinearLayoutManager manager;
    RecyclerView recycler;
    RecyclerAdapter recyclerAdapter;
    LinearLayout layout_empty;
    SearchView search_view;
    LoanRepo loanRepo;
    ArrayList<HashMap<String, String>> arrList;
    SwipeRefreshLayout refresh;
    /**
     * Replaced by a new instance before every run, because an AsyncTask object can only be
     * executed once.
     */
    SyncTask syncTask;
    String date_current = null;
    /**
     * Holds the value stored under pref_sync_loan after a successful sync; onResume compares
     * against it to decide whether an automatic sync is still due.
     */
    String date_hour = null;
    ConnectivityManager connectivityManager;
    /**
     * Sent as the "journals" field of every sync request.
     */
    JSONArray jsonJournals;
    Calendar c;
    /**
     * Only a fallback; onCreateView overwrites it from preferences before any row is bound.
     */
    String currency = "Rp";
    DecimalFormat myFormat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        v = inflater.inflate(R.layout.fragment_loan, container, false);
        tab_host = v.findViewById(R.id.tab_host);
        fab_add = v.findViewById(R.id.fab_add);
        layout_empty = v.findViewById(R.id.layout_empty);
        recycler = v.findViewById(R.id.recycler);
        refresh = v.findViewById(R.id.refresh);

        activity = getActivity();
        // All settings read here (format, currency, account id, token, sort, sync markers) come
        // from this one private preferences file, and the editor below writes back into it.
        preferences = getActivity().getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        prefEditor = preferences.edit();
        // Builds the number pattern used for every amount label from the user's stored format, or
        // the default format string when none is saved.
        myFormat = new DecimalFormat(preferences.getString(getResources().getString(R.string.pref_format), getResources().getString(R.string.format_default)));

        manager = new LinearLayoutManager(activity);
        recycler.setLayoutManager(manager);
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        loanRepo = new LoanRepo(getActivity());
        syncTask = new SyncTask();

        currency = preferences.getString(getResources().getString(R.string.pref_currency), getResources().getString(R.string.default_currency));
        c = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so one is added; for March it yields 2, becoming "3"
        // before Helper.settle2PadLeft.
        date_current = c.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf(c.get(Calendar.MONTH) + 1)) + "-" + Helper.settle2PadLeft(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
        // Same date as date_current plus a fixed hour part, computed once per view creation, so
        // the sync marker it produces stays the same for the rest of that day.
        date_hour = c.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf(c.get(Calendar.MONTH) + 1)) + "-" + Helper.settle2PadLeft(String.valueOf(c.get(Calendar.DAY_OF_MONTH))) + " " + Helper.settle2PadLeft(String.valueOf(11));

        // TAB INITIATE
        tab_host.setup();

        // Tab 0 lists loans and tab 1 lists receivables; the index-to-type mapping in the FAB
        // handler and refreshList depends on this order.
        TabHost.TabSpec tab1 = tab_host.newTabSpec(getResources().getString(R.string.loan));
        tab1.setContent(R.id.layout_1);
        tab1.setIndicator(getResources().getString(R.string.loan));
        tab_host.addTab(tab1);

        TabHost.TabSpec tab2 = tab_host.newTabSpec(getResources().getString(R.string.receivable));
        tab2.setContent(R.id.layout_2);
        tab2.setIndicator(getResources().getString(R.string.receivable));
        tab_host.addTab(tab2);

        // Sets every tab title to black, then the current tab's title again below.
        for(int i = 0; i < tab_host.getTabWidget().getChildCount(); i++)
        {
            TextView tv = (TextView) tab_host.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(R.color.black));
        }

        TextView tv = (TextView) tab_host.getCurrentTabView().findViewById(android.R.id.title);
        tv.setTextColor(getResources().getColor(R.color.black));

        // EVENT LISTENER
        fab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), LoanAddActivity.class);
                // Passes type 1 from the first tab and type 2 from the second, so LoanAddActivity
                // creates the kind of entry being viewed.
                if(tab_host.getCurrentTab() == 0){
                    intent.putExtra("type", 1);
                }
                else{
                    intent.putExtra("type", 2);
                }
                startActivity(intent);
            }
        });

        tab_host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Reuses onResume so switching tabs reloads the list for the new type and may also
                // trigger the daily sync.
                onResume();
            }
        });

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always syncs, without the connectivity and marker checks that
                // onResume applies.
                syncTask = new SyncTask();
                syncTask.execute();
            }
        });

        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The format may have been changed in the settings meanwhile.
        myFormat = new DecimalFormat(preferences.getString(getResources().getString(R.string.pref_format), getResources().getString(R.string.format_default)));
        refreshList();
        // Syncs only when a network is connected and the stored marker differs from date_hour; an
        // empty default means a first run always syncs when online.
        if(Helper.isConnected(connectivityManager) && (!preferences.getString(getResources().getString(R.string.pref_sync_loan), "").equals(date_hour))) {
            syncTask = new SyncTask();
            syncTask.execute();
        }
    }

    /**
     * Rebuilds the whole adapter from the database, filtering by current tab, account and any
     * search text, and toggles the empty-state layout.
     */
    private void refreshList(){
        // Stays null until the options menu has created the SearchView, so the first load has no
        // name filter.
        String search_value = null;
        if(search_view != null){
            search_value = search_view.getQuery().toString();
        }
        int type = 1;
        if (tab_host.getCurrentTab() == 1){
            type = 2;
        }
        // Account id falls back to 0 and the sort direction to the default sort value when not
        // stored; LoanRepo appends the sort text directly after ORDER BY loan.id.
        arrList = loanRepo.list(preferences.getInt(getResources().getString(R.string.pref_account_id), 0), type, search_value, preferences.getString(getResources().getString(R.string.pref_sort), getResources().getString(R.string.default_sort_value)));
        recyclerAdapter  = new RecyclerAdapter(activity, arrList);
        recycler.setAdapter(recyclerAdapter);
        // The empty layout shows when the query returns no rows, including when a search matches
        // nothing.
        if(arrList.size() == 0){
            layout_empty.setVisibility(View.VISIBLE);
        }
        else{
            layout_empty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the search item in code, with the SearchView as its action view instead of an
        // inflated menu resource.
        MenuItem menuItem = menu.add("Search");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        search_view = new SearchView(getActivity());
        search_view.setQueryHint(getResources().getString(R.string.search));

        // Tint the search text and buttons black
        EditText txtSearch = ((EditText) search_view.findViewById(androidx.appcompat.R.id.search_src_text));
        txtSearch.setTextColor(Color.BLACK);

        ImageView closeButton = search_view.findViewById(R.id.search_close_btn);
        closeButton.setColorFilter(Color.BLACK);

        ImageView searchButton = search_view.findViewById(R.id.search_button);
        searchButton.setColorFilter(Color.BLACK);

        // Starts collapsed to the search icon, so the query is empty until the user opens it.
        search_view.setIconified(true);

        search_view.setOnQueryTextListener(this);

        menuItem.setActionView(search_view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // Returns false for every item, leaving selection handling to the activity or other
        // fragments.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Reads the query from the SearchView inside refreshList, so the submitted string argument
        // itself is not needed.
        refreshList();
        Helper.closeSoftKeyboard(activity);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Reloads only when the box is cleared, so typing does not query on every key; returning
        // false keeps the SearchView's default behaviour.
        if (newText.equals("")) {
            refreshList();
        }
        return false;
    }

    /**
     * Runs the server sync off the main thread and then applies the returned loans on the main
     * thread in onPostExecute.
     */
    private class SyncTask extends AsyncTask<String, Integer, String> {
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the pull-to-refresh spinner for automatic syncs too; the finally block in
            // onPostExecute hides it.
            refresh.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                HttpClient client = new DefaultHttpClient();
                String url = getResources().getString(R.string.api_dev) + "/api/loan/sync";
                HttpPost httpPost = new HttpPost(url);
                httpPost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                // Authenticates with the stored token sent as a Bearer header; an empty token is
                // still sent when none is saved.
                httpPost.setHeader("Authorization", "Bearer " + preferences.getString(getResources().getString(R.string.pref_token), ""));
                JSONObject postData = new JSONObject();
                postData.accumulate("account_id", preferences.getInt(getResources().getString(R.string.pref_account_id), 0));
                // Sends the last "u" value saved from a previous sync, or no value on a first
                // sync, so the server can return only loans changed since then.
                postData.accumulate("up_date", preferences.getString(getResources().getString(R.string.pref_sync_loan_up), null));
                postData.accumulate("journals", jsonJournals);

                String json = postData.toString();
                StringEntity stringEntity = new StringEntity(json, "UTF-8");
                httpPost.setEntity(stringEntity);
                HttpResponse response = client.execute(httpPost);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    // An empty response body leaves result as "", which then fails JSON parsing in
                    // onPostExecute and is shown as an exception message.
                    result = EntityUtils.toString(entity);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // On any error a null result is returned, and onPostExecute shows the error toast.
                return null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // Returning here still runs the finally block, so the spinner stops even on a
                // network error.
                if(result == null) {
                    Toast.makeText(activity, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject json = new JSONObject(result);
                // The response's status field is read by a key from resources and compared with
                // the success and session-expired codes; any other code shows the server message.
                String code = json.getString(getResources().getString(R.string.api_code));
                if(code.equals(getResources().getString(R.string.api_result_code_success))){
                    // The "data" field is read as a string and parsed again as an array, so it
                    // works whether the server sends the array itself or its JSON text.
                    JSONArray jsonArray = new JSONArray(json.getString("data"));
                    for(int i = 0; i < jsonArray.length(); i++){
                        Loan loan = new Loan();
                        loan.id = jsonArray.getJSONObject(i).getInt("i");
                        // The account id comes from local preferences rather than the response, so
                        // each returned loan is stored under the currently selected account.
                        loan.account_id = preferences.getInt(getResources().getString(R.string.pref_account_id), 0);
                        loan.type = jsonArray.getJSONObject(i).getInt("t");
                        // Amounts arrive as strings and become BigDecimal directly, avoiding
                        // double rounding before LoanRepo.save stores them.
                        loan.amount = new BigDecimal(jsonArray.getJSONObject(i).getString("a"));
                        loan.paid_amount = new BigDecimal(jsonArray.getJSONObject(i).getString("pa"));
                        loan.journaled = jsonArray.getJSONObject(i).getInt("j");
                        loan.due_date = jsonArray.getJSONObject(i).getString("dt");
                        // Name, phone and remark may be JSON null; isNull maps that to a Java null
                        // instead of the text "null" that getString would give.
                        if(jsonArray.getJSONObject(i).isNull("n")) {
                            loan.name = null;
                        }
                        else{
                            loan.name = jsonArray.getJSONObject(i).getString("n");
                        }
                        if(jsonArray.getJSONObject(i).isNull("ph")) {
                            loan.phone_no = null;
                        }
                        else{
                            loan.phone_no = jsonArray.getJSONObject(i).getString("ph");
                        }
                        if(jsonArray.getJSONObject(i).isNull("r")) {
                            loan.remark = null;
                        }
                        else{
                            loan.remark = jsonArray.getJSONObject(i).getString("r");
                        }
                        loan.photod = jsonArray.getJSONObject(i).getInt("p");
                        loan.deleted = jsonArray.getJSONObject(i).getInt("d");
                        loanRepo.save(loan);

                        // This value becomes up_date in the next request, so each committed save
                        // moves the starting point of the following sync forward.
                        prefEditor.putString(getResources().getString(R.string.pref_sync_loan_up), jsonArray.getJSONObject(i).getString("u"));
                        prefEditor.commit();
                    }
                    // Written only after every returned loan is saved, so the automatic sync in
                    // onResume is skipped for the rest of the day once this succeeds.
                    prefEditor.putString(getResources().getString(R.string.pref_sync_loan), date_hour);
                    prefEditor.commit();
                    Snackbar.make(recycler, getResources().getString(R.string.synchronization_done), Snackbar.LENGTH_SHORT).show();
                    // Reloads from the database so newly saved or soft-deleted loans appear
                    // immediately.
                    refreshList();
                }
                else if(code.equals(getResources().getString(R.string.api_result_code_session_expired))){
                    Toast.makeText(getActivity(), json.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_LONG).show();
                    // Shows the server's message before Helper.killSession clears the session
                    // using the same preferences.
                    Helper.killSession(getActivity(), preferences);
                }
                else{
                    Toast.makeText(activity, json.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            } finally {
                // Runs on every exit path: success, error codes, a null result or a parse
                // exception.
                refresh.setRefreshing(false);
            }
        }
    }

    //CONSTRUCT RECYCLERVIEW
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

        LayoutInflater inflater;
        ArrayList<HashMap<String, String>> arrayList;

        /**
         * Keeps the list it was built with; refreshList replaces the whole adapter instead of
         * changing this list.
         */
        public RecyclerAdapter(Context context, ArrayList<HashMap<String, String>> arrayList) {
            this.inflater = LayoutInflater.from(context);
            this.arrayList = arrayList;
        }

        @NonNull
        @Override
        public RecyclerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.entry_loan, parent, false);
            RecyclerAdapter.ViewHolder holder = new RecyclerAdapter.ViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerAdapter.ViewHolder holder, int position) {
            try{
                // The raw id in lbl_id is what the click handler below reads back to open the
                // loan.
                holder.lbl_id.setText(arrayList.get(position).get("id"));
                // Shows the id with an "LN-" prefix, e.g. id 42 appears as "LN-42".
                holder.lbl_loan.setText("LN-" + arrayList.get(position).get("id"));
                holder.lbl_name.setText(arrayList.get(position).get("name"));
                // The journaled marker is hidden, not removed, for "0", so row heights stay the
                // same.
                if (arrayList.get(position).get("journaled").equals("0")){
                    holder.journaled.setVisibility(View.INVISIBLE);
                }
                else {
                    holder.journaled.setVisibility(View.VISIBLE);
                }

                // These strings come from LoanRepo.list, which supplies "0" when paid_amount is
                // null, so the constructor always gets a number string.
                BigDecimal amount = new BigDecimal(arrList.get(position).get("amount"));
                BigDecimal paid_amount = new BigDecimal(arrList.get(position).get("paid_amount"));

                holder.lbl_amount.setText(currency + " " + myFormat.format(amount));
                holder.lbl_amount_paid.setText(currency + " " + myFormat.format(paid_amount));

                // A loan counts as overdue once the current time is after its due date parsed with
                // format_date; a null due date is never overdue.
                Boolean overdue = false;
                if(arrList.get(position).get("due_date") != null) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.format_date));
                    Date last_datetime = dateFormat.parse(arrList.get(position).get("due_date"));
                    Date current_datetime = new Date();
                    if(current_datetime.after(last_datetime)){
                        overdue = true;
                    }
                }

                // Fully or over-paid loans show the done icon, e.g. amount 500000 with paid 500000
                // gives compareTo 0; otherwise the icon shows alert when overdue, else the default
                // loan icon.
                if(paid_amount.compareTo(amount) == 1 || paid_amount.compareTo(amount) == 0){
                    holder.img_loan.setImageDrawable(getResources().getDrawable(R.drawable.ic_done));
                }
                else{
                    if(overdue == true) {
                        holder.img_loan.setImageDrawable(getResources().getDrawable(R.drawable.ic_alert));
                    }
                    else{
                        holder.img_loan.setImageDrawable(getResources().getDrawable(R.drawable.ic_utang));
                    }
                }

                // The listener reads the id from the clicked row's own label rather than capturing
                // position, so it opens whichever loan that view currently shows.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView lbl_id = view.findViewById(R.id.lbl_id);
                Intent intent = new Intent(getActivity(), LoanShowActivity.class);
                intent.putExtra("id", Integer.parseInt(lbl_id.getText().toString()));
                startActivity(intent);
            }
        });
            } catch (ParseException e) {
                // A due date that does not match format_date stops binding here, leaving the icon
                // and click listener from the previous binding of this view.
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            // Counts the adapter's own list, the one passed to the constructor.
            return arrayList.size();
        }

        /**
         * Looks up each row view once when the holder is created, so onBindViewHolder only sets
         * values.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView  lbl_id, lbl_loan, lbl_name, journaled, lbl_amount, lbl_amount_paid;
            ImageView img_loan;

            public ViewHolder(View view) {
                super(view);
                lbl_id = view.findViewById(R.id.lbl_id);
                journaled = view.findViewById(R.id.journaled);
                lbl_loan = view.findViewById(R.id.lbl_loan);
                lbl_name = view.findViewById(R.id.lbl_name);
                img_loan = view.findViewById(R.id.img_loan);
                lbl_amount = view.findViewById(R.id.lbl_amount);
                lbl_amount_paid = view.findViewById(R.id.lbl_amount_paid);
            }
        }
    }
}
