/*
 * Shows a bar chart of journal values for the stored account, a chosen year, a chosen category and
 * the income or expense tab. onCreate sets up the chart, a spinner of five years and two tabs that
 * share one content layout. Tab changes and later spinner picks both call onResume, which asks
 * JournalRepo.listBarValue for the bar entries and sets a new data set on the chart. The category
 * filter is kept in the static fields category_id and lbl_category. A tab change resets it to 0
 * and the "all" label. linearJournalCategoryClicked opens CategoryChooseActivity to pick another
 * category.
 */
package com.elrito.bukurekeningonline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReportBarActivity extends AppCompatActivity {
	AppCompatActivity activity;

	/**
	 * Static, so this view and category_id outlive any one instance; onCreate reassigns both each
	 * time the activity is created.
	 */
	static TextView lbl_category;

	static List<String> listYearText;

	static int category_id;

	BarChart mChart;

	TabHost tabHostChart;

	Spinner spinnerChartBarYear;

	SharedPreferences preferences;
	JournalRepo journalRepo;

	/**
	 * The first onItemSelected call only sets this flag, so a selection made while the spinner
	 * starts up does not load the chart a second time; each later pick reloads it through
	 * onResume.
	 */
	boolean isResumedSpinner = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_bar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setElevation(0);

		activity = this;

		mChart = findViewById(R.id.barChart);
		tabHostChart = findViewById(R.id.tabHostChart4);
		spinnerChartBarYear = findViewById(R.id.spinnerChartBarYear);
		lbl_category = findViewById(R.id.lbl_category);
		category_id = 0;

		preferences = getSharedPreferences(getResources().getString(R.string.pref_name), MODE_PRIVATE);
		journalRepo = new JournalRepo(activity);

		// Index 0 is the current year, which the spinner shows first, so the first load uses the
		// current year.
		listYearText = getYearsList(Calendar.getInstance().get(Calendar.YEAR));

		// The chart is display only: no right axis, no description text, no touch handling, no
		// legend, and x labels drawn below the bars.
		mChart.getAxisRight().setEnabled(false);
		mChart.getDescription().setText("");
		mChart.setTouchEnabled(false);

		mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		mChart.getLegend().setEnabled(false);

		ArrayAdapter<String> dataAdapterYear = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, listYearText);
		dataAdapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerChartBarYear.setAdapter(dataAdapterYear);

		tabHostChart.setup();

		// Both tabs use layoutPivChart1, so switching tabs changes only the data onResume loads.
		// Index 0 is income and index 1 is expense.
		TabSpec spec1 = tabHostChart.newTabSpec(getResources().getString(R.string.income));
		spec1.setContent(R.id.layoutPivChart1);
		spec1.setIndicator(getResources().getString(R.string.income));
		tabHostChart.addTab(spec1);

		TabSpec spec2 = tabHostChart.newTabSpec(getResources().getString(R.string.expense));
		spec2.setContent(R.id.layoutPivChart1);
		spec2.setIndicator(getResources().getString(R.string.expense));
		tabHostChart.addTab(spec2);

		// This runs before the change listener is attached, so starting on the expense tab does
		// not reset the category or trigger a load.
		tabHostChart.setCurrentTab(1);
		tabHostChart.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String s) {
				// Any chosen category belongs to one side, so it is dropped back to "all" (id 0)
				// before the other side is loaded.
				lbl_category.setText(getResources().getString(R.string.all));
				category_id = 0;
				onResume();
			}
		});

		// Sets every tab title to black. The current tab's title is set again below.
		for(int i = 0; i < tabHostChart.getTabWidget().getChildCount(); i++){
			final TextView tv = (TextView) tabHostChart.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(getResources().getColor(R.color.black));
		}

		final TextView tv = (TextView) tabHostChart.getCurrentTabView().findViewById(android.R.id.title);
		tv.setTextColor(getResources().getColor(R.color.black));

		spinnerChartBarYear.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if(isResumedSpinner) {
					onResume();
				} else {
					isResumedSpinner = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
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

	public void linearJournalCategoryClicked(View v) {
		Intent intent = new Intent(this, CategoryChooseActivity.class);

		// in_out tells the chooser which side to list: 0 while the expense tab (index 1) is shown,
		// 1 on the income tab.
		if(tabHostChart.getCurrentTab() == 1) {
			intent.putExtra("in_out", 0);
		} else {
			intent.putExtra("in_out", 1);
		}

		intent.putExtra("mode", 3);

		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();

		int in_out = 0;

		// Same mapping as in linearJournalCategoryClicked: expense tab gives 0, income tab gives
		// 1.
		if(tabHostChart.getCurrentTab() == 1) {
			in_out = 0;
		} else {
			in_out = 1;
		}

		// The account id falls back to 0 when the preference is unset. The year is the spinner's
		// current text, for example the first item gives the current year.
		ArrayList<BarEntry> barEntryList = journalRepo.listBarValue(preferences.getInt(getResources().getString(R.string.pref_account_id), 0), listYearText.get(spinnerChartBarYear.getSelectedItemPosition()), category_id, in_out);
		// Clears the old data so the chart is built again from barEntryList.
		mChart.setData(null);

		try {
			if(mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {
				BarDataSet set = (BarDataSet) mChart.getData().getDataSetByIndex(0);
				set.setValues(barEntryList);
				mChart.getData().notifyDataChanged();
				mChart.notifyDataSetChanged();
			} else {
				// Colours come from R.array.colors. A bar width of 0.90 x-units leaves a gap of
				// 0.10 between neighbouring bars.
				BarDataSet set = new BarDataSet(barEntryList, "");
				set.setColors(getResources().getIntArray(R.array.colors));

				ArrayList<IBarDataSet> iBarDataSetList = new ArrayList<IBarDataSet>();
				iBarDataSetList.add(set);

				BarData data = new BarData(iBarDataSetList);
				data.setValueTextSize(10f);
				data.setBarWidth(0.90f);

				mChart.setData(data);
			}
		} catch (Exception e) {
			Toast.makeText(activity, "Error!!", Toast.LENGTH_SHORT).show();
		} finally {
			mChart.invalidate();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Counts down from value five times. For a year Y it returns Y, Y-1, Y-2, Y-3 and Y-4 as
	 * strings, newest first.
	 */
	public List<String> getYearsList(int value) {
		List<String> listYeartext = new ArrayList<>();
		int limit = 5;

		for(int i = 0; i < limit; i++) {
			listYeartext.add(String.valueOf(value));
			value--;
		}

		return listYeartext;
	}
}
