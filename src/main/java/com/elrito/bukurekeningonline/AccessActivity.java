/*
 * Shows the current account and group settings stored in shared preferences in two tabs, and
 * manages the group's user list through a remote API. onCreate wires the views, the tabs and the
 * list click listener once. onResume refreshes every label from preferences each time the screen
 * returns. When a group id other than 0 is stored and Helper.isConnected passes, onResume also
 * starts FetchTask, which fills the user list and the isSubscribe flag. fabAddUserClicked waits
 * for that flag before starting AddUserTask, and a list row click can start RemoveUserTask; after
 * either succeeds, onResume is called directly so the list is fetched again.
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
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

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
 * All network work runs in the three inner AsyncTask classes, which read the token and group id
 * from the same preferences object and post results back to these views on the main thread.
 */
public class AccessActivity extends AppCompatActivity {

    SharedPreferences preferences;
    /**
     * A new instance is made for every removal, because an AsyncTask can be executed only once.
     */
    RemoveUserTask removeUserTask;
    ConnectivityManager connectivityManager;
    AppCompatActivity activity;
    RelativeLayout layout_group;
    LinearLayout layout_account;
    TextView lbl_group_name, lbl_group_remark, lbl_account_name, lbl_account_remark,
            lbl_role_name, lbl_group_users, lbl_currency;
    ImageView img_account, img_group_edit, img_account_edit;
    ListView list_view;
    TabHost tab_host;
    FloatingActionButton fab_add_user;
    CardView card_group_users;
    AlertDialog.Builder builder;
    /**
     * The order matters: the row dialog treats index 0 as delete, and any other index, here only
     * close, just lets the list dialog dismiss itself.
     */
    CharSequence[] chooses;
    /**
     * Rebuilt from scratch on each successful fetch; the adapter's getView reads this field
     * directly rather than the list passed to its constructor.
     */
    ArrayList<HashMap<String, String>> arrList;
    DecimalFormat myFormat;
    AddUserTask addUserTask;
    /**
     * Stays null until FetchTask parses a successful response; fabAddUserClicked refuses to
     * proceed while it is null, and false leads to the subscription dialog instead of the add-user
     * prompt.
     */
    Boolean isSubscribe=null;
    Menu m;
    /**
     * Both are looked up in onCreateOptionsMenu, so they are null until the action bar menu has
     * been created.
     */
    MenuItem menuItem, itemChange=null, itemMigrate=null;
    /**
     * Kept as a field so onPause can cancel a fetch still in flight.
     */
    FetchTask fetchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        preferences = getSharedPreferences(getResources().getString(R.string.pref_name), MODE_PRIVATE);
        // The number pattern comes from preferences with a resource default; a stored pattern that
        // DecimalFormat rejects throws IllegalArgumentException here, and onCreate fails.
        myFormat = new DecimalFormat(preferences.getString(getResources().getString(R.string.pref_format), getResources().getString(R.string.format_default)));
        // Anonymous listeners and the inner tasks use this reference to build AlertDialog and
        // ProgressDialog, which need an activity context rather than the base or application
        // context.
        activity = this;
        layout_group = findViewById(R.id.layout_group);
        layout_account = findViewById(R.id.layout_account);
        lbl_group_name = findViewById(R.id.lbl_group_name);
        lbl_role_name = findViewById(R.id.lbl_role_name);
        lbl_group_remark = findViewById(R.id.lbl_group_remark);
        lbl_account_remark = findViewById(R.id.lbl_account_remark);
        lbl_account_name = findViewById(R.id.lbl_account_name);
        img_account = findViewById(R.id.img_account);
        img_group_edit = findViewById(R.id.img_group_edit);
        img_account_edit = findViewById(R.id.img_account_edit);
        list_view = findViewById(R.id.list_view);
        tab_host = findViewById(R.id.tab_host);
        fab_add_user = findViewById(R.id.fab_add_user);
        card_group_users = findViewById(R.id.card_group_users);
        lbl_group_users = findViewById(R.id.lbl_group_users);
        lbl_currency = findViewById(R.id.lbl_currency);
        connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        getSupportActionBar().setElevation(0f);
        // Built once so each row click reuses the same two labels.
        chooses = new CharSequence[]{getResources().getString(R.string.delete), getResources().getString(R.string.close)};

        //tab
        tab_host.setup();

        // The group tab is added first, so it has index 0 and the account tab index 1;
        // onTabChanged and the edit menu action both rely on these indexes.
        TabHost.TabSpec spec = tab_host.newTabSpec(getResources().getString(R.string.group));
        spec.setContent(R.id.layout_1);
        spec.setIndicator(getResources().getString(R.string.group));
        tab_host.addTab(spec);

        spec = tab_host.newTabSpec(getResources().getString(R.string.account));
        spec.setContent(R.id.layout_2);
        spec.setIndicator(getResources().getString(R.string.account));
        tab_host.addTab(spec);

        // Sets the title text of every tab to black; the current tab is then set again below.
        for(int i=0;i<tab_host.getTabWidget().getChildCount();i++)
        {
            TextView tv = (TextView) tab_host.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(R.color.black));
        }
        TextView tv = (TextView) tab_host.getCurrentTabView().findViewById(android.R.id.title);
        tv.setTextColor(getResources().getColor(R.color.black));

        //list_view
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final String delete = getResources().getString(R.string.delete);
                final String close = getResources().getString(R.string.close);

                final TextView lbl_id, lbl_email;
                // The id and email come from the row's own TextViews, which getView filled from
                // arrList, so what is read is what the row shows.
                lbl_id = view.findViewById(R.id.lbl_id);
                lbl_email = view.findViewById(R.id.lbl_email);

                // Only role id 1 may manage users; a missing preference defaults to 0 and is
                // refused.
                if(preferences.getInt(getResources().getString(R.string.pref_role_id), 0)!=1){
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.you_have_to_be_master), Toast.LENGTH_LONG).show();
                    return;
                }

                // Exact, case-sensitive string comparison; a stored email that differs only in
                // letter case from the row would not block the action.
                if(preferences.getString(getResources().getString(R.string.pref_email), getResources().getString(R.string.default_value)).equals(lbl_email.getText().toString())){
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.you_cant_change_ur_own_account), Toast.LENGTH_LONG).show();
                    return;
                }

                builder = new AlertDialog.Builder(activity);
                builder.setItems(chooses, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion needs a second yes/no confirmation; choosing close does nothing
                        // here, and the item dialog dismisses itself.
                        if (which == 0) {
                            new AlertDialog.Builder(activity)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(getResources().getString(R.string.deletion))
                                    .setMessage(getResources().getString(R.string.remove_this_user_from_group_q))
                                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            removeUserTask = new RemoveUserTask();
                                            // Sends the row's lbl_id text, the "id" field of the
                                            // group entry, not the user_id.
                                            removeUserTask.execute(lbl_id.getText().toString());
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.no), null).show();
                        }
                    }

                });
                builder.show();
            }
        });

        //Tab change listener
        tab_host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Shows the group layout for tab 0 and the account layout for any other tab, in
                // addition to the tab content set by the TabSpecs.
                if(tab_host.getCurrentTab()==0){
                    layout_group.setVisibility(View.VISIBLE);
                    layout_account.setVisibility(View.GONE);
                }else{
                    layout_group.setVisibility(View.GONE);
                    layout_account.setVisibility(View.VISIBLE);
                }
            }
        });

        // The change listener fires only on a change, so the initial visibility is set here to
        // match tab 0, which is current after setup.
        layout_account.setVisibility(View.GONE);
        layout_group.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_access, menu);
        // Keeps the menu so other code can reach its items after creation.
        m = menu;

        itemChange = menu.findItem(R.id.action_change);
        itemMigrate = menu.findItem(R.id.action_migrate);
        // Migrate is offered only while the stored group id is 0, the default when no group
        // preference is set.
        if(preferences.getInt(getResources().getString(R.string.pref_group_id), 0)==0){
            itemMigrate.setVisible(true);
        }else{
            itemMigrate.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_edit:
                // Runs the click handler attached to the edit image of the visible tab, so the
                // menu action and the image behave the same.
                if(tab_host.getCurrentTab()==0){
                    img_group_edit.performClick();
                }else{
                    img_account_edit.performClick();
                }
                return true;
            case R.id.action_migrate:
                Intent i = new Intent(activity, GroupChooseActivity.class);
                // The same target activity is opened by changeGroupClicked with is_migrate false;
                // only this extra tells the two entry points apart.
                i.putExtra("is_migrate", true);
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a task in the RUNNING state is cancelled; cancel(true) may interrupt the background
        // thread, and onCancelled then runs instead of onPostExecute, dismissing the blocking
        // dialog.
        if(fetchTask!=null){
            if(fetchTask.getStatus() == AsyncTask.Status.RUNNING){
                fetchTask.cancel(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The icon is looked up by drawable name from preferences; getIdentifier returns 0 when no
        // drawable has that name.
        img_account.setImageResource(getResources().getIdentifier(
                preferences.getString(getResources().getString(R.string.pref_account_icon), getResources().getString(R.string.default_account_icon_name)),
                "drawable", getPackageName()));
        lbl_account_name.setText(preferences.getString(getResources().getString(R.string.pref_account_name), getResources().getString(R.string.default_value)));
        lbl_account_remark.setText(preferences.getString(getResources().getString(R.string.pref_account_remark), getResources().getString(R.string.default_value)));

        // With group id 0, all user-management views are hidden and no fetch is started, so
        // isSubscribe keeps whatever value it had, null on a first visit.
        if(preferences.getInt(getResources().getString(R.string.pref_group_id), 0)==0){
            fab_add_user.setVisibility(View.GONE);
            lbl_group_users.setVisibility(View.GONE);
            card_group_users.setVisibility(View.GONE);
            img_group_edit.setVisibility(View.GONE);

            lbl_group_name.setText(getResources().getString(R.string.default_group_name));
            // The label reads as the currency code, then Helper's name and then Helper's symbol
            // for that code, joined by " - "; for a stored code "USD" it starts "USD - ".
            lbl_currency.setText(preferences.getString(getResources().getString(R.string.pref_currency_code), getResources().getString(R.string.default_currency_code)) +" - "+
                    Helper.getCurrencyName(getApplicationContext(),
                            preferences.getString(getResources().getString(R.string.pref_currency_code), getResources().getString(R.string.default_currency_code))) +" - " +
                    Helper.getCurrencySymbol(getApplicationContext(),
                            preferences.getString(getResources().getString(R.string.pref_currency_code), getResources().getString(R.string.default_currency_code))));
            lbl_group_remark.setText(getResources().getString(R.string.default_value));
            lbl_role_name.setText(getResources().getString(R.string.default_role_name));
        }else{
            // Both branches build the same currency label; only this branch shows the user list
            // and reads the group name, remark and role from preferences.
            fab_add_user.setVisibility(View.VISIBLE);
            lbl_group_users.setVisibility(View.VISIBLE);
            card_group_users.setVisibility(View.VISIBLE);
            img_group_edit.setVisibility(View.VISIBLE);

            lbl_group_name.setText(preferences.getString(getResources().getString(R.string.pref_group_name), getResources().getString(R.string.default_group_name)));
            lbl_group_remark.setText(preferences.getString(getResources().getString(R.string.pref_group_remark), getResources().getString(R.string.default_value)));
            lbl_role_name.setText(preferences.getString(getResources().getString(R.string.pref_role_name), getResources().getString(R.string.default_role_name)));
            lbl_currency.setText(preferences.getString(getResources().getString(R.string.pref_currency_code), getResources().getString(R.string.default_currency_code)) +" - "+
                    Helper.getCurrencyName(getApplicationContext(),
                            preferences.getString(getResources().getString(R.string.pref_currency_code), getResources().getString(R.string.default_currency_code))) +" - " +
                    Helper.getCurrencySymbol(getApplicationContext(),
                            preferences.getString(getResources().getString(R.string.pref_currency_code), getResources().getString(R.string.default_currency_code))));

            // Only mobile data or Wi-Fi triggers the fetch.
            if(Helper.isConnected(connectivityManager)){
                // A fresh task on every resume, since the previous one was either finished or
                // cancelled in onPause.
                fetchTask = new FetchTask();
                fetchTask.execute();
            }
        }
    }

    /**
     * Opens the group chooser in non-migrate mode; compare the action_migrate menu item, which
     * passes true.
     */
    public void changeGroupClicked(View v){
        Intent i = new Intent(activity, GroupChooseActivity.class);
        i.putExtra("is_migrate", false);
        startActivity(i);
    }

    public void addGroupClicked(View v){
        Intent intent = new Intent(getApplicationContext(), GroupAddActivity.class);
        // Passes group_id 0, while editGroupClicked passes the stored non-zero group id.
        intent.putExtra("group_id", 0);
        startActivity(intent);
    }

    /**
     * The role check runs before the group check, so a non-master user in the default group sees
     * the master toast, not the group-name message.
     */
    public void editGroupClicked(View v){
        if(preferences.getInt(getResources().getString(R.string.pref_role_id), 0)!=1){
            Toast.makeText(getBaseContext(), getResources().getString(R.string.you_have_to_be_master), Toast.LENGTH_LONG).show();
            return;
        }

        if(preferences.getInt(getResources().getString(R.string.pref_group_id), 0)==0){
            Toast.makeText(activity, getResources().getString(R.string.group_name_cant_be_changed), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(getBaseContext(), GroupAddActivity.class);
        intent.putExtra("group_id", preferences.getInt(getResources().getString(R.string.pref_group_id), 0));
        startActivity(intent);
    }

    /**
     * Only role id 1 reaches the account editor, opened with both is_create and is_starter false.
     */
    public void editAccountClicked(View v){
        if(preferences.getInt(getResources().getString(R.string.pref_role_id), 0)==1){
            Intent intent = new Intent(getBaseContext(), AccountAddActivity.class);
            intent.putExtra("is_create", false);
            intent.putExtra("is_starter", false);
            startActivity(intent);
        }else{
            Toast.makeText(activity, getResources().getString(R.string.you_have_to_be_master), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks run in a fixed order: data loaded, a real group, master role, an active subscription;
     * only when all pass is the email prompt shown.
     */
    public void fabAddUserClicked(View v){
        // isSubscribe is null until a fetch succeeds, which also covers a fetch that failed or
        // never ran.
        if(isSubscribe==null){
            Toast.makeText(activity, getResources().getString(R.string.please_wait_loading_data), Toast.LENGTH_LONG).show();
            return;
        }

        if(preferences.getInt(getResources().getString(R.string.pref_group_id), 0)==0){
            // The message text is hard-coded here instead of coming from string resources like the
            // other messages.
            new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("Anda tidak bisa menambah pengguna lain di Grup anda sendiri! Silahkan anda membuat Grup baru untuk menambah pengguna lain dengan klik tombol kanan atas!")
                    .setPositiveButton(getResources().getString(R.string.ok), null).show();
            return;
        }

        if(preferences.getInt(getResources().getString(R.string.pref_role_id), 0)!=1){
            Toast.makeText(getBaseContext(), getResources().getString(R.string.you_have_to_be_master), Toast.LENGTH_LONG).show();
            return;
        }

        // Unboxing the Boolean is safe here because the null case returned above.
        if(isSubscribe==false){
            builder = new AlertDialog.Builder(activity);
            builder.setTitle(getResources().getString(R.string.subscription_expired));
            builder.setMessage(getResources().getString(R.string.subscription_expired_desc));
            // The positive button leads to SubscriptionActivity; no is simply closes the dialog.
            builder.setPositiveButton(getResources().getString(R.string.extend_subscription), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(activity, SubscriptionActivity.class));
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.no), null);
            builder.show();
            return;
        }

        // This local builder shadows the field of the same name, so the field keeps whichever
        // dialog builder was set last.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.add_user));
        final EditText input = new EditText(activity);
        // The email keyboard variant only changes the keyboard; the text itself is not checked for
        // a valid address format.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        builder.setView(input);
        builder.setMessage(getResources().getString(R.string.enter_email_to_group));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Only an empty entry is rejected; whitespace or any other text is sent to the
                // server as typed.
                if(input.getText().toString().equals("")){
                    Toast.makeText(activity, "Anda harus memasukkan E-Mail", Toast.LENGTH_LONG).show();
                    return;
                }

                // The dialog closes when OK is pressed, and the result appears later through
                // AddUserTask's own dialogs.
                addUserTask = new AddUserTask();
                addUserTask.execute(input.getText().toString());
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Loads the current group's users; its String params are not read, and doInBackground returns
     * null after an exception, or the raw response body otherwise.
     */
    private class FetchTask extends AsyncTask<String,Integer,String> {

        /**
         * Stays an empty string when the response has no entity, which then fails JSON parsing in
         * onPostExecute.
         */
        String result="";
        /**
         * The dialog is not cancelable, so the screen is blocked until onPostExecute dismisses it
         * in its finally block, or onCancelled when onPause cancels the task.
         */
        private final ProgressDialog dialog = new ProgressDialog(activity);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setCancelable(false);
            dialog.setMessage(getResources().getString(R.string.loading));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params){
            try{
                // The request is a JSON POST with a bearer token; a missing token preference gives
                // the header value "Bearer " with nothing after it.
                HttpClient httpClient = new DefaultHttpClient();
                String URL = getResources().getString(R.string.api_auth)+"/api/auth/group/users";

                HttpPost httpPost = new HttpPost(URL);
                httpPost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                httpPost.setHeader("Authorization", "Bearer "+preferences.getString(getResources().getString(R.string.pref_token), ""));

                JSONObject json = new JSONObject();
                // accumulate on a new JSONObject acts like put, so the body is {"group_id":
                // <stored id>, "app_slug": <resource value>}.
                json.accumulate("group_id", preferences.getInt(getResources().getString(R.string.pref_group_id), 0));
                json.accumulate("app_slug", getResources().getString(R.string.app_slug));

                String str = json.toString();
                StringEntity se = new StringEntity(str, "UTF-8");
                httpPost.setEntity(se);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    result = EntityUtils.toString(entity);
                }

            }catch(Exception e){
                e.printStackTrace();
                // A failure here reaches onPostExecute as null, where the JSON parse throws and
                // the catch shows the exception message.
                return null;
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dialog.dismiss();
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            try{
                JSONObject object = new JSONObject(result);
                // The response code is compared as a string with resource values for success and
                // for session expiry.
                String response = object.getString(getResources().getString(R.string.api_code));

                if(response.equals(getResources().getString(R.string.api_result_code_success))){
                    // getString returns the array's JSON text, which is parsed again, so "data"
                    // must be a JSON array or the whole response falls to the catch.
                    JSONArray data = new JSONArray(object.getString("data"));
                    arrList = new ArrayList<HashMap<String, String>>();
                    // This first map is replaced in every iteration and never added; with an empty
                    // data array, arrList stays empty and the list shows no rows.
                    HashMap<String, String> map = new HashMap<String, String>();

                    //read arrays of users
                    for(int i=0;i<data.length();i++){
                        map = new HashMap<String, String>();
                        // Every key is required; one missing key in any element throws, so no rows
                        // are shown from that response and isSubscribe is left unchanged.
                        map.put("id", data.getJSONObject(i).getString("id"));
                        map.put("user_id", data.getJSONObject(i).getString("user_id"));
                        map.put("name", data.getJSONObject(i).getString("name"));
                        map.put("email", data.getJSONObject(i).getString("email"));
                        map.put("role_name", data.getJSONObject(i).getString("role_name"));
                        map.put("photo_url", data.getJSONObject(i).getString("photo_url"));
                        arrList.add(map);
                    }

                    // Read only after all users parse, so a bad list also leaves the subscription
                    // flag as it was.
                    isSubscribe = object.getBoolean("is_subscribe");

                    // The empty from and to arrays turn off SimpleAdapter's own binding; the
                    // overridden getView fills each row itself.
                    SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), arrList, R.layout.entry_users,
                            new String[]{}, new int[]{}) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // A recycled row is reused as is and every field is overwritten below,
                            // so no stale values remain.
                            if (convertView == null) {
                                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                convertView = inflater.inflate(R.layout.entry_users, null);

                            }
                            CircleImageView img_user = convertView.findViewById(R.id.img_user);
                            // org.json getString turns a JSON null into the text "null", so a
                            // null, "null" or empty photo_url all fall back to the default icon.
                            if(arrList.get(position).get("photo_url")!=null && !arrList.get(position).get("photo_url").equals("null")
                                && !arrList.get(position).get("photo_url").equals("")){
                                // Picasso loads the image asynchronously, showing the default icon
                                // while loading and if loading fails.
                                Picasso.get().load(arrList.get(position).get("photo_url"))
                                        .placeholder(R.drawable.ic_user).error(R.drawable.ic_user)
                                        .into(img_user);
                            }else{
                                img_user.setImageDrawable(getResources().getDrawable(R.drawable.ic_user));
                            }
                            ((TextView) convertView.findViewById(R.id.lbl_id)).setText(arrList.get(position).get("id"));
                            ((TextView) convertView.findViewById(R.id.lbl_user_id)).setText(arrList.get(position).get("user_id"));
                            ((TextView) convertView.findViewById(R.id.lbl_name)).setText(arrList.get(position).get("name"));
                            ((TextView) convertView.findViewById(R.id.lbl_email)).setText(arrList.get(position).get("email"));
                            ((TextView) convertView.findViewById(R.id.lbl_role)).setText(arrList.get(position).get("role_name"));

                            // Hidden lbl_id and lbl_email values filled above are what the row
                            // click listener reads back.
                            return convertView;
                        }
                    };

                    // Replaces any previous adapter, so a refresh after add or remove shows only
                    // the new list.
                    list_view.setAdapter(adapter);
                }else if(response.equals(getResources().getString(R.string.api_result_code_session_expired))) {
                    // An expired session only shows a toast; the list and isSubscribe keep their
                    // previous values.
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();
                }else{
                    // Any other code shows the server's message field; if that field is absent,
                    // the catch shows the exception text instead.
                    Toast.makeText(getBaseContext(), object.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }
            }catch(Exception e) {
                Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }finally {
                // Runs on success and on every failure, so the non-cancelable dialog is always
                // released once a result arrives.
                dialog.dismiss();
            }
        }
    }

    /**
     * Posts one email address to add to the current group; unlike FetchTask its dialog keeps the
     * default cancelable setting and onPause does not cancel it.
     */
    private class AddUserTask extends AsyncTask<String,Integer,String> {

        /**
         * The email is kept so the success message can show which address was added.
         */
        String result="", str_inserted_email=null;
        private final ProgressDialog dialog = new ProgressDialog(activity);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(getResources().getString(R.string.loading));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params){
            try{
                str_inserted_email = params[0];

                HttpClient httpClient = new DefaultHttpClient();
                String URL = getResources().getString(R.string.api_auth)+"/api/auth/groups/user/add";

                HttpPost httpPost = new HttpPost(URL);
                httpPost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                httpPost.setHeader("Authorization", "Bearer "+preferences.getString(getResources().getString(R.string.pref_token), ""));

                JSONObject json = new JSONObject();
                json.accumulate("group_id", preferences.getInt(getResources().getString(R.string.pref_group_id), 0));
                json.accumulate("email", params[0]);
                // The role sent for every new user is the fixed value 7; the dialog offers no
                // choice of role.
                json.accumulate("role_id", 7);

                String str = json.toString();
                StringEntity se = new StringEntity(str, "UTF-8");
                httpPost.setEntity(se);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    result = EntityUtils.toString(entity);
                }

            }catch(Exception e){
                e.printStackTrace();
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            // The progress dialog is dismissed before parsing, so it closes even when parsing
            // throws.
            dialog.dismiss();
            Helper.closeSoftKeyboard(activity);

            try{
                JSONObject object = new JSONObject(result);
                String response = object.getString(getResources().getString(R.string.api_code));

                if(response.equals(getResources().getString(R.string.api_result_code_success))){

                    // Success only shows a dialog; the user list is refreshed when its OK button
                    // is pressed.
                    new AlertDialog.Builder(activity)
                            .setTitle(getResources().getString(R.string.add_user_success))
                            .setMessage(getResources().getString(R.string.add_user_success_desc)+" "+str_inserted_email)
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Calls the lifecycle method directly to rebuild the labels
                                    // and start a new fetch; it does not go through the Activity
                                    // lifecycle.
                                    onResume();
                                }
                            }).show();
                }else if(response.equals(getResources().getString(R.string.api_result_code_session_expired))) {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();
                }else{
                    // Any code other than success or session expiry shows a fixed message; the
                    // server's message field is not shown here.
                    new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getResources().getString(R.string.error))
                            .setMessage(getResources().getString(R.string.cannot_add_user_to_group))
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                }
            }catch(Exception e) {
                // A null or unparseable response shows the same dialog as a server-side refusal.
                new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getString(R.string.error))
                        .setMessage(getResources().getString(R.string.cannot_add_user_to_group))
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        }
    }

    /**
     * Posts the group entry id taken from a row's lbl_id to remove that user from the group.
     */
    private class RemoveUserTask extends AsyncTask<String,Integer,String> {

        String result="";
        private final ProgressDialog dialog = new ProgressDialog(activity);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(getResources().getString(R.string.loading));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params){
            try{
                HttpClient httpClient = new DefaultHttpClient();
                String URL = getResources().getString(R.string.api_auth)+"/api/auth/groups/user/delete";

                HttpPost httpPost = new HttpPost(URL);
                httpPost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                httpPost.setHeader("Authorization", "Bearer "+preferences.getString(getResources().getString(R.string.pref_token), ""));

                JSONObject json = new JSONObject();
                // The id is sent as the row's text, so it goes out as a JSON string even when it
                // holds digits.
                json.accumulate("id", params[0]);

                String str = json.toString();
                StringEntity se = new StringEntity(str, "UTF-8");
                httpPost.setEntity(se);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    result = EntityUtils.toString(entity);
                }

            }catch(Exception e){
                e.printStackTrace();
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            // Dismissed first so it closes on every path, including a parse failure below.
            dialog.dismiss();

            try{
                JSONObject object = new JSONObject(result);
                String response = object.getString(getResources().getString(R.string.api_code));

                if(response.equals(getResources().getString(R.string.api_result_code_success))){
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                    Helper.closeSoftKeyboard(activity);
                    // A successful removal refreshes the screen and refetches the list the same
                    // way AddUserTask does.
                    onResume();
                }else if(response.equals(getResources().getString(R.string.api_result_code_session_expired))) {
                    // Unlike the other tasks, this session-expired toast uses the long duration.
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getBaseContext(), object.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }
            }catch(Exception e) {
                // A null result from doInBackground also ends here, showing the exception's
                // message.
                Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
