/*
 * Shows a grid of icons to choose from, for either a category or an account, selected by the
 * "mode" extra. For the chosen mode it loads two resource arrays of the same length, numeric ids
 * and icon names, and builds one adapter row per name with that name and the drawable resource id
 * found under it. A tap writes the id and name at the tapped position into static fields of
 * CategoryAddActivity or AccountAddActivity and closes the screen, which is how the choice reaches
 * those screens. The close action finishes without changing those fields.
 */
package com.elrito.bukurekeningonline;

import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class GridIconsActivity extends AppCompatActivity {

    GridView grid_view;
    ArrayList aList;
    AppCompatActivity activity;
    String mode;

    /**
     * Empty by default, so a mode other than "category" or "account" gives a zero-length loop and
     * an empty grid.
     */
    int arr_icon_id[] = {};
    String arr_icon[] = {};

    int iconsDrw = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gridicons);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"black\">"+getResources().getString(R.string.choose_icon)+"</font>"));

        grid_view = findViewById(R.id.grid_view);
        mode = getIntent().getExtras().getString("mode");

        aList = new ArrayList();

        activity = this;

        if(mode.equals("category")) {
            arr_icon_id = getResources().getIntArray(R.array.arr_kat_icon_id);
            arr_icon = getResources().getStringArray(R.array.arr_kat_icon);
        }
        else if(mode.equals("account")) {
            arr_icon_id = getResources().getIntArray(R.array.arr_acc_icon_id);
            arr_icon = getResources().getStringArray(R.array.arr_acc_icon);
        }

        // arr_icon and arr_icon_id are treated as parallel: row i shows arr_icon[i], and a tap at
        // position i reads both arrays at i.
        for (int i = 0; i < arr_icon.length; i++) {
            HashMap<String, String> hm = new HashMap<String, String>();

            hm.put("icon_id", arr_icon[i]);

            // getIdentifier looks the drawable up by the icon name and returns 0 when no drawable
            // has that name.
            iconsDrw = getResources().getIdentifier(arr_icon[i], "drawable", getPackageName());
            // Stored as text because every value in the adapter's row map is a String.
            hm.put("icon_draw", Integer.toString(iconsDrw));

            aList.add(hm);
        }

        String[] from = {"icon_id", "icon_draw"};
        // Paired with "from" by index: icon_id feeds R.id.icon_id and icon_draw feeds
        // R.id.icon_draw.
        int[] to = {R.id.icon_id, R.id.icon_draw};

        SimpleAdapter simpleAdapter = new SimpleAdapter(getBaseContext(), aList, R.layout.entry_icons, from, to);
        grid_view.setAdapter(simpleAdapter);

        grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if(mode.equals("category")){
                    CategoryAddActivity.icon_id = arr_icon_id[position];
                    CategoryAddActivity.icon_name = arr_icon[position];
                }
                else if(mode.equals("account")){
                    AccountAddActivity.icon_id = arr_icon_id[position];
                    AccountAddActivity.icon_name = arr_icon[position];
                }

                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_choose, menu);

        MenuItem item = menu.findItem(R.id.action_choose_close);
        // A custom action view does not dispatch the menu selection by itself, so its click is
        // forwarded through performIdentifierAction to reach onOptionsItemSelected.
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.performIdentifierAction(item.getItemId(), 0);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_choose_close) {
            Helper.closeSoftKeyboard(activity);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
