/*
 * Signs the user in. loginClicked checks that both fields are filled and starts LoginTask. The
 * task posts the email, the password and the stored push token as JSON on a background thread,
 * then hands the raw reply to onPostExecute on the main thread. If the reply's code matches the
 * success code, the whole session is staged on prefEditor and written in one commit, and only then
 * does the next screen open; any other code shows the server's message. onCreate must have run
 * before a tap, because the task reads the views, preferences and editor that it sets.
 */
package com.elrito.bukurekeningonline;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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

/**
 * Signs in with email and password. On success the session, group and book are stored in the
 * preferences the other screens read, then MainActivity opens, or AccountAddActivity in starter
 * mode while the user's first book is not set up yet.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Opens the preferences file named by the pref_name resource. The editor is kept so every
        // session value can be staged and then written by the single commit in onPostExecute.
        this.preferences = getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        this.prefEditor = this.preferences.edit();

        this.txt_email = findViewById(R.id.txt_email);
        this.txt_password = findViewById(R.id.txt_password);

        // Kept so the inner LoginTask has this Activity for its dialog, toasts and intents.
        this.activity = this;
    }

    public void loginClicked(View v){
        Helper.closeSoftKeyboard(activity);
        // Only the empty string is refused. A field holding just spaces counts as filled and is
        // sent to the server as typed.
        if(!txt_email.getText().toString().equals("") && !txt_password.getText().toString().equals("")){
            // A new task object is made on each tap, because an AsyncTask instance can be executed
            // only once.
            new LoginTask().execute();
        }else{
            Toast.makeText(activity, getResources().getString(R.string.input_not_fulfilled), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the raw body, "" when the response has no entity, or null on any exception.
     */
    private class LoginTask extends AsyncTask<String, Integer, String> {

        /**
         * Built when loginClicked creates the task on the main thread. onPreExecute shows it
         * before the request starts.
         */
        private final ProgressDialog dialog = new ProgressDialog(activity);
        String result = "";

        @Override
        protected String doInBackground(String... arg0) {
            try{
                HttpClient client = new DefaultHttpClient();
                // The base address comes from the api_auth resource, and the path is appended to
                // it as plain text.
                HttpPost post = new HttpPost(getResources().getString(R.string.api_auth) + "/api/auth/login");

                post.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                // The stored token is sent even when signing in. With no token stored, the header
                // is "Bearer " followed by nothing.
                post.setHeader("Authorization", "Bearer " + preferences.getString(getResources().getString(R.string.pref_token), ""));
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("email", txt_email.getText().toString());
                jsonObject.accumulate("password", txt_password.getText().toString());
                jsonObject.accumulate("fcm_token", preferences.getString(getResources().getString(R.string.pref_fcm_token), null));

                // The body is encoded as UTF-8, so non-ASCII characters in the email or password
                // reach the server intact.
                post.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));

                HttpResponse response = client.execute(post);
                HttpEntity resEntity = response.getEntity();

                // With no entity, the field keeps its initial "". onPostExecute cannot parse that
                // and shows the parse error as a toast.
                if(resEntity != null){
                    result = EntityUtils.toString(resEntity);
                }
                return result;

            } catch (Exception e) {
                e.printStackTrace();
                // A null return means the request itself failed. Parsing null throws inside
                // onPostExecute's try, so a network failure ends as a toast of the exception's
                // message.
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
            // Dismissed before any parsing, so the dialog closes on the failure paths too.
            this.dialog.dismiss();
            try{
                JSONObject obj = new JSONObject(result);
                // A missing code key throws into the catch, and any value other than the
                // api_result_code_success text leads to the else branch. In both cases nothing is
                // committed.
                String code = obj.getString(getResources().getString(R.string.api_code));
                if(code.equals(getResources().getString(R.string.api_result_code_success))){
                    // A new session starts from an empty sync state and a full first load.
                    Helper.clearSyncGroup(activity, prefEditor);

                    // Each get* call here throws if the server leaves its key out, which jumps to
                    // the catch and skips the commit below. Only the four keys passed to
                    // putOptional may be absent or null.
                    prefEditor.putString(getResources().getString(R.string.pref_token), obj.getString("token"));
                    prefEditor.putInt(getResources().getString(R.string.pref_user_id), obj.getInt("user_id"));
                    prefEditor.putString(getResources().getString(R.string.pref_email), obj.getString("email"));
                    prefEditor.putString(getResources().getString(R.string.pref_username), obj.getString("username"));
                    putOptional(obj, "photo_url", R.string.pref_photo_url);
                    prefEditor.putInt(getResources().getString(R.string.pref_group_id), obj.getInt("group_id"));
                    prefEditor.putString(getResources().getString(R.string.pref_group_name), obj.getString("group_name"));
                    putOptional(obj, "group_remark", R.string.pref_group_remark);
                    prefEditor.putInt(getResources().getString(R.string.pref_role_id), obj.getInt("role_id"));
                    prefEditor.putString(getResources().getString(R.string.pref_role_name), obj.getString("role_name"));
                    prefEditor.putInt(getResources().getString(R.string.pref_account_id), obj.getInt("account_id"));
                    prefEditor.putString(getResources().getString(R.string.pref_account_name), obj.getString("account_name"));
                    prefEditor.putString(getResources().getString(R.string.pref_account_icon), obj.getString("account_icon"));
                    putOptional(obj, "account_remark", R.string.pref_account_remark);
                    prefEditor.putString(getResources().getString(R.string.pref_currency), obj.getString("currency"));
                    prefEditor.putString(getResources().getString(R.string.pref_currency_code), obj.getString("currency_code"));
                    putOptional(obj, "date_expire", R.string.pref_date_expire);
                    prefEditor.putBoolean(getResources().getString(R.string.pref_subscribed), obj.getBoolean("is_subscribe"));
                    // commit writes synchronously, so the screen started next reads the new
                    // session as soon as it opens.
                    prefEditor.commit();

                    Intent intent;
                    // getBoolean throws if is_starter is missing. Because the commit has already
                    // run, such a reply leaves the session stored while this screen stays open
                    // with an error toast.
                    if(obj.getBoolean("is_starter")){
                        // The first book is set up here; its fund call then opens MainActivity.
                        intent = new Intent(activity, AccountAddActivity.class);
                        // SettingsActivity opens the same screen with is_starter false to rename
                        // the book. Here, is_starter true marks the first setup.
                        intent.putExtra("is_create", false);
                        intent.putExtra("is_starter", true);
                    }else{
                        intent = new Intent(activity, MainActivity.class);
                    }
                    // Finishing this screen keeps it out of the back stack, so Back from the next
                    // screen does not return to sign-in.
                    finish();
                    startActivity(intent);
                }else{
                    // A failure reply must still carry the message key; otherwise getString throws
                    // and the toast shows the JSON error instead.
                    Toast.makeText(activity, obj.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }

            }catch(Exception e){
                // String.valueOf turns a null exception message into the text "null".
                Toast.makeText(activity, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Stores a text that the server may send as null; a null removes the stored value.
         */
        private void putOptional(JSONObject obj, String key, int prefKey){
            // isNull is true both for a missing key and for a JSON null. Either way the old
            // session's value is cleared rather than left behind for the new user.
            if(obj.isNull(key)){
                prefEditor.remove(getResources().getString(prefKey));
            }else{
                // optString runs only after the null check, so a number or boolean sent here is
                // stored as its text.
                prefEditor.putString(getResources().getString(prefKey), obj.optString(key));
            }
        }
    }

    /**
     * doInBackground reads these on the background thread when it builds the request, so it sends
     * the text present at that moment.
     */
    EditText txt_email, txt_password;

    AppCompatActivity activity;
    SharedPreferences preferences;
    SharedPreferences.Editor prefEditor;
}
