/*
 * Shows the reports screen for the account stored in SharedPreferences: a grid of report entries
 * that each open a separate report activity, PDF and Excel export buttons gated by a subscription
 * check, and income, expense, margin and balance totals. onCreateView wires the views, builds the
 * grid from the reports string array, sets the click handlers and fills the balance label once.
 * onResume recomputes the income, expense and margin labels from JournalRepo for the current
 * period slug. Selecting a segmented tab changes that slug and calls onResume directly, so the
 * totals refresh without a lifecycle change.
 */
package com.elrito.bukurekeningonline;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.marozzi.segmentedtab.SegmentedGroup;
import com.marozzi.segmentedtab.SegmentedTab;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ReportFragment extends Fragment{

    Boolean is_subscribe = null;
    TextView lbl_balance, lbl_margin, lbl_margin_, lbl_total_income, lbl_total_expense, lbl_this_income, lbl_this_expense;
    Calendar calendar;
    FragmentActivity activity;
    GridView grid_view;
    /**
     * slug starts as "monthly" to match selected_tab, which onCreateView sets to the this_month
     * label; onResume passes slug to JournalRepo.getTotal to pick the period.
     */
    String date_from, date_to, currency, slug = "monthly", selected_tab = null;
    DecimalFormat myFormat;
    ConnectivityManager connectivityManager;
    SharedPreferences preferences;
    SharedPreferences.Editor prefEditor;
    JournalRepo journalRepo;
    BigDecimal dec_balance;
    SegmentedGroup segmented_group;
    LinearLayout layout_pdf, layout_excel;
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_report, container, false);

        grid_view = rootView.findViewById(R.id.grid_view);
        lbl_total_income = rootView.findViewById(R.id.lbl_total_income);
        lbl_total_expense = rootView.findViewById(R.id.lbl_total_expense);
        lbl_balance = rootView.findViewById(R.id.lbl_balance);
        lbl_margin = rootView.findViewById(R.id.lbl_margin);
        layout_pdf = rootView.findViewById(R.id.layout_pdf);
        layout_excel = rootView.findViewById(R.id.layout_excel);
        lbl_margin_ = rootView.findViewById(R.id.lbl_margin_);
        lbl_this_income = rootView.findViewById(R.id.lbl_this_income);
        lbl_this_expense = rootView.findViewById(R.id.lbl_this_expense);
        segmented_group = rootView.findViewById(R.id.segmented_group);

        activity = getActivity();
        preferences = getActivity().getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        prefEditor = preferences.edit();
        calendar = Calendar.getInstance();
        date_from = Helper.getFormattedDate(calendar);

        myFormat = new DecimalFormat(preferences.getString(getResources().getString(R.string.pref_format), getResources().getString(R.string.format_default)));
        currency = preferences.getString(getResources().getString(R.string.pref_currency), getResources().getString(R.string.default_currency));
        selected_tab = getResources().getString(R.string.this_month);

        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        journalRepo = new JournalRepo(activity);
        dec_balance = new BigDecimal("0");

        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12. The range runs from day 01 to
        // the current month's last day, taken from getActualMaximum; for a 30-day month date_to
        // ends in 30.
        date_from = calendar.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf(calendar.get(Calendar.MONTH) + 1)) + "-01";
        date_to = calendar.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf(calendar.get(Calendar.MONTH) + 1)) + "-" + Helper.settle2PadLeft(String.valueOf(calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));

        ArrayList<HashMap<String, String>> ReportList = new ArrayList<>();

        // Each report name becomes one grid entry. Its drawable id is stored as a String because
        // the adapter's maps hold only Strings; getView parses it back with Integer.parseInt.
        for (int i = 0; i < getResources().getStringArray(R.array.reports).length; i++) {
            int resID = Helper.getDrawableByString(getContext(), getResources().getStringArray(R.array.reports)[i]);

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("name", getResources().getStringArray(R.array.reports)[i]);
            map.put("icon", Integer.toString(resID));
            ReportList.add(map);
        }

        // The empty from and to arrays mean SimpleAdapter binds nothing itself. The overridden
        // getView fills the name and icon from ReportList and reuses convertView when one is
        // given.
        SimpleAdapter reportAdapter = new SimpleAdapter(getActivity(), ReportList, R.layout.entry_report, new String[]{}, new int[]{}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = layoutInflater.inflate(R.layout.entry_report, null);
                }
                ImageView img_icon = view.findViewById(R.id.img_icon);
                TextView lbl_name = view.findViewById(R.id.lbl_name);
                lbl_name.setText(ReportList.get(position).get("name"));
                img_icon.setImageDrawable(getResources().getDrawable(Integer.parseInt(ReportList.get(position).get("icon"))));
                return view;
            }

        };

        // The subscription is checked on every click, not once, so a renewed subscription works
        // without recreating the fragment. The "slug" extra tells ExportActivity which format to
        // produce.
        layout_pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Helper.isSubscribed(getContext(), preferences)){
                    Intent moveIntent = new Intent(activity, ExportActivity.class);
                    moveIntent.putExtra("slug", "pdf");
                    startActivity(moveIntent);
                } else{
                    // Without a subscription, a dialog offers SubscriptionActivity; the negative
                    // button only cancels the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getResources().getString(R.string.subscription_expired));
                    builder.setMessage(getResources().getString(R.string.subscription_expired_desc));
                    builder.setPositiveButton(getResources().getString(R.string.extend_subscription), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(getActivity(), SubscriptionActivity.class));
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            }
        });

        // Mirrors the PDF handler; only the "excel" slug differs.
        layout_excel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Helper.isSubscribed(getContext(), preferences)){
                    Intent moveIntent = new Intent(activity, ExportActivity.class);
                    moveIntent.putExtra("slug", "excel");
                    startActivity(moveIntent);
                } else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getResources().getString(R.string.subscription_expired));
                    builder.setMessage(getResources().getString(R.string.subscription_expired_desc));
                    builder.setPositiveButton(getResources().getString(R.string.extend_subscription), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(getActivity(), SubscriptionActivity.class));
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            }
        });

        grid_view.setAdapter(reportAdapter);
        grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry is identified by its visible label, compared with string resources. A
                // reports array entry that matches none of these strings opens nothing when
                // tapped.
                String names = ((TextView) view.findViewById(R.id.lbl_name)).getText().toString();

                if (names.equals(getResources().getString(R.string.per_category))) {
                    startActivity(new Intent(getActivity(), ReportCategoryActivity.class));
                } else if (names.equals(getResources().getString(R.string.line_graphic))) {
                    startActivity(new Intent(getActivity(), ReportLineActivity.class));
                } else if (names.equals(getResources().getString(R.string.monthly_report))) {
                    startActivity(new Intent(getActivity(), ReportBarActivity.class));
                } else if (names.equals(getResources().getString(R.string.report_balance))) {
                    startActivity(new Intent(getActivity(), BalanceActivity.class));
                }else if (names.equals(getResources().getString(R.string.total_in_out))) {
                    startActivity(new Intent(getActivity(), ReportDateActivity.class));
                }
            }
        });

        segmented_group.setOnSegmentedGroupListener(new SegmentedGroup.OnSegmentedGroupListener() {
            @Override
            public void onSegmentedTabSelected(SegmentedTab tab, int tabIndex) {
                selected_tab = tab.getText().toString();
                if (selected_tab.equals(getResources().getString(R.string.this_month))) {
                    slug = "monthly";
                } else if (selected_tab.equals(getResources().getString(R.string.this_week))) {
                    slug = "weekly";
                } else {
                    slug = "daily";
                }
                // Calling onResume here reruns the totals query with the new slug.
                onResume();
            }
        });

        // The balance is computed only here, not in onResume, so it is not recalculated when the
        // fragment resumes. A missing account id preference falls back to 0.
        lbl_balance.setText(currency + " " + myFormat.format(journalRepo.getBalance(preferences.getInt(getResources().getString(R.string.pref_account_id), 0))));

        // Needed so the fragment's onCreateOptionsMenu is called; it inflates menu_hidden into the
        // host's menu.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_hidden, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every menu selection to other handlers.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The format may have been changed in the settings meanwhile.
        myFormat = new DecimalFormat(preferences.getString(getResources().getString(R.string.pref_format), getResources().getString(R.string.format_default)));
        // last argument: 1 = income, 0 = expense
        BigDecimal total_income = journalRepo.getTotal(preferences.getInt(getResources().getString(R.string.pref_account_id), 0), slug, calendar, 1);
        // Uses the same account id, slug and calendar as the income total, so both figures cover
        // the same period.
        BigDecimal total_expense = journalRepo.getTotal(preferences.getInt(getResources().getString(R.string.pref_account_id), 0), slug, calendar, 0);

        lbl_total_income.setText(currency + " " + myFormat.format(total_income));
        lbl_total_expense.setText(currency + " " + myFormat.format(total_expense));
        // Margin is income minus expense; for income 500 and expense 200 it shows 300, and a
        // larger expense gives a negative margin.
        lbl_margin.setText(currency + " " + myFormat.format(total_income.subtract(total_expense)));
    }

}
