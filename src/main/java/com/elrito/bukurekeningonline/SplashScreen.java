/*
 * Starts the app and decides where the user goes first. On the first launch no language is stored,
 * so a bottom sheet that cannot be cancelled asks for one, saves "en" or "id", applies it through
 * LocaleHelper and then starts the launch thread. On later launches onResume applies the stored
 * language and starts that thread directly. The thread caches the Firebase messaging token if none
 * is stored, waits one second, then opens MainActivity when both a user id and an account id are
 * stored, and LoginActivity otherwise. The thread is built once in onCreate and shared by both
 * paths, and a Thread object can be started only once.
 */
package com.elrito.bukurekeningonline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.elrito.bukurekeningonline.cert.DataLoader;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SplashScreen extends AppCompatActivity {

    ConnectivityManager connectivityManager;
    SharedPreferences preferences;
    String country;
    /**
     * Shared by the UI thread, through the language button, and by the launch thread; each of them
     * commits its own write.
     */
    SharedPreferences.Editor pref_editor;
    Thread startThread;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);

        preferences = getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        pref_editor = preferences.edit();
        // This is the display name of the configuration locale's country; it is used only to
        // preselect the Indonesian button in the language sheet.
        country = getResources().getConfiguration().locale.getDisplayCountry();

        startThread = new Thread(){
            @Override
            public void run(){
                Intent intent;

                try {
                    // A null value means no token is cached yet. The fetched token is then stored,
                    // so later launches skip the Firebase call.
                    String token = preferences.getString(getResources().getString(R.string.pref_fcm_token), null);
                    if ((token == null)){
                        token = FirebaseInstanceId.getInstance().getToken();
                        pref_editor.putString(getResources().getString(R.string.pref_fcm_token), token);
                        pref_editor.commit();
                    }

                    intent = new Intent();
                    // Missing ids read as 0, so a user with either id absent or zero is sent to
                    // login.
                    int user_id = preferences.getInt(getResources().getString(R.string.pref_user_id), 0);
                    int account_id = preferences.getInt(getResources().getString(R.string.pref_account_id), 0);
                    if ((user_id == 0) || (account_id == 0)){
                        intent = new Intent(SplashScreen.this, LoginActivity.class);
                    }else{
                        intent = new Intent(SplashScreen.this, MainActivity.class);
                    }
                    // The one-second wait runs on this background thread, so it does not block the
                    // UI. If the thread is interrupted, the catch skips navigation entirely.
                    sleep(1000);
                    SplashScreen.this.startActivity(intent);
                    // Passing 0 for both animations removes the transition between the splash
                    // screen and the next screen.
                    SplashScreen.this.overridePendingTransition(0, 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        };
    }

    @Override
    public void onResume(){
        super.onResume();
        // A null value means no language has been chosen yet, so the choice sheet is shown instead
        // of starting the thread.
        String locale = preferences.getString(getResources().getString(R.string.pref_key_language), null);
        if (locale == null){
            changeLanguage();
        }else if (startThread.getState() == Thread.State.NEW){
            // A later resume (back from the next screen) finds the thread already used.
            LocaleHelper.setLocale(SplashScreen.this, preferences.getString(getResources().getString(R.string.pref_key_language), getResources().getString(R.string.locale_id)));
            // The stored language is known to be non-null here, so the locale_id fallback in
            // setLocale is not used.
            startThread.start();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    private void changeLanguage(){
        final View modal_view = getLayoutInflater().inflate(R.layout.modal_language, null);
        Button btnLanguage = modal_view.findViewById(R.id.btn_language);
        final RadioButton rad_en = modal_view.findViewById(R.id.rad_en);
        RadioButton rad_id = modal_view.findViewById(R.id.rad_id);
        // When the country does not match, the sheet keeps the checked state that its layout
        // defines.
        if (country.equals("Indonesia")){
            rad_id.setChecked(true);
        }

        final BottomSheetDialog language_modal = new BottomSheetDialog(SplashScreen.this, R.style.BottomSheetDialog);
        // Because the sheet cannot be dismissed, the button is the only way forward, and the
        // button is also what starts the launch thread.
        language_modal.setCancelable(false);
        language_modal.setContentView(modal_view);
        language_modal.show();

        btnLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any state other than the English button being checked saves "id", including
                    // the case where neither button is checked.
                    if (rad_en.isChecked()){
                        pref_editor.putString(getResources().getString(R.string.pref_key_language), "en");
                    }else{
                        pref_editor.putString(getResources().getString(R.string.pref_key_language), "id");
                    }
                    // The commit happens before setLocale reads the key back, so the read returns
                    // the language just chosen.
                    pref_editor.commit();
                    LocaleHelper.setLocale(SplashScreen.this, preferences.getString(getResources().getString(R.string.pref_key_language), getResources().getString(R.string.locale_id)));

                    language_modal.dismiss();
                    // The thread starts only after the sheet is dismissed. Any exception thrown on
                    // this path is printed and the sheet stays as it is.
                    startThread.start();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    private void doRequest(){
        try {
            DataLoader dataLoader = new DataLoader();
            DefaultHttpClient httpClient = (DefaultHttpClient) dataLoader.getSSLClient();

            HttpGet httpGet = new HttpGet(
                    new URI(getResources().getString(R.string.api_auth))
            );

            httpClient.execute(httpGet);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
