package com.elrito.bukurekeningonline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * Runs the app as its host would under Robolectric: starts the backend stand-in where the api_*
 * strings point, starts the content providers the manifest declares, starts activities and follows
 * the ones they start, and waits for background work to land on the main looper.
 */
public final class Driver {

    private Driver() {
    }

    /** Starts the backend stand-in (once per JVM) and the manifest's content providers. */
    public static Backend host() {
        Application app = RuntimeEnvironment.getApplication();
        Backend backend = Backend.start(Uri.parse(app.getString(R.string.api_dev)).getPort());
        for (FirebaseApp firebaseApp : FirebaseApp.getApps(app)) {
            firebaseApp.delete();
        }
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(PicassoProvider.class);
        return backend;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while AsyncTasks and threads work; its clock
     * runs on meanwhile, so delayed messages (Picasso's batches, frames) land too.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the next activity the app starts (or the intent it hands the system). */
    public static Intent started() {
        Intent[] next = new Intent[1];
        await("a started activity", () -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    /** Waits for the next activity the app starts and starts it as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> next() {
        return (ActivityController<T>) launch(started());
    }

    public static Activity follow() {
        return next().get();
    }

    /** A journal row as the app's JournalRepo saves it. */
    public static Journal journal(String id, int account, int category, String amount, String date, int deleted) {
        Journal journal = new Journal();
        journal.id = id;
        journal.account_id = account;
        journal.category_id = category;
        journal.amount = new BigDecimal(amount);
        journal.date = date;
        journal.deleted = deleted;
        return journal;
    }

    /** A small JPEG picture, as a camera or the gallery hands one over. */
    public static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static ActivityController<? extends Activity> launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    /** A device without a mobile radio (a Wi-Fi-only tablet): no network info for that type, Wi-Fi connected. */
    public static void wifiOnly() {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Signs a new user up through the login screen, sets up the first book (named "Dompet", in
     * rupiah, with no opening amount) and returns the main screen once its first load is done.
     */
    public static MainActivity newUser(String email) {
        AccountAddActivity book = (AccountAddActivity) signIn(email, "rahasia");
        type(book, R.id.txt_name, "Dompet");
        book.saveClicked(null);
        MainActivity main = (MainActivity) follow();
        SharedPreferences prefs = main.getSharedPreferences(main.getString(R.string.pref_name), 0);
        await("the first load", () -> prefs.getBoolean(main.getString(R.string.pref_loaded), false));
        return main;
    }

    /** Test code alone makes a user paid: the stand-in's store holds the end of the subscription. */
    public static void makePaid(Backend backend, String email) {
        synchronized (backend.store) {
            backend.store.userByEmail(email).subscribedUntil = LocalDate.now().plusDays(30);
        }
    }

    /** Signs a user in through the login screen and returns the screen it leads to. */
    public static Activity signIn(String email, String password) {
        Activity login = start(LoginActivity.class);
        type(login, R.id.txt_email, email);
        type(login, R.id.txt_password, password);
        click(login, R.id.btn_login);
        return follow();
    }
}
