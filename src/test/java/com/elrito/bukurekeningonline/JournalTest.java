/*
 * Robolectric tests that drive the app's journal screens end to end against a server running
 * inside the test, reached through Driver.host(), together with the app's shared preferences file
 * "pref_name". The private helpers sign up a fresh user and open the main screen, tap views and
 * menu items, type amounts on the calculator, pick categories and dates, pull to refresh, and read
 * the journal list back as plain strings. seed and serverRows read and write the server's store
 * while holding its lock. Each test builds unique emails and entry ids from System.nanoTime(), so
 * its rows stay apart from other tests' rows in the store. The last test calls JournalRepo and
 * Helper directly, with no screen.
 */
package com.elrito.bukurekeningonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import backend.Backend;
import backend.Store;

/** The journal tab and its sync, adding, editing, showing and deleting entries, notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class JournalTest {
    /**
     * Holds the running server; tests that stop it assign Driver.host() again in a finally block,
     * so later steps and tests reach a live server.
     */
    private Backend backend;
    private SharedPreferences prefs;
    /**
     * Read once per test instance; seeded dates, picked dates and the expected dates in assertions
     * all derive from it, so they agree even across midnight.
     */
    private final LocalDate today = LocalDate.now();

    @Before
    public void setUp() {
        // Preferences are read from the app's file directly, so tests can check markers such as
        // pref_loaded and set values such as pref_sort or pref_role_id.
        backend = Driver.host();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pref_name", 0);
    }

    /** Driver.newUser, keeping the main screen's controller; the step runs before the first load. */
    private ActivityController<?> newMain(String name, Runnable beforeFirstLoad) {
        // The email gets a nanoTime suffix so every call signs up a new user with an empty book;
        // signing in lands on the book form, which must be saved before the main screen opens.
        AccountAddActivity book = (AccountAddActivity) Driver.signIn(name + System.nanoTime() + "@mail.test", "rahasia");
        Driver.type(book, R.id.txt_name, "Dompet");
        book.saveClicked(null);
        // Runs after the book exists on the server but before the main screen starts, so entries
        // seeded here are part of the main screen's first download.
        beforeFirstLoad.run();
        ActivityController<?> main = Driver.next();
        // The main screen is only usable once the first load has set pref_loaded; returning
        // earlier would let the list assertions race the download.
        Driver.await("the first load", () -> prefs.getBoolean("pref_loaded", false));
        return main;
    }

    /** The screen comes back after the one it started has closed. */
    private static void back(ActivityController<?> screen) {
        // Pausing and resuming is how the test imitates coming back from a child screen, which
        // makes the screen reload its data in onResume.
        screen.pause().resume();
        Driver.idle();
    }

    private static void online(boolean on) {
        // Replaces the network info for type 0 with a connected or disconnected one; offline, a
        // save stays in the local database and is marked unsynced.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(0,
                ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, 0, 0, true, on));
    }

    /** A menu item as the action bar shows it (these screens build their menus without super). */
    private static MenuItem menu(Activity screen, int id) {
        // A one-slot array lets the waiting lambda hand its result out, since a lambda can only
        // capture effectively final locals.
        MenuItem[] item = new MenuItem[1];
        // The action bar builds its menu views after layout, so the lookup is retried until the
        // item appears rather than failing on the first pass.
        Driver.await("the menu", () -> (item[0] = find(screen.getWindow().getDecorView(), id)) != null);
        return item[0];
    }

    private static MenuItem find(View view, int id) {
        // Walks the view tree depth first and asks the first ActionMenuView it reaches; if that
        // menu lacks the id, the null result lets the parent's loop try the next child.
        if (view instanceof ActionMenuView) return ((ActionMenuView) view).getMenu().findItem(id);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MenuItem item = find(((ViewGroup) view).getChildAt(i), id);
            if (item != null) return item;
        }
        return null;
    }

    /** Taps a menu item's own view, which the screens forward to onOptionsItemSelected. */
    private static void tapMenu(Activity screen, int id) {
        // Clicking the action view instead of calling onOptionsItemSelected exercises the same
        // click wiring a user's tap goes through.
        Driver.click(menu(screen, id).getActionView());
    }

    /** Waits for the sync the journal tab starts by itself after a save removed the day's marker. */
    private void autoSync(Activity main) {
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
        // Done only when the sync has written pref_sync_journal back and the spinner has stopped;
        // checking the spinner alone could pass before the sync has even started.
        Driver.await("the sync", () -> prefs.contains("pref_sync_journal") && !refresh.isRefreshing());
    }

    /** Pulls the list down to refresh it. */
    private static void pull(Activity main) {
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
        try {
            // SwipeRefreshLayout keeps its listener in the private field mListener; calling it
            // directly starts the same refresh as a pull gesture. If the field is missing, the
            // test fails with an AssertionError instead of passing silently.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Returns only once the spinner stops, so callers can read the list and the server
        // straight after pulling.
        Driver.await("the sync", () -> !refresh.isRefreshing());
    }

    /** The journal list's rows as "category|amount|remark[|unsynced]". */
    private static List<String> rows(Activity main) {
        // Rows are read from laid-out children, which works only because the class runs with the
        // h1200dp qualifier, a screen tall enough that every entry in these tests is laid out at
        // once.
        RecyclerView recycler = main.findViewById(R.id.recycler);
        // Waits until layout is settled and one child exists per adapter item; otherwise a list
        // still being rebound could return old or partial rows.
        Driver.await("the list", () -> !recycler.isLayoutRequested() && recycler.getChildCount() == recycler.getAdapter().getItemCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // The synced view being visible marks an entry not yet sent to the server, so a row
            // reads, for example, "Makanan|Rp 25,000|Nasi goreng|unsynced".
            rows.add(text(row, R.id.journal_category) + "|" + text(row, R.id.journal_amount) + "|" + text(row, R.id.journal_remark)
                    + (row.findViewById(R.id.synced).getVisibility() == View.VISIBLE ? "|unsynced" : ""));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String label(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Types an amount on the calculator the amount field opens. */
    private static void amount(Activity add, String digits) {
        Driver.click(add, R.id.txt_amount);
        CalculatorActivity calculator = (CalculatorActivity) Driver.follow();
        // The calculator has one click method per digit, named like "twoClicked"; the digit
        // character picks the name by its offset from '0', so digits must only hold 0 to 9, or the
        // index falls outside the array.
        String[] keys = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine"};
        try {
            for (char digit : digits.toCharArray()) {
                CalculatorActivity.class.getMethod(keys[digit - '0'] + "Clicked", View.class).invoke(calculator, (View) null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Pressing OK closes the calculator and hands the typed value back to the form's amount
        // field, for example "25000" shown as "Rp 25,000".
        calculator.okClicked(null);
    }

    /** Picks a category by name in the chooser the category row opens. */
    private static void category(ActivityController<?> add, String name) {
        Driver.click(add.get(), R.id.linearJournalAddCategory);
        Activity chooser = Driver.follow();
        tapRow(chooser.findViewById(R.id.recycler), R.id.lbl_name, name);
        // Tapping a row must close the chooser at once; the form is then resumed so it shows the
        // picked category.
        assertTrue(chooser.isFinishing());
        back(add);
    }

    private static void tapRow(RecyclerView list, int id, String name) {
        View[] row = new View[1];
        Driver.await("the row " + name, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Matches a row by the exact text of the given view, so a remark such as "Nasi
                // goreng" does not match the row "Nasi goreng spesial".
                if (text(list.getChildAt(i), id).equals(name)) return (row[0] = list.getChildAt(i)) != null;
            }
            return false;
        });
        Driver.click(row[0]);
    }

    private static void pickDate(LocalDate date) {
        DatePickerDialog picker = (DatePickerDialog) Driver.dialog();
        // DatePicker months start at 0, so LocalDate's month value is lowered by one; for March 1
        // that is updateDate(year, 2, 1).
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Driver.idle();
    }

    private static void save(Activity add) {
        tapMenu(add, R.id.action_save);
    }

    private static String dialogTitle() {
        return shadowOf((AlertDialog) Driver.dialog()).getTitle().toString();
    }

    /** An entry of the signed-in user's book on the server, as another member's phone sent it. */
    private Store.Journal seed(String id, int category, int loan, String amount, LocalDate date, String remark) {
        synchronized (backend.store) {
            // The entry belongs to the book whose id the app stored at sign-up; the lock is held
            // because the server's request threads use the same store.
            return backend.store.newJournal(id, prefs.getInt("pref_account_id", 0), category, loan, new BigDecimal(amount), date.toString(), remark);
        }
    }

    private List<Store.Journal> serverRows() {
        synchronized (backend.store) {
            // Filters the whole store down to this user's book, since every test's rows share it;
            // deleted rows are kept, so callers can see the deleted flag.
            return backend.store.journals.stream().filter(j -> j.accountId == prefs.getInt("pref_account_id", 0)).collect(Collectors.toList());
        }
    }

    @Test
    public void addedIncomeAndExpenseShowAtOnceUnsyncedThenSync() {
        // Nothing is seeded, so the list starts empty and the only rows are the two added below.
        ActivityController<?> main = newMain("add", () -> { });
        // With the network off, both saves stay local; the test later checks that the server still
        // has none of them.
        online(false);
        Driver.click(main.get(), R.id.fabMiniCredit);
        ActivityController<?> add = Driver.next();
        assertEquals(add.get().getString(R.string.expense), label(add.get(), R.id.lbl_title));
        // A save with no amount is refused with a toast and the form stays open.
        save(add.get());
        assertEquals(add.get().getString(R.string.input_have_to_fill), Driver.toast());
        assertFalse(add.get().isFinishing());
        amount(add.get(), "25000");
        category(add, "Makanan");
        ((JournalAddActivity) add.get()).journalChooseDateAddClicked(null);
        Driver.idle();
        // The first of the month keeps the date inside the current month, which the list shows by
        // default, whatever today is.
        pickDate(today.withDayOfMonth(1));
        Driver.type(add.get(), R.id.txt_remark, "Nasi goreng");
        save(add.get());
        assertTrue(add.get().isFinishing());
        back(main);

        Driver.click(main.get(), R.id.fabMiniDebit);
        add = Driver.next();
        // An income form starts on the default income category, which the list shows as Umum.
        assertEquals(add.get().getString(R.string.default_category_name_in), label(add.get(), R.id.lbl_category));
        amount(add.get(), "100000");
        Driver.type(add.get(), R.id.txt_remark, "Gaji");
        save(add.get());
        back(main);
        // The newest date comes first, so Gaji, dated today, is above Nasi goreng, dated the
        // first, unless today is the first.
        assertEquals(List.of("Umum|Rp 100,000|Gaji|unsynced", "Makanan|Rp 25,000|Nasi goreng|unsynced"), rows(main.get()));
        assertEquals(0, serverRows().size());

        // The next expense starts from the category picked last time.
        Driver.click(main.get(), R.id.fabMiniCredit);
        Activity next = Driver.next().get();
        assertEquals("Makanan", label(next, R.id.lbl_category));
        next.finish();
        back(main);

        online(true);
        // Pulling while online sends the unsynced entries, and the unsynced mark leaves both rows.
        pull(main.get());
        assertEquals(List.of("Umum|Rp 100,000|Gaji", "Makanan|Rp 25,000|Nasi goreng"), rows(main.get()));
        List<Store.Journal> sent = serverRows();
        assertEquals(2, sent.size());
        // Category 8 is the one picked as Makanan, so the food entry is found by its category id
        // rather than by its position in the list.
        Store.Journal food = sent.get(0).categoryId == 8 ? sent.get(0) : sent.get(1);
        assertEquals(0, food.amount.compareTo(new BigDecimal("25000")));
        assertEquals(today.withDayOfMonth(1).toString(), food.date);
        assertEquals("Nasi goreng", food.remark);
    }

    @Test
    public void tabListsTheMonthNewestFirstAndFiltersByDateCategoryAndSearch() {
        // A per-run prefix keeps these ids from colliding with ids seeded by other runs or tests
        // in the same store.
        String t = "t" + System.nanoTime() + "_";
        LocalDate earlier = today.minusMonths(1).withDayOfMonth(15);
        ActivityController<?> main = newMain("list", () -> {
            seed(t + "2", 8, 0, "25000", today.withDayOfMonth(1), "Nasi goreng");
            seed(t + "3", 9, 0, "15000", today.withDayOfMonth(1), "Ojek");
            seed(t + "4", 4, 3, "50000", today, "Budi");
            seed(t + "1", 8, 0, "40000", earlier, "Bakso");
            // Seeded as already deleted on the server, so it must never show up in any list below.
            seed(t + "0", 8, 0, "99000", today, "Terhapus").deleted = true;
        });
        Activity screen = main.get();
        // Only this month's three live entries show, newest first; the loan entry (category 4 with
        // loan 3) shows the label LN-3 in place of its remark Budi, and Bakso from last month is
        // left out.
        assertEquals(List.of("Hutang|Rp 50,000|LN-3", "Transportasi|Rp 15,000|Ojek", "Makanan|Rp 25,000|Nasi goreng"), rows(screen));
        assertEquals(screen.getString(R.string.all), label(screen, R.id.lblCategoryName));

        // Seeded after the first load, so it only shows once the pull below fetches it.
        seed(t + "5", 1, 0, "100000", today, "Gaji");
        pull(screen);
        assertEquals("Umum|Rp 100,000|Gaji", rows(screen).get(0));
        assertEquals(4, rows(screen).size());
        View first = ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals(R.drawable.ic_kat_general, shadowOf(((ImageView) first.findViewById(R.id.ic_category)).getDrawable()).getCreatedFromResId());

        // pref_sort ASC flips the order to oldest first on the next resume; it is set back to DESC
        // so the later checks expect newest first.
        prefs.edit().putString("pref_sort", "ASC").commit();
        back(main);
        assertEquals("Makanan|Rp 25,000|Nasi goreng", rows(screen).get(0));
        prefs.edit().putString("pref_sort", "DESC").commit();

        // Last month from DateActivity's months.
        Driver.click(screen, R.id.layoutJournalChooseDate);
        ListView months = Driver.follow().findViewById(R.id.listChooseMonth);
        // Scrolls to the top so that child 1 is the second month in the list, which is last month;
        // Bakso alone falls in it.
        months.setSelection(0);
        Driver.await("the months", () -> months.getChildCount() > 1 && months.getFirstVisiblePosition() == 0);
        months.performItemClick(months.getChildAt(1), 1, months.getItemIdAtPosition(1));
        back(main);
        assertEquals(List.of("Makanan|Rp 40,000|Bakso"), rows(screen));
        assertEquals(Helper.settleMonthName(String.valueOf(earlier.getMonthValue())) + " " + earlier.getYear(), label(screen, R.id.lblDateTextJournal));

        // A range from DateActivity's dates, the start picked with DatePickerFragment.
        Driver.click(screen, R.id.img_choose_date);
        DateActivity range = (DateActivity) Driver.follow();
        range.layoutChooseDateFromClicked(null);
        Driver.idle();
        // A range from five days before Bakso's date to the default end covers all five live
        // entries: Bakso, Nasi goreng, Ojek, the loan and Gaji.
        pickDate(earlier.minusDays(5));
        range.btnSelectDateClicked(null);
        back(main);
        assertEquals(5, rows(screen).size());

        // A category from CategoryChooseFilterActivity, a search of remarks, all expenses.
        Driver.click(screen, R.id.layoutChooseCategory);
        tapRow(Driver.follow().findViewById(R.id.recycler), R.id.lbl_name, "Makanan");
        back(main);
        assertEquals("Makanan", label(screen, R.id.lblCategoryName));
        // Within the range, only the two Makanan entries remain, newest first: Nasi goreng on the
        // first of this month, then Bakso last month.
        assertEquals(List.of("Makanan|Rp 25,000|Nasi goreng", "Makanan|Rp 40,000|Bakso"), rows(screen));
        JournalFragment tab = (JournalFragment) ((MainActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The search matches remarks, so "goreng" keeps only Nasi goreng; the query is then
        // cleared without submitting so the next filter starts from no search.
        tab.search_view.setQuery("goreng", true);
        assertEquals(List.of("Makanan|Rp 25,000|Nasi goreng"), rows(screen));
        tab.search_view.setQuery("", false);
        Driver.click(screen, R.id.img_choose_category);
        ((CategoryChooseFilterActivity) Driver.follow()).allCategoryInOutClicked(null);
        back(main);
        assertEquals(screen.getString(R.string.all_expenses), label(screen, R.id.lblCategoryName));
        // All expenses in the range are Nasi goreng, Ojek and Bakso; Gaji is income, and the loan
        // entry is left out as well.
        assertEquals(3, rows(screen).size());

        // Another tab and back: the label says All and the list holds all of this month again.
        Driver.click(screen, R.id.layoutChooseCategory);
        tapRow(Driver.follow().findViewById(R.id.recycler), R.id.lbl_name, "Makanan");
        back(main);
        // Switching to another tab and back resets the category and date filters, so the list
        // holds this month's four entries again.
        MainActivity.navigation.setSelectedItemId(R.id.nav_category);
        Driver.idle();
        MainActivity.navigation.setSelectedItemId(R.id.nav_transaction);
        Driver.idle();
        assertEquals(screen.getString(R.string.all), label(screen, R.id.lblCategoryName));
        assertEquals(4, rows(screen).size());
    }

    @Test
    public void syncShowsTheNewVersionDialogAndSignsAKickedUserOut() {
        ActivityController<?> main = newMain("kick", () -> { });
        synchronized (backend.store) {
            // Raised above the value restored in the finally block, so the sync reports a newer
            // app version; restoring it keeps later tests from seeing the same dialog.
            backend.store.versionAndroid = 20726;
        }
        try {
            pull(main.get());
        } finally {
            synchronized (backend.store) {
                backend.store.versionAndroid = 20725;
            }
        }
        assertEquals(main.get().getString(R.string.new_version_available), dialogTitle());
        Driver.click(((AlertDialog) Driver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Accepting the dialog opens a VIEW intent for the new version rather than a screen of the
        // app.
        assertEquals(Intent.ACTION_VIEW, Driver.nextStarted().getAction());

        synchronized (backend.store) {
            int me = backend.store.userByEmail(prefs.getString("pref_email", null)).id;
            // Removing every membership of this user makes the next sync find the book unavailable
            // to them.
            backend.store.members.removeIf(member -> member.userId == me);
        }
        pull(main.get());
        assertEquals(main.get().getString(R.string.group_account_unavailable), dialogTitle());
        Driver.click(((AlertDialog) Driver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(LoginActivity.class.getName(), Driver.nextStarted().getComponent().getClassName());
        // Signing the user out drops the token along with going back to the login screen.
        assertFalse(prefs.contains("pref_token"));
    }

    @Test
    public void failedLoadAndSyncShowTheirErrorAndNoDoneMessage() {
        AccountAddActivity book = (AccountAddActivity) Driver.signIn("down" + System.nanoTime() + "@mail.test", "rahasia");
        Driver.type(book, R.id.txt_name, "Dompet");
        book.saveClicked(null);
        Intent[] next = new Intent[1];
        // The main screen's intent is taken but not launched yet, so the server can be stopped
        // before its first load begins.
        Driver.await("the main screen", () -> (next[0] = Driver.nextStarted()) != null);
        backend.stop();
        View decor;
        try {
            decor = Driver.launch(next[0]).get().getWindow().getDecorView();
            // The loading dialog closing is the only sign that the failed download has ended.
            Driver.await("the failed load", () -> !Driver.dialog().isShowing());
        } finally {
            // Restarted in finally so a failed assertion above still leaves a running server for
            // the steps and tests that follow.
            backend = Driver.host();
        }
        assertTrue(Driver.toast() != null);
        // A failure shows a toast and no snackbar; the snackbar is the message a successful load
        // or sync shows.
        assertEquals(null, decor.findViewById(R.id.snackbar_text));

        // Clears the signed-in state so the next newMain starts as a brand new user.
        prefs.edit().clear().commit();
        ActivityController<?> main = newMain("down", () -> { });
        View loaded = main.get().getWindow().getDecorView();
        // The successful first load shows a snackbar; waiting for it to go and resetting toasts
        // keeps it from being mistaken for output of the failing sync below.
        Driver.await("the first load's message to go", () -> loaded.findViewById(R.id.snackbar_text) == null);
        ShadowToast.reset();
        backend.stop();
        try {
            pull(main.get());
        } finally {
            backend = Driver.host();
        }
        assertTrue(Driver.toast() != null);
        assertEquals(null, loaded.findViewById(R.id.snackbar_text));
    }

    @Test
    public void entryShowsEditsAndDeletesForTheMasterOnly() {
        String t = "s" + System.nanoTime() + "_";
        ActivityController<?> main = newMain("show", () -> {
            seed(t + "1", 4, 3, "50000", today, "Budi");
            seed(t + "2", 8, 0, "25000", today, "Nasi goreng");
        });
        RecyclerView list = main.get().findViewById(R.id.recycler);
        tapRow(list, R.id.journal_remark, "Nasi goreng");
        ActivityController<?> show = Driver.next();
        Activity detail = show.get();
        // An entry in category 8 is an expense, so the detail screen's title is the expense
        // string.
        assertEquals(detail.getString(R.string.expense), detail.getTitle().toString());
        assertEquals("Makanan|Rp 25,000|" + today + "|Nasi goreng", label(detail, R.id.lbl_category) + "|" + label(detail, R.id.lbl_amount)
                + "|" + label(detail, R.id.lbl_date) + "|" + label(detail, R.id.lbl_remark));
        // The entry was seeded without a photo, so the no-picture label shows instead of the
        // picture button.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.lbl_no_picture).getVisibility());
        assertTrue(menu(detail, R.id.action_edit).isVisible());
        assertTrue(menu(detail, R.id.action_delete).isVisible());

        tapMenu(detail, R.id.action_edit);
        ActivityController<?> edit = Driver.next();
        // The edit form reuses the add form, with " (Edit)" added to its title.
        assertEquals(detail.getString(R.string.expense) + " (Edit)", label(edit.get(), R.id.lbl_title));
        assertEquals("Rp 25,000|Makanan", label(edit.get(), R.id.txt_amount) + "|" + label(edit.get(), R.id.lbl_category));
        amount(edit.get(), "30000");
        category(edit, "Transportasi");
        Driver.type(edit.get(), R.id.txt_remark, "Nasi goreng spesial");
        save(edit.get());
        // Resuming the detail screen reloads the edited entry from the local database.
        back(show);
        assertEquals("Transportasi|Rp 30,000", label(detail, R.id.lbl_category) + "|" + label(detail, R.id.lbl_amount));
        detail.finish();
        back(main);
        // The save removed the day's sync marker, so the journal tab syncs by itself on return;
        // the server row is read only after that sync.
        autoSync(main.get());
        Store.Journal edited = backend.store.journal(t + "2");
        // The edit is sent as category 9 (Transportasi) with amount 30000 and the new remark, all
        // on the same entry id.
        assertEquals(9 + "|30000|Nasi goreng spesial", edited.categoryId + "|" + edited.amount.toPlainString() + "|" + edited.remark);
        assertEquals(List.of("Transportasi|Rp 30,000|Nasi goreng spesial", "Hutang|Rp 50,000|LN-3"), rows(main.get()));

        // Neither a member who is not the master nor a loan's entry offers edit or delete.
        prefs.edit().putInt("pref_role_id", 2).commit();
        tapRow(list, R.id.journal_remark, "Nasi goreng spesial");
        Activity member = Driver.next().get();
        assertFalse(menu(member, R.id.action_edit).isVisible() || menu(member, R.id.action_delete).isVisible());
        member.finish();
        prefs.edit().putInt("pref_role_id", 1).commit();
        tapRow(list, R.id.journal_remark, "LN-3");
        Activity loan = Driver.next().get();
        assertEquals("LN-3", label(loan, R.id.lbl_remark));
        assertFalse(menu(loan, R.id.action_edit).isVisible() || menu(loan, R.id.action_delete).isVisible());
        loan.finish();

        tapRow(list, R.id.journal_remark, "Nasi goreng spesial");
        Activity doomed = Driver.next().get();
        tapMenu(doomed, R.id.action_delete);
        // The delete dialog is an AndroidX AlertDialog, unlike the framework dialogs read through
        // dialogTitle.
        Driver.click(((androidx.appcompat.app.AlertDialog) Driver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(doomed.isFinishing());
        back(main);
        assertEquals(List.of("Hutang|Rp 50,000|LN-3"), rows(main.get()));
        autoSync(main.get());
        // The deletion reaches the server as a deleted flag on the same object rather than as a
        // removal from the store.
        assertTrue(edited.deleted);
    }

    @Test
    public void photoEntryGoesStraightToTheServerForSubscribersAndShows() throws Exception {
        ActivityController<?> main = newMain("photo", () -> { });
        Driver.click(main.get(), R.id.fabMiniCredit);
        Activity free = Driver.next().get();
        Driver.click(free, R.id.img_photo);
        // A user without a subscription gets the expiry dialog in place of the photo choices.
        assertEquals(free.getString(R.string.subscription_expired), dialogTitle());
        free.finish();
        back(main);

        Driver.makePaid(backend, prefs.getString("pref_email", null));
        // The pull fetches the new subscription state, so the next form offers photos.
        pull(main.get());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Driver.click(main.get(), R.id.fabMiniCredit);
        Activity add = Driver.next().get();
        amount(add, "20000");
        Driver.type(add, R.id.txt_remark, "Struk belanja");
        Driver.click(add, R.id.img_photo);
        // Item 1 is the gallery choice; it starts an ACTION_PICK intent whose result is then
        // returned with a file Uri, as a gallery app would return it.
        shadowOf((AlertDialog) Driver.dialog()).clickOnItem(1);
        Intent pick = Driver.nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File file = File.createTempFile("struk", ".jpg");
        Files.write(file.toPath(), Driver.jpeg(40, 30));
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        save(add);
        // A form with a photo sends the entry to the server itself and closes only after the
        // answer, so the test waits for it to finish.
        Driver.await("the upload", add::isFinishing);
        // Taken as the first row because this user's book holds only this one entry.
        Store.Journal sent = serverRows().get(0);
        assertEquals("Struk belanja", sent.remark);
        assertTrue(sent.photo.length > 0);
        back(main);
        autoSync(main.get());
        assertEquals(List.of("Umum|Rp 20,000|Struk belanja"), rows(main.get()));

        RecyclerView list = main.get().findViewById(R.id.recycler);
        tapRow(list, R.id.journal_remark, "Struk belanja");
        ActivityController<?> show = Driver.next();
        Activity detail = show.get();
        Driver.click(detail, R.id.btn_see_picture);
        ImageView image = Driver.follow().findViewById(R.id.img_photo);
        // The picture screen loads the photo asynchronously, so its drawable is awaited.
        Driver.await("the photo", () -> image.getDrawable() != null);

        // An edit without a new photo keeps the photo.
        tapMenu(detail, R.id.action_edit);
        Activity edit = Driver.next().get();
        amount(edit, "21000");
        save(edit);
        back(show);
        assertEquals("Rp 21,000", label(detail, R.id.lbl_amount));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_see_picture).getVisibility());
        detail.finish();
        back(main);
        autoSync(main.get());
        // The amount change reaches the same server object through the automatic sync, since there
        // is no new photo to upload.
        assertEquals(0, sent.amount.compareTo(new BigDecimal("21000")));

        // An edit of the synced entry with a camera photo goes to the server at once.
        tapRow(list, R.id.journal_remark, "Struk belanja");
        tapMenu(Driver.next().get(), R.id.action_edit);
        Activity camera = Driver.next().get();
        amount(camera, "22000");
        Driver.click(camera, R.id.img_photo);
        // Item 0 is the camera; the capture result carries no data, so the form reads the picture
        // from JournalAddActivity.imagePath, where the test has registered a stream of JPEG bytes.
        shadowOf((AlertDialog) Driver.dialog()).clickOnItem(0);
        Intent capture = Driver.nextStarted();
        shadowOf(camera.getContentResolver()).registerInputStream(JournalAddActivity.imagePath, new ByteArrayInputStream(Driver.jpeg(40, 30)));
        byte[] before = sent.photo;
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        save(camera);
        Driver.await("the update", camera::isFinishing);
        assertEquals(0, sent.amount.compareTo(new BigDecimal("22000")));
        // A new photo replaces the server's byte array, so the reference differs from the one
        // saved before.
        assertTrue(sent.photo != before);
    }

    /**
     * On a Wi-Fi-only tablet, a screen left while its request runs (the stand-in held busy): the
     * first download's dialog closes and the download runs again on return, the sync's spinner
     * stops, and a photo upload's answer no longer finishes the destroyed form.
     */
    @Test
    public void wifiOnlyTabletAndScreensLeftWhileTheirRequestRuns() {
        Driver.wifiOnly();
        AccountAddActivity book = (AccountAddActivity) Driver.signIn("left" + System.nanoTime() + "@mail.test", "rahasia");
        Driver.type(book, R.id.txt_name, "Dompet");
        book.saveClicked(null);
        Intent mainIntent = Driver.started();
        ActivityController<MainActivity> main;
        Dialog loading;
        synchronized (backend.store) {
            // Built and paused while the store's lock is held, so the first download cannot finish
            // before the screen is left; its loading dialog must be showing here.
            main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
            loading = Driver.dialog();
            assertTrue(loading.isShowing());
            main.pause();
        }
        Driver.await("the download's dialog to close", () -> !loading.isShowing());
        main.resume();
        // The download runs again after resume and sets pref_loaded.
        Driver.await("the first load", () -> prefs.getBoolean("pref_loaded", false));

        SwipeRefreshLayout refresh = main.get().findViewById(R.id.refresh);
        synchronized (backend.store) {
            // Removing the sync marker makes the resume start a sync; the screen is paused while
            // the lock is held, so the sync is still running when it is left.
            prefs.edit().remove("pref_sync_journal").commit();
            main.pause().resume();
            assertTrue(refresh.isRefreshing());
            main.pause();
        }
        Driver.await("the sync's spinner to stop", () -> !refresh.isRefreshing());

        main.resume();
        Driver.click(main.get(), R.id.fabMiniCredit);
        ActivityController<?> add = Driver.next();
        JournalAddActivity form = (JournalAddActivity) add.get();
        amount(form, "20000");
        // Any photo value sends the save through the direct upload task; the destroy happens while
        // the lock is held, so the upload is still running.
        form.photo = "AAAA";
        synchronized (backend.store) {
            save(form);
            add.pause().stop().destroy();
        }
        // Waits for the upload task itself, because the form is already destroyed; once the task
        // has finished, the form must not have called finish.
        Driver.await("the cancelled upload", () -> ((AsyncTask<?, ?, ?>) (Object) form.addTask).getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(form.isFinishing());
    }

    @Test
    public void eachMessagePostsOneNotificationOpeningTheScreenItsTypeNames() {
        FirebaseCloudMessagingService service = Robolectric.setupService(FirebaseCloudMessagingService.class);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle dataOnly = new Bundle();
        dataOnly.putString("type", "new_income");
        // A data-only message carries no title or body and posts nothing: after the first case
        // below, exactly one notification is showing.
        service.onMessageReceived(new RemoteMessage(dataOnly));
        String add = JournalAddActivity.class.getName(), loan = LoanAddActivity.class.getName(), splash = SplashScreen.class.getName();
        // Each case pairs a message type with the screen its notification opens; null means the
        // tap opens the url_link value as a link. Promo and a message with no type open
        // SplashScreen.
        String[][] cases = {{"url_link", null}, {"new_income", add}, {"new_outcome", add}, {"new_hutang", loan}, {"new_piutang", loan},
                {"promo", splash}, {null, splash}};
        for (String[] c : cases) {
            Bundle bundle = new Bundle();
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "Judul " + c[0]);
            bundle.putString("gcm.n.body", "Isi " + c[0]);
            if (c[0] != null) bundle.putString("type", c[0]);
            bundle.putString("url_link", "https://example.com/promo");
            service.onMessageReceived(new RemoteMessage(bundle));
            // The count stays at one across all cases, so each message's notification takes the
            // place of the previous one.
            assertEquals(1, shadowOf(manager).size());
            Notification notification = shadowOf(manager).getAllNotifications().get(0);
            assertEquals("Judul " + c[0] + "|Isi " + c[0], notification.extras.getString(Notification.EXTRA_TITLE) + "|" + notification.extras.getString(Notification.EXTRA_TEXT));
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            // The case's type is the failure message, so a failing assertion names the message
            // type that broke.
            assertEquals(c[0], c[1] == null ? "https://example.com/promo" : c[1], c[1] == null ? tap.getDataString() : tap.getComponent().getClassName());
            if (c[0] != null && c[0].startsWith("new_")) {
                // New income and new hutang pass 1 and new piutang passes 2; new outcome passes 0.
                // The key is in_out for the journal form and type for the loan form.
                assertEquals(c[0], c[0].equals("new_income") || c[0].equals("new_hutang") ? 1 : c[0].equals("new_piutang") ? 2 : 0,
                        tap.getIntExtra(c[1].equals(add) ? "in_out" : "type", -1));
            }
            if ("new_income".equals(c[0])) {
                Activity income = Driver.launch(tap).get();
                assertEquals(income.getString(R.string.income), label(income, R.id.lbl_title));
            }
        }
    }

    @Test
    public void journalRepoListsSumsAndTracksSync() {
        Context context = RuntimeEnvironment.getApplication();
        // Categories 1 (income), 8 and 9 (expenses) are saved locally, because the repo's filters
        // and totals need each category's in_out.
        for (int[] c : new int[][]{{1, 1}, {8, 0}, {9, 0}}) {
            Category category = new Category();
            category.id = c[0];
            category.in_out = c[1];
            category.img = "ic_kat_general";
            category.name = "k" + c[0];
            new CategoryRepo(context).save(category);
        }
        JournalRepo repo = new JournalRepo(context);
        LocalDate first = today.withDayOfMonth(1);
        // DayOfWeek runs from Monday as 1 to Sunday as 7, so the remainder mod 7 steps back to the
        // latest Sunday; on a Sunday it is 0 and today is used.
        LocalDate sunday = today.minusDays(today.getDayOfWeek().getValue() % 7);
        // Columns are id, account, category, amount, date, remark, synced and deleted; only
        // account 7 is listed below, b1 checks the account filter, and the w rows check the week
        // totals of account 9.
        Object[][] rows = {
                {"a1", 7, 1, "500000", today, "Gaji", 0, 0}, {"a2", 7, 8, "20000", today, "Nasi goreng", 0, 0},
                {"a0", 7, 9, "15000", first, "Ojek", 1, 0}, {"a4", 7, 8, "40000", first.minusDays(3), "Bakso", 1, 0},
                {"a5", 7, 8, "99999", today, "Hapus", 0, 1}, {"b1", 8, 1, "777", today, null, 0, 0},
                {"w1", 9, 8, "1000", sunday, null, 1, 0}, {"w2", 9, 9, "2000", sunday.plusDays(6), null, 1, 0},
                {"w3", 9, 8, "4000", sunday.minusDays(1), null, 1, 0}, {"w4", 9, 1, "8000", sunday.plusDays(2), null, 1, 0}};
        for (Object[] r : rows) {
            Journal journal = Driver.journal((String) r[0], (int) r[1], (int) r[2], (String) r[3], r[4].toString(), 0);
            journal.remark = (String) r[5];
            journal.synced = (int) r[6];
            journal.deleted = (int) r[7];
            repo.save(journal);
        }
        String from = first.toString(), to = first.plusMonths(1).minusDays(1).toString();
        // Arguments are account, date range, category (0 for any), in_out (2 for both, 0 expenses,
        // 1 income), search and order; deleted a5 and last month's a4 are left out.
        assertEquals("a2;a1;a0;", ids(repo.list(7, from, to, 0, 2, null, "DESC")));
        assertEquals("a0;a1;a2;", ids(repo.list(7, from, to, 0, 2, "", "ASC")));
        assertEquals("a2;a1;a0;a4;", ids(repo.list(7, first.minusMonths(1).toString(), to, 0, 2, null, "DESC")));
        assertEquals("a2;", ids(repo.list(7, from, to, 8, 2, null, "DESC")));
        assertEquals("a2;a0;", ids(repo.list(7, from, to, 0, 0, null, "DESC")));
        assertEquals("a1;", ids(repo.list(7, from, to, 0, 1, null, "DESC")));
        assertEquals("a2;", ids(repo.list(7, from, to, 0, 2, "goreng", "DESC")));

        // Unsynced means synced is 0, so a1, a2 and the deleted a5 count; deleted rows are still
        // sent, with d set to 1.
        JSONArray unsynced = repo.list_unsynced(7);
        assertEquals(3, unsynced.length());
        // Each entry is sent with short keys and every value as a string: id, category, loan,
        // amount, date, remark and deleted.
        assertEquals("{\"i\":\"a1\",\"c\":\"1\",\"l\":\"0\",\"a\":\"500000\",\"t\":\"" + today + "\",\"r\":\"Gaji\",\"d\":\"0\"}",
                unsynced.optJSONObject(0).toString());
        assertEquals("a5|1", unsynced.optJSONObject(2).optString("i") + "|" + unsynced.optJSONObject(2).optString("d"));
        repo.mark_sync("a1");
        repo.mark_sync("a5");
        assertEquals(1, repo.list_unsynced(7).length());
        assertEquals(1, repo.detail("a1").synced);

        // The balance is the income minus the expenses of live rows: 500000 - 20000 - 15000 -
        // 40000 = 425000, with the deleted 99999 left out.
        assertEquals(0, new BigDecimal("425000").compareTo(repo.getBalance(7)));
        // This month's expenses are a2 and a0, 20000 + 15000 = 35000; a4 falls last month, and
        // only a1 is income.
        assertEquals(0, new BigDecimal("35000").compareTo(repo.getTotal(7, "monthly", Calendar.getInstance(), 0)));
        assertEquals(0, new BigDecimal("500000").compareTo(repo.getTotal(7, "monthly", Calendar.getInstance(), 1)));
        // The week runs from that Sunday to the next Saturday: w1 and w2 give 1000 + 2000 = 3000,
        // w3 on the Saturday before is left out, and w4 is the income of 8000.
        assertEquals(0, new BigDecimal("3000").compareTo(repo.getTotal(9, "weekly", Calendar.getInstance(), 0)));
        assertEquals(0, new BigDecimal("8000").compareTo(repo.getTotal(9, "weekly", Calendar.getInstance(), 1)));

        prefs.edit().putInt("pref_account_id", 7).putInt("pref_user_id", 3).commit();
        long before = System.currentTimeMillis();
        String id = Helper.hashId(context, prefs);
        // The id is built as "a" + account id + "_" + user id + "_" + the current time in
        // milliseconds, checked here against times taken around the call.
        assertTrue(id, id.matches("a7_3_\\d+"));
        long millis = Long.parseLong(id.substring("a7_3_".length()));
        assertTrue(millis >= before && millis <= System.currentTimeMillis());
    }

    private static String ids(ArrayList<HashMap<String, String>> rows) {
        StringBuilder sb = new StringBuilder();
        // Joins the id of each row in list order, each followed by a semicolon, so order and
        // membership are checked with one string.
        for (HashMap<String, String> row : rows) sb.append(row.get("id")).append(';');
        return sb.toString();
    }
}
