/*
 * Drives the app end to end under Robolectric. Each job test signs up a new user against the
 * backend from Driver.host() and writes entries straight into that backend's store. It pulls the
 * journal tab to sync them, opens a report from the report tab's grid, and checks the amounts,
 * chart points or exported file. Amounts on screen are whole rupiah, rounded to the nearest unit:
 * 150000.75 shows as "Rp 150,001". Screens a report opens are reached through Driver.next(), and
 * back() returns the report to the front before its labels are read. The rule tests at the end
 * call JournalRepo and DateActivity directly with fixed dates.
 */
package com.elrito.bukurekeningonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import backend.Store;

/** The report tab and the screens it opens: per category, line, bar, balance, date totals, export. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /** The stand-in's general categories: income "Umum", expense "Umum", "Makanan", "Transportasi". */
    private static final int IN = 1, OUT = 2, FOOD = 8, TRANSPORT = 9;

    /**
     * Shared by the helpers: setUp fills backend and prefs, newUser fills main and email, and
     * every helper that looks up views goes through main.
     */
    private Backend backend;
    private SharedPreferences prefs;
    private MainActivity main;
    private String email;
    /**
     * Read once when the test instance is built; every date a test builds is an offset from it.
     */
    private final LocalDate today = LocalDate.now();

    @Before
    public void setUp() {
        backend = Driver.host();
        // The app's preferences file, from which newUser reads the book id the app stored at
        // sign-up.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pref_name", 0);
    }

    /** A new user with the book "Dompet"; a paid one learns it from the journal sync. */
    private int newUser(boolean paid) {
        // nanoTime makes each address differ from the ones made before it.
        email = "r" + System.nanoTime() + "@mail.test";
        main = Driver.newUser(email);
        if (paid) {
            Driver.makePaid(backend, email);
            pullToSync();
        }
        // The book id the app stored for this user, or 0 if it stored none.
        return prefs.getInt("pref_account_id", 0);
    }

    /** An entry put on the server, as another member's device would; its remark is "r" + amount. */
    private void entry(int book, int category, String amount, LocalDate date) {
        // The entry is added while holding the store's lock, as the balance test does when it
        // creates an account.
        synchronized (backend.store) {
            backend.store.newJournal(null, book, category, 0, new BigDecimal(amount), date.toString(), "r" + amount);
        }
    }

    /** Pulls the journal tab down to sync and waits until the sync has landed. */
    private void pullToSync() {
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
        try {
            // Reaches the listener kept in SwipeRefreshLayout's private field mListener and calls
            // it, as a finished pull gesture would.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The layout stops refreshing once the sync has ended, so that is the condition waited
        // for.
        Driver.await("the journal sync", () -> !refresh.isRefreshing());
    }

    private View reportTab() {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_report);
        Driver.idle();
        // Returns the root of the report tab, so the totals, buttons and segments beside the grid
        // can be looked up from it.
        return main.findViewById(R.id.grid_view).getRootView();
    }

    /** Taps the report grid cell with that label and starts the screen it opens. */
    private ActivityController<? extends Activity> openReport(int label) {
        AdapterView<?> grid = reportTab().findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getCount(); i++) {
            // Each cell is built through the adapter to read its label, whether or not the grid
            // has laid it out.
            View cell = grid.getAdapter().getView(i, null, grid);
            if (text(cell, R.id.lbl_name).equals(main.getString(label))) {
                grid.performItemClick(cell, i, i);
                // Returns the controller of the screen that the click started.
                return Driver.next();
            }
        }
        // Fails the test when no cell carries the label.
        throw new AssertionError("no report " + main.getString(label));
    }

    /** The screen over this one has finished: this one comes back to the front. */
    private static void back(ActivityController<? extends Activity> under) {
        // Runs the lifecycle steps of an activity that comes back to the front, then idles so the
        // work those steps post can run.
        under.pause().stop().restart().resume();
        Driver.idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static void tab(Activity activity, int tabHost, int index) {
        ((TabHost) activity.findViewById(tabHost)).setCurrentTab(index);
        Driver.idle();
    }

    /** Picks a date in the date dialog that shows and taps OK. */
    private static void pickDate(LocalDate date) {
        Driver.idle();
        DatePickerDialog dialog = (DatePickerDialog) Driver.dialog();
        // DatePicker months start at 0, so LocalDate's March (3) is passed as 2.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        Driver.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Taps the n-th month (0 = this month) of DateActivity's month list. */
    private static void pickMonth(Activity dates, int n) {
        ListView months = dates.findViewById(R.id.listChooseMonth);
        // Builds the row view for index n and clicks it; picking a month must finish DateActivity,
        // which the next line checks.
        months.performItemClick(months.getAdapter().getView(n, null, months), n, n);
        assertTrue(dates.isFinishing());
    }

    /** Taps the row of a chooser's list showing that name. */
    private static void chooseRow(Activity chooser, String name) {
        RecyclerView list = chooser.findViewById(R.id.recycler);
        // Waits because the chooser's rows may fill in after it starts, and row() sees only
        // children already laid out.
        Driver.await("the category " + name, () -> row(list, name) != null);
        Driver.click(row(list, name));
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.lbl_name).equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    /** The y values the chart shows. */
    private static float[] ys(Activity screen, int chart) {
        // Reads only the first data set of the chart.
        IDataSet<?> set = ((Chart<?>) screen.findViewById(chart)).getData().getDataSetByIndex(0);
        float[] ys = new float[set.getEntryCount()];
        for (int i = 0; i < ys.length; i++) ys[i] = set.getEntryForIndex(i).getY();
        return ys;
    }

    /**
     * Reads the same y values from a list of entries that JournalRepo returns directly.
     */
    private static float[] ys(List<? extends Entry> entries) {
        float[] ys = new float[entries.size()];
        for (int i = 0; i < ys.length; i++) ys[i] = entries.get(i).getY();
        return ys;
    }

    private static void assertTotals(View tab, String income, String expense, String margin) {
        assertEquals(income, text(tab, R.id.lbl_total_income));
        assertEquals(expense, text(tab, R.id.lbl_total_expense));
        assertEquals(margin, text(tab, R.id.lbl_margin));
    }

    // ---- the jobs

    /** A free user, in a Monday-first locale: the week still runs from Sunday and holds today. */
    @Test
    public void reportTabShowsWeekAndMonthTotalsBalanceAndGatesPremium() {
        Locale locale = Locale.getDefault();
        // The default locale is switched to the UK and restored in finally, so later tests run
        // with the previous one.
        Locale.setDefault(Locale.UK);
        try {
            int book = newUser(false);
            // An entry seven days away is always in a different Sunday-to-Saturday week but still
            // in this month. On day 20 it falls on day 13; on day 3 it falls on day 10.
            LocalDate otherWeek = today.getDayOfMonth() > 7 ? today.minusDays(7) : today.plusDays(7);
            entry(book, IN, "100000", today);
            entry(book, IN, "50000.75", otherWeek);
            entry(book, FOOD, "20000.40", today);
            entry(book, TRANSPORT, "5000", otherWeek);
            entry(book, IN, "70000", today.minusMonths(1));
            pullToSync();

            View tab = reportTab();
            // Month totals: income 100000 + 50000.75 = 150000.75 shows as 150,001, expense
            // 20000.40 + 5000 = 25000.40 shows as 25,000, and the margin is 125000.35.
            assertTotals(tab, "Rp 150,001", "Rp 25,000", "Rp 125,000");
            // The balance also counts last month's 70000: 150000.75 + 70000 - 25000.40 =
            // 195000.35.
            assertEquals("Rp 195,000", text(tab, R.id.lbl_balance));
            ViewGroup segments = tab.findViewById(R.id.segmented_group);
            assertEquals(main.getString(R.string.this_week), ((TextView) segments.getChildAt(0)).getText().toString());
            Driver.click(segments.getChildAt(0));
            // This week holds only today's 100000 and 20000.40, so the margin is 79999.60, shown
            // as 80,000.
            assertTotals(tab, "Rp 100,000", "Rp 20,000", "Rp 80,000");
            Driver.click(segments.getChildAt(1));
            // The second segment brings back the month totals the tab opened with.
            assertTotals(tab, "Rp 150,001", "Rp 25,000", "Rp 125,000");
            // The grid has one cell for each item of R.array.reports.
            assertEquals(main.getResources().getStringArray(R.array.reports).length,
                    ((AdapterView<?>) tab.findViewById(R.id.grid_view)).getCount());

            // For a free user the Excel button first shows a dialog, and OK starts
            // SubscriptionActivity instead of an export.
            Driver.click(tab.findViewById(R.id.layout_excel));
            Driver.click(((AlertDialog) Driver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals(SubscriptionActivity.class.getName(), Driver.nextStarted().getComponent().getClassName());

            Activity balance = openReport(R.string.report_balance).get();
            // A free user's balance screen keeps the group checkbox disabled and shows the group
            // label; the amount is the same 195000.35 as on the tab.
            assertFalse(balance.findViewById(R.id.chk_group).isEnabled());
            assertTrue(balance.findViewById(R.id.lbl_group).isShown());
            assertEquals("Rp 195,000", text(balance, R.id.lbl_amount));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void perCategoryTotalsFollowTheTabAndThePickedMonth() {
        int book = newUser(false);
        // Day 1 of last month is always in last month, whatever today's day is.
        LocalDate lastMonth = today.minusMonths(1).withDayOfMonth(1);
        entry(book, FOOD, "1500.50", today);
        entry(book, FOOD, "2500.50", today);
        entry(book, TRANSPORT, "123456789.25", today);
        entry(book, IN, "9000", today);
        entry(book, FOOD, "700", lastMonth);
        pullToSync();

        ActivityController<? extends Activity> report = openReport(R.string.per_category);
        Activity screen = report.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The screen opens on this month's expenses: Makanan is 1500.50 + 2500.50 = 4001.00.
        assertEquals("Rp 4,001", text(row(list, "Makanan"), R.id.lbl_amount));
        assertEquals("Rp 123,456,789", text(row(list, "Transportasi"), R.id.lbl_amount));
        tab(screen, R.id.tab_host, 0);
        assertEquals("Rp 9,000", text(row(list, "Umum"), R.id.lbl_amount));
        // The income tab lists income categories only, so Makanan has no row there.
        assertNull(row(list, "Makanan"));

        tab(screen, R.id.tab_host, 1);
        ((View) screen.findViewById(R.id.lbl_date).getParent()).performClick();
        // Row 1 of the month list is last month.
        pickMonth(Driver.next().get(), 1);
        back(report);
        assertEquals(Helper.settleMonthName(String.valueOf(lastMonth.getMonthValue())) + " " + lastMonth.getYear(),
                text(screen, R.id.lbl_date));
        assertEquals("Rp 700", text(row(list, "Makanan"), R.id.lbl_amount));
        // A category with no entries in the picked month still has a row, at Rp 0.
        assertEquals("Rp 0", text(row(list, "Transportasi"), R.id.lbl_amount));

        // A search keeps the categories whose name holds the text; clearing it shows them all.
        ReportCategoryActivity search = (ReportCategoryActivity) screen;
        // Waits until the screen has set search_view before typing into it.
        Driver.await("the search view", () -> search.search_view != null);
        search.search_view.setQuery("kan", true);
        Driver.idle();
        // Of the expense categories, only Makanan holds "kan".
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Rp 700", text(row(list, "Makanan"), R.id.lbl_amount));
        search.search_view.setQuery("", false);
        Driver.idle();
        // With the query cleared, Transportasi is listed again, still at last month's Rp 0.
        assertEquals("Rp 0", text(row(list, "Transportasi"), R.id.lbl_amount));
    }

    @Test
    public void lineChartShowsDailyTotalsOfTheRangeAndThePickedCategory() {
        int book = newUser(false);
        LocalDate first = today.withDayOfMonth(1);
        entry(book, FOOD, "1500.50", first);
        entry(book, FOOD, "1000", first);
        entry(book, TRANSPORT, "300", first.plusDays(2));
        entry(book, IN, "8000", first.plusDays(2));
        // 999 falls on the last day of last month, outside the default range.
        entry(book, FOOD, "999", first.minusDays(1));
        pullToSync();

        ActivityController<? extends Activity> report = openReport(R.string.line_graphic);
        ReportLineActivity screen = (ReportLineActivity) report.get();
        float[] days = ys(screen, R.id.chart);
        // The chart has one point for each day of the current month.
        assertEquals(today.lengthOfMonth(), days.length);
        // Day 1 is 1500.50 + 1000 = 2500.5, day 2 is empty and day 3 holds the 300 expense; the
        // 8000 income does not show on the expense tab.
        assertArrayEquals(new float[]{2500.5f, 0f, 300f}, Arrays.copyOf(days, 3), 0.001f);

        screen.categoryClicked(null);
        chooseRow(Driver.next().get(), "Transportasi");
        back(report);
        assertEquals("Transportasi", text(screen, R.id.lbl_category));
        // With Transportasi picked, day 1's Makanan total drops to 0.
        assertArrayEquals(new float[]{0f, 0f, 300f}, Arrays.copyOf(ys(screen, R.id.chart), 3), 0);

        tab(screen, R.id.tabHostChart, 0);
        // Switching tabs resets the category to all and shows income: the 8000 on day 3.
        assertEquals(main.getString(R.string.all), text(screen, R.id.lbl_category));
        assertEquals(8000f, ys(screen, R.id.chart)[2], 0);

        tab(screen, R.id.tabHostChart, 1);
        screen.dateClicked(null);
        DateActivity dates = (DateActivity) Driver.next().get();
        dates.layoutChooseDateFromClicked(null);
        pickDate(first.minusDays(1));
        dates.layoutChooseDateToClicked(null);
        pickDate(first.plusDays(2));
        dates.btnSelectDateClicked(null);
        back(report);
        // A custom range from the day before the month to day 3 gives four points, the first being
        // last month's 999.
        assertArrayEquals(new float[]{999f, 2500.5f, 0f, 300f}, ys(screen, R.id.chart), 0.001f);

        // Opened again, the screen starts from all categories.
        screen.categoryClicked(null);
        chooseRow(Driver.next().get(), "Makanan");
        back(report);
        // Destroys the screen, so the one opened next must not keep the category picked here.
        report.pause().stop().destroy();
        Activity again = openReport(R.string.line_graphic).get();
        assertEquals(main.getString(R.string.all), text(again, R.id.lbl_category));
        // Day 3 of the expense chart is 300 again, so no category filter is left.
        assertEquals(300f, ys(again, R.id.chart)[2], 0);
    }

    @Test
    public void barChartShowsMonthlyTotalsOfTheYearAndThePickedCategory() {
        int book = newUser(false);
        int year = today.getYear();
        // Both January entries sum to 3000.5 in bar 0.
        entry(book, FOOD, "1000.50", LocalDate.of(year, 1, 31));
        entry(book, FOOD, "2000", LocalDate.of(year, 1, 2));
        entry(book, TRANSPORT, "400", LocalDate.of(year, 3, 15));
        entry(book, IN, "5000", LocalDate.of(year, 3, 1));
        // 77 is dated last year, so this year's bars leave it out.
        entry(book, FOOD, "77", LocalDate.of(year - 1, 12, 31));
        pullToSync();

        ActivityController<? extends Activity> report = openReport(R.string.monthly_report);
        ReportBarActivity screen = (ReportBarActivity) report.get();
        float[] months = ys(screen, R.id.barChart);
        assertEquals(12, months.length);
        // There are twelve bars, one per month of this year; March holds 400, and the 5000 income
        // is left to the income tab.
        assertArrayEquals(new float[]{3000.5f, 0f, 400f}, Arrays.copyOf(months, 3), 0.001f);

        screen.linearJournalCategoryClicked(null);
        chooseRow(Driver.next().get(), "Transportasi");
        back(report);
        assertEquals("Transportasi", text(screen, R.id.lbl_category));
        // January has no Transportasi entry.
        assertEquals(0f, ys(screen, R.id.barChart)[0], 0);

        tab(screen, R.id.tabHostChart4, 0);
        assertEquals(main.getString(R.string.all), text(screen, R.id.lbl_category));
        assertEquals(5000f, ys(screen, R.id.barChart)[2], 0);

        tab(screen, R.id.tabHostChart4, 1);
        ((Spinner) screen.findViewById(R.id.spinnerChartBarYear)).setSelection(1);
        Driver.idle();
        assertEquals(0f, ys(screen, R.id.barChart)[0], 0);
        assertEquals(77f, ys(screen, R.id.barChart)[11], 0);

        // Opened again, the screen starts from all categories.
        screen.linearJournalCategoryClicked(null);
        chooseRow(Driver.next().get(), "Transportasi");
        back(report);
        report.pause().stop().destroy();
        Activity again = openReport(R.string.monthly_report).get();
        assertEquals(main.getString(R.string.all), text(again, R.id.lbl_category));
        // Back on all categories, January shows 3000.5 again.
        assertEquals(3000.5f, ys(again, R.id.barChart)[0], 0.001);
    }

    @Test
    public void balanceUpToThePickedDateAndTheGroupsBalanceFromTheServer() {
        // A paid user, so the balance screen enables the group checkbox.
        int book = newUser(true);
        entry(book, IN, "10000.60", today.minusDays(10));
        entry(book, FOOD, "2500", today.minusDays(3));
        entry(book, IN, "1000", today);
        pullToSync();
        Store.Account second;
        synchronized (backend.store) {
            // A second book in the same group is created on the server after the sync, so only the
            // group balance can include it.
            second = backend.store.newAccount(backend.store.account(book).groupId,
                    backend.store.userByEmail(email).id, "Tabungan", "IDR", "ic_acc_bank");
        }
        entry(second.id, IN, "40000", today.minusDays(20));
        entry(second.id, OUT, "100", today);

        BalanceActivity screen = (BalanceActivity) openReport(R.string.report_balance).get();
        assertEquals("Dompet", text(screen, R.id.lbl_name));
        // 10000.60 - 2500 + 1000 = 8500.60, shown as 8,501.
        assertEquals("Rp 8,501", text(screen, R.id.lbl_amount));

        screen.dateClicked(null);
        pickDate(today.minusDays(5));
        assertEquals(Helper.transformDateToPrefix(today.minusDays(5).toString()), text(screen, R.id.lbl_date));
        // Up to five days ago, only the 10000.60 from ten days ago counts.
        assertEquals("Rp 10,001", text(screen, R.id.lbl_amount));

        CheckBox group = screen.findViewById(R.id.chk_group);
        assertTrue(group.isEnabled());
        Driver.click(group);
        // The group balance at the same date adds the second book's 40000 to 10000.60; its 100
        // expense is dated today, after the picked date. The test waits because the amount comes
        // from the server.
        Driver.await("the group balance", () -> text(screen, R.id.lbl_amount).equals("Rp 50,001"));
        assertEquals(main.getString(R.string.all_account), text(screen, R.id.lbl_name));
    }

    @Test
    public void totalsBetweenTwoDatesRefreshWhenADateChanges() {
        int book = newUser(false);
        LocalDate first = today.withDayOfMonth(1);
        entry(book, FOOD, "1200.60", first);
        entry(book, TRANSPORT, "800", first.plusDays(1));
        entry(book, FOOD, "50", first.minusDays(1));
        entry(book, IN, "3000", first.plusDays(1));
        pullToSync();

        ReportDateActivity screen = (ReportDateActivity) openReport(R.string.total_in_out).get();
        // The screen opens on this month's expenses: 1200.60 + 800 = 2000.60, while the 50 from
        // the day before is outside.
        assertEquals("Rp 2,001", text(screen, R.id.lbl_amount));
        tab(screen, R.id.tab_host, 0);
        assertEquals(main.getString(R.string.total_income), text(screen, R.id.lbl_total));
        // The income tab shows the 3000 of day 2.
        assertEquals("Rp 3,000", text(screen, R.id.lbl_amount));
        tab(screen, R.id.tab_host, 1);

        screen.dateFromClicked(null);
        pickDate(first.minusDays(1));
        assertEquals(Helper.transformDateToPrefix(first.minusDays(1).toString()), text(screen, R.id.lbl_date_from));
        // Moving the start back one day adds the 50: 2050.60.
        assertEquals("Rp 2,051", text(screen, R.id.lbl_amount));
        screen.dateToClicked(null);
        pickDate(first);
        // Ending on day 1 drops the 800 of day 2: 1200.60 + 50 = 1250.60.
        assertEquals("Rp 1,251", text(screen, R.id.lbl_amount));
    }

    @Test
    public void exportOpensThePrintFileOfTheRangeAndFilter() throws Exception {
        int book = newUser(true);
        LocalDate lastMonth = today.minusMonths(1).withDayOfMonth(1);
        entry(book, FOOD, "1500.50", lastMonth);
        entry(book, IN, "7000", lastMonth.plusDays(3));
        entry(book, TRANSPORT, "999", today);
        pullToSync();

        Driver.click(reportTab().findViewById(R.id.layout_pdf));
        ActivityController<? extends Activity> export = Driver.next();
        ExportActivity screen = (ExportActivity) export.get();
        assertEquals("PDF", text(screen, R.id.lbl_type));
        screen.dateClicked(null);
        // Last month holds r1500.50 and r7000 (on day 4), and today's r999 is outside it. Each
        // remark is "r" plus the amount, so the PDF text shows which entries were printed.
        pickMonth(Driver.next().get(), 1);
        back(export);
        String pdf = pdf(exportUri(screen, "pdf", book));
        assertTrue(pdf, pdf.contains("r1500.50") && pdf.contains("r7000") && !pdf.contains("r999"));

        screen.categoryClicked(null);
        Activity filter = Driver.next().get();
        tab(filter, R.id.tab_host, 0);
        ((CategoryChooseFilterActivity) filter).allCategoryInOutClicked(null);
        back(export);
        assertEquals(main.getString(R.string.all_incomes), text(screen, R.id.lbl_category));
        pdf = pdf(exportUri(screen, "pdf", book));
        assertTrue(pdf, pdf.contains("r7000") && !pdf.contains("r1500.50"));

        export.pause().stop().destroy();
        Driver.click(reportTab().findViewById(R.id.layout_excel));
        ExportActivity excel = (ExportActivity) Driver.next().get();
        // A newly opened export starts again from all categories.
        assertEquals(main.getString(R.string.all), text(excel, R.id.lbl_category));
        try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(fetch(exportUri(excel, "excel", book))))) {
            HSSFSheet sheet = workbook.getSheetAt(0);
            // Row 4 is the first data row: today's 999 Transportasi, with the amount in column 4.
            // Row 5 holds the total, so that entry is the only one printed.
            assertEquals(today.toString(), sheet.getRow(4).getCell(0).getStringCellValue());
            assertEquals("Transportasi", sheet.getRow(4).getCell(1).getStringCellValue());
            assertEquals(999, sheet.getRow(4).getCell(4).getNumericCellValue(), 0);
            assertEquals("Total", sheet.getRow(5).getCell(0).getStringCellValue());
        }
    }

    /** Taps export, allowing each storage access it asks for, and returns the Uri the app opens. */
    private static String exportUri(ExportActivity screen, String kind, int book) {
        // Write access is asked for first, then read; each one not yet granted costs one tap.
        for (String asked : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}) {
            if (screen.checkSelfPermission(asked) == PackageManager.PERMISSION_GRANTED) continue;
            screen.exportClicked(null);
            assertEquals(asked, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            Driver.idle();
            // Takes the intent of the system permission screen, so the next nextStarted() returns
            // the export.
            Driver.nextStarted(); // the system's permission screen
        }
        // With both permissions granted, the tap starts a view of the print URL.
        screen.exportClicked(null);
        Intent view = Driver.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString(), view.getDataString().contains("/print/journal/" + kind + "?v="));
        // The w query parameter carries the book id.
        assertEquals(String.valueOf(book), view.getData().getQueryParameter("w"));
        return view.getDataString();
    }

    private static String pdf(String uri) throws Exception {
        // Loads the fetched bytes with PDFBox and extracts the text of every page.
        try (PDDocument document = Loader.loadPDF(fetch(uri))) {
            return new PDFTextStripper().getText(document);
        }
    }

    private static byte[] fetch(String uri) throws Exception {
        // Reads the whole response body from the URL.
        try (InputStream in = new URL(uri).openStream()) {
            return in.readAllBytes();
        }
    }

    // ---- the rules

    @Test
    public void journalRepoTotalsOverDatesDaysMonthsAndCategories() throws Exception {
        JournalRepo repo = new JournalRepo(RuntimeEnvironment.getApplication());
        CategoryRepo categories = new CategoryRepo(RuntimeEnvironment.getApplication());
        for (int id : new int[]{IN, FOOD, TRANSPORT}) {
            Category category = new Category();
            category.id = id;
            // IN is an income category (1); FOOD and TRANSPORT are expense categories (0).
            category.in_out = id == IN ? 1 : 0;
            category.is_general = 1;
            categories.save(category);
        }
        repo.save(Driver.journal("a", 1, FOOD, "1500.50", "2026-02-27", 0));
        repo.save(Driver.journal("b", 1, FOOD, "1000", "2026-02-27", 0));
        repo.save(Driver.journal("c", 1, TRANSPORT, "250.25", "2026-03-01", 0));
        repo.save(Driver.journal("d", 1, IN, "1234567.5", "2026-02-28", 0));
        // Entry e, saved with last argument 1, counts in none of the totals, points or balances
        // below.
        repo.save(Driver.journal("e", 1, FOOD, "5000", "2026-03-01", 1));
        repo.save(Driver.journal("f", 1, FOOD, "40", "2025-12-31", 0));
        // Entry g belongs to book 7 and never counts for book 1.
        repo.save(Driver.journal("g", 7, FOOD, "60", "2026-03-01", 0));

        // 1500.50 + 1000 + 250.25 = 2750.75; passing 1 as the last argument selects income
        // instead.
        assertSum("2750.75", repo.getTotalDateBetween(1, "2026-02-27", "2026-03-01", 0));
        assertSum("1234567.5", repo.getTotalDateBetween(1, "2026-02-27", "2026-03-01", 1));
        // A range with no entries sums to 0.
        assertSum("0", repo.getTotalDateBetween(1, "2026-03-02", "2026-03-31", 0));
        // The balance up to 1 January holds only f's expense of 40 from 2025.
        assertSum("-40", repo.getBalanceDate(1, "2026-01-01").toString());
        // -40 - 1500.50 - 1000 + 1234567.5 = 1232027.
        assertSum("1232027", repo.getBalanceDate(1, "2026-02-28").toString());
        // Adding c's expense of 250.25 gives 1231776.75.
        assertSum("1231776.75", repo.getBalanceDate(1, "2026-12-31").toString());

        List<Entry> days = repo.listLineValue(1, 0, "2026-02-27", "2026-03-02", 0);
        // February 2026 has 28 days, so the range covers 27 Feb, 28 Feb, 1 Mar and 2 Mar.
        assertArrayEquals(new float[]{2500.5f, 0f, 250.25f, 0f}, ys(days), 0.001f);
        // x is the day's index from the start of the range, so 2 March is 3.
        assertEquals(3f, days.get(3).getX(), 0);
        assertArrayEquals(new float[]{2500.5f, 0f, 0f}, ys(repo.listLineValue(1, FOOD, "2026-02-27", "2026-03-01", 0)), 0.001f);
        assertArrayEquals(new float[]{0f, 1234567.5f}, ys(repo.listLineValue(1, 0, "2026-02-27", "2026-02-28", 1)), 0);
        // A range that ends before it starts runs on its own thread with a ten-second limit, so a
        // loop that never ends fails the test instead of stalling it; at most one point is
        // allowed.
        Future<List<Entry>> backwards = Executors.newSingleThreadExecutor().submit(
                () -> repo.listLineValue(1, 0, "2026-03-02", "2026-02-27", 0));
        assertTrue(backwards.get(10, TimeUnit.SECONDS).size() <= 1);

        // 2026 by month: February 2500.5 and March 250.25.
        assertArrayEquals(new float[]{0f, 2500.5f, 250.25f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f},
                ys(repo.listBarValue(1, "2026", 0, 0)), 0.001f);
        // FOOD's only March entry is e, which does not count.
        assertEquals(0f, ys(repo.listBarValue(1, "2026", FOOD, 0))[2], 0);
        assertEquals(1234567.5f, ys(repo.listBarValue(1, "2026", 0, 1))[1], 0);
        // December 2025 holds f's 40.
        assertEquals(40f, ys(repo.listBarValue(1, "2025", 0, 0))[11], 0);
    }

    private static void assertSum(String expected, String actual) {
        // compareTo ignores scale, so "0" equals "0.00"; the message shows both values.
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo(new BigDecimal(actual)));
    }

    @Test
    public void dateScreenSetsMonthAndCustomRanges() {
        // With slug "export", DateActivity writes its result into ExportActivity's static fields.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DateActivity.class).putExtra("slug", "export");
        DateActivity dates = Driver.start(DateActivity.class, intent);
        ListView months = dates.findViewById(R.id.listChooseMonth);
        // The list holds this month and the twelve months before it.
        assertEquals(13, months.getAdapter().getCount());
        LocalDate oldest = today.minusMonths(12);
        pickMonth(dates, 12);
        assertEquals(oldest.withDayOfMonth(1).toString(), ExportActivity.date_from);
        // A month pick sets the range from that month's first day to its last.
        assertEquals(oldest.withDayOfMonth(oldest.lengthOfMonth()).toString(), ExportActivity.date_to);
        assertEquals(Helper.settleMonthName(String.valueOf(oldest.getMonthValue())) + " " + oldest.getYear(), ExportActivity.date_text);

        dates = Driver.start(DateActivity.class, intent);
        dates.layoutChooseDateFromClicked(null);
        // 2024 is a leap year, so 29 February exists.
        pickDate(LocalDate.of(2024, 2, 5));
        dates.layoutChooseDateToClicked(null);
        pickDate(LocalDate.of(2024, 2, 29));
        assertEquals("5 Feb 2024", text(dates, R.id.lblChooseDateTextFrom));
        dates.btnSelectDateClicked(null);
        assertEquals("2024-02-05", ExportActivity.date_from);
        assertEquals("2024-02-29", ExportActivity.date_to);
        // The range text joins both date labels with " - ".
        assertEquals("5 Feb 2024 - 29 Feb 2024", ExportActivity.date_text);
        assertTrue(dates.isFinishing());
    }
}
