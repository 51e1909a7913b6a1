/*
 * Lists the summed amount for each category over a date range, split into income and expense tabs,
 * with a search box that filters category names. onCreate sets up the list and tabs and sets the
 * range to the current calendar month, kept in the static fields date_from, date_to and date_text.
 * onResume reads those fields each time, asks CategoryRepo.listCategorySum for rows and puts a new
 * RecyclerAdapter on the list. Tab changes, a search submit, clearing the search and any activity
 * result all reload through onResume. dateClicked opens DateActivity tagged "report_category".
 */
package com.elrito.bukurekeningonline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ReportCategoryActivity extends AppCompatActivity implements SearchView.OnQueryTextListener { 
    SharedPreferences preferences;
    CategoryRepo categoryRepo;
    RecyclerAdapter recyclerAdapter;
    RecyclerView recycler;
    SearchView search_view;
    LinearLayoutManager manager;
    DecimalFormat myFormat;
    ArrayList<HashMap<String, String>> arrList;
    Calendar c;
    AppCompatActivity activity;
    TextView lbl_date;
    TabHost tab_host;
    String currency;
    LineChart chart;
    /**
     * Range bounds in year-month-day form plus the label text. They are static, so onCreate
     * overwrites them with the current month each time the activity is created.
     */
    static String date_text, date_from, date_to;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_category);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);

        tab_host = findViewById(R.id.tab_host);
        lbl_date = findViewById(R.id.lbl_date);
        chart = findViewById(R.id.chart);
        recycler = findViewById(R.id.recycler);

        activity = this;

        preferences = getSharedPreferences(getResources().getString(R.string.pref_name), MODE_PRIVATE);
        // The number pattern comes from preferences, with the format_default resource as fallback.
        // It is reused for every row amount.
        myFormat = new DecimalFormat(preferences.getString(getResources().getString(R.string.pref_format), getResources().getString(R.string.format_default)));

        manager = new LinearLayoutManager(activity);
        recycler.setLayoutManager(manager);

        categoryRepo = new CategoryRepo(activity);

        currency = preferences.getString(getResources().getString(R.string.pref_currency), getResources().getString(R.string.default_currency));

        tab_host.setup();

        // Index 0 is income and index 1 is expense, matching the in_out values chosen in onResume.
        TabSpec tab1 = tab_host.newTabSpec(getResources().getString(R.string.income));
        tab1.setContent(R.id.layoutCategoryInManagementChart);
        tab1.setIndicator(getResources().getString(R.string.income));
        tab_host.addTab(tab1);

        TabSpec tab2 = tab_host.newTabSpec(getResources().getString(R.string.expense));
        tab2.setContent(R.id.layoutCategoryOutManagementChart);
        tab2.setIndicator(getResources().getString(R.string.expense));
        tab_host.addTab(tab2);

        // Set before the change listener is attached, so starting on the expense tab does not
        // trigger an extra load.
        tab_host.setCurrentTab(1);
        for(int i = 0; i < tab_host.getTabWidget().getChildCount(); i++){
            final TextView tv = (TextView) tab_host.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(R.color.black));
        }
        final TextView tv = (TextView) tab_host.getCurrentTabView().findViewById(android.R.id.title);
        tv.setTextColor(getResources().getColor(R.color.black));

        c = Calendar.getInstance();
        // Calendar.MONTH starts at 0, hence the +1. date_from is day 01 of the month. date_to uses
        // getActualMaximum, so February gives 29 in a leap year and 28 otherwise.
        date_from = c.get(Calendar.YEAR) +"-"+Helper.settle2PadLeft(String.valueOf(c.get(Calendar.MONTH)+1))+"-01";
        date_to = c.get(Calendar.YEAR) +"-"+Helper.settle2PadLeft(String.valueOf(c.get(Calendar.MONTH)+1))+"-"+Helper.settle2PadLeft(String.valueOf(c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        // Label text for the range, shown in lbl_date each time onResume runs.
        date_text = Helper.settleMonthName(String.valueOf(c.get(Calendar.MONTH)+1))+" "+c.get(Calendar.YEAR);

        tab_host.setOnTabChangedListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
            // Reloads the list for the newly shown side, keeping the same range and search text.
            onResume();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Helper.closeSoftKeyboard(activity);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search item is added in code, not from a menu resource. search_view stays null until
        // this runs, which is why onResume checks it for null.
        MenuItem searchItem = menu.add("Search");
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        search_view = new SearchView(activity);
        search_view.setQueryHint(getResources().getString(R.string.search));
        ((EditText) search_view.findViewById(R.id.search_src_text)).setTextColor(Color.WHITE);
        ((ImageView) (search_view.findViewById(R.id.search_close_btn))).setColorFilter(Color.WHITE);
        ((ImageView) (search_view.findViewById(R.id.search_button))).setColorFilter(Color.WHITE);
        // Starts collapsed to an icon, so the query is empty until the user opens it and types.
        search_view.setIconified(true);
        search_view.setOnQueryTextListener(this);

        searchItem.setActionView(search_view);

        return true;
    }

    public void dateClicked(View v) {
        // The "report_category" slug travels with the intent under the key "slug".
        Intent activityDate = new Intent(activity, DateActivity.class);
        activityDate.putExtra("slug", "report_category");
        startActivity(activityDate);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shown on every resume, so a label changed while another screen was open is picked up
        // here.
        lbl_date.setText(date_text);

        int in_out = 0;

        if(tab_host.getCurrentTab() == 1) {
            in_out = 0;
        } else {
            in_out = 1;
        }

        // in_out is 1 on the income tab and 0 on the expense tab. Group and account ids fall back
        // to 0 when the preference is unset. The search text filters the category names once the
        // menu has built the search view.
        arrList = categoryRepo.listCategorySum(preferences.getInt(getResources().getString(R.string.pref_group_id), 0), preferences.getInt(getResources().getString(R.string.pref_account_id), 0), date_from, date_to, in_out, search_view == null ? null : search_view.getQuery().toString());
        // A new adapter over the fresh rows replaces the old one rather than updating it.
        recyclerAdapter = new RecyclerAdapter(activity, arrList);
        recycler.setAdapter(recyclerAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads for any request and result code, so returning from any started activity
        // refreshes the list.
        onResume();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Hides the keyboard, then reloads with the submitted query. Returning true marks the
        // submit as handled.
        Helper.closeSoftKeyboard(activity);
        onResume();

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Clearing the query reloads the full list. Returning false leaves handling to SearchView,
        // so other typing does not reload the list. Only a submit does.
        if (newText.equals(""))
            onResume();
        return false;
    }

    /**
     * Binds each row map's "id", "img", "name" and "sum_amount" values to one list entry.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {
        LayoutInflater inflater;
        ArrayList<HashMap<String, String>> arrayList;

        public RecyclerAdapter(Context context, ArrayList<HashMap<String, String>> arrayList) {
            inflater = LayoutInflater.from(context);
            this.arrayList = arrayList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.entry_category_report, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.lbl_id.setText(arrayList.get(position).get("id"));
            // The icon is looked up by drawable name. It reads the outer arrList, which onResume
            // passes in as this adapter's list, so both index the same rows. getIdentifier returns
            // 0 when no drawable has that name.
            holder.img_category.setImageResource(getResources().getIdentifier(arrList.get(position).get("img"), "drawable", getPackageName()));
            holder.lbl_name.setText(arrayList.get(position).get("name"));
            // sum_amount must be a numeric string. Double.parseDouble throws NumberFormatException
            // on other text and NullPointerException on null.
            holder.lbl_amount.setText(currency+" "+myFormat.format(Double.parseDouble(arrayList.get(position).get("sum_amount"))));
        }

        @Override
        public int getItemCount() {
            // Row count equals the number of maps returned by listCategorySum. An empty list shows
            // no rows.
            return arrayList.size();
        }

        /**
         * Holds the four child views found once per inflated row, so binding does not search the
         * layout again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView lbl_id;
            ImageView img_category;
            TextView lbl_name;
            TextView lbl_amount;

            public ViewHolder(View view) {
                super(view);

                lbl_id = view.findViewById(R.id.lbl_id);
                lbl_name = view.findViewById(R.id.lbl_name);
                img_category = view.findViewById(R.id.img_category);
                lbl_amount = view.findViewById(R.id.lbl_amount);
            }
        }
    }
}
