/*
 * Shows one stored loan, read by id from the launching intent, and lets the user message the
 * borrower, start a claim, or delete the loan on the server. onCreate binds the views, reads the
 * loan once from LoanRepo and loads the number format and currency from shared preferences.
 * onResume then renders the loan and picks its status icon. claimClicked hands off to
 * LoanClaimActivity, and the delete menu item runs DeleteTask, which posts to the API and finishes
 * the screen when the server reports success.
 */
package com.elrito.bukurekeningonline;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LoanShowActivity extends AppCompatActivity
{
    /**
     * Menu kept from onCreateOptionsMenu so the action-view click listeners can route taps back
     * through performIdentifierAction.
     */
    Menu m;
    LoanRepo loanRepo;
    Loan loan;
    AlertDialog.Builder builder;

    SharedPreferences preferences;
    SharedPreferences.Editor prefEditor;

    TextView lbl_loan, lbl_name, lbl_amount, lbl_phone_no, lbl_amount_paid, lbl_type, lbl_remark,
                lbl_due_date, lbl_amount_left, lbl_created_by, lbl_created_at, journaled;
    /**
     * The claim dialog's three options. claimClicked matches the chosen entry by its text rather
     * than its index, so the close entry simply matches neither branch.
     */
    CharSequence[] chooses;
    String currency;
    DecimalFormat myFormat;
    ImageView img_icon;
    /**
     * Remaining balance (amount minus paid). onResume sets it, and getWAMessage reads it, so the
     * message is only correct after onResume has run.
     */
    BigDecimal left_amount;

    Button btn_claim;

    MenuItem itemEdit, itemDelete;
    DeleteTask deleteTask;
    /**
     * Kept so anonymous listeners and DeleteTask can use this activity as their Context.
     */
    AppCompatActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_show);

        // The editor is kept so DeleteTask can clear the loan sync key after a successful delete.
        preferences   = getSharedPreferences(getResources().getString(R.string.pref_name), MODE_PRIVATE);
        prefEditor      = preferences.edit();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btn_claim = findViewById(R.id.btn_claim);
        img_icon = findViewById(R.id.img_icon);
        lbl_loan = findViewById(R.id.lbl_loan);
        lbl_name = findViewById(R.id.lbl_name);
        lbl_amount = findViewById(R.id.lbl_amount);
        lbl_amount_paid = findViewById(R.id.lbl_amount_paid);
        lbl_type    = findViewById(R.id.lbl_type);
        lbl_remark  = findViewById(R.id.lbl_remark);
        lbl_due_date    = findViewById(R.id.lbl_due_date);
        lbl_amount_left = findViewById(R.id.lbl_amount_left);
        lbl_created_by  = findViewById(R.id.lbl_created_by);
        lbl_created_at  = findViewById(R.id.lbl_created_at);
        lbl_phone_no    = findViewById(R.id.lbl_phone_no);
        journaled       = findViewById(R.id.journaled);

        activity = this;

        loanRepo = new LoanRepo(this);
        // The loan is loaded only here, so onResume re-renders this same object and does not pick
        // up changes made by other screens. A missing "id" extra makes getExtras() or getInt fall
        // through to its default rather than fail here.
        loan = loanRepo.detail(getIntent().getExtras().getInt("id"));

        // The DecimalFormat pattern and currency prefix come from preferences, with resource
        // defaults, so every amount on this screen shares one format.
        myFormat        = new DecimalFormat(preferences.getString(getResources().getString(R.string.pref_format), getResources().getString(R.string.format_default)));
        currency        = preferences.getString(getResources().getString(R.string.pref_currency), getResources().getString(R.string.default_currency));

        chooses = new CharSequence[3];
        chooses[0] = getResources().getString(R.string.claim_all);
        chooses[1] = getResources().getString(R.string.claim_few);
        chooses[2] = getResources().getString(R.string.close);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try {
            // Any parse failure of due_date lands in the catch below. That leaves the remaining
            // labels and icon as they were set in the layout.
            Boolean is_expired=false;
            lbl_loan.setText("LN-"+loan.id);
            // Type 1 gets the loan title and claim text, and every other type value gets the
            // in-loan variants. getWAMessage uses the same split.
            if (loan.type==1)
            {
                setTitle(getResources().getString(R.string.loan));
                btn_claim.setText(getResources().getString(R.string.claim_loan));
            } else {
                setTitle(getResources().getString(R.string.in_loan));
                btn_claim.setText(getResources().getString(R.string.claim_in_loan));
            }

            // Amounts are shown as currency, a space, then the formatted value, for example a
            // currency of "Rp" with a pattern "#,###" gives "Rp 500,000".
            lbl_amount.setText(currency + " " + myFormat.format(loan.amount));
            lbl_name.setText(loan.name);
            lbl_phone_no.setText(loan.phone_no);

            if (loan.due_date!=null) {
                lbl_due_date.setText(loan.due_date);
                Date now = new Date();
                DateFormat currentFormat = new SimpleDateFormat(getResources().getString(R.string.format_date));
                // due_date is parsed with the format_date pattern. The loan counts as expired at
                // any moment after that parsed instant.
                Date should_pay_date = currentFormat.parse(loan.due_date);
                if (now.after(should_pay_date)) {
                    is_expired=true;
                }
            } else {
                lbl_due_date.setText("-");
            }

            lbl_remark.setText(loan.remark);
            lbl_amount_paid.setText(currency + " " + myFormat.format(loan.paid_amount));
            // Example: amount 500000 with paid 200000 leaves 300000. An overpayment gives a
            // negative remainder.
            left_amount = loan.amount.subtract(loan.paid_amount);
            lbl_amount_left.setText(currency + " " + myFormat.format(left_amount));
            
            if (loan.journaled==0) {
                // INVISIBLE rather than GONE keeps the journaled marker's space in the layout, so
                // surrounding views do not shift.
                journaled.setVisibility(TextView.INVISIBLE);
            } else {
                journaled.setVisibility(TextView.VISIBLE);
            }

            // compareTo returning 1 or 0 means paid_amount is at least amount, so the loan is
            // settled. The done icon shows and the claim button is removed. Otherwise the expiry
            // check picks the alert icon or the default icon.
            if (loan.paid_amount.compareTo(loan.amount)==1||loan.paid_amount.compareTo(loan.amount)==0)
            {
                img_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_done));
                btn_claim.setVisibility(Button.GONE);
            } else {
                if (is_expired) {
                    img_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_alert));
                    btn_claim.setVisibility(Button.VISIBLE);
                } else {
                    img_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_utang));
                    btn_claim.setVisibility(Button.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        m = menu;

        itemEdit=m.findItem(R.id.action_edit);
        // Items with action views do not deliver clicks to onOptionsItemSelected on their own.
        // These listeners forward the tap as a normal menu action so the switch below handles it.
        itemEdit.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m.performIdentifierAction(itemEdit.getItemId(), 0);
            }
        });

        itemDelete=m.findItem(R.id.action_delete);
        itemDelete.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m.performIdentifierAction(itemDelete.getItemId(), 0);
            }
        });

        // Edit is always hidden. Delete is shown only when the stored role id is 1, and a missing
        // role reads as 0 and hides it.
        itemEdit.setVisible(false);
        if (preferences.getInt(getResources().getString(R.string.pref_role_id), 0)!=1) {
            itemDelete.setVisible(false);
        } else {
            itemDelete.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Deletion asks for confirmation first. Only the positive button starts a new
            // DeleteTask, and the negative button just closes the dialog.
            case R.id.action_delete:
                new androidx.appcompat.app.AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getString(R.string.deletion))
                        .setMessage(getResources().getString(R.string.deletion))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteTask=new DeleteTask();
                                deleteTask.execute();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.no), null)
                        .show();
                return true;

            // The up arrow enabled in onCreate closes this screen instead of navigating to a
            // parent activity.
            case android.R.id.home:
                finish();
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds a view intent to the messaging service's send URL, using the phone number from the
     * label and a UTF-8 URL-encoded message. The encoding exception can only come from URLEncoder,
     * and it is logged.
     */
    public void whatsAppClicked(View view)
    {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + getWANumber(lbl_phone_no.getText().toString()) + "&text=" + URLEncoder.encode(getWAMessage(), "UTF-8")));
            startActivity(sendIntent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: "0812-345 678" becomes "+62812-345 678" by the prefix rule, then "+62812345678"
     * after spaces and dashes are stripped. Numbers not starting with 0 are only stripped.
     */
    private String getWANumber(String phone_no)
    {
        // Local numbers starting with 0 get the +62 country code
        if (phone_no.startsWith("0")) {
            phone_no = "+62"+phone_no.substring(1);
        }
        phone_no = phone_no.replace(" ", "");
        phone_no = phone_no.replace("-", "");
        return phone_no;
    }

    private String getWAMessage()
    {
        StringBuilder msg = new StringBuilder();
        // The name and amount come from the rendered labels, so this text matches what the screen
        // shows.
        msg.append("Hai "+lbl_name.getText().toString()+", ");

        // Four fixed texts are chosen by loan type and by whether paid_amount is still below
        // amount (compareTo == -1). Only the unpaid variants include the remaining balance from
        // left_amount.
        if (loan.type==1) {
            if (loan.paid_amount.compareTo(loan.amount)==-1) {
                msg.append("Saya mencatat pemberian pinjaman dari anda sebesar "+lbl_amount.getText().toString()+" dengan sisa pelunasan sebesar "+currency+" "+myFormat.format(left_amount)+". Unduh Kasvlo untuk mengatur keuangan anda "+getResources().getString(R.string.link_unzyp));
            } else {
                msg.append("Saya mencatat pelunasan pinjaman dari anda sebesar "+lbl_amount.getText().toString()+" dengan Kasvlo. Unduh Kasvlo untuk mengatur keuangan anda "+getResources().getString(R.string.link_unzyp));
            }
        } else {
            if (loan.paid_amount.compareTo(loan.amount)==-1) {
                msg.append("Saya mencatat pemberian pinjaman kepada anda sebesar "+lbl_amount.getText().toString()+" dengan sisa pelunasan sebesar "+currency+" "+myFormat.format(left_amount)+". Unduh Kasvlo untuk mengatur keuangan anda "+getResources().getString(R.string.link_unzyp));
            } else {
                msg.append("Saya mencatat pelunasan pinjaman kepada anda sebesar "+lbl_amount.getText().toString()+" dengan Kasvlo. Unduh Kasvlo untuk mengatur keuangan anda "+getResources().getString(R.string.link_unzyp));
            }
        }

        // The message is signed with the stored username, or with nothing after the dash if none
        // is stored.
        msg.append(" - "+preferences.getString(getResources().getString(R.string.pref_username), ""));

        return msg.toString();
    }

    public void claimClicked(View view)
    {
        builder = new AlertDialog.Builder(activity);
        builder.setItems(chooses, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (chooses[which].equals(getResources().getString(R.string.claim_all))) {
                    // This screen is finished before the claim screen starts, so returning from
                    // the claim does not come back to this now-stale detail view.
                    LoanShowActivity.this.finish();

                    // Claim all pre-fills the full remainder, for example 300000 when 500000 is
                    // owed and 200000 is paid, passed as a BigDecimal string.
                    BigDecimal amount = loan.amount.subtract(loan.paid_amount);

                    Intent intent = new Intent(activity, LoanClaimActivity.class);
                    intent.putExtra("id", loan.id);
                    intent.putExtra("type", loan.type);
                    intent.putExtra("amount", amount.toString());
                    startActivity(intent);
                } else if (chooses[which].equals(getResources().getString(R.string.claim_few))) {
                    LoanShowActivity.this.finish();

                    Intent intent = new Intent(activity, LoanClaimActivity.class);
                    intent.putExtra("id", loan.id);
                    intent.putExtra("type", loan.type);
                    // Claim few passes the default decimal string from resources, so the user
                    // enters the partial amount on the claim screen.
                    intent.putExtra("amount", getResources().getString(R.string.default_decimal_value));
                    startActivity(intent);
                }
            }
        });
        builder.show();
    }

    private class DeleteTask extends AsyncTask<String, Integer, String> {
        /**
         * Bound to the activity at construction, so a new task, and with it a new dialog, is made
         * for each delete confirmation.
         */
        private final ProgressDialog dialog = new ProgressDialog(LoanShowActivity.this.activity);
        String result = "";

        /**
         * Posts {"loan_id": id} with the stored bearer token. It returns the response body, an
         * empty string if there is no body, or null if anything throws.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse;

                String url = getResources().getString(R.string.api_dev) + "/api/loan/delete";
                HttpPost httpPost = new HttpPost(url);
                httpPost.setHeader("Content-type", getResources().getString(R.string.api_application_json));
                httpPost.setHeader("Authorization", "Bearer "+preferences.getString(getResources().getString(R.string.pref_token), ""));

                JSONObject obj = new JSONObject();
                // accumulate on a fresh JSONObject just sets the single key here.
                obj.accumulate("loan_id", loan.id);
                String json = obj.toString();
                StringEntity se = new StringEntity(json, "UTF-8");
                httpPost.setEntity(se);
                httpResponse = httpClient.execute(httpPost);
                HttpEntity respEntity = httpResponse.getEntity();
                if (respEntity != null) {
                    result = EntityUtils.toString(respEntity);
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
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
            // The progress dialog is dismissed before parsing, so it closes even when parsing
            // throws below.
            dialog.dismiss();
            try {
                // A null or empty result makes this throw, and the catch shows the exception
                // message as a toast, which String.valueOf turns into "null" when it has none.
                JSONObject c = new JSONObject(s);
                String result_code = c.getString(getResources().getString(R.string.api_code));
                if (result_code.equals(getResources().getString(R.string.api_result_code_success))) {
                    // On success the loan sync preference key is removed and committed
                    // synchronously before the screen finishes, so the next sync starts without
                    // the stored value.
                    prefEditor.remove(getResources().getString(R.string.pref_sync_loan));
                    prefEditor.commit();
                    Toast.makeText(activity, getResources().getString(R.string.success_delete), Toast.LENGTH_SHORT).show();
                    finish();
                } else if (result_code.equals(getResources().getString(R.string.api_result_code_session_expired))) {
                    Toast.makeText(activity, getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();
                    // A session-expired code ends the session through Helper with the same
                    // preferences object. Any other code shows the server's message field.
                    Helper.killSession(activity, preferences);
                } else {
                    Toast.makeText(activity, c.getString(getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Toast.makeText(activity, String.valueOf(ex.getMessage()), Toast.LENGTH_SHORT).show();
            }
        }
    }


}
