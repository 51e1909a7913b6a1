// Part of the backend stand-in (stands in for the app's real backend, which can't be had): the
// in-memory store. Plain public rows in public lists; only test code may change them directly
// (e.g. set User.subscribedUntil to make a user paid, or remove a token from tokens to expire a
// session). The server works on it while holding its lock (synchronized (store)).
package backend;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Store {

    public static class User {
        public int id;
        public String email;
        public String password;
        public String name;
        public String photoUrl;
        public LocalDate registered;
        /** Last day of the paid subscription; null = never paid. Only test code sets it. */
        public LocalDate subscribedUntil;
    }

    /** A group; every user has one personal group, which the app calls group 0. */
    public static class Group {
        public int id;
        public String name;
        public String remark;
        public boolean personal;
        public boolean deleted;
    }

    public static class Member {
        public int id;
        public int groupId;
        public int userId;
        public int roleId;
    }

    /** A book ("account" in the app). */
    public static class Account {
        public int id;
        public int groupId;
        public int creatorId;
        public String name;
        public String currency;
        public String icon;
        public String remark;
        public boolean setUp;
        public boolean deleted;
    }

    public static class Category {
        public int id;
        /** 0 for the general categories, shared by every group. */
        public int groupId;
        public int inOut;
        public boolean general;
        public String icon;
        public String name;
        public String remark;
        public boolean deleted;
        public long u;
    }

    public static class Journal {
        public String id;
        public int accountId;
        public int categoryId;
        public int loanId;
        public BigDecimal amount;
        public String date;
        public String remark;
        public byte[] photo;
        public boolean deleted;
        public long u;
    }

    public static class Loan {
        public int id;
        public int accountId;
        /** 1 a loan taken (hutang), 2 a receivable (piutang). */
        public int type;
        public String loanNo;
        public BigDecimal amount;
        public BigDecimal paidAmount;
        public boolean journaled;
        public String dueDate;
        public String name;
        public String phoneNo;
        public String remark;
        public byte[] photo;
        public boolean deleted;
        public long u;
    }

    public static class Product {
        public int id;
        public String name;
        public BigDecimal price;
        public String sku;
    }

    public static class BankAccount {
        public String accountNo;
        public String bankName;
        public String name;
    }

    /** A bank transfer proof sent for a product; status declined, accepted, pending or uploaded. */
    public static class Transfer {
        public int id;
        public int userId;
        public int productId;
        public String invoiceNo;
        public BigDecimal amount;
        public String date;
        public String status;
        public byte[] proof;
    }

    /** An online payment order; it stays unpaid here. */
    public static class Order {
        public int id;
        public int userId;
        public int productId;
        public BigDecimal amount;
        public String date;
    }

    /** Bearer token to user id. */
    public final Map<String, Integer> tokens = new HashMap<>();
    public final List<User> users = new ArrayList<>();
    public final List<Group> groups = new ArrayList<>();
    public final List<Member> members = new ArrayList<>();
    public final List<Account> accounts = new ArrayList<>();
    public final List<Category> categories = new ArrayList<>();
    public final List<Journal> journals = new ArrayList<>();
    public final List<Loan> loans = new ArrayList<>();
    public final List<Product> products = new ArrayList<>();
    public final List<BankAccount> bankAccounts = new ArrayList<>();
    public final List<Transfer> transfers = new ArrayList<>();
    public final List<Order> orders = new ArrayList<>();
    /** The newest app version (its version code) that the journal sync announces. */
    public int versionAndroid = 20725;

    /** The sync marker: grows on every change of a category, journal or loan row. */
    private long lastU;
    private int lastUser, lastGroup, lastMember, lastAccount, lastCategory = 99, lastJournal,
            lastLoan, lastTransfer, lastOrder;

    public Store() {
        general(1, 1, "ic_kat_general", "Umum");
        general(2, 0, "ic_kat_general", "Umum");
        general(3, 1, "ic_kat_balance", "Saldo");
        general(4, 1, "ic_kat_loan", "Hutang");
        general(5, 0, "ic_kat_loan", "Hutang");
        general(6, 0, "ic_kat_receivable", "Piutang");
        general(7, 1, "ic_kat_receivable", "Piutang");
        general(8, 0, "ic_kat_food", "Makanan");
        general(9, 0, "ic_kat_transport", "Transportasi");
        general(10, 0, "ic_kat_electronic", "Elektronik");
        general(11, 0, "ic_kat_load", "Beban");
        product("7 Hari", "15000", "sub_7_hari");
        product("1 Bulan", "35000", "sub_1_bulan");
        product("6 Bulan", "180000", "sub_6_bulan");
        product("12 Bulan", "300000", "sub_12_bulan");
        bank("1234567890", "Bank Contoh", "PT Kas Contoh");
        bank("9876543210", "Bank Teladan", "PT Kas Contoh");
    }

    private void general(int id, int inOut, String icon, String name) {
        Category c = new Category();
        c.id = id;
        c.inOut = inOut;
        c.general = true;
        c.icon = icon;
        c.name = name;
        c.u = touch();
        categories.add(c);
    }

    private void product(String name, String price, String sku) {
        Product p = new Product();
        p.id = products.size() + 1;
        p.name = name;
        p.price = new BigDecimal(price);
        p.sku = sku;
        products.add(p);
    }

    private void bank(String accountNo, String bankName, String name) {
        BankAccount b = new BankAccount();
        b.accountNo = accountNo;
        b.bankName = bankName;
        b.name = name;
        bankAccounts.add(b);
    }

    /** The next sync marker. */
    public long touch() {
        return ++lastU;
    }

    public boolean subscribed(User user) {
        return user.subscribedUntil != null && !user.subscribedUntil.isBefore(LocalDate.now());
    }

    // ---- creating rows (each gets the next id of its kind)

    public User newUser(String email, String password, String name) {
        User user = new User();
        user.id = ++lastUser;
        user.email = email;
        user.password = password;
        user.name = name;
        user.registered = LocalDate.now();
        users.add(user);
        return user;
    }

    public Group newGroup(String name, String remark, boolean personal) {
        Group group = new Group();
        group.id = ++lastGroup;
        group.name = name;
        group.remark = remark;
        group.personal = personal;
        groups.add(group);
        return group;
    }

    public Member newMember(int groupId, int userId, int roleId) {
        Member member = new Member();
        member.id = ++lastMember;
        member.groupId = groupId;
        member.userId = userId;
        member.roleId = roleId;
        members.add(member);
        return member;
    }

    public Account newAccount(int groupId, int creatorId, String name, String currency, String icon) {
        Account account = new Account();
        account.id = ++lastAccount;
        account.groupId = groupId;
        account.creatorId = creatorId;
        account.name = name;
        account.currency = currency;
        account.icon = icon;
        accounts.add(account);
        return account;
    }

    public Category newCategory(int groupId, int inOut, String icon, String name, String remark) {
        Category category = new Category();
        category.id = ++lastCategory;
        category.groupId = groupId;
        category.inOut = inOut;
        category.icon = icon;
        category.name = name;
        category.remark = remark;
        category.u = touch();
        categories.add(category);
        return category;
    }

    /** A journal entry; id null means the server names it. */
    public Journal newJournal(String id, int accountId, int categoryId, int loanId, BigDecimal amount,
                              String date, String remark) {
        Journal journal = new Journal();
        journal.id = id != null ? id : "j" + (++lastJournal);
        journal.accountId = accountId;
        journal.categoryId = categoryId;
        journal.loanId = loanId;
        journal.amount = amount;
        journal.date = date;
        journal.remark = remark;
        journal.u = touch();
        journals.add(journal);
        return journal;
    }

    public Loan newLoan(int accountId, int type, BigDecimal amount) {
        Loan loan = new Loan();
        loan.id = ++lastLoan;
        loan.accountId = accountId;
        loan.type = type;
        loan.amount = amount;
        loan.paidAmount = BigDecimal.ZERO;
        loan.u = touch();
        loans.add(loan);
        return loan;
    }

    public Transfer newTransfer(int userId, Product product, BigDecimal amount, String status) {
        Transfer transfer = new Transfer();
        transfer.id = ++lastTransfer;
        transfer.userId = userId;
        transfer.productId = product.id;
        transfer.amount = amount;
        transfer.date = LocalDate.now().toString();
        transfer.invoiceNo = "INV/" + transfer.date.replace("-", "") + "/" + transfer.id;
        transfer.status = status;
        transfers.add(transfer);
        return transfer;
    }

    public Order newOrder(int userId, Product product) {
        Order order = new Order();
        order.id = ++lastOrder;
        order.userId = userId;
        order.productId = product.id;
        order.amount = product.price;
        order.date = LocalDate.now().toString();
        orders.add(order);
        return order;
    }

    // ---- finding rows (null when there is none)

    private static <T> T first(List<T> rows, Predicate<T> match) {
        for (T row : rows) if (match.test(row)) return row;
        return null;
    }

    public User user(int id) {
        return first(users, user -> user.id == id);
    }

    public User userByEmail(String email) {
        return first(users, user -> user.email.equalsIgnoreCase(email));
    }

    public Group group(int id) {
        return first(groups, group -> group.id == id);
    }

    public Group personalGroup(User user) {
        for (Member member : members) {
            Group group = group(member.groupId);
            if (member.userId == user.id && group.personal) return group;
        }
        return null;
    }

    public Member member(int groupId, int userId) {
        return first(members, member -> member.groupId == groupId && member.userId == userId);
    }

    public Member member(int id) {
        return first(members, member -> member.id == id);
    }

    public Account account(int id) {
        return first(accounts, account -> account.id == id);
    }

    /** The group's live books, lowest id first. */
    public List<Account> books(int groupId) {
        List<Account> list = new ArrayList<>();
        for (Account account : accounts) if (account.groupId == groupId && !account.deleted) list.add(account);
        return list;
    }

    public Category category(int id) {
        return first(categories, category -> category.id == id);
    }

    public Journal journal(String id) {
        return first(journals, journal -> journal.id.equals(id));
    }

    public Loan loan(int id) {
        return first(loans, loan -> loan.id == id);
    }

    public Product product(int id) {
        return first(products, product -> product.id == id);
    }

    public Transfer transfer(int id) {
        return first(transfers, transfer -> transfer.id == id);
    }

    public Order order(int id) {
        return first(orders, order -> order.id == id);
    }
}
