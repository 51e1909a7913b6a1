/*
 * Shows the user's transfer history and lets them start a new transfer by picking a product.
 * onCreate parses three JSON arrays passed as intent extras (products, transfers and bank
 * accounts) and installs the row click handler. onResume rebuilds the product picker arrays and
 * the history list from those arrays every time the screen returns. Tapping a row, or the
 * latest-transfer button, opens TransferShowActivity with the transfer's id, status and full JSON.
 * Picking a product opens TransferSendActivity with that product's details and the bank-account
 * JSON. Each row keeps its id, status and JSON in its own TextViews, which the click handler reads
 * back.
 */
package com.elrito.bukurekeningonline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class TransferActivity extends AppCompatActivity {

    AppCompatActivity activity;
    SharedPreferences preferences;
    ConnectivityManager connectivityManager;

    ListView list_view;
    ArrayList<HashMap<String, String>> arrList;
    /**
     * The field is static, so it is shared by every instance of this activity, and each onCreate
     * replaces it.
     */
    static JSONArray jsonArrayTransfer;
    JSONArray jsonArrayBankAccount;
    JSONArray jsonArrayProduct;
    TextView lbl_history_empty;

    DecimalFormat myFormat;
    DecimalFormat rupiahFormat;

    String account_no_1 = null, account_no_2 = null;
    String account_name_1 = null, account_name_2 = null;

    AlertDialog.Builder builder;
    /**
     * These are parallel arrays indexed by the picker dialog's position. The last slot is the
     * close entry, which has id 0 and a null name and amount.
     */
    int[] list_product_id;
    String[] list_product_text, list_product_name, list_product_amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //SET RESOURCE
        setContentView(R.layout.activity_transfer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        myFormat = new DecimalFormat(preferences.getString(getResources().getString(R.string.pref_format), getResources().getString(R.string.format_default)));
        activity = this;
        list_view = findViewById(R.id.list_view);
        lbl_history_empty = findViewById(R.id.lbl_history_empty);
        connectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            rupiahFormat = new DecimalFormat(getResources().getString(R.string.format_currency));
            // Parsing stops at the first extra that is missing or not valid JSON. The message is
            // shown as a toast, the arrays after that point stay null, and the row click listener
            // is not installed.
            jsonArrayProduct = new JSONArray(getIntent().getExtras().getString("json_product"));
            jsonArrayTransfer = new JSONArray(getIntent().getExtras().getString("json_transfer"));
            jsonArrayBankAccount = new JSONArray(getIntent().getExtras().getString("json_bank_account"));

            list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View selectedItemView, int i, long l) {
                    final TextView lbl_id = selectedItemView.findViewById(R.id.lbl_id);
                    final TextView lbl_email = selectedItemView.findViewById(R.id.lbl_email);
                    Intent intent = new Intent(activity, TransferShowActivity.class);
                    // lbl_id is filled from the transfer's "id" field, so parseInt relies on that
                    // field being an integer string.
                    intent.putExtra("id", Integer.parseInt(lbl_id.getText().toString()));
                    intent.putExtra("status", ((TextView)selectedItemView.findViewById(R.id.lbl_status)).getText().toString());
                    intent.putExtra("json", ((TextView)selectedItemView.findViewById(R.id.lbl_json)).getText().toString());
                    startActivity(intent);
                }
            });
        }catch (Exception e){
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        try {
            //PRODUCT
            if (jsonArrayProduct.length() > 0){
                // The arrays get one extra slot for the close entry. For example, with 2 products
                // the arrays have length 3, indices 0 and 1 hold the products, and index 2 holds
                // the close text with id 0. With no products, the arrays keep whatever an earlier
                // resume left in them, which is null on the first resume.
                list_product_id = new int[jsonArrayProduct.length() + 1];
                list_product_text = new String[jsonArrayProduct.length() + 1];
                list_product_name = new String[jsonArrayProduct.length() + 1];
                list_product_amount = new String[jsonArrayProduct.length() + 1];
                for (int i=0; i<jsonArrayProduct.length(); i++){
                    list_product_id[i] = jsonArrayProduct.getJSONObject(i).getInt("id");
                    // new BigDecimal throws when a price is not a plain decimal string, and the
                    // catch then abandons the rest of onResume, including the history list.
                    list_product_text[i] = jsonArrayProduct.getJSONObject(i).getString("name") + " (Rp " + rupiahFormat.format(new BigDecimal((jsonArrayProduct.getJSONObject(i).getString("price")))) + ")";
                    list_product_name[i] = jsonArrayProduct.getJSONObject(i).getString("name");
                    list_product_amount[i] = jsonArrayProduct.getJSONObject(i).getString("price");
                }
                list_product_text[jsonArrayProduct.length()] = getResources().getString(R.string.close);
                list_product_id[jsonArrayProduct.length()] = 0;
            }

            //TRANSFER HISTORY
            if (jsonArrayTransfer.length() > 0){

                //FILL TRANSFER DATA
                arrList = new ArrayList<HashMap<String, String>>();
                // Each row gets a fresh map because the list keeps a reference to every map it is
                // given; reusing one map would make all rows show the last transfer.
                HashMap<String, String> arrHasmap = new HashMap<String, String>();
                for (int i=0; i<jsonArrayTransfer.length(); i++){
                    arrHasmap = new HashMap<String, String>();
                    arrHasmap.put("id", jsonArrayTransfer.getJSONObject(i).getString("id"));
                    arrHasmap.put("invoice_no", jsonArrayTransfer.getJSONObject(i).getString("invoice_no"));
                    arrHasmap.put("product_plan_name", jsonArrayTransfer.getJSONObject(i).getString("product_plan_name"));
                    // A null date is left out of the map, so get("date") returns null for that
                    // row.
                    if (!jsonArrayTransfer.getJSONObject(i).isNull("date")){
                        arrHasmap.put("date", jsonArrayTransfer.getJSONObject(i).getString("date"));
                    }
                    arrHasmap.put("status", jsonArrayTransfer.getJSONObject(i).getString("status"));
                    // The whole transfer object is kept as text so that a row click can pass it on
                    // to TransferShowActivity unchanged.
                    arrHasmap.put("json", jsonArrayTransfer.getJSONObject(i).toString());
                    arrList.add(arrHasmap);
                }
                // The empty from and to arrays mean SimpleAdapter binds nothing itself, and
                // getView fills every label by hand from arrList. The status label is coloured red
                // for declined, green for accepted and orange for pending or uploaded; other
                // statuses set no colour.
                final SimpleAdapter adapter = new SimpleAdapter(
                        this.getBaseContext(),
                        arrList,
                        R.layout.entry_transfer,
                        new String[]{},
                        new int[]{}
                ) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = convertView;
                        // A recycled row view is reused as it is, and only a missing one is
                        // inflated.
                        if(view == null) {
                            LayoutInflater inflater=(LayoutInflater)TransferActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            view = inflater.inflate(R.layout.entry_transfer, null);
                        }
                        ((TextView)view.findViewById(R.id.lbl_id)).setText(arrList.get(position).get("id"));
                        ((TextView)view.findViewById(R.id.lbl_invoice_no)).setText(arrList.get(position).get("invoice_no"));
                        ((TextView)view.findViewById(R.id.lbl_product_name)).setText(arrList.get(position).get("product_plan_name"));
                        ((TextView)view.findViewById(R.id.lbl_date)).setText(arrList.get(position).get("date"));
                        ((TextView)view.findViewById(R.id.lbl_status)).setText(arrList.get(position).get("status"));
                        ((TextView)view.findViewById(R.id.lbl_json)).setText(arrList.get(position).get("json"));

                        //STATUS COLOR
                        if (arrList.get(position).get("status").equals("declined")){
                            ((TextView)view.findViewById(R.id.lbl_status)).setTextColor(getResources().getColor(R.color.red));
                        }else if (arrList.get(position).get("status").equals("accepted")){
                            ((TextView)view.findViewById(R.id.lbl_status)).setTextColor(getResources().getColor(R.color.green));
                        }else if (arrList.get(position).get("status").equals("pending")){
                            ((TextView)view.findViewById(R.id.lbl_status)).setTextColor(getResources().getColor(R.color.orange));
                        }else if (arrList.get(position).get("status").equals("uploaded")){
                            ((TextView)view.findViewById(R.id.lbl_status)).setTextColor(getResources().getColor(R.color.orange));
                        }


                        // return the view
                        return view;
                    }
                };

                list_view.setAdapter(adapter);
                list_view.setVisibility(View.VISIBLE);
                lbl_history_empty.setVisibility(View.GONE);
            }else{
                // With no transfers, the list is hidden and the empty-history label is shown
                // instead.
                list_view.setVisibility(View.GONE);
                lbl_history_empty.setVisibility(View.VISIBLE);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void transferClicked(View view){
        // list_product_id is null only when no product has ever been parsed. When it is non-null
        // it always has at least the close slot, so its length is at least 1.
        if (list_product_id != null && list_product_id.length > 0){
            builder = new AlertDialog.Builder(activity);
            builder.setItems(list_product_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An id of 0 marks the close entry. Choosing it opens nothing, and setItems
                    // dismisses the dialog on any pick.
                    if (list_product_id[which] != 0){
                        Intent intent;
                        intent = new Intent(activity, TransferSendActivity.class);
                        intent.putExtra("product_id", list_product_id[which]);
                        intent.putExtra("product_name", list_product_name[which]);
                        intent.putExtra("product_amount", list_product_amount[which]);
                        intent.putExtra("json_bank_account", jsonArrayBankAccount.toString());
                        startActivity(intent);
                    }
                }
            });
            builder.show();
        }else{
            Toast.makeText(activity, "Error gagal ke menu Transfer, mohon klik Refresh!", Toast.LENGTH_LONG).show();
        }

    }

    public void transferShowClicked(View view){
        Intent intent = new Intent(TransferActivity.this, TransferShowActivity.class);
        // Shows the latest transfer, the first row of the history; with no history it says so.
        try {
            // An empty or null transfer array makes these lines throw, and any such exception ends
            // in the empty-history toast.
            intent.putExtra("id", jsonArrayTransfer.getJSONObject(0).getInt("id"));
            intent.putExtra("status", jsonArrayTransfer.getJSONObject(0).getString("status"));
            intent.putExtra("json", jsonArrayTransfer.getJSONObject(0).toString());
            startActivity(intent);
        }catch (Exception e){
            Toast.makeText(activity, getResources().getString(R.string.transfer_history_empty), Toast.LENGTH_SHORT).show();
        }
    }

}
