/*
 * Runs the app's category screens under Robolectric against a backend obtained from Driver.host.
 * The tests change the backend's store directly, under its lock, to act as another group member.
 * Each job test signs up a fresh user through newUser and drives screens with Driver and the small
 * helpers here. It then checks what the lists show and what reached the server store or the local
 * database. Syncs are forced or skipped by removing or setting the pref_sync_category date, and
 * asynchronous results are awaited through Driver.await. The last two tests call the category
 * repository and the name translation directly, with no screen.
 */
package com.elrito.bukurekeningonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import backend.Backend;
import backend.Store;

/** The category tab, adding, showing, editing and deleting categories, and both choosers. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
    /**
     * failedWhileDown replaces this field after stopping the server, so helpers read it fresh each
     * time instead of keeping a copy.
     */
    private Backend backend;
    private SharedPreferences prefs;
    private String email;

    @Before
    public void setUp() {
        backend = Driver.host();
        // The tests read and write app preference keys here by their literal names, such as
        // pref_sync_category and pref_role_id.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pref_name", 0);
        // nanoTime makes the address unique per run. Each test therefore signs up a user of its
        // own, and the lookups by email find only that user's group.
        email = "cat" + System.nanoTime() + "@mail.test";
    }

    // ---- helpers

    /** Driver.newUser, keeping the main screen's controller to resume it when a screen over it closes. */
    private ActivityController<? extends Activity> newUser() {
        // A new user lands on the book setup screen, as LoginActivity does for a starter. Naming
        // the book and saving it leads on to the main screen.
        AccountAddActivity book = (AccountAddActivity) Driver.signIn(email, "rahasia");
        Driver.type(book, R.id.txt_name, "Dompet");
        book.saveClicked(null);
        ActivityController<? extends Activity> main = Driver.next();
        // Later steps assume the first load is over, which the app marks by setting pref_loaded.
        Driver.await("the first load", () -> prefs.getBoolean("pref_loaded", false));
        return main;
    }

    /** A category of the user's own group, made on the server. */
    private Store.Category serverCategory(int inOut, String icon, String name, String remark) {
        // The tests also hold this lock to keep the server from answering. Taking it here means no
        // request sees the store halfway through a change.
        synchronized (backend.store) {
            Store.Group group = backend.store.personalGroup(backend.store.userByEmail(email));
            return backend.store.newCategory(group.id, inOut, icon, name, remark);
        }
    }

    private Store.Category serverCategory(String name) {
        synchronized (backend.store) {
            Store.Group group = backend.store.personalGroup(backend.store.userByEmail(email));
            for (Store.Category category : backend.store.categories) {
                // The name must match exactly, within the user's own group. The method returns
                // null when no category matches.
                if (category.groupId == group.id && category.name.equals(name)) return category;
            }
            return null;
        }
    }

    private static void nav(Activity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        // Idling after the switch lets the newly shown tab build its list before the caller reads
        // it.
        Driver.idle();
    }

    /** One text view of each row a list shows, each row bound as the list binds it. */
    private static List<TextView> rows(Activity activity, int textId) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Making and binding a fresh holder for each position reaches every item, even ones
            // the RecyclerView has not laid out. Seven items give seven holders.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView.findViewById(textId));
        }
        return rows;
    }

    /** The rows' texts, e.g. "Umum;Saldo;" (a category list's names, a journal list's remarks). */
    private static String texts(Activity activity, int textId) {
        StringBuilder texts = new StringBuilder();
        // Every row's text is followed by ';'. An empty list gives "", and endsWith checks can
        // anchor on the last row.
        for (TextView row : rows(activity, textId)) texts.append(row.getText()).append(';');
        return texts.toString();
    }

    private static String names(Activity activity) {
        return texts(activity, R.id.lbl_name);
    }

    /** Taps the row showing that name. */
    private static void tap(Activity activity, String name) {
        for (TextView row : rows(activity, R.id.lbl_name)) {
            if (row.getText().toString().equals(name)) {
                // The label's parent is the row view, so that is what gets clicked, as a finger
                // touching the row would.
                Driver.click((View) row.getParent());
                return;
            }
        }
        // The message lists the rows that are present, showing at once what the sync or search
        // left in the list.
        throw new AssertionError("no row " + name + " in " + names(activity));
    }

    /** Pulls the list down as a user does: the spinner shows and the listener runs. */
    private static SwipeRefreshLayout pull(Activity activity) {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        // setRefreshing alone never calls the listener, so the private mListener is fetched and
        // called to do what a real pull does.
        refresh.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        Driver.idle();
        // Returned so callers can wait for its spinner to stop, which signals that the sync
        // started by the pull has ended.
        return refresh;
    }

    private static void search(Activity activity, String text) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getActionView() instanceof SearchView) {
                ((SearchView) item.getActionView()).setQuery(text, true);
                Driver.idle();
                return;
            }
        }
        throw new AssertionError("no search box");
    }

    private static void tab(Activity activity, int id, int index) {
        ((TabHost) activity.findViewById(id)).setCurrentTab(index);
        Driver.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean canEditAndDelete(Activity show) {
        CategoryShowActivity screen = (CategoryShowActivity) show;
        // Edit and delete are shown or hidden together; this assert fails if they ever differ.
        assertEquals(screen.itemEdit.isVisible(), screen.itemDelete.isVisible());
        return screen.itemEdit.isVisible();
    }

    private int localDeleted(int id) {
        // Reads the app's own SQLite table directly; the cursor and the database both close when
        // the method returns.
        try (SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT deleted FROM category WHERE id = ?", new String[]{String.valueOf(id)})) {
            // -1 means no local row exists. It is distinct from 0 for a live row and 1 for a row
            // kept as deleted.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    // ---- jobs

    @Test
    public void categoryTabListsTheGroupsCategoriesSyncedDailyAndOnPull() {
        // English makes the general categories show translated, while names made on the server,
        // such as Sewa, stay as given.
        prefs.edit().putString("pref_key_language", "en").commit();
        ActivityController<? extends Activity> main = newUser();
        // Two expense and two income categories in the user's own group, made before the app syncs
        // them.
        Store.Category rent = serverCategory(0, "ic_kat_bill", "Sewa", "Kos bulanan");
        Store.Category power = serverCategory(0, "ic_kat_electronic", "Listrik", null);
        serverCategory(1, "ic_kat_salary", "Gaji", null);
        serverCategory(1, "ic_kat_balance", "Saldo", null);
        // A new day: the tab syncs once when it opens.
        prefs.edit().putString("pref_sync_category", "2000-01-01").commit();

        nav(main.get(), R.id.nav_category);
        Driver.await("the daily sync", () -> names(main.get()).contains("Listrik"));
        // The expense tab shows first: the seven general names in English, then Sewa and Listrik.
        // The income categories are absent.
        assertEquals("General;Loan;Receivables;Food;Transportation;Electronic;Load;Sewa;Listrik;", names(main.get()));
        // Position 7 is the first row after the seven general ones, Sewa, and it must carry the
        // icon chosen on the server.
        ImageView rentIcon = ((View) rows(main.get(), R.id.lbl_name).get(7).getParent()).findViewById(R.id.img_icon);
        assertEquals(R.drawable.ic_kat_bill, shadowOf(rentIcon.getDrawable()).getCreatedFromResId());
        tab(main.get(), R.id.tabHostCategory, 0);
        assertEquals("General;Balance;Loan;Receivables;Gaji;Saldo;", names(main.get()));

        // Among the shown income names, only Receivables contains "ei", and its stored name
        // Piutang does not. This shows that the search matches the translated text on screen.
        search(main.get(), "ei");
        assertEquals("Receivables;", names(main.get()));
        // The search is cleared before switching tabs, so the expense list checked later is
        // unfiltered.
        search(main.get(), "");
        tab(main.get(), R.id.tabHostCategory, 1);

        // Another member deletes one and renames another: the pull brings both.
        synchronized (backend.store) {
            power.deleted = true;
            // Each change takes a new value from backend.store.touch(), stored in u, and rent is
            // touched last.
            power.u = backend.store.touch();
            rent.name = "Sewa rumah";
            rent.u = backend.store.touch();
        }
        SwipeRefreshLayout refresh = pull(main.get());
        Driver.await("the pulled sync", () -> !refresh.isRefreshing());
        assertEquals("General;Loan;Receivables;Food;Transportation;Electronic;Load;Sewa rumah;", names(main.get()));
        // Listrik leaves the list, but its local row stays with deleted set to 1.
        assertEquals(1, localDeleted(power.id));
        // The stored value is rent's u, because rent was touched after power.
        assertEquals(String.valueOf(rent.u), prefs.getString("pref_sync_category_up", null));
    }

    @Test
    public void addingACategoryNeedsSubscriptionAndANameAndShowsAfterItsSync() {
        ActivityController<? extends Activity> main = newUser();
        nav(main.get(), R.id.nav_category);
        Driver.click(main.get(), R.id.fab_add);
        // Without a subscription, the add button offers one instead of opening the form, and no
        // screen starts.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.get().getString(R.string.subscription_expired), shadowOf(offer).getTitle());
        assertNull(Driver.nextStarted());
        offer.dismiss();

        // The paid state reaches the app only through a sync, which is why the list is pulled
        // before trying again.
        Driver.makePaid(backend, email);
        SwipeRefreshLayout refresh = pull(main.get());
        Driver.await("the pulled sync", () -> !refresh.isRefreshing());
        assertTrue(prefs.getBoolean("pref_subscribed", false));

        Driver.click(main.get(), R.id.fab_add);
        ActivityController<? extends Activity> add = Driver.next();
        // The form takes its direction from the tab that was showing, here expenses.
        assertEquals(add.get().getString(R.string.expense_category), text(add.get(), R.id.lbl_type));
        // Saving with an empty name shows a toast and leaves the form open.
        shadowOf(add.get()).clickMenuItem(R.id.action_save);
        assertEquals(add.get().getString(R.string.input_is_empty), Driver.toast());
        assertFalse(add.get().isFinishing());

        Driver.type(add.get(), R.id.txt_name, "Sewa");
        Driver.type(add.get(), R.id.txt_remark, "Kos");
        Driver.click((View) add.get().findViewById(R.id.img_icon).getParent());
        ActivityController<? extends Activity> icons = Driver.next();
        GridView grid = icons.get().findViewById(R.id.grid_view);
        // Taps the item at index 10, which the check after the form resumes shows to be
        // ic_kat_shopping.
        grid.performItemClick(grid.getAdapter().getView(10, null, grid), 10, 10);
        assertTrue(icons.get().isFinishing());
        // The form is paused and resumed before checking the icon, as happens when the chooser
        // closes on a device.
        add.pause().resume();
        assertEquals(R.drawable.ic_kat_shopping, shadowOf(((ImageView) add.get().findViewById(R.id.img_icon)).getDrawable()).getCreatedFromResId());
        shadowOf(add.get()).clickMenuItem(R.id.action_save);
        Driver.await("the saved category", () -> add.get().isFinishing());
        Store.Category rent = serverCategory("Sewa");
        assertEquals(0, rent.inOut);
        assertEquals("ic_kat_shopping", rent.icon);
        assertEquals("Kos", rent.remark);
        // Saving clears the sync date, so the tab's next resume syncs even on a day that was
        // already synced.
        assertFalse(prefs.contains("pref_sync_category"));

        main.pause().resume();
        // No language was set in this test, so the general names show in Indonesian, and the new
        // category follows Beban, the last general expense.
        Driver.await("the sync after adding", () -> names(main.get()).endsWith("Beban;Sewa;"));

        tab(main.get(), R.id.tabHostCategory, 0);
        Driver.click(main.get(), R.id.fab_add);
        ActivityController<? extends Activity> income = Driver.next();
        assertEquals(income.get().getString(R.string.income_category), text(income.get(), R.id.lbl_type));
        Driver.type(income.get(), R.id.txt_name, "Gaji");
        shadowOf(income.get()).clickMenuItem(R.id.action_save);
        Driver.await("the saved category", () -> income.get().isFinishing());
        assertEquals(1, serverCategory("Gaji").inOut);
        // An income category saved without picking an icon gets ic_kat_other.
        assertEquals("ic_kat_other", serverCategory("Gaji").icon);
        main.pause().resume();
        Driver.await("the sync after adding", () -> names(main.get()).equals("Umum;Saldo;Hutang;Piutang;Gaji;"));
    }

    @Test
    public void showingACategoryTitlesItsDirectionAndLetsTheMasterEditAndDeleteIt() {
        ActivityController<? extends Activity> main = newUser();
        Store.Category rent = serverCategory(0, "ic_kat_bill", "Sewa", "Kos bulanan");
        Store.Category salary = serverCategory(1, "ic_kat_salary", "Gaji", null);
        // Removing the date forces the tab to sync when it opens.
        prefs.edit().remove("pref_sync_category").commit();
        nav(main.get(), R.id.nav_category);
        Driver.await("the sync", () -> names(main.get()).endsWith("Sewa;"));

        tap(main.get(), "Sewa");
        ActivityController<? extends Activity> show = Driver.next();
        // The title tells the direction: expense_category for Sewa here, income_category for Gaji
        // below.
        assertEquals(show.get().getString(R.string.expense_category), show.get().getTitle().toString());
        assertEquals("Sewa", text(show.get(), R.id.lbl_name));
        assertEquals("Kos bulanan", text(show.get(), R.id.lbl_remark));
        assertTrue(canEditAndDelete(show.get()));
        tab(main.get(), R.id.tabHostCategory, 0);
        tap(main.get(), "Gaji");
        show = Driver.next();
        assertEquals(show.get().getString(R.string.income_category), show.get().getTitle().toString());
        // A category without a remark shows "-".
        assertEquals("-", text(show.get(), R.id.lbl_remark));

        shadowOf(show.get()).clickMenuItem(R.id.action_edit);
        ActivityController<? extends Activity> edit = Driver.next();
        assertEquals(edit.get().getString(R.string.income_category_edit), text(edit.get(), R.id.lbl_type));
        assertEquals("Gaji", text(edit.get(), R.id.txt_name));
        Driver.type(edit.get(), R.id.txt_name, "Gaji pokok");
        Driver.type(edit.get(), R.id.txt_remark, "Tiap tanggal 25");
        shadowOf(edit.get()).clickMenuItem(R.id.action_save);
        Driver.await("the edit", () -> edit.get().isFinishing());
        // Checked on the server's own object. The icon stays the one made on the server because
        // the edit did not change it.
        assertEquals("Gaji pokok", salary.name);
        assertEquals("ic_kat_salary", salary.icon);
        assertEquals("Tiap tanggal 25", salary.remark);
        main.pause().resume();
        Driver.await("the sync after the edit", () -> names(main.get()).endsWith("Piutang;Gaji pokok;"));

        tab(main.get(), R.id.tabHostCategory, 1);
        tap(main.get(), "Sewa");
        ActivityController<? extends Activity> doomed = Driver.next();
        shadowOf(doomed.get()).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Driver.await("the deletion", () -> doomed.get().isFinishing());
        // The server marks the category deleted rather than removing it, and the local table does
        // the same after the sync.
        assertTrue(rent.deleted);
        main.pause().resume();
        Driver.await("the sync after the deletion", () -> !names(main.get()).contains("Sewa"));
        assertEquals(1, localDeleted(rent.id));

        // A general category, or a member who is not the master: no edit, no delete.
        tap(main.get(), "Makanan");
        show = Driver.next();
        assertFalse(canEditAndDelete(show.get()));
        // Role 2 is not the master, so even the group's own category loses both actions.
        prefs.edit().putInt("pref_role_id", 2).commit();
        tab(main.get(), R.id.tabHostCategory, 0);
        tap(main.get(), "Gaji pokok");
        show = Driver.next();
        assertFalse(canEditAndDelete(show.get()));

        // A delete that cannot reach the server tells so, and the category stays shown.
        prefs.edit().putInt("pref_role_id", 1).commit();
        tap(main.get(), "Gaji pokok");
        ActivityController<? extends Activity> cut = Driver.next();
        shadowOf(cut.get()).clickMenuItem(R.id.action_delete);
        View yes = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        // A failed delete shows the general error text, whereas the failed save in the Wi-Fi test
        // shows no_internet.
        assertEquals(cut.get().getString(R.string.error), failedWhileDown(yes::performClick));
        assertFalse(cut.get().isFinishing());
    }

    /** Sends a request while the stand-in is down; the toast that the failure shows. */
    private String failedWhileDown(Runnable request) {
        // Clearing old toasts first keeps an earlier message from satisfying the wait below.
        ShadowToast.reset();
        backend.stop();
        try {
            request.run();
            Driver.await("the failed request", () -> Driver.toast() != null);
        } finally {
            // Done in finally so that even a failed wait leaves a reachable backend for later
            // steps. The field is reassigned because the stopped backend is not reused.
            backend = Driver.host();
        }
        return Driver.toast();
    }

    @Test
    public void aWifiOnlyDeviceListsChoosesAndSavesCategories() {
        ActivityController<? extends Activity> main = newUser();
        Driver.wifiOnly();
        // No mobile radio: each screen goes by Wi-Fi alone, and its daily sync runs over it.
        prefs.edit().remove("pref_sync_category").commit();
        nav(main.get(), R.id.nav_category);
        // The date being written shows that the sync over Wi-Fi finished.
        Driver.await("the tab's sync", () -> prefs.contains("pref_sync_category"));
        Driver.click(main.get(), R.id.fab_add);
        // Wi-Fi alone changes nothing about the subscription rule for adding.
        assertEquals(main.get().getString(R.string.subscription_expired), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Intent[] screens = {new Intent(main.get(), CategoryChooseActivity.class).putExtra("in_out", 0).putExtra("mode", 1),
                new Intent(main.get(), CategoryChooseFilterActivity.class).putExtra("slug", "journal")};
        // The entry chooser in expense mode and the journal filter chooser each run their own sync
        // when the date is missing, and each lists the seven general expense names.
        for (Intent screen : screens) {
            prefs.edit().remove("pref_sync_category").commit();
            ActivityController<? extends Activity> choose = Driver.launch(screen);
            Driver.await("the chooser's sync", () -> prefs.contains("pref_sync_category"));
            assertEquals("Umum;Hutang;Piutang;Makanan;Transportasi;Elektronik;Beban;", names(choose.get()));
        }

        // Id 0 with in_out 0 opens the form for a new expense category.
        Intent add = new Intent(main.get(), CategoryAddActivity.class).putExtra("id", 0).putExtra("in_out", 0);
        ActivityController<? extends Activity> form = Driver.launch(add);
        Driver.type(form.get(), R.id.txt_name, "Sewa");
        shadowOf(form.get()).clickMenuItem(R.id.action_save);
        Driver.await("the saved category", () -> form.get().isFinishing());
        assertEquals(0, serverCategory("Sewa").inOut);
        // A save that cannot reach the server says there is no connection; the form stays.
        ActivityController<? extends Activity> cut = Driver.launch(add);
        Driver.type(cut.get(), R.id.txt_name, "Listrik");
        // A failed save reports no_internet, unlike the failed delete above, which reports error.
        assertEquals(cut.get().getString(R.string.no_internet), failedWhileDown(() -> shadowOf(cut.get()).clickMenuItem(R.id.action_save)));
        assertFalse(cut.get().isFinishing());
    }

    private static boolean done(Object task) {
        // A cancelled AsyncTask also ends as FINISHED, so this is true once a sync has stopped for
        // either reason.
        return ((AsyncTask<?, ?, ?>) task).getStatus() == AsyncTask.Status.FINISHED;
    }

    @Test
    public void aSyncCutOffByLeavingStopsItsSpinnerWhenNoNewSyncStarts() {
        ActivityController<? extends Activity> main = newUser();
        nav(main.get(), R.id.nav_category);
        String today = LocalDate.now().toString();
        // Today's date marks the daily sync as done, so resuming the tab starts no new one.
        prefs.edit().putString("pref_sync_category", today).commit();
        // The tab fragment is fetched so the test can reach its refresh layout and its syncTask.
        CategoryManagementFragment tab = (CategoryManagementFragment) ((AppCompatActivity) main.get())
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Held, the stand-in answers only after the screen is left: the sync is cut off, and as
        // today's sync is done, coming back starts none.
        synchronized (backend.store) {
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(tab.refresh, "mListener").onRefresh();
            main.pause().resume();
        }
        Driver.await("the cut-off sync", () -> done(tab.syncTask));
        // The spinner must be off even though no new sync took over from the one that was cut off.
        assertFalse(tab.refresh.isRefreshing());

        // With the date removed, both choosers start a sync during setup, and the held lock leaves
        // it unanswered.
        prefs.edit().remove("pref_sync_category").commit();
        ActivityController<CategoryChooseActivity> choose;
        ActivityController<CategoryChooseFilterActivity> filter;
        synchronized (backend.store) {
            choose = Robolectric.buildActivity(CategoryChooseActivity.class,
                    new Intent(main.get(), CategoryChooseActivity.class).putExtra("in_out", 0).putExtra("mode", 1)).setup();
            filter = Robolectric.buildActivity(CategoryChooseFilterActivity.class,
                    new Intent(main.get(), CategoryChooseFilterActivity.class).putExtra("slug", "journal")).setup();
            // Another screen finishes today's sync meanwhile.
            prefs.edit().putString("pref_sync_category", today).commit();
            // Resuming after the date was set starts no new sync, so each chooser must stop its
            // own spinner when its cut-off task ends.
            choose.pause().resume();
            filter.pause().resume();
        }
        Driver.await("the cut-off syncs", () -> done(choose.get().syncTask)
                && done(filter.get().syncTask));
        assertFalse(choose.get().refresh.isRefreshing());
        assertFalse(filter.get().refresh.isRefreshing());
    }

    @Test
    public void choosingACategoryFillsTheEntryAndBecomesTheNextDefaultPerDirection() {
        ActivityController<? extends Activity> main = newUser();
        // The credit button opens an expense entry, whose category label starts as
        // default_category_name_out.
        Driver.click(main.get(), R.id.fabMiniCredit);
        ActivityController<? extends Activity> add = Driver.next();
        assertEquals(add.get().getString(R.string.default_category_name_out), text(add.get(), R.id.lbl_category));
        Driver.click(add.get(), R.id.linearJournalAddCategory);
        ActivityController<? extends Activity> choose = Driver.next();
        assertEquals("Umum;Hutang;Piutang;Makanan;Transportasi;Elektronik;Beban;", names(choose.get()));
        // The "all" row is hidden when choosing for an entry; the report test below finds it
        // visible.
        assertEquals(View.GONE, choose.get().findViewById(R.id.all_category).getVisibility());
        // Synced today already: a pull starts no sync, and the spinner must stop.
        assertFalse(pull(choose.get()).isRefreshing());
        // Here the search matches Indonesian names: "ta" occurs in Hutang, Piutang and
        // Transportasi and in no other expense name.
        search(choose.get(), "ta");
        assertEquals("Hutang;Piutang;Transportasi;", names(choose.get()));
        tap(choose.get(), "Transportasi");
        assertTrue(choose.get().isFinishing());
        add.pause().resume();
        assertEquals("Transportasi", text(add.get(), R.id.lbl_category));

        Driver.click(add.get(), R.id.txt_amount);
        CalculatorActivity calculator = (CalculatorActivity) Driver.next().get();
        // Five followed by triple zero enters 5000 as the amount.
        calculator.fiveClicked(null);
        calculator.tripleZeroClicked(null);
        calculator.okClicked(null);
        add.pause().resume();
        shadowOf(add.get()).clickMenuItem(R.id.action_save);
        assertTrue(add.get().isFinishing());
        // The saved entry is the book's only one, and it is in Transportasi (id 9).
        assertEquals(1, new JournalRepo(add.get()).list(prefs.getInt("pref_account_id", 0), "2000-01-01", "2999-12-31", 9, 2, null, "DESC").size());

        // The next expense starts from the last pick; income keeps its own default until chosen.
        Driver.click(main.get(), R.id.fabMiniCredit);
        assertEquals("Transportasi", text(Driver.next().get(), R.id.lbl_category));
        Driver.click(main.get(), R.id.fabMiniDebit);
        ActivityController<? extends Activity> income = Driver.next();
        assertEquals(income.get().getString(R.string.default_category_name_in), text(income.get(), R.id.lbl_category));
        Driver.click(income.get(), R.id.linearJournalAddCategory);
        choose = Driver.next();
        assertEquals("Umum;Saldo;Hutang;Piutang;", names(choose.get()));
        tap(choose.get(), "Saldo");
        income.pause().resume();
        assertEquals("Saldo", text(income.get(), R.id.lbl_category));
        // Saldo is id 3 and Transportasi is id 9; each direction keeps its own last pick.
        assertEquals(3, prefs.getInt("pref_last_category_id_in", 0));
        assertEquals(9, prefs.getInt("pref_last_category_id_out", 0));
    }

    @Test
    public void choosingACategoryFiltersTheLineAndBarReports() {
        newUser();
        ActivityController<? extends Activity> line = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), ReportLineActivity.class));
        Driver.click((View) line.get().findViewById(R.id.lbl_category).getParent());
        ActivityController<? extends Activity> choose = Driver.next();
        assertEquals(View.VISIBLE, choose.get().findViewById(R.id.all_category).getVisibility());
        tap(choose.get(), "Makanan");
        assertTrue(choose.get().isFinishing());
        // The line report keeps its filter in a static field, which the pick sets directly;
        // Makanan is id 8.
        assertEquals(8, ReportLineActivity.category_id);
        assertEquals("Makanan", text(line.get(), R.id.lbl_category));
        Driver.click((View) line.get().findViewById(R.id.lbl_category).getParent());
        choose = Driver.next();
        Driver.click(choose.get(), R.id.all_category);
        // Choosing all resets the filter to 0 and labels it with R.string.all.
        assertEquals(0, ReportLineActivity.category_id);
        assertEquals(line.get().getString(R.string.all), text(line.get(), R.id.lbl_category));

        ActivityController<? extends Activity> bar = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), ReportBarActivity.class));
        Driver.click((View) bar.get().findViewById(R.id.lbl_category).getParent());
        choose = Driver.next();
        tap(choose.get(), "Transportasi");
        // The bar report keeps its own static filter, set the same way; Transportasi is id 9.
        assertEquals(9, ReportBarActivity.category_id);
        assertEquals("Transportasi", text(bar.get(), R.id.lbl_category));
        Driver.click((View) bar.get().findViewById(R.id.lbl_category).getParent());
        Driver.click(Driver.next().get(), R.id.all_category);
        assertEquals(0, ReportBarActivity.category_id);
    }

    @Test
    public void filterChooserSetsTheJournalListAndExportFilters() {
        ActivityController<? extends Activity> main = newUser();
        String today = LocalDate.now().toString();
        synchronized (backend.store) {
            int book = prefs.getInt("pref_account_id", 0);
            // Adds expense journals for Makanan (8) and Transportasi (9) and an income journal for
            // category 1, all dated today in the user's book.
            backend.store.newJournal(null, book, 8, 0, new BigDecimal("5000"), today, "Nasi");
            backend.store.newJournal(null, book, 9, 0, new BigDecimal("7000"), today, "Bus");
            backend.store.newJournal(null, book, 1, 0, new BigDecimal("20000"), today, "Upah");
        }
        SwipeRefreshLayout journalRefresh = pull(main.get());
        Driver.await("the journal sync", () -> !journalRefresh.isRefreshing());
        // The pull on the main screen's journal list brings in all three.
        assertEquals("Upah;Bus;Nasi;", texts(main.get(), R.id.journal_remark));

        Driver.click(main.get(), R.id.layoutChooseCategory);
        ActivityController<? extends Activity> filter = Driver.next();
        assertEquals("Umum;Hutang;Piutang;Makanan;Transportasi;Elektronik;Beban;", names(filter.get()));
        assertFalse(pull(filter.get()).isRefreshing());
        tap(filter.get(), "Makanan");
        main.pause().resume();
        // Picking Makanan filters the journal list down to Nasi, its only entry.
        assertEquals("Makanan", text(main.get(), R.id.lblCategoryName));
        assertEquals("Nasi;", texts(main.get(), R.id.journal_remark));

        Driver.click(main.get(), R.id.layoutChooseCategory);
        filter = Driver.next();
        // Tab 0 is the income side, where the direction-wide row reads all_incomes.
        tab(filter.get(), R.id.tab_host, 0);
        assertEquals(filter.get().getString(R.string.all_incomes), text(filter.get(), R.id.lbl_all_category_inout));
        Driver.click((View) filter.get().findViewById(R.id.lbl_all_category_inout).getParent());
        main.pause().resume();
        assertEquals(main.get().getString(R.string.all_incomes), text(main.get(), R.id.lblCategoryName));
        // The direction-wide income choice leaves Upah, the only income entry.
        assertEquals("Upah;", texts(main.get(), R.id.journal_remark));

        Driver.click(main.get(), R.id.layoutChooseCategory);
        filter = Driver.next();
        Driver.click((View) filter.get().findViewById(R.id.lbl_all_category).getParent());
        main.pause().resume();
        assertEquals(main.get().getString(R.string.all), text(main.get(), R.id.lblCategoryName));
        // Choosing all lifts the filter, and all three entries show again.
        assertEquals("Upah;Bus;Nasi;", texts(main.get(), R.id.journal_remark));

        ActivityController<? extends Activity> export = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class).putExtra("slug", "pdf"));
        Driver.click((View) export.get().findViewById(R.id.lbl_category).getParent());
        filter = Driver.next();
        tap(filter.get(), "Transportasi");
        export.pause().resume();
        assertEquals("Transportasi", text(export.get(), R.id.lbl_category));
        // A picked category sets both its id and its direction, with 0 meaning expense.
        assertEquals(9, ExportActivity.category_id);
        assertEquals(0, ExportActivity.in_out);
        Driver.click((View) export.get().findViewById(R.id.lbl_category).getParent());
        filter = Driver.next();
        Driver.click((View) filter.get().findViewById(R.id.lbl_all_category_inout).getParent());
        export.pause().resume();
        assertEquals(export.get().getString(R.string.all_expenses), text(export.get(), R.id.lbl_category));
        assertEquals(0, ExportActivity.category_id);
        // All expenses resets the category to 0 and keeps in_out at 0.
        assertEquals(0, ExportActivity.in_out);
        Driver.click((View) export.get().findViewById(R.id.lbl_category).getParent());
        filter = Driver.next();
        Driver.click((View) filter.get().findViewById(R.id.lbl_all_category).getParent());
        export.pause().resume();
        assertEquals(export.get().getString(R.string.all), text(export.get(), R.id.lbl_category));
        // All sets in_out to 2, unlike the 0 of the expense-only choices above.
        assertEquals(2, ExportActivity.in_out);
    }

    // ---- rules

    private static Category category(int id, int group, int inOut, int general, String name, int deleted) {
        // Builds a local row: general is 1 for a general category, and deleted is 1 for a row kept
        // as deleted.
        Category category = new Category();
        category.id = id;
        category.group_id = group;
        category.in_out = inOut;
        category.is_general = general;
        category.img = "ic_kat_other";
        category.name = name;
        category.deleted = deleted;
        return category;
    }

    private static String rowsOf(List<HashMap<String, String>> rows, String... keys) {
        StringBuilder out = new StringBuilder();
        for (HashMap<String, String> row : rows) {
            // Values are joined by "=" and each row ends with ";", so the keys name and sum_amount
            // give "Sewa=4500.0;".
            for (String key : keys) out.append(row.get(key)).append(key.equals(keys[keys.length - 1]) ? ";" : "=");
        }
        return out.toString();
    }

    @Test
    public void repoListsByGroupDirectionAndKeywordAndSumsADateRange() {
        CategoryRepo repo = new CategoryRepo(RuntimeEnvironment.getApplication());
        // Ids 1 and 2 are the general income and expense Umum, saved under group 5. Id 102 belongs
        // to group 6, and 103 is deleted.
        repo.save(category(1, 5, 1, 1, "Umum", 0));
        repo.save(category(2, 5, 0, 1, "Umum", 0));
        repo.save(category(100, 5, 0, 0, "Sewa", 0));
        repo.save(category(101, 5, 0, 0, "Sembako", 0));
        repo.save(category(102, 6, 0, 0, "Servis", 0));
        repo.save(category(103, 5, 0, 0, "Sepatu", 1));
        // Group 5 expenses with no keyword: the general Umum, then Sewa and Sembako, with the
        // deleted Sepatu left out.
        assertEquals("Umum;Sewa;Sembako;", rowsOf(repo.list(5, 0, null), "name"));
        // The keyword "se" keeps Sewa and Sembako and drops Umum.
        assertEquals("Sewa;Sembako;", rowsOf(repo.list(5, 0, "se"), "name"));
        // An empty keyword lists the same way null does.
        assertEquals("Umum;", rowsOf(repo.list(5, 1, ""), "name"));
        // Group 6 also gets the general Umum, even though its row was saved under group 5.
        assertEquals("Umum;Servis;", rowsOf(repo.list(6, 0, null), "name"));

        JournalRepo journals = new JournalRepo(RuntimeEnvironment.getApplication());
        // Journals a to g; the last argument is 1 only for d, and the sum leaves d out.
        journals.save(Driver.journal("a", 7, 100, "1000", "2024-01-31", 0));
        journals.save(Driver.journal("b", 7, 100, "2000", "2024-02-01", 0));
        journals.save(Driver.journal("c", 7, 100, "2500", "2024-02-29", 0));
        journals.save(Driver.journal("d", 7, 100, "500", "2024-02-10", 1));
        journals.save(Driver.journal("e", 7, 100, "4000", "2024-03-01", 0));
        journals.save(Driver.journal("f", 8, 100, "9999", "2024-02-05", 0));
        journals.save(Driver.journal("g", 7, 2, "300", "2024-02-15", 0));
        // Both ends of the range count: Sewa sums b's 2000 on 1 February and c's 2500 on 29
        // February to 4500. a (31 January) and e (1 March) fall outside the range, f is in book 8,
        // and d is deleted. Umum gets g's 300, and Sembako, which has no journals, shows 0 rather
        // than 0.0.
        assertEquals("Umum=300.0;Sewa=4500.0;Sembako=0;",
                rowsOf(repo.listCategorySum(5, 7, "2024-02-01", "2024-02-29", 0, null), "name", "sum_amount"));
        // The keyword "ew" keeps Sewa alone.
        assertEquals("Sewa=4500.0;", rowsOf(repo.listCategorySum(5, 7, "2024-02-01", "2024-02-29", 0, "ew"), "name", "sum_amount"));
    }

    @Test
    public void generalCategoryNamesTranslateToEnglish() {
        // Sewa is not a general name, so it comes back unchanged.
        String[] names = {"Umum", "Saldo", "Hutang", "Piutang", "Makanan", "Transportasi", "Elektronik", "Beban", "Sewa"};
        StringBuilder out = new StringBuilder();
        for (String name : names) out.append(Helper.translateGeneralCategory(name)).append(';');
        assertEquals("General;Balance;Loan;Receivables;Food;Transportation;Electronic;Load;Sewa;", out.toString());
    }
}
