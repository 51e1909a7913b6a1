/*
 * Opens the app's local SQLite database and makes sure its three tables exist: category, journal
 * and loan. First-time creation and any version upgrade both run the same `CREATE TABLE IF NOT
 * EXISTS` statements through initialize, so each run adds only tables that are missing.
 */
package com.elrito.bukurekeningonline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already have the
     * database file.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "kasvlo.db";

    public DBHelper(Context context){
        super(context,DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        initialize(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){
        // An upgrade only adds missing tables: a table that already exists keeps its old columns,
        // because IF NOT EXISTS skips it.
        initialize(database);
    }

    public void initialize(SQLiteDatabase database){
        database.execSQL("CREATE TABLE IF NOT EXISTS category(id INTEGER, group_id INTEGER, in_out INTEGER, img TEXT, is_general INTEGER, name TEXT, remark TEXT, deleted INTEGER) ");
        database.execSQL("CREATE TABLE IF NOT EXISTS journal(id TEXT, account_id INTEGER, category_id INTEGER, loan_id INTEGER, amount NUMERIC, date TEXT, photod INTEGER, remark TEXT, deleted INTEGER, synced INTEGER) ");
        database.execSQL("CREATE TABLE IF NOT EXISTS loan(id INTEGER, account_id INTEGER, type INTEGER, amount NUMERIC, paid_amount NUMERIC, journaled INTEGER, due_date TEXT, name TEXT, phone_no TEXT, photod INTEGER, remark TEXT, deleted INTEGER) ");
    }
}
