/*
 * Shows the signed-in user's subscription end date and offers three ways to buy a plan: Google
 * Play billing, a payment page opened in the browser, or a bank transfer screen. Each onResume
 * starts FetchTask, which posts to the auth API and fills three parallel arrays of product ids,
 * labels and SKUs, with a closing entry added at the end, plus the bank account and transfer
 * arrays. A Play purchase runs launchBuy, then the purchase listener, the inventory query, the
 * consume step and finally ValidateTask, which reports the plan to the server and refreshes the
 * screen. The selected product id and SKU fields carry the choice across these asynchronous
 * callbacks.
 */
package com.elrito.bukurekeningonline;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.elrito.bukurekeningonline.util.IabHelper;
import com.elrito.bukurekeningonline.util.IabResult;
import com.elrito.bukurekeningonline.util.Inventory;
import com.elrito.bukurekeningonline.util.Purchase;

import de.hdodenhof.circleimageview.CircleImageView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionActivity extends AppCompatActivity {

    /**
     * The editor is kept for the whole screen; only ValidateTask uses it, to clear sync keys after
     * a confirmed purchase.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor prefsEditor;
    CircleImageView img_profile;
    TextView lbl_name;
    TextView lbl_end_subs;
    LinearLayout layout_transfer;

    /**
     * Outer activity reference, so the anonymous listeners and inner tasks can create dialogs and
     * toasts.
     */
    AppCompatActivity activity;
    /**
     * These three arrays are null until a FetchTask succeeds. transferClicked passes them on as
     * JSON strings.
     */
    JSONArray jsonArrayProduct;
    JSONArray jsonArrayBankAccount;
    JSONArray jsonArrayTransfer;

    AlertDialog.Builder builder;
    MidtransTask midtransTask;
    FetchTask fetchTask;
    ValidateTask validateTask;
    DecimalFormat rupiahFormat;
    DecimalFormat decFormat;
    SimpleDateFormat sdf;
    String key_language;
    /**
     * Divisor that turns an IDR price into the USD label shown for non-"id" languages. For example
     * 70000 / 14000 = 5.00, and 70001 gives 5.00007, which CEILING at two places rounds to 5.01.
     */
    BigDecimal rupiah_handicap;
    /**
     * Parallel arrays indexed by dialog position, each of length products + 1. The last slot is
     * the close entry, with id 0.
     */
    Integer[] list_product_id;
    String[] list_product_text;
    String[] list_product_sku;

    /**
     * Created fresh in launchBuy for each purchase attempt, so it stays null until the first Play
     * purchase starts.
     */
    IabHelper mHelper;

    /**
     * Set in launchBuy and read later by the consume listener (SKU) and by ValidateTask (product
     * id).
     */
    int selected_product_id = 1;
    String selected_item_sku = "-";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        prefsEditor = preferences.edit();

        img_profile = findViewById(R.id.img_profile);
        lbl_name = findViewById(R.id.lbl_name);
        lbl_end_subs = findViewById(R.id.lbl_end_subs);
        layout_transfer = findViewById(R.id.layout_transfer);

        activity = this;
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        rupiahFormat = new DecimalFormat(getResources().getString(R.string.format_currency));
        decFormat = new DecimalFormat("#,##0.00");
        // The language defaults to "id" when none is stored. It decides both the currency in
        // product labels and whether the transfer option appears.
        key_language = preferences.getString(getResources().getString(R.string.pref_key_language), "id");
        rupiah_handicap = new BigDecimal("14000");

        // The photo loads only when a URL is stored; ic_user is shown while loading and if loading
        // fails.
        if (!preferences.getString(getResources().getString(R.string.pref_photo_url), "").equals("")) {
            Picasso.get()
                    .load(preferences.getString(getResources().getString(R.string.pref_photo_url), ""))
                    .placeholder(R.drawable.ic_user)
                    .error(R.drawable.ic_user)
                    .into(img_profile);
        }

        // The bank transfer option is shown only for the "id" language.
        if (key_language.equals("id")) {
            layout_transfer.setVisibility(View.VISIBLE);
        } else {
            layout_transfer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh_light, menu);
        final MenuItem itemRefresh = menu.findItem(R.id.action_refresh);
        // The refresh item uses a custom action view, so its clicks are forwarded through
        // performIdentifierAction to reach onOptionsItemSelected.
        itemRefresh.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.performIdentifierAction(itemRefresh.getItemId(), Menu.FLAG_PERFORM_NO_CLOSE);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_refresh:
                // Refresh calls onResume directly, which re-reads the user name and starts a new
                // FetchTask. The break then falls through to the super call for the return value.
                onResume();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets first pick of the result, including request code 10001 started
        // in launchBuy; any result it does not handle goes to the default handling.
        try {
            // Pass on the activity result to the helper for handling
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled by the billing helper, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A helper exists only if a Play purchase was started, so disposal is skipped otherwise.
        if (mHelper != null) {
            try {
                mHelper.dispose();
                mHelper = null;
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A running fetch is cancelled when the screen leaves the foreground; its onCancelled then
        // dismisses the progress dialog.
        if(fetchTask != null) {
            if(fetchTask.getStatus() == AsyncTask.Status.RUNNING) {
                fetchTask.cancel(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        lbl_name.setText(preferences.getString(getResources().getString(R.string.pref_username), ""));

        // A new task is made on every resume, because an AsyncTask instance can execute only once.
        fetchTask = new FetchTask();
        fetchTask.execute();
    }

    public void googlePlayClicked(View v) {
        // The arrays stay null until a fetch succeeds. Until then only an error toast appears.
        if(list_product_id != null && list_product_id.length > 0) {
            builder = new AlertDialog.Builder(activity);
            builder.setItems(list_product_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Picking the trailing close entry (id 0) does nothing beyond the dialog
                    // dismissing itself.
                    if(list_product_id[which] != 0) {
                        launchBuy(list_product_id[which], list_product_sku[which]);
                    }
                }
            });
            builder.show();
        } else {
            Toast.makeText(activity, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
        }
    }

    private void launchBuy(int product_id, String sku) {
        // A new helper is built per purchase. The selection is stored before setup because the
        // later listeners read these fields rather than receiving them.
        mHelper = new IabHelper(this, getResources().getString(R.string.license_base64_key));
        selected_product_id = product_id;
        selected_item_sku = sku;

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        // Request code 10001 ties the returned result to onActivityResult, which
                        // passes it to the helper; completion arrives in
                        // mPurchaseFinishedListener.
                        mHelper.launchPurchaseFlow(activity, selected_item_sku, 10001, mPurchaseFinishedListener, "mypurchasetoken");
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void midtransPaymentClicked(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Uses the same product labels as the Play dialog. The chosen id is sent to MidtransTask
        // as a string plan id, and the close entry (id 0) is ignored.
        builder.setItems(list_product_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(list_product_id[which] != 0) {
                    midtransTask = new MidtransTask();
                    midtransTask.execute(String.valueOf(list_product_id[which]));
                }
            }
        });
        builder.show();
    }

    public void transferClicked(View v) {
        // Opens TransferActivity only after a successful fetch, passing the product, transfer and
        // bank account arrays as JSON strings.
        if(list_product_id != null && list_product_id.length > 0) {
            Intent intent = new Intent(activity, TransferActivity.class);
            intent.putExtra("json_product", jsonArrayProduct.toString());
            intent.putExtra("json_transfer", jsonArrayTransfer.toString());
            intent.putExtra("json_bank_account", jsonArrayBankAccount.toString());
            startActivity(intent);
        }
    }

    /**
     * Opens a chat link built from the customer service phone number resource.
     */
    public void customerSupportClicked(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + getResources().getString(R.string.customer_service_phone_no)));
        startActivity(browserIntent);
    }

    public void infoPriceClicked(View v) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("address", getResources().getString(R.string.link_pricing_info));
        intent.putExtra("title", getResources().getString(R.string.price));
        startActivity(intent);
    }

    /**
     * Starts an asynchronous inventory query whose result goes to mReceivedInventoryListener. The
     * listener then consumes the purchase.
     */
    public void consumeItem() throws IabHelper.IabAsyncInProgressException {
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }

    /**
     * A failed purchase only shows the billing message. A successful one goes on to consume the
     * item before the server is told.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                throws IabHelper.IabAsyncInProgressException {
            if (result.isFailure()) {
                Toast.makeText(activity, result.getMessage(), Toast.LENGTH_LONG).show();
                return;
            } else {
                consumeItem();
            }
        }
    };

    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                throws IabHelper.IabAsyncInProgressException {
            if (result.isFailure()) {
                Toast.makeText(activity, result.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                // Consumes the purchase that matches the selected SKU, so the same item can be
                // bought again later.
                mHelper.consumeAsync(inventory.getPurchase(selected_item_sku),
                        mConsumeFinishedListener);
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                validateTask = new ValidateTask();
                // Sends the stored email, or the default_value string if none is saved, along with
                // the selected product id for server validation.
                validateTask.execute(preferences.getString(getResources().getString(R.string.pref_email), getResources().getString(R.string.default_value)), String.valueOf(selected_product_id));
            } else {
                // handle error
                Toast.makeText(activity, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        }
    };

    public class FetchTask extends AsyncTask<String, Integer, String> {

        /**
         * The dialog cannot be cancelled here. It is dismissed in onPostExecute's finally block or
         * in onCancelled.
         */
        private final ProgressDialog dialog = new ProgressDialog(activity);
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setCancelable(false);
            dialog.setMessage(getResources().getString(R.string.loading));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            HttpClient httpClient;
            HttpPost httpPost;
            String url;
            String json;

            try {

                httpClient = new DefaultHttpClient();
                url = getResources().getString(R.string.api_auth) + "/api/auth/subscription/products";
                httpPost = new HttpPost(url);
                httpPost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                // Every request in this file sends the stored token as a Bearer header; an empty
                // token is sent if none is stored.
                httpPost.setHeader("Authorization", "Bearer " + preferences.getString(getResources().getString(R.string.pref_token), ""));

                JSONObject obj = new JSONObject();
                // The request body carries only the broker id from the integer resources.
                obj.accumulate("broker_id", getResources().getInteger(R.integer.broker_id));
                json = obj.toString();
                httpPost.setEntity(new StringEntity(json));

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    result = EntityUtils.toString(entity);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any network or JSON error returns null. Parsing null in onPostExecute then
                // fails, and the catch there shows the exception message.
                return null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                JSONObject jsonObject = new JSONObject(result);
                String code = jsonObject.getString(getResources().getString(R.string.api_code));

                if (code.equals(getResources().getString(R.string.api_result_code_success))) {

                    jsonArrayProduct = new JSONArray(jsonObject.getString("data"));
                    // One extra slot in each array holds the close entry appended after the loop.
                    list_product_id = new Integer[jsonArrayProduct.length() + 1];
                    list_product_text = new String[jsonArrayProduct.length() + 1];
                    list_product_sku = new String[jsonArrayProduct.length() + 1];

                    for(int i = 0; i < jsonArrayProduct.length(); i++) {
                        list_product_id[i] = jsonArrayProduct.getJSONObject(i).getInt("id");
                        if(key_language.equals("id")) {
                            // Indonesian labels show the IDR price through the currency format
                            // resource. Other languages get a translated name and the USD price,
                            // for example a price of 140000 shown as "USD 10.00".
                            list_product_text[i] = jsonArrayProduct.getJSONObject(i).getString("name") + " (IDR " + rupiahFormat.format(new BigDecimal(jsonArrayProduct.getJSONObject(i).getString("price"))) + ")";
                        } else {
                            list_product_text[i] = Helper.translateSubscription(jsonArrayProduct.getJSONObject(i).getString("name")) + " (USD " + decFormat.format(new BigDecimal(jsonArrayProduct.getJSONObject(i).getString("price")).divide(rupiah_handicap, 2, RoundingMode.CEILING)) + ")";
                        }
                        list_product_sku[i] = jsonArrayProduct.getJSONObject(i).getString("sku_android");
                    }

                    // The close entry has id 0, which both click handlers use to skip any action,
                    // and it has the default_value SKU.
                    list_product_id[jsonArrayProduct.length()] = 0;
                    list_product_text[jsonArrayProduct.length()] = getResources().getString(R.string.close);
                    list_product_sku[jsonArrayProduct.length()] = getResources().getString(R.string.default_value);

                    jsonArrayBankAccount = new JSONArray(jsonObject.getString("bank_account"));
                    jsonArrayTransfer = new JSONArray(jsonObject.getString("transfer"));

                    // The end date text comes from the response, but its colour comes from
                    // Helper.isSubscribed reading preferences: blue when subscribed, red
                    // otherwise.
                    lbl_end_subs.setText(Helper.transformDateToFullReverse(getBaseContext(), jsonObject.getString("end_subs")));
                    if (Helper.isSubscribed(getBaseContext(), preferences)) {
                        lbl_end_subs.setTextColor(getResources().getColor(R.color.blue));
                    } else {
                        lbl_end_subs.setTextColor(getResources().getColor(R.color.red));
                    }

                } else if (code.equals(getResources().getString(R.string.api_result_code_session_expired))) {
                    Toast.makeText(activity, jsonObject.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_LONG).show();
                    // An expired session shows the server message and then hands off to
                    // Helper.killSession.
                    Helper.killSession(activity, preferences);
                } else {
                    Toast.makeText(activity, jsonObject.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            } finally {
                // The dialog is dismissed whatever the outcome, including a parse failure.
                dialog.dismiss();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the dialog has to be dismissed here.
            dialog.dismiss();
        }
    }

    private class MidtransTask extends AsyncTask<String, Integer, String> {

        /**
         * Unlike FetchTask, this dialog keeps the default cancelable setting.
         */
        private final ProgressDialog dialog = new ProgressDialog(activity);
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(getResources().getString(R.string.loading));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            HttpClient httpClient;
            HttpPost httpPost;
            String url;
            String json;

            try {

                httpClient = new DefaultHttpClient();
                url = getResources().getString(R.string.api_cloud) + "/api/subscribe/purchase";
                httpPost = new HttpPost(url);
                httpPost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                httpPost.setHeader("Authorization", "Bearer " + preferences.getString(getResources().getString(R.string.pref_token), ""));

                JSONObject obj = new JSONObject();
                obj.accumulate("email", preferences.getString(getResources().getString(R.string.pref_email), ""));
                // The stored email (empty if none) and the chosen plan id make up the purchase
                // request.
                obj.accumulate("plan_id", args[0]);
                json = obj.toString();
                httpPost.setEntity(new StringEntity(json));

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    result = EntityUtils.toString(entity);
                }

            } catch (Exception e) {
                // the error dialog is shown by onPostExecute on the UI thread
                e.printStackTrace();
                return null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();

            // Starts empty so the finally block can still compare it after a parse failure; it
            // then matches neither branch.
            String code = "";

            try {
                JSONObject jsonObject = new JSONObject(result);
                code = jsonObject.getString(getResources().getString(R.string.api_code));

                if (code.equals(getResources().getString(R.string.api_result_code_success))) {
                    // On success, "data" holds a URL that is opened in an external viewer.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.getString("data"))));
                }
            } catch (Exception e) {
                // Any failure, including a null result from doInBackground, shows the generic
                // purchase error dialog.
                new AlertDialog.Builder(activity)
                    .setTitle(getResources().getString(R.string.error))
                    .setMessage(getResources().getString(R.string.buying_subscription_error))
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {

                        }
                    })
                .show();
            } finally {
                // Success closes this screen after the payment page opens. An expired session
                // shows the error dialog and ends the session. Other codes show nothing.
                if (code.equals(getResources().getString(R.string.api_result_code_success))) {
                    finish();
                } else if (code.equals(getResources().getString(R.string.api_result_code_session_expired))) {
                    new AlertDialog.Builder(activity)
                        .setTitle(getResources().getString(R.string.error))
                        .setMessage(getResources().getString(R.string.buying_subscription_error))
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {

                            }
                        })
                    .show();
                    Helper.killSession(activity, preferences);
                }
            }

        }
    }

    private class ValidateTask extends AsyncTask<String, Integer, String> {

        private final ProgressDialog dialog = new ProgressDialog(activity);
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This dialog can be cancelled, but that only hides it; the request keeps running and
            // onPostExecute still handles the result.
            dialog.setCancelable(true);
            dialog.setMessage(getResources().getString(R.string.loading_subscription));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            HttpClient httpClient;
            HttpPost httpPost;
            String url;
            String json;

            try {

                httpClient = new DefaultHttpClient();
                url = getResources().getString(R.string.api_auth) + "/api/auth/subscription/products/validation";
                httpPost = new HttpPost(url);
                httpPost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                httpPost.setHeader("Authorization", "Bearer " + preferences.getString(getResources().getString(R.string.pref_token), ""));

                JSONObject obj = new JSONObject();
                obj.accumulate("email", args[0]);
                obj.accumulate("product_plan_id", args[1]);
                json = obj.toString();
                httpPost.setEntity(new StringEntity(json));

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    result = EntityUtils.toString(entity);
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();

            try {
                JSONObject jsonObject = new JSONObject(result);
                // Reads the literal "code" key, whereas FetchTask looks up the key name from
                // resources.
                String code = jsonObject.getString("code");

                if (code.equals(getResources().getString(R.string.api_result_code_success))) {
                    // After a confirmed purchase the three sync markers are removed. commit writes
                    // them synchronously before the refresh.
                    prefsEditor.remove(getResources().getString(R.string.pref_sync_journal));
                    prefsEditor.remove(getResources().getString(R.string.pref_sync_category));
                    prefsEditor.remove(getResources().getString(R.string.pref_sync_loan));
                    prefsEditor.commit();
                    Toast.makeText(activity, getResources().getString(R.string.purchase_success), Toast.LENGTH_LONG).show();
                    // Re-runs the fetch so the new end date and colour appear.
                    onResume();
                } else if (code.equals(getResources().getString(R.string.api_result_code_session_expired))) {
                    Toast.makeText(activity, getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();
                    Helper.killSession(activity, preferences);
                } else {
                    // Any other code shows the server's message, which is read through the message
                    // key resource.
                    Toast.makeText(activity, jsonObject.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
