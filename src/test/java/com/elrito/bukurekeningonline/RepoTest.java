/*
 * Saves rows through LoanRepo, CategoryRepo and JournalRepo into the Robolectric application's
 * storage, then reads them back. The tests check the account and type filters, name search and
 * sort order, that saving an existing id updates it, and that decimal amounts keep their cents.
 */
package com.elrito.bukurekeningonline;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RepoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a loan with a fixed amount of 1000, nothing paid and one due date, so rows differ
     * only in id, account, type and name.
     */
    private static Loan loan(int id, int account, int type, String name) {
        Loan loan = new Loan();
        loan.id = id;
        loan.account_id = account;
        loan.type = type;
        loan.name = name;
        loan.amount = new BigDecimal("1000");
        loan.paid_amount = BigDecimal.ZERO;
        loan.due_date = "2026-12-31";
        return loan;
    }

    /**
     * Joins each row's "name" with a trailing ';', so three rows give "Budi;Sari;Bima;" and no
     * rows give "".
     */
    private static String names(ArrayList<HashMap<String, String>> rows) {
        StringBuilder sb = new StringBuilder();
        for (HashMap<String, String> row : rows) sb.append(row.get("name")).append(';');
        return sb.toString();
    }

    @Test
    public void loansListBackForTheirAccountByTypeSearchAndSort() {
        LoanRepo repo = new LoanRepo(context);
        repo.save(loan(1, 7, 1, "Budi"));
        repo.save(loan(2, 7, 2, "Sari"));
        repo.save(loan(3, 7, 1, "Bima"));
        repo.save(loan(4, 8, 1, "Other book"));

        // Type 0 returns both types of account 7 and leaves out account 8, and ASC keeps the
        // saving order of ids 1, 2, 3.
        assertEquals("Budi;Sari;Bima;", names(repo.list(7, 0, null, "ASC")));
        // Type 1 keeps ids 1 and 3, and DESC reverses them; an empty search filters no more than
        // null.
        assertEquals("Bima;Budi;", names(repo.list(7, 1, "", "DESC")));
        assertEquals("Sari;", names(repo.list(7, 2, null, "ASC")));
        // The search "B" keeps Budi and Bima and drops Sari.
        assertEquals("Bima;Budi;", names(repo.list(7, 0, "B", "DESC")));
    }

    @Test
    public void categorySavedAgainIsUpdatedNotDuplicated() {
        CategoryRepo repo = new CategoryRepo(context);
        Category category = new Category();
        category.id = 40;
        category.group_id = 3;
        category.in_out = 0;
        category.img = "ic_kat_food";
        category.name = "Makan";
        repo.save(category);
        category.name = "Makan siang";
        // Saving id 40 a second time must replace the row: the group 3 list has one row and
        // detail(40) has the new name.
        repo.save(category);

        ArrayList<HashMap<String, String>> rows = repo.list(3, 0, null);
        assertEquals(1, rows.size());
        assertEquals("Makan siang", rows.get(0).get("name"));
        assertEquals("Makan siang", repo.detail(40).name);
    }

    @Test
    public void amountsWithCentsReadBackExactly() throws Exception {
        Category category = new Category();
        category.id = 1;
        category.in_out = 1;
        category.is_general = 1;
        // Category 1 is stored before the journal that refers to it.
        new CategoryRepo(context).save(category);
        JournalRepo journals = new JournalRepo(context);
        journals.save(Driver.journal("c1", 7, 1, "1234567.50", "2026-12-01", 0));
        // "1234567.50" comes back as "1234567.5", both in the list row and in the "a" field of the
        // unsynced JSON, so the trailing zero is not kept.
        assertEquals("1234567.5", journals.list(7, "2026-12-01", "2026-12-31", 0, 2, null, "DESC").get(0).get("amount"));
        assertEquals(0, new BigDecimal("1234567.5").compareTo(journals.detail("c1").amount));
        assertEquals("1234567.5", journals.list_unsynced(7).getJSONObject(0).getString("a"));

        LoanRepo loans = new LoanRepo(context);
        Loan loan = loan(5, 7, 1, "Budi");
        loan.amount = new BigDecimal("2500000.25");
        loan.paid_amount = new BigDecimal("1000000.75");
        loans.save(loan);
        assertEquals("2500000.25", loans.list(7, 0, null, "ASC").get(0).get("amount"));
        assertEquals("1000000.75", loans.list(7, 0, null, "ASC").get(0).get("paid_amount"));
        // 2500000.25 minus 1000000.75 is 1499999.50; compareTo ignores scale, so it equals
        // 1499999.5.
        assertEquals(0, new BigDecimal("1499999.5").compareTo(loans.detail(5).amount.subtract(loans.detail(5).paid_amount)));
    }
}
