/*
 * Draws a line chart of one account's income or expense entries for a category and date range,
 * with two tabs choosing the direction. onCreate builds both tabs over the same content view,
 * resets the static category and the range to the current month, and styles the chart once.
 * onResume then loads the points from JournalRepo.listLineValue and redraws. Because the range,
 * label and category are static, any code in the package can change them between onCreate and
 * onResume, and the next redraw uses the new values.
 */
package com.elrito.bukurekeningonline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Calendar;

public class ReportLineActivity extends AppCompatActivity{

    SharedPreferences preferences;
    AppCompatActivity activity;
    /**
     * Replaced in onCreate with the "all" string resource before it is shown.
     */
    String category_text = "Semua";
    /**
     * These are static, so they outlive this instance. onCreate resets them to all categories and
     * the current month.
     */
    static int category_id;
    static String date_from, date_to, date_text;
    static TextView lbl_category;
    Calendar c;
    TextView lbl_date;
    TabHost tabHostChart;
    JournalRepo journalRepo;
    LineChart chart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_line);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);

        tabHostChart = findViewById(R.id.tabHostChart);
        chart = findViewById(R.id.chart);
        lbl_category = findViewById(R.id.lbl_category);
        lbl_date = findViewById(R.id.lbl_date);

        activity = this;
        preferences = getSharedPreferences(getResources().getString(R.string.pref_name), MODE_PRIVATE);
        journalRepo = new JournalRepo(this);
        category_text = getResources().getString(R.string.all);
        // 0 goes with the "all" label; it is passed to listLineValue as the category filter.
        category_id = 0;
        lbl_category.setText(category_text);

        tabHostChart.setup();
        TabHost.TabSpec tab = tabHostChart.newTabSpec(getResources().getString(R.string.income));
        tab.setContent(R.id.layoutPivChart3);
        tab.setIndicator(getResources().getString(R.string.income));
        tabHostChart.addTab(tab);

        TabHost.TabSpec tab3 = tabHostChart.newTabSpec(getResources().getString(R.string.expense));
        tab3.setContent(R.id.layoutPivChart3);
        tab3.setIndicator(getResources().getString(R.string.expense));
        tabHostChart.addTab(tab3);
        // Opens on the expense tab. The change listener is attached afterwards, so this initial
        // switch does not trigger it.
        tabHostChart.setCurrentTab(1);
        // Every tab title, including the current one, is set to black.
        for (int i = 0; i < tabHostChart.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) tabHostChart.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(R.color.black));
        }
        TextView tv = (TextView) tabHostChart.getCurrentTabView().findViewById(android.R.id.title);
        tv.setTextColor(getResources().getColor(R.color.black));
        tabHostChart.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                // The chooser opened by categoryClicked receives the current direction. Switching
                // tabs therefore resets the category to all before redrawing through onResume.
                lbl_category.setText(getResources().getString(R.string.all));
                category_id = 0;
                onResume();
            }
        });

        c = Calendar.getInstance();
        // Same month range as the reports screen: day 01 to getActualMaximum of the current month.
        // date_text is the month name plus the year for the date label.
        date_from = c.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf(c.get(Calendar.MONTH) + 1)) + "-01";
        date_to = c.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf(c.get(Calendar.MONTH) + 1)) + "-" + Helper.settle2PadLeft(String.valueOf(c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        date_text = Helper.settleMonthName(String.valueOf(c.get(Calendar.MONTH) + 1)) + " " + c.get(Calendar.YEAR);

        // Only styles the chart. Data is loaded in onResume, which runs after onCreate.
        initiate_chart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, but returning true still shows the options menu. The home (up)
        // action is still delivered to onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_date) {
            startActivity(new Intent(activity, DateActivity.class));
            return true;
        }else if (id == android.R.id.home) {
            // Closes the soft keyboard before finishing so it does not stay open over the previous
            // screen.
            Helper.closeSoftKeyboard(activity);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned result only triggers a redraw with the current static values; the request
        // code, result code and data are ignored.
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();

        lbl_date.setText(date_text);

        // tab 1 is expense (0), tab 0 is income (1)
        int in_out = tabHostChart.getCurrentTab() == 1 ? 0 : 1;
        // A missing account id preference falls back to 0.
        ArrayList<Entry> values = journalRepo.listLineValue(preferences.getInt(getResources().getString(R.string.pref_account_id), 0), category_id, date_from, date_to, in_out);
        LineDataSet set = new LineDataSet(values, "");
        set.setLineWidth(3f);
        set.setValueTextSize(9f);
        set.setDrawCircles(false);
        set.setDrawValues(false);

        // Red is the default for expense; the income tab (index 0) switches the line to green.
        set.setColor(getResources().getColor(R.color.red));
        if(tabHostChart.getCurrentTab() == 0){
            set.setColor(getResources().getColor(R.color.green));
        }

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set);

        LineData data = new LineData(dataSets);
        chart.setData(data);
        chart.invalidate();
        // The Y animation runs after the new data is set and the chart invalidated, so every
        // redraw animates.
        chart.animateY(getResources().getInteger(R.integer.chart_animate_duration));
    }

    private void initiate_chart() {
        // The right axis, legend and touch handling are turned off, the X axis is moved to the
        // bottom, and the description text is empty.
        chart.getAxisRight().setEnabled(false);
        chart.getXAxis().setEnabled(true);

        chart.getAxisRight().setEnabled(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getLegend().setEnabled(false);
        chart.setTouchEnabled(false);
        chart.getDescription().setText("");

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The View parameter matches the signature Android needs for a layout onClick handler. The
     * in_out extra uses the same tab-to-direction mapping as onResume.
     */
    public void categoryClicked(View v) {
        Intent category_chooser_intent = new Intent(this, CategoryChooseActivity.class);
        int in_out = tabHostChart.getCurrentTab() == 1 ? 0 : 1;

        category_chooser_intent.putExtra("in_out", in_out);
        category_chooser_intent.putExtra("mode", 2);

        startActivity(category_chooser_intent);
    }

    /**
     * The "report_line" slug is passed to DateActivity with the request.
     */
    public void dateClicked(View v) {
        Intent dateIntent = new Intent(activity, DateActivity.class);
        dateIntent.putExtra("slug", "report_line");
        startActivity(dateIntent);
    }

}
