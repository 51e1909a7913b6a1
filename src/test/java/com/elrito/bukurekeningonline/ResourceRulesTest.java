/*
 * Checks the lookups Helper makes in the app's resource arrays: a currency code to its symbol and
 * name, and an icon name to the server's icon id. It also checks what each lookup returns for an
 * unknown key.
 */
package com.elrito.bukurekeningonline;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the code reads out of the resource arrays. */
@RunWith(RobolectricTestRunner.class)
public class ResourceRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void currencyCodesGiveTheirSymbolAndName() {
        assertEquals("Rp", Helper.getCurrencySymbol(context, "IDR"));
        assertEquals("S$", Helper.getCurrencySymbol(context, "SGD"));
        assertEquals("US Dollar", Helper.getCurrencyName(context, "USD"));
        // An unknown code stands for itself.
        assertEquals("XYZ", Helper.getCurrencySymbol(context, "XYZ"));
        assertEquals("XYZ", Helper.getCurrencyName(context, "XYZ"));
    }

    @Test
    public void iconNamesGiveTheServersIconIds() {
        String[] names = context.getResources().getStringArray(R.array.arr_kat_icon);
        int[] ids = context.getResources().getIntArray(R.array.arr_kat_icon_id);
        // Each name must pair with the id at the same index of arr_kat_icon_id and must name an
        // existing drawable; getIdentifier returns 0 when none exists.
        for (int i = 0; i < names.length; i++) {
            assertEquals(ids[i], Helper.getIconId(context, names[i]));
            assertEquals(names[i], true, context.getResources().getIdentifier(names[i], "drawable", context.getPackageName()) != 0);
        }
        // An unknown name falls back to icon 1.
        assertEquals(1, Helper.getIconId(context, "ic_unknown"));
    }
}
