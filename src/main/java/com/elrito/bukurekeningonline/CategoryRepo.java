/*
 * Reads and writes the local SQLite category table through DBHelper, opening a database for each
 * call and closing it before returning. list and listCategorySum return rows as string maps for
 * list adapters. They show only non-deleted categories of one in_out value that are either general
 * or owned by the given group. save inserts or updates by id, and delete only sets a flag. The
 * getters that take one id return the last matching row, or a default when no row matches.
 */
package com.elrito.bukurekeningonline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryRepo{

	private DBHelper dbHelper;
	private Context context;
	
	public CategoryRepo(Context context){
		this.context = context;
		dbHelper = new DBHelper(context);
	}
	
	/**
	 * Returns at most paging_max maps with id, name and img, in ascending id order.
	 */
	public ArrayList<HashMap<String, String>> list(int group_id, int in_out, String keyword){
		ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuilder query = new StringBuilder("SELECT * FROM category");
		query.append(" WHERE in_out = " + in_out + " AND deleted = 0");
		// General categories appear for every group. Non-general ones appear only for the group
		// that owns them.
		query.append(" AND (is_general = 1 OR (group_id = " + group_id + " AND is_general = 0))");
		String[] args = null;
		// The keyword is bound as a LIKE argument wrapped in percent signs. For example, "foo"
		// matches any name containing "foo". Null or empty text adds no filter.
		if(keyword != null && !keyword.equals("")){
			query.append("  AND name LIKE ?");
			args = new String[]{"%" + keyword + "%"};
		}
		query.append(" ORDER BY id ASC");
		// Only the first paging_max rows are read, and there is no offset for later pages.
		query.append(" LIMIT 0," + context.getResources().getInteger(R.integer.paging_max));
		Cursor cursor = db.rawQuery(query.toString(), args);
		if(cursor.moveToFirst()){
			do{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", cursor.getString(cursor.getColumnIndex("id")));
				map.put("name", cursor.getString(cursor.getColumnIndex("name")));
				map.put("img", cursor.getString(cursor.getColumnIndex("img")));
				arrList.add(map);
			}while(cursor.moveToNext());
		}
	    cursor.close();
		db.close();
		return arrList;
	}

    /**
     * Inserts or updates the row with the category's own id, so the server id becomes the local
     * key. Exceptions are caught and not passed on, so a sync loop carries on to the next record.
     */
    public void save(Category category){
        try{
            // exist opens and closes its own database before this method opens the writable one.
            Boolean isUpdate = exist(category.id);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", category.id);
            values.put("group_id", category.group_id);
            values.put("in_out", category.in_out);
            values.put("img", category.img);
            values.put("name", category.name);
            values.put("remark", category.remark);
            values.put("is_general", category.is_general);
            values.put("deleted", category.deleted);
            if(isUpdate){
                db.update("category", values, "id = " + category.id, null);
            }
            else{
                db.insert("category", null, values);
            }
            db.close();
        }
        catch(Exception e){

        }
    }

    /**
     * A soft delete: only the deleted flag is set to 1. The row stays in the table, and the list
     * queries skip it.
     */
    public void delete(Category category){
        try{
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("deleted", 1);
            db.update("category", values, "id = " + category.id, null);
            db.close();
        }
        catch(Exception e){

        }
    }
	
	/**
	 * True when at least one row has this id.
	 */
	public Boolean exist(int id){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "SELECT * FROM category WHERE id = " + id;
		boolean exist = false;
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.getCount() > 0){
			exist = true;
		}
		cursor.close();
		db.close();
		return exist;
	}

	/**
	 * Returns the img of the last matching row, or null when no row has this id.
	 */
	public String getImg(int Id){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "SELECT img FROM category WHERE id = " + Id;
		String img = null;
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()) {
			do{
				img = cursor.getString(cursor.getColumnIndex("img"));
			}while(cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return img;
	}

	/**
	 * Returns the name of the last matching row, or null when no row has this id.
	 */
	public String getName(int Id){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "SELECT name FROM category WHERE id = " + Id;
		String name = null;
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()) {
			do{
				name = cursor.getString(cursor.getColumnIndex("name"));
			}while(cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return name;
	}

	/**
	 * Returns 0 when no row has this id, the same value as a stored in_out of 0.
	 */
	public int getInOut(int Id){
		int in_out = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "SELECT in_out FROM category WHERE id = " + Id;
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()) {
			do{
				in_out = cursor.getInt(cursor.getColumnIndex("in_out"));
			}while(cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return in_out;
	}

	/**
	 * When no row matches, a fresh Category is returned with its id left unset. group_id and the
	 * deleted flag are never read from the row.
	 */
	public Category detail(int id){
		Category category = new Category();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "SELECT * FROM category WHERE id = " + id;
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			do{
				category.id = id;
				category.name = cursor.getString(cursor.getColumnIndex("name"));
				category.img = cursor.getString(cursor.getColumnIndex("img"));
				category.in_out = cursor.getInt(cursor.getColumnIndex("in_out"));
				category.remark = cursor.getString(cursor.getColumnIndex("remark"));
				category.is_general = cursor.getInt(cursor.getColumnIndex("is_general"));
			}while(cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return category;
	}

	/**
	 * Lists the same categories as list, each with the total journal amount for one account within
	 * a date range.
	 */
	public ArrayList<HashMap<String, String>> listCategorySum(int group_id, int account_id, String start_date, String end_date, int in_out, String keyword){
		ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The subquery adds up non-deleted journal amounts for this account whose date lies
		// between start_date and end_date, inclusive at both ends.
		StringBuilder query = new StringBuilder("SELECT category.id as id, category.img as img, category.name as name" +
				", (SELECT SUM(amount) FROM journal WHERE category_id = category.id AND deleted = 0 AND account_id = " + account_id + " AND journal.date BETWEEN '" + start_date + "' AND '" + end_date + "') as sum_amount FROM category");
		query.append(" WHERE in_out = " + in_out + " AND deleted = 0");
		query.append(" AND (is_general = 1 OR (group_id = " + group_id + " AND is_general = 0))");
		String[] args = null;
		if(keyword != null && !keyword.equals("")){
			query.append("  AND name LIKE ?");
			args = new String[]{"%" + keyword + "%"};
		}
		query.append(" ORDER BY id ASC");
		query.append(" LIMIT 0," + context.getResources().getInteger(R.integer.paging_max));
		Cursor cursor = db.rawQuery(query.toString(), args);
		if(cursor.moveToFirst()){
			do{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", cursor.getString(cursor.getColumnIndex("id")));
				map.put("img", cursor.getString(cursor.getColumnIndex("img")));
				map.put("name", cursor.getString(cursor.getColumnIndex("name")));
				// SUM over no journal rows gives NULL, which is stored as "0". Any other total is
				// stored in double form, so 150 becomes "150.0".
				if(cursor.getString(cursor.getColumnIndex("sum_amount")) != null){
					map.put("sum_amount", String.valueOf(cursor.getDouble(cursor.getColumnIndex("sum_amount"))));
				}
				else{
					map.put("sum_amount", "0");
				}
				arrList.add(map);
			}while(cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return arrList;
	}

}
