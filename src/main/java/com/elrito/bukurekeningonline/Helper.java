/*
 * Static helpers shared by the app's screens, with no state of their own. They size list and grid
 * views to their content, turn numbers and yyyy-MM-dd strings into month names and readable dates,
 * and end a session by clearing stored preferences and opening LoginActivity. They also hash
 * strings, resize images and encode them as Base64, classify calculator symbols, and look up icons
 * and currency details from resource arrays. Everything that is stored goes through the
 * SharedPreferences or editor the caller passes in.
 */
package com.elrito.bukurekeningonline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class Helper {

    /**
     * Sets the list's height to the full height of its content, so it does not scroll by itself.
     * Each row is built fresh with a null convertView and measured unconstrained. The dividers
     * between rows are then added: for example, three rows of 50 px with 2 px dividers give 150 +
     * 2 × 2 = 154. A list without an adapter is left unchanged.
     */
    public static void getListViewSize(final ListView listView)
    {
        final ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null)
        {
            // pre-condition
            return;
        }

        int totalHeight = 0;

        for (int size = 0; size < listAdapter.getCount(); size++)
        {
            final View listItem = listAdapter.getView(size, null, listView);
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        final ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Same measuring as getListViewSize, but every item's height is added as if each were on its
     * own row, and no divider or spacing is included.
     */
    public static void getGridViewSize(final GridView listView)
    {
        final ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null)
        {
            // pre-condition
            return;
        }

        int totalHeight = 0;

        for (int size = 0; size < listAdapter.getCount(); size++)
        {
            final View listItem = listAdapter.getView(size, null, listView);
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        final ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
    }



    /**
     * Pads only one-character input with a leading zero, so "7" becomes "07", while "12" and ""
     * come back unchanged.
     */
    public static String settle2PadLeft(String val)
    {
        String result = "";

        if(val.length() == 1)
        {
            result = "0" + val;
        }
        else
        {
            result = val;
        }

        return result;
    }

    public static String settleMonthName(String val)
    {
        String result = "";

        // Parsing and reformatting strips leading zeros, so "03" matches "3". Text that is not a
        // number throws NumberFormatException, and a number outside 1–12 comes back as its plain
        // digits, for example "13".
        int num = Integer.parseInt(val);
        result = String.valueOf(num);
        if(result.equals("1"))
        {
            result = "Jan";
        }
        else if(result.equals("2"))
        {
            result = "Feb";
        }
        else if(result.equals("3"))
        {
            result = "Mar";
        }
        else if(result.equals("4"))
        {
            result = "Apr";
        }
        else if(result.equals("5"))
        {
            result = "May";
        }
        else if(result.equals("6"))
        {
            result = "Jun";
        }
        else if(result.equals("7"))
        {
            result = "Jul";
        }
        else if(result.equals("8"))
        {
            result = "Aug";
        }
        else if(result.equals("9"))
        {
            result = "Sep";
        }
        else if(result.equals("10"))
        {
            result = "Oct";
        }
        else if(result.equals("11"))
        {
            result = "Nov";
        }
        else if(result.equals("12"))
        {
            result = "Dec";
        }

        return result;
    }

    /**
     * Same normalising as settleMonthName, but returns the localized full month name from
     * resources. Out-of-range numbers come back as their digits.
     */
    public static String settleMonthNameFull(Context context, String val)
    {
        String result = "";

        int num = Integer.parseInt(val);
        result = String.valueOf(num);
        if(result.equals("1"))
        {
            result = context.getResources().getString(R.string.january);
        }
        else if(result.equals("2"))
        {
            result = context.getResources().getString(R.string.february);
        }
        else if(result.equals("3"))
        {
            result = context.getResources().getString(R.string.march);
        }
        else if(result.equals("4"))
        {
            result = context.getResources().getString(R.string.april);
        }
        else if(result.equals("5"))
        {
            result = context.getResources().getString(R.string.may);
        }
        else if(result.equals("6"))
        {
            result = context.getResources().getString(R.string.june);
        }
        else if(result.equals("7"))
        {
            result = context.getResources().getString(R.string.july);
        }
        else if(result.equals("8"))
        {
            result = context.getResources().getString(R.string.august);
        }
        else if(result.equals("9"))
        {
            result = context.getResources().getString(R.string.september);
        }
        else if(result.equals("10"))
        {
            result = context.getResources().getString(R.string.october);
        }
        else if(result.equals("11"))
        {
            result = context.getResources().getString(R.string.november);
        }
        else if(result.equals("12"))
        {
            result = context.getResources().getString(R.string.december);
        }

        return result;
    }

    public static String getMonthName(Context context, int month)
    {
        // Returned unchanged when month is outside 1–12.
        String result = "Month";

        if(month == 1)
        {
            result = context.getResources().getString(R.string.january);
        }
        else if(month == 2)
        {
            result = context.getResources().getString(R.string.february);
        }
        else if(month == 3)
        {
            result = context.getResources().getString(R.string.march);
        }
        else if(month == 4)
        {
            result = context.getResources().getString(R.string.april);
        }
        else if(month == 5)
        {
            result = context.getResources().getString(R.string.may);
        }
        else if(month == 6)
        {
            result = context.getResources().getString(R.string.june);
        }
        else if(month == 7)
        {
            result = context.getResources().getString(R.string.july);
        }
        else if(month == 8)
        {
            result = context.getResources().getString(R.string.august);
        }
        else if(month == 9)
        {
            result = context.getResources().getString(R.string.september);
        }
        else if(month == 10)
        {
            result = context.getResources().getString(R.string.october);
        }
        else if(month == 11)
        {
            result = context.getResources().getString(R.string.november);
        }
        else if(month == 12)
        {
            result = context.getResources().getString(R.string.december);
        }

        return result;
    }


    /**
     * The keyboard can only be hidden through the window token of the focused view, so nothing
     * happens when no view has focus.
     */
    public static void closeSoftKeyboard(AppCompatActivity appCompatActivity)
    {
        View view = appCompatActivity.getCurrentFocus();
        if (view != null)
        {
            ((InputMethodManager) appCompatActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void closeSoftKeyboard(FragmentActivity appCompatActivity)
    {
        View view = appCompatActivity.getCurrentFocus();
        if (view != null)
        {
            ((InputMethodManager) appCompatActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns the field's text, or its hint when the text is empty, so a blank field falls back to
     * the shown placeholder value.
     */
    public static String embedValue(EditText editText)
    {
        String result = "";

        if(!editText.getText().toString().equals(""))
        {
            result = editText.getText().toString();
        }
        else
        {
            result = editText.getHint().toString();
        }

        return result;
    }

    /**
     * Groups numbers longer than six characters as 3-3-rest, so "1234567890" becomes "123 456
     * 7890". Shorter values are returned as they are.
     */
    public static String beautifyAccountNo(String accountNo)
    {
        String result = accountNo;

        if(accountNo.length() > 6)
        {
            result = accountNo.substring(0, 3) + " " + accountNo.substring(3, 6) + " " + accountNo.substring(6);
        }

        return result;
    }

    public static String transformDateToPrefix(String ymddate)
    {
        String result = ymddate;

        // Expects year-month-day parts split on "-". Parsing each part drops leading zeros, so day
        // "05" and month "03" render as "5 Mar" followed by the year. Fewer than three parts
        // throws ArrayIndexOutOfBoundsException.
        String[] dateSplitted = ymddate.split("-");

        result = Integer.parseInt(dateSplitted[2]) + " "
                + getMonthNamePrefix(Integer.parseInt(dateSplitted[1])) + " " + Integer.parseInt(dateSplitted[0]);

        return result;
    }

    public static String transformDateToFull(Context context, String ymddate)
    {
        String result = ymddate;

        String[] dateSplitted = ymddate.split("-");

        result = Integer.parseInt(dateSplitted[2]) + " "
                + getMonthName(context, Integer.parseInt(dateSplitted[1])) + " " + Integer.parseInt(dateSplitted[0]);

        return result;
    }


    /**
     * Reads the parts in the opposite order: part 0 is printed first as the day and part 2 last as
     * the year. It suits input ordered day-month-year.
     */
    public static String transformDateToFullReverse(Context context, String ymddate)
    {
        String result = ymddate;

        String[] dateSplitted = ymddate.split("-");

        result = Integer.parseInt(dateSplitted[0]) + " "
                + getMonthName(context, Integer.parseInt(dateSplitted[1])) + " " + Integer.parseInt(dateSplitted[2]);

        return result;
    }

    public static String getMonthNamePrefix(int month)
    {
        // Out-of-range months fall back to "Jan", unlike getMonthName, which falls back to
        // "Month".
        String result = "Jan";

        if(month == 1)
        {
            result = "Jan";
        }
        else if(month == 2)
        {
            result = "Feb";
        }
        else if(month == 3)
        {
            result = "Mar";
        }
        else if(month == 4)
        {
            result = "Apr";
        }
        else if(month == 5)
        {
            result = "May";
        }
        else if(month == 6)
        {
            result = "Jun";
        }
        else if(month == 7)
        {
            result = "Jul";
        }
        else if(month == 8)
        {
            result = "Aug";
        }
        else if(month == 9)
        {
            result = "Sep";
        }
        else if(month == 10)
        {
            result = "Oct";
        }
        else if(month == 11)
        {
            result = "Nov";
        }
        else if(month == 12)
        {
            result = "Dec";
        }

        return result;
    }

    /**
     * Removes the session, role, group and sync keys. pref_loaded and pref_subscribed are not
     * touched.
     */
    public static void killSession(AppCompatActivity activity, SharedPreferences sharedPreferences)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(activity.getResources().getString(R.string.pref_token));
        editor.remove(activity.getResources().getString(R.string.pref_user_id));
        editor.remove(activity.getResources().getString(R.string.pref_email));
        editor.remove(activity.getResources().getString(R.string.pref_date_expire));
        editor.remove(activity.getResources().getString(R.string.pref_account_id));
        editor.remove(activity.getResources().getString(R.string.pref_photo_url));
        editor.remove(activity.getResources().getString(R.string.pref_last_bill_email));
        editor.remove(activity.getResources().getString(R.string.pref_last_bill_date_extent));
        editor.remove(activity.getResources().getString(R.string.pref_role_id));
        editor.remove(activity.getResources().getString(R.string.pref_role_name));
        editor.remove(activity.getResources().getString(R.string.pref_group_id));
        editor.remove(activity.getResources().getString(R.string.pref_group_name));

        editor.remove(activity.getString(R.string.pref_sync_journal));
        editor.remove(activity.getString(R.string.pref_sync_journal_up));
        editor.remove(activity.getString(R.string.pref_sync_category));
        editor.remove(activity.getString(R.string.pref_sync_category_up));
        editor.remove(activity.getString(R.string.pref_sync_loan));
        editor.remove(activity.getString(R.string.pref_sync_loan_up));

        // commit writes synchronously, so the keys are gone before LoginActivity starts and reads
        // the preferences.
        editor.commit();

        // finishAffinity closes this activity and those below it in the task, so back cannot
        // return to a signed-in screen.
        activity.finishAffinity();
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * FragmentActivity overload with the same keys and steps as the AppCompatActivity version.
     * Both need to stay in step when keys are added.
     */
    public static void killSession(FragmentActivity activity, SharedPreferences sharedPreferences)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(activity.getResources().getString(R.string.pref_token));
        editor.remove(activity.getResources().getString(R.string.pref_user_id));
        editor.remove(activity.getResources().getString(R.string.pref_email));
        editor.remove(activity.getResources().getString(R.string.pref_date_expire));
        editor.remove(activity.getResources().getString(R.string.pref_account_id));
        editor.remove(activity.getResources().getString(R.string.pref_photo_url));
        editor.remove(activity.getResources().getString(R.string.pref_last_bill_email));
        editor.remove(activity.getResources().getString(R.string.pref_last_bill_date_extent));
        editor.remove(activity.getResources().getString(R.string.pref_role_id));
        editor.remove(activity.getResources().getString(R.string.pref_role_name));
        editor.remove(activity.getResources().getString(R.string.pref_group_id));
        editor.remove(activity.getResources().getString(R.string.pref_group_name));

        editor.remove(activity.getString(R.string.pref_sync_journal));
        editor.remove(activity.getString(R.string.pref_sync_journal_up));
        editor.remove(activity.getString(R.string.pref_sync_category));
        editor.remove(activity.getString(R.string.pref_sync_category_up));
        editor.remove(activity.getString(R.string.pref_sync_loan));
        editor.remove(activity.getString(R.string.pref_sync_loan_up));

        editor.commit();

        activity.finishAffinity();
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Parses with the caller's format, moves by daysToAdd (negative values go back), and formats
     * with the same format. Calendar.add carries across month and year ends, so with yyyy-MM-dd
     * one day after the last of December gives the first of January. If parsing fails, the
     * calendar keeps the current time, so the result counts from today.
     */
    public static String addDay(String dateString, int daysToAdd, SimpleDateFormat sdf)
    {
        Calendar calendar = Calendar.getInstance();
        try
        {
            calendar.setTime(sdf.parse(dateString));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        calendar.add(Calendar.DAY_OF_YEAR, daysToAdd);
        return sdf.format(new Date(calendar.getTimeInMillis()));
    }


    /**
     * Reaches the private mShiftingMode field by reflection so that every item keeps its label. If
     * the field is not present in the loaded material library, the error is logged and the items
     * are not touched, because the loop sits in the same try block.
     */
    public static void disableShiftMode(BottomNavigationView view)
    {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);

        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            // Access is turned back off once the one value has been written.
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++)
            {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                //noinspection RestrictedApi
                item.setShifting(false);
                // set once again checked value, so view will be updated
                //noinspection RestrictedApi
                item.setChecked(item.getItemData().isChecked());
            }
        }
        catch (NoSuchFieldException e)
        {
            Log.e("BNVHelper", "Unable to get shift mode field", e);
        }
        catch (IllegalAccessException e)
        {
            Log.e("BNVHelper", "Unable to change value of shift mode", e);
        }
    }

    /**
     * True when mobile data or Wi-Fi is connected. Other connection types don't count; a device
     * without one of them (a Wi-Fi-only tablet has no mobile radio) reports no info for it.
     */
    public static boolean isConnected(ConnectivityManager connectivityManager)
    {
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED)
                || (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * Case-sensitive: true only for addresses ending in the fixed domain suffix or equal to the
     * single fixed address.
     */
    public static Boolean isOnCommand(String email)
    {
        Boolean result = false;

        if(email.endsWith("@company.example") || email.equals("admin@mail.example"))
        {
            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    /**
     * A null list leaves the visibility as it was. An empty list shows the empty-state layout, and
     * a non-empty one hides it.
     */
    public static void visiblingEmptyLayout(LinearLayout linearLayout, ArrayList arrayList)
    {
        if(arrayList != null)
        {
            if(arrayList.size() > 0)
            {
                linearLayout.setVisibility(View.GONE);
            }
            else
            {
                linearLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hashes the bytes from the platform default charset and returns 32 lowercase hex characters.
     * Returns null only if MD5 is unavailable.
     */
    public static String md5(String input)
    {
        String md5 = null;

        try
        {
            // Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");

            //Update input string in message digest
            digest.update(input.getBytes());

            //Converts message digest value in base 16 (hex), two digits per byte
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff stops negative bytes from printing as ffffff..; a byte of 10
                // gives "a", which is padded to "0a".
                String hex = Integer.toHexString(b & 0xff);
                while (hex.length() < 2)
                {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }

            md5 = sb.toString();

        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }


        return md5;
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first. The do-while body runs
     * exactly twice: first with the high nibble, then with the low nibble taken from the same
     * byte. A byte of 0x3c yields '3' then 'c', and a 20-byte SHA-1 digest yields 40 characters.
     */
    private static String convertToHex(byte[] data)
    {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }

        return buf.toString();
    }

    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        // ISO-8859-1 maps each character up to U+00FF to one byte, so hex input from md5 hashes as
        // its plain ASCII bytes.
        byte[] textBytes = text.getBytes("iso-8859-1");
        md.update(textBytes, 0, textBytes.length);
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    /**
     * Returns null if any step throws. A null from md5 reaches SHA1 and is caught by the general
     * Exception handler.
     */
    public static String unzypHash(String input)
    {
        String result = null;

        try
        {
            // SHA1 of the MD5 hex digest
            result = SHA1(md5(input));
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * name is compared with the localized label strings, so it must be the label in the current
     * locale. Any other name gets ic_phone.
     */
    public static int getDrawableByString(Context context, String name)
    {
        int result = R.drawable.ic_phone;
        if(context.getResources().getString(R.string.number_format).equals(name))
        {
            result = R.drawable.ic_rp;
        }
        else if(context.getResources().getString(R.string.sort).equals(name))
        {
            result = R.drawable.ic_sort;
        }
        else if(context.getResources().getString(R.string.give_stars).equals(name))
        {
            result = R.drawable.ic_sett_rate;
        }
        else if(context.getResources().getString(R.string.change_password).equals(name))
        {
            result = R.drawable.ic_password;
        }
        else if(context.getResources().getString(R.string.change_account_name).equals(name))
        {
            result = R.drawable.ic_acc_wallet;
        }
        else if(context.getResources().getString(R.string.change_user_name).equals(name))
        {
            result = R.drawable.ic_user;
        }
        else if(context.getResources().getString(R.string.delete_account).equals(name))
        {
            result = R.drawable.ic_garbage;
        }
        else if(context.getResources().getString(R.string.change_group_name).equals(name))
        {
            result = R.drawable.ic_group;
        }
        else if(context.getResources().getString(R.string.migrate_group_account).equals(name))
        {
            result = R.drawable.ic_kat_transfer;
        }
        else if(context.getResources().getString(R.string.per_category).equals(name))
        {
            result = R.drawable.ic_grid;
        }
        else if(context.getResources().getString(R.string.line_graphic).equals(name))
        {
            result = R.drawable.ic_timeline;
        }
        else if(context.getResources().getString(R.string.monthly_report).equals(name))
        {
            result = R.drawable.ic_chart;
        }
        else if(context.getResources().getString(R.string.report_balance).equals(name))
        {
            result = R.drawable.ic_balance;
        }
        else if(context.getResources().getString(R.string.export_to_excel).equals(name))
        {
            result = R.drawable.ic_excel;
        }
        else if(context.getResources().getString(R.string.total_in_out).equals(name))
        {
            result = R.drawable.ic_calculator;
        }

        return result;
    }

    //format yyyy-MM-dd
    public static String getFormattedDate(Calendar calendar)
    {
        String result = "";
        // Calendar.MONTH counts from 0, hence the + 1, and padding keeps two digits: March 5
        // becomes year-03-05.
        result = calendar.get(Calendar.YEAR) + "-" + Helper.settle2PadLeft(String.valueOf(calendar.get(Calendar.MONTH) + 1)) + "-" + Helper.settle2PadLeft(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        return result;
    }

    /**
     * Scales so that the longer side equals maxSize while keeping the aspect ratio; smaller images
     * are scaled up. For example, 400×200 with maxSize 100 has ratio 2 and becomes 100×50. A
     * square image takes the else branch and becomes maxSize×maxSize.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize)
    {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 1)
        {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }

        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    public static String getBase64FromImageView(AppCompatActivity activity, ImageView imageView)
    {
        String result = "";

        // The ImageView must hold a BitmapDrawable, otherwise the cast throws ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The longest side is capped at the resource integer quality_bitmap_resized before JPEG
        // compression at quality 100.
        Helper.getResizedBitmap(bitmap, activity.getResources().getInteger(R.integer.quality_bitmap_resized)).compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        // Base64.DEFAULT wraps the output with line breaks.
        result = Base64.encodeToString(byteArray, Base64.DEFAULT);

        return result;
    }

    public static void tagPremium(Context context, Boolean isPremium, TextView textView)
    {
        if(isPremium)
        {
            textView.setText(context.getResources().getString(R.string.premium));
            textView.setTextColor(context.getResources().getColor(R.color.blue));
        }
        else
        {
            textView.setText(context.getResources().getString(R.string.free));
            textView.setTextColor(context.getResources().getColor(R.color.grey));
        }
    }

    /**
     * True only when the whole value is exactly one of the five operator symbols.
     */
    public static Boolean isOperand(String value)
    {
        Boolean result = false;

        if(
                (value.equals("÷") || value.equals("×") || value.equals("+") || value.equals("-") || value.equals("%"))
        )
        {
            result = true;
        }

        return result;
    }

    /**
     * Needs an operator somewhere and a last character that is a digit. "12+3" is true, "12+" is
     * false, and "-5" is true because the minus sign counts.
     */
    public static Boolean containsOperand(String value)
    {
        Boolean result = false;

        if(
                (value.contains("÷") || value.contains("×") || value.contains("+") || value.contains("-") || value.contains("%"))
                        && Helper.isNumber(value.substring(value.length() - 1))
        )
        {
            result = true;
        }

        return result;
    }

    /**
     * Like containsOperand, but without the check on the last character, so "12+" is true.
     */
    public static Boolean containOperand(String value)
    {
        Boolean result = false;

        if(
                (value.contains("÷") || value.contains("×") || value.contains("+") || value.contains("-") || value.contains("%"))
        )
        {
            result = true;
        }

        return result;
    }

    /**
     * Maps display symbols to ones an evaluator accepts: ÷ and : become /, × and x become *. Every
     * lowercase x is replaced, wherever it appears.
     */
    public static String generateOperand(String value)
    {
        String result = value;

        result = value
                .replace("÷", "/")
                .replace("×", "*")
                .replace(":", "/")
                .replace("x", "*");

        return result;
    }

    public static Boolean isNumber(String value)
    {
        Boolean result = false;

        // The * quantifier also matches zero digits, so "" counts as a number. Signs and decimal
        // points do not.
        if(value.matches("^[0-9]*$"))
        {
            result = true;
        }

        return result;
    }

    /**
     * Resets the journal, category and loan sync markers and pref_loaded through the caller's
     * editor, and commits synchronously.
     */
    public static void clearSyncGroup(Context context, SharedPreferences.Editor editor)
    {

        editor.remove(context.getResources().getString(R.string.pref_sync_journal));
        editor.remove(context.getResources().getString(R.string.pref_sync_journal_up));

        editor.remove(context.getResources().getString(R.string.pref_sync_category));
        editor.remove(context.getResources().getString(R.string.pref_sync_category_up));

        editor.remove(context.getResources().getString(R.string.pref_sync_loan));
        editor.remove(context.getResources().getString(R.string.pref_sync_loan_up));

        editor.remove(context.getResources().getString(R.string.pref_loaded));

        editor.commit();
    }

    /**
     * Like clearSyncGroup, but keeps the category sync markers.
     */
    public static void clearSyncAccount(Context context, SharedPreferences.Editor editor)
    {

        editor.remove(context.getResources().getString(R.string.pref_sync_journal));
        editor.remove(context.getResources().getString(R.string.pref_sync_journal_up));

        editor.remove(context.getResources().getString(R.string.pref_sync_loan));
        editor.remove(context.getResources().getString(R.string.pref_sync_loan_up));

        editor.remove(context.getResources().getString(R.string.pref_loaded));

        editor.commit();
    }

    /**
     * arr_kat_icon and arr_kat_icon_id are parallel arrays: the name at index i maps to the id at
     * index i. With no break, the last match wins, and an unknown name gives 1.
     */
    public static int getIconId(Context context, String value)
    {
        int result = 1;

        for(int i=0; i<context.getResources().getStringArray(R.array.arr_kat_icon).length; i++)
        {
            if(value.equals(context.getResources().getStringArray(R.array.arr_kat_icon)[i]))
            {
                result = context.getResources().getIntArray(R.array.arr_kat_icon_id)[i];
            }
        }

        return result;
    }

    public static String hashId(Context context, SharedPreferences sharedPreferences)
    {
        String result = "";

        // Id of the form a<accountId>_<userId>_<currentTimeMillis>
        String strAccountId = String.valueOf(sharedPreferences.getInt(context.getResources().getString(R.string.pref_account_id), 0));
        // Missing account or user preferences read as 0. Uniqueness rests on the millisecond clock
        // together with these two ids.
        String strUserId = String.valueOf(sharedPreferences.getInt(context.getResources().getString(R.string.pref_user_id), 0));
        String strManualTransactionId = String.valueOf(System.currentTimeMillis());

        result = "a" + strAccountId + "_" + strUserId + "_" + strManualTransactionId;

        return result;

    }

    /**
     * Marks each journal whose id appears in the array as synced. A JSONException stops the loop
     * at the bad element, and the ids before it stay marked.
     */
    public static void update_synced(JournalRepo repo, JSONArray journalSynced)
    {
        try
        {
            for(int i = 0; i<journalSynced.length(); i++)
            {
                repo.mark_sync(journalSynced.getJSONObject(i).getString(Journal.KEY_id));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public static Boolean isSubscribed(Context context, SharedPreferences sharedPreferences)
    {
        // false until pref_subscribed has been stored.
        return sharedPreferences.getBoolean(context.getResources().getString(R.string.pref_subscribed), false);
    }

    /**
     * Entries in arr_currency are split on "-" into code, name and symbol. An unknown code is
     * returned as it is.
     */
    public static String getCurrencySymbol(Context context, String currencyCode)
    {
        String result = currencyCode;

        for(int i = 0; i < context.getResources().getStringArray(R.array.arr_currency).length; i++)
        {
            // Every space is removed before splitting, so the symbol comes back without spaces.
            // getCurrencyName only trims the ends.
            String curr = context.getResources().getStringArray(R.array.arr_currency)[i].replace(" ", "");
            String[] a = curr.split("-");

            if(currencyCode.equals(a[0].trim()))
            {
                result = a[2].trim();
                break;
            }
        }

        return result;
    }

    public static String getCurrencyName(Context context, String currencyCode)
    {
        String result = currencyCode;

        for(int i = 0; i < context.getResources().getStringArray(R.array.arr_currency).length; i++)
        {
            String curr = context.getResources().getStringArray(R.array.arr_currency)[i];
            String[] a = curr.split("-");

            if(currencyCode.equals(a[0].trim()))
            {
                result = a[1].trim();
                break;
            }
        }

        return result;
    }

    /**
     * Swaps the words Hari and Bulan for Days and Month wherever they appear, so "30 Hari" becomes
     * "30 Days".
     */
    public static String translateSubscription(String period)
    {
        String result = period;
        result = period.replace("Hari", "Days");
        result = result.replace("Bulan", "Month");
        return result;
    }

    /**
     * Only these eight exact, case-sensitive names are mapped. Any other category is returned
     * unchanged.
     */
    public static String translateGeneralCategory(String category)
    {
        String result = category;

        if(category.equals("Umum"))
        {
            result = "General";
        }else if(category.equals("Saldo"))
        {
            result = "Balance";
        }else if(category.equals("Hutang"))
        {
            result = "Loan";
        }else if(category.equals("Piutang"))
        {
            result = "Receivables";
        }else if(category.equals("Makanan"))
        {
            result = "Food";
        }else if(category.equals("Transportasi"))
        {
            result = "Transportation";
        }else if(category.equals("Elektronik"))
        {
            result = "Electronic";
        }else if(category.equals("Beban"))
        {
            result = "Load";
        }

        return result;
    }
}
