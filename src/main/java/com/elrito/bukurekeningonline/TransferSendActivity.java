/*
 * Lets the user attach a photo of a bank-transfer receipt for a chosen product plan and post it to
 * the purchase-transfer API. onCreate reads the plan id, amount, name and a JSON array of bank
 * accounts from the intent extras, and onResume shows the first two of those accounts. The photo
 * comes from the camera or the gallery through getPicClicked and onActivityResult, which store it
 * as a Base64 string in photo. Both the send menu action and saveClicked refuse to start SendTask
 * until photo is set. On success SendTask replaces TransferActivity.jsonArrayTransfer with the
 * returned data, and closing the success dialog finishes the screen.
 */
package com.elrito.bukurekeningonline;

import android.Manifest;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The amount and account list are set once in onCreate, while photo and imagePath change each time
 * an image is picked.
 */
public class TransferSendActivity extends AppCompatActivity {
    Menu m;
    AppCompatActivity activity;
    SharedPreferences preferences;
    SharedPreferences.Editor prefEditor;
    DecimalFormat rupiahFormat;
    JSONArray jsonArrayBankAccount;
    SendTask sendTask;
    TextView lbl_resolution;
    TextView lbl_product_name;
    TextView lbl_account_1;
    TextView lbl_account_2;
    TextView lbl_amount;

    EditText txt_account_no;


    /**
     * decAmount is the plan price taken from the intent; last_digit is added to it only for the
     * displayed amount and is not sent to the server.
     */
    BigDecimal decAmount, last_digit;

    ImageView img_photo;
    /**
     * Base64 text of the chosen image; null means nothing is attached yet, and sending stays
     * blocked.
     */
    String photo = null;
    AlertDialog.Builder builder;
    /**
     * The picker dialog's choices; their positions 0, 1 and 2 are the cases handled in
     * getPicClicked.
     */
    CharSequence[] chooses = {"Foto","Ambil dari Gallery","Tutup"};

    private static int RESULT_CAMERA = 22;
    private static int RESULT_LOAD_IMG = 24;
    /**
     * Passed to each permission request; onActivityResult also checks for it and then simulates a
     * click on img_photo.
     */
    int requestCodePhoto = 23;
    MenuItem itemSend;
    int product_id = 0;

    /**
     * Holds the MediaStore entry created before the camera starts; onActivityResult loads the
     * picture from it, or deletes it when the camera returns without RESULT_OK.
     */
    static Uri imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_send);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity = this;

        preferences = getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        prefEditor = preferences.edit();

        lbl_product_name = findViewById(R.id.lbl_product_name);
        lbl_account_1 = findViewById(R.id.lbl_account_1);
        lbl_account_2 = findViewById(R.id.lbl_account_2);
        lbl_amount = findViewById(R.id.lbl_amount);
        txt_account_no = findViewById(R.id.txt_account_no);

        try {

            // Per-user display offset, made from the last_digit integer resource plus the stored
            // user id (0 if none). For example, a resource of 100 and user id 7 give 107, so a
            // price of 50000 is shown as 50107 in the format_currency pattern.
            last_digit = BigDecimal.valueOf(getResources().getInteger(R.integer.last_digit)+preferences.getInt(getResources().getString(R.string.pref_user_id),0));

            rupiahFormat = new DecimalFormat(getResources().getString(R.string.format_currency));
            // An exception from here on, such as a missing extra or a non-numeric product_amount,
            // skips the rest of the block, including the img_photo and lbl_resolution lookups, and
            // is shown as a toast.
            product_id = getIntent().getExtras().getInt("product_id");
            decAmount = new BigDecimal(getIntent().getExtras().getString("product_amount"));
            lbl_product_name.setText(getIntent().getExtras().getString("product_name"));

            lbl_amount.setText("Rp " + rupiahFormat.format( decAmount.add(last_digit) ));

            // Account list from the caller; onResume reads account_no, bank_name and name from its
            // first two entries.
            jsonArrayBankAccount = new JSONArray(getIntent().getExtras().getString("json_bank_account"));

            img_photo = findViewById(R.id.img_photo);
            lbl_resolution = findViewById(R.id.lbl_resolution);
        }catch (JSONException jErr){
            Toast.makeText(activity,jErr.getMessage(),Toast.LENGTH_SHORT).show();
        }catch (Exception err){
            Toast.makeText(activity,err.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Closes the soft keyboard before handling any item. Home finishes the activity. The send
     * action starts a new SendTask only when photo is set and otherwise shows a toast.
     */
    public boolean onOptionsItemSelected(MenuItem item){
        Helper.closeSoftKeyboard(activity);
        switch (item.getItemId()){
            case android.R.id.home :
                finish();
                return true;
            case R.id.action_send :
                if(photo == null){
                    Toast.makeText(activity,"Unggah / Foto Bukti Transfer terlebih dahulu!",Toast.LENGTH_SHORT).show();
                }
                else{
                    sendTask = new SendTask();
                    sendTask.execute();
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_send,menu);
        m = menu;
        itemSend = menu.findItem(R.id.action_send);

        // The send item has a custom action view, which takes the tap itself. Its listener
        // re-dispatches the item id through performIdentifierAction so that onOptionsItemSelected
        // still runs.
        itemSend.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m.performIdentifierAction(itemSend.getItemId(),Menu.FLAG_PERFORM_NO_CLOSE);
            }
        });

        return true;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // A return with the permission request code simulates a click on img_photo.
        if(requestCode == requestCodePhoto){
            img_photo.performClick();
        }
        else if(requestCode == RESULT_CAMERA
                && resultCode == RESULT_OK){
            try {
                if(imagePath!=null){
                    // Loads the full picture the camera wrote to imagePath, scales it with
                    // Helper.getResizedBitmap using the quality_bitmap_resized integer, shows the
                    // scaled bitmap, and encodes photo from what the ImageView now displays.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),imagePath);
                    lbl_resolution.setText("Resolusi: "+bitmap.getWidth()+" , "+bitmap.getHeight());
                    if(bitmap!=null){
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        Bitmap resized = Helper.getResizedBitmap(bitmap, getResources().getInteger(R.integer.quality_bitmap_resized));
                        resized.compress(Bitmap.CompressFormat.JPEG,getResources().getInteger(R.integer.bitmap_quality_size),stream);
                        img_photo.setImageBitmap(resized);
                        photo = Helper.getBase64FromImageView(activity,img_photo);
                    }
                }


            } catch (IOException e) {
                Toast.makeText(activity,e.getMessage(),Toast.LENGTH_LONG).show();
            }
        }
        else if(requestCode == RESULT_CAMERA && imagePath != null){
            // The camera was cancelled: the empty entry inserted for it is removed.
            getContentResolver().delete(imagePath, null, null);
        }
        else if(requestCode==RESULT_LOAD_IMG && resultCode==RESULT_OK){
            try {

                // A gallery pick is decoded at full size and shown without the resize used for
                // camera photos, then encoded from the ImageView the same way.
                final Uri imageUri = data.getData();
                final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                img_photo.setImageBitmap(bitmap);
                photo = Helper.getBase64FromImageView(activity,img_photo);
            } catch (IOException e) {
                Toast.makeText(activity,e.getMessage(),Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override
    public void onResume(){
        super.onResume();

        try {

            // A label is filled only if the array has that entry: an empty array leaves both
            // labels as they are, and one entry fills only lbl_account_1. Each label shows the
            // formatted account number, bank name and holder name on three lines. Any exception is
            // only logged.
            if(jsonArrayBankAccount.length() > 0){
                lbl_account_1.setText(Helper.beautifyAccountNo(jsonArrayBankAccount.getJSONObject(0).getString("account_no"))+"\n"+
                        jsonArrayBankAccount.getJSONObject(0).getString("bank_name")+"\n"+
                        jsonArrayBankAccount.getJSONObject(0).getString("name"));
            }
            if(jsonArrayBankAccount.length() > 1){
                lbl_account_2.setText(Helper.beautifyAccountNo(jsonArrayBankAccount.getJSONObject(1).getString("account_no"))+"\n"+
                        jsonArrayBankAccount.getJSONObject(1).getString("bank_name")+"\n"+
                        jsonArrayBankAccount.getJSONObject(1).getString("name"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void onPause(){
        super.onPause();
        // cancel(true) interrupts the request, and AsyncTask then skips onPostExecute, so no
        // response from a cancelled send is handled; onCancelled closes its dialog.
        if(sendTask!=null){
            if(sendTask.getStatus() == AsyncTask.Status.RUNNING){
                sendTask.cancel(true);
            }
        }
    }

    /**
     * Checks the camera, write-storage and read-storage permissions in that order. Each pass
     * requests only the first missing one and returns, so the chooser dialog appears only when all
     * three are granted.
     */
    public void getPicClicked(View v){
        int permissionCheck = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.CAMERA},requestCodePhoto);
        }else {
            permissionCheck = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCodePhoto);
            } else {
                permissionCheck = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // We don't have permission so prompt the user
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCodePhoto);
                } else {
                    builder = new AlertDialog.Builder(activity);
                    builder.setItems(chooses, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i;
                            switch (which) {
                                case 0:
                                    i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // Inserts an empty JPEG entry into external MediaStore and
                                    // hands its URI to the camera as EXTRA_OUTPUT, so the
                                    // full-size picture is saved there rather than returned in the
                                    // result intent.
                                    ContentValues values = new ContentValues(3);
                                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                                    imagePath = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                    i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imagePath);
                                    startActivityForResult(i, RESULT_CAMERA);
                                    break;
                                case 1:
                                    i = new Intent(
                                            Intent.ACTION_PICK);

                                    i.setType("image/*");
                                    startActivityForResult(i, RESULT_LOAD_IMG);

                                    break;

                                // The close choice does nothing beyond letting the dialog dismiss.
                                case 2:
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            }
        }
    }
    /**
     * Posts the purchase request on a background thread behind a modal progress dialog. The
     * execute parameters are unused; all input comes from product_id, photo and the stored token.
     */
    private class SendTask extends AsyncTask<String, Integer, String> {
        /**
         * Each task builds its own dialog, and an AsyncTask can run only once, so every send
         * creates a new SendTask.
         */
        private final ProgressDialog dialog = new ProgressDialog(activity);
        String result = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(getResources().getString(R.string.loading));
            dialog.show();
            // The dialog cannot be dismissed by the user, so it stays until onPostExecute or
            // onCancelled closes it.
            dialog.setCancelable(false);
        }
        @Override
        protected String doInBackground(String... params) {

            try {

                HttpClient client = new DefaultHttpClient();
                // The body is JSON holding product_plan_id and, when photo is set, prove_img made
                // of the base_64_embed prefix followed by the Base64 photo. The bearer token is
                // read from preferences and is empty if none is stored.
                String urlString = getResources().getString(R.string.api_cloud)+"/api/purchase/transfer";

                HttpPost httpPost = new HttpPost(urlString);
                httpPost.setHeader("Content-type",getResources().getString(R.string.api_application_json));
                httpPost.setHeader("Authorization","Bearer "+ preferences.getString(getResources().getString(R.string.pref_token),""));

                JSONObject jObject = new JSONObject();

                jObject.accumulate("product_plan_id",product_id);

                if(photo!=null){
                    jObject.accumulate("prove_img",getResources().getString(R.string.base_64_embed)+photo);
                }

                String json = jObject.toString();
                StringEntity se = new StringEntity(json, "UTF-8");

                httpPost.setEntity(se);

                HttpResponse response = client.execute(httpPost);
                HttpEntity entity = response.getEntity();
                if(entity != null) {
                    result = EntityUtils.toString(entity);

                }
                // Returns the response body, or an empty string when the response has no entity.
                // Any exception returns null instead.
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        protected void onPostExecute(String result){
            super.onPostExecute(result);
            dialog.dismiss();
            try{
                // A null or non-JSON result throws here, and the catch below shows the error as a
                // toast.
                JSONObject jObj = new JSONObject(result);
                String code = jObj.getString(getResources().getString(R.string.api_code));
                // The api_code field picks the outcome. Success stores the returned data array as
                // TransferActivity's transfer list and shows a non-cancellable dialog whose OK
                // finishes this screen. Session expiry ends the session through
                // Helper.killSession. Any other code shows the server's api_msg text.
                if(code.equals(getResources().getString(R.string.api_result_code_success))){
                    TransferActivity.jsonArrayTransfer = new JSONArray(jObj.getString("data"));

                    new AlertDialog.Builder(activity)
                            .setTitle("Bukti Transfer anda telah dikirim!")
                            .setCancelable(false)
                            .setMessage("Mohon menunggu paling lambat 24 Jam untuk dikonfirmasi oleh Operator kami, setelah itu Kami akan memperpanjang langganan anda!")
                            .setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();

                }
                else if(code.equals(getResources().getString(R.string.api_result_code_session_expired))){
                    Toast.makeText(activity,getResources().getString(R.string.your_session_is_expired),Toast.LENGTH_SHORT).show();
                    Helper.killSession(activity,preferences);
                }
                else{
                    Toast.makeText(activity,jObj.getString(getResources().getString(R.string.api_msg)),Toast.LENGTH_SHORT).show();
                }
            }
            catch(Exception e){
                Toast.makeText(activity,e.getMessage().toString(),Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel, so the progress dialog still closes.
            dialog.dismiss();
        }
    }

    public void resolutionClicked(View v){

    }

    /**
     * Button version of the send menu action, with the same photo check but the
     * please_upload_photo message.
     */
    public void saveClicked(View v){
        if(photo == null){
            Toast.makeText(activity,getResources().getString(R.string.please_upload_photo),Toast.LENGTH_SHORT).show();
        }
        else{
            sendTask = new SendTask();
            sendTask.execute();
        }
    }



}
