/*
 * Shows a claim form for one loan and submits it to a server. onCreate reads the loan id, claim
 * type and amount from the launching intent and shows the amount using the stored currency and
 * number format. getPicClicked asks for the camera and storage permissions one at a time, then
 * lets the user take or pick a photo, which onActivityResult turns into a Base64 string held in
 * photo. The save menu item or saveClicked starts ClaimTask, which posts the claim as JSON with a
 * bearer token, then closes the screen on success, ends the session when it has expired, or shows
 * the server's message.
 */
package com.elrito.bukurekeningonline;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LoanClaimActivity extends AppCompatActivity {

    TextView lbl_type, lbl_loan_no, lbl_resolution;
    /**
     * Static, so this field is shared by every instance of the activity and outlives it; onCreate
     * assigns it again each time.
     */
    static EditText txt_amount;
    ImageView img_photo;

    int type = 0;
    int id = 0;
    AppCompatActivity activity;

    /**
     * Base64 of the image shown in img_photo, null until a photo is taken or picked; ClaimTask
     * adds it to the request only when it is not null.
     */
    String photo = null;

    /**
     * RESULT_CAMERA and RESULT_LOAD_IMG tell the camera and gallery results apart in
     * onActivityResult, while requestCodePhoto below is passed with every permission request.
     */
    private static int RESULT_CAMERA = 22;
    private static int RESULT_LOAD_IMG = 24;
    /**
     * Content URI created in MediaStore just before the camera starts; the camera writes its
     * picture there and onActivityResult reads it back.
     */
    static Uri imagePath;
    /**
     * Claim amount taken from the intent; the save action refuses to submit while it compares
     * equal to zero.
     */
    static BigDecimal val_decimal;
    DecimalFormat myFormat;
    String currency;
    int requestCodePhoto = 23;
    ClaimTask claimTask;
    AlertDialog.Builder builder;
    /**
     * Dialog items by index: 0 starts the camera, 1 opens the gallery, and 2 matches neither
     * branch in the click handler, so it only dismisses the dialog.
     */
    CharSequence[] chooses = new CharSequence[]{"Foto", "Ambil dari Gallery", "Tutup"};

    SharedPreferences preferences;
    SharedPreferences.Editor pref_editor;

    //action bar menu
    Menu menu;
    MenuItem itemSave;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_claim);

        //enable back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //instance utama
        lbl_type = findViewById(R.id.lbl_type);
        txt_amount = findViewById(R.id.txt_amount);
        lbl_loan_no = findViewById(R.id.lbl_loan_no);
        lbl_resolution = findViewById(R.id.lbl_resolution);
        img_photo = findViewById(R.id.img_photo);

        //mengambil data dari intent berdasarkan id
        id = getIntent().getExtras().getInt("id");
        type = getIntent().getExtras().getInt("type");
        // The intent must carry extras id, type and a numeric amount string; a missing or
        // non-numeric amount makes the BigDecimal constructor throw and the screen fails to open.
        val_decimal = new BigDecimal(getIntent().getExtras().getString("amount"));

        //init main
        activity = this;
        preferences = getSharedPreferences(getResources().getString(R.string.pref_name), MODE_PRIVATE);
        pref_editor = preferences.edit();
        // Number pattern comes from preferences and falls back to the format_default resource when
        // none was saved.
        myFormat = new DecimalFormat(preferences.getString(getResources().getString(R.string.pref_format), getResources().getString(R.string.format_default)));
        currency = preferences.getString(getResources().getString(R.string.pref_currency), getResources().getString(R.string.default_currency));


        //mempopulasi data kedalam textview2 yg telah disiapkan
        lbl_loan_no.setText("LN-"+id);


        //mengatur format angka untuk menampilkan format uang valuta
        txt_amount.setText(currency+" "+myFormat.format(val_decimal));

        //set format
        if(val_decimal.compareTo(new BigDecimal("0"))==1){
            txt_amount.setText(currency+" "+myFormat.format(val_decimal));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                Helper.closeSoftKeyboard(activity);
                finish();
                return true;
            case R.id.action_save:
                // compareTo ignores scale, so amounts of 0, 0.0 and 0.00 all count as empty here,
                // whereas BigDecimal.equals would tell them apart.
                if(val_decimal.compareTo(new BigDecimal("0"))==0){
                    Toast.makeText(LoanClaimActivity.this,
                            getResources().getString(R.string.input_is_incomplete),
                            Toast.LENGTH_LONG).show();
                }else{
                    // The try only catches errors thrown while starting the task; network failures
                    // happen on the background thread and are reported by onPostExecute instead. A
                    // new task is created on each save because an AsyncTask can be executed only
                    // once.
                    try {
                        claimTask = new ClaimTask();
                        claimTask.execute();
                    } catch (Exception e) {
                        Toast.makeText(LoanClaimActivity.this, "Error!! data tidak bisa disimpan", Toast.LENGTH_LONG).show();
                    }
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        this.menu = menu;
        itemSave = menu.findItem(R.id.action_save);
        // Clicks on a custom action view are not passed to onOptionsItemSelected by themselves, so
        // this listener forwards them through performIdentifierAction to the save branch.
        itemSave.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.performIdentifierAction(itemSave.getItemId(), Menu.FLAG_PERFORM_NO_CLOSE);
            }
        });
        return true;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Dispatches on the request code only; resultCode is not checked, so each branch handles
        // cancellation on its own (an empty camera entry, or null data from the gallery).
        if(reqCode==requestCodePhoto){
            // Re-runs the image view's click handler so the picture flow is tried again.
            img_photo.performClick();
        }else if(reqCode==RESULT_CAMERA){ //ketika di klik pilih dari kamera
            Bitmap bitmap;
            try {
                if (imagePath != null) {
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imagePath);
                    // The bitmap is null when the camera was cancelled and left its entry empty.
                    if (bitmap != null) {
                        lbl_resolution.setText("Resolusi: "+bitmap.getWidth()+" , "+bitmap.getHeight());
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Resized to a size from an integer resource before being shown; the
                        // Base64 string is then built from the image view, so it encodes the
                        // resized bitmap.
                        bitmap = Helper.getResizedBitmap(bitmap,getResources().getInteger(R.integer.quality_bitmap_resized));
                        bitmap.compress(Bitmap.CompressFormat.JPEG, getResources().getInteger(R.integer.bitmap_quality_size), stream);
                        img_photo.setImageBitmap(bitmap);
                        photo = Helper.getBase64FromImageView(activity,img_photo);
                    }
                }
            } catch (IOException e) {
                Toast.makeText(LoanClaimActivity.this,e.getMessage(),Toast.LENGTH_LONG).show();
            }
        }else if (reqCode == RESULT_LOAD_IMG){//ketika di klik pilih dari gallery
            //pemilihan gambar dibatalkan
            if (data == null) {
                return;
            }
            try {
                final Uri imageUri = data.getData();
                final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                // Unlike the camera path, the gallery image is shown and encoded at its full size,
                // without resizing.
                final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                imageStream.close();

                img_photo.setImageBitmap(selectedImage);
                photo = Helper.getBase64FromImageView(activity,img_photo);
            } catch (IOException e) {
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    //onResume aktifitas
    @Override
    public void onResume(){
        super.onResume();
        //set label type untuk masing-masing type
        if(type==1){
            lbl_type.setText(getResources().getString(R.string.claim_loan));
        }else{
            lbl_type.setText(getResources().getString(R.string.claim_in_loan));
        }
    }

    //onPausee aaktivitas
    @Override
    public void onPause(){
        super.onPause();
    }

    //method ketika tombol hitung di klik
    public void calculateClicked(View view){
        // Opened with startActivity rather than for a result, so nothing the calculator produces
        // comes back to this screen.
        Intent intent = new Intent(getBaseContext(), CalculatorActivity.class);
        intent.putExtra("slug", "loan_claim");
        startActivity(intent);
    }

    //method ketika simpan di klik
    public void saveClicked(View view){
        // Goes through the same save path as the menu item; it relies on itemSave having been set
        // by onCreateOptionsMenu.
        onOptionsItemSelected(itemSave);
    }

    //method ketika tombol ambil foto di klik
    public void getPicClicked(View view){
        // Permissions are checked in the order camera, write storage, read storage, and only the
        // first missing one is requested per tap, so the chooser appears only after all three have
        // been granted.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCodePhoto);
        }else if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCodePhoto);
        }else if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCodePhoto);
        } else {
            builder = new AlertDialog.Builder(activity);
            builder.setItems(chooses, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(i==0){//camera
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The 3 is only an initial capacity; a single MIME type value is stored.
                        ContentValues values = new ContentValues(3);
                        values.put(
                                MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        // Inserting creates an empty MediaStore entry whose URI is given to the
                        // camera as EXTRA_OUTPUT; keeping it in the static imagePath lets
                        // onActivityResult read the saved photo.
                        imagePath = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imagePath);
                        startActivityForResult(intent, RESULT_CAMERA);
                    }else if(i==1){//gallery
                        Intent getPic = new Intent(Intent.ACTION_PICK);
                        getPic.setType("image/*");
                        startActivityForResult(getPic, RESULT_LOAD_IMG);
                    }
                }
            });
            builder.show();
        }
    }

    public void resolutionClicked(View view){

    }

    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground performs the POST, and
     * onPostExecute dismisses the dialog and acts on the reply. The request reads the activity's
     * type, id, val_decimal, photo and preferences at the moment it runs.
     */
    private class ClaimTask extends AsyncTask<String,Integer,String> {
        private final ProgressDialog dialog = new ProgressDialog(activity);
        String result = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                String url  = getResources().getString(R.string.api_dev)+"/api/loan/claim";
                HttpPost httpPost = new HttpPost(url);

                httpPost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                // The token is read from preferences; when none is stored the header becomes
                // "Bearer " with nothing after it.
                httpPost.setHeader("Authorization","Bearer "+preferences.getString(getResources().getString(R.string.pref_token),""));

                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("type",type);
                jsonObject.accumulate("loan_id",id);
                // Sent as the BigDecimal's string form so the decimal digits are kept exactly, for
                // example 1500.50 is sent as "1500.50".
                jsonObject.accumulate("amount",val_decimal.toString());
                // user_id and account_id are sent as 0 when the preferences hold no value for
                // them.
                jsonObject.accumulate("user_id",preferences.getInt(getResources().getString(R.string.pref_user_id),0));
                jsonObject.accumulate("account_id",preferences.getInt(getResources().getString(R.string.pref_account_id),0));

                if(photo!=null){
                    jsonObject.accumulate("photo",photo);
                }

                String json = jsonObject.toString();

                StringEntity se = new StringEntity(json, "UTF-8");

                httpPost.setEntity(se);

                HttpResponse httpResponse = httpclient.execute(httpPost);

                HttpEntity entity = httpResponse.getEntity();

                // With no response body, result stays an empty string rather than null, so
                // onPostExecute fails to parse it and shows the parse error in its catch block.
                if (entity != null) {
                    result = EntityUtils.toString(entity);
                }
                return result;
            }catch (Exception e){
                e.printStackTrace();
            }
            // Any exception ends up here, so onPostExecute receives null and says the claim was not
            // saved.
            return null;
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
            dialog.dismiss();
            // Null comes only from the exception path in doInBackground.
            if(result == null){
                Toast.makeText(activity, "Error!! data tidak bisa disimpan", Toast.LENGTH_LONG).show();
                return;
            }

            try{
                JSONObject json = new JSONObject(result);
                // A reply without the code key throws here and ends in the catch block's toast.
                String response_code = json.getString(getResources().getString(R.string.api_code));
                if(response_code.equals(getResources().getString(R.string.api_result_code_success))){
                    //remove sync tanda pernah sync
                    pref_editor.remove(getResources().getString(R.string.pref_sync_loan));
                    pref_editor.remove(getResources().getString(R.string.pref_sync_journal));
                    pref_editor.commit();

                    //exit dari aktivity
                    finish();
                }else if(response_code.equals(getResources().getString(R.string.api_result_code_session_expired))){
                    Toast.makeText(activity,getResources().getString(R.string.your_session_is_expired),Toast.LENGTH_SHORT).show();
                    // Hands the shared preferences to Helper.killSession after the expiry notice
                    // is shown.
                    Helper.killSession(activity,preferences);
                }else{
                    // For any other code, the server's own message text is shown.
                    Toast.makeText(activity,json.getString(getResources().getString(R.string.api_msg)),Toast.LENGTH_SHORT).show();
                }
            }catch (Exception ex){
                Toast.makeText(activity,ex.getMessage().toString(),Toast.LENGTH_SHORT).show();
            }
        }
    }
}
