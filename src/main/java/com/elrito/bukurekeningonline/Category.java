/*
 * Holds one row of the category table. The KEY_ constants name its columns, and the public fields
 * carry that row's values, with in_out, is_general and deleted stored as ints.
 */
package com.elrito.bukurekeningonline;

public class Category {
    public static final String TABLE="category";
    public static final String KEY_id="id";
    public static final String KEY_name="name";
    public static final String KEY_remark="remark";
    public static final String KEY_img="img";
    public static final String KEY_in_out="in_out";
    public static final String KEY_is_general="is_general";
    public static final String KEY_deleted="deleted";
    public static final String KEY_group_id="group_id";

    public int id;
    public String name;
    public String remark;
    public String img;
    public int in_out;
    public int is_general;
    public int deleted;
    public int group_id;
}
