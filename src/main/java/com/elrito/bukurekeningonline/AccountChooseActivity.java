/*
 * Shows the accounts the user can pick and lets them choose one, create one or delete one. On each
 * resume, when a network is up, FetchTask posts the saved group id and bearer token to the server.
 * It builds one list row per distinct account id, stores the expiry dates in preferences and sets
 * is_subscribe, which createClicked waits for. A row tap reads the values back out of that row's
 * labels. With is_mutate set, the tap hands the account to MutateActivity's static fields;
 * otherwise it saves the account in preferences as the current one. DeleteTask removes an account
 * on the server and then refetches through onResume.
 */
package com.elrito.bukurekeningonline;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
 * Every network task and dialog below is an inner class that reads this activity's preferences,
 * views and resources directly, so each one runs against whatever state the activity holds at that
 * moment.
 */
public class AccountChooseActivity extends AppCompatActivity {

    SimpleDateFormat sdf;
    SwipeRefreshLayout refresh;
    LinearLayout layout_empty;
    AppCompatActivity activity;
    ListView list_view;
    SharedPreferences preferences;
    SharedPreferences.Editor prefEditor;    
    ArrayList<HashMap<String, String>> arrList;
    AlertDialog.Builder builder;
    FetchTask fetchTask;
    DeleteTask deleteTask;
    ConnectivityManager connectivityManager;
    Menu m;
    MenuItem itemClose;
    Button btn_create;
    /**
     * Set once in onCreate from the launching Intent; it picks between the two modes, "pick a
     * target account for a mutation" and "switch the current account".
     */
    Boolean isMutate = false;
    /**
     * Has three states: null until a fetch succeeds, then the server's subscription flag.
     * createClicked uses null to tell the user to wait.
     */
    Boolean is_subscribe = null;

    @Override    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_choose);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"black\">" + getResources().getString(R.string.choose_account) + "</font>"));
        list_view = findViewById(R.id.list_view);
        layout_empty = findViewById(R.id.layout_empty);
        refresh = findViewById(R.id.refresh);
        btn_create = findViewById(R.id.btn_create);
        activity = this;

        preferences = this.getSharedPreferences(getResources()
                .getString(R.string.pref_name),
                Context.MODE_PRIVATE);
        prefEditor = preferences.edit();

        sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Networks
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // The launching Intent must carry an extras bundle, because getExtras() is dereferenced
        // directly. A bundle without the "is_mutate" key reads as false.
        isMutate = getIntent().getExtras().getBoolean("is_mutate");

        // A swipe calls onResume directly, so it goes through the same connectivity check and
        // fetch as returning to the screen.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onResume();
            }
        });

        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
                // The row's values are read back from its labels, which getView in FetchTask
                // filled from the server data. Any value needed here must therefore also be
                // written into a label there.
                TextView lbl_id = view.findViewById(R.id.lbl_id);
                TextView lbl_name = view.findViewById(R.id.lbl_name);
                TextView lbl_icon = view.findViewById(R.id.lbl_icon);
                TextView lbl_remark = view.findViewById(R.id.lbl_remark);
                TextView lbl_currency = view.findViewById(R.id.lbl_currency);
                TextView lbl_currency_symbol = view.findViewById(R.id.lbl_currency_symbol);

                // In mutate mode the choice is written into MutateActivity's static fields and
                // nothing is saved to preferences. lbl_id must hold an integer, or parseInt throws
                // out of this listener.
                if (isMutate) {
                    MutateActivity.lbl_account_to.setText(lbl_name.getText().toString());
                    MutateActivity.account_id_to = Integer.parseInt(lbl_id.getText().toString());
                    finish();
                } else {
                    try {
                        // Each key is staged on the shared editor and saved together by the commit
                        // below, which blocks until it is written. Helper.clearSyncAccount runs
                        // after that and gets the same editor.
                        prefEditor.putInt(getResources().getString(R.string.pref_account_id), Integer.parseInt(lbl_id.getText().toString()));
                        prefEditor.putString(getResources().getString(R.string.pref_account_name), lbl_name.getText().toString());
                        prefEditor.putString(getResources().getString(R.string.pref_account_icon), lbl_icon.getText().toString());
                        prefEditor.putString(getResources().getString(R.string.pref_account_remark), lbl_remark.getText().toString());
                        prefEditor.putString(getResources().getString(R.string.pref_currency), Helper.getCurrencySymbol(getBaseContext(), lbl_currency_symbol.getText().toString()));
                        prefEditor.putString(getResources().getString(R.string.pref_currency_code), lbl_currency.getText().toString());
                        prefEditor.commit();

                        // Clear the sync state of the chosen account
                        Helper.clearSyncAccount(getBaseContext(), prefEditor);

                        finish();
                    } catch (Exception ex) {
                        // A parse failure on the id or a failure while saving shows the exception
                        // message and leaves the screen open.
                        Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override    
    public void onResume() {
        super.onResume();

        // The create button is hidden while picking a mutation target, since creating an account
        // is not part of that flow.
        if (isMutate) {
            btn_create.setVisibility(View.GONE);
        } else {
            btn_create.setVisibility(View.VISIBLE);
        }

        // A fetch starts only when mobile or Wi-Fi reports CONNECTED. Otherwise the list keeps its
        // previous content, the swipe's spinner stops, and is_subscribe stays unset until a later
        // resume or swipe succeeds. A device without a mobile radio reports no info for that type.
        if (Helper.isConnected(connectivityManager))
        {
            // A new task is made on each resume because an AsyncTask instance can only be executed
            // once.
            fetchTask = new AccountChooseActivity.FetchTask();
            fetchTask.execute();
        }
        else
        {
            refresh.setRefreshing(false);
        }
    }

    @Override    
    public void onPause() {
        super.onPause();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute. So a fetch stopped here
        // never rebuilds the list or writes the dates and is_subscribe. DeleteTask is not
        // cancelled.
        if(fetchTask != null && fetchTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            fetchTask.cancel(true);
        }
    }

    @Override    
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_choose, menu);
        m = menu;
        itemClose = m.findItem(R.id.action_choose_close);
        // The close item uses a custom action view, which takes the click itself. Forwarding it
        // through performIdentifierAction sends it to onOptionsItemSelected like a plain menu
        // item.
        itemClose.getActionView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                m.performIdentifierAction(itemClose.getItemId(), 0);
            }
        });
        return true;
    }

    @Override    
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId())
        {
            // Both the close item and the home arrow end the activity; only the home arrow closes
            // the soft keyboard first. Each case still falls through to the superclass call below.
            case R.id.action_choose_close:
                finish();
                break;
            case android.R.id.home:
                Helper.closeSoftKeyboard(activity);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void createClicked(View v) {
        // Until a fetch has succeeded, the subscription state is unknown and the user is only told
        // to wait. A failed or skipped fetch keeps it that way.
        if(is_subscribe == null) {
            Toast.makeText(activity, getResources().getString(R.string.please_wait_loading_data), Toast.LENGTH_LONG).show();
        } else if(is_subscribe) {
            // Only role id 1 may create an account; a missing role id reads as 0 and is refused.
            // For example, a stored role of 2 gets the toast, not AccountAddActivity.
            if (preferences.getInt(getResources().getString(R.string.pref_role_id), 0) == 1) {
                Intent intent = new Intent(getBaseContext(), AccountAddActivity.class);
                intent.putExtra("is_create", true);
                intent.putExtra("is_starter", false);
                startActivity(intent);
            } else {
                Toast.makeText(activity, getResources().getString(R.string.you_have_to_be_master), Toast.LENGTH_LONG).show();
            }
        } else {
            // An inactive subscription offers SubscriptionActivity instead of the create screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getResources().getString(R.string.subscription_expired));
            builder.setMessage(getResources().getString(R.string.subscription_expired_desc));

            builder.setPositiveButton(getResources().getString(R.string.extend_subscription), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(activity, SubscriptionActivity.class));
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        }
    }

    List<String> list_account = new ArrayList<String>();
    /**
     * Fetches the account list: doInBackground does the HTTP call off the UI thread, and
     * onPostExecute parses it and replaces the adapter on the UI thread.
     */
    private class FetchTask extends AsyncTask<String, Integer, String> {
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The swipe spinner is turned on here and turned off in onPostExecute's finally, on
            // every path that reaches it.
            refresh.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(getResources().getString(R.string.api_dev) + "/api/group/accounts/reserve");
                httppost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                httppost.setHeader(
                        "Authorization",
                        "Bearer " +
                                preferences.getString(getResources().getString(R.string.pref_token), ""));

                JSONObject json = new JSONObject();
                // A missing group id is sent as 0, and a missing token as an empty bearer value.
                json.accumulate("group_id", preferences.getInt(getResources().getString(R.string.pref_group_id), 0));
                String json_string = json.toString();
                httppost.setEntity(new StringEntity(json_string, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    result = EntityUtils.toString(entity);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any network or read error returns null. An entity-less response returns ""
                // instead. Both later fail JSON parsing and end up in onPostExecute's catch.
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // The response must hold the status code field. A null or empty result throws
                // here, so the catch shows a toast and the list stays as it was.
                JSONObject json = new JSONObject(result);
                String status = json.getString(getResources().getString(R.string.api_code));

                HashMap<String, String> map;
                HashMap<String, String> map_username;
                // Each fetch fills its own list, so a refetch that fails leaves the adapter
                // shown with the rows it was built on.
                final ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();

                // list_account collects ids already added to the list. Both loops check it, so
                // every id gets only one row.
                list_account = new ArrayList<String>();
                if (status.equals(getResources().getString(R.string.api_result_code_success))) {
                    JSONArray data = new JSONArray(json.getString("data"));
                    JSONArray data_reserve = new JSONArray(json.getString("data_account"));
                    map_username = new HashMap<String, String>();

                    // Accounts from "data" are added first, so they win over the same id in
                    // "data_account". For example, data [5] plus data_account [5, 7] gives two
                    // rows: 5 as Master and 7 with its server role.
                    for (int i = 0; i < data.length(); i++) {
                        map = new HashMap<String, String>();
                        map.put("id", data.getJSONObject(i).getString("account_id"));
                        map.put("name", data.getJSONObject(i).getString("name"));
                        if (data.getJSONObject(i).isNull("remark")) {
                            map.put("remark", getResources().getString(R.string.default_value));
                        } else {
                            map.put("remark", data.getJSONObject(i).getString("remark"));
                        }
                        map.put("iconid", data.getJSONObject(i).getString("img"));
                        // Rows from "data" always get the role name "Master" and role id "1", not
                        // values from the server.
                        map.put("role_name", "Master");
                        map.put("currency", data.getJSONObject(i).getString("currency"));
                        map.put("role_id", String.valueOf(1));
                        map.put("json", data.getJSONObject(i).toString());
                        if(!list_account.contains(data.getJSONObject(i).getString("account_id"))) {
                            list_account.add(data.getJSONObject(i).getString("account_id"));
                            arrList.add(map);
                        }
                    }

                    // Rows from "data_account" take their role name and role id from each object.
                    // A missing key throws and aborts the whole rebuild.
                    for (int i = 0; i < data_reserve.length(); i++) {
                        map = new HashMap<String, String>();
                        map.put("id", data_reserve.getJSONObject(i).getString("account_id"));
                        map.put("name", data_reserve.getJSONObject(i).getString("name"));
                        map.put("iconid", data_reserve.getJSONObject(i).getString("img"));

                        if (data_reserve.getJSONObject(i).isNull("remark")) {
                            map.put("remark", getResources().getString(R.string.default_value));
                        } else {
                            map.put("remark", data_reserve.getJSONObject(i).getString("remark"));
                        }

                        map.put("role_name", data_reserve.getJSONObject(i).getString("role_name"));
                        map.put("role_id", data_reserve.getJSONObject(i).getString("role_id"));
                        map.put("currency", data_reserve.getJSONObject(i).getString("currency"));

                        map.put("json", data_reserve.getJSONObject(i).toString());

                        if(!list_account.contains(data_reserve.getJSONObject(i).getString("account_id"))) {
                            list_account.add(data_reserve.getJSONObject(i).getString("account_id"));
                            arrList.add(map);
                        }
                    }

                    // The empty from/to arrays mean SimpleAdapter binds nothing itself. The
                    // getView override fills every label from the local arrList captured here.
                    SimpleAdapter sa = new SimpleAdapter(activity, arrList, R.layout.entry_account, new String[] {}, new int[] {} ) {
                        @Override
                        public View getView(final int position, View convertView, ViewGroup parent) {
                            // A recycled row view is reused, so every label and the delete icon's
                            // visibility are set on each call. A stale value would otherwise show
                            // through.
                            View view = convertView;
                            if ( view == null ) {
                                LayoutInflater vi = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                                view = vi.inflate( R.layout.entry_account, null );
                            }

                            final TextView lbl_id = view.findViewById(R.id.lbl_id);
                            lbl_id.setText(arrList.get(position).get("id"));

                            TextView lbl_json = view.findViewById(R.id.lbl_json);
                            lbl_json.setText(arrList.get(position).get("json"));

                            TextView lbl_name = view.findViewById(R.id.lbl_name);
                            lbl_name.setText(arrList.get(position).get("name"));

                            TextView lbl_users = view.findViewById(R.id.lbl_users);
                            lbl_users.setText("Pengguna: " + arrList.get(position).get("count"));

                            ImageView img_account = view.findViewById(R.id.img_account);
                            // The server's "img" string is looked up as a drawable name in this
                            // package; the raw name is also kept in lbl_icon so a tap can save it.
                            img_account.setImageResource(getResources().getIdentifier(arrList.get(position).get("iconid"),"drawable", getPackageName()));

                            TextView lbl_icon = view.findViewById(R.id.lbl_icon);
                            lbl_icon.setText(arrList.get(position).get("iconid"));

                            TextView lbl_role = view.findViewById(R.id.lbl_role);
                            lbl_role.setText(arrList.get(position).get("role_name"));

                            TextView lbl_role_id = view.findViewById(R.id.lbl_role_id);
                            lbl_role_id.setText(arrList.get(position).get("role_id"));

                            TextView lbl_remark = view.findViewById(R.id.lbl_remark);
                            lbl_remark.setText(arrList.get(position).get("remark"));

                            TextView lbl_currency = view.findViewById(R.id.lbl_currency);
                            lbl_currency.setText(arrList.get(position).get("currency"));

                            TextView lbl_currency_symbol = view.findViewById(R.id.lbl_currency_symbol);
                            lbl_currency_symbol.setText(Helper.getCurrencySymbol(getBaseContext(), arrList.get(position).get("currency")));

                            ImageView img_delete = view.findViewById(R.id.img_delete);
                            // Delete is offered only to role id 1 and never on the account
                            // currently saved as chosen. For example, with saved account 3, the
                            // row with id 3 shows no icon and every other row does.
                            if(preferences.getInt(getResources().getString(R.string.pref_role_id), 0) == 1 && Integer.parseInt(arrList.get(position).get("id")) != preferences.getInt(getResources().getString(R.string.pref_account_id), 0)) {
                                img_delete.setVisibility(View.VISIBLE);
                                img_delete.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AlertDialog.Builder(activity)
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setTitle(getResources().getString(R.string.deletion))
                                                .setMessage("Hapus Pembukuan ini?")
                                                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        deleteTask = new DeleteTask();
                                                        // The id comes from the row's label, so it is the id
                                                        // bound when the confirmation was built.
                                                        deleteTask.execute(lbl_id.getText().toString());
                                                    }

                                                })
                                                .setNegativeButton(getResources().getString(R.string.no), null)
                                                .show();
                                    }
                                });
                            } else {
                                img_delete.setVisibility(View.GONE);
                            }

                            return view;
                        }
                    };

                    // The new adapter replaces the old one only on a success status; other
                    // statuses leave the previous list shown.
                    list_view.setAdapter(sa);

                    // If the data is empty
                    if(arrList.size() == 0)
                    {
                        layout_empty.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        layout_empty.setVisibility(View.GONE);
                    }

                    // Set end and current date
                    prefEditor.putString(getResources().getString(R.string.pref_date_expire), json.getString("date_expire"));
                    prefEditor.putString(getResources().getString(R.string.pref_date_current), json.getString("date_current"));
                    // These dates and is_subscribe are saved only after all rows parsed; any
                    // earlier JSON error skips them, and is_subscribe keeps its old value.
                    prefEditor.commit();

                    // Is subscribe
                    is_subscribe = json.getBoolean("is_subscribe");
                }
                else if (status.equals(getResources().getString(R.string.api_result_code_session_expired)))
                {
                    Toast.makeText(activity, json.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_LONG).show();
                    // An expired session shows the server's message, and then Helper.killSession
                    // is handed the activity and preferences.
                    Helper.killSession(activity, preferences);
                }
                else
                {
                    // Any other status only shows the server's message, without changing the list
                    // or the stored dates.
                    Toast.makeText(activity, json.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Toast.makeText(activity, ex.getMessage().toString() , Toast.LENGTH_SHORT).show();
            } finally {
                // Runs after success, after any status and after an exception, so the spinner
                // never stays on once a fetch finishes.
                refresh.setRefreshing(false);
            }
        }
    }

    // Delete item
    private class DeleteTask extends AsyncTask<String, Integer, String> {
        /**
         * The dialog is created with the task, so each DeleteTask has its own, and it is bound to
         * this activity.
         */
        private final ProgressDialog dialog = new ProgressDialog(activity);
        String result = "";

        // can use UI thread here
        protected void onPreExecute() {
            super.onPreExecute();
            // The blocking progress dialog stops further taps while the delete request is in
            // flight.
            this.dialog.setMessage(getResources().getString(R.string.loading));
            this.dialog.show();
        }

        // automatically done on worker thread (separate from UI thread)
        protected String doInBackground(final String... args) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(getResources().getString(R.string.api_dev) + "/api/accounts/soft/delete");

                httppost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                httppost.setHeader(
                        "Authorization",
                        "Bearer " +
                        preferences.getString(getResources().getString(R.string.pref_token), ""));
                JSONObject json = new JSONObject();
                // The id is sent as the string taken from the row label, not as a number.
                json.accumulate("id", args[0]);
                String json_string = json.toString();
                httppost.setEntity(new StringEntity(json_string, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    result = EntityUtils.toString(entity);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A failure returns null, which makes onPostExecute's JSON parse throw and show a
                // toast.
                return null;
            }
            return result;
        }

        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // Dismissed before parsing, so the dialog closes even when the response cannot be
            // read.
            this.dialog.dismiss();

            try {
                JSONObject json = new JSONObject(result);
                String status = json.getString(getResources().getString(R.string.api_code));

                if (status.equals(getResources().getString(R.string.api_result_code_success))) {
                    // On success the list is refetched through onResume. The same connectivity
                    // check applies, so offline the deleted row stays visible until a later
                    // refresh.
                    onResume();
                } else if (status.equals(getResources().getString(R.string.api_result_code_session_expired))) {
                    // Unlike FetchTask, an expired session here shows a fixed local message rather
                    // than the server's. Other non-success statuses show nothing.
                    Toast.makeText(activity, getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();
                    Helper.killSession(activity, preferences);
                }
            } catch (Exception ex) {
                // Unreadable or null responses only show the exception message; the list is not
                // refetched.
                Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
