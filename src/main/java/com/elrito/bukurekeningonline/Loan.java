/*
 * Plain record for one row of the loan table: the KEY_ constants name its columns and the public
 * fields carry the row's values, with amount and paid_amount held as BigDecimal so money keeps
 * exact decimal digits. The class itself does no checking or conversion.
 */
package com.elrito.bukurekeningonline;

import java.math.BigDecimal;

public class Loan {
    public static final String TABLE = "loan";
    public static final String KEY_id = "id";
    public static final String KEY_account_id = "account_id";
    public static final String KEY_name="name";
    public static final String KEY_type = "type";
    public static final String KEY_amount = "amount";
    public static final String KEY_due_date = "due_date";
    public static final String KEY_paid_amount = "paid_amount";
    public static final String KEY_phone_no="phone_no";
    public static final String KEY_remark = "remark";
    public static final String KEY_deleted = "deleted";
    public static final String KEY_journaled="journaled";
    public static final String KEY_photod="photod";

    public int id;
    public int account_id;
    public String name;
    public int type;
    public BigDecimal amount;
    public String due_date;
    public BigDecimal paid_amount;
    public String phone_no;
    public String remark;
    public int deleted;
    public int journaled;
    public int photod;
}
