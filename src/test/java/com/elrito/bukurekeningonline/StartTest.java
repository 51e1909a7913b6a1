/*
 * Drives the app's start screens under Robolectric, with a backend set up by Driver.host() before
 * each test, and reads the app's shared preferences to see what each step stored. A first launch
 * goes from the splash screen's language sheet to a login screen in the chosen language. A stored
 * session goes straight to the main screen. A new account is sent to set up its first book, whose
 * amount comes from the calculator screen, and the journal then lists that book's opening entry.
 * Two refused logins check that no token is stored and no screen is started.
 */
package com.elrito.bukurekeningonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start path: language choice, session check, sign-in and the first book. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Driver.host();
        // This is the same preferences file the app writes, opened in mode 0 (private), so the
        // assertions read exactly what the app stored.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pref_name", 0);
    }

    /**
     * Starts from the splash screen, ticks the given radio button on its language sheet, confirms,
     * and returns the screen that opens next, which the tests expect to be the login screen.
     */
    private Activity chooseLanguage(int radio) {
        Driver.start(SplashScreen.class);
        Dialog sheet = Driver.dialog();
        ((RadioButton) sheet.findViewById(radio)).setChecked(true);
        Driver.click(sheet.findViewById(R.id.btn_language));
        return Driver.follow();
    }

    @Test
    public void firstLaunchStoresTheChosenLanguageAndOpensLoginInIt() {
        Activity login = chooseLanguage(R.id.rad_en);
        assertTrue(login instanceof LoginActivity);
        assertEquals("en", prefs.getString("pref_key_language", null));
        assertEquals("Sign in", ((Button) login.findViewById(R.id.btn_login)).getText().toString());

        // Clearing the preferences makes the second launch a first launch again, so the sheet
        // shows once more and the Indonesian choice is stored fresh.
        prefs.edit().clear().commit();
        login = chooseLanguage(R.id.rad_id);
        assertEquals("id", prefs.getString("pref_key_language", null));
        assertEquals("Masuk", ((Button) login.findViewById(R.id.btn_login)).getText().toString());
    }

    @Test
    public void storedSessionOpensMainScreen() {
        // The nanosecond clock in the address gives each run its own account in the backend.
        Driver.signIn("s" + System.nanoTime() + "@mail.test", "rahasia");
        // With a language already stored, only the session decides where the splash goes, and the
        // test expects the main screen.
        prefs.edit().putString("pref_key_language", "id").commit();
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        assertTrue(Driver.follow() instanceof MainActivity);
        // Back from the next screen resumes the splash, which must not start its thread again.
        splash.pause().resume();
    }

    @Test
    public void newUserSetsUpFirstBookAndSeesItsOpeningEntry() {
        String email = "new" + System.nanoTime() + "@mail.test";
        AccountAddActivity book = (AccountAddActivity) Driver.signIn(email, "rahasia");
        assertEquals(email, prefs.getString("pref_email", null));
        Driver.type(book, R.id.txt_name, "Dompet");
        Driver.click(book, R.id.txt_amount);
        CalculatorActivity calculator = (CalculatorActivity) Driver.follow();
        // Five and then triple zero enter 5000, which the journal row later shows as "Rp 5,000".
        calculator.fiveClicked(null);
        calculator.tripleZeroClicked(null);
        calculator.okClicked(null);
        book.saveClicked(null);

        MainActivity main = (MainActivity) Driver.follow();
        RecyclerView journal = main.findViewById(R.id.recycler);
        // The journal fills only after a load, so the row count is polled rather than read at
        // once.
        Driver.await("the first load", () -> journal.getChildCount() == 1);
        assertEquals("Rp 5,000", ((TextView) journal.getChildAt(0).findViewById(R.id.journal_amount)).getText().toString());
        assertEquals("Dompet", prefs.getString("pref_account_name", null));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStoresNoToken() {
        String email = "pw" + System.nanoTime() + "@mail.test";
        Driver.signIn(email, "rahasia");
        // Clearing the preferences drops the stored session but keeps the account on the server.
        prefs.edit().clear().commit();

        Activity login = Driver.start(LoginActivity.class);
        Driver.type(login, R.id.txt_email, email);
        Driver.type(login, R.id.txt_password, "salah");
        Driver.click(login, R.id.btn_login);
        Driver.await("the refusal", () -> Driver.toast() != null);
        assertEquals("Email atau kata sandi salah", Driver.toast());
        assertFalse(prefs.contains("pref_token"));
    }

    @Test
    public void emptyEmailIsRefusedBeforeAnyRequest() {
        Activity login = Driver.start(LoginActivity.class);
        Driver.type(login, R.id.txt_password, "rahasia");
        Driver.click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.input_not_fulfilled), Driver.toast());
        // A null here means the empty-field check stopped the sign-in before any screen was
        // started.
        assertEquals(null, Driver.nextStarted());
    }
}
