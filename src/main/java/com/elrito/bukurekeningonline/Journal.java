/*
 * Describes one row of the journal table: TABLE and the KEY_ constants name the table and its
 * columns, and the public fields hold the values of one row.
 */
package com.elrito.bukurekeningonline;

import java.math.BigDecimal;

public class Journal
{
    public static final String TABLE = "journal";

    // Table key.
    public static final String KEY_id       = "id";
    public static final String KEY_account_id       = "account_id";
    public static final String KEY_loan_id       = "loan_id";
    public static final String KEY_date       = "date";
    public static final String KEY_amount       = "amount";
    public static final String KEY_remark       = "remark";
    public static final String KEY_category_id = "category_id";
    public static final String KEY_photod = "photod";
    public static final String KEY_synced = "synced";
    public static final String KEY_deleted = "deleted";

    /**
     * Text id, read as a string through KEY_id when Helper.update_synced marks rows synced.
     */
    public String id;
    public int account_id;
    public int loan_id;
    public String date;
    /**
     * BigDecimal keeps amounts exact, with no binary rounding.
     */
    public BigDecimal amount;
    public String remark;
    public int category_id;
    public int photod;
    public int synced;
    public int deleted;
}
