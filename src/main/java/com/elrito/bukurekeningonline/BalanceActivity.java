/*
 * Shows one account's balance at a chosen date, either computed on the device from JournalRepo or,
 * when the group checkbox is ticked, fetched from the server as amount in minus amount out.
 * onCreate fills the labels, sets v_date to today and wires the checkbox. onResume is the one
 * refresh point: the lifecycle calls it, and so do the checkbox listener and onActivityResult.
 * Every path reads the date from v_date's text, and the account id, number format and currency
 * from the shared preferences. Group mode can be switched on only when Helper.isSubscribed returns
 * true.
 */
package com.elrito.bukurekeningonline;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BalanceActivity extends AppCompatActivity {

    TextView lbl_name,lbl_amount,lbl_balance,lbl_group;
    /**
     * Static, so the field belongs to the class rather than this instance. Its text, built in
     * year-month-day order, is the date key for both JournalRepo and the server request, and
     * lbl_date is derived from it.
     */
    static TextView v_date;
    /**
     * Static like v_date; holds the readable form of the same date, which the local branch of
     * onResume appends to the balance caption.
     */
    static TextView lbl_date;
    CheckBox chk_group;
    SharedPreferences preferences;

    /**
     * Lets the inner FetchTask and the listener use the activity as a Context for the progress
     * dialog, toasts and session handling.
     */
    AppCompatActivity activity;
    /**
     * Built from the pattern saved in preferences, or the default pattern when none is saved;
     * every amount shown on this screen goes through it.
     */
    DecimalFormat myFormat;
    JournalRepo journalRepo;
    /**
     * Display symbol placed before each formatted amount, for both the local and the server
     * balance.
     */
    String currency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_balance);

        // Give the magic of back arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get shared preferences
        preferences = getSharedPreferences(getResources()
                .getString(R.string.pref_name), MODE_PRIVATE);

        // Get widget by id
        lbl_name = findViewById(R.id.lbl_name);
        lbl_amount = findViewById(R.id.lbl_amount);
        lbl_balance= findViewById(R.id.lbl_balance);
        lbl_group = findViewById(R.id.lbl_group);
        v_date = findViewById(R.id.v_date);
        chk_group = findViewById(R.id.chk_group);
        lbl_date = findViewById(R.id.lbl_date);


        // myFormat for decimal format
        myFormat = new DecimalFormat(preferences.getString(
                getResources()
                        .getString(R.string.pref_format),
                getResources()
                        .getString(R.string.format_default)));

        // Init activity
        activity = BalanceActivity.this;

        // Init repository
        journalRepo = new JournalRepo(activity);

        // set default currency
        currency = preferences.getString(getResources()
                .getString(R.string.pref_currency),
                getResources()
                        .getString(R.string.default_currency));

        // Set lbl_name value
        lbl_name.setText(
                preferences.getString(
                        getResources()
                                .getString(R.string.pref_account_name),
                        getResources()
                                .getString(R.string.default_value)));


        // Set Today at v_date textview
        Calendar calendar = Calendar.getInstance();
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        // Calendar.MONTH counts from zero, so March comes back as 2 and the +1 gives "3"; the day
        // of month needs no shift.
        String month = String.valueOf(calendar.get(Calendar.MONTH)+1);
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));

        // v_date must be set before lbl_date, because lbl_date is produced from v_date's text by
        // Helper.transformDateToFull.
        v_date.setText(
                year +
                        "-" +
                        Helper.settle2PadLeft(month) +
                        "-" +
                        Helper.settle2PadLeft(day)
        );

        // Set Text of lbl_date to full date format
        lbl_date.setText(
                Helper.transformDateToFull(
                        getBaseContext(),
                        v_date.getText().toString()
                )
        );

        // Unticking restores the saved account name and ticking shows the all-accounts caption.
        // Both then call onResume directly, so the balance is recomputed in the new mode without
        // waiting for the lifecycle.
        chk_group.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(!isChecked){
                    lbl_name.setText(preferences.getString(getResources()
                            .getString(R.string.pref_account_name),
                            getResources()
                                    .getString(R.string.default_value)));
                    onResume();
                }else{
                    lbl_name.setText(getResources()
                            .getString(R.string.all_account));
                    onResume();
                }
            }
        });

        // Subscribers get a working checkbox and the lbl_group notice is hidden; otherwise the
        // notice is shown and the checkbox is disabled, so the user cannot switch into group mode.
        if(Helper.isSubscribed(getBaseContext(), preferences)){
            chk_group.setEnabled(true);
            lbl_group.setVisibility(View.GONE);
        }else{
            lbl_group.setVisibility(View.VISIBLE);
            chk_group.setEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated, so the action bar carries only the up arrow enabled in onCreate.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Hides any open keyboard before the activity closes.
            CloseSoftKeyboard();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the balance for the current mode. Group mode hands the work to FetchTask, which
     * fills lbl_amount when the reply arrives; local mode computes it at once. lbl_balance is
     * rewritten only in local mode.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Check whether this account is included into group or not
        if(chk_group.isChecked()){
            // Fetch group balance from the server
            new FetchTask().execute();
        }else{
            // The caption joins the balance-at-date text and lbl_date. The amount comes from
            // JournalRepo.getBalanceDate for the saved account id (0 when none is saved) and
            // v_date's date, formatted with myFormat and prefixed with the currency.
            lbl_balance.setText(getResources()
                    .getString(R.string.balance_at_date_) +
                    " " +
                    lbl_date.getText().toString());
            lbl_amount.setText(
                    currency +
                            " "  +
                            myFormat.format(
                                    journalRepo.getBalanceDate(
                                            preferences.getInt(
                                                    getResources()
                                                            .getString(R.string.pref_account_id),
                                                    0),
                                            v_date
                                                    .getText()
                                                    .toString()))
            );
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Hides the soft keyboard through the focused view's window token; when nothing has focus
     * there is no token to use, and it does nothing.
     */
    private void CloseSoftKeyboard()
    {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Runs for any request and result code and does not call super. It rebuilds lbl_date from
     * v_date with Helper.transformDateToPrefix, a different helper from the transformDateToFull
     * used in onCreate, then refreshes the balance.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Set date to string
        lbl_date.setText(
                Helper.transformDateToPrefix(
                        v_date.getText().toString()
                )
        );

        // Refresh balance
        onResume();
    }

    public void dateClicked(View v) {
        // Show a date picker that writes the chosen date into v_date
        DialogFragment datePicker = new DatePicker();
        Bundle args = new Bundle();
        // The picker is told which view to fill through v_date's view id, passed under the key
        // "id".
        args.putInt("id", v_date.getId());
        datePicker.setArguments(args);
        datePicker.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Posts the balance request off the main thread and shows the outcome. The progress dialog
     * cannot be cancelled, so the screen stays blocked from onPreExecute until onPostExecute
     * dismisses it.
     */
    private class FetchTask extends AsyncTask<String,Integer,String> {
        private final ProgressDialog dialog = new ProgressDialog(activity);
        /**
         * Starts empty, so a response without an entity is returned as an empty string rather than
         * null.
         */
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.dialog.setMessage(getResources().getString(R.string.loading));
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // Any exception while building or sending the request ends in the catch, which returns
            // null instead of a body.
            try {
                // Add your data
                HttpClient httpclient = new DefaultHttpClient();

                // Init URL to the balance endpoint
                String URL = getResources().getString(R.string.api_dev)
                        + "/api/accounts/balance";

                // The endpoint is the api_dev base address from resources joined with the balance
                // path.
                HttpPost httpPost = new HttpPost(URL);

                httpPost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                // With no token saved, the header is "Bearer " followed by nothing.
                httpPost.setHeader("Authorization", "Bearer " + preferences.getString(getResources().getString(R.string.pref_token), ""));

                JSONObject jsonObject = new JSONObject();
                // Missing preferences send 0 for account_id and group_id.
                jsonObject.accumulate("account_id", preferences.getInt(getResources().getString(R.string.pref_account_id), 0));
                // The date is sent as v_date's text, the same string the local branch passes to
                // JournalRepo.
                jsonObject.accumulate("date", v_date.getText().toString());
                jsonObject.accumulate("group_id", preferences.getInt(getResources().getString(R.string.pref_group_id), 0));
                // Sends the currency code, not the display symbol used in the amount label.
                jsonObject.accumulate("currency", preferences.getString(getResources().getString(R.string.pref_currency_code), getResources().getString(R.string.default_currency_code)));


                // accumulate on a key not yet present stores the value as put would, so the body
                // is a flat object with the four keys account_id, date, group_id and currency.
                String json = jsonObject.toString();

                StringEntity stringEntity = new StringEntity(json, "UTF-8");
                httpPost.setEntity(stringEntity);

                // execute blocks this background thread until the server answers.
                HttpResponse httpResponse = httpclient.execute(httpPost);
                HttpEntity resEntity = httpResponse.getEntity();

                if (resEntity != null) {
                    result = EntityUtils.toString(resEntity);
                }

                // Get result
                return result;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The dialog is dismissed first, so it closes on every path, including an unparsable
            // result.
            this.dialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(result);

                // The api_code field decides the branch: success, session expired, or any other
                // code, whose api_msg text is shown.
                String code = jsonObject.getString(getResources().getString(R.string.api_code));

                if(code.equals(getResources().getString(R.string.api_result_code_success))) {

                    // A JSON null in either amount counts as zero. Example: amount_in "1500.50"
                    // and amount_out null give 1500.50 - 0 = 1500.50, shown as the currency
                    // symbol, a space and that value in myFormat.
                    BigDecimal amount_in;
                    if(jsonObject.isNull("amount_in")){
                        amount_in = new BigDecimal("0");
                    }else {
                        amount_in = new BigDecimal(jsonObject.getString("amount_in"));
                    }

                    BigDecimal amount_out;
                    if(jsonObject.isNull("amount_out")){
                        amount_out = new BigDecimal("0");
                    }else {
                        amount_out = new BigDecimal(jsonObject.getString("amount_out"));
                    }

                    lbl_amount.setText(currency + " " + myFormat.format(amount_in.subtract(amount_out)));
                }else if(code.equals(getResources().getString(R.string.api_result_code_session_expired))){
                    Toast.makeText(activity, getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();

                    Helper.killSession(activity, preferences);
                }else {
                    Toast.makeText(activity, jsonObject.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any failure while parsing or reading the reply, including a missing field, is
                // shown as a toast with the exception message.
                Toast.makeText(activity, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
