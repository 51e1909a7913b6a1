/*
 * Drives the app from a terminal: main runs the one JUnit test, which launches the first screen
 * and then loops, settling the main looper, printing the top screen and applying one typed command
 * per line. The activity controllers sit in a stack whose last entry is the screen on top. settle
 * pushes controllers for activities the app starts and pops finished ones, resuming the one
 * beneath. show, command, find and click all work on that top entry, searching the showing dialog
 * before the screen. lastToast and lastAsked keep a toast from being reprinted and a permission
 * request from being answered twice.
 */
package com.elrito.bukurekeningonline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command, `mvn -q test-compile exec:java@launch`: runs the app under Robolectric (its
 * host here) against the backend stand-in, from SplashScreen on. After each step it prints the
 * screen's visible views (id, type, text), the dialog and toast that show, and writes the screen to
 * target/screen.png; it reads `click <id> [n]` (a view without an id by its text; a pull-to-refresh
 * list is pulled, a floating action menu opened or closed), `type <id> <text>` (a search field
 * submits the text, a date picker takes yyyy-MM-dd), `enter <id>`, `back` and `quit` from
 * standard input.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * JUnitCore runs this class through the Robolectric runner so the Android environment exists;
     * each failure's trace goes to standard error, and exit(0) then ends the JVM with status 0
     * even when the test failed.
     */
    public static void main(String[] args) {
        for (Failure failure : JUnitCore.runClasses(Launcher.class).getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(0);
    }

    /**
     * Controllers in start order; the last one is the activity in front, and an empty list means
     * the app has closed.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The toast text seen at the last show, compared so one toast is not printed again on every
     * step.
     */
    private String lastToast;
    /**
     * Compared by identity, so each request object is granted once however many settle passes see
     * it.
     */
    private ShadowActivity.PermissionsRequest lastAsked;

    @Test
    public void run() throws Exception {
        // Driver.host() runs before the first launch.
        Driver.host();
        stack.add(Driver.launch(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            // settle runs before the empty check, so an app that finishes its last activity while
            // settling ends the loop here.
            settle();
            if (stack.isEmpty()) {
                System.out.println("The app has closed.");
                return;
            }
            show();
            System.out.print("> ");
            System.out.flush();
            String line = in.readLine();
            // End of input is treated like quit.
            if (line == null || line.trim().equals("quit")) {
                return;
            }
            // A RuntimeException from a command, such as a ClassCastException when a type target
            // is not an EditText, is printed and the loop carries on.
            try {
                command(line.trim());
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
    }

    private Activity top() {
        // Throws on an empty stack, so callers check isEmpty first.
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the looper for a while, starting the activities the app starts and closing the finished ones. */
    private void settle() throws InterruptedException, IOException {
        // Settling ends after 1500 ms of wall time with nothing new, or after 10 s at most; an
        // activity started at 400 ms resets quietSince, so the loop runs until at least 1900 ms.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 10000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
            // The clock runs with the loop, so delayed work (such as loading an image) lands.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = Driver.nextStarted();
            if (next != null) {
                // An intent with no component is implicit: it goes to answerPicture and never onto
                // the stack.
                if (next.getComponent() == null) {
                    System.out.println("(the app opens " + next.getAction() + " " + next.getDataString() + ")");
                    answerPicture(next);
                } else {
                    if (!stack.isEmpty()) {
                        // The current top is paused and stopped before the next one launches,
                        // following the Android lifecycle.
                        stack.get(stack.size() - 1).pause().stop();
                    }
                    stack.add(Driver.launch(next));
                }
                quietSince = System.currentTimeMillis();
            }
            allowAsked();
            boolean closed = false;
            // Walking from the top down keeps the indices still to visit valid after a removal.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    ActivityController<? extends Activity> controller = stack.remove(i);
                    // After the removal, i equal to the size means the removed controller was the
                    // top, the only one still resumed, so only it needs pause; the ones below were
                    // already stopped.
                    if (i == stack.size()) {
                        controller.pause();
                    }
                    controller.stop().destroy();
                    closed = true;
                }
            }
            if (closed && !stack.isEmpty()) {
                // The new top is restarted and resumed once per pass, even when several activities
                // closed together.
                stack.get(stack.size() - 1).restart().resume();
                quietSince = System.currentTimeMillis();
            }
            // Each pass with a showing ProgressDialog resets the quiet window, but the 10 s limit
            // still bounds the wait.
            if (dialog() instanceof ProgressDialog) {
                // A request is on its way: wait for its answer.
                quietSince = System.currentTimeMillis();
            }
            // The sleep lets wall time pass for work the app runs off the main thread.
            Thread.sleep(20);
        }
    }

    /** The user allows the permissions the app asks for, as they would in the system's dialog. */
    private void allowAsked() {
        // Only the top activity's latest request is looked at.
        ShadowActivity.PermissionsRequest asked = stack.isEmpty() ? null : shadowOf(top()).getLastRequestedPermission();
        if (asked == null || asked == lastAsked) {
            return;
        }
        lastAsked = asked;
        // Granting in the shadow application first makes later permission checks pass; the result
        // array of zeros reports PERMISSION_GRANTED for every permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        System.out.println("(the user allows " + String.join(", ", asked.requestedPermissions) + ")");
    }

    /** Stands in for the gallery (it hands back a sample picture) and the camera (it takes one). */
    private void answerPicture(Intent intent) throws IOException {
        // The result goes to the top activity, which is the one that started the intent; any other
        // implicit action is only logged by settle.
        Activity activity = top();
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            // What the camera wrote is read back through Robolectric's MediaStore, which gives a stub picture.
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
            System.out.println("(the camera takes a picture)");
        } else if (Intent.ACTION_PICK.equals(intent.getAction())) {
            // A 640x480 bitmap filled with one colour, written as a JPEG at quality 90; nanoTime
            // in the name gives each pick its own cache file.
            Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            picture.eraseColor(0xff2e7d32);
            File file = new File(activity.getCacheDir(), "sample" + System.nanoTime() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            System.out.println("(the gallery hands back a sample picture)");
        }
    }

    private Dialog dialog() {
        Dialog dialog = Driver.dialog();
        // A dialog that exists but is hidden or dismissed counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void show() throws Exception {
        Activity activity = top();
        System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
        Menu menu = shadowOf(activity).getOptionsMenu();
        // When the shadow reports no options menu, the menu is read from the action bar's view
        // tree instead.
        if (menu == null) {
            menu = actionMenu(activity.getWindow().getDecorView());
        }
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    System.out.println("  menu [" + name(item.getItemId()) + "] \"" + item.getTitle() + "\"");
                }
            }
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        String toast = Driver.toast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("== toast \"" + toast + "\"");
        }
        // lastToast is updated even to null, so a toast that vanishes and then shows again with
        // the same text is printed again.
        lastToast = toast;
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        // The activity is drawn at exactly 1080x1920, while a dialog's height is capped at 1920 so
        // it keeps its own size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, dialog != null ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // Math.max(1, ...) keeps createBitmap from getting a zero size, which it rejects; the file
        // is overwritten on every step, relative to the working directory.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getMeasuredWidth()), Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screen: target/screen.png)");
    }

    private void print(View view, String indent) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
        // An empty EditText shows its hint in parentheses, so blank fields still appear.
        if (view instanceof EditText && text.isEmpty() && ((EditText) view).getHint() != null) {
            text = "(" + ((EditText) view).getHint() + ")";
        }
        String id = view.getId() != View.NO_ID ? name(view.getId()) : null;
        // Framework ids such as action_bar..., content and decor_content_parent are left out; like
        // views with neither id nor text, they add no indent, while their children are still
        // printed.
        boolean named = id != null && !id.startsWith("action_bar") && !id.equals("content") && !id.equals("decor_content_parent");
        if (named || !text.isEmpty()) {
            System.out.println(indent + (named ? "[" + id + "] " : "") + view.getClass().getSimpleName()
                    + (text.isEmpty() ? "" : " \"" + text.replace('\n', ' ') + "\""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), named ? indent + "  " : indent);
            }
        }
    }

    private static String name(int id) {
        // Id 0 is printed as "0" rather than looked up.
        if (id == 0) {
            return "0";
        }
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }

    private void command(String line) {
        // At most three parts keep spaces in the text: "type note buy milk now" gives words[2] =
        // "buy milk now".
        String[] words = line.split("\\s+", 3);
        Activity activity = top();
        switch (words[0]) {
            case "back":
                Dialog dialog = dialog();
                if (dialog != null) {
                    // A showing dialog is cancelled instead of passing back to the activity, so
                    // its cancel listener runs.
                    dialog.cancel();
                } else {
                    activity.onBackPressed();
                }
                return;
            case "type":
                View field = find(words[1], 0);
                if (field instanceof DatePicker) {
                    LocalDate date = LocalDate.parse(words[2]);
                    ((DatePicker) field).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
                    return;
                }
                // A SearchView's inner text field is found by walking up its parents; setQuery
                // with submit true fires the query-submit listener, and missing text becomes an
                // empty query.
                for (ViewParent parent = field.getParent(); parent != null; parent = parent.getParent()) {
                    if (parent instanceof SearchView) {
                        ((SearchView) parent).setQuery(words.length > 2 ? words[2] : "", true);
                        return;
                    }
                }
                ((EditText) field).setText(words.length > 2 ? words[2] : "");
                return;
            case "enter":
                ((TextView) find(words[1], 0)).onEditorAction(EditorInfo.IME_ACTION_DONE);
                return;
            case "click":
                // A text may have spaces; a last word that is a number is n.
                String target = line.substring("click".length()).trim();
                int space = target.lastIndexOf(' ');
                // space > 0 keeps a lone number as the target: "click 42" gives click("42", 0),
                // while "click Save all 2" gives click("Save all", 2).
                boolean counted = space > 0 && target.substring(space + 1).matches("\\d+");
                click(counted ? target.substring(0, space) : target, counted ? Integer.parseInt(target.substring(space + 1)) : 0);
                return;
            default:
                System.out.println("commands: click <id> [n], type <id> <text>, enter <id>, back, quit (got \"" + line + "\")");
        }
    }

    /** The n-th shown view with that id, in the dialog that shows, else in the screen. */
    private View find(String idName, int n) {
        // The screen is searched only when the showing dialog has no match; fewer than n + 1
        // matches gives null.
        List<View> found = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), idName, found);
        }
        if (found.isEmpty()) {
            collect(top().getWindow().getDecorView(), idName, found);
        }
        return found.size() > n ? found.get(n) : null;
    }

    private void collect(View view, String idName, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        // A view with an id matches only by its resource name, a TextView without one only by its
        // trimmed text; the depth-first walk sets the order that n counts in.
        if (view.getId() != View.NO_ID && name(view.getId()).equals(idName)
                || view.getId() == View.NO_ID && view instanceof TextView && ((TextView) view).getText().toString().trim().equals(idName)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), idName, found);
            }
        }
    }

    /** Clicks a view; a list's n-th row; or a menu, drawer or bottom navigation item. */
    private void click(String idName, int n) {
        // The first match is tested as a list, where n is an adapter position rather than a match
        // index.
        View list = find(idName, 0);
        if (list instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            // getChildAt takes an index among the visible rows, so the first visible position is
            // subtracted: row 7 with row 5 on top is child 2.
            View row = adapterView.getChildAt(n - adapterView.getFirstVisiblePosition());
            adapterView.performItemClick(row, n, adapterView.getItemIdAtPosition(n));
            return;
        }
        if (list instanceof RecyclerView) {
            ((RecyclerView) list).findViewHolderForAdapterPosition(n).itemView.performClick();
            return;
        }
        // For any other view, n picks the n-th match.
        View view = find(idName, n);
        if (view instanceof SwipeRefreshLayout) {
            pull((SwipeRefreshLayout) view);
            return;
        }
        if (view instanceof FloatingActionMenu) {
            ((FloatingActionMenu) view).toggle(false);
            return;
        }
        if (view != null) {
            // A tap on a label lands on the row around it that takes taps.
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            if (!view.isEnabled()) {
                System.out.println("\"" + idName + "\" is not enabled");
                return;
            }
            view.performClick();
            return;
        }
        Activity activity = top();
        // With no view found, the name is tried as an id in the app's package; getIdentifier gives
        // 0 when it is unknown.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        List<View> menus = new ArrayList<>();
        collectMenus(activity.getWindow().getDecorView(), menus);
        for (View menuView : menus) {
            // Navigation headers come first, then navigation menu items, then bottom navigation
            // items, then the options menu.
            View inHeader = menuView instanceof NavigationView && id != 0 && ((NavigationView) menuView).getHeaderCount() > 0
                    ? ((NavigationView) menuView).getHeaderView(0).findViewById(id) : null;
            if (inHeader != null) {
                inHeader.performClick();
                return;
            }
            if (menuView instanceof NavigationView && ((NavigationView) menuView).getMenu().findItem(id) != null) {
                ((NavigationView) menuView).getMenu().performIdentifierAction(id, 0);
                return;
            }
            if (menuView instanceof BottomNavigationView && ((BottomNavigationView) menuView).getMenu().findItem(id) != null) {
                ((BottomNavigationView) menuView).setSelectedItemId(id);
                return;
            }
        }
        // Id 0 skips the shadow menu click entirely.
        if (id == 0 || !shadowOf(activity).clickMenuItem(id)) {
            System.out.println("no view or menu item \"" + idName + "\" here");
        }
    }

    /** The action bar's menu, for screens whose onCreateOptionsMenu does not call super. */
    private static Menu actionMenu(View view) {
        // The first ActionMenuView in depth-first order gives the menu.
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = actionMenu(((ViewGroup) view).getChildAt(i));
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }

    /** Pulls a list down to refresh it, as a finger would. */
    private static void pull(SwipeRefreshLayout refresh) {
        try {
            // The private listener is read by reflection and onRefresh is called directly, without
            // setting the refreshing state; a missing field turns into an IllegalStateException,
            // which run prints.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void collectMenus(View view, List<View> found) {
        // Unlike collect, hidden navigation views are included, and the walk continues into a
        // match's children.
        if (view instanceof NavigationView || view instanceof BottomNavigationView) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectMenus(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
