/*
 * A form screen for creating or editing one category (expense when in_out is 0, income otherwise),
 * which then sends it to a remote API. onCreate reads the id and in_out extras and fills the form
 * from CategoryRepo when id is non-zero. The chosen icon lives in two static fields that
 * iconClicked's screen can share and that onResume redraws. Saving goes through
 * onOptionsItemSelected, which starts AddTask for id 0 or UpdateTask otherwise. Each task posts
 * JSON off the main thread, then on the main thread either finishes the screen, ends the session
 * or shows the server's message.
 */
package com.elrito.bukurekeningonline;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CategoryAddActivity extends AppCompatActivity {
    AppCompatActivity activity;
    SharedPreferences preferences;
    SharedPreferences.Editor pref_editor;
    ConnectivityManager connectivityManager;
    CategoryRepo categoryRepo;

    ImageView img_icon;
    EditText txt_name, txt_remark;
    TextView lbl_type;
    Category category;
    /**
     * id 0 means a new category; any other value is the key loaded from CategoryRepo and sent to
     * the update endpoint. in_out 0 selects the expense labels and red save colours; any other
     * value selects income and green.
     */
    int id = 0, in_out = 0;

    /**
     * Kept as fields so onPause can cancel whichever request is still running.
     */
    AddTask addTask;
    UpdateTask updateTask;

    /**
     * Static, so the values outlive this instance and are seen by any code that reads or writes
     * the class fields. AddTask and UpdateTask send icon_id, and onResume draws icon_name.
     */
    static int icon_id = 1;
    static String icon_name = "ic_kat_other";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_add);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        img_icon = findViewById(R.id.img_icon);
        txt_name = findViewById(R.id.txt_name);
        lbl_type = findViewById(R.id.lbl_type);
        txt_remark = findViewById(R.id.txt_remark);

        activity = this;

        preferences = getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        pref_editor = preferences.edit();

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        categoryRepo = new CategoryRepo(this);

        // The extras must hold "id" and "in_out". An int extra that is absent reads as 0, which
        // means a new expense category.
        id = getIntent().getExtras().getInt("id");
        in_out = getIntent().getExtras().getInt("in_out");

        // Looked up even when id is 0. The result is only used in the id != 0 branch below.
        category = categoryRepo.detail(id);

        // The reset is needed because the static values may still hold the last screen's icon.
        icon_id = 1;
        icon_name = "ic_kat_other";

        // Four cases pick the title: expense or income, each either new or edit.
        if (in_out == 0) {
            if (id != 0)
                lbl_type.setText(getResources().getString(R.string.expense_category_edit));
            else
                lbl_type.setText(getResources().getString(R.string.expense_category));

        } else {
            if (id != 0)
                lbl_type.setText(getResources().getString(R.string.income_category_edit));
            else
                lbl_type.setText(getResources().getString(R.string.income_category));
        }

        if (id != 0) {
            // If category is null or a field is missing, the exception stops the fill. The form is
            // then left partly blank and keeps the default icon set above.
            try {
                txt_name.setText(category.name);

                if (category.remark != null)
                    txt_remark.setText(category.remark);

                icon_name = category.img;
                // The numeric id sent to the server is derived from the stored image name, so
                // icon_id and icon_name start out matching.
                icon_id = Helper.getIconId(getBaseContext(), category.img);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            icon_id = 1;
            icon_name = "ic_kat_other";
        }
    }

    MenuItem itemSave;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is closed before any menu action, including plain back navigation.
        Helper.closeSoftKeyboard(activity);

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                return true;

            case R.id.action_save:
                // The network is checked before the name. With no connection, the toast says so
                // even when the name is empty.
                if (Helper.isConnected(connectivityManager)) {
                    // Only a fully empty name is rejected. A name of just spaces passes and is
                    // sent as is.
                    if (txt_name.getText().toString().equals(""))
                        Toast.makeText(activity, getResources().getString(R.string.input_is_empty), Toast.LENGTH_LONG).show();
                    else {
                        if (id == 0) {
                            addTask = new AddTask();
                            addTask.execute();
                        } else {
                            updateTask = new UpdateTask();
                            updateTask.execute();
                        }
                    }
                } else
                    Toast.makeText(activity, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    TextView lbl_save;
    ImageView img_save;
    Menu m;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);

        m = menu;

        itemSave = menu.findItem(R.id.action_save);
        // A menu item with a custom action view does not reach onOptionsItemSelected by itself.
        // This listener routes taps through performIdentifierAction so the save logic above runs.
        itemSave.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m.performIdentifierAction(itemSave.getItemId(), Menu.FLAG_PERFORM_NO_CLOSE);
            }
        });

        // The label and image are looked up inside the custom action view, which the menu_save
        // layout must provide.
        lbl_save = (TextView) itemSave.getActionView().findViewById(R.id.lbl_save);
        img_save = (ImageView) itemSave.getActionView().findViewById(R.id.img_save);

        // Tints the save button to match the category type chosen by in_out.
        if (in_out == 0) { //Keluar
            lbl_save.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
            img_save.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.red), PorterDuff.Mode.MULTIPLY);
        } else {
            lbl_save.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
            img_save.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.green), PorterDuff.Mode.MULTIPLY);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the screen, not only the first, so the image follows icon_name
        // if it changed while another screen was in front. The drawable is looked up by name in
        // this package.
        img_icon.setImageResource(getResources().getIdentifier(icon_name, "drawable", getPackageName()));
    }

    @Override
    public void onPause() {
        super.onPause();

        // A task still running when the screen leaves the foreground is cancelled with
        // interruption. After that, AsyncTask does not call its onPostExecute.
        if (addTask != null) {
            if (addTask.getStatus() == AsyncTask.Status.RUNNING)
                addTask.cancel(true);
        }

        if (updateTask != null) {
            if (updateTask.getStatus() == AsyncTask.Status.RUNNING)
                updateTask.cancel(true);
        }
    }

    /**
     * Only starts the icon grid in "category" mode. The pick is read back through the static icon
     * fields when onResume runs.
     */
    public void iconClicked(View v) {
        Intent detailIntent = new Intent(getApplicationContext(), GridIconsActivity.class);
        detailIntent.putExtra("mode", "category");
        startActivity(detailIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Posts a new category. The network work runs in doInBackground; the dialog and result
     * handling run on the main thread.
     */
    private class AddTask extends AsyncTask<String, Integer, String> {
        private final ProgressDialog dialog = new ProgressDialog(activity);
        /**
         * Stays "" if the response has no body. onPostExecute then fails to parse "" and shows the
         * parser's message rather than the no-internet text.
         */
        String result = "";

        @Override
        protected String doInBackground(String... args) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                String url = getResources().getString(R.string.api_dev) + "/api/group/category/add";
                HttpPost httpPost = new HttpPost(url);

                httpPost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                // A missing token is sent as "Bearer " with nothing after it.
                httpPost.setHeader("Authorization", "Bearer " + preferences.getString(getResources().getString(R.string.pref_token), ""));

                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("name", txt_name.getText());
                // account_id and in_out are sent as strings, while icon_id and group_id go as
                // numbers. A missing account or group preference is sent as 0.
                jsonObject.accumulate("account_id", String.valueOf(preferences.getInt(getResources().getString(R.string.pref_account_id), 0)));
                jsonObject.accumulate("in_out", String.valueOf(in_out));
                jsonObject.accumulate("icon_id", icon_id);

                // remark is left out of the JSON when the field is empty, rather than sent as "".
                if (!txt_remark.getText().toString().equals(""))
                    jsonObject.accumulate("remark", txt_remark.getText());

                jsonObject.accumulate("group_id", preferences.getInt(getResources().getString(R.string.pref_group_id), 0));

                String json = jsonObject.toString();
                StringEntity stringEntity = new StringEntity(json, "UTF-8");
                httpPost.setEntity(stringEntity);

                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                // Example: a 200 response with body {"code":...} sets result to that text. A
                // response with no entity returns "".
                if (entity != null) {
                    result = EntityUtils.toString(entity);
                }

                return result;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // On any failure null is returned. In onPostExecute, new JSONObject(null) then throws
            // and the no-internet message is shown.
            return null;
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
            dialog.dismiss();

            try {
                // The branch depends on the "code" field, whose key and expected values come from
                // string resources. A reply without that key throws and falls into the catch.
                JSONObject jsonResponse = new JSONObject(result);
                String code = jsonResponse.getString(getResources().getString(R.string.api_code));

                if (code.equals(getResources().getString(R.string.api_result_code_success))) {
                    // On success the stored sync-category preference is removed and committed
                    // synchronously before the screen closes.
                    pref_editor.remove(getResources().getString(R.string.pref_sync_category));
                    pref_editor.commit();

                    finish();
                } else if (code.equals(getResources().getString(R.string.api_result_code_session_expired))) {
                    Toast.makeText(activity, getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();

                    // After telling the user, the session is cleared through Helper.killSession.
                    Helper.killSession(activity, preferences);
                } else
                    Toast.makeText(activity, jsonResponse.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                // A null result (network or other failure in doInBackground) shows the no-internet
                // text. Any other parse or field error shows the exception's message.
                Toast.makeText(activity, result == null ? getResources().getString(R.string.no_internet) : ex.getMessage().toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same flow as AddTask but for an existing category. It posts to the update endpoint and sends
     * only id, name, icon_id and an optional remark.
     */
    private class UpdateTask extends AsyncTask<String, Integer, String> {
        private final ProgressDialog dialog = new ProgressDialog(activity);
        String result = "";

        @Override
        protected String doInBackground(String... args) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                String url = getResources().getString(R.string.api_dev) + "/api/category/update";
                HttpPost httpPost = new HttpPost(url);

                httpPost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                httpPost.setHeader("Authorization", "Bearer " + preferences.getString(getResources().getString(R.string.pref_token), ""));

                JSONObject jsonObject = new JSONObject();
                // The id is sent as a string, as account_id is in AddTask. in_out, account and
                // group are not sent on update.
                jsonObject.accumulate("id", String.valueOf(id));
                jsonObject.accumulate("name", txt_name.getText().toString());
                jsonObject.accumulate("icon_id", icon_id);

                if (!txt_remark.getText().toString().equals(""))
                    jsonObject.accumulate("remark", txt_remark.getText());

                String json = jsonObject.toString();
                StringEntity stringEntity = new StringEntity(json, "UTF-8");
                httpPost.setEntity(stringEntity);

                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    result = EntityUtils.toString(entity);
                }

                return result;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // On any failure in doInBackground, null is returned, which onPostExecute reports as
            // no internet.
            return null;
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
            dialog.dismiss();

            try {
                JSONObject jsonResponse = new JSONObject(result);
                String code = jsonResponse.getString(getResources().getString(R.string.api_code));

                // Success, session-expired and other codes are handled exactly as in
                // AddTask.onPostExecute.
                if (code.equals(getResources().getString(R.string.api_result_code_success))) {
                    pref_editor.remove(getResources().getString(R.string.pref_sync_category));
                    pref_editor.commit();

                    finish();
                } else if (code.equals(getResources().getString(R.string.api_result_code_session_expired))) {
                    Toast.makeText(activity, getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();

                    Helper.killSession(activity, preferences);
                } else
                    Toast.makeText(activity, jsonResponse.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Toast.makeText(activity, result == null ? getResources().getString(R.string.no_internet) : ex.getMessage().toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
