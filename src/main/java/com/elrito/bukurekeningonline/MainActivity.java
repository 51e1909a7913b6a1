/*
 * Runs the app's main screen: a toolbar with a navigation drawer whose header shows the stored
 * user, group and account, and a bottom bar that swaps fragments into one container. onCreate
 * finds the views, wires every listener and, on a fresh start only, loads the journal fragment.
 * onResume then reloads the header labels and icons from shared preferences, so they show what was
 * stored while another screen was in front. Several fields are static, so each onCreate overwrites
 * them and they can be read without an instance. Back closes an open drawer first, and otherwise
 * exits only on a second press within two seconds.
 */
package com.elrito.bukurekeningonline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{
    /**
     * Static view and service handles are reassigned in every onCreate, so they always point at
     * the most recently created MainActivity's objects.
     */
    static BottomNavigationView navigation;
    static View headerView;
    static NavigationView navigationView;
    static Context mainContext;
    static ConnectivityManager connectivityManager;
    /**
     * Set by the first back press and cleared by a runnable posted 2000 ms later; onBackPressed
     * checks it to tell a first press from a second one.
     */
    boolean doubleBackToExitPressedOnce=false;
    TextView lbl_head_name,lbl_head_email,lbl_group_name,lbl_account_name,lbl_mode_journal,lbl_mode_pos;
    LinearLayout layout_group,layout_account;
    ImageView img_profile,img_account,img_group;
    static TextView lbl_premium;
    AppCompatActivity activity;
    public static SharedPreferences preferences;
    SharedPreferences.Editor prefEditor;
    AlertDialog.Builder builder;
    int fragmentContainerId;
    static MenuItem nav_account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle ties the drawer to the toolbar's menu icon, and syncState then makes the icon
        // match the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        // This holds the base context, not the activity itself, so it can't be used for anything
        // that needs an activity window, such as dialogs.
        mainContext=this.getBaseContext();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);
        headerView=navigationView.getHeaderView(0);
        fragmentContainerId=R.id.fragment_container;
        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        lbl_head_name=headerView.findViewById(R.id.lbl_head_name);
        layout_account=headerView.findViewById(R.id.layout_account);
        lbl_head_email=headerView.findViewById(R.id.lbl_head_email);
        lbl_account_name=headerView.findViewById(R.id.lbl_account_name);
        img_profile=headerView.findViewById(R.id.img_profile);
        img_account=headerView.findViewById(R.id.img_account);
        img_group=headerView.findViewById(R.id.img_group);
        nav_account = navigation.getMenu().findItem(R.id.nav_account);
        layout_group=headerView.findViewById(R.id.layout_group);
        lbl_group_name=headerView.findViewById(R.id.lbl_group_name);
        lbl_premium=headerView.findViewById(R.id.lbl_premium);
        lbl_mode_journal=headerView.findViewById(R.id.lbl_mode_journal);
        lbl_mode_pos=headerView.findViewById(R.id.lbl_mode_pos);
        activity=this;
        connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // The preferences file is opened before any read below and before onResume, which reads
        // from the same static field.
        preferences = getSharedPreferences(getResources().getString(R.string.pref_name),Context.MODE_PRIVATE);
        prefEditor = preferences.edit();
        lbl_head_email.setText(preferences.getString(getResources().getString(R.string.pref_email),""));
        lbl_group_name.setText(preferences.getString(getResources().getString(R.string.pref_group_name),getResources().getString(R.string.default_group_name)));
        // The photo is loaded only when a URL is stored; while it loads, and if it fails, the
        // profile view shows ic_user.
        if(!preferences.getString(getResources().getString(R.string.pref_photo_url),"").equals("")){
            Picasso.get().load(preferences.getString(getResources().getString(R.string.pref_photo_url),""))
                    .placeholder(R.drawable.ic_user)
                    .error(R.drawable.ic_user)
                    .into(img_profile);
        }
        // The custom title is inflated with the action bar's themed context, so it takes the
        // toolbar's styling rather than the activity's.
        LayoutInflater mInflater = LayoutInflater.from(this.getSupportActionBar().getThemedContext());
        View customView = mInflater.inflate(R.layout.bar_title,null);
        final ActionBar actionBar = this.getSupportActionBar();
        // The first argument is the flags to set and the second is the mask they apply within:
        // CUSTOM is turned on, while TITLE and HOME, which are in the mask but not set, are turned
        // off.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        // Tapping the group row opens GroupChooseActivity with is_migrate false when a connection
        // is available; offline, it shows a long toast and stays here.
        layout_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only mobile data or Wi-Fi counts as online here.
                if(Helper.isConnected(connectivityManager)){
                    Intent intent = new Intent(activity, GroupChooseActivity.class);
                    intent.putExtra("is_migrate",false);
                    startActivity(intent);
                } else{
                    Toast.makeText(activity,getResources().getString(R.string.no_internet),Toast.LENGTH_LONG).show();
                }
            }
        });
        // Tapping the account row opens AccountChooseActivity with is_mutate false; MutateActivity
        // opens the same screen with true.
        layout_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Helper.isConnected(connectivityManager)){
                    Intent intent = new Intent(activity, AccountChooseActivity.class);
                    intent.putExtra("is_mutate",false);
                    startActivity(intent);
                } else{
                    Toast.makeText(activity,getResources().getString(R.string.no_internet),Toast.LENGTH_LONG).show();
                }
            }
        });
        // The journal mode label has a click listener that does nothing.
        lbl_mode_journal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Tapping POS mode only shows a coming-soon dialog; its OK button has no listener, so
        // pressing it just dismisses the dialog.
        lbl_mode_pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getString(R.string.coming_soon))
                        .setMessage("Sambungkan Pembukuan anda dengan Mode POS di Kasvlo!")
                        .setPositiveButton(getResources().getString(R.string.ok), null)
                        .show();
            }
        });
        // Only a fresh start shows the journal; after recreation (a rotation) the restored
        // fragment stays, matching the tab the bottom bar restores.
        if (savedInstanceState == null) {
            JournalFragment fragment = new JournalFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(fragmentContainerId, fragment);
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press, so the exit countdown starts only once the drawer
        // is closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // The flag is still set only if the previous press was under 2000 ms ago; the default
            // handling then finishes the activity.
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Tekan [Kembali] lagi untuk menutup Aplikasi", Toast.LENGTH_SHORT).show();

            // For example, a press at 0 s shows the toast and a press at 1.5 s exits, but a second
            // press at 2.5 s finds the flag already reset and just shows the toast again.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Each bottom-bar case replaces the container's content with a new fragment and returns true,
     * so the tapped item is shown as selected. Any other id returns false and the selection stays
     * where it was. None of these transactions is added to the back stack, so back never returns
     * to an earlier tab.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.nav_category: {
                    CategoryManagementFragment fragment = new CategoryManagementFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // R.id.fragment_container is the same id that onCreate stores in
                    // fragmentContainerId, so every case targets the same container.
                    transaction.replace(R.id.fragment_container, fragment);
                    transaction.commit();
                    return true;
                }
                case R.id.nav_transaction: {
                    JournalFragment fragment = new JournalFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(fragmentContainerId, fragment);
                    transaction.commit();
                    return true;
                }
                case R.id.nav_report: {
                    ReportFragment fragment = new ReportFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, fragment);
                    transaction.commit();
                    return true;
                }
                case R.id.nav_loan: {
                    LoanFragment fragment = new LoanFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(fragmentContainerId, fragment);
                    transaction.commit();
                    return true;
                }
            }
            return false;
        }
    };

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            case R.id.nav_web: {
                // The builder is kept in a field. Its positive button opens the api_dev address in
                // whatever app handles ACTION_VIEW, and the negative button cancels the dialog.
                builder = new AlertDialog.Builder(activity);
                builder.setView(R.layout.layout_browser);
                builder.setPositiveButton(getResources().getString(R.string.enter), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getResources().getString(R.string.api_dev)));
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
                break;
            }
            case R.id.nav_blog: {
                // The blog address is fixed in code rather than read from resources.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cloud.example/blog")));
                break;
            }
            case R.id.nav_access: {
                // The access screen, like the group and account choosers, opens only when a
                // connection is available.
                if(Helper.isConnected(connectivityManager)){
                    startActivity(new Intent(activity, AccessActivity.class));
                } else{
                    Toast.makeText(activity,getResources().getString(R.string.no_internet),Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.nav_manage:
                startActivity(new Intent(activity, SettingsActivity.class));
                break;
            case R.id.nav_support: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The support link builds a WhatsApp send URL whose phone query parameter comes
                // from the customer_service_phone_no string resource.
                intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + getResources().getString(R.string.customer_service_phone_no)));
                startActivity(intent);
                break;
            }
            case R.id.nav_sync: {
                // The sync item performs no sync; it only shows a dialog explaining the swipe-down
                // gesture, and its OK listener is empty.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getResources().getString(R.string.synchronization));
                alertDialog.setIcon(R.drawable.ic_synced);
                alertDialog.setMessage(getResources().getString(R.string.swipe_down_to_sync));
                alertDialog.setView(R.layout.dialog_swipe);
                alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
                break;
            }
        }
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // These reads repeat on every resume, so changes made by the chooser screens appear as
        // soon as the user returns here.
        lbl_head_name.setText(preferences.getString(getResources().getString(R.string.pref_username),""));
        lbl_group_name.setText(preferences.getString(getResources().getString(R.string.pref_group_name),getResources().getString(R.string.default_group_name)));
        // The account icon is stored by drawable name and turned into a resource id with
        // getIdentifier, which returns 0 when no drawable has that name.
        img_account.setImageResource(getResources().getIdentifier(preferences.getString(getResources().getString(R.string.pref_account_icon),getResources().getString(R.string.default_account_icon_name)),"drawable",getPackageName()));
        lbl_account_name.setText(preferences.getString(getResources().getString(R.string.pref_account_name),getResources().getString(R.string.default_account_value)));
        // The subscription check runs on each resume, and its boolean result decides how
        // tagPremium marks lbl_premium.
        Helper.tagPremium(getBaseContext(),Helper.isSubscribed(getBaseContext(),preferences),lbl_premium);
        // A missing group id defaults to 0, so having no stored group also shows the personal
        // icon.
        if(preferences.getInt(getResources().getString(R.string.pref_group_id),0)==0){ //jika personal
            img_group.setImageDrawable(getResources().getDrawable(R.drawable.ic_personal));
        }
        else{
            img_group.setImageDrawable(getResources().getDrawable(R.drawable.ic_circle_group));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Opens SubscriptionActivity; its public single-View signature is the form that an XML
     * android:onClick attribute requires.
     */
    public void btnUpgradeClicked(View v) {
        startActivity(new Intent(MainActivity.this, SubscriptionActivity.class));
    }
}
