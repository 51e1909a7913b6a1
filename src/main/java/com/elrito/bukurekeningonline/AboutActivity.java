/*
 * Shows the app's about screen: it sizes the window, fills the version label from the installed
 * package, and opens WebActivity with an address and title for the reference, privacy and terms
 * entries.
 */
package com.elrito.bukurekeningonline;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {
    TextView lbl_version;
    PackageInfo packageInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        lbl_version=findViewById(R.id.lbl_version);

        // The window spans the full screen width but is only as tall as its content, whatever size
        // the theme gives it.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        try {
            // This looks up the app's own installed package. If the lookup fails, the exception is
            // only printed and the label keeps its layout text.
            packageInfo = getBaseContext().getPackageManager().getPackageInfo(getPackageName(),0);
            // The label is the app name, " V. ", then versionName, so version 1.2 would show "<app
            // name> V. 1.2".
            lbl_version.setText(getResources().getString(R.string.app_name) +" V. "+ packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow just closes the screen and returns to the one that opened it.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void closeClicked(View view) {
        finish();
    }

    public void referenceClicked(View view) {
        // All three link handlers build the same Intent. Only the two resource strings passed as
        // "address" and "title" differ, and WebActivity reads those extras by these exact keys.
        Intent intent=new Intent(AboutActivity.this, WebActivity.class);
        intent.putExtra("address", getResources().getString(R.string.link_references));
        intent.putExtra("title", getResources().getString(R.string.reference));
        startActivity(intent);
    }

    public void privacyClicked(View view) {
        Intent intent=new Intent(AboutActivity.this, WebActivity.class);
        intent.putExtra("address", getResources().getString(R.string.link_privacy));
        intent.putExtra("title", getResources().getString(R.string.privacy_policy));
        startActivity(intent);
    }

    public void termsClicked(View view) {
        Intent intent=new Intent(AboutActivity.this, WebActivity.class);
        intent.putExtra("address", getResources().getString(R.string.link_tos));
        intent.putExtra("title", getResources().getString(R.string.terms_condition));
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
