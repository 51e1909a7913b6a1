/*
 * Exercises the subscription screens under Robolectric against the backend returned by
 * Driver.host(), whose store holds users, orders and transfers that the assertions read directly.
 * Each test signs up a fresh user, opens the subscription screen from the drawer header, and waits
 * for its product list before it acts. Choices in list dialogs are made by matching an item's
 * text. The transfer flow goes from the transfer screen to a send screen and back, with the
 * transfer screen paused and resumed around each send. The store purchase, the online order and
 * transfers with proof all leave the user unpaid; only test code that marks the user paid changes
 * that. Two tests hold the store's lock to delay the server's answer and then check that no dialog
 * still shows.
 */
package com.elrito.bukurekeningonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrito.bukurekeningonline.util.IabResult;
import com.elrito.bukurekeningonline.util.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import backend.Backend;
import backend.Store;

/** The subscription screen, paying by bank transfer with a proof photo, and showing a transfer. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private Backend backend;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The backend is kept so the tests can read its store directly, under the store's lock
        // when they walk its lists.
        backend = Driver.host();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pref_name", 0);
    }

    @Test
    public void subscriptionScreenShowsUserAndProductsAndNoPaymentMakesAnyonePaid() throws Exception {
        String email = "sub" + System.nanoTime() + "@mail.test";
        MainActivity main = Driver.newUser(email);
        SubscriptionActivity subs = (SubscriptionActivity) openSubscription(main).get();
        Store.User user = backend.store.userByEmail(email);
        // lbl_name must show the username the app saved in its preferences at sign-in.
        assertEquals(prefs.getString("pref_username", null), text(subs, R.id.lbl_name));
        // Never paid: the stand-in's end of subscription is the day of sign-up, in red.
        assertEquals(day(user.registered), text(subs, R.id.lbl_end_subs));
        assertEquals(subs.getResources().getColor(R.color.red), ((TextView) subs.findViewById(R.id.lbl_end_subs)).getCurrentTextColor());

        subs.customerSupportClicked(null);
        Intent chat = Driver.nextStarted();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The support button opens a view intent on a chat link built from the phone number held
        // in resources.
        assertEquals("https://api.whatsapp.com/send?phone=" + subs.getString(R.string.customer_service_phone_no), chat.getDataString());
        subs.infoPriceClicked(null);
        WebActivity web = (WebActivity) Driver.follow();
        assertEquals(subs.getString(R.string.link_pricing_info), shadowOf(web.web_view).getLastLoadedUrl());
        assertEquals(subs.getString(R.string.price), web.getSupportActionBar().getTitle());

        // The store stand-in answers unpaid: its failure is shown and no validation runs.
        subs.googlePlayClicked(null);
        // The list holds the four plans in order with rupiah prices, then a close entry; the
        // English test checks the same list priced in dollars.
        assertEquals(Arrays.asList("7 Hari (IDR 15,000)", "1 Bulan (IDR 35,000)", "6 Bulan (IDR 180,000)",
                "12 Bulan (IDR 300,000)", subs.getString(R.string.close)), items());
        pick("1 Bulan (IDR 35,000)");
        Driver.await("the store's answer", () -> "Purchase failed: no store is available.".equals(Driver.toast()));
        assertFalse(Driver.dialog() instanceof ProgressDialog);
        // Test code alone has the store answer paid: validation runs and the stand-in refuses it.
        Purchase paid = new Purchase();
        // The purchase is put into the helper's inventory so that consuming it can succeed, and
        // the empty map afterwards shows the app consumed it once the server refused. The refusal
        // is polled because it comes back later.
        subs.mHelper.mInventory.mPurchaseMap.put("sub_1_bulan", paid);
        subs.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(true, "paid"), paid);
        Driver.await("the validation", () -> Driver.toast().startsWith("Pembelian tidak dapat diverifikasi"));
        assertTrue(subs.mHelper.mInventory.mPurchaseMap.isEmpty());
        assertTrue(prefs.contains("pref_sync_journal"));

        // Online payment: an unpaid order whose page the app opens.
        subs.midtransPaymentClicked(null);
        pick("6 Bulan (IDR 180,000)");
        Intent page = Driver.started();
        // The order this pick created is the newest one in the store; product 3 is the third list
        // entry, the six-month plan.
        Store.Order order = backend.store.orders.get(backend.store.orders.size() - 1);
        assertEquals(user.id, order.userId);
        assertEquals(3, order.productId);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(subs.getString(R.string.api_cloud) + "/pay/" + order.id, page.getDataString());
        // The subscription screen finishes once it has handed the payment page to a view intent.
        assertTrue(subs.isFinishing());

        // Neither the server nor the app marks the user paid after any of these steps.
        assertNull(user.subscribedUntil);
        assertFalse(prefs.getBoolean("pref_subscribed", false));
    }

    @Test
    public void englishUserSeesDollarPricesAndNoBankTransfer() {
        MainActivity main = Driver.newUser("en" + System.nanoTime() + "@mail.test");
        // The language is set before the screen opens, so the screen hides the transfer section
        // and lists dollar prices.
        prefs.edit().putString("pref_key_language", "en").commit();
        SubscriptionActivity subs = (SubscriptionActivity) openSubscription(main).get();
        assertEquals(View.GONE, subs.findViewById(R.id.layout_transfer).getVisibility());
        subs.googlePlayClicked(null);
        assertEquals(Arrays.asList("7 Days (USD 1.08)", "1 Month (USD 2.50)", "6 Month (USD 12.86)",
                "12 Month (USD 21.43)", subs.getString(R.string.close)), items());
    }

    @Test
    public void leavingWhileProductsLoadLeavesNoLoadingDialogBehind() {
        MainActivity main = Driver.newUser("away" + System.nanoTime() + "@mail.test");
        main.btnUpgradeClicked(null);
        Intent intent = Driver.nextStarted();
        ActivityController<SubscriptionActivity> subs;
        AsyncTask<?, ?, ?> left;
        // fetchTask is captured and the screen paused inside the lock, so the wait below watches
        // that same task finish after the resume.
        synchronized (backend.store) {
            // The stand-in answers only after the user has left the screen.
            subs = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup();
            left = subs.get().fetchTask;
            subs.pause();
        }
        subs.resume();
        Driver.await("the products", () -> subs.get().list_product_id != null && left.getStatus() == AsyncTask.Status.FINISHED);
        // Once the fetch has finished, every dialog Robolectric recorded, including any loading
        // dialog, must be closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void bankTransferSendsProofFromGalleryAndCameraAndStaysPending() throws Exception {
        String email = "tf" + System.nanoTime() + "@mail.test";
        MainActivity main = Driver.newUser(email);
        ActivityController<? extends Activity> subsScreen = openSubscription(main);
        SubscriptionActivity subs = (SubscriptionActivity) subsScreen.get();
        // This is the end date before any transfer; it is checked again after both sends.
        String end = text(subs, R.id.lbl_end_subs);
        subs.transferClicked(null);
        ActivityController<? extends Activity> transferScreen = Driver.next();
        TransferActivity transfer = (TransferActivity) transferScreen.get();
        assertEquals(View.VISIBLE, transfer.lbl_history_empty.getVisibility());
        transfer.transferShowClicked(null);
        assertEquals(transfer.getString(R.string.transfer_history_empty), Driver.toast());
        assertNull(Driver.nextStarted());

        int userId = prefs.getInt("pref_user_id", 0);
        DecimalFormat rupiah = new DecimalFormat("#,##0");
        TransferSendActivity send = sendScreen(transferScreen, "1 Bulan (Rp 35,000)");
        assertEquals("1 Bulan", text(send, R.id.lbl_product_name));
        // The amount is the price plus 100 plus the user id, so each user's total differs; with
        // user id 7 the one-month plan reads "Rp 35,107".
        assertEquals("Rp " + rupiah.format(35000 + 100 + userId), text(send, R.id.lbl_amount));
        assertEquals("123 456 7890\nBank Contoh\nPT Kas Contoh", text(send, R.id.lbl_account_1));
        assertEquals("987 654 3210\nBank Teladan\nPT Kas Contoh", text(send, R.id.lbl_account_2));
        // Without a proof photo nothing is sent, from the button or the menu.
        send.saveClicked(null);
        assertEquals(send.getString(R.string.please_upload_photo), Driver.toast());
        shadowOf(send).clickMenuItem(R.id.action_send);
        assertEquals("Unggah / Foto Bukti Transfer terlebih dahulu!", Driver.toast());
        assertEquals(0, transfers(userId).size());

        // Camera and storage permissions are granted up front, so tapping the photo goes on to the
        // choice of source.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Driver.click(send, R.id.img_photo);
        pick("Ambil dari Gallery");
        Intent gallery = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery result hands back a file URI that points to the PNG written into the cache.
        shadowOf(send).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(send))));
        send.saveClicked(null);
        sent(send, transferScreen);

        send = sendScreen(transferScreen, "7 Hari (Rp 15,000)");
        Driver.click(send, R.id.img_photo);
        pick("Foto");
        Intent camera = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes where the app asked; Robolectric's MediaStore reads back a stub picture.
        assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT) != null);
        shadowOf(send).receiveResult(camera, Activity.RESULT_OK, null);
        // This send goes through the menu action and the first went through the button, so both
        // ways are covered.
        shadowOf(send).clickMenuItem(R.id.action_send);
        sent(send, transferScreen);

        // Both join the history, newest first, as uploaded; the server holds both proofs.
        assertEquals(View.VISIBLE, transfer.list_view.getVisibility());
        assertEquals(2, transfer.list_view.getAdapter().getCount());
        List<Store.Transfer> held = transfers(userId);
        // The adapter lists newest first and the store oldest first, so row i matches held entry 1
        // - i. Row 0 is therefore the seven-day transfer, which was sent second.
        for (int i = 0; i < 2; i++) {
            View row = transfer.list_view.getAdapter().getView(i, null, transfer.list_view);
            Store.Transfer t = held.get(1 - i);
            assertEquals(t.invoiceNo, ((TextView) row.findViewById(R.id.lbl_invoice_no)).getText().toString());
            assertEquals(i == 0 ? "7 Hari" : "1 Bulan", ((TextView) row.findViewById(R.id.lbl_product_name)).getText().toString());
            assertEquals("uploaded", ((TextView) row.findViewById(R.id.lbl_status)).getText().toString());
            assertEquals("uploaded", t.status);
            // Both proofs, one from a PNG file and one from the camera, must begin with the same
            // two bytes.
            assertEquals((byte) 0xff, t.proof[0]);
            assertEquals((byte) 0xd8, t.proof[1]);
        }
        // held.get(0) is the one-month transfer, sent first, so its amount is 35,000 plus 100 plus
        // the user id.
        assertEquals(35000 + 100 + userId, held.get(0).amount.intValue());
        assertEquals(15000 + 100 + userId, held.get(1).amount.intValue());

        // The subscription stays as it was.
        subsScreen.pause().resume();
        Driver.await("the products", () -> subs.fetchTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(end, text(subs, R.id.lbl_end_subs));
        assertNull(backend.store.userByEmail(email).subscribedUntil);
    }

    @Test
    public void leavingWhileTheProofGoesOutLeavesNoLoadingDialogBehind() throws Exception {
        MainActivity main = Driver.newUser("gone" + System.nanoTime() + "@mail.test");
        ((SubscriptionActivity) openSubscription(main).get()).transferClicked(null);
        ((TransferActivity) Driver.follow()).transferClicked(null);
        pick("7 Hari (Rp 15,000)");
        ActivityController<TransferSendActivity> screen = Driver.next();
        TransferSendActivity send = screen.get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Driver.click(send, R.id.img_photo);
        pick("Ambil dari Gallery");
        Intent gallery = shadowOf(send).getNextStartedActivityForResult().intent;
        shadowOf(send).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(send))));
        AsyncTask<?, ?, ?> left;
        // The lock is held across the tap, so sendTask is captured and the screen paused before
        // the upload can be answered.
        synchronized (backend.store) {
            // The stand-in answers only after the user has left the screen.
            send.saveClicked(null);
            left = send.sendTask;
            screen.pause();
        }
        screen.resume();
        // The send is expected to finish although the screen was left, and after that no dialog
        // may still show.
        Driver.await("the cancelled send", () -> left.getStatus() == AsyncTask.Status.FINISHED);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void historyShowsEachStatusInItsColourAndOpensTheTransferWithItsProof() throws Exception {
        String email = "show" + System.nanoTime() + "@mail.test";
        MainActivity main = Driver.newUser(email);
        Store.User user = backend.store.userByEmail(email);
        String[] statuses = {"declined", "accepted", "pending", "uploaded"};
        List<Store.Transfer> made = new ArrayList<>();
        synchronized (backend.store) {
            // What the operator has decided on four transfers (test code; none makes the user paid).
            for (int i = 0; i < statuses.length; i++) {
                Store.Product product = backend.store.product(i + 1);
                Store.Transfer t = backend.store.newTransfer(user.id, product, product.price.add(new java.math.BigDecimal(100 + user.id)), statuses[i]);
                t.proof = Driver.jpeg(40 + i, 30);
                made.add(t);
            }
        }
        SubscriptionActivity subs = (SubscriptionActivity) openSubscription(main).get();
        subs.transferClicked(null);
        TransferActivity transfer = (TransferActivity) Driver.follow();
        // Colours by status: declined is red, accepted green, and both pending and uploaded
        // orange.
        int[] colours = {R.color.red, R.color.green, R.color.orange, R.color.orange};
        for (int i = 0; i < statuses.length; i++) {
            // The list shows newest first, so transfer i sits at row 3 - i; the declined transfer,
            // made first, is the last row.
            TextView status = transfer.list_view.getAdapter().getView(3 - i, null, transfer.list_view).findViewById(R.id.lbl_status);
            assertEquals(statuses[i], status.getText().toString());
            assertEquals(transfer.getResources().getColor(colours[i]), status.getCurrentTextColor());
        }

        // A history row opens its transfer: plan, date, amount, status, and the proof photo.
        View row = transfer.list_view.getAdapter().getView(3, null, transfer.list_view);
        transfer.list_view.performItemClick(row, 3, 3);
        TransferShowActivity show = (TransferShowActivity) Driver.follow();
        Store.Transfer declined = made.get(0);
        assertEquals(declined.invoiceNo, text(show, R.id.lbl_invoice));
        assertEquals("7 Hari", text(show, R.id.lbl_product_name));
        assertEquals(declined.date, text(show, R.id.lbl_date));
        assertEquals("Rp " + new DecimalFormat("#,##0").format(declined.amount), text(show, R.id.lbl_amount));
        assertEquals("declined", text(show, R.id.lbl_status));
        assertEquals(show.getResources().getColor(R.color.red), ((TextView) show.findViewById(R.id.lbl_status)).getCurrentTextColor());
        show.seePictureClicked(null);
        PhotoActivity photo = (PhotoActivity) Driver.follow();
        Driver.await("the proof photo", () -> photo.img_photo.getDrawable() != null);
        // A width of 40 marks the declined transfer's proof, which was made 40 + 0 pixels wide.
        assertEquals(40, ((BitmapDrawable) photo.img_photo.getDrawable()).getBitmap().getWidth());

        // "Show transfer" opens the latest one.
        transfer.transferShowClicked(null);
        show = (TransferShowActivity) Driver.follow();
        assertEquals(made.get(3).invoiceNo, text(show, R.id.lbl_invoice));
        // The latest transfer was made for product 4, the twelve-month plan.
        assertEquals("12 Bulan", text(show, R.id.lbl_product_name));
        assertEquals("uploaded", text(show, R.id.lbl_status));
        assertNull(user.subscribedUntil);
    }

    @Test
    public void paidUserSeesEndOfSubscriptionAndPremiumTag() throws Exception {
        String email = "paid" + System.nanoTime() + "@mail.test";
        MainActivity main = Driver.newUser(email);
        assertEquals(main.getString(R.string.free), MainActivity.lbl_premium.getText().toString());
        // The label read Free before this; the paid state reaches the app only through the sync
        // below.
        Driver.makePaid(backend, email);
        // A pull on the journal syncs, and the app learns the subscription.
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
        // The refresh layout keeps its listener in a private field, so reading it by reflection
        // and calling onRefresh runs the same code a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        Driver.await("the sync", () -> prefs.getBoolean("pref_subscribed", false));
        assertEquals(main.getString(R.string.premium), MainActivity.lbl_premium.getText().toString());
        assertEquals(main.getResources().getColor(R.color.blue), MainActivity.lbl_premium.getCurrentTextColor());

        SubscriptionActivity subs = (SubscriptionActivity) openSubscription(main).get();
        // The end date now comes from the server's subscribedUntil, and it shows in blue where the
        // unpaid date showed in red.
        assertEquals(day(backend.store.userByEmail(email).subscribedUntil), text(subs, R.id.lbl_end_subs));
        assertEquals(subs.getResources().getColor(R.color.blue), ((TextView) subs.findViewById(R.id.lbl_end_subs)).getCurrentTextColor());
    }

    /** Taps Upgrade in the drawer header and waits for the products. */
    private ActivityController<? extends Activity> openSubscription(MainActivity main) {
        // The Upgrade entry is found by its text, searched depth-first through the drawer header.
        Driver.click(byText(MainActivity.headerView, main.getString(R.string.nav_header_main_upgrade)));
        ActivityController<? extends Activity> screen = Driver.next();
        SubscriptionActivity subs = (SubscriptionActivity) screen.get();
        // The test treats a non-null list_product_id as the sign that the products have loaded.
        Driver.await("the products", () -> subs.list_product_id != null);
        return screen;
    }

    /** Picks a product on the transfer screen and returns the send screen it opens. */
    private TransferSendActivity sendScreen(ActivityController<? extends Activity> transferScreen, String product) {
        ((TransferActivity) transferScreen.get()).transferClicked(null);
        pick(product);
        // The transfer screen is paused while the send screen is in front, and sent() resumes it,
        // as the lifecycle would.
        transferScreen.pause();
        return (TransferSendActivity) Driver.follow();
    }

    /** Waits for the sent dialog, confirms it and returns to the transfer screen. */
    private void sent(TransferSendActivity send, ActivityController<? extends Activity> transferScreen) {
        // Polls until a dialog that is not the upload's progress dialog is showing, which is taken
        // as the sent dialog.
        Driver.await("the sent dialog", () -> Driver.dialog() != null && Driver.dialog().isShowing()
                && !(Driver.dialog() instanceof ProgressDialog));
        Driver.click(((AlertDialog) Driver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(send.isFinishing());
        transferScreen.resume();
    }

    /**
     * Collects this user's transfers under the store's lock, in the store's order, with the oldest
     * first.
     */
    private List<Store.Transfer> transfers(int userId) {
        List<Store.Transfer> list = new ArrayList<>();
        synchronized (backend.store) {
            for (Store.Transfer t : backend.store.transfers) {
                if (t.userId == userId) list.add(t);
            }
        }
        return list;
    }

    /**
     * Reads each entry of the current list dialog as text, in display order.
     */
    private static List<String> items() {
        AlertDialog dialog = (AlertDialog) Driver.dialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            items.add(dialog.getListView().getItemAtPosition(i).toString());
        }
        return items;
    }

    private static void pick(String item) {
        int at = items().indexOf(item);
        // A missing item fails with the full list in the message; a found one is clicked by its
        // index.
        assertTrue(item + " in " + items(), at >= 0);
        shadowOf((AlertDialog) Driver.dialog()).clickOnItem(at);
        Driver.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Dates read as the day number, the full English month name and a four-digit year, matching
     * the subscription screen's label.
     */
    private static String day(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH));
    }

    /**
     * Returns the first TextView in a depth-first walk whose text equals the given string, or null
     * when none matches.
     */
    private static View byText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A small picture file in the app's cache, as a gallery or camera would hand it over. */
    private static File png(Activity activity) throws IOException {
        // A 48 by 36 bitmap filled with one opaque colour is written as a full-quality PNG; the
        // nanosecond name keeps each call's file separate.
        Bitmap bitmap = Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        File file = new File(activity.getCacheDir(), "proof" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
