/*
 * Shows the settings as a list in the order of the settings array. A tap maps the row position
 * back to that array, and open then starts another screen, shows a refusing toast, or shows the
 * number-format dialog. The role and group stored at sign-in decide whether the book-renaming and
 * group-renaming screens may open. The chosen number format is written to the shared preferences
 * under pref_format.
 */
package com.elrito.bukurekeningonline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the settings, each with the icon Helper.getDrawableByString gives its label, and opens the
 * screen that does each job.
 */
public class SettingsActivity extends AppCompatActivity {

    /** The number formats offered; each is a DecimalFormat pattern stored under pref_format. */
    static final String[] FORMATS = {"#,##0", "#,##0.00", "#,##0.##"};

    /**
     * Rows appear in this array's order, and the click handler indexes the array by position. A
     * new entry here is listed at once, but without its own branch in open a tap on it falls
     * through to the About screen.
     */
    final int[] settings = {R.string.number_format, R.string.sort, R.string.give_stars, R.string.change_password,
            R.string.change_user_name, R.string.change_account_name, R.string.change_group_name,
            R.string.migrate_group_account, R.string.about};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        activity = this;

        // Each row map holds only the label text; getView looks the icon up again from that text.
        final ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (int setting : settings) {
            HashMap<String, String> map = new HashMap<>();
            map.put("name", getResources().getString(setting));
            list.add(map);
        }

        ListView list_view = findViewById(R.id.list_view);
        // With empty from and to arrays, SimpleAdapter binds nothing itself, and the getView below
        // fills each row.
        list_view.setAdapter(new SimpleAdapter(activity, list, R.layout.entry_setting, new String[]{}, new int[]{}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as it is, so both its text and its icon must be set
                // again here each time.
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(activity).inflate(R.layout.entry_setting, parent, false);
                }
                String name = list.get(position).get("name");
                ((TextView) view.findViewById(R.id.lbl_name)).setText(name);
                ((ImageView) view.findViewById(R.id.img_icon)).setImageResource(Helper.getDrawableByString(activity, name));
                return view;
            }
        });
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes settings directly: tapping the third row, position 2, opens
                // give_stars.
                open(settings[position]);
            }
        });
    }

    void open(int setting) {
        // Both values default to 0 when nothing is stored. An unset role is therefore not 1, and
        // the master-only items refuse.
        int role_id = preferences.getInt(getResources().getString(R.string.pref_role_id), 0);
        int group_id = preferences.getInt(getResources().getString(R.string.pref_group_id), 0);
        // Stays null for the format dialog and for the refused branches, so nothing is started for
        // them.
        Intent intent = null;
        if (setting == R.string.number_format) {
            chooseFormat();
        } else if (setting == R.string.sort) {
            intent = new Intent(activity, SortActivity.class);
        } else if (setting == R.string.give_stars) {
            // Opens the store page for this app's own package in whatever app handles the link.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
        } else if (setting == R.string.change_password) {
            intent = new Intent(activity, ChangePasswordActivity.class);
        } else if (setting == R.string.change_user_name) {
            intent = new Intent(activity, ChangeNameActivity.class);
        } else if (setting == R.string.change_account_name) {
            // As on the access screen: only the master edits the book.
            if (role_id == 1) {
                intent = new Intent(activity, AccountAddActivity.class);
                intent.putExtra("is_create", false);
                intent.putExtra("is_starter", false);
            } else {
                Toast.makeText(activity, getResources().getString(R.string.you_have_to_be_master), Toast.LENGTH_LONG).show();
            }
        } else if (setting == R.string.change_group_name) {
            // As on the access screen: the personal group keeps its name, and only the master renames.
            if (group_id == 0) {
                Toast.makeText(activity, getResources().getString(R.string.group_name_cant_be_changed), Toast.LENGTH_LONG).show();
            } else if (role_id != 1) {
                Toast.makeText(activity, getResources().getString(R.string.you_have_to_be_master), Toast.LENGTH_LONG).show();
            } else {
                intent = new Intent(activity, GroupAddActivity.class);
                intent.putExtra("group_id", group_id);
            }
        } else if (setting == R.string.migrate_group_account) {
            // Unlike the two renaming items above, this item has no role or group check.
            intent = new Intent(activity, GroupChooseActivity.class);
            intent.putExtra("is_migrate", true);
        } else {
            // Handles R.string.about and any setting that has no branch of its own.
            intent = new Intent(activity, AboutActivity.class);
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Offers each pattern with a sample amount written in it; the pick is stored under pref_format.
     */
    void chooseFormat() {
        CharSequence[] samples = new CharSequence[FORMATS.length];
        for (int i = 0; i < FORMATS.length; i++) {
            // Each sample formats 1234567.5 with the pattern in the default locale. With English
            // separators the three read 1,234,568 (the .5 rounds half-even up to 8), 1,234,567.50
            // and 1,234,567.5. After LocaleHelper switches to "id", the separators follow that
            // language.
            samples[i] = new DecimalFormat(FORMATS[i]).format(1234567.5);
        }
        new AlertDialog.Builder(activity)
                .setTitle(getResources().getString(R.string.number_format))
                .setItems(samples, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index, and it matches the FORMATS index
                        // because the samples were built in that order. commit writes before the
                        // toast shows.
                        preferences.edit().putString(getResources().getString(R.string.pref_format), FORMATS[which]).commit();
                        Toast.makeText(activity, getResources().getString(R.string.success_update), Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow just closes this screen, returning to whatever opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    AppCompatActivity activity;
    SharedPreferences preferences;
}
