/*
 * Lets the user choose ascending or descending order and stores it as the string "ASC" or "DESC"
 * under the pref_sort key of the app's private preferences. onCreate reads the stored value to
 * check one of two radio buttons, and btnSortClicked writes the choice back and closes the screen.
 * The action bar offers an up arrow, which closes the screen without saving, and a help item that
 * only shows a dialog.
 */
package com.elrito.bukurekeningonline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

public class SortActivity extends AppCompatActivity {

    SharedPreferences preferences;
    /**
     * radio1 is the ascending choice and radio2 the descending one; onCreate always checks exactly
     * one of them.
     */
    RadioButton radio1, radio2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //SET RESOURCE
        setContentView(R.layout.activity_sort);
        // A press on the up arrow arrives in onOptionsItemSelected as android.R.id.home, which
        // finishes without writing the preference.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        radio1 = findViewById(R.id.radio1);
        radio2 = findViewById(R.id.radio2);

        preferences = getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        String sort = preferences.getString(getResources().getString(R.string.pref_sort), getResources().getString(R.string.default_sort_value));
        // Only the exact value "DESC" checks the second button. Any other stored value checks the
        // first (ascending) one; a missing key reads as default_sort_value, as in the lists.
        if (sort.equals("DESC")){
            radio1.setChecked(false);
            radio2.setChecked(true);
        }else{
            radio1.setChecked(true);
            radio2.setChecked(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Setup ACTION BAR/Option MENU
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);

        final MenuItem item_help = menu.findItem(R.id.action_help);
        // The help item has its own action view, which takes the click itself, so this listener
        // passes the click on through performIdentifierAction to reach onOptionsItemSelected.
        item_help.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int itemId = item_help.getItemId();
                menu.performIdentifierAction(itemId, 0);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_help:
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_menu_help)
                        .setTitle(R.string.str_help)
                        .setMessage(R.string.help_sort)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // only closes the dialog
                            }
                        })
                        .show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Has the public single-View form that a layout onClick attribute binds to. It saves "ASC"
     * when radio1 is checked and "DESC" in every other case, so it only ever writes one of the two
     * values onCreate tests.
     */
    public void btnSortClicked(View view){
        SharedPreferences.Editor pref_editor;
        // Reopens the same preferences file that onCreate read.
        preferences = getSharedPreferences(getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        pref_editor = preferences.edit();

        if (radio1.isChecked()){
            pref_editor.putString(getResources().getString(R.string.pref_sort), "ASC");
        }else{
            pref_editor.putString(getResources().getString(R.string.pref_sort), "DESC");
        }
        // commit writes synchronously before finish, so a screen that reads the order when it
        // resumes already sees the new value.
        pref_editor.commit();

        finish();
    }

}
