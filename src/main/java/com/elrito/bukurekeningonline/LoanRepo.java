/*
 * Reads and writes the local "loan" table through DBHelper for the loan screens and the server
 * sync. list returns display-ready string maps for one account, type and optional name search;
 * detail returns one Loan; save inserts or updates a Loan by id; delete only flags a row as
 * deleted. Each method opens its own database handle and closes it before returning.
 */
package com.elrito.bukurekeningonline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class LoanRepo {

    private DBHelper dbHelper;
    private Context context;

    public LoanRepo(Context context) {
        this.context = context;
        dbHelper = new DBHelper(context);
    }

    /**
     * A type of 0 leaves out the type filter; soft-deleted rows are always excluded and the result
     * is capped at the paging_max integer resource.
     */
    public ArrayList<HashMap<String, String>> list(int account_id, int type, String search_value, String sort) {
        ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<String> args = new ArrayList<>();
        StringBuilder q = new StringBuilder();
        q.append("SELECT * FROM loan");
        q.append(" WHERE loan.deleted = 0");
        q.append(" AND loan.account_id = " + account_id);
        if(type != 0){
            q.append(" AND loan.type = " + type);
        }
        if(search_value != null && !search_value.equals("")){
            q.append(" AND loan.name LIKE ?");
            // The search text is bound as a parameter wrapped in % on both sides, matching names
            // that contain it anywhere.
            args.add("%" + search_value + "%");
        }
        q.append(" ORDER BY loan.id " + sort);
        q.append(" LIMIT 0," + context.getResources().getInteger(R.integer.paging_max));

        Cursor c = db.rawQuery(q.toString(), args.toArray(new String[0]));

        if (c.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<>();
                map.put("id", c.getString(c.getColumnIndex("id")));
                map.put("account_id", c.getString(c.getColumnIndex("account_id")));
                map.put("type", c.getString(c.getColumnIndex("type")));
                // Reads through double and strips trailing zeros, e.g. a stored 1500000.0 becomes
                // "1500000" rather than "1.5E+6", because toPlainString avoids exponent notation.
                map.put("amount", BigDecimal.valueOf(c.getDouble(c.getColumnIndex("amount"))).stripTrailingZeros().toPlainString());
                map.put("journaled", c.getString(c.getColumnIndex("journaled")));
                if(c.getString(c.getColumnIndex("paid_amount")) != null) {
                    map.put("paid_amount", BigDecimal.valueOf(c.getDouble(c.getColumnIndex("paid_amount"))).stripTrailingZeros().toPlainString());
                }
                else{
                    map.put("paid_amount", "0");
                }
                map.put("name", c.getString(c.getColumnIndex("name")));
                if(c.getString(c.getColumnIndex("due_date")) != null) {
                    map.put("due_date", c.getString(c.getColumnIndex("due_date")));
                }
                else{
                    // A null due date stays null in the map; the fragment checks for null before
                    // parsing it.
                    map.put("due_date", null);
                }

                arrayList.add(map);
            } while (c.moveToNext());
        }

        c.close();
        db.close();

        return arrayList;
    }

    public void save(Loan loan){
        try{
            // Checked before the writable handle is opened, because exist closes its own database
            // handle.
            Boolean loan_exist = exist(loan.id);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            contentValues.put("id", loan.id);
            contentValues.put("account_id", loan.account_id);
            contentValues.put("type", loan.type);
            // Amounts are written as BigDecimal text, keeping the exact value the server sent.
            contentValues.put("amount", loan.amount.toString());
            contentValues.put("paid_amount", loan.paid_amount.toString());
            contentValues.put("journaled", loan.journaled);
            contentValues.put("due_date", loan.due_date);
            contentValues.put("name", loan.name);
            contentValues.put("phone_no", loan.phone_no);
            contentValues.put("remark", loan.remark);
            contentValues.put("photod", loan.photod);
            contentValues.put("deleted", loan.deleted);

            if(loan_exist) {
                // Matches by id, so a loan already present locally is overwritten with every field
                // from the server.
                db.update("loan", contentValues, "id = " + loan.id, null);
            }
            else {
                db.insertOrThrow("loan", null, contentValues);
            }

            db.close();
        }
        catch (Exception e){
            // A loan that is not saved must not pass for saved: the sync then stops before it
            // moves its update marker past that loan.
            throw e;
        }
    }

    /**
     * Soft delete: the row stays in the table with deleted set to 1, so list hides it while exist
     * still finds it.
     */
    public void delete(Loan loan){
        try{
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            contentValues.put("deleted", 1);
            db.update("loan", contentValues, "id = '" + loan.id + "'", null);

            db.close();
        }
        catch (Exception e){
        }
    }

    public Boolean exist(int id){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM loan WHERE id = " + id, null);

        Boolean ada = false;
        // Counts soft-deleted rows too, so a returning loan updates its old row instead of hitting
        // a duplicate id on insert.
        if (c.getCount() > 0){
            ada = true;
        }
        c.close();
        db.close();
        return ada;
    }

    /**
     * With no matching row, the returned Loan has none of its fields set by this method, so
     * callers cannot rely on a null return to detect a missing id.
     */
    public Loan detail(int id){
        Loan loan = new Loan();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM loan WHERE id = '" + id + "'", null);
        if (c.moveToFirst()) {
            do {
                loan.id = id;
                loan.account_id = c.getInt(c.getColumnIndex("account_id"));
                loan.type = c.getInt(c.getColumnIndex("type"));
                loan.amount = BigDecimal.valueOf(c.getDouble(c.getColumnIndex("amount")));
                // A null paid_amount becomes BigDecimal.ZERO, matching the "0" that list reports
                // for the same case.
                loan.paid_amount = c.isNull(c.getColumnIndex("paid_amount")) ? BigDecimal.ZERO : BigDecimal.valueOf(c.getDouble(c.getColumnIndex("paid_amount")));
                loan.journaled = c.getInt(c.getColumnIndex("journaled"));
                loan.due_date = c.getString(c.getColumnIndex("due_date"));
                loan.name = c.getString(c.getColumnIndex("name"));
                loan.phone_no = c.getString(c.getColumnIndex("phone_no"));
                loan.remark = c.getString(c.getColumnIndex("remark"));
                loan.photod = c.getInt(c.getColumnIndex("photod"));
                loan.deleted = c.getInt(c.getColumnIndex("deleted"));
            } while (c.moveToNext());
        }

        c.close();
        db.close();
        return loan;
    }
}
