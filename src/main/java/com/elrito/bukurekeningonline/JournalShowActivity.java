/*
 * Shows one journal entry from the local repository: its category, date, amount, remark, icon and
 * whether a photo is attached. onCreate only binds the views, reads the number format and currency
 * from shared preferences, and builds the repositories. onResume reloads the entry by the "id"
 * extra each time, so changes made on the edit screen show when the user returns. The options menu
 * offers edit and delete only under the role and loan test in onCreateOptionsMenu. Delete asks for
 * confirmation, removes the entry and clears the journal sync preference, while edit and the
 * picture button pass the id on to other screens.
 */
package com.elrito.bukurekeningonline;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;

public class JournalShowActivity extends AppCompatActivity {

    /**
     * Taken from the "id" string extra; when that extra is absent it stays null and onResume loads
     * nothing.
     */
    String id = null;
    JournalRepo journalRepo;
    CategoryRepo categoryRepo;
    /**
     * Loaded in onResume; onCreateOptionsMenu, the delete confirmation and the edit action all
     * read it.
     */
    Journal journal;
    AppCompatActivity activity;
    TextView lbl_category;
    TextView lbl_date;
    TextView lbl_type;
    TextView lbl_amount;
    TextView lbl_remark;
    TextView lbl_created_by;
    TextView lbl_created_at;
    TextView lbl_no_picture;
    Button btn_see_picture;
    ImageView img_icon;
    MenuItem itemEdit;
    MenuItem itemDelete;
    SharedPreferences.Editor pref_editor;
    SharedPreferences preferences;
    String currency;
    /**
     * Built from the format pattern stored in preferences, or from the default pattern resource
     * when none is stored.
     */
    DecimalFormat myFormat;
    /**
     * Kept so the action-view click listeners can fire menu actions through it.
     */
    Menu m;

    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journal_show);
        // getExtras() must return a bundle here, so this screen has to be started with extras.
        id = this.getIntent().getExtras().getString("id");
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.lbl_category = findViewById(R.id.lbl_category);
        this.lbl_date = findViewById(R.id.lbl_date);
        this.lbl_amount = findViewById(R.id.lbl_amount);
        this.lbl_type = findViewById(R.id.lbl_type);
        this.lbl_remark = findViewById(R.id.lbl_remark);
        this.lbl_created_by = findViewById(R.id.lbl_created_by);
        this.lbl_created_at = findViewById(R.id.lbl_created_at);
        this.lbl_no_picture= findViewById(R.id.lbl_no_picture);
        this.btn_see_picture= findViewById(R.id.btn_see_picture);
        this.img_icon= findViewById(R.id.img_icon);
        this.preferences= getSharedPreferences(getResources().getString(R.string.pref_name), MODE_PRIVATE);
        // The editor is kept for the delete confirmation, which removes the journal sync key
        // through it.
        this.pref_editor = this.preferences.edit();
        String str_format=this.preferences.getString(getResources().getString(R.string.pref_format), getResources().getString(R.string.format_default));
        this.myFormat=new DecimalFormat(str_format);
        this.currency=this.preferences.getString(getResources().getString(R.string.pref_currency),getResources().getString(R.string.default_currency));
        this.activity = this;
        this.journalRepo = new JournalRepo(this);
        this.categoryRepo = new CategoryRepo(this.activity);
    }

    public void onResume() {
        super.onResume();
        if(this.id != null){
            this.journal = this.journalRepo.detail(this.id);
            // Any exception in this block is only printed, so labels set before the failure keep
            // their new text and the rest keep what they had.
            try {
                this.lbl_category.setText(this.categoryRepo.getName(this.journal.category_id));
                this.lbl_date.setText(this.journal.date);

                // The label is the currency text, a space and the formatted amount; with a pattern
                // of #,### an amount of 1500 shows as 1,500 after the currency.
                this.lbl_amount.setText(this.currency + " " + this.myFormat.format(this.journal.amount));
                // An in/out value of 1 titles the screen as income; any other value, 0 included,
                // titles it as expense.
                if (this.categoryRepo.getInOut(this.journal.category_id) == 1) {
                    setTitle(getResources().getString(R.string.income));
                } else {
                    setTitle(getResources().getString(R.string.expense));
                }
                if(this.journal.remark != null){
                    this.lbl_remark.setText(this.journal.remark);
                }else{
                    this.lbl_remark.setText("-");
                }
                // A linked loan overrides the remark: loan_id 42 shows LN-42 whatever the remark
                // holds.
                if(this.journal.loan_id != 0){
                    this.lbl_remark.setText("LN-"+this.journal.loan_id);
                }

                Resources resources = this.activity.getResources();
                String img=this.categoryRepo.getImg(this.journal.category_id);
                // Finds the drawable by the image name stored on the category; getIdentifier
                // returns 0 when no drawable has that name.
                final int resourceId = resources.getIdentifier(img, "drawable",
                        getPackageName());
                this.img_icon.setImageResource(resourceId);

                // Only photod equal to 1 offers the picture button; every other value shows the
                // no-picture label instead.
                if(this.journal.photod == 1){
                    this.btn_see_picture.setVisibility(View.VISIBLE);
                    this.lbl_no_picture.setVisibility(View.GONE);
                }else{
                    this.btn_see_picture.setVisibility(View.GONE);
                    this.lbl_no_picture.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Opens the photo screen, passing this journal's id together with the slug journal.
     */
    public void seePictureClicked(View v){
        Intent intent = new Intent(this,PhotoActivity.class);
        intent.putExtra("id",this.id);
        intent.putExtra("slug","journal");
        this.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        this.m = menu;

        this.itemEdit = menu.findItem(R.id.action_edit);
        View editMenuView = this.itemEdit.getActionView();
        // The item uses a custom action view, whose clicks do not reach onOptionsItemSelected on
        // their own; performIdentifierAction forwards them there.
        editMenuView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                JournalShowActivity.this.m.performIdentifierAction(
                     JournalShowActivity.this.itemEdit.getItemId(), 0
                );
            }
        });

        this.itemDelete = menu.findItem(R.id.action_delete);
        View deleteMenuView = this.itemDelete.getActionView();
        deleteMenuView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                JournalShowActivity.this.m.performIdentifierAction(
                        JournalShowActivity.this.itemDelete.getItemId(), 0
                );
            }
        });

        /*only role id 1 can edit or delete, and only journals not created from a loan*/
        if(this.preferences.getInt(getResources().getString(R.string.pref_role_id),0) == 1 && journal.loan_id == 0)
        {
            // The role preference defaults to 0, so when no role is stored both items stay hidden;
            // the test also reads journal, which onResume loads.
            itemDelete.setVisible(true);
            itemEdit.setVisible(true);
        }
        else
        {
            itemEdit.setVisible(false);
            itemDelete.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.action_delete:
                // The entry is deleted only when the positive button is pressed; the negative
                // button has no listener and just closes the dialog.
                new AlertDialog.Builder(this.activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getString(R.string.deletion))
                        .setMessage(getResources().getString(R.string.journal_delete))
                        .setPositiveButton("Ya", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                JournalShowActivity.this.journalRepo.delete(journal);
                                // After the repository delete, the journal sync key is removed and
                                // commit writes that change synchronously before the screen
                                // closes.
                                JournalShowActivity.this.pref_editor.remove(getResources().getString(R.string.pref_sync_journal));
                                JournalShowActivity.this.pref_editor.commit();
                                JournalShowActivity.this.finish();
                            }
                        })
                        .setNegativeButton("Tidak", null)
                        .show();
                return true;
            case R.id.action_edit:
                Intent intent = new Intent(this.activity, JournalAddActivity.class);
                intent.putExtra("id", this.id);

                // The category's in/out value goes to the add screen along with the journal id.
                int in_out=this.categoryRepo.getInOut(this.journal.category_id);
                intent.putExtra("in_out",in_out);

                this.startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onBackPressed() {
        /*call default back pressed*/
        super.onBackPressed();
    }
}
