/*
 * Screen that exports the current account's journal as PDF or Excel by opening a server URL in an
 * external viewer. Its filter state lives in static fields that onCreate resets to all categories,
 * both directions and the current month. CategoryChooseFilterActivity and DateActivity, started
 * with slug "export", write into those fields, and onResume shows them in the labels. Exporting
 * first secures storage permissions and then builds the URL from the filters and stored user and
 * account ids.
 */
package com.elrito.bukurekeningonline;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.text.DecimalFormat;
import java.util.Calendar;

public class ExportActivity extends AppCompatActivity{
    SharedPreferences preferences;
    String slug;

    /**
     * Static so the chooser screens can set them directly while this activity is paused. Each
     * onCreate resets them.
     */
    static int in_out = 2, category_id;
    static String category_text, date_text, date_from, date_to;

    TextView lbl_account, lbl_category, lbl_date, lbl_type;
    WebView web_view;
    Calendar c;
    AppCompatActivity activity;
    DecimalFormat myFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lbl_account = findViewById(R.id.lbl_account);
        lbl_category = findViewById(R.id.lbl_category);
        lbl_date = findViewById(R.id.lbl_date);
        lbl_type = findViewById(R.id.lbl_type);
        web_view = findViewById(R.id.web_view);

        activity = this;
        preferences = getSharedPreferences(getResources().getString(R.string.pref_name),Context.MODE_PRIVATE);
        myFormat = new DecimalFormat(preferences.getString(getResources().getString(R.string.pref_format), getResources().getString(R.string.format_default)));

        // The slug picks the format: "pdf" or "excel".
        slug = getIntent().getExtras().getString("slug");

        category_text = getResources().getString(R.string.all);
        category_id = 0;
        in_out = 2;
        c = Calendar.getInstance();
        // Defaults to the current month. In March, for example, the range is yyyy-03-01 to
        // yyyy-03-31. Calendar months are zero-based, hence the +1.
        date_from = c.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf(c.get(Calendar.MONTH) + 1)) + "-01";
        date_to = c.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf(c.get(Calendar.MONTH) + 1)) + "-" + Helper.settle2PadLeft(String.valueOf(c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        date_text = Helper.settleMonthName(String.valueOf(c.get(Calendar.MONTH) + 1)) + " " + c.get(Calendar.YEAR);
        lbl_account.setText(preferences.getString(getResources().getString(R.string.pref_account_name), getResources().getString(R.string.default_value)));
    }

    /**
     * Left empty: the chooser screens are started with startActivity and hand their choice back
     * through the static fields, which onResume displays.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home){
            this.finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Runs when returning from a chooser screen, so the labels show whatever it stored.
        lbl_category.setText(category_text);
        lbl_date.setText(date_text);

        // With any other slug the type label keeps its layout text.
        if(slug.equals("pdf")){
           lbl_type.setText("PDF");
        }else if(slug.equals("excel")){
            lbl_type.setText("Excel");
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    public void exportClicked(View view){
        // Starts as the bare API base. If the slug is neither pdf nor excel, that base URL is what
        // gets opened.
        String exportUrl = getResources().getString(R.string.api_dev);
        // Write access is checked first, then read access.
        // Each tap asks for at most one missing permission, and the export opens only on a tap
        // after both are granted.
        if(ActivityCompat.checkSelfPermission(activity, (Manifest.permission.WRITE_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_DENIED) {
            // After granting the permission, the user has to tap export again; this call only
            // shows the request.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1131);
        }
        else {
            if(ActivityCompat.checkSelfPermission(activity, (Manifest.permission.READ_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1132);
            }else {
                if (slug.equals("pdf")) {
                    // Query parameters: v is the user id, w is the account id, and x and y are the
                    // yyyy-MM-dd range, c is the category (0 = all) and io the direction (2 = both).
                    // Preferences that were never set are sent as 0.
                    exportUrl = getResources().getString(R.string.api_dev) + "/print/journal/pdf?v=" + preferences.getInt(getResources().getString(R.string.pref_user_id), 0) + "&w=" + preferences.getInt(getResources().getString(R.string.pref_account_id), 0) + "&x=" + date_from + "&y=" + date_to + "&c=" + category_id + "&io=" + in_out;
                } else if (slug.equals("excel")) {
                    exportUrl = getResources().getString(R.string.api_dev) + "/print/journal/excel?v=" + preferences.getInt(getResources().getString(R.string.pref_user_id), 0) + "&w=" + preferences.getInt(getResources().getString(R.string.pref_account_id), 0) + "&x=" + date_from + "&y=" + date_to + "&c=" + category_id + "&io=" + in_out;
                }

                // ACTION_VIEW lets whichever installed app handles the URL open it. startActivity
                // throws ActivityNotFoundException if no app can.
                Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(exportUrl));
                startActivity(web);
            }
        }
    }

    /**
     * The "export" slug makes the chooser write into this class's static category fields.
     */
    public void categoryClicked(View view){
        Intent i = new Intent(activity, CategoryChooseFilterActivity.class);
        i.putExtra("slug", "export");
        startActivity(i);
    }

    /**
     * The "export" slug makes DateActivity fill ExportActivity.date_from, date_to and date_text.
     */
    public void dateClicked(View view){
        Intent i = new Intent(activity, DateActivity.class);
        i.putExtra("slug", "export");
        startActivity(i);
    }
}
