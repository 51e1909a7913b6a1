/*
 * A form that either creates a group or renames the current one, depending on the "group_id" extra
 * (0 means create). saveClicked requires a non-empty name, then runs PostTask or UpdateTask, each
 * of which POSTs a JSON body with a bearer token from shared preferences to the auth API. Both
 * tasks show a progress dialog, read the reply's code field, and either finish, report an expired
 * session, or show the server's message. Only UpdateTask writes the new name and remark back into
 * preferences, which onResume reads to prefill the form.
 */
package com.elrito.bukurekeningonline;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GroupAddActivity extends AppCompatActivity {

    SharedPreferences preferences;
    SharedPreferences.Editor pref_editor;

    EditText txt_name, txt_remark;

    PostTask postTask;
    UpdateTask updateTask;

    AppCompatActivity activity;

    /**
     * 0 selects create mode; any other value selects rename mode.
     */
    int group_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_add);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = getSharedPreferences(getResources().getString(R.string.pref_name), MODE_PRIVATE);
        pref_editor = preferences.edit();

        txt_name = findViewById(R.id.txt_name);
        txt_remark = findViewById(R.id.txt_remark);

        activity = this;

        group_id = getIntent().getExtras().getInt("group_id");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                Helper.closeSoftKeyboard(activity);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so in rename mode the fields are reset to the stored values each
        // time the activity comes back to the foreground.
        if(group_id != 0){
            setTitle(getResources().getString(R.string.change_group_name));
            txt_name.setText(preferences.getString(getResources().getString(R.string.pref_group_name), ""));
            txt_remark.setText(preferences.getString(getResources().getString(R.string.pref_group_remark), ""));
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void saveClicked(View view){
        Helper.closeSoftKeyboard(activity);

        // Only the name is required; an empty remark is allowed and is left out of the request
        // body.
        if(!txt_name.getText().toString().equals("")) {
            if (group_id == 0) {
                // A new task object is built for each click because an AsyncTask instance can be
                // executed only once.
                postTask = new PostTask();
                postTask.execute();
            } else {
                updateTask = new UpdateTask();
                updateTask.execute();
            }
        }
        else{
            Toast.makeText(GroupAddActivity.this, "Error! Input Nama harus diisi!", Toast.LENGTH_LONG).show();
        }
    }

    private class UpdateTask extends AsyncTask<String, Integer, String>
    {
        /**
         * Created with the task, bound to the activity, and dismissed in onPostExecute whatever
         * the outcome.
         */
        private final ProgressDialog dialog = new ProgressDialog(activity);
        String result = "";

        @Override
        protected String doInBackground(String... strings) {
            try{
                HttpClient httpClient = new DefaultHttpClient();

                String url = getResources().getString(R.string.api_auth) + "/api/auth/groups/update";
                HttpPost httpPost = new HttpPost(url);
                httpPost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                // An empty stored token still sends the header, as "Bearer " followed by nothing.
                httpPost.setHeader("Authorization", "Bearer "+preferences.getString(getResources().getString(R.string.pref_token), ""));

                JSONObject json = new JSONObject();
                // The group id sent comes from preferences, not from the group_id extra; the extra
                // only decides that this task runs.
                json.accumulate("group_id", preferences.getInt(getResources().getString(R.string.pref_group_id), 0));
                json.accumulate("name", txt_name.getText().toString());
                // An empty remark is omitted entirely rather than sent as an empty string.
                if(!txt_remark.getText().toString().equals("")){
                    json.accumulate("remark", txt_remark.getText().toString());
                }

                String s = json.toString();
                // Encoding as UTF-8 keeps non-ASCII names intact in the request body.
                StringEntity stringEntity = new StringEntity(s, "UTF-8");
                httpPost.setEntity(stringEntity);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();

                // With no response entity, result stays "" and parsing it in onPostExecute throws,
                // so the catch there shows the exception message.
                if(httpEntity != null){
                    result = org.apache.http.util.EntityUtils.toString(httpEntity );
                }
            }
            catch(Exception e){
                e.printStackTrace();
                // Returning null on any network or JSON failure makes the JSONObject constructor
                // in onPostExecute throw, which lands in that method's catch block.
                return null;
            }

            return result;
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
            // Dismissed before parsing so the dialog closes even when the reply cannot be parsed.
            dialog.dismiss();

            try{
                JSONObject jsonObj = new JSONObject(result);
                // getString throws when the code field is missing, and that case is handled by the
                // catch below.
                String code = jsonObj.getString(getResources().getString(R.string.api_code));

                if(code.equals(getResources().getString(R.string.api_result_code_success))){
                    // Preferences are updated only after the server reports success, so onResume
                    // shows the saved values the next time.
                    pref_editor.putString(getResources().getString(R.string.pref_group_name), txt_name.getText().toString());

                    if(!txt_remark.getText().toString().equals("")) {
                        pref_editor.putString(getResources().getString(R.string.pref_group_remark), txt_remark.getText().toString());
                    }
                    else{
                        // Removing the key for a cleared remark makes onResume fall back to ""
                        // instead of showing the old remark.
                        pref_editor.remove(getResources().getString(R.string.pref_group_remark));
                    }

                    // commit writes synchronously, so the values are stored before finish closes
                    // the screen.
                    pref_editor.commit();

                    Toast.makeText(activity, "Nama Grup telah terubah!", Toast.LENGTH_SHORT).show();
                    finish();
                }
                else if(code.equals(getResources().getString(R.string.api_result_code_session_expired))){
                    // On an expired session the screen stays open with the form contents intact.
                    Toast.makeText(activity, getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();
                }
                else{
                    // Any other code shows the server's own message field.
                    Toast.makeText(activity, jsonObj.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }
            }
            catch(Exception e){
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class PostTask extends AsyncTask<String, Integer, String>
    {
        private final ProgressDialog dialog = new ProgressDialog(activity);

        String result = "";

        @Override
        protected String doInBackground(String... strings) {
            try{
                HttpClient httpClient = new DefaultHttpClient();

                String url = getResources().getString(R.string.api_auth) + "/api/auth/groups/add";
                HttpPost httpPost = new HttpPost(url);
                httpPost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                httpPost.setHeader("Authorization", "Bearer "+preferences.getString(getResources().getString(R.string.pref_token), ""));

                JSONObject json = new JSONObject();
                json.accumulate("name", txt_name.getText().toString());
                if(!txt_remark.getText().toString().equals("")){
                    json.accumulate("remark", txt_remark.getText().toString());
                }
                // app_slug is sent only when creating, not when renaming.
                json.accumulate("app_slug", getResources().getString(R.string.app_slug));

                String s = json.toString();
                StringEntity stringEntity = new StringEntity(s, "UTF-8");
                httpPost.setEntity(stringEntity);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();

                if(httpEntity != null){
                    result = EntityUtils.toString(httpEntity);
                }
            }
            catch(Exception e){
                e.printStackTrace();
                return null;
            }

            return result;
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

            try{
                JSONObject jsonObj = new JSONObject(result);
                String code = jsonObj.getString(getResources().getString(R.string.api_code));

                // Creating a group leaves the stored group name and remark unchanged.
                if(code.equals(getResources().getString(R.string.api_result_code_success))){
                    Toast.makeText(activity, "Grup telah terbuat!", Toast.LENGTH_LONG).show();
                    finish();
                }
                else if(code.equals(getResources().getString(R.string.api_result_code_session_expired))){
                    Toast.makeText(activity, getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(activity, jsonObj.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }
            }
            catch(Exception e){
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
