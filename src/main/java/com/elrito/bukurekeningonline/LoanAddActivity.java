/*
 * Form for adding a loan or a receivable, chosen by the "type" extra, that sends the new record to
 * a server API. onCreate binds the views, sets today as the due date and builds a loan number from
 * the user id and the current time. The due-date picker, the contact picker and the calculator are
 * opened from click handlers. Saving needs a non-zero amount and runs AddTask, which posts the
 * form as JSON with a bearer token. On the success code it clears the loan and journal sync
 * preferences and closes the screen.
 */
package com.elrito.bukurekeningonline;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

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

public class LoanAddActivity extends AppCompatActivity {

    EditText txt_name;
    EditText txt_phone_no;
    /**
     * Static, like lbl_due_date, val_decimal and due_date_value, so it belongs to the class rather
     * than to one activity instance; onCreate rebinds it each time the screen is created.
     */
    static EditText txt_amount;
    EditText txt_remark;
    TextView lbl_title;
    ImageView img_contact;
    static TextView lbl_due_date;
    int id = 0;
    int type=0;
    AddTask addTask;
    SharedPreferences preferences;
    SharedPreferences.Editor prefEditor;
    String currency;
    DecimalFormat rupiahFormat;
    /**
     * This value, not the text of txt_amount, is what the save check and the posted amount use.
     */
    static BigDecimal val_decimal;
    /**
     * Due date in year-month-day form with two-digit month and day, so month 3 and day 7 end it in
     * -03-07; it goes to the date picker and is posted as due_date.
     */
    static String due_date_value;
    AppCompatActivity activity;
    Menu m;
    MenuItem itemSave;
    Switch switch_transaction;
    /**
     * Built once in onCreate and sent on every save, so repeated saves from the same screen send
     * the same number.
     */
    String loan_no = "";
    /**
     * Distinct request codes let onActivityResult tell a permission return from a contact-picker
     * return.
     */
    int requestCodeContactPermission=88;
    int requestCodeContact=888;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_add);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.img_contact = findViewById(R.id.img_contact);
        this.lbl_title = findViewById(R.id.lbl_title);
        this.lbl_due_date = findViewById(R.id.lbl_due_date);
        this.txt_name = findViewById(R.id.txt_name);
        this.txt_amount = findViewById(R.id.txt_amount);
        this.txt_phone_no = findViewById(R.id.txt_phone_no);
        // Reset on every create because the field is static and would otherwise keep the amount
        // from an earlier screen.
        this.val_decimal = new BigDecimal("0");
        this.txt_remark = findViewById(R.id.txt_remark);
        this.switch_transaction = findViewById(R.id.switch_transaction);
        // Both extras default to 0 when absent; type 1 gets the loan title and lender hint, and
        // any other value the receivable title and borrower hint.
        this.id = this.getIntent().getExtras().getInt("id");
        this.type = this.getIntent().getExtras().getInt("type");
        this.activity = this;

        String format = this.getResources().getString(R.string.format_currency);
        this.rupiahFormat = new DecimalFormat(format);

        this.preferences = this.getSharedPreferences(this.getResources().getString(
                R.string.pref_name), MODE_PRIVATE);
        this.prefEditor = this.preferences.edit();
        this.currency = this.preferences.getString(getResources().getString(R.string.pref_currency),
                getResources().getString(R.string.default_currency));

        Calendar c =Calendar.getInstance();
        int tryr = c.get(Calendar.YEAR);
        int trmo = c.get(Calendar.MONTH) + 1;
        int trd = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.HOUR_OF_DAY is on the 24-hour clock, giving 0 to 23.
        int trh=c.get(Calendar.HOUR_OF_DAY);
        int trm=c.get(Calendar.MINUTE);
        int trs=c.get(Calendar.SECOND);
        // Shows today in short form until onResume replaces it with the full form of
        // due_date_value.
        this.lbl_due_date.setText(trd + " " +
                Helper.settleMonthName(String.valueOf(trmo)) + " "+ tryr
        );
        this.due_date_value = tryr + "-"+ this.settle2PadLeft(String.valueOf(trmo)) + "-" +this.settle2PadLeft(String.valueOf(trd));

        // The loan number is fixed when the screen opens and its parts are padded to two digits.
        // For example, month 3, day 7, hour 9, minute 5 and second 2 append "0307090502" after the year.
        this.loan_no="LN-" +this.preferences.getInt(this.getResources().getString(R.string.pref_user_id),0)+"-"+tryr+this.settle2PadLeft(String.valueOf(trmo))+this.settle2PadLeft(String.valueOf(trd))
                +this.settle2PadLeft(String.valueOf(trh))+this.settle2PadLeft(String.valueOf(trm))+this.settle2PadLeft(String.valueOf(trs));
        // The amount field starts as the currency text followed by zero under the currency format.
        this.txt_amount.setText(this.currency+" "+this.rupiahFormat.format(this.val_decimal));

        // Each toggle is written straight to preferences and onResume reads it back, so the choice
        // carries over to later visits of this screen.
        this.switch_transaction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                prefEditor.putBoolean(getResources().getString(R.string.pref_switch_transaction), LoanAddActivity.this.switch_transaction.isChecked());
                prefEditor.commit();
            }
        });

        if(this.type == 1)
        {
            this.lbl_title.setText(this.getResources().getString(R.string.add_loan));
            this.txt_name.setHint(this.getResources().getString(R.string.lender_name));

        }
        else
        {
            this.lbl_title.setText(this.getResources().getString(R.string.add_receivable));
            this.txt_name.setHint(this.getResources().getString(R.string.borrower_name));
        }
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The soft keyboard is closed before any menu action, back included.
        Helper.closeSoftKeyboard(this.activity);
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            this.finish();
            return true;
        }
        else if (id == R.id.action_save)
        {
            // compareTo ignores scale, so both 0 and 0.00 count as empty and stop the save with a
            // toast.
            if(this.val_decimal.compareTo(new BigDecimal("0")) == 0)
            {
                Toast.makeText(this,getResources().getString(R.string.input_have_to_fill),Toast.LENGTH_LONG).show();
            }
            else{
                try {
                    this.addTask = new AddTask();
                    // Only the loan number is passed; the other form values are read from the
                    // activity's fields on the background thread.
                    this.addTask.execute(this.loan_no);
                } catch (Exception e) {
                    Toast.makeText(this,getResources().getString(R.string.error),Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        this.m = menu;

        this.itemSave = menu.findItem(R.id.action_save);
        View editMenuView = this.itemSave.getActionView();
        editMenuView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Forwards the action view's click to onOptionsItemSelected.
                LoanAddActivity.this.m.performIdentifierAction(
                        LoanAddActivity.this.itemSave.getItemId(), Menu.FLAG_PERFORM_NO_CLOSE
                );
            }
        });

        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On a successful pick, the first row of the returned cursor gives the display name and
        // phone number, which fill the name and phone fields.
        if(requestCode==requestCodeContact) {
            if(resultCode == RESULT_OK) {
                    Uri contactData=data.getData();
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    if(c.moveToFirst()) {
                        int column1=c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                        int column2=c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        String dname=c.getString(column1);
                        String dno=c.getString(column2);
                        this.txt_name.setText(dname);
                        this.txt_phone_no.setText(dno);
                    }
                    c.close();
            }
        }else if(requestCode==requestCodeContactPermission){
            // For the permission request code, the contact image is clicked again so its click
            // handling runs once more.
            this.img_contact.performClick();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the label from due_date_value on every resume, overwriting the short form set
        // in onCreate.
        this.lbl_due_date.setText(Helper.transformDateToFull(this.getBaseContext(),this.due_date_value));
        this.switch_transaction.setChecked(this.preferences.getBoolean(
                this.getResources().getString(R.string.pref_switch_transaction),false));
    }

    @Override
    public void onPause() {
        super.onPause();
        // A save still running when the screen pauses is cancelled, so onCancelled runs in place
        // of onPostExecute and dismisses the progress dialog.
        if(this.addTask !=null) {
            if(this.addTask.getStatus() == AsyncTask.Status.RUNNING)
                this.addTask.cancel(true);
        }
    }

    public void addDueDateClicked(View view)
    {
        CloudDatePickerFragment calendarFragment = new CloudDatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("mode",3);// 3 means due date mode
        // The picker receives the current due date in year-month-day form.
        bundle.putString("str_date", LoanAddActivity.this.due_date_value);
        calendarFragment.setArguments(bundle);
        calendarFragment.show(getSupportFragmentManager(), "datePicker");
    }

    public void getContactClicked(View view){
        // Without READ_CONTACTS this click only asks for the permission; the picker opens on a
        // later click once it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, this.requestCodeContactPermission);
        }else{
            Intent intent=new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
            // The phone content type makes the picker return a phone row, which is why the cursor
            // in onActivityResult carries a NUMBER column.
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(intent,this.requestCodeContact);
        }

    }

    /**
     * Left-pads a one-character value with 0, so 9 becomes 09; values of two or more characters,
     * such as 12, pass through unchanged.
     */
    private String settle2PadLeft(String val){
        String tval=null;
        if(val.length() ==1){
            tval="0"+val;
        }else{
            tval=val;
        }
        return tval;
    }

    private class AddTask extends AsyncTask<String, Integer, String> {

        /**
         * Created with the activity as its context and shown in onPreExecute; onPostExecute and
         * onCancelled both dismiss it.
         */
        private final ProgressDialog dialog = new ProgressDialog(LoanAddActivity.this.activity);
        /**
         * Stays empty when the response carries no entity.
         */
        String result="";

        protected String doInBackground(String... args) {
            // Stays null when any step throws, and onPostExecute then shows the error toast.
            String resultOut=null;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                String url = LoanAddActivity.this.getResources().getString(R.string.api_dev)+"/api/loan/add";
                HttpPost httpPost= new HttpPost(url);
                httpPost.setHeader("Content-type", LoanAddActivity.this.getResources().getString(R.string.api_application_json));
                //Authorization
                String token= LoanAddActivity.this.preferences.getString(LoanAddActivity.this.getResources().getString(R.string.pref_token),"");
                // The token is read from preferences with an empty default and is sent after the
                // Bearer prefix.
                httpPost.setHeader("Authorization", "Bearer "+token);
                JSONObject obj = new JSONObject();

                // account_id comes from preferences and is 0 when none is stored.
                obj.accumulate("account_id", LoanAddActivity.this.preferences.getInt(LoanAddActivity.this.getResources().getString(R.string.pref_account_id),0));
                obj.accumulate("type", LoanAddActivity.this.type);
                obj.accumulate("due_date", LoanAddActivity.this.due_date_value);
                // The amount is sent as its BigDecimal string, so 1500.50 goes out as 1500.50
                // without rounding.
                obj.accumulate("amount", LoanAddActivity.this.val_decimal.toString());
                obj.accumulate("loan_no", args[0]);
                // journaled is sent as a JSON boolean taken from the switch.
                obj.accumulate("journaled", LoanAddActivity.this.switch_transaction.isChecked());

                // Name, phone and remark are left out of the JSON when their text is empty.
                if(!LoanAddActivity.this.txt_name.getText().toString().equals(""))
                    obj.accumulate("name", LoanAddActivity.this.txt_name.getText().toString());

                if(!LoanAddActivity.this.txt_phone_no.getText().toString().equals(""))
                    obj.accumulate("phone_no", LoanAddActivity.this.txt_phone_no.getText().toString());

                if(!LoanAddActivity.this.txt_remark.getText().toString().equals(""))
                     obj.accumulate("remark", LoanAddActivity.this.txt_remark.getText().toString());

                String json = obj.toString();
                StringEntity entity = new StringEntity(json, "UTF-8");
                httpPost.setEntity(entity);
                HttpResponse httpResponse= httpClient.execute(httpPost);
                HttpEntity httpEntity=httpResponse.getEntity();

                if(httpEntity != null) {
                    // EntityUtils.toString reads the whole response body as text.
                    this.result = EntityUtils.toString(httpEntity);
                }
                resultOut=this.result;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return resultOut;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            this.dialog.setMessage(LoanAddActivity.this.getResources().getString(R.string.loading));
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            this.dialog.dismiss();
            if (result == null) {
                Toast.makeText(LoanAddActivity.this.activity, LoanAddActivity.this.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // A non-JSON result lands in the catch below, and the exception message is shown as
                // a toast.
                JSONObject jObj = new JSONObject(result);
                // The response's code field decides the outcome; a missing field also throws and
                // ends in the toast of the catch below.
                String code=jObj.getString(LoanAddActivity.this.getResources().getString(R.string.api_code));
                if (code.equals(LoanAddActivity.this.getResources().getString(R.string.api_result_code_success)))
                {
                    // On success, both the loan and the journal sync keys are removed and
                    // committed before the screen closes.
                    LoanAddActivity.this.prefEditor.remove(LoanAddActivity.this.getResources().getString(R.string.pref_sync_loan));
                    LoanAddActivity.this.prefEditor.remove(LoanAddActivity.this.getResources().getString(R.string.pref_sync_journal));
                    LoanAddActivity.this.prefEditor.commit();
                    LoanAddActivity.this.finish();
                }
                else if (code.equals(LoanAddActivity.this.getResources().getString(R.string.api_result_code_session_expired)))
                {
                    Toast.makeText(LoanAddActivity.this.activity, LoanAddActivity.this.getResources().getString(R.string.your_session_is_expired), Toast.LENGTH_SHORT).show();
                    // On session expiry a toast is shown and the preferences are handed to
                    // Helper.killSession.
                    Helper.killSession(LoanAddActivity.this.activity, LoanAddActivity.this.preferences);
                }
                else
                {
                    // Any other code shows the server's message field as a toast.
                    Toast.makeText(LoanAddActivity.this.activity, jObj.getString(LoanAddActivity.this.getResources().getString(R.string.api_msg)), Toast.LENGTH_SHORT).show();
                }

            }catch (Exception je){
                Toast.makeText(LoanAddActivity.this.activity, String.valueOf(je.getMessage()), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            this.dialog.dismiss();
        }
    }

    public void calculateClicked(View v){
        // Opens the calculator with the slug loan_add.
        Intent intent = new Intent(this.getBaseContext(),CalculatorActivity.class);
        intent.putExtra("slug","loan_add");
        this.startActivity(intent);
    }
}
