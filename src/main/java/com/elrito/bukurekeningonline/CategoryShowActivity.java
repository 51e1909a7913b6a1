/*
 * Shows one category loaded from the local CategoryRepo by the "id" extra, and lets a user with
 * role id 1 edit or delete it unless it is a general category. onCreate loads the record once,
 * onResume fills the views each time the screen returns, and onCreateOptionsMenu decides which
 * actions are visible. Editing hands the id and in_out value to CategoryAddActivity. Deleting asks
 * for confirmation, then DeleteTask posts the id to the server and, on success, clears the stored
 * category sync preference and closes the screen. The shared preferences supply the role, the
 * bearer token and the sync key used by these steps.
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
import android.widget.ImageView;
import android.widget.TextView;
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

public class CategoryShowActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_show);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.lbl_name = findViewById(R.id.lbl_name);
        this.lbl_type = findViewById(R.id.lbl_type);
        this.lbl_remark = findViewById(R.id.lbl_remark);
        this.lbl_created_name = findViewById(R.id.lbl_created_name);

        this.img_icon = findViewById(R.id.img_icon);

        this.categoryRepo = new CategoryRepo(CategoryShowActivity.this);

        this.preferences = getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        this.pref_editor = this.preferences.edit();

        Bundle extras = getIntent().getExtras();
        // getInt yields 0 when the "id" key is absent, and onResume skips filling the views when
        // the loaded category's id is 0.
        int id = extras.getInt("id");
        this.category = this.categoryRepo.detail(id);
        // activity holds this screen so the dialogs, intents and toasts built inside listeners and
        // DeleteTask have a context.
        this.activity = this;
    }

    @Override
    public void onResume(){
        super.onResume();
        // A category id of 0 leaves the labels and icon as the layout defines them.
        if(category.id != 0){
            try{
                lbl_name.setText(category.name);
                // The icon is looked up by the drawable name stored in category.img; getIdentifier
                // gives 0 for a name it cannot find.
                img_icon.setImageResource(getResources().getIdentifier(category.img, "drawable", getPackageName()));
                // An in_out of 0 titles the screen as an expense category, and any other value
                // titles it as an income category.
                if(category.in_out == 0){
                    setTitle(getResources().getString(R.string.expense_category));
                }else{
                    setTitle(getResources().getString(R.string.income_category));
                }
                // A null remark is shown as "-" rather than as an empty label.
                if(category.remark != null){
                    lbl_remark.setText(category.remark);
                }else{
                    lbl_remark.setText("-");
                }

            }catch (Exception e){
                // Any failure while filling the views is only logged, so the screen stays open
                // with whatever was already set.
                e.printStackTrace();
            }
        }
    }

    public void closeClicked(View v){
        finish();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        m = menu;

        itemEdit = menu.findItem(R.id.action_edit);
        // The items use action views, whose clicks do not reach onOptionsItemSelected on their
        // own; performIdentifierAction forwards them there as if the menu item were tapped.
        itemEdit.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m.performIdentifierAction(itemEdit.getItemId(),0);
            }
        });
        itemDelete = menu.findItem(R.id.action_delete);
        itemDelete.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m.performIdentifierAction(itemDelete.getItemId(),0);
            }
        });

        // Edit and delete are shown only when the category is not general (is_general is not 1)
        // and the stored role id is 1. A missing role preference reads as 0 and hides both.
        if(category.is_general == 1 || this.preferences.getInt(getResources().getString(R.string.pref_role_id), 0) != 1){
            itemDelete.setVisible(false);
            itemEdit.setVisible(false);
        }else{
            itemDelete.setVisible(true);
            itemEdit.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        switch(id){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_edit:
                // This screen finishes before the editor starts, so leaving CategoryAddActivity
                // does not return to this view with its old data.
                finish();
                Intent intent = new Intent(activity, CategoryAddActivity.class);
                intent.putExtra("id", this.category.id);
                // in_out is passed along with the id so the editor receives the category's type.
                intent.putExtra("in_out", this.category.in_out);
                startActivity(intent);
                return true;
            case R.id.action_delete:
                new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getString(R.string.deletion))
                    .setMessage(getResources().getString(R.string.delete_this_category_q))
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // A fresh DeleteTask is made on each confirmation because an AsyncTask
                            // can be executed only once.
                            deleteTask = new CategoryShowActivity.DeleteTask();
                            deleteTask.execute();
                        }
                    }).setNegativeButton(getResources().getString(R.string.no), null).show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Runs the delete request off the main thread. doInBackground returns the response body, an
     * empty string when the response has no entity, or null when any exception occurs, and
     * onPostExecute reads the server's code from that text.
     */
    private class DeleteTask extends AsyncTask<String, Integer, String> {

        private final ProgressDialog dialog = new ProgressDialog(activity);
        String result = "";

        @Override
        protected String doInBackground(String... arg0) {
            try{
                HttpClient client = new DefaultHttpClient();
                String api_link = getResources().getString(R.string.api_dev) + "/api/category/delete";
                HttpPost post = new HttpPost(api_link);

                // With no stored token, the header is "Bearer " followed by nothing.
                String bearer = "Bearer "+preferences.getString(getResources().getString(R.string.pref_token), "");

                post.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                post.setHeader("Authorization", bearer);
                JSONObject jsonObject = new JSONObject();
                // The id is sent as a JSON string: id 7 becomes {"id":"7"}.
                jsonObject.accumulate("id", String.valueOf(category.id));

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
            try{
                JSONObject obj = new JSONObject(result);
                String code = obj.getString(getResources().getString(R.string.api_code));
                if(code.equals(getResources().getString(R.string.api_result_code_success))){
                    //delete sync date
                    pref_editor.remove(getResources().getString(R.string.pref_sync_category));
                    // commit writes the removal to storage synchronously, before finish closes the
                    // screen.
                    pref_editor.commit();
                    finish();
                }else if(code.equals(getResources().getString(R.string.api_result_code_session_expired))){
                    Toast.makeText(activity, getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();
                    Helper.killSession(activity, preferences);
                }else{
                    String message = obj.getString(getResources().getString(R.string.api_msg));
                    // Any other code shows the server's api_msg in an error dialog. Its OK button
                    // starts another DeleteTask, which sends the same delete request again.
                    new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getString(R.string.error))
                        .setMessage(message)
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                deleteTask = new CategoryShowActivity.DeleteTask();
                                deleteTask.execute();
                            }
                        }).show();
                }
            }catch(Exception e){
                // A null result means the request itself failed, so the generic error is shown;
                // otherwise the message of the parse or lookup exception is shown.
                Toast.makeText(activity, result == null ? getResources().getString(R.string.error) : e.getMessage().toString(), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Loaded in onCreate and read by onResume, the menu, the edit intent and DeleteTask.
     */
    Category category;

    TextView lbl_name;
    TextView lbl_type;
    TextView lbl_remark;
    TextView lbl_created_name;

    ImageView img_icon;

    MenuItem itemEdit;
    MenuItem itemDelete;

    CategoryRepo categoryRepo;

    String json;
    /**
     * Opened under the pref_name file. pref_editor is its editor and is used to clear the sync key
     * after a delete.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor pref_editor;

    /**
     * Holds the most recently started delete task.
     */
    DeleteTask deleteTask;

    /**
     * Kept so the action-view click listeners can trigger their items through
     * performIdentifierAction.
     */
    Menu m;

    AppCompatActivity activity;
}
