// Part of the backend stand-in (stands in for the app's real backend, which can't be had): what a
// book holds. The first full load, the journal sync (upload by id, then every row changed after
// the sent marker, ascending), entries with a photo, and loans and receivables with their sync,
// claims and deletion (a journaled loan books its amount, and each claim, as journal entries).
package backend;

import static backend.Backend.date;
import static backend.Backend.flag;
import static backend.Backend.money;
import static backend.Backend.num;
import static backend.Backend.optNum;
import static backend.Backend.optText;
import static backend.Backend.text;
import static backend.People.orNull;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class Entries {

    /** General categories of loans: taking one and repaying it, lending and collecting. */
    private static final int LOAN_IN = 4, LOAN_OUT = 5, RECEIVABLE_OUT = 6, RECEIVABLE_IN = 7;

    private final Backend backend;
    private final Store store;
    private final Books books;

    Entries(Backend backend, Books books) {
        this.backend = backend;
        this.store = backend.store;
        this.books = books;
    }

    /** Everything of a book for the first download: categories and journal entries. */
    JSONObject load(Store.User me, JSONObject in) throws Exception {
        Store.Account book = backend.book(me, num(in, "account_id"));
        JSONObject out = new JSONObject();
        out.put("categories", books.categoryRows(store.group(book.groupId), 0));
        out.put("journals", journalRows(book, 0));
        out.put("is_subscribe", store.subscribed(me));
        return out;
    }

    JSONObject syncJournals(Store.User me, JSONObject in) throws Exception {
        Store.Account book = store.account(num(in, "account_id"));
        Store.Group group = book == null ? null : store.group(book.groupId);
        boolean kicked = book == null || book.deleted || group.deleted || store.member(group.id, me.id) == null;
        JSONObject out = new JSONObject();
        if (kicked) {
            out.put("data", new JSONArray());
        } else {
            JSONArray upload = in.optJSONArray("journals");
            for (int i = 0; upload != null && i < upload.length(); i++) {
                JSONObject row = upload.getJSONObject(i);
                String id = text(row, "i", "Id transaksi");
                int categoryId = num(row, "c");
                int loanId = optNum(row, "l", 0);
                BigDecimal amount = money(row, "a");
                String day = date(row, "t");
                String remark = optText(row, "r");
                Store.Journal journal = store.journal(id);
                if (journal == null) {
                    journal = store.newJournal(id, book.id, categoryId, loanId, amount, day, remark);
                } else if (journal.accountId != book.id) {
                    continue;
                } else {
                    journal.categoryId = categoryId;
                    journal.loanId = loanId;
                    journal.amount = amount;
                    journal.date = day;
                    journal.remark = remark;
                    journal.u = store.touch();
                }
                journal.deleted = flag(row, "d");
            }
            out.put("data", journalRows(book, Books.after(in)));
        }
        out.put("is_subscribe", store.subscribed(me));
        out.put("version_android", store.versionAndroid);
        out.put("is_kicked", kicked);
        return out;
    }

    /** The book's entries changed after a marker, ascending by u, deleted ones included. */
    private JSONArray journalRows(Store.Account book, long after) throws Exception {
        List<Store.Journal> rows = new ArrayList<>();
        for (Store.Journal journal : store.journals) {
            if (journal.accountId == book.id && journal.u > after) rows.add(journal);
        }
        rows.sort(Comparator.comparingLong(journal -> journal.u));
        JSONArray data = new JSONArray();
        for (Store.Journal journal : rows) {
            JSONObject row = new JSONObject();
            row.put("i", journal.id);
            row.put("c", journal.categoryId);
            row.put("l", journal.loanId);
            row.put("a", journal.amount.toPlainString());
            row.put("t", journal.date);
            row.put("r", orNull(journal.remark));
            row.put("p", journal.photo != null ? 1 : 0);
            row.put("d", journal.deleted ? 1 : 0);
            row.put("u", String.valueOf(journal.u));
            data.put(row);
        }
        return data;
    }

    /** A new entry with a photo, sent straight to the server. */
    JSONObject addJournal(Store.User me, JSONObject in) {
        Store.Account book = backend.book(me, num(in, "account_id"));
        int categoryId = usableCategory(book, num(in, "category_id"));
        BigDecimal amount = positive(money(in, "amount"));
        Store.Journal journal = store.newJournal(null, book.id, categoryId, 0, amount, date(in, "date"),
                optText(in, "remark"));
        journal.photo = Backend.photo(in, "photo");
        return Backend.reply("200", "Transaksi telah disimpan");
    }

    /** An edit of a synced entry with a new photo; the entry's id comes as hash_id. */
    JSONObject updateJournal(Store.User me, JSONObject in) {
        Store.Journal journal = store.journal(text(in, "hash_id", "Id transaksi"));
        if (journal == null || journal.deleted) throw new Backend.Refused("Transaksi tidak ditemukan");
        Store.Account book = backend.book(me, journal.accountId);
        if (journal.loanId != 0) throw new Backend.Refused("Transaksi pinjaman tidak dapat diubah");
        journal.categoryId = usableCategory(book, num(in, "category_id"));
        journal.amount = positive(money(in, "amount"));
        journal.date = date(in, "date");
        journal.remark = optText(in, "remark");
        byte[] photo = Backend.photo(in, "photo");
        if (photo != null) journal.photo = photo;
        journal.u = store.touch();
        return Backend.reply("200", "Transaksi telah diubah");
    }

    private int usableCategory(Store.Account book, int categoryId) {
        Store.Category category = store.category(categoryId);
        if (category == null || category.deleted || (!category.general && category.groupId != book.groupId)) {
            throw new Backend.Refused("Kategori tidak ditemukan");
        }
        return categoryId;
    }

    private static BigDecimal positive(BigDecimal amount) {
        if (amount.signum() <= 0) throw new Backend.Refused("Jumlah harus lebih dari 0");
        return amount;
    }

    JSONObject addLoan(Store.User me, JSONObject in) {
        Store.Account book = backend.book(me, num(in, "account_id"));
        int type = num(in, "type");
        if (type != 1 && type != 2) throw new Backend.Refused("Jenis pinjaman tidak valid");
        Store.Loan loan = store.newLoan(book.id, type, positive(money(in, "amount")));
        loan.loanNo = optText(in, "loan_no");
        loan.dueDate = date(in, "due_date");
        loan.journaled = flag(in, "journaled");
        loan.name = optText(in, "name");
        loan.phoneNo = optText(in, "phone_no");
        loan.remark = optText(in, "remark");
        if (loan.journaled) {
            store.newJournal(null, book.id, type == 1 ? LOAN_IN : RECEIVABLE_OUT, loan.id, loan.amount,
                    LocalDate.now().toString(), loan.name);
        }
        return Backend.reply("200", "Pinjaman telah disimpan");
    }

    JSONObject syncLoans(Store.User me, JSONObject in) throws Exception {
        Store.Account book = backend.book(me, num(in, "account_id"));
        long after = Books.after(in);
        List<Store.Loan> rows = new ArrayList<>();
        for (Store.Loan loan : store.loans) {
            if (loan.accountId == book.id && loan.u > after) rows.add(loan);
        }
        rows.sort(Comparator.comparingLong(loan -> loan.u));
        JSONArray data = new JSONArray();
        for (Store.Loan loan : rows) {
            JSONObject row = new JSONObject();
            row.put("i", loan.id);
            row.put("t", loan.type);
            row.put("a", loan.amount.toPlainString());
            row.put("pa", loan.paidAmount.toPlainString());
            row.put("j", loan.journaled ? 1 : 0);
            row.put("dt", loan.dueDate);
            row.put("n", orNull(loan.name));
            row.put("ph", orNull(loan.phoneNo));
            row.put("r", orNull(loan.remark));
            row.put("p", loan.photo != null ? 1 : 0);
            row.put("d", loan.deleted ? 1 : 0);
            row.put("u", String.valueOf(loan.u));
            data.put(row);
        }
        JSONObject out = new JSONObject();
        out.put("data", data);
        return out;
    }

    /** A repayment: raises the paid amount and, for a journaled loan, books it the other way. */
    JSONObject claimLoan(Store.User me, JSONObject in) {
        Store.Loan loan = store.loan(num(in, "loan_id"));
        if (loan == null || loan.deleted) throw new Backend.Refused("Pinjaman tidak ditemukan");
        Store.Account book = backend.book(me, loan.accountId);
        BigDecimal amount = positive(money(in, "amount"));
        BigDecimal remaining = loan.amount.subtract(loan.paidAmount);
        if (remaining.signum() <= 0) throw new Backend.Refused("Pinjaman ini sudah lunas");
        if (amount.compareTo(remaining) > 0) {
            throw new Backend.Refused("Jumlah melebihi sisa pinjaman (" + remaining.toPlainString() + ")");
        }
        loan.paidAmount = loan.paidAmount.add(amount);
        byte[] photo = Backend.photo(in, "photo");
        if (photo != null) loan.photo = photo;
        loan.u = store.touch();
        if (loan.journaled) {
            Store.Journal journal = store.newJournal(null, book.id, loan.type == 1 ? LOAN_OUT : RECEIVABLE_IN,
                    loan.id, amount, LocalDate.now().toString(), loan.name);
            journal.photo = photo;
        }
        return Backend.reply("200", "Pembayaran pinjaman telah disimpan");
    }

    /** Soft deletes a loan and the journal entries it booked. */
    JSONObject deleteLoan(Store.User me, JSONObject in) {
        Store.Loan loan = store.loan(num(in, "loan_id"));
        if (loan == null || loan.deleted) throw new Backend.Refused("Pinjaman tidak ditemukan");
        Store.Account book = backend.book(me, loan.accountId);
        backend.master(me, store.group(book.groupId));
        loan.deleted = true;
        loan.u = store.touch();
        for (Store.Journal journal : store.journals) {
            if (journal.loanId == loan.id && journal.accountId == book.id && !journal.deleted) {
                journal.deleted = true;
                journal.u = store.touch();
            }
        }
        return Backend.reply("200", "Pinjaman telah dihapus");
    }
}
