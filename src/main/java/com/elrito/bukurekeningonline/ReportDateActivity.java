/*
 * Shows the current account's total income or expense between two dates. The dates are kept as
 * year-month-day text in v_date_from and v_date_to, start at the first and last day of the current
 * month, and are shown in readable form through Helper.transformDateToPrefix. onResume reads those
 * texts, asks JournalRepo.getTotalDateBetween for the total and prints it with the stored currency
 * and number format. dateFromClicked and dateToClicked open a DatePicker for one of the two views.
 * onActivityResult refreshes both labels and the total.
 */
package com.elrito.bukurekeningonline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Calendar;

public class ReportDateActivity extends AppCompatActivity { 
	SharedPreferences preferences;
	DecimalFormat myFormat;
	AppCompatActivity activity;
	JournalRepo journalRepo;
	/**
	 * The v_date_ views hold the raw dates that the query reads. The lbl_date_ views only show
	 * them.
	 */
	TextView lbl_name, lbl_amount, lbl_date_from, lbl_date_to, v_date_to, v_date_from, lbl_total;
	TabHost tab_host;
	String currency;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_date);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setElevation(0);

		lbl_name = findViewById(R.id.lbl_name);
		v_date_to = findViewById(R.id.v_date_to);
		v_date_from = findViewById(R.id.v_date_from);
		lbl_date_from = findViewById(R.id.lbl_date_from);
		lbl_date_to = findViewById(R.id.lbl_date_to);
		lbl_amount = findViewById(R.id.lbl_amount);
		lbl_total = findViewById(R.id.lbl_total);
		tab_host = findViewById(R.id.tab_host);

		preferences = getSharedPreferences(getResources().getString(R.string.pref_name), MODE_PRIVATE);
		// The number pattern comes from preferences, with format_default as fallback.
		myFormat = new DecimalFormat(preferences.getString(getResources().getString(R.string.pref_format), getResources().getString(R.string.format_default)));

		activity = this;

		journalRepo = new JournalRepo(activity);

		Calendar c = Calendar.getInstance();

		currency = preferences.getString(getResources().getString(R.string.pref_currency), getResources().getString(R.string.default_currency));

		// Calendar.MONTH starts at 0, hence the +1. The end date uses getActualMaximum, so a
		// 30-day month ends on day 30.
		v_date_from.setText(c.get(Calendar.YEAR) +"-"+Helper.settle2PadLeft(String.valueOf(c.get(Calendar.MONTH)+1))+"-01");
		v_date_to.setText(c.get(Calendar.YEAR) +"-"+Helper.settle2PadLeft(String.valueOf(c.get(Calendar.MONTH)+1))+"-"+Helper.settle2PadLeft(String.valueOf(c.getActualMaximum(Calendar.DAY_OF_MONTH))));

		// These labels are derived from the raw texts and must be rebuilt whenever those change,
		// as onActivityResult does.
		lbl_date_from.setText(Helper.transformDateToPrefix(v_date_from.getText().toString()));
		lbl_date_to.setText(Helper.transformDateToPrefix(v_date_to.getText().toString()));

		tab_host.setup();

		TabSpec tab1 = tab_host.newTabSpec(getResources().getString(R.string.income));
		tab1.setContent(R.id.layout_in);
		tab1.setIndicator(getResources().getString(R.string.income));
		tab_host.addTab(tab1);

		TabSpec tab2 = tab_host.newTabSpec(getResources().getString(R.string.expense));
		tab2.setContent(R.id.layout_out);
		tab2.setIndicator(getResources().getString(R.string.expense));
		tab_host.addTab(tab2);

		// Set before the listener is attached, so this initial tab does not change lbl_total or
		// reload.
		tab_host.setCurrentTab(1);
		for(int i = 0; i < tab_host.getTabWidget().getChildCount(); i++){
			final TextView tv = (TextView) tab_host.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(getResources().getColor(R.color.black));
		}

		final TextView tv = (TextView) tab_host.getCurrentTabView().findViewById(android.R.id.title);
		tv.setTextColor(getResources().getColor(R.color.black));

		tab_host.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String s) {
				// Tab 0 is income and tab 1 is expense. The caption is switched before onResume
				// loads the matching total.
				if(tab_host.getCurrentTab() == 0) {
					lbl_total.setText(getResources().getString(R.string.total_income));
				} else {
					lbl_total.setText(getResources().getString(R.string.total_expense));
				}

				onResume();
			}
		});

		// Shows the stored account name, or the default_value resource when none is stored.
		lbl_name.setText(preferences.getString(getResources().getString(R.string.pref_account_name), getResources().getString(R.string.default_value)));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			Helper.closeSoftKeyboard(this);
			finish();
			
			return true;
		} else if (id == R.id.action_date) {
			// Opens DateActivity without any extras.
			Intent intent = new Intent(activity, DateActivity.class);
			startActivity(intent);
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() { 
		super.onResume();

		int in_out = 0;

		// Expense tab (index 1) gives in_out 0, income tab gives 1.
		if(tab_host.getCurrentTab() == 1) {
			in_out = 0;
		} else {
			in_out = 1;
		}

		// Account id falls back to 0 when unset. The repository result is wrapped in a BigDecimal
		// before DecimalFormat formats it.
		BigDecimal total = new BigDecimal(journalRepo.getTotalDateBetween(preferences.getInt(getResources().getString(R.string.pref_account_id), 0), v_date_from.getText().toString(), v_date_to.getText().toString(), in_out));
		lbl_amount.setText(currency+" "+myFormat.format(total));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any request and result code, then reloads the total for the current raw dates.
		lbl_date_from.setText(Helper.transformDateToPrefix(v_date_from.getText().toString()));
		lbl_date_to.setText(Helper.transformDateToPrefix(v_date_to.getText().toString()));

		onResume();
	}

	public void dateFromClicked(View v) {
		DialogFragment datePicker = new DatePicker();

		Bundle bundle = new Bundle();
		// The target view's id travels under the key "id". Both pickers are shown with the same
		// fragment tag.
		bundle.putInt("id", v_date_from.getId());

		datePicker.setArguments(bundle);
		datePicker.show(getSupportFragmentManager(), "datePicker");
	}

	public void dateToClicked(View v) {
		DialogFragment datePicker = new DatePicker();

		Bundle bundle = new Bundle();
		bundle.putInt("id", v_date_to.getId());

		datePicker.setArguments(bundle);
		datePicker.show(getSupportFragmentManager(), "datePicker");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
