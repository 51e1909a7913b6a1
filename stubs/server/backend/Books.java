// Part of the backend stand-in (stands in for the app's real backend, which can't be had): books
// ("accounts") and categories. Listing, adding, editing, setting up (with the opening amount as a
// "Saldo" entry), soft deleting and moving books between groups, moving money between books, the
// group balance up to a date, and each group's categories with their sync.
package backend;

import static backend.Backend.date;
import static backend.Backend.money;
import static backend.Backend.num;
import static backend.Backend.optNum;
import static backend.Backend.optText;
import static backend.Backend.roleName;
import static backend.Backend.str;
import static backend.Backend.text;
import static backend.People.orNull;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class Books {

    /** The app's arr_kat_icon, by icon id (1 first). */
    private static final String[] CATEGORY_ICONS = {"ic_kat_other", "ic_kat_general", "ic_kat_balance",
            "ic_kat_loan", "ic_kat_receivable", "ic_kat_food", "ic_kat_transport", "ic_kat_electronic",
            "ic_kat_load", "ic_kat_transfer", "ic_kat_shopping", "ic_kat_bill", "ic_kat_health",
            "ic_kat_education", "ic_kat_salary", "ic_kat_gift"};
    /** The app's arr_acc_icon, by icon id (1 first). */
    private static final String[] ACCOUNT_ICONS = {"ic_acc_wallet", "ic_acc_bank", "ic_acc_cash",
            "ic_acc_card", "ic_acc_saving"};

    /** General categories the server books into. */
    static final int GENERAL_IN = 1, GENERAL_OUT = 2, BALANCE_IN = 3;

    private final Backend backend;
    private final Store store;

    Books(Backend backend) {
        this.backend = backend;
        this.store = backend.store;
    }

    JSONObject reserve(Store.User me, JSONObject in) throws Exception {
        Store.Group group = backend.group(me, num(in, "group_id"));
        Store.Member member = store.member(group.id, me.id);
        JSONArray mine = new JSONArray();
        JSONArray all = new JSONArray();
        for (Store.Account book : store.books(group.id)) {
            if (book.creatorId == me.id) mine.put(bookRow(book));
            JSONObject row = bookRow(book);
            row.put("role_name", roleName(member.roleId));
            row.put("role_id", member.roleId);
            all.put(row);
        }
        JSONObject out = new JSONObject();
        out.put("data", mine);
        out.put("data_account", all);
        out.put("date_expire", me.subscribedUntil == null ? JSONObject.NULL : me.subscribedUntil.toString());
        out.put("date_current", LocalDate.now().toString());
        out.put("is_subscribe", store.subscribed(me));
        return out;
    }

    private static JSONObject bookRow(Store.Account book) throws Exception {
        JSONObject row = new JSONObject();
        row.put("account_id", book.id);
        row.put("name", book.name);
        row.put("remark", orNull(book.remark));
        row.put("img", book.icon);
        row.put("currency", book.currency);
        return row;
    }

    /** Moves a book into another of my groups; its entries take like-named categories there. */
    JSONObject migrate(Store.User me, JSONObject in) {
        Store.Account book = backend.book(me, num(in, "account_id"));
        backend.master(me, store.group(book.groupId));
        Store.Group target = backend.group(me, num(in, "group_id"));
        if (target.id == book.groupId) throw new Backend.Refused("Pembukuan sudah berada di grup ini");
        book.groupId = target.id;
        for (Store.Journal journal : store.journals) {
            Store.Category category = store.category(journal.categoryId);
            if (journal.accountId != book.id || category == null || category.general) continue;
            journal.categoryId = categoryIn(target, category).id;
            journal.u = store.touch();
        }
        return Backend.reply("200", "Pembukuan telah dipindahkan ke grup " + target.name);
    }

    private Store.Category categoryIn(Store.Group group, Store.Category like) {
        for (Store.Category category : store.categories) {
            if (category.groupId == group.id && !category.general && !category.deleted
                    && category.inOut == like.inOut && category.name.equalsIgnoreCase(like.name)) {
                return category;
            }
        }
        return store.newCategory(group.id, like.inOut, like.icon, like.name, like.remark);
    }

    JSONObject add(Store.User me, JSONObject in) {
        Store.Group group = backend.group(me, num(in, "group_id"));
        backend.master(me, group);
        Store.Account book = store.newAccount(group.id, me.id, text(in, "name", "Nama pembukuan"),
                currency(in), icon(ACCOUNT_ICONS, in));
        book.remark = optText(in, "remark");
        book.setUp = true;
        openingBalance(book, money(in, "amount"));
        return Backend.reply("200", "Pembukuan telah dibuat");
    }

    JSONObject update(Store.User me, JSONObject in) {
        Store.Account book = backend.book(me, num(in, "account_id"));
        backend.master(me, store.group(book.groupId));
        edit(book, in);
        return Backend.reply("200", "Pembukuan telah diubah");
    }

    /** Sets up a first book and books its opening amount. */
    JSONObject fund(Store.User me, JSONObject in) {
        Store.Account book = backend.book(me, num(in, "account_id"));
        backend.master(me, store.group(book.groupId));
        if (book.setUp) throw new Backend.Refused("Pembukuan ini sudah disiapkan");
        edit(book, in);
        book.setUp = true;
        openingBalance(book, money(in, "amount"));
        return Backend.reply("200", "Pembukuan telah disiapkan");
    }

    private void edit(Store.Account book, JSONObject in) {
        book.name = text(in, "name", "Nama pembukuan");
        book.currency = currency(in);
        book.icon = icon(ACCOUNT_ICONS, in);
        book.remark = optText(in, "remark");
    }

    private void openingBalance(Store.Account book, BigDecimal amount) {
        if (amount.signum() > 0) {
            store.newJournal(null, book.id, BALANCE_IN, 0, amount, LocalDate.now().toString(), "Saldo awal");
        }
    }

    private static String currency(JSONObject in) {
        String code = text(in, "currency", "Mata uang");
        if (code.length() != 3) throw new Backend.Refused("Mata uang tidak valid: " + code);
        return code;
    }

    private static String icon(String[] icons, JSONObject in) {
        int id = optNum(in, "icon_id", 1);
        return id >= 1 && id <= icons.length ? icons[id - 1] : icons[0];
    }

    JSONObject delete(Store.User me, JSONObject in) {
        Store.Account book = backend.book(me, num(in, "id"));
        backend.master(me, store.group(book.groupId));
        if (store.books(book.groupId).size() == 1) throw new Backend.Refused("Pembukuan terakhir grup tidak dapat dihapus");
        book.deleted = true;
        return Backend.reply("200", "Pembukuan telah dihapus");
    }

    /** Moves money between two books: an expense out of one and an income into the other. */
    JSONObject mutate(Store.User me, JSONObject in) {
        Store.Account from = backend.book(me, num(in, "account_id_from"));
        Store.Account to = backend.book(me, num(in, "account_id_to"));
        if (from.id == to.id) throw new Backend.Refused("Pembukuan asal dan tujuan sama");
        if (!from.currency.equals(to.currency)) throw new Backend.Refused("Mata uang kedua pembukuan berbeda");
        BigDecimal amount = money(in, "amount");
        if (amount.signum() <= 0) throw new Backend.Refused("Jumlah harus lebih dari 0");
        String day = date(in, "date");
        String remark = optText(in, "remark");
        store.newJournal(null, from.id, GENERAL_OUT, 0, amount, day, remark != null ? remark : "Mutasi ke " + to.name);
        store.newJournal(null, to.id, GENERAL_IN, 0, amount, day, remark != null ? remark : "Mutasi dari " + from.name);
        return Backend.reply("200", "Mutasi telah disimpan");
    }

    /** Income and expense up to a date over the group's books in the book's currency. */
    JSONObject balance(Store.User me, JSONObject in) throws Exception {
        Store.Account book = backend.book(me, num(in, "account_id"));
        String day = date(in, "date");
        BigDecimal income = BigDecimal.ZERO, expense = BigDecimal.ZERO;
        for (Store.Account other : store.books(book.groupId)) {
            if (!other.currency.equals(book.currency)) continue;
            for (Store.Journal journal : store.journals) {
                Store.Category category = store.category(journal.categoryId);
                if (journal.accountId != other.id || journal.deleted || category == null
                        || journal.date.compareTo(day) > 0) {
                    continue;
                }
                if (category.inOut == 1) income = income.add(journal.amount);
                else expense = expense.add(journal.amount);
            }
        }
        JSONObject out = new JSONObject();
        out.put("amount_in", income.toPlainString());
        out.put("amount_out", expense.toPlainString());
        return out;
    }

    JSONObject syncCategories(Store.User me, JSONObject in) throws Exception {
        Store.Group group = backend.group(me, num(in, "group_id"));
        JSONObject out = new JSONObject();
        out.put("data", categoryRows(group, after(in)));
        out.put("is_subscribe", store.subscribed(me));
        return out;
    }

    /** The general categories and the group's own, changed after a marker, ascending by u. */
    JSONArray categoryRows(Store.Group group, long after) throws Exception {
        List<Store.Category> rows = new ArrayList<>();
        for (Store.Category category : store.categories) {
            if ((category.general || category.groupId == group.id) && category.u > after) rows.add(category);
        }
        rows.sort(Comparator.comparingLong(category -> category.u));
        JSONArray data = new JSONArray();
        for (Store.Category category : rows) {
            JSONObject row = new JSONObject();
            row.put("i", category.id);
            row.put("o", category.inOut);
            row.put("g", category.general ? 1 : 0);
            row.put("m", category.icon);
            row.put("n", category.name);
            row.put("r", orNull(category.remark));
            row.put("d", category.deleted ? 1 : 0);
            row.put("u", String.valueOf(category.u));
            data.put(row);
        }
        return data;
    }

    /** The sent up_date marker; 0 (everything) when absent. */
    static long after(JSONObject in) {
        String marker = str(in, "up_date");
        return marker == null || marker.trim().isEmpty() ? 0 : Long.parseLong(marker.trim());
    }

    JSONObject addCategory(Store.User me, JSONObject in) {
        Store.Group group = backend.group(me, num(in, "group_id"));
        int inOut = num(in, "in_out");
        if (inOut != 0 && inOut != 1) throw new Backend.Refused("Jenis kategori tidak valid");
        store.newCategory(group.id, inOut, icon(CATEGORY_ICONS, in), text(in, "name", "Nama kategori"),
                optText(in, "remark"));
        return Backend.reply("200", "Kategori telah dibuat");
    }

    JSONObject updateCategory(Store.User me, JSONObject in) {
        Store.Category category = ownCategory(me, in);
        category.name = text(in, "name", "Nama kategori");
        category.icon = icon(CATEGORY_ICONS, in);
        category.remark = optText(in, "remark");
        category.u = store.touch();
        return Backend.reply("200", "Kategori telah diubah");
    }

    JSONObject deleteCategory(Store.User me, JSONObject in) {
        Store.Category category = ownCategory(me, in);
        category.deleted = true;
        category.u = store.touch();
        return Backend.reply("200", "Kategori telah dihapus");
    }

    /** A live group category that I may change (as the group's master). */
    private Store.Category ownCategory(Store.User me, JSONObject in) {
        Store.Category category = store.category(num(in, "id"));
        if (category == null || category.deleted) throw new Backend.Refused("Kategori tidak ditemukan");
        if (category.general) throw new Backend.Refused("Kategori umum tidak dapat diubah");
        Store.Group group = store.group(category.groupId);
        if (group.deleted) throw new Backend.Refused("Grup tidak ditemukan");
        backend.master(me, group);
        return category;
    }
}
