/*
 * Edits, creates or first sets up ("starter") an account; the is_create and is_starter intent
 * extras pick the mode in onCreate. onCreate fills the form from shared preferences or resource
 * defaults and resets the static icon and amount fields that saving reads. saveClicked requires a
 * name, then starts one of three AsyncTasks. Each task posts the form as JSON with the stored
 * bearer token and branches on the result code in the reply. On success the screen closes; the
 * update and fund tasks also write the account back to preferences, and the fund task then opens
 * MainActivity.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AccountAddActivity extends AppCompatActivity {
    /**
     * Holds this same instance so the inner listeners and tasks can pass it to dialogs, toasts and
     * Helper.killSession.
     */
    AppCompatActivity activity;

    Calendar calendar;
    static EditText txt_amount;
    TextView currency;
    EditText txt_remark, txt_name;
    ImageView img_icon;
    LinearLayout layout_amount;
    MenuItem itemLogout;
    Menu optionsMenu;

    DecimalFormat myFormat;

    AlertDialog.Builder builder;
    CharSequence[] chooses;


    /**
     * isCreate takes precedence: when it is true, isStarter has no effect on the form or on which
     * task saving starts.
     */
    Boolean isCreate = false, isStarter = false;

    /**
     * onCreate sets these to the stored account's icon (edit and starter) or to the resource
     * defaults (create), so an icon picked on an earlier visit does not carry over. onResume draws
     * the icon from icon_name.
     */
    static int icon_id =13;
    static String icon_name ="ic_acc_archive";

    /**
     * Zero on each visit until CalculatorActivity sets it. Every task sends it as "amount" only
     * when it is greater than zero.
     */
    static BigDecimal val_decimal;

    FundTask fundTask;


    SharedPreferences preferences;
    SharedPreferences.Editor prefEditor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_add);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences=getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        prefEditor=preferences.edit();

        currency=findViewById(R.id.currency);
        txt_name=findViewById(R.id.txt_name);
        img_icon=findViewById(R.id.img_icon);
        txt_amount=findViewById(R.id.txt_amount);
        txt_remark=findViewById(R.id.txt_remark);
        layout_amount=findViewById(R.id.layout_amount);

        myFormat = new DecimalFormat( preferences.getString(getResources().getString(R.string.pref_format), getResources().getString(R.string.format_default)));

        activity=this;

        // getExtras() must return a bundle. A missing boolean reads as false, so a launch without
        // either flag opens edit mode.
        isCreate=getIntent().getExtras().getBoolean("is_create");
        isStarter=getIntent().getExtras().getBoolean("is_starter");

        calendar = Calendar.getInstance();
        chooses=getResources().getStringArray(R.array.arr_currency);
        val_decimal = new BigDecimal("0");


        // Edit shows no amount row and keeps the up arrow. Starter shows the amount row and
        // removes the up arrow. Create shows the amount row and starts from defaults instead of
        // stored values.
        if(!isCreate){
            if(isStarter){
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setTitle(getResources().getString(R.string.preparing_account));
                layout_amount.setVisibility(View.VISIBLE);

            }else{
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(getResources().getString(R.string.edit_account));
                layout_amount.setVisibility(View.GONE);
            }

            // The form falls back to resource defaults when the account has not been stored yet.
            txt_name.setText(preferences.getString(getResources().getString(R.string.pref_account_name),getResources().getString(R.string.default_value)));

            // The label reads "code - name - symbol", for example "USD - US Dollar - $". Every
            // task takes its first three characters as the currency code, so the code must stay at
            // the front.
            currency.setText(preferences.getString(getResources().getString(R.string.pref_currency_code),getResources().getString(R.string.default_currency_code))
                    + " - " + Helper.getCurrencyName(getApplicationContext(),
                    preferences.getString(getResources().getString(R.string.pref_currency_code),getResources().getString(R.string.default_currency_code)))
                    + " - " + Helper.getCurrencySymbol(getApplicationContext(),
                    preferences.getString(getResources().getString(R.string.pref_currency_code),getResources().getString(R.string.default_currency_code))));

            txt_remark.setText(preferences.getString(getResources().getString(R.string.pref_account_remark),""));
            // Edit mode starts from the stored account icon until the user picks another one.
            icon_name = preferences.getString(getResources().getString(R.string.pref_account_icon), getResources().getString(R.string.default_account_icon_name));
            // arr_acc_icon and arr_acc_icon_id are read as parallel arrays. A name at index 4 of
            // the first gives entry 4 of the second, so the stored name must appear in
            // arr_acc_icon and both arrays must keep the same order.
            icon_id = getResources().getIntArray(R.array.arr_acc_icon_id)[Arrays.asList(getResources().getStringArray(R.array.arr_acc_icon)).indexOf(icon_name)];
        }else{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.add_account));
            layout_amount.setVisibility(View.VISIBLE);

            // Create mode takes both the icon id and the icon name from resources, which keeps
            // them paired for the request and for the image.
            icon_id=getResources().getInteger(R.integer.default_account_icon_id);
            icon_name = getResources().getString(R.string.default_account_icon_name);
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up leaves without saving anything.
        if (id == android.R.id.home) {
            finish();
            return true;
        }else if(id == R.id.action_log_out){
            // Logging out is routed through Helper.killSession with this activity and its
            // preferences.
            Helper.killSession(activity, preferences);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_logout, menu);
        optionsMenu=menu;

        itemLogout=menu.findItem(R.id.action_log_out);
        // The logout item has its own action view, which would otherwise receive the taps itself.
        // The listener forwards each tap to the item's action, so it reaches onOptionsItemSelected
        // like a normal item.
        itemLogout.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsMenu.performIdentifierAction(itemLogout.getItemId(), Menu.FLAG_PERFORM_NO_CLOSE);
            }
        });

        // Logout is offered only in starter mode, which is also the only mode without an up arrow.
        if(isStarter)
            itemLogout.setVisible(true);
        else
            itemLogout.setVisible(false);

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The drawable is found by name each time the screen comes back to the front. A new
        // icon_name set while another screen was on top shows up without recreating this one.
        img_icon.setImageResource(getResources().getIdentifier(icon_name, "drawable", getPackageName()));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void saveClicked(View view) {
        // The keyboard is closed before any progress dialog or toast appears.
        Helper.closeSoftKeyboard(activity);

        // Only an empty name is rejected; a name made only of spaces is sent.
        if(!txt_name.getText().toString().equals("")) {
            // Same branching as onCreate. Create adds, starter funds, and any other case updates.
            if(!isCreate) {
                if(isStarter) {
                    fundTask = new FundTask();
                    fundTask.execute();
                } else
                    new UpdateTask().execute();

            }else
                new AddTask().execute();

        }else
            Toast.makeText(AccountAddActivity.this, getResources().getString(R.string.error_name_required), Toast.LENGTH_LONG).show();
    }

    public void iconClicked(View view) {
        Intent i = new Intent(this.getApplicationContext(), GridIconsActivity.class);
        // The "account" mode extra tells GridIconsActivity which kind of icon is being picked.
        i.putExtra("mode", "account");
        startActivity(i);
    }

    public void currencyClicked(View view) {
        builder=new AlertDialog.Builder(activity);
        // The chosen entry replaces the whole label. Each entry of arr_currency must therefore
        // begin with a three-letter code, because the tasks cut the first three characters.
        builder.setItems(chooses, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currency.setText(chooses[which].toString());
            }
        });

        builder.show();

    }

    public void calculateClicked(View view) {
        Intent i = new Intent(getBaseContext(), CalculatorActivity.class);
        // The "account" slug tells CalculatorActivity which screen asked for an amount.
        i.putExtra("slug", "account");
        startActivity(i);
    }



    /**
     * Posts the edited account to the update endpoint. On success it copies the saved fields into
     * preferences and closes the screen.
     */
    private class UpdateTask extends AsyncTask<String, Integer, String>
    {
        /**
         * The dialog belongs to this task object. saveClicked builds a new task on every tap,
         * because an AsyncTask can run only once.
         */
        private final ProgressDialog dialog = new ProgressDialog(activity);

        /**
         * Stays "" when the reply has no body. JSONObject cannot parse an empty string, so that
         * case ends in onPostExecute's catch.
         */
        String result="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.setMessage(getResources().getString(R.string.loading));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpClient httpClient=new DefaultHttpClient();
                String url=getResources().getString(R.string.api_dev)+"/api/accounts/update";
                HttpPost httpPost=new HttpPost(url);

                httpPost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                // With no stored token the header is just "Bearer ", which the server is left to
                // reject.
                httpPost.setHeader("Authorization","Bearer "+preferences.getString(getResources().getString(R.string.pref_token),""));

                JSONObject jsonObject = new JSONObject();
                // Identifies the stored account; it falls back to 0 if none was saved.
                jsonObject.accumulate("account_id", preferences.getInt(getResources().getString(R.string.pref_account_id),0));
                jsonObject.accumulate("name", txt_name.getText().toString());
                // Throws if the label has fewer than three characters. That exception is caught
                // below like any network failure.
                jsonObject.accumulate("currency", currency.getText().toString().substring(0,3));

                if(val_decimal.compareTo(new BigDecimal("0"))>0)
                    jsonObject.accumulate("amount",val_decimal.toString());

                if(!txt_remark.getText().toString().equals(""))
                    jsonObject.accumulate("remark", txt_remark.getText().toString());

                // Sends the numeric id, while onPostExecute stores icon_name; onCreate or the
                // picker keep the two matched.
                jsonObject.accumulate("icon_id", icon_id);

                String json=jsonObject.toString();

                StringEntity stringEntity=new StringEntity(json, "UTF-8");
                httpPost.setEntity(stringEntity);

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity httpEntity=response.getEntity();

                if(httpEntity!=null)
                    result= EntityUtils.toString(httpEntity);

            }catch (Exception e){
                e.printStackTrace();
                // Any failure while building, sending or reading the request makes the task
                // deliver null.
                return null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is dismissed before parsing, so it also closes when the reply is bad.
            dialog.dismiss();

            try {
                JSONObject jsonObject=new JSONObject(s);

                String code=jsonObject.getString(getResources().getString(R.string.api_code));

                // Three outcomes: success, expired session, or any other code, whose message is
                // shown.
                if(code.equals(getResources().getString(R.string.api_result_code_success))){
                    // The preferences are reopened by name to get a fresh editor. The values match
                    // what was just sent, so later screens show the edit without another request.
                    SharedPreferences.Editor prefEditor=getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE).edit();

                    prefEditor.putString(getResources().getString(R.string.pref_account_icon),icon_name);
                    prefEditor.putString(getResources().getString(R.string.pref_account_name),txt_name.getText().toString());
                    // Two keys are written: pref_currency gets the symbol looked up from the code,
                    // and pref_currency_code gets the code itself.
                    prefEditor.putString(getResources().getString(R.string.pref_currency),Helper.getCurrencySymbol(getBaseContext(), currency.getText().toString().substring(0,3)));
                    prefEditor.putString(getResources().getString(R.string.pref_currency_code), currency.getText().toString().substring(0,3));

                    // A cleared remark removes the key, so edit mode later falls back to ""
                    // instead of the old text.
                    if(!txt_remark.getText().toString().equals(""))
                        prefEditor.putString(getResources().getString(R.string.pref_account_remark),txt_remark.getText().toString());
                    else
                        prefEditor.remove(getResources().getString(R.string.pref_account_remark));

                    // commit writes synchronously, so the new values are in place before finish
                    // returns control to the earlier screen.
                    prefEditor.commit();

                    finish();
                }else if(code.equals(getResources().getString(R.string.api_result_code_session_expired))){
                    Toast.makeText(activity, getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();
                    // An expired session shows a notice, then ends the session through Helper.
                    Helper.killSession(activity, preferences);
                }else{
                    Toast.makeText(activity, jsonObject.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                // Parse errors and missing keys in the reply end here as a short toast.
                Toast.makeText(activity, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Creates a new account. Unlike the update and fund tasks, it sends no account_id but sends
     * the stored group_id, and on success it only closes without touching preferences.
     */
    private class AddTask extends AsyncTask<String, Integer, String>
    {
        private final ProgressDialog dialog = new ProgressDialog(activity);

        String result="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.setMessage(getResources().getString(R.string.loading));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpClient httpClient=new DefaultHttpClient();
                String url=getResources().getString(R.string.api_dev)+"/api/accounts/add";
                HttpPost httpPost=new HttpPost(url);

                httpPost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                httpPost.setHeader("Authorization","Bearer "+preferences.getString(getResources().getString(R.string.pref_token),""));

                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("icon_id", icon_id);
                jsonObject.accumulate("name", txt_name.getText().toString());
                jsonObject.accumulate("currency", currency.getText().toString().substring(0,3));

                if(!txt_remark.getText().toString().equals(""))
                    jsonObject.accumulate("remark", txt_remark.getText().toString());

                if(val_decimal.compareTo(new BigDecimal("0"))>0)
                    jsonObject.accumulate("amount",val_decimal.toString());

                // The new account is filed under the group id kept in preferences, or 0 if none is
                // stored.
                jsonObject.accumulate("group_id", preferences.getInt(getResources().getString(R.string.pref_group_id),0));

                String json=jsonObject.toString();

                StringEntity stringEntity=new StringEntity(json, "UTF-8");
                httpPost.setEntity(stringEntity);

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity httpEntity=response.getEntity();

                if(httpEntity!=null)
                    result= EntityUtils.toString(httpEntity);

            }catch (Exception e){
                e.printStackTrace();
                return null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dialog.dismiss();

            try {
                JSONObject jsonObject=new JSONObject(s);

                String code=jsonObject.getString(getResources().getString(R.string.api_code));

                if(code.equals(getResources().getString(R.string.api_result_code_success))){
                    // Nothing is cached locally for a new account; the screen simply closes.
                    finish();
                }else if(code.equals(getResources().getString(R.string.api_result_code_session_expired))){
                    Toast.makeText(activity, getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();
                    Helper.killSession(activity, preferences);
                }else{
                    Toast.makeText(activity, jsonObject.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Toast.makeText(activity, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Runs the starter save. It sends the same fields as the update task to the fund endpoint, and
     * its amount is the one CalculatorActivity set.
     */
    private class FundTask extends AsyncTask<String, Integer, String>
    {
        private final ProgressDialog dialog = new ProgressDialog(activity);

        String result="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.setMessage(getResources().getString(R.string.loading));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpClient httpClient=new DefaultHttpClient();
                String url=getResources().getString(R.string.api_dev)+"/api/accounts/fund";
                HttpPost httpPost=new HttpPost(url);

                httpPost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                httpPost.setHeader("Authorization","Bearer "+preferences.getString(getResources().getString(R.string.pref_token),""));

                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("account_id", preferences.getInt(getResources().getString(R.string.pref_account_id),0));
                jsonObject.accumulate("name", txt_name.getText().toString());
                jsonObject.accumulate("currency", currency.getText().toString().substring(0,3));

                if(!txt_remark.getText().toString().equals(""))
                    jsonObject.accumulate("remark", txt_remark.getText().toString());

                jsonObject.accumulate("icon_id", icon_id);

                if(val_decimal.compareTo(new BigDecimal("0"))>0)
                    jsonObject.accumulate("amount",val_decimal.toString());

                String json=jsonObject.toString();

                StringEntity stringEntity=new StringEntity(json, "UTF-8");
                httpPost.setEntity(stringEntity);

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity httpEntity=response.getEntity();

                if(httpEntity!=null)
                    result= EntityUtils.toString(httpEntity);

            }catch (Exception e){
                e.printStackTrace();
                return null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dialog.dismiss();

            try {
                JSONObject jsonObject=new JSONObject(s);

                String code=jsonObject.getString(getResources().getString(R.string.api_code));

                // On success it stores the same account fields as the update task, then moves on
                // to the main screen.
                if(code.equals(getResources().getString(R.string.api_result_code_success))){
                    SharedPreferences.Editor prefEditor=getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE).edit();

                    prefEditor.putString(getResources().getString(R.string.pref_account_icon),icon_name);
                    prefEditor.putString(getResources().getString(R.string.pref_account_name),txt_name.getText().toString());
                    prefEditor.putString(getResources().getString(R.string.pref_currency),Helper.getCurrencySymbol(getBaseContext(), currency.getText().toString().substring(0,3)));
                    prefEditor.putString(getResources().getString(R.string.pref_currency_code), currency.getText().toString().substring(0,3));

                    if(!txt_remark.getText().toString().equals(""))
                        prefEditor.putString(getResources().getString(R.string.pref_account_remark),txt_remark.getText().toString());
                    else
                        prefEditor.remove(getResources().getString(R.string.pref_account_remark));

                    prefEditor.commit();

                    finish();
                    // finish does not stop this method, so MainActivity still starts, and this
                    // screen is removed from the back stack beneath it.
                    startActivity(new Intent(activity, MainActivity.class));
                }else if(code.equals(getResources().getString(R.string.api_result_code_session_expired))){
                    Toast.makeText(activity, getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();
                    Helper.killSession(activity, preferences);
                }else{
                    Toast.makeText(activity, jsonObject.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
