/*
 * Stores, reads and sums money entries kept in the SQLite "journal" table, joining "category" to
 * learn whether each entry counts as income (in_out 1) or expense (in_out 0). Rows are never
 * removed: a deleted flag hides them from lists and sums, and a synced flag marks rows still to be
 * uploaded. save and delete clear or set these flags, list_unsynced gathers pending rows as
 * compact JSON, and mark_sync sets synced back to 1. The remaining methods build filtered lists,
 * balances, period totals and chart series. Most methods open their own database from dbHelper and
 * close it before returning, while getTotalDate works on a database its caller opened.
 */
package com.elrito.bukurekeningonline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JournalRepo {
    /**
     * Source of every database handle opened in this class.
     */
    private DBHelper dbHelper;
    /**
     * Used to read the paging limit resource in list and to show Toast messages when a sum query
     * fails.
     */
    private Context context;

    public JournalRepo(Context c) {
        context = c;
        dbHelper = new DBHelper(c);
    }

    /**
     * Returns up to R.integer.paging_max non-deleted rows of one account, starting at offset 0, as
     * maps of column name to text. category_id 0 means all categories, in_out 2 means both income
     * and expense, and a null or empty query skips the remark search. The date bounds are
     * inclusive and compared as text, so they must be written in the same form as the stored
     * dates.
     */
    public ArrayList<HashMap<String, String>> list(
            int account_id,
            String date_start,
            String date_end,
            int category_id,
            int in_out,
            String query,
            String order) {
        ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT " +
                "journal.id as id," +
                "journal.amount as amount," +
                "journal.date as date," +
                "category.img as img," +
                "category.in_out as in_out," +
                "journal.loan_id as loan_id," +
                "journal.remark as remark," +
                "category.name as category_name," +
                "journal.synced as synced " +
                "FROM journal " +
                "INNER JOIN category on journal.category_id = category.id");

        sql.append(" WHERE journal.deleted = 0");
        sql.append(" AND journal.account_id = " + account_id);
        sql.append(" AND journal.date BETWEEN ? AND ?");

        ArrayList<String> args = new ArrayList<String>();
        args.add(date_start);
        args.add(date_end);

        if (category_id != 0) {
            sql.append(" AND journal.category_id = " + category_id);
        }

        if (in_out != 2) {
            sql.append(" AND category.in_out = " + in_out);
        }

        // the search text is bound as an argument
        if (query != null && !query.equals("")) {
            sql.append(" AND journal.remark LIKE ?");
            args.add("%" + query + "%");
        }

        // Only "DESC", in any case and with surrounding spaces, gives descending order. Null or
        // any other text falls back to ascending.
        String direction = (order != null && "DESC".equalsIgnoreCase(order.trim())) ? "DESC" : "ASC";
        // journal.id breaks ties between rows with the same date, so paging sees a stable order.
        sql.append(" ORDER BY journal.date " + direction + ", journal.id " + direction);
        sql.append(" LIMIT 0," + context.getResources().getInteger(R.integer.paging_max));

        Cursor cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]));

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> item = new HashMap<String, String>();

                item.put("id", cursor.getString(cursor.getColumnIndex("id")));
                // Formats the amount without a trailing fraction: a stored 1500.0 becomes the
                // BigDecimal 1500.0, stripTrailingZeros gives 1.5E+3, and toPlainString prints
                // "1500". A stored 1500.50 prints "1500.5".
                item.put("amount", BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("amount"))).stripTrailingZeros().toPlainString());
                item.put("date", cursor.getString(cursor.getColumnIndex("date")));
                item.put("img", cursor.getString(cursor.getColumnIndex("img")));
                item.put("in_out", cursor.getString(cursor.getColumnIndex("in_out")));
                item.put("loan_id", cursor.getString(cursor.getColumnIndex("loan_id")));
                item.put("remark", cursor.getString(cursor.getColumnIndex("remark")));
                item.put("category_name", cursor.getString(cursor.getColumnIndex("category_name")));
                item.put("synced", cursor.getString(cursor.getColumnIndex("synced")));

                itemList.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();

        db.close();

        return itemList;
    }

    /**
     * Inserts the entry or, when a row with the same id already exists, overwrites every listed
     * column. The synced value is written exactly as the caller set it on obj. Any exception is
     * caught here, so the method returns normally whether or not the write succeeded.
     */
    public void save(Journal obj) {

        try {
            // exist opens and closes its own database, so it runs before the writable handle below
            // is taken.
            Boolean exist = exist(obj.id);

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("id", obj.id);
            values.put("account_id", obj.account_id);
            values.put("category_id", obj.category_id);
            values.put("loan_id", obj.loan_id);
            // The NUMERIC column keeps the amount as a number. Reads take it with getDouble: getString
            // would turn a fractional one into a float text of only 6 significant digits.
            values.put("amount", obj.amount.toString());
            values.put("date", obj.date);
            values.put("remark", obj.remark);
            values.put("photod", obj.photod);
            values.put("deleted", obj.deleted);
            values.put("synced", obj.synced);

            if (exist == true) {
                db.update("journal", values, "id = ?", new String[]{obj.id});
            } else {
                db.insert("journal", null, values);
            }

            db.close();

        } catch (Exception e) {
        }

    }

    /**
     * Soft delete: the row stays in the table with deleted set to 1, so list and every sum skip
     * it. Setting synced to 0 puts the row back in the list_unsynced queue, which carries the
     * deleted flag along.
     */
    public void delete(Journal obj) {

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("deleted", 1);
            values.put("synced", 0);

            db.update("journal", values, "id = ?", new String[]{obj.id});

            db.close();
        } catch (Exception e) {
        }

    }

    /**
     * True when at least one journal row has this id, whatever its deleted or synced flags.
     */
    public Boolean exist(String id) {
        Boolean exist = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String query = "SELECT * FROM journal WHERE id = ?";
        Cursor cursor = db.rawQuery(query, new String[]{id});
        if (cursor.getCount() > 0) {
            exist = true;
        } else {
            exist = false;
        }

        cursor.close();

        db.close();

        return exist;
    }

    /**
     * Returns a Journal filled from the row with this id. When no row matches, the new Journal
     * keeps its constructor's values, and obj.id is left unset.
     */
    public Journal detail(String id) {
        Journal obj = new Journal();
        SQLiteDatabase db = dbHelper.getReadableDatabase();


        String sql = "SELECT * FROM journal WHERE id = ?";
        Cursor cursor = db.rawQuery(sql, id == null ? null : new String[]{id});

        if (cursor.moveToFirst()) {
            do {
                obj.id = id;
                obj.account_id = cursor.getInt(cursor.getColumnIndex("account_id"));
                obj.category_id = cursor.getInt(cursor.getColumnIndex("category_id"));
                obj.loan_id = cursor.getInt(cursor.getColumnIndex("loan_id"));
                obj.amount = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("amount")));
                obj.date = cursor.getString(cursor.getColumnIndex("date"));
                obj.remark = cursor.getString(cursor.getColumnIndex("remark"));
                obj.photod = cursor.getInt(cursor.getColumnIndex("photod"));
                obj.deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
                obj.synced = cursor.getInt(cursor.getColumnIndex("synced"));
            } while (cursor.moveToNext());
        }

        cursor.close();

        db.close();

        return obj;
    }

    /**
     * Balance of one account over all non-deleted rows: total income minus total expense. For
     * example, income 500000 and expense 125000.5 give 374999.5. Sums pass through a double before
     * becoming a BigDecimal.
     */
    public BigDecimal getBalance(int account_id) {
        BigDecimal balance = new BigDecimal("0");
        BigDecimal income = new BigDecimal("0");
        BigDecimal expense = new BigDecimal("0");

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // income
        StringBuilder sql1 = new StringBuilder();
        String query1 = "SELECT SUM(journal.amount) as amount " +
                "FROM journal " +
                "INNER JOIN category on journal.category_id = category.id " +
                "WHERE journal.deleted = 0";
        sql1.append(query1);
        sql1.append(" AND journal.account_id = " + account_id);
        sql1.append(" AND category.in_out = 1");
        Cursor cursor1 = db.rawQuery(sql1.toString(), null);
        if (cursor1.moveToFirst()) {
            do {
                // SUM returns one row holding NULL when no rows match, so this check keeps the
                // starting zero instead of reading NULL.
                if (!cursor1.isNull(cursor1.getColumnIndex("amount"))) {
                    income = BigDecimal.valueOf(cursor1.getDouble(cursor1.getColumnIndex("amount")));
                }

            } while (cursor1.moveToNext());
        }

        // expense
        StringBuilder sql2 = new StringBuilder();
        String query2 = "SELECT SUM(journal.amount) as amount " +
                "FROM journal " +
                "INNER JOIN category on journal.category_id = category.id " +
                "WHERE journal.deleted = 0";
        sql2.append(query2);
        sql2.append(" AND journal.account_id = " + account_id);
        sql2.append(" AND category.in_out = 0");
        Cursor cursor2 = db.rawQuery(sql2.toString(), null);
        if (cursor2.moveToFirst()) {
            do {
                if (!cursor2.isNull(cursor2.getColumnIndex("amount"))) {
                    expense = BigDecimal.valueOf(cursor2.getDouble(cursor2.getColumnIndex("amount")));
                }

            } while (cursor2.moveToNext());
        }

        // The two cursors stay open until the subtraction is done. Both are closed before the
        // database is closed.
        balance = income.subtract(expense);

        cursor1.close();
        cursor2.close();

        db.close();

        return balance;
    }

    /**
     * Sums one direction (in_out) of one account for the period named by group. The period is
     * counted around today's date from Calendar.getInstance(). "monthly" covers the current month,
     * "weekly" covers Sunday through Saturday of the current week, and "daily" covers today. Any
     * other group text adds no date filter, so the sum covers every date.
     */
    public BigDecimal getTotal(int account_id, String group, Calendar calendar, int in_out) {
        Calendar c = Calendar.getInstance();
        BigDecimal total = new BigDecimal("0");

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT SUM(journal.amount) as amount FROM journal " +
                "INNER JOIN category on journal.category_id = category.id");

        sql.append(" WHERE journal.deleted = 0");
        sql.append(" AND journal.account_id = " + account_id);
        sql.append(" AND category.in_out = " + in_out);

        if (group.equals("monthly")) {
            // Matches every date of the current month by its year-month prefix, in the same padded
            // form that listLineValue builds.
            sql.append(" AND journal.date LIKE '" + c.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf(c.get(Calendar.MONTH) + 1)) + "-%'");
        } else if (group.equals("weekly")) {
            // This steps back to the Sunday of the current week, whatever the locale's first day.
            c.add(Calendar.DATE, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String startDate = null;
            String endDate = null;
            // c starts on Sunday and moves forward one day per pass. Pass 0 records Sunday as
            // startDate, and pass 6 records the following Saturday as endDate. On a Wednesday,
            // DAY_OF_WEEK is 4, so the step above moves 3 days back.
            for (int i = 0; i < 7; i++) {
                if(i == 0){
                    startDate = dateFormat.format(c.getTime());
                } else if(i == 6) {
                    endDate = dateFormat.format(c.getTime());
                }
                c.add(Calendar.DATE, 1);
            }

            sql.append(" AND journal.date BETWEEN '" + startDate + "' AND '" + endDate + "'");
        } else if (group.equals("daily")) {
            // Exact match on today's date string built from year, month and day.
            sql.append(" AND journal.date = '" + c.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf(c.get(Calendar.MONTH) + 1)) + "-" + Helper.settle2PadLeft(String.valueOf(c.get(Calendar.DATE))) + "'");
        }

        Cursor cursor = db.rawQuery(sql.toString(), null);

        if (cursor.moveToFirst()) {
            do {
                if (!cursor.isNull(cursor.getColumnIndex("amount"))) {
                    total = BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("amount")));
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        db.close();

        return total;
    }

    /**
     * Collects up to 200 rows of the account whose synced flag is 0. Deleted rows are included on
     * purpose, so that deletions are sent as well. Each row becomes a JSONObject with one-letter
     * keys, and the amount is formatted as in list. Only JSONException is caught.
     */
    public JSONArray list_unsynced(int account_id) {
        JSONArray items = new JSONArray();

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            StringBuilder sql = new StringBuilder();

            String query = "SELECT * FROM journal WHERE synced = 0";
            sql.append(query);
            sql.append(" AND account_id = " + account_id);
            sql.append(" LIMIT 0,200");

            JSONObject item = new JSONObject();

            Cursor cursor = db.rawQuery(sql.toString(), null);

            if (cursor.moveToFirst()) {
                do {
                    // A fresh object per row is needed: reusing one instance would make every
                    // array element the same object holding the last row.
                    item = new JSONObject();
                    item.put("i", cursor.getString(cursor.getColumnIndex("id")));
                    item.put("c", cursor.getString(cursor.getColumnIndex("category_id")));
                    item.put("l", cursor.getString(cursor.getColumnIndex("loan_id")));
                    item.put("a", BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndex("amount"))).stripTrailingZeros().toPlainString());
                    item.put("t", cursor.getString(cursor.getColumnIndex("date")));
                    item.put("r", cursor.getString(cursor.getColumnIndex("remark")));
                    item.put("d", cursor.getString(cursor.getColumnIndex("deleted")));

                    // add item to array
                    items.put(item);
                } while (cursor.moveToNext());
            }

            cursor.close();

            db.close();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Marks one row as uploaded. A later save with synced 0, or a delete, queues the row again.
     */
    public void mark_sync(String id) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("synced", 1);

            db.update("journal", values, "id = ?", new String[]{id});

            db.close();

        } catch (Exception e) {
        }
    }



    /**
     * Builds one bar per month of year Tahun: x is the month number 1 to 12 and y is that month's
     * sum for in_out. category_id 0 means all categories. One query runs per month on a single
     * shared database handle, which is closed after the loop.
     */
    ArrayList<BarEntry> listBarValue(int account_id, String Tahun, int category_id, int in_out){
        ArrayList<BarEntry> valsBarChart = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();


        for (int i = 1; i <= 12; i++) {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT SUM(journal.amount) as amount " +
                    "FROM journal " +
                    "INNER JOIN category on journal.category_id = category.id");

            sql.append(" WHERE journal.deleted = 0");
            sql.append(" AND journal.account_id = " + account_id);
            sql.append(" AND journal.date LIKE ?");
            sql.append(" AND category.in_out = " + in_out);

            if (category_id != 0) {
                sql.append(" AND journal.category_id = " + category_id);
            }

            // The LIKE argument is the year-month prefix, such as Tahun followed by "-03-%" for
            // March.
            Cursor cursor = db.rawQuery(sql.toString(), new String[]{Tahun + "-" + Helper.settle2PadLeft(String.valueOf(i)) + "-%"});


            if (cursor.moveToFirst()) {
                do {
                    // A NULL sum, meaning no rows in that month, still adds a zero bar, so the
                    // months keep their positions on the chart. Every entry carries the same "Aug"
                    // data string.
                    if (cursor.getString(cursor.getColumnIndex("amount")) != null) {
                        valsBarChart.add(new BarEntry(i, cursor.getFloat(cursor.getColumnIndex("amount")),"Aug"));
                    } else {
                        valsBarChart.add(new BarEntry(i, 0,"Aug"));
                    }


                } while (cursor.moveToNext());
            }

            cursor.close();

        }

        db.close();
        return valsBarChart;
    }
    /**
     * Builds one line point per calendar day from dateStart through dateEnd: x counts days from 0
     * and y is that day's total. For example, a three-day range gives x values 0, 1 and 2.
     * dateStart must parse as yyyy-MM-dd. On a ParseException the stack trace is printed and the
     * points built so far are returned.
     */
    public ArrayList<Entry> listLineValue(int account_id, int category_id, String dateStart, String dateEnd, int in_out){
        ArrayList<Entry> vals = new ArrayList<>();
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
            calendar.setTime(format1.parse(dateStart));

            int j = 0;
            // The loop stops once the generated date string reaches dateEnd (zero-padded
            // yyyy-MM-dd). A dateEnd earlier than dateStart gives the one point of dateStart.
            while (true) {
                String date = calendar.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf(calendar.get(Calendar.MONTH) + 1)) + "-" + Helper.settle2PadLeft(String.valueOf(calendar.get(Calendar.DATE)));

                // Shares this loop's open database with getTotalDate, which does not close it. The
                // handle is closed once, after the loop.
                String total = getTotalDate(db, account_id, category_id, date, in_out);

                // getTotalDate returns text such as "1500.0" or "0", which Float.parseFloat
                // accepts.
                vals.add(new Entry(j, Float.parseFloat(total)));

                calendar.add(Calendar.DATE, 1);
                j++;

                // The check runs after the point is added, so the day equal to dateEnd is still
                // included.
                if (dateEnd.compareTo(date) <= 0) {
                    break;
                }
            }
            db.close();

        } catch (ParseException e) {
            e.printStackTrace();
            }
        return vals;
    }



    /**
     * Sums one direction of one account for a single exact date. category_id 0 means all
     * categories. The database belongs to the caller and stays open. The result is the double sum
     * as text, or "0" when no rows match. Exceptions are shown to the user as a long Toast, and
     * the method then returns "0" or whatever total it had already read.
     */
    public String getTotalDate(SQLiteDatabase db, int account_id, int category_id, String date, int in_out) {

        StringBuilder sql = new StringBuilder();
        String total = "0";
        try {
            sql.append("SELECT SUM(amount) as amount FROM journal " +
                    "INNER JOIN category ON journal.category_id = category.id");

            String query = " WHERE journal.account_id = " + account_id + "  AND category.in_out = " + in_out + " AND journal.deleted = 0 AND journal.date = ?";
            sql.append(query);
            if (category_id != 0) {

                sql.append(" AND journal.category_id = " + category_id);

            }

            Cursor cursor = db.rawQuery(sql.toString(), new String[]{date});
            if (cursor.moveToFirst()) {
                do {

                    // A NULL SUM means no matching rows, so "0" is kept.
                    if (cursor.getString(cursor.getColumnIndex("amount")) != null) {
                        total = String.valueOf(cursor.getDouble(cursor.getColumnIndex("amount")));
                    } else {
                        total = "0";
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();

        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        return total;

    }

    /**
     * Sums one direction of one account over an inclusive date range, across all categories. It
     * returns the same text form as getTotalDate. This method opens and closes its own database.
     */
    public String getTotalDateBetween(int account_id, String date_start, String date_end, int in_out) {

        StringBuilder sql = new StringBuilder();
        String total = "0";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            sql.append("SELECT SUM(amount) as amount FROM journal " +
                    "INNER JOIN category ON journal.category_id = category.id");

            String query = " WHERE journal.account_id = " + account_id + "  AND category.in_out = " + in_out + " AND journal.deleted = 0";
            sql.append(query);

            String query2 = " AND journal.date BETWEEN ? AND ?";
            sql.append(query2);

            Cursor cursor = db.rawQuery(sql.toString(), new String[]{date_start, date_end});
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(cursor.getColumnIndex("amount")) != null) {
                        total = String.valueOf(cursor.getDouble(cursor.getColumnIndex("amount")));
                    } else {
                        total = "0";
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();

            db.close();

        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        return total;

    }

    /**
     * Running balance of one account up to and including date: income minus expense over all
     * non-deleted rows dated from '2010-01-01' through date. Rows dated before that lower bound
     * are not counted. For example, income 800 and expense 300.25 up to that day give 499.75. On
     * an exception a Toast shows the message and the zero start value, or the balance set so far,
     * is returned.
     */
    public BigDecimal getBalanceDate(int account_id, String date) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        BigDecimal balance = new BigDecimal("0");
        BigDecimal income = new BigDecimal("0");
        BigDecimal expense = new BigDecimal("0");

        StringBuilder sql1 = new StringBuilder();
        StringBuilder sql2 = new StringBuilder();
        try {
            sql1.append("SELECT SUM(amount) as amount FROM journal " +
                    "INNER JOIN category ON journal.category_id = category.id");

            String query = " WHERE journal.account_id = " + account_id + "  AND category.in_out = 1 AND journal.deleted = 0";
            sql1.append(query);

            String query2 = " AND journal.date BETWEEN '2010-01-01' AND ?";
            sql1.append(query2);

            // The date argument fills the upper bound of BETWEEN, so rows on that exact day count.
            Cursor cursor1 = db.rawQuery(sql1.toString(), new String[]{date});
            if (cursor1.moveToFirst()) {
                do {
                    if (cursor1.getString(cursor1.getColumnIndex("amount")) != null) {
                        income = BigDecimal.valueOf(cursor1.getDouble(cursor1.getColumnIndex("amount")));
                    } else {
                        income = new BigDecimal("0");
                    }

                } while (cursor1.moveToNext());
            }


            sql2.append("SELECT SUM(amount) as amount FROM journal " +
                    "INNER JOIN category ON journal.category_id = category.id");

            String query2x = " WHERE journal.account_id = " + account_id + "  AND category.in_out = 0 AND journal.deleted = 0";
            sql2.append(query2x);

            String query3 = " AND journal.date BETWEEN '2010-01-01' AND ?";
            sql2.append(query3);

            Cursor cursor2 = db.rawQuery(sql2.toString(), new String[]{date});
            if (cursor2.moveToFirst()) {
                do {
                    if (cursor2.getString(cursor2.getColumnIndex("amount")) != null) {
                        expense = BigDecimal.valueOf(cursor2.getDouble(cursor2.getColumnIndex("amount")));
                    } else {
                        expense = new BigDecimal("0");
                    }

                } while (cursor2.moveToNext());
            }

            // Both sums must be read before subtracting. Each one keeps zero when its SUM is NULL.
            balance = income.subtract(expense);

            cursor1.close();
            cursor2.close();

            db.close();

        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();

        }

        return balance;

    }


}
