/*
 * Tests the loan and receivable screens end to end under Robolectric, against the backend that
 * Driver.host() provides. Each scenario test first calls signUp, which creates a user and a book
 * and launches the main screen into the main field. Only after that do book(), serverLoan and the
 * tab helpers work. serverLoan seeds loans straight into the backend store while holding its lock.
 * open and back use the away flag so the main screen is stopped while another screen is in front
 * and restarted afterwards. assertRows and assertJournal poll the rendered rows until they match,
 * then fall back to assertEquals so a failure shows the difference.
 */
package com.elrito.bukurekeningonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;


import backend.Backend;
import backend.Store;

/** Loans and receivables: the loan tab, adding, showing, claiming and deleting, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class LoansTest {
    /**
     * ISO date strings, two months ahead and three days back; in the assertions below, rows with
     * PAST show ic_alert and rows with FUTURE do not.
     */
    private static final String FUTURE = LocalDate.now().plusMonths(2).toString();
    private static final String PAST = LocalDate.now().minusDays(3).toString();

    private Backend backend;
    private SharedPreferences prefs;
    /**
     * Set by signUp; stays null in the repo-only tests, which never touch the main screen.
     */
    private ActivityController<? extends Activity> main;
    /**
     * True while main is paused and stopped because another screen was opened over it; open and
     * back keep it in step so main is stopped once and restarted once.
     */
    private boolean away;

    @Before
    public void setUp() {
        // Every read or change of backend.store below is done inside synchronized (backend.store).
        backend = Driver.host();
        // Mode 0 is MODE_PRIVATE; the tests read the account id, user id, sync marks and the
        // loaded flag from this file.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pref_name", 0);
    }

    // ---- the jobs

    @Test
    public void loanTabListsTheBooksLoansByTypeSearchedSortedAndSyncedDailyOrOnPull() {
        // Currency item 0 gives the "Rp" amounts asserted below.
        signUp(0);
        // Types 1 and 2 land on the first and second tab: Budi and Sari on the first, Tono on the
        // second.
        Store.Loan budi = serverLoan(1, "Budi", "150000", "50000", FUTURE, false);
        Store.Loan sari = serverLoan(1, "Sari", "80000", "0", PAST, true);
        serverLoan(2, "Tono", "200000", "0", FUTURE, false);

        Driver.wifiOnly();
        LoanFragment tab = loanTab();
        // Default order puts Sari before Budi; " J " marks Sari as journaled and her PAST due date
        // gives ic_alert.
        assertRows(tab, "Sari Rp 80,000 / Rp 0 J ic_alert", "Budi Rp 150,000 / Rp 50,000 ic_utang");
        Driver.click(tab.tab_host.getTabWidget().getChildTabViewAt(1));
        assertRows(tab, "Tono Rp 200,000 / Rp 0 ic_utang");
        Driver.click(tab.tab_host.getTabWidget().getChildTabViewAt(0));

        // "bud" still matches "Budi", so the filter ignores case.
        tab.search_view.setQuery("bud", true);
        assertRows(tab, "Budi Rp 150,000 / Rp 50,000 ic_utang");
        // Clearing the query without submitting it still restores both rows.
        tab.search_view.setQuery("", false);
        assertRows(tab, "Sari Rp 80,000 / Rp 0 J ic_alert", "Budi Rp 150,000 / Rp 50,000 ic_utang");

        // Passing an Activity to open only stops main; no view is tapped.
        SortActivity sort = (SortActivity) open(Driver.start(SortActivity.class));
        sort.radio1.setChecked(true);
        sort.btnSortClicked(null);
        back(sort);
        // With radio1 chosen, the order flips to Budi first.
        assertRows(tab, "Budi Rp 150,000 / Rp 50,000 ic_utang", "Sari Rp 80,000 / Rp 0 J ic_alert");

        // These server-side edits are invisible to the app until it next syncs: Budi becomes fully
        // paid and Sari is deleted, each stamped through touch().
        synchronized (backend.store) {
            budi.paidAmount = new BigDecimal("150000");
            budi.u = backend.store.touch();
            sari.deleted = true;
            sari.u = backend.store.touch();
        }
        // Pausing and resuming main does not start a sync, because one already ran today, so the
        // old rows stay.
        main.pause().resume();
        Driver.idle();
        assertFalse("synced once a day", tab.refresh.isRefreshing());
        assertRows(tab, "Budi Rp 150,000 / Rp 50,000 ic_utang", "Sari Rp 80,000 / Rp 0 J ic_alert");

        // A pull forces the sync: Sari disappears, and Budi's paid amount of 150,000 equals his
        // amount, which turns the icon to ic_done.
        pull(tab);
        assertRows(tab, "Budi Rp 150,000 / Rp 150,000 ic_done");
        // The upload mark in preferences must equal the value stamped on sari, the later of the
        // two edits.
        assertEquals(String.valueOf(sari.u), prefs.getString("pref_sync_loan_up", null));
    }

    @Test
    public void addJournaledLoanTypedAndReceivablePickedFromContacts() throws Exception {
        signUp(0);
        LoanFragment tab = loanTab();
        LoanAddActivity add = (LoanAddActivity) open(tab.fab_add);
        assertEquals(add.getString(R.string.add_loan), text(add, R.id.lbl_title));
        // Saving with nothing filled in is refused with a toast, and the screen stays open.
        save(add);
        assertEquals(add.getString(R.string.input_have_to_fill), Driver.toast());

        Driver.type(add, R.id.txt_name, "Budi");
        Driver.type(add, R.id.txt_phone_no, "0812 3456");
        // Keys 2, 5, 0 and 000 build 250000, which the field shows as "Rp 250,000".
        calculate(add, "2", "5", "0", "000");
        assertEquals("Rp 250,000", text(add, R.id.txt_amount));
        add.addDueDateClicked(null);
        Driver.idle();
        DatePickerDialog picker = (DatePickerDialog) Driver.dialog();
        // DatePicker months start at 0, so (2030, 0, 15) is the 2030-01-15 checked on the stored
        // loan below.
        picker.updateDate(2030, 0, 15);
        Driver.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        Driver.type(add, R.id.txt_remark, "modal usaha");
        assertFalse(((Switch) add.findViewById(R.id.switch_transaction)).isChecked());
        // Turning the switch on makes the loan journaled, which adds the " J " mark and a journal
        // entry.
        Driver.click(add, R.id.switch_transaction);
        save(add);
        back(add);
        assertRows(tab, "Budi Rp 250,000 / Rp 0 J ic_utang");

        Driver.click(tab.tab_host.getTabWidget().getChildTabViewAt(1));
        add = (LoanAddActivity) open(tab.fab_add);
        assertEquals(add.getString(R.string.add_receivable), text(add, R.id.lbl_title));
        // The switch was left on for the loan above, and the next add screen starts with it on.
        assertTrue("the journaled switch is remembered", ((Switch) add.findViewById(R.id.switch_transaction)).isChecked());
        // The Contacts provider below answers any query under the contacts authority with a single
        // fixed row.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Driver.click(add, R.id.img_contact);
        Intent pick = Driver.nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The returned data URI is not read by Contacts.query, so name and number come from its
        // single row.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + ContactsContract.AUTHORITY + "/data/7")));
        assertEquals("Tono Wijaya", text(add, R.id.txt_name));
        // Keys 7, 5 and 000 build 75000.
        calculate(add, "7", "5", "000");
        save(add);
        back(add);
        // No due date was picked here, so the receivable is stored with today's date (checked
        // below) and shows ic_alert.
        assertRows(tab, "Tono Wijaya Rp 75,000 / Rp 0 J ic_alert");

        Store.Loan loan, receivable;
        synchronized (backend.store) {
            // The two newest loans in the store, in the order saved: the loan first, the
            // receivable last.
            loan = backend.store.loans.get(backend.store.loans.size() - 2);
            receivable = backend.store.loans.get(backend.store.loans.size() - 1);
        }
        // Joining the fields into one string checks them all in one assertEquals and shows every
        // mismatch at once.
        assertEquals(book() + " 1 250000 2030-01-15 0812 3456 modal usaha true", loan.accountId + " " + loan.type + " "
                + loan.amount + " " + loan.dueDate + " " + loan.phoneNo + " " + loan.remark + " " + loan.journaled);
        // Loan numbers carry the user id: "LN-" + user id + "-".
        assertTrue(loan.loanNo.startsWith("LN-" + prefs.getInt("pref_user_id", 0) + "-"));
        assertEquals("2 0813-2222-333 " + LocalDate.now(), receivable.type + " " + receivable.phoneNo + " " + receivable.dueDate);

        // Newest entry first: the receivable as a red Piutang entry, the loan as a green Hutang
        // entry.
        assertJournal("LN-" + receivable.id + " Piutang Rp 75,000 red", "LN-" + loan.id + " Hutang Rp 250,000 green");
    }

    @Test
    public void showLoanWithItsMarksWhatsAppAndDeleteIt() {
        // Currency item 1 gives the "$" amounts asserted below.
        signUp(1);
        Store.Loan sari = serverLoan(2, "Sari", "500", "200", PAST, true);
        Store.Journal booked;
        synchronized (backend.store) {
            sari.phoneNo = "0812-3456 789";
            // A journal entry tied to Sari by her id; deleting the loan must delete it too.
            booked = backend.store.newJournal(null, book(), 6, sari.id, sari.amount, LocalDate.now().toString(), "Sari");
        }
        LoanFragment tab = loanTab();
        Driver.click(tab.tab_host.getTabWidget().getChildTabViewAt(1));
        assertRows(tab, "Sari $ 500 / $ 200 J ic_alert");

        LoanShowActivity show = (LoanShowActivity) open(tab.recycler.getChildAt(0));
        assertEquals(show.getString(R.string.in_loan), show.getTitle().toString());
        assertEquals("LN-" + sari.id, text(show, R.id.lbl_loan));
        assertEquals("$ 500", text(show, R.id.lbl_amount));
        assertEquals("$ 200", text(show, R.id.lbl_amount_paid));
        // What is left is the amount minus what was paid: 500 - 200 = 300.
        assertEquals("$ 300", text(show, R.id.lbl_amount_left));
        assertEquals(PAST, text(show, R.id.lbl_due_date));
        assertEquals("ic_alert", icon(show.findViewById(R.id.img_icon)));
        assertEquals(View.VISIBLE, show.findViewById(R.id.btn_claim).getVisibility());

        Driver.click(byText(show.getWindow().getDecorView(), show.getString(R.string.activity_loan_show_whatsapp)));
        Uri whatsApp = Driver.nextStarted().getData();
        // "0812-3456 789" becomes "+628123456789": the leading 0 turns into +62 and spaces and
        // dashes are dropped.
        assertEquals("+628123456789", phone(whatsApp));
        assertTrue(whatsApp.getQueryParameter("text").startsWith("Hai Sari, Saya mencatat pemberian pinjaman kepada anda sebesar $ 500 dengan sisa pelunasan sebesar $ 300."));

        assertTrue(show.itemDelete.isVisible());
        // The delete item is tapped through its action view and then confirmed in the dialog.
        Driver.click(show.itemDelete.getActionView());
        Driver.click(((androidx.appcompat.app.AlertDialog) Driver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        back(show);
        assertEquals(show.getString(R.string.success_delete), Driver.toast());
        assertRows(tab);
        // The delete reaches three places: the local row is flagged deleted = 1, the server loan
        // is deleted, and so is its journal entry.
        assertEquals(1, new LoanRepo(show).detail(sari.id).deleted);
        assertTrue(sari.deleted);
        assertTrue(booked.deleted);
    }

    @Test
    public void payPartWithPhotoThenTheRestUntilSettled() throws Exception {
        signUp(0);
        Store.Loan budi = serverLoan(1, "Budi", "300000", "0", FUTURE, true);
        LoanFragment tab = loanTab();

        // claimFrom opens the first row and picks the partial-claim choice.
        LoanClaimActivity claim = claimFrom(tab, R.string.claim_few);
        assertEquals(claim.getString(R.string.claim_loan), text(claim, R.id.lbl_type));
        assertEquals("LN-" + budi.id, text(claim, R.id.lbl_loan_no));
        // Keys 1, 000, 0 and 0 build 100000.
        calculate(claim, "1", "000", "0", "0");
        assertEquals("Rp 100,000", text(claim, R.id.txt_amount));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Driver.click(claim, R.id.img_photo);
        // Dialog item 0 starts a capture intent that must carry an EXTRA_OUTPUT target.
        shadowOf((AlertDialog) Driver.dialog()).clickOnItem(0);
        Intent capture = Driver.nextStarted();
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(claim).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals("Resolusi: 100 , 100", text(claim, R.id.lbl_resolution));
        Driver.click(claim, R.id.img_photo);
        // Item 1 picks an image; the registered stream serves a 40 by 30 JPEG for that URI.
        shadowOf((AlertDialog) Driver.dialog()).clickOnItem(1);
        Intent pick = Driver.nextStarted();
        Uri image = Uri.parse("content://media/external/images/media/5");
        shadowOf(claim.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(Driver.jpeg(40, 30)));
        shadowOf(claim).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertNotNull(((ImageView) claim.findViewById(R.id.img_photo)).getDrawable());

        // Here the save is tapped by its visible label rather than through itemSave.
        Driver.click(byText(claim.getWindow().getDecorView(), claim.getString(R.string.menu_save)));
        back(claim);
        assertRows(tab, "Budi Rp 300,000 / Rp 100,000 J ic_utang");
        // The photo of the claim reaches the server loan.
        assertNotNull(budi.photo);

        claim = claimFrom(tab, R.string.claim_all);
        // The full-claim choice prefills what remains: 300,000 - 100,000 = 200,000.
        assertEquals("Rp 200,000", text(claim, R.id.txt_amount));
        save(claim);
        back(claim);
        assertRows(tab, "Budi Rp 300,000 / Rp 300,000 J ic_done");

        LoanShowActivity show = (LoanShowActivity) open(tab.recycler.getChildAt(0));
        assertEquals("Rp 0", text(show, R.id.lbl_amount_left));
        assertEquals("ic_done", icon(show.findViewById(R.id.img_icon)));
        // A settled loan hides the claim button.
        assertEquals(View.GONE, show.findViewById(R.id.btn_claim).getVisibility());
        // The show screen does not close by itself here, so it is finished by hand before back
        // waits for it.
        show.finish();
        back(show);

        // Both claims booked as red Hutang entries, the latest one first.
        assertJournal("LN-" + budi.id + " Hutang Rp 200,000 red", "LN-" + budi.id + " Hutang Rp 100,000 red");
    }

    // ---- rules and refusals

    @Test
    public void claimOfNothingOrAboveWhatRemainsIsRefused() {
        signUp(0);
        Store.Loan tono = serverLoan(2, "Tono", "300000", "250000", FUTURE, false);
        LoanFragment tab = loanTab();
        Driver.click(tab.tab_host.getTabWidget().getChildTabViewAt(1));
        // Tono owes 300,000 - 250,000 = 50,000.
        assertRows(tab, "Tono Rp 300,000 / Rp 250,000 ic_utang");

        LoanClaimActivity claim = claimFrom(tab, R.string.claim_few);
        assertEquals(claim.getString(R.string.claim_in_loan), text(claim, R.id.lbl_type));
        // An empty amount gets the incomplete-input toast instead of being sent.
        save(claim);
        assertEquals(claim.getString(R.string.input_is_incomplete), Driver.toast());

        // Keys 6, 0 and 000 build 60000, which is above the 50000 that remains.
        calculate(claim, "6", "0", "000");
        save(claim);
        // The refusal comes asynchronously, so the test waits for a toast starting "Jumlah" before
        // reading the whole message.
        Driver.await("the refusal", () -> Driver.toast().startsWith("Jumlah"));
        assertEquals("Jumlah melebihi sisa pinjaman (50000)", Driver.toast());
        // A refused claim keeps the screen open and leaves the server's paid amount as it was.
        assertFalse(claim.isFinishing());
        assertEquals("250000", tono.paidAmount.toPlainString());
    }

    @Test
    public void repoSaveOverAnExistingIdUpdatesItAndDetailReadsANeverPaidLoanAsPaidNothing() {
        LoanRepo repo = new LoanRepo(RuntimeEnvironment.getApplication());
        // A second save with the same id 5 must update that row, not add one.
        repo.save(loan(5, 1, "Budi", "1000", "0", "0812"));
        Loan again = loan(5, 1, "Budi Santoso", "1000", "400", "0812");
        again.deleted = 1;
        repo.save(again);
        assertEquals("Budi Santoso", repo.detail(5).name);
        assertEquals(0, new BigDecimal("400").compareTo(repo.detail(5).paid_amount));
        // The deleted flag keeps the loan out of account 7's list, yet detail still reads it.
        assertEquals(0, repo.list(7, 0, null, "ASC").size());
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        assertEquals(1, db.rawQuery("SELECT * FROM loan WHERE id = 5", null).getCount());
        Loan unsaved = loan(8, 1, "Sari", "1000", "0", "0813");
        unsaved.amount = null;
        // A null amount throws from save and leaves nothing stored for id 8.
        assertThrows("a loan not saved is told", NullPointerException.class, () -> repo.save(unsaved));
        assertFalse(repo.exist(8));

        db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // A raw insert with no paid_amount column, so detail must treat the missing paid amount as
        // zero.
        db.execSQL("INSERT INTO loan(id, account_id, type, amount, journaled, deleted) VALUES (6, 7, 2, 2500, 0, 0)");
        db.close();
        assertEquals(0, BigDecimal.ZERO.compareTo(repo.detail(6).paid_amount));

        // The screen opened for loan 6 shows paid Rp 0, left 2,500 - 0, and "-" for the missing
        // due date.
        LoanShowActivity show = Driver.start(LoanShowActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoanShowActivity.class).putExtra("id", 6));
        assertEquals("Rp 0", text(show, R.id.lbl_amount_paid));
        assertEquals("Rp 2,500", text(show, R.id.lbl_amount_left));
        assertEquals("-", text(show, R.id.lbl_due_date));
    }

    @Test
    public void whatsAppNumberAndMessageRules() {
        // Sets the "$" currency and the name "Ani" that the message tail ends with.
        prefs.edit().putString("pref_currency", "$").putString("pref_username", "Ani").commit();
        LoanRepo repo = new LoanRepo(RuntimeEnvironment.getApplication());
        // Loan 1 is type 1 and part paid; loan 2 is type 1 and paid exactly; loan 3 is type 2 and
        // unpaid; loan 4 is type 2 and overpaid.
        repo.save(loan(1, 1, "Budi", "1000", "400", "0812-3456 789"));
        repo.save(loan(2, 1, "Budi", "1000", "1000", "+62 811-222"));
        repo.save(loan(3, 2, "Sari", "1000", "0", "62811222333"));
        repo.save(loan(4, 2, "Sari", "1000", "1500", "0811"));
        String tail = RuntimeEnvironment.getApplication().getString(R.string.link_unzyp) + " - Ani";

        Uri wa = whatsApp(1);
        assertTrue(wa.toString().startsWith("https://api.whatsapp.com/send?phone="));
        assertEquals("+628123456789", phone(wa));
        String text = wa.getQueryParameter("text");
        // Type 1 says "dari anda"; with 1000 - 400 left, the message is the "pemberian" wording
        // with 600 remaining.
        assertTrue(text, text.startsWith("Hai Budi, Saya mencatat pemberian pinjaman dari anda sebesar $ 1,000 dengan sisa pelunasan sebesar $ 600. "));
        assertTrue(text, text.endsWith(tail));

        wa = whatsApp(2);
        // A number already starting with +62 keeps it; only the space and dash are dropped.
        assertEquals("+62811222", phone(wa));
        text = wa.getQueryParameter("text");
        // A paid amount equal to the amount switches to the "pelunasan" wording.
        assertTrue(text, text.startsWith("Hai Budi, Saya mencatat pelunasan pinjaman dari anda sebesar $ 1,000 dengan "));
        assertTrue(text, text.endsWith(tail));

        wa = whatsApp(3);
        // A number starting with 62 and no plus is passed through unchanged.
        assertEquals("62811222333", phone(wa));
        assertTrue(wa.getQueryParameter("text").startsWith("Hai Sari, Saya mencatat pemberian pinjaman kepada anda sebesar $ 1,000 dengan sisa pelunasan sebesar $ 1,000. "));

        wa = whatsApp(4);
        assertEquals("+62811", phone(wa));
        // Paying 1500 on 1000 still gives the "pelunasan" wording, and "0811" becomes "+62811".
        assertTrue(wa.getQueryParameter("text").startsWith("Hai Sari, Saya mencatat pelunasan pinjaman kepada anda sebesar $ 1,000 dengan "));
    }

    // ---- helpers

    /** The contacts provider's answer for the phone row the picker returns. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true from onCreate lets Robolectric use the provider.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"Tono Wijaya", "0813-2222-333"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Signs a new user up with a first book "Dompet" in the n-th currency of the list. */
    private void signUp(int currency) {
        // A nanoTime-based address gives every call a new user, so books and loans from earlier
        // tests do not show up.
        AccountAddActivity book = (AccountAddActivity) Driver.signIn("loan" + System.nanoTime() + "@mail.test", "rahasia");
        Driver.type(book, R.id.txt_name, "Dompet");
        book.currencyClicked(null);
        // The currency index picks the item in the currency dialog, and that sets the symbol used
        // in every amount asserted later.
        shadowOf((AlertDialog) Driver.dialog()).clickOnItem(currency);
        book.saveClicked(null);
        // A one-slot array lets the lambda hand the started intent back to the code after the
        // wait.
        Intent[] next = new Intent[1];
        Driver.await("the main screen", () -> (next[0] = Driver.nextStarted()) != null);
        main = Driver.launch(next[0]);
        // Waits for pref_loaded so tabs are not read before the first load.
        Driver.await("the first load", () -> prefs.getBoolean("pref_loaded", false));
    }

    /**
     * Returns the current book's id, or 0 when none is stored.
     */
    private int book() {
        return prefs.getInt("pref_account_id", 0);
    }

    /**
     * Returns the live store object, so later edits under the lock change what the server sends on
     * the next sync.
     */
    private Store.Loan serverLoan(int type, String name, String amount, String paid, String due, boolean journaled) {
        synchronized (backend.store) {
            Store.Loan loan = backend.store.newLoan(book(), type, new BigDecimal(amount));
            loan.name = name;
            loan.paidAmount = new BigDecimal(paid);
            loan.dueDate = due;
            loan.journaled = journaled;
            return loan;
        }
    }

    /**
     * Builds a local Loan for LoanRepo only, not for the server: the account is always 7 and the
     * due date is always FUTURE.
     */
    private static Loan loan(int id, int type, String name, String amount, String paid, String phone) {
        Loan loan = new Loan();
        loan.id = id;
        loan.account_id = 7;
        loan.type = type;
        loan.name = name;
        loan.amount = new BigDecimal(amount);
        loan.paid_amount = new BigDecimal(paid);
        loan.due_date = FUTURE;
        loan.phone_no = phone;
        return loan;
    }

    /**
     * Selects a bottom-navigation item, lets it settle, and returns the fragment now in the
     * container.
     */
    private Fragment nav(int item) {
        ((BottomNavigationView) main.get().findViewById(R.id.navigation)).setSelectedItemId(item);
        Driver.idle();
        return ((MainActivity) main.get()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private LoanFragment loanTab() {
        return (LoanFragment) nav(R.id.nav_loan);
    }

    /** Taps a view of the main screen (or starts a screen over it) and returns the screen it opens. */
    private Activity open(Object tap) {
        // Stops main only on the first open; while away is true, nested opens leave it alone.
        if (!away) {
            main.pause().stop();
            away = true;
        }
        // A View is tapped and the screen it starts is returned; an Activity passed in is returned
        // as it is.
        if (tap instanceof View) {
            Driver.click((View) tap);
            return Driver.follow();
        }
        return (Activity) tap;
    }

    /** Waits for the screen to close and returns to the main screen. */
    private void back(Activity screen) {
        // Waits until the screen is finishing, then restarts main so the tab reloads its rows.
        Driver.await(screen.getClass().getSimpleName() + " to close", screen::isFinishing);
        main.restart().resume();
        away = false;
        Driver.idle();
    }

    private LoanClaimActivity claimFrom(LoanFragment tab, int choice) {
        // Rows may still be loading, so it waits for at least one before tapping the first.
        Driver.await("a loan row", () -> tab.recycler.getChildCount() > 0);
        LoanShowActivity show = (LoanShowActivity) open(tab.recycler.getChildAt(0));
        Driver.click(show, R.id.btn_claim);
        // The dialog index comes from looking up the choice's label in show.chooses, so the pick
        // follows the label, not a fixed position.
        shadowOf((AlertDialog) Driver.dialog()).clickOnItem(Arrays.asList(show.chooses).indexOf(show.getString(choice)));
        // Choosing a claim finishes the show screen, and the claim screen it started is returned.
        assertTrue(show.isFinishing());
        return (LoanClaimActivity) Driver.follow();
    }

    /** Taps the save item of the screen's action bar. */
    private static void save(Activity screen) {
        // Works only for the add and claim screens; any other Activity fails the cast.
        Driver.click((screen instanceof LoanAddActivity ? ((LoanAddActivity) screen).itemSave
                : ((LoanClaimActivity) screen).itemSave).getActionView());
    }

    private static void calculate(Activity screen, String... keys) {
        // Tapping the amount field opens a calculator; each key is tapped by its label, then OK
        // writes the sum back.
        Driver.click(screen, R.id.txt_amount);
        Activity calculator = Driver.follow();
        for (String key : keys) {
            Driver.click(byText(calculator.getWindow().getDecorView(), key));
        }
        Driver.click(byText(calculator.getWindow().getDecorView(), calculator.getString(R.string.ok)));
    }

    /** Pulls the list down, as a user asks for a sync. */
    private static void pull(LoanFragment tab) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(tab.refresh, "mListener")).onRefresh();
        Driver.await("the loan sync", () -> !tab.refresh.isRefreshing());
    }

    /**
     * Opens the show screen for a loan id, taps the WhatsApp button, and returns the URI of the
     * intent it starts.
     */
    private Uri whatsApp(int id) {
        LoanShowActivity show = Driver.start(LoanShowActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoanShowActivity.class).putExtra("id", id));
        Driver.click(byText(show.getWindow().getDecorView(), show.getString(R.string.activity_loan_show_whatsapp)));
        return Driver.nextStarted().getData();
    }

    /** The phone number as the link carries it (a "+" in a query would read as a space). */
    private static String phone(Uri whatsApp) {
        // The text between "phone=" and "&text=": for "phone=+62811&text=Hai" that is "+62811".
        String query = whatsApp.getEncodedQuery();
        return query.substring("phone=".length(), query.indexOf("&text="));
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String icon(ImageView view) {
        // Names the drawable by its resource entry, such as "ic_done", through the shadow's
        // creating resource id.
        return view.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    /** The shown, clickable view with this text. */
    private static View byText(View view, String text) {
        // Searches depth first and returns the first shown, clickable TextView whose text matches
        // exactly, or null.
        if (view.isShown() && view instanceof TextView && view.hasOnClickListeners()
                && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> loanRows(LoanFragment tab) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = tab.recycler;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // One string per visible row, for example "Budi Rp 150,000 / Rp 50,000 ic_utang"; " J
            // " appears only when the journaled mark is visible.
            rows.add(text(row, R.id.lbl_name) + " " + text(row, R.id.lbl_amount) + " / " + text(row, R.id.lbl_amount_paid)
                    + (row.findViewById(R.id.journaled).getVisibility() == View.VISIBLE ? " J " : " ")
                    + icon(row.findViewById(R.id.img_loan)));
        }
        return rows;
    }

    /** Waits until the loan list shows these rows (after its sync), then checks them. */
    private static void assertRows(LoanFragment tab, String... expected) {
        // While the list is refreshing, the supplier yields null, which never equals the expected
        // rows, so the wait lasts past the sync.
        await(Arrays.asList(expected), () -> tab.refresh.isRefreshing() ? null : loanRows(tab));
    }

    /** Waits until the journal tab shows these entries of loans (after its sync), then checks them. */
    private void assertJournal(String... expected) {
        // Switches to the transaction tab and keeps only entries whose remark starts with "LN-".
        nav(R.id.nav_transaction);
        RecyclerView list = main.get().findViewById(R.id.recycler);
        Supplier<List<String>> rows = () -> {
            List<String> loans = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView amount = row.findViewById(R.id.journal_amount);
                if (text(row, R.id.journal_remark).startsWith("LN-")) {
                    loans.add(text(row, R.id.journal_remark) + " " + text(row, R.id.journal_category) + " " + amount.getText()
                            + (amount.getCurrentTextColor() == main.get().getColor(R.color.green) ? " green" : " red"));
                }
            }
            return loans;
        };
        await(Arrays.asList(expected), rows);
    }

    private static void await(List<String> expected, Supplier<List<String>> actual) {
        try {
            // If the wait times out, it compares once more with assertEquals so the failure shows
            // both lists.
            Driver.await(expected.toString(), () -> expected.equals(actual.get()));
        } catch (AssertionError e) {
            assertEquals(expected, actual.get());
        }
    }
}
