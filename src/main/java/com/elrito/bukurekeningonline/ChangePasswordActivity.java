/*
 * Changes the account password. The user types the current password and the new one twice. Either
 * the save button or the action_add item checks that all three fields are filled and that the two
 * new entries match before UpdateTask runs. UpdateTask posts the three values as JSON with the
 * stored bearer token to the auth server's password endpoint. For every reply it can parse, the
 * api_msg is shown as a toast, and then the reply code decides the outcome: success closes the
 * screen, an expired session ends it through Helper, and any other code leaves the form open.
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

public class ChangePasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.txt_old_password = findViewById(R.id.txt_old_password);
        this.txt_new_password = findViewById(R.id.txt_new_password);
        this.txt_new_password_re = findViewById(R.id.txt_new_password_re);

        this.activity = this;
        // Preferences are only read on this screen, for the bearer token and for
        // Helper.killSession; it stores nothing.
        this.preferences = getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is closed for every item, including the up button, before the switch runs.
        Helper.closeSoftKeyboard(activity);
        int id = item.getItemId();
        switch(id){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_add:
                Helper.closeSoftKeyboard(activity);
                // Empty fields are checked before the match, so a partly empty form reports
                // input_not_fulfilled, not password_not_match.
                if(!txt_old_password.getText().toString().equals("") && !txt_new_password.getText().toString().equals("") && !txt_new_password_re.getText().toString().equals("")){
                    // A new password "abcd" retyped as "abce" shows password_not_match and sends
                    // nothing.
                    if(!txt_new_password.getText().toString().equals(txt_new_password_re.getText().toString())){
                        Toast.makeText(this, getResources().getString(R.string.password_not_match), Toast.LENGTH_LONG).show();
                    }else{
                        UpdateTask updateTask = new UpdateTask();
                        updateTask.execute();

                    }
                }else{
                    Toast.makeText(activity, getResources().getString(R.string.input_not_fulfilled), Toast.LENGTH_SHORT).show();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Mirrors the action_add branch, for the layout's save button.
     */
    public void saveClicked(View v){
        Helper.closeSoftKeyboard(activity);
        if(!txt_old_password.getText().toString().equals("") && !txt_new_password.getText().toString().equals("") && !txt_new_password_re.getText().toString().equals("")){
            if(!txt_new_password.getText().toString().equals(txt_new_password_re.getText().toString())){
                Toast.makeText(this, getResources().getString(R.string.password_not_match), Toast.LENGTH_LONG).show();
            }else{
                UpdateTask updateTask = new UpdateTask();
                updateTask.execute();
            }
        }else{
            Toast.makeText(activity, getResources().getString(R.string.input_not_fulfilled), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the password change off the main thread. doInBackground yields the reply body, "" when
     * the reply has no entity, or null on any exception.
     */
    private class UpdateTask extends AsyncTask<String, Integer, String> {

        private final ProgressDialog dialog = new ProgressDialog(activity);
        String result = "";

        @Override
        protected String doInBackground(String... arg0) {
            try{
                HttpClient client = new DefaultHttpClient();
                String api_link = getResources().getString(R.string.api_auth) + "/api/auth/password";
                HttpPost post = new HttpPost(api_link);

                String bearer = "Bearer "+preferences.getString(getResources().getString(R.string.pref_token), "");

                post.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                post.setHeader("Authorization", bearer);
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("current_password", txt_old_password.getText().toString());
                jsonObject.accumulate("new_password", txt_new_password.getText().toString());
                // confirm_password is sent as well, so the server receives both typed copies even
                // though they were already compared here.
                jsonObject.accumulate("confirm_password", txt_new_password_re.getText().toString());

                String cloudJson = "";
                cloudJson = jsonObject.toString();
                StringEntity entity = new StringEntity(cloudJson, "UTF-8");
                post.setEntity(entity);

                HttpResponse response = client.execute(post);
                HttpEntity resEntity = response.getEntity();

                if(resEntity != null){
                    result = EntityUtils.toString(resEntity);
                }

                return result;

            } catch(Exception e) {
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
            // code starts as "", so when parsing fails the finally block matches neither code and
            // the screen stays open.
            String code = "";
            try{
                JSONObject obj = new JSONObject(result);
                code = obj.getString(getResources().getString(R.string.api_code));
                // The server's message is shown for every parsed reply, success included, before
                // the code is acted on.
                Toast.makeText(activity, obj.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
            }catch(Exception e){
                Toast.makeText(activity, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
            } finally {
                // The finally block runs after both the normal path and the catch, so the outcome
                // depends only on whether a code was read.
                if(code.equals(getResources().getString(R.string.api_result_code_success))){
                    finish();
                }else if(code.equals(getResources().getString(R.string.api_result_code_session_expired))){
                    Toast.makeText(activity, getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();
                    Helper.killSession(activity, preferences);
                }
            }

        }
    }

    EditText txt_old_password;
    EditText txt_new_password;
    EditText txt_new_password_re;

    AppCompatActivity activity;
    SharedPreferences preferences;
}
