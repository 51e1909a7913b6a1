/*
 * Lets the user change their display name. onResume fills the field from the stored username, and
 * either the save button or the action_add item sends the new value. Both entry points close the
 * keyboard and refuse an empty name with an error toast. Otherwise PostTask posts the user id,
 * email and new name to the auth server's profile endpoint with the stored bearer token. On a
 * success code the new name is written back to the preferences and the screen closes. An
 * expired-session code ends the session through Helper, and any other code shows the server's
 * message.
 */
package com.elrito.bukurekeningonline;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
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

public class ChangeNameActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.preferences = getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        this.prefEditor = this.preferences.edit();

        this.txt_name = findViewById(R.id.txt_name);

        this.activity = this;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The field is reloaded on every resume, so it shows the saved name again after the screen
        // returns and replaces any unsaved edits.
        this.txt_name.setText(this.preferences.getString(getResources().getString(R.string.pref_username), ""));
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated here, so this screen adds no items of its own to the options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                Helper.closeSoftKeyboard(activity);
                finish();
                return true;
            case R.id.action_add:
                Helper.closeSoftKeyboard(activity);
                // Only an empty string is rejected; a name made only of spaces passes this check.
                if((!txt_name.getText().toString().equals(""))){
                    PostTask postTask = new PostTask();
                    postTask.execute();
                }else{
                    Toast.makeText(this,getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the same check and upload as the action_add item, for the layout's save button.
     */
    public void saveClicked(View v){
        Helper.closeSoftKeyboard(activity);
        if((!txt_name.getText().toString().equals(""))){
            PostTask postTask = new PostTask();
            postTask.execute();
        }else{
            Toast.makeText(this,getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the profile update off the main thread. doInBackground yields the reply body, "" when
     * the reply has no entity, or null on any exception.
     */
    private class PostTask extends AsyncTask<String, Integer, String> {

        private final ProgressDialog dialog = new ProgressDialog(activity);
        String result = "";

        @Override
        protected String doInBackground(String... arg0) {
            try{
                HttpClient client = new DefaultHttpClient();
                String api_link = getResources().getString(R.string.api_auth) + "/api/auth/profile";
                HttpPost post = new HttpPost(api_link);

                String bearer = "Bearer "+preferences.getString(getResources().getString(R.string.pref_token), "");

                post.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                post.setHeader("Authorization", bearer);
                JSONObject jsonObject = new JSONObject();
                // A missing user id preference is sent as 0, and a missing email is sent as "".
                jsonObject.accumulate("id", preferences.getInt(getResources().getString(R.string.pref_user_id), 0));
                jsonObject.accumulate("email", preferences.getString(getResources().getString(R.string.pref_email), ""));
                // The name is read from the field on the background thread, so the request carries
                // whatever the field holds when it is built.
                jsonObject.accumulate("name", txt_name.getText().toString());

                String json = "";
                json = jsonObject.toString();
                StringEntity entity = new StringEntity(json, "UTF-8");
                post.setEntity(entity);

                HttpResponse response = client.execute(post);
                HttpEntity resEntity = response.getEntity();

                if(resEntity != null){
                    result = EntityUtils.toString(resEntity);
                }
                return result;

            } catch
            (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.dialog.setMessage(getResources().getString(R.string.loading));
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            this.dialog.dismiss();
            try{
                JSONObject obj = new JSONObject(result);
                String code = obj.getString(getResources().getString(R.string.api_code));
                if(code.equals(getResources().getString(R.string.api_result_code_success))){
                    // The stored username is read from the field again after the reply, not taken
                    // from the JSON that was sent.
                    prefEditor.putString(getResources().getString(R.string.pref_username), txt_name.getText().toString());
                    prefEditor.commit();
                    Toast.makeText(activity, getResources().getString(R.string.success_update), Toast.LENGTH_SHORT).show();
                    finish();
                }else if(code.equals(getResources().getString(R.string.api_result_code_session_expired))){
                    Toast.makeText(activity, getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();
                    Helper.killSession(activity, preferences);
                }else{
                    // The server's api_msg is shown for a rejection, and the screen stays open for
                    // another try.
                    Toast.makeText(activity, obj.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }

            }catch(Exception e){
                // A failed request (null result) or an unreadable reply shows the screen's error.
                Toast.makeText(activity, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

        }
    }

    EditText txt_name;

    AppCompatActivity activity;
    /**
     * Shared with PostTask for the token, user id, email and username; prefEditor writes the new
     * username.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor prefEditor;
}
