package com.elrito.bukurekeningonline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command, `mvn -q test-compile exec:java@launch`: runs the app under Robolectric (its
 * host here) against the backend stand-in, from SplashScreen on. After each step it prints the
 * screen's visible views (id, type, text), the dialog and toast that show, and writes the screen to
 * target/screen.png; it reads `click <id> [n]` (a view without an id by its text), `type <id> <text>`,
 * `back` and `quit` from standard input.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        for (Failure failure : JUnitCore.runClasses(Launcher.class).getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(0);
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private String lastToast;

    @Test
    public void run() throws Exception {
        Driver.host();
        stack.add(Driver.launch(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            settle();
            if (stack.isEmpty()) {
                System.out.println("The app has closed.");
                return;
            }
            show();
            System.out.print("> ");
            System.out.flush();
            String line = in.readLine();
            if (line == null || line.trim().equals("quit")) {
                return;
            }
            try {
                command(line.trim());
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the looper for a while, starting the activities the app starts and closing the finished ones. */
    private void settle() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 10000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
            Driver.idle();
            Intent next = Driver.nextStarted();
            if (next != null) {
                if (next.getComponent() == null) {
                    System.out.println("(the app opens " + next.getAction() + " " + next.getDataString() + ")");
                } else {
                    if (!stack.isEmpty()) {
                        stack.get(stack.size() - 1).pause().stop();
                    }
                    stack.add(Driver.launch(next));
                }
                quietSince = System.currentTimeMillis();
            }
            boolean closed = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    ActivityController<? extends Activity> controller = stack.remove(i);
                    if (i == stack.size()) {
                        controller.pause();
                    }
                    controller.stop().destroy();
                    closed = true;
                }
            }
            if (closed && !stack.isEmpty()) {
                stack.get(stack.size() - 1).restart().resume();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    private Dialog dialog() {
        Dialog dialog = Driver.dialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void show() throws Exception {
        Activity activity = top();
        System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
        Menu menu = shadowOf(activity).getOptionsMenu();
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
        lastToast = toast;
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, dialog != null ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getMeasuredWidth()), Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screen: target/screen.png)");
    }

    private void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
        if (view instanceof EditText && text.isEmpty() && ((EditText) view).getHint() != null) {
            text = "(" + ((EditText) view).getHint() + ")";
        }
        String id = view.getId() != View.NO_ID ? name(view.getId()) : null;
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
        String[] words = line.split("\\s+", 3);
        Activity activity = top();
        switch (words[0]) {
            case "back":
                Dialog dialog = dialog();
                if (dialog != null) {
                    dialog.cancel();
                } else {
                    activity.onBackPressed();
                }
                return;
            case "type":
                ((EditText) find(words[1], 0)).setText(words.length > 2 ? words[2] : "");
                return;
            case "click":
                click(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0);
                return;
            default:
                System.out.println("commands: click <id> [n], type <id> <text>, back, quit (got \"" + line + "\")");
        }
    }

    /** The n-th shown view with that id, in the dialog that shows, else in the screen. */
    private View find(String idName, int n) {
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
        View list = find(idName, 0);
        if (list instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            View row = adapterView.getChildAt(n - adapterView.getFirstVisiblePosition());
            adapterView.performItemClick(row, n, adapterView.getItemIdAtPosition(n));
            return;
        }
        if (list instanceof RecyclerView) {
            ((RecyclerView) list).findViewHolderForAdapterPosition(n).itemView.performClick();
            return;
        }
        View view = find(idName, n);
        if (view != null) {
            view.performClick();
            return;
        }
        Activity activity = top();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        List<View> menus = new ArrayList<>();
        collectMenus(activity.getWindow().getDecorView(), menus);
        for (View menuView : menus) {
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
        if (id == 0 || !shadowOf(activity).clickMenuItem(id)) {
            System.out.println("no view or menu item \"" + idName + "\" here");
        }
    }

    private void collectMenus(View view, List<View> found) {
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
