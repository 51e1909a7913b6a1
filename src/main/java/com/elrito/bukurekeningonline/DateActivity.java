/*
 * Screen with two tabs for picking a period: a list of the current and previous twelve months, and
 * a custom from/to range set through DatePickerFragment dialogs. The caller passes a "slug" extra
 * that names which screen's static date_from, date_to and date_text fields to fill. A choice is
 * written straight into those fields and the activity finishes, so the caller has to read them
 * when it resumes. Each month row carries the month's last day as yyyy-MM-dd, and the first day
 * and the label are derived from it. The range labels hold both a display text and a yyyy-MM-dd
 * value, which the picker dialog reads and rewrites.
 */
package com.elrito.bukurekeningonline;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DateActivity extends AppCompatActivity {
    /**
     * Selects the target screen: journal, export, report_line or report_category. Any other value
     * leaves every target unchanged, but a selection still finishes the activity.
     */
    String slug;

    /**
     * The value labels must stay in yyyy-MM-dd form because DatePickerFragment splits them on "-"
     * to seed its dialog. The text labels are only for display.
     */
    TextView lblChooseDateTextFrom, lblChooseDateTextTo, lblChooseDateValueFrom, lblChooseDateValueTo;

    TabHost tabHostChooseDate;
    ListView listChooseMonth;
    SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date);

        // The title is wrapped in a font tag so the action bar renders it in black.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"black\">"+getResources().getString(R.string.choose_date)+"</font>"));
        getSupportActionBar().setElevation(0);

        tabHostChooseDate = findViewById(R.id.tabHostChooseDate);
        listChooseMonth = findViewById(R.id.listChooseMonth);

        lblChooseDateTextFrom = findViewById(R.id.lblChooseDateTextFrom);
        lblChooseDateTextTo = findViewById(R.id.lblChooseDateTextTo);
        lblChooseDateValueFrom = findViewById(R.id.lblChooseDateValueFrom);
        lblChooseDateValueTo = findViewById(R.id.lblChooseDateValueTo);

        prefsEditor = getSharedPreferences(getResources().getString(R.string.pref_name),Context.MODE_PRIVATE).edit();

        tabHostChooseDate.setup();

        TabHost.TabSpec specMonth = tabHostChooseDate.newTabSpec(getResources().getString(R.string.choose_month));
        specMonth.setContent(R.id.layoutChooseMonth);
        specMonth.setIndicator(getResources().getString(R.string.choose_month));
        tabHostChooseDate.addTab(specMonth);

        TabHost.TabSpec specDate = tabHostChooseDate.newTabSpec(getResources().getString(R.string.choose_date));
        specDate.setContent(R.id.layoutChooseDate);
        specDate.setIndicator(getResources().getString(R.string.choose_date));
        tabHostChooseDate.addTab(specDate);

        tabHostChooseDate.setBackgroundColor(getResources().getColor(R.color.white));

        // The activity requires a "slug" extra; if it is started without any extras, getExtras()
        // returns null and this line throws.
        slug = getIntent().getExtras().getString("slug");

        // A month row's data_Id looks like "yyyy-02-28". The first seven characters plus "-01"
        // give the first day, the full string is the last day, and characters 5–7 ("02") give the
        // month passed to settleMonthName, followed by the year.
        listChooseMonth.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView data_Id = view.findViewById(R.id.data_Id);

                if(slug.equals("journal")){
                    JournalFragment.date_from = data_Id.getText().toString().substring(0,7) + "-01";
                    JournalFragment.date_to = data_Id.getText().toString();
                    JournalFragment.date_text = Helper.settleMonthName(data_Id.getText().toString().substring(5,7)) + " " + data_Id.getText().toString().substring(0,4);
                }else if(slug.equals("export")){
                    ExportActivity.date_from = data_Id.getText().toString().substring(0,7) + "-01";
                    ExportActivity.date_to = data_Id.getText().toString();
                    ExportActivity.date_text = Helper.settleMonthName(data_Id.getText().toString().substring(5,7)) + " " + data_Id.getText().toString().substring(0,4);
                }else if(slug.equals("report_line")){
                    ReportLineActivity.date_from = data_Id.getText().toString().substring(0,7) + "-01";
                    ReportLineActivity.date_to = data_Id.getText().toString();
                    ReportLineActivity.date_text = Helper.settleMonthName(data_Id.getText().toString().substring(5,7)) + " " + data_Id.getText().toString().substring(0,4);
                }else if(slug.equals("report_category")){
                    ReportCategoryActivity.date_from = data_Id.getText().toString().substring(0,7) + "-01";
                    ReportCategoryActivity.date_to = data_Id.getText().toString();
                    ReportCategoryActivity.date_text = Helper.settleMonthName(data_Id.getText().toString().substring(5,7)) + " " + data_Id.getText().toString().substring(0,4);
                }

                // Returns to the caller, which picks up the period from the static fields it just
                // received.
                finish();
            }
        });

        // Defaults the custom range to the whole current month. The end day comes from
        // getActualMaximum, so in February it is 28 or 29 depending on the year. Calendar months
        // are zero-based, hence the +1.
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int end = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        lblChooseDateValueFrom.setText(year + "-" + Helper.settle2PadLeft(String.valueOf(month)) + "-01");
        lblChooseDateValueTo.setText(year + "-" + Helper.settle2PadLeft(String.valueOf(month)) + "-" + Helper.settle2PadLeft(String.valueOf(end)));
        lblChooseDateTextFrom.setText("01" + " " + Helper.settleMonthName(String.valueOf(month)) + " " + year);
        lblChooseDateTextTo.setText(Helper.settle2PadLeft(String.valueOf(end)) + " " + Helper.settleMonthName(String.valueOf(month)) + " " + year);

        // The month list tab opens first.
        tabHostChooseDate.setCurrentTab(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Closing leaves the target's static fields untouched, so the previously chosen period
        // stays in effect.
        if (id == R.id.action_choose_close){
            CloseSoftKeyboard();
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_choose, menu);

        final MenuItem menuItem = menu.findItem(R.id.action_choose_close);
        // The close item uses a custom action view, whose clicks do not reach
        // onOptionsItemSelected by themselves. This listener forwards them through
        // performIdentifierAction.
        menuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.performIdentifierAction(menuItem.getItemId(), 0);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume(){
        super.onResume();

        // The list is rebuilt on every resume, so after a month boundary it starts from the new
        // current month.
        ArrayList<HashMap<String, String>> monthList = getMonthList();
        SimpleAdapter simpleAdapter = new SimpleAdapter(getBaseContext(), monthList, R.layout.view_data_entry,
                new String[]{"data_Id", "data_name"},
                new int[]{R.id.data_Id, R.id.data_name});
        listChooseMonth.setAdapter(simpleAdapter);

        // Posting defers the call until the list has been laid out with its adapter. The last row
        // it selects is the oldest month, twelve months back.
        listChooseMonth.post(new Runnable() {
            @Override
            public void run() {
                listChooseMonth.setSelection(listChooseMonth.getCount() - 1);
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    private void CloseSoftKeyboard(){
        View v = getCurrentFocus();
        if (v != null){
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Walks back from the current month one month per step for 13 steps, newest first. Each row's
     * data_Id is that month's last day as yyyy-MM-dd, and data_name is the full month name
     * followed by the year.
     */
    public ArrayList<HashMap<String, String>> getMonthList(){
        ArrayList<HashMap<String, String>> monthList = new ArrayList<HashMap<String, String>>();

        Calendar calendar = Calendar.getInstance();
        for(int a = 0; a < 13; a++){
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            // Read after each calendar.add, so each month gets its own length; for example, a
            // leap-year February yields 29.
            int end = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            HashMap<String, String> item = new HashMap<String, String>();
            item.put( "data_Id", year + "-" + Helper.settle2PadLeft(String.valueOf(month)) + "-" + Helper.settle2PadLeft(String.valueOf(end)));
            item.put( "data_name", Helper.settleMonthNameFull(getBaseContext(), String.valueOf(month)) + " " + year);

            monthList.add(item);

            // Going back from January rolls the year back as well. If the current day does not
            // exist in the shorter month, Calendar clamps it to that month's last day.
            calendar.add(Calendar.MONTH, -1);
        }

        return monthList;
    }

    /**
     * Copies the two value labels as they stand; nothing here compares from and to. Journal and
     * report_line get a short label: two characters of the from text and six of the to text.
     * Export and report_category get both full texts. The initial from text starts with a padded
     * "01", but after a pick DatePickerFragment writes the day unpadded, so the two characters may
     * be a single digit and a space.
     */
    public void btnSelectDateClicked(View view){
        if(slug.equals("journal")){
            JournalFragment.date_from = lblChooseDateValueFrom.getText().toString();
            JournalFragment.date_to = lblChooseDateValueTo.getText().toString();
            JournalFragment.date_text = lblChooseDateTextFrom.getText().toString().substring(0,2) + " - " + lblChooseDateTextTo.getText().toString().substring(0,6);
        }else if(slug.equals("export")){
            ExportActivity.date_from = lblChooseDateValueFrom.getText().toString();
            ExportActivity.date_to = lblChooseDateValueTo.getText().toString();
            ExportActivity.date_text = lblChooseDateTextFrom.getText().toString() + " - " + lblChooseDateTextTo.getText().toString();
        }else if(slug.equals("report_line")){
            ReportLineActivity.date_from = lblChooseDateValueFrom.getText().toString();
            ReportLineActivity.date_to = lblChooseDateValueTo.getText().toString();
            ReportLineActivity.date_text = lblChooseDateTextFrom.getText().toString().substring(0,2) + " - " + lblChooseDateTextTo.getText().toString().substring(0,6);
        }else if(slug.equals("report_category")){
            ReportCategoryActivity.date_from = lblChooseDateValueFrom.getText().toString();
            ReportCategoryActivity.date_to = lblChooseDateValueTo.getText().toString();
            ReportCategoryActivity.date_text = lblChooseDateTextFrom.getText().toString() + " - " + lblChooseDateTextTo.getText().toString();
        }

        finish();
    }

    /**
     * Passes the ids of both "from" labels. The dialog seeds itself from the value label and
     * writes both labels back. No target fragment is set, so the dialog stops once the labels are
     * updated.
     */
    public void layoutChooseDateFromClicked(View view){
        DialogFragment newFragment = new DatePickerFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("layouttext", R.id.lblChooseDateTextFrom);
        arguments.putInt("layoutval", R.id.lblChooseDateValueFrom);
        newFragment.setArguments(arguments);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Same as the "from" handler, but for the end of the range.
     */
    public void layoutChooseDateToClicked(View view){
        DialogFragment newFragment = new DatePickerFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("layouttext", R.id.lblChooseDateTextTo);
        arguments.putInt("layoutval", R.id.lblChooseDateValueTo);
        newFragment.setArguments(arguments);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }
}
