/*
 * Lets the user pick the group, and with it the book account, that later screens work in. When
 * started for migration, it instead moves the current book account into a chosen group. onResume
 * fetches the user's groups with GetTask, which builds one map per row, installs an adapter and
 * records whether the user may create groups. A plain row click stores the row's group, role,
 * account and currency in shared preferences and closes the screen. In migration mode a click asks
 * first and runs MigrateTask, which stores the new group and role on success. DeleteTask removes a
 * group the user can manage and then reloads the list.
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

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Works in one of two modes fixed at creation by isMigrate: choosing a group, or choosing the
 * target group for a migration. The row labels carry every value that the click handler and
 * MigrateTask later read back, so they must stay in step with the maps GetTask builds.
 */
public class GroupChooseActivity extends AppCompatActivity {
    /**
     * All three tasks read the bearer token from here and the click paths write the chosen group
     * here; pref_editor is the single editor they all write through and commit.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor pref_editor;

    /**
     * Kept as the context for dialogs, toasts and progress dialogs built inside listeners and
     * tasks, where this would not name the activity.
     */
    AppCompatActivity activity;
    /**
     * Each task field holds the latest instance started; only getTask is looked at again, in
     * onPause.
     */
    DeleteTask deleteTask;
    GetTask getTask;
    MigrateTask migrateTask;

    ListView list_view;
    Button btn_create;
    LinearLayout layout_empty;

    /**
     * Stays null until the first successful load reads is_subscribe from the response, so
     * createClicked can tell "not loaded yet" apart from true and false.
     */
    Boolean is_subscribe = null;

    String role_name = "";

    /**
     * Read once from the intent extra is_migrate, where a missing key reads as false; the intent
     * must still carry some extras, because getExtras is dereferenced directly.
     */
    Boolean isMigrate;

    /**
     * Binds views and preferences, reads the mode and installs the row click handler; the list
     * itself is loaded in onResume, which runs after this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_choose);
        // Passing the title through Html.fromHtml lets the font tag colour it black.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"black\">"+
                getResources().getString(R.string.select_group)+"</font>"));

        list_view = findViewById(R.id.list_view);
        btn_create = findViewById(R.id.btn_create);
        layout_empty = findViewById(R.id.layout_empty);

        activity = this;
        preferences = getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        pref_editor = preferences.edit();

        isMigrate = getIntent().getExtras().getBoolean("is_migrate");

        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The values come from the row's labels as getView bound them for that position,
                // not from the server again.
                final TextView lbl_group_id = view.findViewById(R.id.lbl_group_id);
                final TextView lbl_group_name = view.findViewById(R.id.lbl_group_name);
                final TextView lbl_group_remark = view.findViewById(R.id.lbl_group_remark);
                final TextView lbl_role_id = view.findViewById(R.id.lbl_role_id);
                final TextView lbl_role_name = view.findViewById(R.id.lbl_role_name);
                final TextView lbl_account_id = view.findViewById(R.id.lbl_account_id);
                final TextView lbl_account_name = view.findViewById(R.id.lbl_account_name);
                final TextView lbl_account_remark = view.findViewById(R.id.lbl_account_remark);
                final TextView lbl_account_icon = view.findViewById(R.id.lbl_account_icon);

                // In migration mode the row's group id and its position go to MigrateTask as
                // strings; the position lets onPostExecute rebind that same row after the call.
                if(isMigrate){
                    new AlertDialog.Builder(activity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Pemindahan Pembukuan")
                            .setMessage("Pindahkan Pembukuan ke Grup Ini?")
                            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A new task is built on every confirmation because an
                                    // AsyncTask instance can be executed only once.
                                    migrateTask = new MigrateTask();
                                    migrateTask.execute(
                                            lbl_group_id.getText().toString(),
                                            String.valueOf(position)
                                    );
                                }
                            }).setNegativeButton(getResources().getString(R.string.no), null).show();
                }
                else {
                    // A row whose account id reads "0" counts as a group with no book. The
                    // choice is refused and no preference is touched.
                    if (lbl_account_id.getText().toString().equals("0")) {
                        Toast.makeText(activity, "Grup ini tidak mempunyai Pembukuan!", Toast.LENGTH_LONG).show();
                    } else {
                        // These four last-category entries are removed in the same commit that
                        // stores the new group, so no entry from before the switch is left behind.
                        pref_editor.remove(getResources().getString(R.string.pref_last_category_id_out));
                        pref_editor.remove(getResources().getString(R.string.pref_last_category_name_out));
                        pref_editor.remove(getResources().getString(R.string.pref_last_category_id_in));
                        pref_editor.remove(getResources().getString(R.string.pref_last_category_name_in));

                        // Integer.parseInt reads the id labels; a label that is not a whole number
                        // throws NumberFormatException here, and nothing in the listener catches
                        // it. Example: a row showing group_id "12", role_id "2" and account_id
                        // "34" stores the ints 12, 2 and 34.
                        pref_editor.putInt(getResources().getString(R.string.pref_group_id), Integer.parseInt(lbl_group_id.getText().toString()));
                        pref_editor.putString(getResources().getString(R.string.pref_group_name), lbl_group_name.getText().toString());
                        pref_editor.putString(getResources().getString(R.string.pref_group_remark), lbl_group_remark.getText().toString());
                        pref_editor.putInt(getResources().getString(R.string.pref_role_id), Integer.parseInt(lbl_role_id.getText().toString()));
                        pref_editor.putString(getResources().getString(R.string.pref_role_name), lbl_role_name.getText().toString());
                        pref_editor.putInt(getResources().getString(R.string.pref_account_id), Integer.parseInt(lbl_account_id.getText().toString()));
                        pref_editor.putString(getResources().getString(R.string.pref_account_name), lbl_account_name.getText().toString());
                        pref_editor.putString(getResources().getString(R.string.pref_account_remark), lbl_account_remark.getText().toString());
                        pref_editor.putString(getResources().getString(R.string.pref_account_icon), lbl_account_icon.getText().toString());
                        // The currency code is shown in no label, so it comes from the row's map:
                        // SimpleAdapter hands back the myItems entry at that position. Rows with
                        // account "0" carry no currency key, but they are refused before this
                        // line.
                        String currency_code = ((HashMap<String, String>) parent.getItemAtPosition(position)).get("currency");
                        pref_editor.putString(getResources().getString(R.string.pref_currency), Helper.getCurrencySymbol(getBaseContext(), currency_code));
                        pref_editor.putString(getResources().getString(R.string.pref_currency_code), currency_code);
                        // commit writes synchronously, so every value above is stored before
                        // clearSyncGroup receives the same editor.
                        pref_editor.commit();

                        Helper.clearSyncGroup(getBaseContext(), pref_editor);

                        // Nothing is set as a result; the choice lives only in preferences.
                        finish();
                    }
                }
            }
        });
    }

    /**
     * The close item finishes without storing anything; other items fall through to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_choose_close:
                Helper.closeSoftKeyboard(this);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A custom action view does not route its taps to onOptionsItemSelected by itself, so its
     * click listener forwards each tap by item id through performIdentifierAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_choose, menu);
        final MenuItem itemClose = menu.findItem(R.id.action_choose_close);
        itemClose.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.performIdentifierAction(itemClose.getItemId(), 0);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the list load is cancelled when the screen leaves the foreground, and only while it is
     * running; cancel(true) may interrupt the request thread, and onCancelled then closes its
     * dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getTask != null && getTask.getStatus() == AsyncTask.Status.RUNNING) {
            getTask.cancel(true);
        }
    }

    /**
     * Every return to the screen sets the create button by mode and starts a fresh load, so the
     * list reflects changes made on screens opened from here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(isMigrate){
            btn_create.setVisibility(View.GONE);
        }
        else{
            btn_create.setVisibility(View.VISIBLE);
        }
        // A new GetTask is needed each time, since an AsyncTask runs once.
        getTask = new GetTask();
        getTask.execute();
    }

    /**
     * Starts a new load and stores it in getTask, so onPause cancels this one; a load already
     * running when this is pressed is not cancelled, and both may bind the list.
     */
    public void refreshClicked(View view) {
        getTask = new GetTask();
        getTask.execute();
    }

    /**
     * is_subscribe is tri-state: null before the first load finishes gives a wait message, true
     * opens GroupAddActivity with group_id 0, and false explains the expiry in a dialog.
     */
    public void createClicked(View v) {
        if (is_subscribe == null) {
            Toast.makeText(this, getResources().getString(R.string.please_wait_loading_data), Toast.LENGTH_LONG).show();
        } else if (is_subscribe) {
            Intent intent = new Intent(this, GroupAddActivity.class);
            intent.putExtra("group_id", 0);
            startActivity(intent);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(getResources().getString(R.string.subscription_expired));
            alert.setMessage(getResources().getString(R.string.subscription_expired_desc));

            // The positive button opens SubscriptionActivity; the negative one just cancels the
            // dialog.
            alert.setPositiveButton(getResources().getString(R.string.extend_subscription), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(GroupChooseActivity.this, SubscriptionActivity.class));
                }
            });

            alert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alert.show();
        }
    }

    /**
     * Sends the current account and a target group to the migrate endpoint, then stores that group
     * and its role as the chosen ones. args[0] is the group id and args[1] the list position, both
     * as strings.
     */
    private class MigrateTask extends AsyncTask<String, Integer, String> {
        /**
         * The progress dialog is built when the task is constructed, so each task must be created
         * on the UI thread while the activity is alive.
         */
        private final ProgressDialog dialog = new ProgressDialog(activity);
        String result = "";
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs these two in that order,
         * so the value is in place there.
         */
        int index = 0;

        @Override
        protected String doInBackground(String... args) {
            try {
                // Parsing the position first means a bad index fails before any request goes out
                // and yields a null result.
                index = Integer.parseInt(args[1]);

                HttpClient httpclient = new DefaultHttpClient();
                String api_url = getResources().getString(R.string.api_dev) + "/api/group/accounts/migrate";

                HttpPost httppost = new HttpPost(api_url);
                httppost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                // The token comes from preferences; with none stored the header reads just "Bearer
                // ".
                httppost.setHeader("Authorization", "Bearer " + preferences.getString(getResources().getString(R.string.pref_token), ""));

                JSONObject map = new JSONObject();
                // On a fresh object accumulate simply sets each key. group_id goes as the label's
                // string and account_id as an int, 0 if no account is stored. Example body:
                // {"group_id":"12","account_id":34}.
                map.accumulate("group_id", args[0]);
                map.accumulate("account_id", preferences.getInt(getResources().getString(R.string.pref_account_id), 0));

                String json = map.toString();
                httppost.setEntity(new StringEntity(json, "UTF-8"));

                // The HTTP status is not checked; the response body alone decides the outcome in
                // onPostExecute.
                HttpResponse httpResponse = httpclient.execute(httppost);

                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    result = EntityUtils.toString(entity);
                }

                return result;
            } catch (Exception e) {
                e.printStackTrace();
                // Returning null tells onPostExecute the request failed; parsing null there
                // throws, and its catch shows a toast.
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(getResources().getString(R.string.loading));
            dialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed before parsing, so it closes on every outcome, including an
            // exception.
            dialog.dismiss();

            try {
                JSONObject json_result = new JSONObject(result);
                String result_code = json_result.getString(getResources().getString(R.string.api_code));
                if (result_code.equals(getResources().getString(R.string.api_result_code_success))) {
                    // The row is bound afresh from the adapter, so it is there even when the chosen
                    // row has scrolled off screen meanwhile.
                    View row = list_view.getAdapter().getView(index, null, list_view);
                    // The ids and names are read back from the row's labels, as getView binds them
                    // for that position. Only group and role are stored here.
                    // The account preferences stay as they are, since the account sent to the
                    // server was the current one.
                    TextView lbl_group_id = row.findViewById(R.id.lbl_group_id);
                    TextView lbl_group_name = row.findViewById(R.id.lbl_group_name);
                    TextView lbl_group_remark = row.findViewById(R.id.lbl_group_remark);
                    TextView lbl_role_id = row.findViewById(R.id.lbl_role_id);
                    TextView lbl_role_name = row.findViewById(R.id.lbl_role_name);

                    pref_editor.putInt(getResources().getString(R.string.pref_group_id), Integer.parseInt(lbl_group_id.getText().toString()));
                    pref_editor.putString(getResources().getString(R.string.pref_group_name), lbl_group_name.getText().toString());
                    pref_editor.putString(getResources().getString(R.string.pref_group_remark), lbl_group_remark.getText().toString());

                    pref_editor.putInt(getResources().getString(R.string.pref_role_id), Integer.parseInt(lbl_role_id.getText().toString()));
                    pref_editor.putString(getResources().getString(R.string.pref_role_name), lbl_role_name.getText().toString());
                    // As in the row click, the commit comes before clearSyncGroup takes the
                    // editor.
                    pref_editor.commit();

                    Helper.clearSyncGroup(getBaseContext(), pref_editor);

                    Toast.makeText(activity, getResources().getString(R.string.migration_succeed_now_group_selected), Toast.LENGTH_SHORT).show();

                    finish();
                } else if (result_code.equals(getResources().getString(R.string.api_result_code_session_expired))) {
                    Toast.makeText(activity, getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();
                    Helper.killSession(activity, preferences);
                } else {

                    Toast.makeText(activity, json_result.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();

                }
            } catch (Exception e) {
                Toast.makeText(activity, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Soft-deletes a group by id through the auth server; args[0] is the group id read from the
     * row's label.
     */
    private class DeleteTask extends AsyncTask<String, Integer, String> {
        private final ProgressDialog dialog = new ProgressDialog(activity);
        String result = "";

        @Override
        protected String doInBackground(String... args) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                String api_url = getResources().getString(R.string.api_auth) + "/api/auth/groups/soft/delete";

                HttpPost httppost = new HttpPost(api_url);
                httppost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                httppost.setHeader("Authorization", "Bearer " + preferences.getString(getResources().getString(R.string.pref_token), ""));

                JSONObject map = new JSONObject();
                // The id is sent as the label's string, for example {"id":"7"}.
                map.accumulate("id", args[0]);

                String json = map.toString();
                httppost.setEntity(new StringEntity(json, "UTF-8"));

                HttpResponse httpResponse = httpclient.execute(httppost);

                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    result = EntityUtils.toString(entity);
                }

                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(getResources().getString(R.string.loading));
            dialog.show();
        }

        /**
         * On success the list is reloaded by calling onResume directly, which also resets the
         * create button and replaces getTask. An expired session ends the session, and any other
         * code is dropped without a message.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();

            try {
                JSONObject json_result = new JSONObject(result);
                String result_code = json_result.getString(getResources().getString(R.string.api_code));
                if (result_code.equals(getResources().getString(R.string.api_result_code_success))) {
                    onResume();

                } else if (result_code.equals(getResources().getString(R.string.api_result_code_session_expired))) {
                    Toast.makeText(activity, getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();
                    Helper.killSession(activity, preferences);
                }
            } catch (Exception e) {
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the user's groups, turns them into row maps, sets is_subscribe and installs the
     * adapter that also offers deletion.
     */
    private class GetTask extends AsyncTask<String, Integer, String> {
        private final ProgressDialog dialog =
                new ProgressDialog(activity);
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A cancelable dialog lets the user dismiss it, but that does not stop the request; a
            // late result still binds the list.
            dialog.setCancelable(true);
            dialog.setMessage(getResources().getString(R.string.loading));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                // The GET sends no body; the bearer token is what identifies the user.
                String api_url = getResources().getString(R.string.api_dev) + "/api/group/user";
                HttpGet httpget = new HttpGet(api_url);
                httpget.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                httpget.setHeader("Authorization", "Bearer " + preferences.getString(getResources().getString(R.string.pref_token), ""));

                HttpResponse httpResponse = httpclient.execute(httpget);
                HttpEntity entity = httpResponse.getEntity();

                if (entity != null) {
                    result = EntityUtils.toString(entity);
                }

                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // onPause cancels the load; its dialog goes with it, and onResume starts a new one.
            dialog.dismiss();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();

            try {
                // A null result from a failed request makes this constructor throw, and the catch
                // shows a toast. A session-expired code here only shows a toast.
                JSONObject json_result = new JSONObject(result);
                String result_code = json_result.getString(getResources().getString(R.string.api_code));
                if (result_code.equals(getResources().getString(R.string.api_result_code_success))) {
                    // data is fetched as a string and parsed again, so it must be a JSON array or
                    // the text of one.
                    JSONArray json_groups = new JSONArray(json_result.getString("data"));

                    ArrayList<HashMap<String, String>> myItems = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> map;

                    // personal (private use) entry
                    if (!json_result.isNull("data_personal")) {
                        // When data_personal is absent or null, no personal row is made. When
                        // present, it is always the first row, and its group_id 0, role_id 1 and
                        // names are set here from resources rather than from the server.
                        JSONObject json_group = new JSONObject(json_result.getString("data_personal"));

                        map = new HashMap<String, String>();
                        map.put("icon", Integer.toString(R.drawable.ic_personal));
                        map.put("sub_name", getResources().getString(R.string.private_use));
                        map.put("group_id", String.valueOf(0));
                        map.put("group_name", getResources().getString(R.string.default_group_name));
                        map.put("group_remark", getResources().getString(R.string.default_value));
                        map.put("role_id", String.valueOf(1));
                        map.put("role_name", getResources().getString(R.string.default_group_name));

                        // A null account_id gives the row account id "0", which the click handler
                        // refuses. A present one brings its currency, and a missing remark or icon
                        // key stays out of the map, so getView binds an empty label there.
                        if (!json_group.isNull("account_id")) {
                            map.put("account_id", json_group.getString("account_id"));
                            map.put("account_name", json_group.getString("account_name"));
                            map.put("currency", json_group.getString("currency"));

                            if (!json_group.isNull("account_remark")) {
                                map.put("account_remark", json_group.getString("account_remark"));
                            }
                            if (!json_group.isNull("img_android")) {
                                map.put("account_icon", json_group.getString("img_android"));
                            }
                        } else {
                            map.put("account_id", String.valueOf(0));
                            map.put("account_name", getResources().getString(R.string.default_value));
                            map.put("account_remark", getResources().getString(R.string.default_value));
                            map.put("account_icon", getResources().getString(R.string.default_account_icon_name));
                        }

                        myItems.add(map);
                    }

                    // A group_id of 0 in the array is skipped, since the personal row above
                    // already uses that id.
                    for (int i = 0; i < json_groups.length(); i++) {
                        if (json_groups.getJSONObject(i).getInt("group_id") != 0) {
                            map = new HashMap<String, String>();
                            map.put("icon", Integer.toString(R.drawable.ic_circle_group));
                            // sub_name joins the users label and group_count with a space, for
                            // example the label followed by " 3".
                            map.put("sub_name", getResources().getString(R.string.users_) + " " + json_groups.getJSONObject(i).getString("group_count"));
                            map.put("group_id", json_groups.getJSONObject(i).getString("group_id"));
                            map.put("group_name", json_groups.getJSONObject(i).getString("group_name"));

                            if (!json_groups.getJSONObject(i).isNull("group_remark")) {
                                map.put("group_remark", json_groups.getJSONObject(i).getString("group_remark"));
                            } else {
                                map.put("group_remark", getResources().getString(R.string.default_value));
                            }

                            map.put("role_id", json_groups.getJSONObject(i).getString("role_id"));
                            map.put("role_name", json_groups.getJSONObject(i).getString("role_name"));
                            if (!json_groups.getJSONObject(i).isNull("account_id")) {
                                map.put("account_id", json_groups.getJSONObject(i).getString("account_id"));
                                map.put("account_name", json_groups.getJSONObject(i).getString("account_name"));
                                map.put("currency", json_groups.getJSONObject(i).getString("currency"));

                                if (!json_groups.getJSONObject(i).isNull("account_remark")) {
                                    map.put("account_remark", json_groups.getJSONObject(i).getString("account_remark"));
                                }
                                map.put("account_icon", json_groups.getJSONObject(i).getString("img_android"));

                                // The map is added only in this branch, so a group reaches the
                                // list only when it has an account.
                                myItems.add(map);
                            } else {
                                map.put("account_id", String.valueOf(0));
                                map.put("account_name", getResources().getString(R.string.default_value));
                                map.put("account_remark", getResources().getString(R.string.default_value));

                                if (!json_groups.getJSONObject(i).isNull("img_android"))
                                    map.put("account_icon", json_groups.getJSONObject(i).getString("img_android"));
                            }

                        }
                    }

                    // Read only after the rows are built, so a missing is_subscribe key throws
                    // here, leaving is_subscribe unchanged and the previous adapter in place.
                    is_subscribe = json_result.getBoolean("is_subscribe");

                    SimpleAdapter adapter = new SimpleAdapter(GroupChooseActivity.this, myItems,
                            R.layout.entry_group,
                            new String[]{"icon", "sub_name", "group_id", "group_name", "group_remark", "role_id", "role_name",
                                    "account_id", "account_name", "account_remark", "account_icon"
                            },
                            new int[]{R.id.img, R.id.lbl_sub_name, R.id.lbl_group_id, R.id.lbl_group_name, R.id.lbl_group_remark, R.id.lbl_role_id, R.id.lbl_role_name,
                                    R.id.lbl_account_id, R.id.lbl_account_name, R.id.lbl_account_remark, R.id.lbl_account_icon});

                    // This subclass binds each row itself in getView, so its from and to arrays
                    // are empty; getView reads the shared myItems list by position.
                    adapter = new SimpleAdapter(activity, myItems, R.layout.entry_group, new String[]{}, new int[]{}) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {

                            // Rows are reused, so every label, the icon and the delete button are
                            // set again on each bind; otherwise a recycled row would keep another
                            // group's values or delete listener.
                            if (convertView == null) {
                                LayoutInflater inflater =
                                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // Inflating with a null parent drops the layout params the row
                                // would otherwise take from the list.
                                convertView = inflater.inflate(R.layout.entry_group, null);
                            }

                            ImageView img_icon = convertView.findViewById(R.id.img);
                            // The icon value is a drawable id written as text, handed to
                            // getIdentifier as the drawable name to get an id for
                            // setImageResource.
                            img_icon.setImageResource(getResources().getIdentifier(myItems.get(position).get("icon"), "drawable", getPackageName()));

                            TextView lbl_sub_name = convertView.findViewById(R.id.lbl_sub_name);
                            lbl_sub_name.setText(myItems.get(position).get("sub_name"));

                            // Final so the delete confirmation can read this row's group id from
                            // the label when the user says yes.
                            final TextView lbl_group_id = convertView.findViewById(R.id.lbl_group_id);
                            lbl_group_id.setText(myItems.get(position).get("group_id"));

                            TextView lbl_group_name = convertView.findViewById(R.id.lbl_group_name);
                            lbl_group_name.setText(myItems.get(position).get("group_name"));

                            TextView lbl_group_remark = convertView.findViewById(R.id.lbl_group_remark);
                            lbl_group_remark.setText(myItems.get(position).get("group_remark"));

                            TextView lbl_role_id = convertView.findViewById(R.id.lbl_role_id);
                            lbl_role_id.setText(myItems.get(position).get("role_id"));

                            TextView lbl_role_name = convertView.findViewById(R.id.lbl_role_name);
                            lbl_role_name.setText(myItems.get(position).get("role_name"));

                            TextView lbl_account_id = convertView.findViewById(R.id.lbl_account_id);
                            lbl_account_id.setText(myItems.get(position).get("account_id"));

                            TextView lbl_account_name = convertView.findViewById(R.id.lbl_account_name);
                            lbl_account_name.setText(myItems.get(position).get("account_name"));

                            TextView lbl_account_remark = convertView.findViewById(R.id.lbl_account_remark);
                            lbl_account_remark.setText(myItems.get(position).get("account_remark"));

                            TextView lbl_account_icon = convertView.findViewById(R.id.lbl_account_icon);
                            lbl_account_icon.setText(myItems.get(position).get("account_icon"));

                            ImageView img_delete = convertView.findViewById(R.id.img_delete);
                            // Delete shows only for role_id 1, for a group other than the one
                            // stored as current, and never for the personal row. Example: with
                            // group 12 current, a role-1 row for group 15 shows the icon, while
                            // the row for 12 and the personal row (group 0) do not.
                            if (Integer.parseInt(((TextView) convertView.findViewById(R.id.lbl_role_id)).getText().toString()) == 1 &&
                                    Integer.parseInt(myItems.get(position).get("group_id")) != preferences.getInt(getResources().getString(R.string.pref_group_id), 0)
                                    && Integer.parseInt(myItems.get(position).get("group_id")) != 0) {

                                img_delete.setVisibility(View.VISIBLE);

                                img_delete.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AlertDialog.Builder(activity)
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setTitle(getResources().getString(R.string.deletion))
                                                .setMessage(getResources().getString(R.string.str_confirmation))
                                                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        deleteTask = new DeleteTask();
                                                        // The id is read from the label at confirmation
                                                        // time, not when the listener was set.
                                                        deleteTask.execute(
                                                                lbl_group_id.getText().toString()
                                                        );
                                                    }

                                                }).setNegativeButton(getResources().getString(R.string.no), null).show();
                                    }
                                });
                            }
                            else{
                                img_delete.setVisibility(View.GONE);
                            }

                            return convertView;
                        }
                    };

                    // The new adapter replaces the rows from any earlier load; the click listener
                    // set in onCreate keeps working with it.
                    list_view.setAdapter(adapter);

                    // The empty layout shows only when no row was built, as when there is no
                    // personal entry and no group with an account.
                    if (myItems.size() == 0) {
                        layout_empty.setVisibility(View.VISIBLE);
                        list_view.setVisibility(View.GONE);
                    } else {
                        layout_empty.setVisibility(View.GONE);
                        list_view.setVisibility(View.VISIBLE);
                    }

                } else if (result_code.equals(getResources().getString(R.string.api_result_code_session_expired))) {
                    Toast.makeText(activity,
                            getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, json_result.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(activity, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
