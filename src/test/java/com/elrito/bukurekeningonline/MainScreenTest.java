/*
 * Robolectric tests that drive the signed-in main screen through a test Driver and an in-process
 * Backend whose Store is seeded directly with users, journals, loans, photos and tokens. Most
 * tests sign up a user with a unique email, reach screens by selecting bottom tabs, drawer items
 * or settings rows, and then either follow the started intent with Driver.follow or inspect it
 * with Driver.nextStarted. State is shared through the app's SharedPreferences file, which is read
 * to check what sign-in and the settings wrote. The main looper is also shared, and the helpers
 * idle it so that posted work and animations run before each assertion.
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.Backend;
import backend.Store;

/** The main screen's drawer and tabs, the settings and what they change, the profile, and an expired session. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Server state that the tests seed and check; every direct read or write of its store in this
     * file is wrapped in synchronized (backend.store).
     */
    private Backend backend;
    /**
     * The preferences file the tests read to check keys such as pref_account_id, pref_loaded,
     * pref_format, pref_sort, pref_username and pref_token after the app acts.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        backend = Driver.host();
        // Mode 0 is Context.MODE_PRIVATE; the name must match the file the app uses, or every
        // preference assertion would read an empty file.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pref_name", 0);
    }

    private static String email() {
        // nanoTime keeps each call's address distinct, so each test signs up a new user. The local
        // part before '@' is what the drawer and the name screen show as the default user name.
        return "m" + System.nanoTime() + "@mail.test";
    }

    private static String str(int id) {
        // Resolves a string resource through the application, so the expected texts follow the
        // app's own resources instead of hard-coded copies.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(View root, int id) {
        // Casts without a check, so the id must name a TextView (or a subclass) inside root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of one view in each row of a list, top to bottom (as scrolling through it shows them). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<String> rows(RecyclerView list, int id) {
        // Rows are not read from laid-out children, which exist only for visible positions.
        // Instead each position gets a fresh holder that is created and bound here, so every item
        // is covered whatever the screen height; for example, 3 items give 3 strings in adapter
        // order.
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            texts.add(text(row.itemView, id));
        }
        return texts;
    }

    private static Fragment shown(MainActivity main) {
        // The fragment now in the container, which is what the selected bottom tab shows.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void tab(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        // setSelectedItemId runs the same selection listener as a tap; idling afterwards lets
        // posted work such as the fragment transaction finish before the caller asserts.
        Driver.idle();
    }

    private static void drawerItem(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // performIdentifierAction runs the item's menu handler as a tap would; idling then lets
        // any started activity or dialog be recorded.
        Driver.idle();
    }

    private static SettingsActivity settings(MainActivity main) {
        // Opens settings from the drawer and casts whatever Driver.follow returns for the intent
        // that the item started.
        drawerItem(main, R.id.nav_manage);
        return (SettingsActivity) Driver.follow();
    }

    /** Taps the settings row with that label. */
    private static void choose(SettingsActivity settings, int label) {
        // Each adapter item is a map whose "name" entry holds the row's label, compared here with
        // the resolved string.
        ListView list = settings.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Map<?, ?>) list.getAdapter().getItem(i)).get("name").equals(str(label))) {
                // getChildAt takes an index among the visible children, so the first visible
                // position is subtracted from the adapter position; the position and the id are
                // both passed as i.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                Driver.idle();
                return;
            }
        }
        // No row carries that label, so the test fails and names it.
        throw new AssertionError("no setting " + str(label));
    }

    private static void later(long seconds) {
        // Advances the main looper's fake clock and runs everything posted with a delay up to
        // then; used to step past time windows such as the back-press window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets the drawer slide: the looper's clock runs on and the screen is drawn, as a frame would. */
    private static void slide(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // Math.max(1, …) keeps the bitmap at least 1×1, because Bitmap.createBitmap rejects zero
        // sizes before the decor view has been laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888));
        // Twenty steps of 50 ms give one simulated second; drawing the decor view on each step
        // moves the drawer's slide along, as real frames would.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.draw(canvas);
        }
    }

    /**
     * A user whose book the server holds three entries (income on days 1 and 2, an expense on
     * day 3 of this month) and two loans (Ani, then Budi) for, signed in again so the app loads them.
     */
    private MainActivity userWithEntries(String email) {
        Driver.newUser(email);
        // The book id stored at sign-up, or 0 if none was stored.
        int book = prefs.getInt("pref_account_id", 0);
        // Dates count from the first of the current month, so all entries fall in this month
        // whatever day the test runs, and the loans fall due one month later.
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        synchronized (backend.store) {
            // Worked totals for the report: income is 1500.5 + 2000 = 3500.5, and the balance is
            // 3500.5 − 250 = 3250.5.
            backend.store.newJournal(null, book, 1, 0, new BigDecimal("1500.5"), first.toString(), "gaji");
            backend.store.newJournal(null, book, 1, 0, new BigDecimal("2000"), first.plusDays(1).toString(), "bonus");
            backend.store.newJournal(null, book, 2, 0, new BigDecimal("250"), first.plusDays(2).toString(), "parkir");
            // Created in order, Ani then Budi, so the default newest-first order lists Budi first
            // and ascending order lists Ani first.
            for (String name : new String[]{"Ani", "Budi"}) {
                Store.Loan loan = backend.store.newLoan(book, 1, new BigDecimal("1000"));
                loan.name = name;
                loan.dueDate = first.plusMonths(1).toString();
            }
        }
        // Signing in again after the seeding makes the app load these rows on its first load.
        return signedIn(email, "rahasia");
    }

    private MainActivity signedIn(String email, String password) {
        MainActivity main = (MainActivity) Driver.signIn(email, password);
        // Blocks until the app sets pref_loaded, so the first load has ended before any list is
        // read.
        Driver.await("the first load", () -> prefs.getBoolean("pref_loaded", false));
        return main;
    }

    private static RecyclerView list(MainActivity main, int rows) {
        RecyclerView list = main.findViewById(R.id.recycler);
        // Waits for the adapter to exist and to hold exactly the expected count, because the rows
        // arrive asynchronously.
        Driver.await(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return list;
    }

    @Test
    public void drawerHeaderTabsItemsAndBack() throws Exception {
        String email = email();
        MainActivity main = Driver.newUser(email);
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(email, text(header, R.id.lbl_head_email));
        // The default user name is the email up to '@'.
        assertEquals(email.substring(0, email.indexOf('@')), text(header, R.id.lbl_head_name));
        assertEquals("Pribadi", text(header, R.id.lbl_group_name));
        assertEquals("Dompet", text(header, R.id.lbl_account_name));
        // getCreatedFromResId names the drawable resource the ImageView was given, which
        // identifies the account icon.
        assertEquals(R.drawable.ic_acc_wallet, shadowOf(((ImageView) header.findViewById(R.id.img_account)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_personal, shadowOf(((ImageView) header.findViewById(R.id.img_group)).getDrawable()).getCreatedFromResId());
        assertEquals(str(R.string.free), text(header, R.id.lbl_premium));

        // A stored photo and a paid subscription show after the next sign-in.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 7×5 JPEG; its width of 7 is what the wait below looks for.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        synchronized (backend.store) {
            // The photo is attached to a deleted journal in book 0, and the user's photoUrl points
            // at that journal's photo path under the dev API base.
            Store.Journal holder = backend.store.newJournal(null, 0, 1, 0, BigDecimal.ONE, "2020-01-01", null);
            holder.deleted = true;
            holder.photo = jpeg.toByteArray();
            backend.store.userByEmail(email).photoUrl = str(R.string.api_dev) + "/api/photo/journal/" + holder.id;
        }
        Driver.makePaid(backend, email);
        main = signedIn(email, "rahasia");
        View paidHeader = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        ImageView photo = paidHeader.findViewById(R.id.img_profile);
        // An intrinsic width of 7 tells the downloaded bitmap apart from any other drawable set on
        // the view.
        Driver.await("the photo", () -> photo.getDrawable() instanceof BitmapDrawable && photo.getDrawable().getIntrinsicWidth() == 7);
        assertEquals(str(R.string.premium), text(paidHeader, R.id.lbl_premium));

        // Bottom navigation.
        tab(main, R.id.nav_category);
        assertTrue(shown(main) instanceof CategoryManagementFragment);
        tab(main, R.id.nav_report);
        assertTrue(shown(main) instanceof ReportFragment);
        tab(main, R.id.nav_loan);
        assertTrue(shown(main) instanceof LoanFragment);
        tab(main, R.id.nav_transaction);
        assertTrue(shown(main) instanceof JournalFragment);

        // Header rows and drawer items, on a device without a mobile radio.
        Driver.wifiOnly();
        Driver.click(paidHeader.findViewById(R.id.layout_group));
        assertEquals(GroupChooseActivity.class.getName(), Driver.nextStarted().getComponent().getClassName());
        Driver.click(paidHeader.findViewById(R.id.layout_account));
        assertEquals(AccountChooseActivity.class.getName(), Driver.nextStarted().getComponent().getClassName());
        drawerItem(main, R.id.nav_web);
        // The web item first asks for confirmation; its positive button starts a view intent for
        // the API base URL.
        Driver.click(((AlertDialog) Driver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        Intent web = Driver.nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(str(R.string.api_dev), web.getDataString());
        drawerItem(main, R.id.nav_blog);
        assertEquals("https://cloud.example/blog", Driver.nextStarted().getDataString());
        drawerItem(main, R.id.nav_access);
        assertEquals(AccessActivity.class.getName(), Driver.nextStarted().getComponent().getClassName());
        drawerItem(main, R.id.nav_manage);
        assertEquals(SettingsActivity.class.getName(), Driver.nextStarted().getComponent().getClassName());
        drawerItem(main, R.id.nav_support);
        assertEquals("https://api.whatsapp.com/send?phone=" + str(R.string.customer_service_phone_no), Driver.nextStarted().getDataString());
        drawerItem(main, R.id.nav_sync);
        // The sync item only shows a hint dialog with a title and message, and starts nothing.
        assertEquals(str(R.string.swipe_down_to_sync), shadowOf((AlertDialog) Driver.dialog()).getMessage().toString());
        assertEquals(str(R.string.synchronization), shadowOf((AlertDialog) Driver.dialog()).getTitle().toString());
        Driver.dialog().dismiss();

        // Back: an open drawer closes; one back warns; a second one within two seconds leaves.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // openDrawer animates, and isDrawerOpen turns true only once the drawer has settled open,
        // which is why slide runs before each check.
        drawer.openDrawer(GravityCompat.START);
        slide(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        slide(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        // With the drawer closed, the first back only shows the warning toast.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("Tekan [Kembali] lagi untuk menutup Aplikasi", Driver.toast());
        // After 3 s, beyond the two-second window, a back only warns again. The next back, 1 s
        // after that one, falls within the window and finishes the activity.
        later(3);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        later(1);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void everySettingOpensItsScreen() {
        MainActivity main = Driver.newUser(email());
        SettingsActivity settings = settings(main);
        // Parallel arrays: the label at index i must open the screen at index i.
        int[] opens = {R.string.sort, R.string.change_password, R.string.change_user_name,
                R.string.change_account_name, R.string.migrate_group_account, R.string.about};
        Class<?>[] screens = {SortActivity.class, ChangePasswordActivity.class, ChangeNameActivity.class,
                AccountAddActivity.class, GroupChooseActivity.class, AboutActivity.class};
        for (int i = 0; i < opens.length; i++) {
            choose(settings, opens[i]);
            Intent next = Driver.nextStarted();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Each default is the opposite of the expected value, so a missing extra fails: the
            // account-name row opens the add screen with is_create false, and the migrate row
            // opens the group chooser with is_migrate true.
            if (screens[i] == AccountAddActivity.class) assertFalse(next.getBooleanExtra("is_create", true));
            if (screens[i] == GroupChooseActivity.class) assertTrue(next.getBooleanExtra("is_migrate", false));
        }
        choose(settings, R.string.give_stars);
        Intent stars = Driver.nextStarted();
        assertEquals(Intent.ACTION_VIEW, stars.getAction());
        // The rating link is built from the app's package name.
        assertEquals("http://play.google.com/store/apps/details?id=" + main.getPackageName(), stars.getDataString());
        // The personal group keeps its name.
        choose(settings, R.string.change_group_name);
        // A null result means the row started no activity and only showed the toast.
        assertNull(Driver.nextStarted());
        assertEquals(str(R.string.group_name_cant_be_changed), Driver.toast());
    }

    @Test
    public void numberFormatShowsInJournalAndReports() {
        MainActivity main = userWithEntries(email());
        // Newest first: day 3, then 2, then 1. The default format groups thousands and shows no
        // decimals, so 1500.5 is shown as 1,500.
        assertEquals(Arrays.asList("Rp 250", "Rp 2,000", "Rp 1,500"), rows(list(main, 3), R.id.journal_amount));

        SettingsActivity settings = settings(main);
        choose(settings, R.string.number_format);
        // The second entry in the format dialog stores the two-decimal pattern.
        shadowOf((AlertDialog) Driver.dialog()).clickOnItem(1);
        assertEquals("#,##0.00", prefs.getString("pref_format", null));
        settings.finish();
        // Back on the journal tab, which resumes.
        shown(main).onResume();
        Driver.idle();
        assertEquals(Arrays.asList("Rp 250.00", "Rp 2,000.00", "Rp 1,500.50"), rows(list(main, 3), R.id.journal_amount));

        tab(main, R.id.nav_report);
        View report = shown(main).getView();
        // 3500.5 − 250 = 3250.5 under the two-decimal format.
        assertEquals("Rp 3,250.50", text(report, R.id.lbl_balance));
        assertEquals("Rp 3,500.50", text(report, R.id.lbl_total_income));
        tab(main, R.id.nav_transaction);
        // The format still holds after switching tabs away and back.
        assertEquals(Arrays.asList("Rp 250.00", "Rp 2,000.00", "Rp 1,500.50"), rows(list(main, 3), R.id.journal_amount));
    }

    @Test
    public void sortOrderIsShownAndFollowedByJournalAndLoanLists() {
        MainActivity main = userWithEntries(email());
        // Newest first by date: parkir on day 3, bonus on day 2, gaji on day 1.
        assertEquals(Arrays.asList("parkir", "bonus", "gaji"), rows(list(main, 3), R.id.journal_remark));
        tab(main, R.id.nav_loan);
        assertEquals(Arrays.asList("Budi", "Ani"), rows(list(main, 2), R.id.lbl_name));

        SettingsActivity settings = settings(main);
        choose(settings, R.string.sort);
        SortActivity sort = (SortActivity) Driver.follow();
        // The screen shows the order the lists use before anything is chosen: newest first.
        assertTrue(((RadioButton) sort.findViewById(R.id.radio2)).isChecked());
        ((RadioButton) sort.findViewById(R.id.radio1)).setChecked(true);
        // The handler ignores its view argument here, so null stands in for a button.
        sort.btnSortClicked(null);
        assertTrue(sort.isFinishing());
        // Choosing radio1 saves "ASC", which both lists then follow.
        assertEquals("ASC", prefs.getString("pref_sort", null));
        settings.finish();

        tab(main, R.id.nav_loan);
        assertEquals(Arrays.asList("Ani", "Budi"), rows(list(main, 2), R.id.lbl_name));
        tab(main, R.id.nav_transaction);
        assertEquals(Arrays.asList("gaji", "bonus", "parkir"), rows(list(main, 3), R.id.journal_remark));
        // Reopening the screen shows the saved choice instead of the default.
        sort = Driver.start(SortActivity.class);
        assertTrue(((RadioButton) sort.findViewById(R.id.radio1)).isChecked());
    }

    @Test
    public void changePasswordRefusesMistakesThenTheNewOneSignsIn() {
        String email = email();
        MainActivity main = Driver.newUser(email);
        SettingsActivity settings = settings(main);
        choose(settings, R.string.change_password);
        ChangePasswordActivity screen = (ChangePasswordActivity) Driver.follow();

        Driver.type(screen, R.id.txt_old_password, "rahasia");
        Driver.type(screen, R.id.txt_new_password, "baru123");
        // Without the repeated password the screen refuses the input as incomplete.
        screen.saveClicked(null);
        assertEquals(str(R.string.input_not_fulfilled), Driver.toast());
        Driver.type(screen, R.id.txt_new_password_re, "baru124");
        // A repeat that differs from the new password is refused.
        screen.saveClicked(null);
        assertEquals(str(R.string.password_not_match), Driver.toast());
        Driver.type(screen, R.id.txt_old_password, "salah");
        Driver.type(screen, R.id.txt_new_password_re, "baru123");
        // With a wrong current password and a matching repeat, the server refuses and the screen
        // stays open.
        screen.saveClicked(null);
        Driver.await("the refusal", () -> "Kata sandi saat ini salah".equals(Driver.toast()));
        assertFalse(screen.isFinishing());

        Driver.type(screen, R.id.txt_old_password, "rahasia");
        screen.saveClicked(null);
        // The screen finishes only after the change succeeds, and the store then holds the new
        // password.
        Driver.await("the change", screen::isFinishing);
        synchronized (backend.store) {
            assertEquals("baru123", backend.store.userByEmail(email).password);
        }

        Activity login = Driver.start(LoginActivity.class);
        Driver.type(login, R.id.txt_email, email);
        Driver.type(login, R.id.txt_password, "rahasia");
        Driver.click(login, R.id.btn_login);
        // The old password is refused, and no activity is started.
        Driver.await("the refusal", () -> "Email atau kata sandi salah".equals(Driver.toast()));
        assertNull(Driver.nextStarted());
        assertTrue(signedIn(email, "baru123") instanceof MainActivity);
    }

    @Test
    public void changedUserNameIsStoredAndShownInTheDrawer() {
        String email = email();
        MainActivity main = Driver.newUser(email);
        choose(settings(main), R.string.change_user_name);
        ChangeNameActivity screen = (ChangeNameActivity) Driver.follow();
        EditText name = screen.findViewById(R.id.txt_name);
        // The field is prefilled with the current name, here the default taken from the email.
        assertEquals(email.substring(0, email.indexOf('@')), name.getText().toString());

        name.setText("");
        // An empty name is refused with the generic error toast.
        screen.saveClicked(null);
        assertEquals(str(R.string.error), Driver.toast());
        name.setText("Ani Wijaya");
        screen.saveClicked(null);
        Driver.await("the change", screen::isFinishing);
        // The new name is kept both in preferences and on the server.
        assertEquals("Ani Wijaya", prefs.getString("pref_username", null));
        synchronized (backend.store) {
            assertEquals("Ani Wijaya", backend.store.userByEmail(email).name);
        }
        // Resuming the main activity refreshes the drawer header, which then shows the new name.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals("Ani Wijaya", text(((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0), R.id.lbl_head_name));
    }

    @Test
    public void aboutShowsNameAndVersionAndItsLinksOpenWebActivity() {
        MainActivity main = Driver.newUser(email());
        choose(settings(main), R.string.about);
        AboutActivity about = (AboutActivity) Driver.follow();
        assertEquals("Buku Rekening Online V. 2.0725", text(about.getWindow().getDecorView(), R.id.lbl_version));

        // Index i of clicks, links and titles belong together: each link opens a WebActivity with
        // that title and that URL.
        Runnable[] clicks = {() -> about.referenceClicked(null), () -> about.privacyClicked(null), () -> about.termsClicked(null)};
        int[][] links = {{R.string.link_references, R.string.reference}, {R.string.link_privacy, R.string.privacy_policy},
                {R.string.link_tos, R.string.terms_condition}};
        for (int i = 0; i < clicks.length; i++) {
            clicks[i].run();
            WebActivity web = (WebActivity) Driver.follow();
            assertEquals(str(links[i][1]), web.getSupportActionBar().getTitle().toString());
            // getLastLoadedUrl is the address the WebView was told to load.
            assertEquals(str(links[i][0]), shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        }
        about.closeClicked(null);
        assertTrue(about.isFinishing());
    }

    @Test
    public void expiredSessionSignsOutAndSigningInRestoresTheApp() {
        String email = email();
        MainActivity main = userWithEntries(email);
        list(main, 3);
        synchronized (backend.store) {
            // Removing every token mapped to this user's id ends the session on the server, while
            // the app still holds its token.
            backend.store.tokens.values().removeIf(id -> id == backend.store.userByEmail(email).id);
        }
        // The loan tab's first sync is answered with the session-expired code.
        tab(main, R.id.nav_loan);
        // The sign-out finishes the main activity and shows the session-expired toast.
        Driver.await("the sign-out", main::isFinishing);
        assertEquals("Sesi Anda telah berakhir, silakan masuk kembali", Driver.toast());
        // The token, the journal sync key and the account id are all cleared.
        assertFalse(prefs.contains("pref_token"));
        assertFalse(prefs.contains("pref_sync_journal"));
        assertEquals(0, prefs.getInt("pref_account_id", 0));
        Activity login = Driver.follow();
        assertTrue(login instanceof LoginActivity);

        // Meanwhile another entry reaches the server; signing in again shows everything.
        synchronized (backend.store) {
            // The new entry goes into the first book of the user's personal group and is dated day
            // 4.
            backend.store.newJournal(null, backend.store.books(backend.store.personalGroup(backend.store.userByEmail(email)).id).get(0).id,
                    2, 0, new BigDecimal("75"), LocalDate.now().withDayOfMonth(4).toString(), "kopi");
        }
        Driver.type(login, R.id.txt_email, email);
        Driver.type(login, R.id.txt_password, "rahasia");
        Driver.click(login, R.id.btn_login);
        main = (MainActivity) Driver.follow();
        // All four rows appear, with kopi first because its date is the latest.
        assertEquals(Arrays.asList("kopi", "parkir", "bonus", "gaji"), rows(list(main, 4), R.id.journal_remark));
        // The header shows the wallet book again after sign-in.
        assertEquals("Dompet", text(((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0), R.id.lbl_account_name));
        tab(main, R.id.nav_loan);
        // The loans load again in the default newest-first order.
        assertEquals(Arrays.asList("Budi", "Ani"), rows(list(main, 2), R.id.lbl_name));
    }

    @Test
    public void helperRules() {
        // Short form: the day is not zero-padded and the month is a three-letter English
        // abbreviation.
        assertEquals("5 Mar 2024", Helper.transformDateToPrefix("2024-03-05"));
        assertEquals("31 Dec 2023", Helper.transformDateToPrefix("2023-12-31"));
        assertEquals("5 " + str(R.string.march) + " 2024", Helper.transformDateToFull(RuntimeEnvironment.getApplication(), "2024-03-05"));
        assertEquals("Jan", Helper.settleMonthName("01"));
        assertEquals("Oct", Helper.settleMonthName("10"));
        // A month outside 01–12 comes back unchanged.
        assertEquals("13", Helper.settleMonthName("13"));

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // 2024 is a leap year, so February 28 plus one day is February 29.
        assertEquals("2024-02-29", Helper.addDay("2024-02-28", 1, day));
        // Adding one day to the last day of a year carries into the next year.
        assertEquals("2025-01-01", Helper.addDay("2024-12-31", 1, day));
        // Minus 5 days from 2024-03-02 goes Mar 1, Feb 29, 28, 27, 26, crossing into a leap
        // February.
        assertEquals("2024-02-26", Helper.addDay("2024-03-02", -5, day));

        // Fixed digests for one input pin both hash functions.
        assertEquals("ac43724f16e9241d990427ab7c8f4228", Helper.md5("rahasia"));
        assertEquals("c6d19bddcfae6ca2b9dc0b90685ba2b590912955", Helper.unzypHash("rahasia"));

        // Ten digits are grouped 3-3-4, while a six-digit number is left as it is.
        assertEquals("123 456 7890", Helper.beautifyAccountNo("1234567890"));
        assertEquals("123456", Helper.beautifyAccountNo("123456"));

        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setHint("0");
        // An empty field yields its hint, and typed text takes its place.
        assertEquals("0", Helper.embedValue(field));
        field.setText("12");
        assertEquals("12", Helper.embedValue(field));

        // The domain alone does not decide: mail.example passes with the admin local part but not
        // with ani, and company.example counts only after the '@'.
        assertTrue(Helper.isOnCommand("staf@company.example"));
        assertTrue(Helper.isOnCommand("admin@mail.example"));
        assertFalse(Helper.isOnCommand("ani@mail.example"));
        assertFalse(Helper.isOnCommand("company.example@mail.test"));

        // A grid is as tall as its items.
        GridView grid = new GridView(RuntimeEnvironment.getApplication());
        grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        grid.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c")));
        View item = grid.getAdapter().getView(0, null, grid);
        // The item is measured unconstrained, so its measured height is the natural row height
        // that the expected total is built from.
        item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Helper.getGridViewSize(grid);
        // Three items must give exactly three row heights in the grid's layout params.
        assertEquals(3 * item.getMeasuredHeight(), grid.getLayoutParams().height);
    }

    @Test
    public void rotationKeepsTheShownTab() {
        Driver.newUser(email());
        // A separate controller is built so that recreate() can simulate a configuration change on
        // the same activity.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        for (int item : new int[]{R.id.nav_report, R.id.nav_loan, R.id.nav_category}) {
            tab(screen.get(), item);
            Class<?> type = shown(screen.get()).getClass();
            // recreate destroys and rebuilds the activity. Both the fragment type and the selected
            // tab must survive the rebuild.
            screen.recreate();
            Driver.idle();
            assertEquals(type, shown(screen.get()).getClass());
            assertEquals(item, ((BottomNavigationView) screen.get().findViewById(R.id.navigation)).getSelectedItemId());
        }
    }
}
