// Part of the backend stand-in (stands in for the app's real backend, which can't be had): users
// and groups. Sign-in (which signs up an unknown email), profile and password, groups and their
// members, the group list, and subscriptions (products, refused store validation, unpaid online
// orders, bank transfer proofs). Nothing here makes a user paid.
package backend;

import static backend.Backend.appGroupId;
import static backend.Backend.num;
import static backend.Backend.optText;
import static backend.Backend.roleName;
import static backend.Backend.str;
import static backend.Backend.symbol;
import static backend.Backend.text;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

class People {

    /** What the app adds to a product's price so a bank transfer can be matched (R.integer.last_digit). */
    private static final int LAST_DIGIT = 100;

    private final Backend backend;
    private final Store store;

    People(Backend backend) {
        this.backend = backend;
        this.store = backend.store;
    }

    JSONObject login(Store.User nobody, JSONObject in) throws Exception {
        String email = str(in, "email");
        String password = str(in, "password");
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            throw new Backend.Refused("Email dan kata sandi wajib diisi");
        }
        email = email.trim();
        Store.User user = store.userByEmail(email);
        if (user == null) {
            user = store.newUser(email, password, email.contains("@") ? email.substring(0, email.indexOf('@')) : email);
            Store.Group personal = store.newGroup("Pribadi", null, true);
            store.newMember(personal.id, user.id, 1);
        } else if (!user.password.equals(password)) {
            throw new Backend.Refused("Email atau kata sandi salah");
        }
        Store.Group personal = store.personalGroup(user);
        List<Store.Account> books = store.books(personal.id);
        // A first book that is not set up yet (the app then asks for its name, currency and
        // opening amount): for a new user, and after the personal book moved to a group.
        Store.Account book = books.isEmpty() ? firstBook(personal, user, "IDR") : books.get(0);

        String token = UUID.randomUUID().toString().replace("-", "");
        store.tokens.put(token, user.id);
        JSONObject out = new JSONObject();
        out.put("token", token);
        out.put("user_id", user.id);
        out.put("email", user.email);
        out.put("username", user.name);
        out.put("photo_url", orNull(user.photoUrl));
        out.put("group_id", 0);
        out.put("group_name", personal.name);
        out.put("group_remark", orNull(personal.remark));
        out.put("role_id", 1);
        out.put("role_name", roleName(1));
        out.put("account_id", book.id);
        out.put("account_name", book.name);
        out.put("account_icon", book.icon);
        out.put("account_remark", orNull(book.remark));
        out.put("currency", symbol(book.currency));
        out.put("currency_code", book.currency);
        out.put("date_expire", user.subscribedUntil == null ? JSONObject.NULL : user.subscribedUntil.toString());
        out.put("is_subscribe", store.subscribed(user));
        out.put("is_starter", !book.setUp);
        return out;
    }

    /** A group's first book under the default name and icon, not set up yet. */
    private Store.Account firstBook(Store.Group group, Store.User creator, String currency) {
        return store.newAccount(group.id, creator.id, "Pembukuan", currency, "ic_acc_wallet");
    }

    JSONObject profile(Store.User me, JSONObject in) {
        me.name = text(in, "name", "Nama");
        return Backend.reply("200", "Nama telah diubah");
    }

    JSONObject password(Store.User me, JSONObject in) {
        String current = str(in, "current_password");
        String fresh = text(in, "new_password", "Kata sandi baru");
        if (!me.password.equals(current)) throw new Backend.Refused("Kata sandi saat ini salah");
        if (!fresh.equals(str(in, "confirm_password"))) throw new Backend.Refused("Konfirmasi kata sandi tidak sama");
        me.password = fresh;
        return Backend.reply("200", "Kata sandi telah diubah");
    }

    JSONObject groupUsers(Store.User me, JSONObject in) throws Exception {
        Store.Group group = backend.group(me, num(in, "group_id"));
        JSONArray data = new JSONArray();
        for (Store.Member member : store.members) {
            if (member.groupId != group.id) continue;
            Store.User user = store.user(member.userId);
            JSONObject row = new JSONObject();
            row.put("id", member.id);
            row.put("user_id", user.id);
            row.put("name", user.name);
            row.put("email", user.email);
            row.put("role_name", roleName(member.roleId));
            row.put("photo_url", orNull(user.photoUrl));
            data.put(row);
        }
        JSONObject out = new JSONObject();
        out.put("data", data);
        out.put("is_subscribe", store.subscribed(me));
        return out;
    }

    JSONObject addMember(Store.User me, JSONObject in) {
        Store.Group group = backend.group(me, num(in, "group_id"));
        if (group.personal) throw new Backend.Refused("Grup pribadi tidak dapat memiliki anggota lain");
        backend.master(me, group);
        Store.User user = store.userByEmail(text(in, "email", "Email"));
        if (user == null) throw new Backend.Refused("Email belum terdaftar");
        if (store.member(group.id, user.id) != null) throw new Backend.Refused("Pengguna sudah menjadi anggota grup");
        store.newMember(group.id, user.id, num(in, "role_id"));
        return Backend.reply("200", "Pengguna telah ditambahkan");
    }

    JSONObject deleteMember(Store.User me, JSONObject in) {
        Store.Member member = store.member(num(in, "id"));
        if (member == null) throw new Backend.Refused("Anggota tidak ditemukan");
        Store.Group group = store.group(member.groupId);
        backend.master(me, group);
        if (member.userId == me.id) throw new Backend.Refused("Anda tidak dapat menghapus diri sendiri");
        store.members.remove(member);
        return Backend.reply("200", "Anggota telah dihapus");
    }

    JSONObject addGroup(Store.User me, JSONObject in) {
        Store.Group group = store.newGroup(text(in, "name", "Nama grup"), optText(in, "remark"), false);
        store.newMember(group.id, me.id, 1);
        List<Store.Account> personalBooks = store.books(store.personalGroup(me).id);
        // The app lists and selects only groups that hold a book, so a new group starts with one.
        firstBook(group, me, personalBooks.isEmpty() ? "IDR" : personalBooks.get(0).currency).setUp = true;
        return Backend.reply("200", "Grup telah dibuat");
    }

    JSONObject updateGroup(Store.User me, JSONObject in) {
        Store.Group group = backend.group(me, num(in, "group_id"));
        if (group.personal) throw new Backend.Refused("Nama grup pribadi tidak dapat diubah");
        backend.master(me, group);
        group.name = text(in, "name", "Nama grup");
        group.remark = optText(in, "remark");
        return Backend.reply("200", "Grup telah diubah");
    }

    JSONObject deleteGroup(Store.User me, JSONObject in) {
        Store.Group group = backend.group(me, num(in, "id"));
        if (group.personal) throw new Backend.Refused("Grup pribadi tidak dapat dihapus");
        backend.master(me, group);
        group.deleted = true;
        return Backend.reply("200", "Grup telah dihapus");
    }

    /** The groups I belong to with their first book, plus my personal one (GET /api/group/user). */
    JSONObject myGroups(Store.User me, JSONObject in) throws Exception {
        JSONArray data = new JSONArray();
        for (Store.Member member : store.members) {
            Store.Group group = store.group(member.groupId);
            if (member.userId != me.id || group.personal || group.deleted) continue;
            int count = 0;
            for (Store.Member other : store.members) if (other.groupId == group.id) count++;
            JSONObject row = bookKeys(store.books(group.id));
            row.put("group_id", appGroupId(group));
            row.put("group_count", count);
            row.put("group_name", group.name);
            row.put("group_remark", orNull(group.remark));
            row.put("role_id", member.roleId);
            row.put("role_name", roleName(member.roleId));
            data.put(row);
        }
        JSONObject out = new JSONObject();
        out.put("data", data);
        out.put("data_personal", bookKeys(store.books(store.personalGroup(me).id)));
        out.put("is_subscribe", store.subscribed(me));
        return out;
    }

    /** account_id (null without a book), account_name, account_remark, img_android, currency of the first book. */
    private static JSONObject bookKeys(List<Store.Account> books) throws Exception {
        JSONObject row = new JSONObject();
        if (books.isEmpty()) {
            row.put("account_id", JSONObject.NULL);
            return row;
        }
        Store.Account book = books.get(0);
        row.put("account_id", book.id);
        row.put("account_name", book.name);
        row.put("account_remark", orNull(book.remark));
        row.put("img_android", book.icon);
        row.put("currency", book.currency);
        return row;
    }

    JSONObject products(Store.User me, JSONObject in) throws Exception {
        JSONArray data = new JSONArray();
        for (Store.Product product : store.products) {
            JSONObject row = new JSONObject();
            row.put("id", product.id);
            row.put("name", product.name);
            row.put("price", product.price.toPlainString());
            row.put("sku_android", product.sku);
            data.put(row);
        }
        JSONArray banks = new JSONArray();
        for (Store.BankAccount bank : store.bankAccounts) {
            JSONObject row = new JSONObject();
            row.put("account_no", bank.accountNo);
            row.put("bank_name", bank.bankName);
            row.put("name", bank.name);
            banks.put(row);
        }
        JSONObject out = new JSONObject();
        out.put("data", data);
        out.put("bank_account", banks);
        out.put("transfer", transfers(me));
        // Shown as "day month year"; a user who never paid gets the day of sign-up.
        out.put("end_subs", (me.subscribedUntil != null ? me.subscribedUntil : me.registered)
                .format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
        return out;
    }

    /** The user's transfers, newest first, with the amount to pay (price plus the matching code). */
    private JSONArray transfers(Store.User me) throws Exception {
        JSONArray data = new JSONArray();
        for (int i = store.transfers.size() - 1; i >= 0; i--) {
            Store.Transfer transfer = store.transfers.get(i);
            if (transfer.userId != me.id) continue;
            JSONObject row = new JSONObject();
            row.put("id", transfer.id);
            row.put("invoice_no", transfer.invoiceNo);
            row.put("product_plan_name", store.product(transfer.productId).name);
            row.put("date", orNull(transfer.date));
            row.put("status", transfer.status);
            row.put("amount", transfer.amount.toPlainString());
            data.put(row);
        }
        return data;
    }

    JSONObject validate(Store.User me, JSONObject in) {
        throw new Backend.Refused("Pembelian tidak dapat diverifikasi, silakan hubungi layanan pelanggan");
    }

    JSONObject purchase(Store.User me, JSONObject in) throws Exception {
        Store.Product product = store.product(num(in, "plan_id"));
        if (product == null) throw new Backend.Refused("Paket tidak ditemukan");
        Store.Order order = store.newOrder(me.id, product);
        JSONObject out = new JSONObject();
        out.put("data", "http://127.0.0.1:" + backend.port + "/pay/" + order.id);
        return out;
    }

    JSONObject transfer(Store.User me, JSONObject in) throws Exception {
        Store.Product product = store.product(num(in, "product_plan_id"));
        if (product == null) throw new Backend.Refused("Paket tidak ditemukan");
        byte[] proof = Backend.photo(in, "prove_img");
        if (proof == null) throw new Backend.Refused("Bukti transfer wajib dilampirkan");
        Store.Transfer transfer = store.newTransfer(me.id, product,
                product.price.add(BigDecimal.valueOf(LAST_DIGIT + me.id)), "uploaded");
        transfer.proof = proof;
        JSONObject out = new JSONObject();
        out.put("data", transfers(me));
        out.put("message", "Bukti transfer telah dikirim dan menunggu pemeriksaan");
        return out;
    }

    static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }
}
