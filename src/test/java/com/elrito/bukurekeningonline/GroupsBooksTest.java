/*
 * Drives the app's group, member, book, transfer and calculator screens under Robolectric through
 * Driver, then checks each outcome three ways: the rows the screens lay out, the records in the
 * Backend's store, and the preferences the app writes. Each test first calls signUp, which creates
 * a user with a unique address and keeps it in email for group() and makePaid. Background loads
 * are awaited either by waiting for a list to get a new, fully laid-out adapter (awaitNewAdapter,
 * reloads) or by waiting for pref_loaded. The very tall screen qualifier lets every row exist as a
 * child view, which awaitNewAdapter and labels both count on.
 */
package com.elrito.bukurekeningonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import backend.Backend;
import backend.Store;

/** Groups and their members, books, moving money between books, and the calculator. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class GroupsBooksTest {
    /**
     * Shared with Driver; tests read backend.store directly and change it only inside synchronized
     * (backend.store), the same lock makePaid takes.
     */
    private Backend backend;
    /**
     * Opened by the literal name "pref_name" and read with literal keys such as pref_group_id,
     * pref_account_id and pref_loaded; the assertions depend on the app writing its current group,
     * book and load flag into this file.
     */
    private SharedPreferences prefs;
    /**
     * Set by signUp to the current user's address; group() and the makePaid calls read it, so
     * signUp must run before either is used. In masterAddsAMemberByEmailAndRemovesThem it holds
     * the master's address, not the member's.
     */
    private String email;

    @Before
    public void setUp() {
        // Runs before every test: the Backend is started once per JVM, while the content providers
        // are set up again for each fresh Robolectric application.
        backend = Driver.host();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pref_name", 0);
    }

    @Test
    public void groupListChoosesAGroupWithItsBookAndDeletesAnother() {
        // A paid user is needed because creating groups is refused to free users (see
        // groupIsCreatedBySubscribersOnlyAndRenamedFromTheAccessScreen).
        ActivityController<MainActivity> main = signUp("g", true);
        ActivityController<GroupChooseActivity> groups = fromHeader(main, R.id.layout_group);
        createGroup(groups, "Keluarga");
        createGroup(groups, "Kantor");
        ListView list = list(groups);
        String personal = groups.get().getString(R.string.default_group_name);
        // The personal group comes first, followed by the new groups in the order they were
        // created; each new group comes with its own default book, which is why the second label
        // list repeats the same book name.
        assertEquals(List.of(personal, "Keluarga", "Kantor"), labels(list, R.id.lbl_group_name));
        assertEquals(List.of("Dompet", "Pembukuan", "Pembukuan"), labels(list, R.id.lbl_account_name));
        // A group that has only its creator shows the users_ label followed by a count of 1.
        assertEquals(groups.get().getString(R.string.users_) + " 1", text(row(list, 1), R.id.lbl_sub_name));
        // get(0) assumes the new group holds exactly one book, the default one created with it.
        Store.Account familyBook = backend.store.books(group("Keluarga").id).get(0);
        synchronized (backend.store) {
            // The entry is written straight into the store rather than through the app, so it can
            // only appear in the journal if choosing the group really switches the app to that
            // group's book and fetches it.
            backend.store.newJournal(null, familyBook.id, 1, 0, new BigDecimal("75000"), LocalDate.now().toString(), "Arisan");
        }

        // Row 1 is "Keluarga"; choosing it closes the chooser and writes both the group id and its
        // book id into the preferences.
        tap(list, 1);
        assertTrue(groups.get().isFinishing());
        assertEquals(group("Keluarga").id, prefs.getInt("pref_group_id", 0));
        assertEquals(familyBook.id, prefs.getInt("pref_account_id", 0));
        backToJournal(main);
        // The 75000 entry is shown in the rupiah book's format, with a symbol and grouped
        // thousands: "Rp 75,000".
        assertEquals(List.of("Rp 75,000"), journalAmounts(main));
        assertEquals("Keluarga", text(header(main), R.id.lbl_group_name));

        // Neither the current group nor the personal entry can be deleted; another group can.
        ListView again = list(fromHeader(main, R.id.layout_group));
        // One visibility per row: personal (GONE), Keluarga, now current (GONE), Kantor (VISIBLE).
        assertEquals(List.of(View.GONE, View.GONE, View.VISIBLE), deleteIcons(again));
        Driver.click(row(again, 2).findViewById(R.id.img_delete));
        // The delete icon asks for confirmation; pressing the positive button reloads the list,
        // and reloads waits for an adapter other than the one shown before the press.
        reloads(again, GroupsBooksTest::confirm);
        assertEquals(List.of(personal, "Keluarga"), labels(again, R.id.lbl_group_name));
        // The store keeps the group and only sets its deleted flag, so group() still finds it by
        // name.
        assertTrue(group("Kantor").deleted);
    }

    @Test
    public void migrateMovesTheCurrentBookIntoAGroupWithTheGroupsCategories() {
        ActivityController<MainActivity> main = signUp("m", true);
        ActivityController<GroupChooseActivity> groups = fromHeader(main, R.id.layout_group);
        createGroup(groups, "Usaha");
        // The chooser is closed without choosing anything, so the personal group and its book stay
        // current and that book is the one the migration moves.
        groups.get().finish();
        Store.Group shop = group("Usaha");
        synchronized (backend.store) {
            // Adds a category to the target group that only exists on the server side, with the
            // same type value 1 that the CategoryRepo lookup below asks for.
            backend.store.newCategory(shop.id, 1, "ic_kat_salary", "Modal", null);
        }
        // The book id is captured before migrating so the test can check that the same book, not a
        // copy, ends up in the new group.
        int book = prefs.getInt("pref_account_id", 0);

        shadowOf(openAccess(main).get()).clickMenuItem(R.id.action_migrate);
        ActivityController<GroupChooseActivity> target = Driver.next();
        // A null previous adapter makes awaitNewAdapter accept the first adapter the chooser sets.
        awaitNewAdapter(list(target), null);
        // In migrate mode the chooser hides its create button.
        assertEquals(View.GONE, target.get().findViewById(R.id.btn_create).getVisibility());
        tap(list(target), 1);
        // Choosing row 1 ("Usaha") asks for confirmation before the book is moved.
        confirm();
        finished(target);
        assertEquals(target.get().getString(R.string.migration_succeed_now_group_selected), Driver.toast());
        // The book's record in the store now points at the new group, and the preferences switch
        // to that group while keeping the same book id.
        assertEquals(shop.id, backend.store.account(book).groupId);
        assertEquals(shop.id, prefs.getInt("pref_group_id", 0));
        assertEquals(book, prefs.getInt("pref_account_id", 0));

        backToJournal(main);
        // The Rp 5,000 opening entry from signUp travels with the book.
        assertEquals(List.of("Rp 5,000"), journalAmounts(main));
        List<String> incomes = new ArrayList<>();
        // Reads the app's own category list for the new group, which only holds "Modal" if the
        // migration brought down the group's categories.
        for (HashMap<String, String> category : new CategoryRepo(main.get()).list(shop.id, 1, "")) incomes.add(category.get("name"));
        assertTrue(incomes.toString(), incomes.contains("Modal"));

        // The personal entry now has no book: choosing it is refused.
        groups = fromHeader(main, R.id.layout_group);
        // After its only book left, the personal row reports book id "0".
        assertEquals("0", text(row(list(groups), 0), R.id.lbl_account_id));
        tap(list(groups), 0);
        // Choosing a group with no book is refused with a toast, the chooser stays open and the
        // current group is unchanged.
        assertEquals("Grup ini tidak mempunyai Pembukuan!", Driver.toast());
        assertFalse(groups.get().isFinishing());
        assertEquals(shop.id, prefs.getInt("pref_group_id", 0));
    }

    @Test
    public void groupIsCreatedBySubscribersOnlyAndRenamedFromTheAccessScreen() {
        ActivityController<MainActivity> main = signUp("c", false);
        ActivityController<GroupChooseActivity> groups = fromHeader(main, R.id.layout_group);
        // Before paying, the create button only offers the subscription.
        refusedAsFree(groups);
        Driver.makePaid(backend, email);
        // The list is refreshed after the subscription is granted in the store, and the test waits
        // for the refresh's new adapter before tapping create again.
        reloads(list(groups), () -> groups.get().refreshClicked(null));
        Driver.click(groups.get(), R.id.btn_create);
        ActivityController<GroupAddActivity> add = Driver.next();
        add.get().saveClicked(null);
        // An empty name is refused with a toast and the form stays open.
        assertEquals("Error! Input Nama harus diisi!", Driver.toast());
        assertFalse(add.get().isFinishing());
        Driver.type(add.get(), R.id.txt_name, "Arisan");
        Driver.type(add.get(), R.id.txt_remark, "Bulanan – RT 5");
        add.get().saveClicked(null);
        finished(add);
        assertEquals("Bulanan – RT 5", group("Arisan").remark);
        // Resuming the chooser reloads it; row 1 is then "Arisan", right after the personal entry,
        // and choosing it makes it the current group.
        reloads(list(groups), () -> back(groups));
        tap(list(groups), 1);
        back(main);

        ActivityController<AccessActivity> access = openAccess(main);
        assertEquals("Arisan", text(access, R.id.lbl_group_name));
        Driver.click(access.get(), R.id.img_group_edit);
        ActivityController<GroupAddActivity> edit = Driver.next();
        assertEquals("Arisan", text(edit, R.id.txt_name));
        Driver.type(edit.get(), R.id.txt_name, "Arisan – RT 5");
        // Clearing the remark stores null rather than an empty string and removes the
        // pref_group_remark key altogether (checked at 377 and 379).
        Driver.type(edit.get(), R.id.txt_remark, "");
        edit.get().saveClicked(null);
        finished(edit);
        assertNull(group("Arisan – RT 5").remark);
        // The new name reaches three places: the preferences right away, then the access screen
        // and the drawer header once each is resumed.
        assertEquals("Arisan – RT 5", pref("pref_group_name"));
        assertFalse(prefs.contains("pref_group_remark"));
        back(access);
        assertEquals("Arisan – RT 5", text(access, R.id.lbl_group_name));
        back(main);
        assertEquals("Arisan – RT 5", text(header(main), R.id.lbl_group_name));
    }

    @Test
    public void masterAddsAMemberByEmailAndRemovesThem() {
        // The member signs in first so their user exists on the server before the master adds
        // them; the preferences are then cleared so the master's sign-up starts from empty local
        // state.
        String member = "b" + System.nanoTime() + "@mail.test";
        Driver.signIn(member, "rahasia");
        prefs.edit().clear().commit();
        ActivityController<MainActivity> main = signUp("a", true);
        ActivityController<GroupChooseActivity> groups = fromHeader(main, R.id.layout_group);
        createGroup(groups, "Tim");
        tap(list(groups), 1);
        back(main);

        ActivityController<AccessActivity> access = openAccess(main);
        ListView members = list(access);
        // At first the group's member list holds only the master.
        awaitNewAdapter(members, null);
        assertEquals(List.of(email), labels(members, R.id.lbl_email));
        Driver.click(access.get(), R.id.fab_add_user);
        confirm();
        // Confirming the add dialog with an empty field is refused with a toast.
        assertEquals("Anda harus memasukkan E-Mail", Driver.toast());
        Driver.click(access.get(), R.id.fab_add_user);
        ((EditText) shadowOf((AlertDialog) Driver.dialog()).getView()).setText(member);
        confirm();
        String added = access.get().getString(R.string.add_user_success);
        // Success is reported by a dialog titled add_user_success; confirming that dialog reloads
        // the member list.
        Driver.await("the addition", () -> added.equals(String.valueOf(shadowOf(Driver.dialog()).getTitle())));
        reloads(members, GroupsBooksTest::confirm);
        assertEquals(List.of(email, member), labels(members, R.id.lbl_email));
        // Roles line up with the email rows: the creator as master, the added user as member.
        assertEquals(List.of("Master", "Anggota"), labels(members, R.id.lbl_role));

        // The member's own group list now holds the group.
        Driver.signIn(member, "rahasia");
        ListView theirs = chooseGroups();
        // Row 1 of the member's own group list is the shared group, shown with the member role.
        assertEquals(List.of("Tim", "Anggota"), List.of(text(row(theirs, 1), R.id.lbl_group_name), text(row(theirs, 1), R.id.lbl_role_name)));

        // Back as the master, in the group, the member is removed.
        Driver.signIn(email, "rahasia");
        // The master picks the group again (row 1) so the access screen opens on it.
        tap(chooseGroups(), 1);
        // Started directly rather than from the drawer, because this master session has no main
        // screen.
        AccessActivity again = Driver.start(AccessActivity.class);
        members = again.findViewById(R.id.list_view);
        awaitNewAdapter(members, null);
        tap(members, 1);
        // Tapping the member row offers a list of actions; item 0 leads to a confirmation, and
        // pressing its positive button reloads the list.
        shadowOf((AlertDialog) Driver.dialog()).clickOnItem(0);
        reloads(members, GroupsBooksTest::confirm);
        assertEquals(again.getString(R.string.delete_success), Driver.toast());
        assertEquals(List.of(email), labels(members, R.id.lbl_email));
        Driver.signIn(member, "rahasia");
        // Once removed, the member's group list is back to a single row, their personal group.
        assertEquals(1, chooseGroups().getCount());
    }

    @Test
    public void bookListSwitchesCreatesAndDeletesBooks() {
        ActivityController<MainActivity> main = signUp("k", false);
        ActivityController<AccountChooseActivity> books = fromHeader(main, R.id.layout_account);
        ListView list = list(books);
        assertEquals(List.of("Dompet"), labels(list, R.id.lbl_name));
        // A free user sees only the first book and cannot create more.
        refusedAsFree(books);
        Driver.makePaid(backend, email);
        // Resuming the book list after paying reloads it before the books are added.
        reloads(list, () -> back(books));
        // Currency item 1 and icon 1 come out as USD and ic_acc_bank (asserted at 446); the keys
        // 2, 5, 0 give an opening amount of 250. "Kas" uses item 0, icon 2 and 700.
        addBook(books, "Tabungan", 1, 1, "2", "5", "0");
        addBook(books, "Kas", 0, 2, "7", "0", "0");
        assertEquals(List.of("Dompet", "Tabungan", "Kas"), labels(list, R.id.lbl_name));
        View savings = row(list, 1);
        assertEquals(List.of("USD", "$", "Master", "ic_acc_bank"), List.of(text(savings, R.id.lbl_currency),
                text(savings, R.id.lbl_currency_symbol), text(savings, R.id.lbl_role), text(savings, R.id.lbl_icon)));
        // Only the current book (Dompet, row 0) hides its delete icon.
        assertEquals(List.of(View.GONE, View.VISIBLE, View.VISIBLE), deleteIcons(list));

        Driver.click(row(list, 2).findViewById(R.id.img_delete));
        reloads(list, GroupsBooksTest::confirm);
        assertEquals(List.of("Dompet", "Tabungan"), labels(list, R.id.lbl_name));
        // The personal group is found by its stored name; the deleted book must be missing from
        // the group's book list.
        assertTrue(backend.store.books(group("Pribadi").id).stream().noneMatch(book -> book.name.equals("Kas")));

        // Choosing a book saves its name, icon, currency symbol and currency code to the
        // preferences.
        tap(list, 1);
        assertTrue(books.get().isFinishing());
        assertEquals(List.of("Tabungan", "ic_acc_bank", "$", "USD"), List.of(pref("pref_account_name"),
                pref("pref_account_icon"), pref("pref_currency"), pref("pref_currency_code")));
        backToJournal(main);
        // The USD book's opening 250 is shown with the dollar symbol.
        assertEquals(List.of("$ 250"), journalAmounts(main));
        assertEquals("Tabungan", text(header(main), R.id.lbl_account_name));

        // Choosing the personal group again brings back its first book, in its own currency.
        tap(list(fromHeader(main, R.id.layout_group)), 0);
        backToJournal(main);
        assertEquals("IDR", pref("pref_currency_code"));
        assertEquals(List.of("Rp 5,000"), journalAmounts(main));
    }

    @Test
    public void groupScreensOnAWifiOnlyDeviceSurviveAPauseAndARefusedReload() {
        signUp("w", false);
        Store.User user = backend.store.userByEmail(email);
        final Store.Group shared;
        synchronized (backend.store) {
            // The shared group, the membership (role value 1) and its one book are created
            // straight in the store, and pref_group_id is set so the screens open on this group
            // without the chooser.
            shared = backend.store.newGroup("Bersama", null, false);
            backend.store.newMember(shared.id, user.id, 1);
            backend.store.newAccount(shared.id, user.id, "Kas", "IDR", "ic_acc_cash");
        }
        prefs.edit().putInt("pref_group_id", shared.id).commit();
        // From this point the device reports no mobile network at all and a connected Wi-Fi.
        Driver.wifiOnly();

        // Left while the member list still loads (the stand-in held) and back: no loading dialog stays behind.
        ActivityController<AccessActivity> access;
        synchronized (backend.store) {
            access = Robolectric.buildActivity(AccessActivity.class).setup().pause();
        }
        access.resume();
        awaitNewAdapter(list(access), null);
        // Every dialog shown so far, including any loading dialog, must have closed.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown.isShowing());

        ActivityController<?> books = Driver.launch(screen(AccountChooseActivity.class).putExtra("is_mutate", false));
        ListView list = list(books);
        awaitNewAdapter(list, null);
        assertEquals(List.of("Kas"), labels(list, R.id.lbl_name));
        // Removed from the group meanwhile: the reload is refused and the rows shown stay whole.
        synchronized (backend.store) {
            // Removing the membership directly in the store means the next reload of this group is
            // refused.
            backend.store.members.remove(backend.store.member(shared.id, user.id));
        }
        // Resuming the book list starts that reload; the test waits for the refusal toast.
        back(books);
        Driver.await("the refusal", () -> "Anda bukan anggota grup ini".equals(Driver.toast()));
        // A fresh view built for row 0 must still carry the book's name, so the rows already
        // loaded are left intact after the refused reload.
        assertEquals("Kas", text(list.getAdapter().getView(0, null, list), R.id.lbl_name));
    }

    @Test
    public void bookEditFromTheAccessScreenShowsAtOnceAndKeepsItsIcon() {
        ActivityController<MainActivity> main = signUp("e", false);
        ActivityController<AccessActivity> access = openAccess(main);
        ((TabHost) access.get().findViewById(R.id.tab_host)).setCurrentTab(1);
        assertEquals("Dompet", text(access, R.id.lbl_account_name));
        Driver.click(access.get(), R.id.img_account_edit);
        ActivityController<AccountAddActivity> edit = Driver.next();
        // When editing an existing book the opening amount section is hidden.
        assertEquals(View.GONE, edit.get().findViewById(R.id.layout_amount).getVisibility());
        // The currency field reads code, name and symbol joined by " - ".
        assertEquals("IDR - Rupiah - Rp", text(edit, R.id.currency));
        Driver.type(edit.get(), R.id.txt_name, "");
        edit.get().saveClicked(null);
        assertEquals(edit.get().getString(R.string.error_name_required), Driver.toast());

        Driver.type(edit.get(), R.id.txt_name, "Dompet Harian");
        // Icon position 2 and currency item 1 give ic_acc_cash and USD, as asserted at 527.
        pickIcon(edit, 2);
        edit.get().currencyClicked(null);
        shadowOf((AlertDialog) Driver.dialog()).clickOnItem(1);
        Driver.type(edit.get(), R.id.txt_remark, "Uang saku");
        edit.get().saveClicked(null);
        finished(edit);
        Store.Account book = backend.store.account(prefs.getInt("pref_account_id", 0));
        assertEquals(List.of("Dompet Harian", "USD", "ic_acc_cash", "Uang saku"), List.of(book.name, book.currency, book.icon, book.remark));
        assertEquals(List.of("ic_acc_cash", "$"), List.of(pref("pref_account_icon"), pref("pref_currency")));
        back(access);
        assertEquals("Dompet Harian", text(access, R.id.lbl_account_name));
        assertEquals("Uang saku", text(access, R.id.lbl_account_remark));
        back(main);
        assertEquals("Dompet Harian", text(header(main), R.id.lbl_account_name));
        ImageView icon = header(main).findViewById(R.id.img_account);
        // The drawer header image must be built from the chosen icon resource.
        assertEquals(R.drawable.ic_acc_cash, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A second edit that changes only the remark keeps the icon.
        Driver.click(access.get(), R.id.img_account_edit);
        ActivityController<AccountAddActivity> again = Driver.next();
        Driver.type(again.get(), R.id.txt_remark, "Jajan");
        again.get().saveClicked(null);
        finished(again);
        // book is the record read at 526, so these checks rely on the store updating that record
        // in place.
        assertEquals(List.of("Jajan", "ic_acc_cash", "ic_acc_cash"), List.of(book.remark, book.icon, pref("pref_account_icon")));
    }

    @Test
    public void mutateMovesMoneyBetweenBooksOnTheChosenDate() {
        ActivityController<MainActivity> main = signUp("t", true);
        ActivityController<AccountChooseActivity> books = fromHeader(main, R.id.layout_account);
        // With no amount keys given, addBook skips the calculator and the book opens with nothing.
        addBook(books, "Kas", 0, 0);
        // The book list is closed without choosing anything, so Dompet stays current and becomes
        // the transfer source (checked at 556).
        books.get().finish();
        int wallet = prefs.getInt("pref_account_id", 0);

        Driver.click(main.get(), R.id.fabMiniMutate);
        ActivityController<MutateActivity> mutate = Driver.next();
        assertEquals("Dompet", text(mutate, R.id.lbl_account_from));
        mutate.get().saveClicked(null);
        assertEquals(mutate.get().getString(R.string.please_insert_amount_value), Driver.toast());
        mutate.get().calculateClicked(null);
        // The keys 1, 5, 0, 0 give 1500, which the form shows as "Rp 1,500".
        press(Driver.next().get(), "1", "5", "0", "0", "OK");
        assertEquals("Rp 1,500", text(mutate, R.id.txt_amount));
        mutate.get().saveClicked(null);
        // With an amount but no destination, saving is still refused.
        assertEquals(mutate.get().getString(R.string.please_insert_account_destination), Driver.toast());

        mutate.get().layout_account_clicked(null);
        ActivityController<AccountChooseActivity> destination = Driver.next();
        awaitNewAdapter(list(destination), null);
        // Row 1 of the destination list is "Kas"; choosing it closes the list and fills in the
        // destination label.
        tap(list(destination), 1);
        assertTrue(destination.get().isFinishing());
        assertEquals("Kas", text(mutate, R.id.lbl_account_to));
        // Picks the 1st of the current month, or the 2nd when today is the 1st, so the date always
        // differs from today but stays in the same month: on the 15th it is the 1st ("01"), on the
        // 1st it is the 2nd ("02").
        LocalDate day = LocalDate.now().withDayOfMonth(LocalDate.now().getDayOfMonth() == 1 ? 2 : 1);
        String dd = String.format("%02d", day.getDayOfMonth());
        mutate.get().layout_date_clicked(null);
        Driver.idle();
        DatePickerDialog picker = (DatePickerDialog) Driver.dialog();
        // DatePickerDialog counts months from zero, hence the minus one.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        Driver.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Helper.transformDateToFull(mutate.get(), day.toString()), text(mutate, R.id.lbl_date));
        Driver.type(mutate.get(), R.id.txt_remark, "Setor kas");
        mutate.get().saveClicked(null);
        finished(mutate);
        for (Store.Journal journal : backend.store.journals) {
            if ("Setor kas".equals(journal.remark)) {
                // The transfer creates one entry per book, both on the chosen day: the entry on
                // the source book (wallet) gets category 2 and the one on the other book gets
                // category 1.
                assertEquals(List.of(journal.accountId == wallet ? 2 : 1, day.toString()), List.of(journal.categoryId, journal.date));
            }
        }
        back(main);
        // The journal must show two rows, the opening entry and the transfer.
        Driver.await("the sync", () -> journalAmounts(main).size() == 2);
        // The row shows the amount and the two-digit day formatted above.
        assertEquals(List.of("Rp 1,500", dd), entry(main, "Setor kas"));

        // A new visit starts without a destination: nothing is sent.
        Driver.click(main.get(), R.id.fabMiniMutate);
        ActivityController<MutateActivity> second = Driver.next();
        assertEquals("", text(second, R.id.lbl_account_to));
        second.get().calculateClicked(null);
        press(Driver.next().get(), "2", "0", "0", "OK");
        // Toasts are reset so the assertion below can only match a toast raised by this save.
        ShadowToast.reset();
        second.get().saveClicked(null);
        assertEquals(second.get().getString(R.string.please_insert_account_destination), Driver.toast());
        // The refusal happens before any dialog, for example a progress dialog, is left showing.
        assertFalse(Driver.dialog().isShowing());
        second.get().finish();

        // Switching to Kas (row 1) shows the same transfer on the destination book.
        tap(list(fromHeader(main, R.id.layout_account)), 1);
        backToJournal(main);
        assertEquals("Kas", pref("pref_account_name"));
        assertEquals(List.of("Rp 1,500", dd), entry(main, "Setor kas"));
    }

    @Test
    public void calculatorHandsItsResultToTheScreenThatOpenedIt() {
        signUp("h", false);
        // Finds the id of the opening entry of the current book, so JournalAddActivity opens in
        // edit mode on an existing entry.
        String opening = backend.store.journals.stream()
                .filter(entry -> entry.accountId == prefs.getInt("pref_account_id", 0)).findFirst().get().id;
        Intent[] screens = {
                screen(JournalAddActivity.class).putExtra("id", opening).putExtra("in_out", 1),
                screen(LoanAddActivity.class).putExtra("id", 0).putExtra("type", 1),
                screen(LoanClaimActivity.class).putExtra("id", 1).putExtra("type", 1).putExtra("amount", "100000"),
                screen(AccountAddActivity.class).putExtra("is_create", true).putExtra("is_starter", false),
                screen(MutateActivity.class)};
        // One expected text per screen: every screen shows the result with the rupiah prefix
        // except the book form, which shows the bare number.
        String[] shown = {"Rp 21", "Rp 21", "Rp 21", "21", "Rp 21"};
        for (int i = 0; i < screens.length; i++) {
            ActivityController<?> opener = Driver.launch(screens[i]);
            Driver.click(opener.get().findViewById(R.id.txt_amount));
            ActivityController<?> calculator = Driver.next();
            // An operator before any digit is ignored.
            press(calculator.get(), "+", "1", "2", "+", "3", "×", "4", "-", "6", "÷", "2");
            // Multiplication and division bind tighter than + and -: 12+3×4-6÷2 = 12+12-3 = 21.
            assertEquals(List.of("12+3×4-6÷2", "21"), List.of(text(calculator, R.id.operator), text(calculator, R.id.result)));
            press(calculator.get(), "OK");
            assertTrue(calculator.get().isFinishing());
            assertEquals(shown[i], text(opener, R.id.txt_amount));
        }

        ActivityController<?> calculator = Driver.launch(screen(CalculatorActivity.class).putExtra("slug", "mutate"));
        String back = calculator.get().getString(R.string.calculator_back);
        // The second point and the second × are both ignored, so the keys build 7000.50×2, whose
        // result is 14001, shown with grouping as "14,001".
        press(calculator.get(), "7", "000", ".", "5", ".", "0", "×", "×", "2");
        assertEquals(List.of("7000.50×2", "14,001"), List.of(text(calculator, R.id.operator), text(calculator, R.id.result)));
        // Each back press removes one character from the end: "2", then "×", then the trailing
        // "0", leaving "7000.5".
        press(calculator.get(), back, back, back);
        assertEquals("7000.5", text(calculator, R.id.operator));
        press(calculator.get(), calculator.get().getString(R.string.calculator_clear));
        // Clear empties the expression and resets the result to "0".
        assertEquals(List.of("", "0"), List.of(text(calculator, R.id.operator), text(calculator, R.id.result)));
        // Deleting the digit after a lone point leaves zero.
        press(calculator.get(), ".", "5", back);
        assertEquals(List.of("0", "0"), List.of(text(calculator, R.id.operator), text(calculator, R.id.result)));
    }

    @Test
    public void operatorRulesAndCurrencyLookups() {
        // All five signs count as operators; digits and the decimal point do not.
        for (String operator : new String[] {"÷", "×", "+", "-", "%"}) assertTrue(Helper.isOperand(operator));
        assertFalse(Helper.isOperand("5") || Helper.isOperand("."));
        assertTrue(Helper.containsOperand("12+3"));
        // containsOperand needs an operator with a number after it, so both a trailing operator
        // and a plain number fail, while containOperand accepts "12+".
        assertFalse(Helper.containsOperand("12+") || Helper.containsOperand("123"));
        assertTrue(Helper.containOperand("12+"));
        // The display signs ÷ and × become / and *, and the other operators are kept as they are.
        assertEquals("6/2*3-1+4", Helper.generateOperand("6÷2×3-1+4"));
        assertTrue(Helper.isNumber("042"));
        // isNumber accepts digits only, so a value with a decimal point fails.
        assertFalse(Helper.isNumber("4.2") || Helper.isNumber("×"));

        Context context = RuntimeEnvironment.getApplication();
        List<String> symbols = new ArrayList<>(), names = new ArrayList<>();
        for (String code : new String[] {"IDR", "USD", "SGD", "XYZ"}) {
            symbols.add(Helper.getCurrencySymbol(context, code));
            names.add(Helper.getCurrencyName(context, code));
        }
        // An unknown code comes back unchanged, both as its symbol and as its name.
        assertEquals(List.of("Rp", "$", "S$", "XYZ"), symbols);
        assertEquals(List.of("Rupiah", "US Dollar", "Singapore Dollar", "XYZ"), names);
    }

    // ---- helpers

    /** Signs a new user up with a first book "Dompet" opened with Rp 5,000; returns the main screen. */
    private ActivityController<MainActivity> signUp(String prefix, boolean paid) {
        // nanoTime makes every address unique, so each test works with a new user even though the
        // Backend outlives a single test.
        email = prefix + System.nanoTime() + "@mail.test";
        AccountAddActivity book = (AccountAddActivity) Driver.signIn(email, "rahasia");
        Driver.type(book, R.id.txt_name, "Dompet");
        Driver.click(book, R.id.txt_amount);
        // The calculator keys 5 and 000 give the opening amount of 5000 (shown later as "Rp
        // 5,000").
        press(Driver.follow(), "5", "000", "OK");
        book.saveClicked(null);
        ActivityController<MainActivity> main = Driver.next();
        // The first load has finished once pref_loaded is true.
        Driver.await("the first load", () -> prefs.getBoolean("pref_loaded", false));
        // The subscription is granted only after the first book exists, so the user signs up as a
        // free user either way.
        if (paid) Driver.makePaid(backend, email);
        return main;
    }

    private static Intent screen(Class<? extends Activity> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    private static void back(ActivityController<?> screen) {
        // Pausing and then resuming plays out a return from another screen; the tests rely on this
        // resume to make screens refresh from the preferences or reload their lists.
        screen.pause().resume();
        Driver.idle();
    }

    /** Back on the main screen, whose journal loads the book chosen meanwhile. */
    private void backToJournal(ActivityController<MainActivity> main) {
        back(main);
        Driver.await("the journal's load", () -> prefs.getBoolean("pref_loaded", false));
    }

    private static void finished(ActivityController<?> screen) {
        Driver.await("the screen's end", () -> screen.get().isFinishing());
    }

    private static View header(ActivityController<MainActivity> main) {
        // The drawer's first header view holds the current group and book labels and the layouts
        // that open the choosers.
        return ((NavigationView) main.get().findViewById(R.id.nav_view)).getHeaderView(0);
    }

    /** Opens the group list (layout_group) or the book list (layout_account) from the drawer's header. */
    private static <T extends Activity> ActivityController<T> fromHeader(ActivityController<MainActivity> main, int id) {
        Driver.click(header(main).findViewById(id));
        // The chooser this click starts is launched through Driver.next, and the method returns
        // only after its list has been laid out.
        ActivityController<T> screen = Driver.next();
        awaitNewAdapter(list(screen), null);
        return screen;
    }

    /** The group list of whoever is signed in now. */
    private static ListView chooseGroups() {
        // Started directly with is_migrate false, so it lists groups for choosing, not as
        // migration targets.
        ListView list = Driver.start(GroupChooseActivity.class, screen(GroupChooseActivity.class)
                .putExtra("is_migrate", false)).findViewById(R.id.list_view);
        awaitNewAdapter(list, null);
        return list;
    }

    private static ActivityController<AccessActivity> openAccess(ActivityController<MainActivity> main) {
        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_access, 0);
        return Driver.next();
    }

    /** A free user's tap on create offers the subscription and opens nothing. */
    private static void refusedAsFree(ActivityController<?> screen) {
        Driver.click(screen.get(), R.id.btn_create);
        // The subscription dialog appears and nothing is started, since nextStarted returns null.
        assertEquals(screen.get().getString(R.string.subscription_expired), shadowOf(Driver.dialog()).getTitle());
        assertNull(Driver.nextStarted());
        // The dialog is dismissed so it is not left showing over later steps.
        Driver.dialog().dismiss();
    }

    /** Creates a group from the group list and waits for the list to show it. */
    private static void createGroup(ActivityController<GroupChooseActivity> groups, String name) {
        Driver.click(groups.get(), R.id.btn_create);
        ActivityController<GroupAddActivity> add = Driver.next();
        Driver.type(add.get(), R.id.txt_name, name);
        add.get().saveClicked(null);
        finished(add);
        // The group only appears after the chooser is resumed and its list reloaded.
        reloads(list(groups), () -> back(groups));
    }

    /** Creates a book from the book list: currency and icon by position, amount by calculator keys. */
    private static void addBook(ActivityController<AccountChooseActivity> books, String name, int currency, int icon, String... amount) {
        // The currency and the icon are chosen by their position in the currency dialog and the
        // icon grid; an empty amount leaves the calculator unopened.
        Driver.click(books.get(), R.id.btn_create);
        ActivityController<AccountAddActivity> add = Driver.next();
        Driver.type(add.get(), R.id.txt_name, name);
        add.get().currencyClicked(null);
        shadowOf((AlertDialog) Driver.dialog()).clickOnItem(currency);
        pickIcon(add, icon);
        if (amount.length > 0) {
            Driver.click(add.get(), R.id.txt_amount);
            Activity calculator = Driver.next().get();
            press(calculator, amount);
            press(calculator, "OK");
        }
        add.get().saveClicked(null);
        finished(add);
        // As with groups, the new book appears only after the list is resumed and reloaded.
        reloads(list(books), () -> back(books));
    }

    private static void pickIcon(ActivityController<AccountAddActivity> book, int position) {
        book.get().iconClicked(null);
        ((GridView) Driver.next().get().findViewById(R.id.grid_view)).performItemClick(null, position, position);
        // The book form is then paused and resumed as on return, and the looper idled.
        back(book);
    }

    /** Presses calculator keys by their labels. */
    private static void press(Activity calculator, String... keys) {
        // Each label is looked up again on every press, so keys are pressed strictly in the given
        // order.
        for (String key : keys) Driver.click(button(calculator.getWindow().getDecorView(), key));
    }

    private static View button(View view, String label) {
        // Searches the view tree depth-first and returns the first Button with exactly this text,
        // or null, in which case the click fails with an exception.
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private Store.Group group(String name) {
        Store.User user = backend.store.userByEmail(email);
        // Filtering by name alone is not enough, because every user has groups with the same
        // default names; only groups the current user belongs to count, and get() throws when none
        // matches.
        return backend.store.groups.stream().filter(group -> group.name.equals(name)
                && backend.store.member(group.id, user.id) != null).findFirst().get();
    }

    private String pref(String key) {
        // Returns null when the key is absent.
        return prefs.getString(key, null);
    }

    private static ListView list(ActivityController<?> screen) {
        return screen.get().findViewById(R.id.list_view);
    }

    /** Runs an action that reloads the list and waits for the new rows. */
    private static void reloads(ListView list, Runnable action) {
        // The old adapter is captured before the action, so a reload is only seen as done when a
        // different adapter is set.
        ListAdapter before = list.getAdapter();
        action.run();
        awaitNewAdapter(list, before);
    }

    private static void awaitNewAdapter(ListView list, ListAdapter before) {
        // Three conditions: an adapter is set, it is not the previous one (any adapter when before
        // is null), and every row is laid out as a child view.
        Driver.await("the list", () -> list.getAdapter() != null && list.getAdapter() != before
                && list.getChildCount() == list.getAdapter().getCount());
    }

    private static View row(ListView list, int position) {
        // Turns an adapter position into a child index; this returns null for a row that is
        // scrolled out of view.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tap(ListView list, int position) {
        // Clicks the row the way the list would, with its view, position and id, then idles so the
        // click's effects run.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        Driver.idle();
    }

    private static List<String> labels(ViewGroup list, int id) {
        List<String> labels = new ArrayList<>();
        // Reads only the rows laid out as children, and also works on the journal's RecyclerView
        // since it is a ViewGroup.
        for (int i = 0; i < list.getChildCount(); i++) labels.add(text(list.getChildAt(i), id));
        return labels;
    }

    private static List<Integer> deleteIcons(ListView list) {
        List<Integer> icons = new ArrayList<>();
        // One visibility per row, for each laid-out row.
        for (int i = 0; i < list.getChildCount(); i++) icons.add(list.getChildAt(i).findViewById(R.id.img_delete).getVisibility());
        return icons;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(ActivityController<?> screen, int id) {
        // Searches the whole window, so it finds views inside the screen's tabs and dialogs too.
        return text(screen.get().getWindow().getDecorView(), id);
    }

    /** Presses the positive button of the dialog that shows. */
    private static void confirm() {
        // Uses Robolectric's most recently created dialog, which must be an AlertDialog.
        Driver.click(((AlertDialog) Driver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static List<String> journalAmounts(ActivityController<MainActivity> main) {
        // Idles first so a journal update that is already queued is laid out before the rows are
        // read.
        Driver.idle();
        return labels(main.get().findViewById(R.id.recycler), R.id.journal_amount);
    }

    /** The amount and day of the journal row with this remark. */
    private static List<String> entry(ActivityController<MainActivity> main, String remark) {
        RecyclerView journal = main.get().findViewById(R.id.recycler);
        // Amount and day are taken from the same row as the remark; a remark that is not there
        // gives -1 and makes get fail.
        int row = labels(journal, R.id.journal_remark).indexOf(remark);
        return List.of(labels(journal, R.id.journal_amount).get(row), labels(journal, R.id.journal_date_1).get(row));
    }
}
