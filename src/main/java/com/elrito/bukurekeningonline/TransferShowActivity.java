/*
 * Shows the details of one transfer record passed in through intent extras: its id, a status
 * string and its JSON row. onCreate parses the invoice number, plan name, optional date and amount
 * from the JSON. onResume prefixes the formatted amount with the stored currency and colours the
 * status label. Buttons open the transfer's proof photo in PhotoActivity, open a chat with the
 * customer-service number, or close the screen.
 */
package com.elrito.bukurekeningonline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONObject;

public class TransferShowActivity extends AppCompatActivity {

    AppCompatActivity activity;
    SharedPreferences preferences;
    SharedPreferences.Editor pref_editor;
    String currency;
    DecimalFormat rupiahFormat, myFormat;
    int id;
    String json;
    String status;
    BigDecimal decAmount;
    TextView
            lbl_invoice,
            lbl_product_name,
            lbl_amount,
            lbl_status,
            lbl_status_desc,
            lbl_date;
    Button
            btn_see_picture,
            btn_contact_us,
            btn_reupload;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = 0;
        // Default so that the amount shows as zero when the JSON has no parsable amount.
        decAmount = new BigDecimal("0");

        setContentView(R.layout.activity_transfer_show);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rupiahFormat = new DecimalFormat(getResources().getString(R.string.format_currency));
        preferences = getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        pref_editor = preferences.edit();

        id = getIntent().getExtras().getInt("id");
        status = getIntent().getExtras().getString("status");
        json = getIntent().getExtras().getString("json");

        lbl_invoice = findViewById(R.id.lbl_invoice);
        lbl_product_name = findViewById(R.id.lbl_product_name);
        lbl_amount = findViewById(R.id.lbl_amount);
        lbl_status = findViewById(R.id.lbl_status);
        lbl_status_desc = findViewById(R.id.lbl_status_desc);
        btn_contact_us = findViewById(R.id.btn_contact_us);
        btn_see_picture = findViewById(R.id.btn_see_picture);
        btn_reupload = findViewById(R.id.btn_reupload);
        lbl_date = findViewById(R.id.lbl_date);

        // The transfer's invoice, plan, date and amount come in its JSON row.
        try {
            JSONObject jsonObject = new JSONObject(json);
            lbl_invoice.setText(jsonObject.getString("invoice_no"));
            lbl_product_name.setText(jsonObject.getString("product_plan_name"));
            // isNull is true both for a missing key and for a JSON null, and in either case the
            // date label keeps its layout text.
            if (!jsonObject.isNull("date")){
                lbl_date.setText(jsonObject.getString("date"));
            }
            // Parsing stops at the first missing field or non-numeric amount, and decAmount then
            // stays 0.
            decAmount = new BigDecimal(jsonObject.getString("amount"));
        }catch (Exception e){
            e.printStackTrace();
        }

        activity = this;
        // Currency prefix from preferences, falling back to the default_currency resource.
        currency = preferences.getString(getResources().getString(R.string.pref_currency),getResources().getString(R.string.default_currency));
    }
    @Override
    public void onPause(){
        super.onPause();
    }
    @Override
    public void onResume(){
        super.onResume();

        lbl_amount.setText(currency + " " + rupiahFormat.format(decAmount));

        // Only the four known statuses change the labels, and any other value leaves them as laid
        // out. Both uploaded and pending use orange and the same waiting message.
        if(status.equals("declined")){
            lbl_status.setText("declined");
            lbl_status.setTextColor(getResources().getColor(R.color.red));
            lbl_status_desc.setText("Pembayaran anda ditolak, mohon Upload ulang bukti transfer anda di menu transfer!");
        }
        else if(status.equals("accepted")){
            lbl_status.setText("accepted");
            lbl_status.setTextColor(getResources().getColor(R.color.green));
            lbl_status_desc.setText("Pembayaran anda telah diterima!");
        }
        else if(status.equals("pending")){
            lbl_status.setText("pending");
            lbl_status.setTextColor(getResources().getColor(R.color.orange));
            lbl_status_desc.setText("Pembayaran anda masih menunggu konfirmasi dari kami");
        }
        else if(status.equals("uploaded")){
            lbl_status.setText("uploaded");
            lbl_status.setTextColor(getResources().getColor(R.color.orange));
            lbl_status_desc.setText("Pembayaran anda masih menunggu konfirmasi dari kami");
        }
    }
    public void closeClicked(View v){
        finish();
    }
    public void seePictureClicked(View v){
        Intent i = new Intent(this,PhotoActivity.class);
        // Passes the id as a string together with the slug transfer.
        i.putExtra("id",String.valueOf(id));
        i.putExtra("slug","transfer");
        startActivity(i);
    }
    public void contactUsClicked(View v){
        Intent in = new Intent(Intent.ACTION_VIEW);
        // Builds a chat link for the customer_service_phone_no resource and opens it with whatever
        // app handles the view intent.
        in.setData(Uri.parse("https://api.whatsapp.com/send?phone="+getResources().getString(R.string.customer_service_phone_no)));
        startActivity(in);
    }
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home :
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void reuploadClicked(View v){

    }

    public void onBackPressed(){
        super.onBackPressed();
    }
}
