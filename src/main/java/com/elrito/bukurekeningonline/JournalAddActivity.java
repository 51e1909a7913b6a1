/*
 * Creates or edits one income or expense journal entry. An entry without a photo is saved to the
 * local JournalRepo, and an entry with a photo is posted to a server endpoint in the background.
 * The intent extras choose the mode: a non-null "id" means edit, and an "in_out" of 0 means
 * expense while any other value means income. The category comes from shared preferences, which
 * onCreate may seed and onResume reads back each time the screen returns. The date and amount sit
 * in static fields that every instance shares. Saving starts from the custom save action view,
 * which routes the tap into onOptionsItemSelected; a successful save clears the pref_sync_journal
 * key and finishes.
 */
package com.elrito.bukurekeningonline;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JournalAddActivity extends AppCompatActivity {
    SharedPreferences preferences;
    ImageView img_photo, img_save;
    AlertDialog.Builder builder;
    /**
     * The three request codes (22, 23 and 24) must stay distinct, because onActivityResult picks
     * its branch by comparing requestCode against each one.
     */
    private static int RESULT_CAMERA = 22;
    private static int RESULT_LOAD_IMG = 24;
    /**
     * Today's date in the same year-month-day form as date_value, set once in onCreate and stored
     * as the last update date after a successful online add.
     */
    String date_current = "";
    /**
     * The hash id taken from the intent; null means a new entry, and that selects AddTask instead
     * of UpdateTask and a freshly hashed id for a local save.
     */
    String id = null;
    /**
     * onCreate first sets this to 2 or 1, but onResume always runs afterwards and replaces it with
     * the value stored in preferences, so the saved or sent category is the preference one.
     */
    int category_id = 0;
    int in_out = 0;
    String currency;
    DecimalFormat myFormat;
    /**
     * Static, so one amount is shared by every instance; a value equal to zero blocks saving.
     */
    static BigDecimal val_decimal;
    /**
     * These views are held in static fields and are reassigned on every onCreate, so they point at
     * the newest instance's views.
     */
    static EditText txt_amount;
    EditText txt_remark;
    static TextView lbl_date;
    TextView lbl_category, lbl_title, lbl_save, lbl_resolution;
    LinearLayout linearJournalAddCategory;
    AppCompatActivity activity;
    AddTask addTask;
    UpdateTask updateTask;
    JournalRepo journalRepo;
    CategoryRepo categoryRepo;
    Journal journal;
    /**
     * Base64 of the image shown in img_photo, set after a camera or gallery result; null means no
     * photo was picked on this screen, which selects the local save path.
     */
    String photo = null;
    SharedPreferences.Editor prefEditor;
    Menu m;
    CharSequence[] chooses = new CharSequence[]{"Foto", "Ambil dari Gallery", "Tutup"};
    /**
     * The MediaStore URI that the camera writes into; it is kept static so onActivityResult can
     * read the picture from it.
     */
    static Uri imagePath;
    /**
     * The entry's date in year-month-day form; it is sent to the server, stored locally and passed
     * to the date picker.
     */
    static String date_value = "";
    int requestCodePhoto = 23;
    ConnectivityManager connectivityManager;
    String json;
    MenuItem itemSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journal_add);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        preferences = getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        prefEditor = preferences.edit();
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        linearJournalAddCategory = findViewById(R.id.linearJournalAddCategory);
        lbl_date = findViewById(R.id.lbl_date);
        lbl_title = findViewById(R.id.lbl_title);
        lbl_category = findViewById(R.id.lbl_category);
        txt_amount = findViewById(R.id.txt_amount);
        txt_remark = findViewById(R.id.txt_remark);
        img_photo = findViewById(R.id.img_photo);
        lbl_resolution = findViewById(R.id.lbl_resolution);
        activity = JournalAddActivity.this;
        journalRepo = new JournalRepo(this);
        categoryRepo = new CategoryRepo(activity);
        val_decimal = new BigDecimal("0");
        // The number pattern comes from preferences, with a resource default, and every amount
        // shown is formatted with it.
        myFormat = new DecimalFormat(preferences.getString(getResources().getString(R.string.pref_format), getResources().getString(R.string.format_default)));
        // getExtras() must be non-null, so the launching intent must carry extras; a missing "id"
        // extra yields null and therefore a new entry.
        id = getIntent().getExtras().getString("id");
        in_out = getIntent().getExtras().getInt("in_out");
        currency = preferences.getString(getResources().getString(R.string.pref_currency), getResources().getString(R.string.default_currency));

        Calendar calendar = Calendar.getInstance();
        // The title gets an " (Edit)" suffix only in edit mode; the category set in each branch is
        // a placeholder until onResume runs.
        if (in_out == 0) {
            if (id != null)
                lbl_title.setText(getResources().getString(R.string.expense) + " (Edit)");
            else lbl_title.setText(getResources().getString(R.string.expense));
            category_id = 2;
        } else {
            if (id != null)
                lbl_title.setText(getResources().getString(R.string.income) + " (Edit)");
            else lbl_title.setText(getResources().getString(R.string.income));
            category_id = 1;
        }
        // Calendar.MONTH is zero-based, so January gives 0 and the +1 turns it into "1" before it
        // is passed through Helper.settle2PadLeft along with the day.
        date_current = calendar.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf((calendar.get(Calendar.MONTH) + 1))) + "-" + Helper.settle2PadLeft(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));

        // This shows the zero amount first; in edit mode it is rewritten below once the stored
        // amount is loaded.
        txt_amount.setText(currency + " " + myFormat.format(val_decimal));

        // Loaded in edit mode only, as JournalShowActivity does: a null id can't be bound. The
        // result is read here and in the save path that checks journal.synced.
        if (id != null) {
            // Any exception in the block below, for example from a null result, is only printed,
            // and the screen keeps whatever values were already set.
            journal = journalRepo.detail(id);
            try {
                date_value = journal.date;
                lbl_date.setText(Helper.transformDateToFull(getBaseContext(), date_value));
                val_decimal = journal.amount;
                txt_amount.setText(currency + " " + myFormat.format(val_decimal));
                if (in_out == 0) {
                    // This writes the entry's category into the same keys that onResume reads, so
                    // the edited entry keeps its own category rather than the last one picked on
                    // another entry.
                    prefEditor.putInt(getResources().getString(R.string.pref_last_category_id_out), journal.category_id);
                    prefEditor.putString(getResources().getString(R.string.pref_last_category_name_out), categoryRepo.getName(journal.category_id));
                } else {
                    prefEditor.putInt(getResources().getString(R.string.pref_last_category_id_in), journal.category_id);
                    prefEditor.putString(getResources().getString(R.string.pref_last_category_name_in), categoryRepo.getName(journal.category_id));
                }
                // commit writes synchronously, so the category is in preferences before onResume
                // reads it.
                prefEditor.commit();
                if (journal.remark != null) txt_remark.setText(journal.remark);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A new entry's date defaults to today, built the same way as date_current.
            date_value = calendar.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf((calendar.get(Calendar.MONTH) + 1))) + "-" + Helper.settle2PadLeft(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            lbl_date.setText(Helper.transformDateToFull(getBaseContext(), date_value));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is closed for every menu item, including home.
        Helper.closeSoftKeyboard(activity);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_save:
                // compareTo is used because BigDecimal.equals also compares scale: 0.00 equals 0
                // is false, while compareTo returns 0 and the toast is shown.
                if (val_decimal.compareTo(new BigDecimal("0")) == 0) {
                    Toast.makeText(activity, getResources().getString(R.string.input_have_to_fill), Toast.LENGTH_SHORT).show();
                } else if (photo != null && !Helper.isConnected(connectivityManager)) {
                    Toast.makeText(activity, getResources().getString(R.string.upload_picture_requires_internet), Toast.LENGTH_LONG).show();
                } else if (photo != null && Helper.isConnected(connectivityManager)) {
                    // Entries with a photo are sent straight to the server
                    if (id == null) {
                        addTask = new AddTask();
                        addTask.execute();
                    } else {
                        // journal here is the entry loaded in onCreate; an edit with a new photo
                        // goes to UpdateTask only when that entry has synced set to nonzero, and
                        // otherwise nothing is saved.
                        if (journal.synced == 0) {
                            Toast.makeText(activity, getResources().getString(R.string.upload_picture_requires_synced), Toast.LENGTH_SHORT).show();
                        } else {
                            updateTask = new UpdateTask();
                            updateTask.execute();
                        }
                    }
                } else {
                    // Without a photo, the entry is stored locally with synced = 0. photod only
                    // records whether the entry has a photo; the image data is not put into the
                    // Journal.
                    Journal journal = new Journal();
                    // The local variable journal shadows the field, which is why the edit branch
                    // reads the loaded entry's photo flag through this.journal.
                    if (id == null) {
                        journal = new Journal();
                        // A new entry gets its id from Helper.hashId, while an edit keeps the
                        // intent's id, so the saved object carries the same id as the loaded one.
                        journal.id = Helper.hashId(getBaseContext(), preferences);
                        // The account comes from preferences, and 0 is used when no account id is
                        // stored.
                        journal.account_id = preferences.getInt(getResources().getString(R.string.pref_account_id), 0);
                        journal.category_id = category_id;
                        journal.loan_id = 0;
                        journal.date = date_value;
                        journal.amount = val_decimal;
                        if (photo != null) journal.photod = 1;
                        else journal.photod = 0;
                        if (!txt_remark.getText().toString().equals("")) journal.remark = txt_remark.getText().toString();
                        else journal.remark = null;
                        journal.deleted = 0;
                        // Both new and edited entries are saved with synced set to 0.
                        journal.synced = 0;
                    } else {
                        journal = new Journal();
                        journal.id = id;
                        journal.account_id = preferences.getInt(getResources().getString(R.string.pref_account_id), 0);
                        journal.category_id = category_id;
                        journal.loan_id = 0;
                        journal.date = date_value;
                        journal.amount = val_decimal;
                        // An edit without a new photo keeps the entry's photo.
                        if (photo != null) journal.photod = 1;
                        else journal.photod = this.journal.photod;
                        if (!txt_remark.getText().toString().equals("")) journal.remark = txt_remark.getText().toString();
                        else journal.remark = null;
                        journal.deleted = 0;
                        journal.synced = 0;

                    }
                    journalRepo.save(journal);
                    // The pref_sync_journal key is removed after every local save; the online
                    // tasks remove it only on a success code.
                    prefEditor.remove(getResources().getString(R.string.pref_sync_journal));
                    prefEditor.commit();
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        // The menu is kept in m so the click listener below can call performIdentifierAction on
        // it.
        m = menu;
        itemSave = menu.findItem(R.id.action_save);
        // The save item uses a custom action view, which receives taps itself. Taps are forwarded
        // through performIdentifierAction so they reach onOptionsItemSelected with action_save.
        itemSave.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m.performIdentifierAction(itemSave.getItemId(), Menu.FLAG_PERFORM_NO_CLOSE);
            }
        });
        lbl_save = (TextView) itemSave.getActionView().findViewById(R.id.lbl_save);
        img_save = (ImageView) itemSave.getActionView().findViewById(R.id.img_save);
        // Expense (in_out 0) colors the save label and icon red, and income colors them green;
        // MULTIPLY tints the icon's pixels with that color.
        if (in_out == 0) {
            lbl_save.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
            img_save.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.red), PorterDuff.Mode.MULTIPLY);
        } else {
            lbl_save.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
            img_save.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.green), PorterDuff.Mode.MULTIPLY);
        }
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result carrying requestCodePhoto re-runs img_photo's click handling, which starts the
        // picture flow again.
        if (requestCode == requestCodePhoto) {
            img_photo.performClick();
        } else {
            // The camera writes to the EXTRA_OUTPUT URI set in getPicClicked, so the picture is
            // read from imagePath and not from data.
            if (requestCode == RESULT_CAMERA && resultCode == Activity.RESULT_OK) {
                try {
                    if (imagePath != null) {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imagePath);
                        if (bitmap != null) {
                            // The label shows the size of the captured image before it is resized.
                            lbl_resolution.setText("Resolusi: " + bitmap.getWidth() + " , " + bitmap.getHeight());

                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // The target size comes from the quality_bitmap_resized integer
                            // resource, and the resized bitmap is the one displayed and later
                            // encoded.
                            Bitmap bitmapResized = Helper.getResizedBitmap(bitmap, getResources().getInteger(R.integer.quality_bitmap_resized));
                            bitmapResized.compress(Bitmap.CompressFormat.JPEG, getResources().getInteger(R.integer.bitmap_quality_size), bos);

                            img_photo.setImageBitmap(bitmapResized);
                            // photo is built from the ImageView's content, so it encodes the
                            // bitmap just set on it.
                            photo = Helper.getBase64FromImageView(activity, img_photo);
                        }
                    }
                } catch (IOException e) {
                    // On a read failure the message is shown as a toast and photo keeps its
                    // previous value.
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                }

            } else if (requestCode == RESULT_LOAD_IMG && resultCode == Activity.RESULT_OK) {
                try {
                    // The gallery branch reads the URI from data and decodes the image at full
                    // size, without the resizing that the camera branch does.
                    final Uri imageUri = data.getData();
                    final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                    final Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    img_photo.setImageBitmap(bitmap);
                    photo = Helper.getBase64FromImageView(activity, img_photo);
                } catch (IOException e) {
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (in_out == 0) {
            // onResume runs after onCreate and again when the category chooser returns, so the
            // category label and category_id always follow the stored preference, with resource
            // defaults when nothing is stored.
            category_id = preferences.getInt(getResources().getString(R.string.pref_last_category_id_out), getResources().getInteger(R.integer.default_category_id_out));
            lbl_category.setText(preferences.getString(getResources().getString(R.string.pref_last_category_name_out), getResources().getString(R.string.default_category_name_out)));
        } else {
            category_id = preferences.getInt(getResources().getString(R.string.pref_last_category_id_in), getResources().getInteger(R.integer.default_category_id_in));
            lbl_category.setText(preferences.getString(getResources().getString(R.string.pref_last_category_name_in), getResources().getString(R.string.default_category_name_in)));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A task still held in addTask or updateTask is cancelled when the screen is destroyed,
        // so its answer neither touches the gone window nor finishes the screen. A pause alone
        // lets the save finish. cancel(true) may interrupt the request thread.
        if (addTask != null) {
            if (addTask.getStatus() == AsyncTask.Status.RUNNING) {
                addTask.cancel(true);
            }
        }
        if (updateTask != null) {
            if (updateTask.getStatus() == AsyncTask.Status.RUNNING) {
                updateTask.cancel(true);
            }
        }
    }


    /**
     * Posts a new entry as JSON with a bearer token from preferences. doInBackground returns the
     * response body, "" when there is no entity, or null on any exception, and onPostExecute
     * parses that result.
     */
    private class AddTask extends AsyncTask<String, Integer, String> {
        /**
         * The dialog is bound to the activity when the task is built; each save builds a new task
         * because an AsyncTask can execute only once.
         */
        private final ProgressDialog dialog = new ProgressDialog(activity);
        String result = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpClient client = new DefaultHttpClient();
                String getURL = getResources().getString(R.string.api_dev) + "/api/journal/add";
                HttpPost post = new HttpPost(getURL);
                post.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                post.setHeader("Authorization", "Bearer " + preferences.getString(getResources().getString(R.string.pref_token), ""));
                JSONObject mainObj = new JSONObject();
                // account_id and category_id are sent as strings here, while UpdateTask sends
                // category_id as a number and sends no account_id.
                mainObj.accumulate("account_id", String.valueOf(preferences.getInt(getResources().getString(R.string.pref_account_id), 0)));
                mainObj.accumulate("category_id", String.valueOf(category_id));
                mainObj.accumulate("date", date_value);
                mainObj.accumulate("amount", val_decimal.toString());
                // remark is left out of the body when the field is empty, and photo is left out
                // when it is null.
                if (!txt_remark.getText().toString().equals("")) {
                    mainObj.accumulate("remark", txt_remark.getText().toString());
                }
                if (photo != null) mainObj.accumulate("photo", photo);
                String body = mainObj.toString();
                StringEntity se = new StringEntity(body, "UTF-8");
                post.setEntity(se);
                HttpResponse res = client.execute(post);
                HttpEntity responseEntity = res.getEntity();
                // If there is no entity, result stays "", and the JSONObject constructor in
                // onPostExecute then throws a JSONException that the catch shows as a toast.
                if (responseEntity != null) {
                    result = EntityUtils.toString(responseEntity);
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

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dialog.dismiss();
            try {
                JSONObject json = new JSONObject(s);
                // The code field is compared with resource strings: the success code saves and
                // finishes, the session-expired code ends the session, and any other code shows
                // the server's message.
                String code = json.getString(getResources().getString(R.string.api_code));
                if (code.equals(getResources().getString(R.string.api_result_code_success))) {
                    // On success the entry's date and today's date are stored under the last-value
                    // and last-update keys, and the pending sync key is removed.
                    prefEditor.putString(getResources().getString(R.string.pref_date_last_value), date_value);
                    prefEditor.putString(getResources().getString(R.string.pref_date_last_update), date_current);
                    prefEditor.remove(getResources().getString(R.string.pref_sync_journal));
                    prefEditor.commit();
                    finish();
                } else if (code.equals(getResources().getString(R.string.api_result_code_session_expired))) {
                    Toast.makeText(activity, getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();
                    // Helper.killSession receives the preferences, so the session state it clears
                    // is kept there.
                    Helper.killSession(activity, preferences);
                } else {
                    Toast.makeText(activity, json.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(activity, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends an edit of an existing server entry, identified by hash_id, using the same headers,
     * body building and response handling as AddTask.
     */
    private class UpdateTask extends AsyncTask<String, Integer, String> {

        private final ProgressDialog dialog = new ProgressDialog(activity);
        String result = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpClient client = new DefaultHttpClient();
                // The entry is identified by the hash_id field in the body.
                String getURL = getResources().getString(R.string.api_dev) + "/api/journal/update/hash_id";
                HttpPost post = new HttpPost(getURL);
                post.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                post.setHeader("Authorization", "Bearer " + preferences.getString(getResources().getString(R.string.pref_token), ""));
                JSONObject mainObj = new JSONObject();
                mainObj.accumulate("hash_id", id);
                // category_id goes in as an int here, unlike AddTask, which sends it as a string.
                mainObj.accumulate("category_id", category_id);
                mainObj.accumulate("date", date_value);
                mainObj.accumulate("amount", val_decimal.toString());
                if (!txt_remark.getText().toString().equals("")) {
                    mainObj.accumulate("remark", txt_remark.getText().toString());
                }
                if (photo != null) mainObj.accumulate("photo", photo);
                String body = mainObj.toString();
                StringEntity se = new StringEntity(body, "UTF-8");
                post.setEntity(se);
                HttpResponse res = client.execute(post);
                HttpEntity responseEntity = res.getEntity();
                if (responseEntity != null) {
                    result = EntityUtils.toString(responseEntity);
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

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dialog.dismiss();
            try {
                JSONObject json = new JSONObject(s);
                String code = json.getString(getResources().getString(R.string.api_code));
                // Unlike AddTask, a success here only removes the sync key and does not write the
                // last date keys.
                if (code.equals(getResources().getString(R.string.api_result_code_success))) {
                    prefEditor.remove(getResources().getString(R.string.pref_sync_journal));
                    prefEditor.commit();
                    finish();
                } else if (code.equals(getResources().getString(R.string.api_result_code_session_expired))) {
                    Toast.makeText(activity, getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();
                    Helper.killSession(activity, preferences);
                } else {
                    Toast.makeText(activity, json.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(activity, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
            }

        }
    }

    public void getPicClicked(View v) {
        // The subscription is checked before any permission; an unsubscribed user gets a dialog
        // whose positive button opens SubscriptionActivity and whose negative button only closes
        // it.
        if (!Helper.isSubscribed(getBaseContext(), preferences)) {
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
        } else {
            // Permissions are requested one per tap in the order camera, write storage, read
            // storage, all with requestCodePhoto; the chooser opens only when all three are
            // granted.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCodePhoto);
            } else if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCodePhoto);
            } else if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCodePhoto);
            } else {
                builder = new AlertDialog.Builder(activity);
                // Index 0 starts the camera and index 1 the gallery; the third item matches no
                // case, so tapping it only closes the dialog.
                builder.setItems(chooses, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent pictureActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                ContentValues values = new ContentValues(3);
                                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                                // Inserting the ContentValues creates an empty JPEG image entry,
                                // and its URI is handed to the camera as EXTRA_OUTPUT and kept in
                                // imagePath for onActivityResult.
                                imagePath = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, imagePath);
                                startActivityForResult(pictureActionIntent, RESULT_CAMERA);
                                break;
                            case 1:
                                Intent loadGallery = new Intent(Intent.ACTION_PICK);
                                loadGallery.setType("image/*");
                                startActivityForResult(loadGallery, RESULT_LOAD_IMG);
                                break;
                        }
                    }
                });
                builder.show();
            }

        }
    }

    public void calculateClicked(View v) {
        // The calculator is started with slug "journal_add" through startActivity, so no result
        // comes back through onActivityResult.
        Intent intents = new Intent(getBaseContext(), CalculatorActivity.class);
        intents.putExtra("slug", "journal_add");
        startActivity(intents);
    }

    public void journalChooseDateAddClicked(View view) {
        // The picker receives mode 1 and the current date_value, so it can open on the entry's
        // date.
        CloudDatePickerFragment picker = new CloudDatePickerFragment();
        Bundle args = new Bundle();
        args.putInt("mode", 1);
        args.putString("str_date", date_value);
        picker.setArguments(args);
        picker.show(getSupportFragmentManager(), "datePicker");
    }

    public void linearJournalCategoryClicked(View v) {
        // The chooser receives in_out and mode 1 and is started without a result; when it returns,
        // onResume rereads the category from preferences.
        Intent intents = new Intent(this, CategoryChooseActivity.class);
        intents.putExtra("in_out", in_out);
        intents.putExtra("mode", 1);
        startActivity(intents);
    }

    public void resolutionClicked(View view) {}
}
