/*
 * Records a transfer from the current account, whose name and id are read from preferences, to a
 * destination account the user picks. onCreate resets the date to today, the amount to zero and
 * the destination to 0, meaning none. The date picker, the account chooser and the calculator open
 * from click handlers. The date, amount, views and destination id are static, so they can be set
 * without a reference to this instance. saveClicked checks the amount and destination, then
 * PostTask posts JSON to the accounts/mutate endpoint; on success it clears the sync_journal
 * preference and finishes, and on failure it reports the result.
 */
package com.elrito.bukurekeningonline;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

public class MutateActivity extends AppCompatActivity {

    /**
     * These fields are static, so they outlive this instance. onCreate resets account_id_to, so a
     * new visit starts without a destination.
     */
    static String date_value = "";
    static EditText txt_amount;
    static TextView lbl_date,lbl_account_to;
    /**
     * Holds the amount as a BigDecimal; zero means nothing has been entered, and saveClicked
     * refuses to send it.
     */
    static BigDecimal val_decimal;
    AppCompatActivity activity;
    PostTask postTask;
    TextView lbl_account_from,lbl_amount;
    EditText txt_name,txt_remark;
    String currency;
    SharedPreferences preferences;
    SharedPreferences.Editor prefEditor;
    /**
     * Zero means no destination has been chosen; saveClicked blocks sending while it is zero.
     */
    static int account_id_to;
    DecimalFormat myFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mutate);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        preferences = getSharedPreferences(getResources().getString(R.string.pref_name),Context.MODE_PRIVATE);
        prefEditor = preferences.edit();
        lbl_date=findViewById(R.id.lbl_date);
        txt_name=findViewById(R.id.txt_name);
        lbl_account_from=findViewById(R.id.lbl_account_from);
        lbl_account_to=findViewById(R.id.lbl_account_to);
        lbl_amount=findViewById(R.id.lbl_amount);
        txt_amount=findViewById(R.id.txt_amount);
        txt_remark=findViewById(R.id.txt_remark);
        // The number pattern comes from the pref_format preference, or from format_default when
        // none is stored, and is used to display the amount.
        myFormat = new DecimalFormat(preferences.getString(getResources().getString(R.string.pref_format),getResources().getString(R.string.format_default)));
        activity=this;
        Calendar c = Calendar.getInstance();
        // Builds the date as year-month-day. Calendar.MONTH counts from zero, so March reads as 2
        // and becomes 3 before Helper.settle2PadLeft.
        date_value = c.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf(c.get(Calendar.MONTH) + 1)) + "-" + Helper.settle2PadLeft(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
        lbl_account_from.setText(preferences.getString(getResources().getString(R.string.pref_account_name),getResources().getString(R.string.default_value)));
        currency=preferences.getString(getResources().getString(R.string.pref_currency),getResources().getString(R.string.default_currency));
        // The amount restarts at zero on every create, and the field shows the currency followed
        // by zero formatted with myFormat.
        val_decimal = new BigDecimal("0");
        txt_amount.setText(currency + " " + myFormat.format(val_decimal));
        account_id_to = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu.
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The soft keyboard is closed before any menu action runs, including leaving the screen
        // with the up arrow.
        Helper.closeSoftKeyboard(this);
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The up arrow, enabled in onCreate, arrives as android.R.id.home and simply
                // finishes the activity.
                this.finish();
                return true;
            }
            case R.id.action_add_help: {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_menu_help)
                        .setTitle(R.string.str_help)
                        .setMessage(R.string.add_menu_my_rek_hint_text)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground turns the stored date_value into a full date label with
        // Helper.transformDateToFull.
        lbl_date.setText(Helper.transformDateToFull(getBaseContext(), date_value));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void layout_date_clicked(View v) {
        // The picker receives mode 2 and the current date_value as arguments.
        CloudDatePickerFragment newFragment = new CloudDatePickerFragment();
        Bundle b = new Bundle();
        b.putInt("mode", 2);
        b.putString("str_date", date_value);
        newFragment.setArguments(b);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    public void saveClicked(View v) {
        // compareTo ignores scale, so 0.00 counts as zero here, whereas BigDecimal.equals would
        // report 0.00 and 0 as different.
        if (val_decimal.compareTo(new BigDecimal("0")) == 0) {
            Toast.makeText(this, getResources().getString(R.string.please_insert_amount_value), Toast.LENGTH_LONG).show();
            return;
        }
        // The amount is checked before the destination, so each press shows at most one toast.
        if (account_id_to == 0) {
            Toast.makeText(this, getResources().getString(R.string.please_insert_account_destination), Toast.LENGTH_LONG).show();
            return;
        }
        else{
            // A new PostTask is built on every press, because an AsyncTask instance can be
            // executed only once.
            postTask = new PostTask();
            postTask.execute();
        }
    }

    public void layout_account_clicked(View v) {
        Intent intent = new Intent(activity, AccountChooseActivity.class);
        // is_mutate is true here, whereas MainActivity's account row opens the same chooser with
        // false.
        intent.putExtra("is_mutate",true);
        startActivity(intent);
    }

    public void calculateClicked(View v) {
        Intent intent = new Intent(getBaseContext(), CalculatorActivity.class);
        // The calculator is told which screen it serves through the slug extra, set to mutate.
        intent.putExtra("slug","mutate");
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sends the transfer. doInBackground returns the response body, an empty string when the
     * response has no entity, or null when anything throws, keeping what was thrown in error.
     */
    private class PostTask extends AsyncTask<String, Integer, String> {
        /**
         * The progress dialog is built with the activity when the task is created, shown in
         * onPreExecute and dismissed in onPostExecute.
         */
        private final ProgressDialog dialog = new ProgressDialog(activity);
        String result="";
        Exception error;

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpClient client = new DefaultHttpClient();
                // The endpoint path is appended to the api_dev base address from resources.
                String URL = getResources().getString(R.string.api_dev) + "/api/accounts/mutate";
                HttpPost post = new HttpPost(URL);
                post.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                // The bearer token comes from preferences; with none stored, the header carries
                // only "Bearer ".
                post.setHeader("Authorization","Bearer " + preferences.getString(getResources().getString(R.string.pref_token),""));
                JSONObject root = new JSONObject();
                // Each key is added only once, so accumulate stores plain values rather than
                // arrays. A missing account id or user id is sent as 0.
                root.accumulate("account_id_from", preferences.getInt(getResources().getString(R.string.pref_account_id),0));
                root.accumulate("account_id_to", account_id_to);
                // The amount is sent as BigDecimal.toString text, not as a JSON number, so its
                // digits are not passed through a double.
                root.accumulate("amount", val_decimal.toString());
                root.accumulate("user_id", preferences.getInt(getResources().getString(R.string.pref_user_id),0));
                root.accumulate("remark", txt_remark.getText().toString());
                root.accumulate("date", date_value);
                String bodyString = root.toString();
                // The body is encoded as UTF-8, so remark text outside ASCII is sent intact.
                HttpEntity httpEntity = new StringEntity(bodyString, "UTF-8");
                post.setEntity(httpEntity);
                HttpResponse response=client.execute(post);
                HttpEntity resEntity=response.getEntity();
                // With no response entity, result keeps its initial empty string, which then fails
                // to parse in onPostExecute.
                if(resEntity!=null) {
                    result= EntityUtils.toString(resEntity);
                }
                return result;
            } catch (Exception ex) {
                ex.printStackTrace();
                error = ex;
            }
            // A null or non-JSON result makes the JSONObject constructor throw in onPostExecute;
            // the catch there shows the failed request's message, or else the parse error's.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(getResources().getString(R.string.loading));
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // The dialog is dismissed before parsing, so it closes whether the response succeeds,
            // fails or cannot be read.
            dialog.dismiss();
            try {
                JSONObject resultJSON=new JSONObject(result);
                String code = resultJSON.getString(getResources().getString(R.string.api_code));
                // The code is read as a string and compared with resource strings: success first,
                // then session expiry, and otherwise the server's own message is shown.
                if (code.equals(getResources().getString(R.string.api_result_code_success))) {
                    // commit writes the removal synchronously before finish closes the screen.
                    prefEditor.remove(getResources().getString(R.string.pref_sync_journal));
                    prefEditor.commit();
                    finish();
                }
                else{
                    if(code.equals(getResources().getString(R.string.api_result_code_session_expired))){
                        Toast.makeText(activity,getResources().getString(R.string.your_session_is_expired),Toast.LENGTH_SHORT).show();
                        // On session expiry, a short toast is shown and Helper.killSession is
                        // handed the activity and the preferences.
                        Helper.killSession(activity, preferences);
                    } else {
                        Toast.makeText(activity,resultJSON.getString(getResources().getString(R.string.api_msg)),Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null" rather than passing
                // null to makeText.
                Toast.makeText(activity,String.valueOf((result == null ? error : e).getMessage()),Toast.LENGTH_SHORT).show();
            }
        }
    }
}
