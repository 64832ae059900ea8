/*
 * The phone (host): starts the app as a phone does (the manifest's Application, then its LAUNCHER
 * activity), keeps the activity stack (starting the app's activities, handing results back,
 * finishing), and lets a user's actions drive the screen: tap, long-press, type, pick, drag,
 * menu, back, wait. It prints what the screen shows and draws it to PNG.
 *
 * Start (README): main() runs PhoneSession under Robolectric with the script "phone.script"
 * (one action per line, see run()) and saves the last screen to "phone.shot". "phone.activity"
 * names an activity of the app to start instead of the LAUNCHER one.
 */
package com.evbelor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AbsSpinner;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public final class Phone {
    /** Log tags the phone prints: the app's analytics, crash reports and ads. */
    private static final String[] SHOWN_LOG_TAGS = {"FlurryAgent", "BugSense", "AdMob", "Greystripe", "Pontiflex"};

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Screen> stack = new ArrayDeque<Screen>();
    private final List<Intent> otherApps = new ArrayList<Intent>();
    private final PrintStream out;
    private int toastsSeen;
    private int logsSeen;

    private Phone(PrintStream out) {
        this.out = out;
        toastsSeen = ShadowToast.shownToastCount();
        logsSeen = ShadowLog.getLogs().size();
    }

    /** Starts the app's LAUNCHER activity; out may be null for a silent phone. */
    public static Phone start(PrintStream out) {
        Application app = RuntimeEnvironment.getApplication();
        return start(out, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity the intent names, as a phone's shell can. */
    public static Phone start(PrintStream out, Intent intent) {
        Phone phone = new Phone(out);
        phone.open(intent, -1);
        phone.settle();
        return phone;
    }

    public Activity activity() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Intents the app handed to other apps (store, browser, mail, ...), oldest first. */
    public List<Intent> otherApps() {
        return otherApps;
    }

    /** The dialog in front of the activity in front, or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            // a dialog of another activity (not this one or one of its tabs) is not in front
            Activity owner = owner(shown.get(i).getContext());
            if (shown.get(i).isShowing() && (owner == null || owner == activity() || owner.getParent() == activity())) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static Activity owner(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    // ---------------------------------------------------------------- activity stack

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Screen below = stack.peek();
        if (below != null) {
            below.controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.push(new Screen(controller, requestCode));
        controller.setup();
        if (below != null) {
            below.controller.stop();
        }
    }

    private void finishTop() {
        Screen top = stack.pop();
        Activity finished = top.controller.get();
        ShadowActivity shadow = shadowOf(finished);
        top.controller.pause();
        Screen below = stack.peek();
        if (below != null) {
            below.controller.restart();
            if (top.requestCode >= 0) {
                shadowOf(below.controller.get()).callOnActivityResult(top.requestCode, shadow.getResultCode(),
                        shadow.getResultIntent());
            }
            below.controller.resume();
        }
        top.controller.stop().destroy();
    }

    /** Leaves the app: every activity is finished and destroyed, the top one first. */
    public void close() {
        while (!stack.isEmpty()) {
            stack.peek().controller.get().finish();
            finishTop();
        }
    }

    /** Runs what is due, starts the activities the app asked for and closes finished ones. */
    public void settle() {
        // At most 100 rounds of roughly 100 ms each, so an app that keeps starting or finishing
        // activities stops being followed after about ten seconds; a phone has no such limit.
        for (int round = 0; round < 100 && !stack.isEmpty(); round++) {
            waitFor(100);
            Activity top = activity();
            // every start is recorded here, a plain startActivity with request code -1
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                String pkg = RuntimeEnvironment.getApplication().getPackageName();
                if (next.intent.getComponent() != null && next.intent.getComponent().getPackageName().equals(pkg)) {
                    open(next.intent, next.requestCode);
                } else {
                    // Another app's activity is only recorded here: unlike on a phone, the app's
                    // top activity is not paused or stopped, and no result ever comes back to it.
                    otherApps.add(next.intent);
                    print("(another app opens: " + next.intent + ")");
                }
            } else if (top.isFinishing()) {
                finishTop();
            } else if (top instanceof ActivityGroup && ((ActivityGroup) top).getCurrentActivity() != null
                    && ((ActivityGroup) top).getCurrentActivity().isFinishing()) {
                // as on the phone, a tab's activity that finishes finishes its tab screen
                top.finishFromChild(((ActivityGroup) top).getCurrentActivity());
            } else {
                return;
            }
        }
    }

    /** Lets real time pass while the main looper runs what falls due. */
    public void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Waits (real time) until the condition holds; false on timeout. */
    public boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle();
        }
        return true;
    }

    // ---------------------------------------------------------------- finding views

    private View frontRoot() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView();
    }

    private static List<String> texts(View v, List<String> into) {
        if (v.getVisibility() != View.VISIBLE) {
            return into;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                into.add(text.toString());
            }
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), into);
            }
        }
        return into;
    }

    private static boolean matches(List<String> texts, String wanted) {
        for (String text : texts) {
            if (text.equalsIgnoreCase(wanted)) {
                return true;
            }
        }
        for (String text : texts) {
            if (text.toLowerCase().contains(wanted.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /** A view showing the text, preferring exact matches; list rows are searched too. */
    private Object[] find(View v, String wanted, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof AdapterView && !(v instanceof AbsSpinner)) {
            AdapterView<?> list = (AdapterView<?>) v;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                List<String> row = texts(adapter.getView(i, null, list), new ArrayList<String>());
                if (exact ? row.stream().anyMatch(t -> t.equalsIgnoreCase(wanted)) : matches(row, wanted)) {
                    return new Object[] {list, i};
                }
            }
            return null;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && (exact ? text.toString().equalsIgnoreCase(wanted)
                    : text.toString().toLowerCase().contains(wanted.toLowerCase()))) {
                return new Object[] {v};
            }
        }
        if (v instanceof ImageView && v.getContentDescription() != null
                && v.getContentDescription().toString().equalsIgnoreCase(wanted)) {
            return new Object[] {v};
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                Object[] found = find(group.getChildAt(i), wanted, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Object[] find(String wanted) {
        View root = frontRoot();
        Object[] found = find(root, wanted, true);
        found = found != null ? found : find(root, wanted, false);
        if (found == null) {
            throw new IllegalArgumentException("Nothing on the screen shows \"" + wanted + "\"");
        }
        return found;
    }

    private static <T> T first(View v, Class<T> type) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- a user's actions

    /** Taps the view or list row that shows the text. */
    public void tap(String text) {
        Object[] found = find(text);
        View view;
        if (found.length == 2) {
            AdapterView<?> list = (AdapterView<?>) found[0];
            int position = (Integer) found[1];
            View row = row(list, position);
            if (!(list.getAdapter() instanceof ListAdapter) || ((ListAdapter) list.getAdapter()).isEnabled(position)) {
                list.performItemClick(row, position, list.getAdapter().getItemId(position));
                settle();
                return;
            }
            // a row that cannot be chosen: the tap goes to what it shows
            Object[] inRow = find(row, text, true);
            view = (View) (inRow != null ? inRow : find(row, text, false))[0];
        } else {
            view = (View) found[0];
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** The list's row at the position, scrolled into view. */
    private View row(AdapterView<?> list, int position) {
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            waitFor(100);
        }
        // setSelection jumps the list straight to the row, with none of the scrolling a finger
        // would cause.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Long-presses the list row that shows the text. */
    public void longPress(String text) {
        Object[] found = find(text);
        if (found.length == 2) {
            AdapterView<?> list = (AdapterView<?>) found[0];
            int position = (Integer) found[1];
            // Only the list's long-click listener is called, and its answer is ignored; on a phone
            // an unhandled long-press would go on to open a context menu registered for the list,
            // which never happens here.
            list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position,
                    list.getAdapter().getItemId(position));
        } else {
            ((View) found[0]).performLongClick();
        }
        settle();
    }

    /** Types into the focused text field, or the first one on the screen. */
    public void type(String text) {
        View focused = frontRoot().findFocus();
        EditText field = focused instanceof EditText ? (EditText) focused : first(frontRoot(), EditText.class);
        // setText replaces the field's whole text in one change, whereas typing on a phone adds
        // characters one at a time at the cursor.
        field.setText(text);
        settle();
    }

    /** Picks the item from the spinner that offers it. */
    public void pick(String item) {
        if (!pick(frontRoot(), item)) {
            throw new IllegalArgumentException("No spinner offers \"" + item + "\"");
        }
        settle();
    }

    private static boolean pick(View v, String item) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        Adapter adapter = spinnerAdapter(v);
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (matches(texts(adapter.getView(i, null, (ViewGroup) v), new ArrayList<String>()), item)) {
                    if (v instanceof AbsSpinner) {
                        ((AbsSpinner) v).setSelection(i);
                    } else {
                        ((org.holoeverywhere.widget.AbsSpinner) v).setSelection(i);
                    }
                    return true;
                }
            }
            return false;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (pick(group.getChildAt(i), item)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Adapter spinnerAdapter(View v) {
        if (v instanceof AbsSpinner) {
            return ((AbsSpinner) v).getAdapter();
        }
        if (v instanceof org.holoeverywhere.widget.AbsSpinner) {
            return ((org.holoeverywhere.widget.AbsSpinner) v).getAdapter();
        }
        return null;
    }

    /** Drags the seek bar's thumb to the given share of its length (0 to 100). */
    public void drag(int percent) {
        View bar = first(frontRoot(), org.holoeverywhere.widget.SeekBar.class);
        bar = bar != null ? bar : first(frontRoot(), android.widget.SeekBar.class);
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        float y = bar.getHeight() / 2f;
        float startX = bar.getPaddingLeft() + 1;
        float endX = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
        long t = android.os.SystemClock.uptimeMillis();
        // Only three events are sent, back to back with made-up times 50 ms apart, and no moves in
        // between, unlike the stream of moves a finger gives.
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, startX, y, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, endX, y, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, endX, y, 0));
        settle();
    }

    /** The visible options-menu items as the activity builds them (ActionBarSherlock's or Android's). */
    private List<Object> menuItems() {
        List<Object> items = new ArrayList<Object>();
        Activity activity = activity();
        if (activity instanceof android.support.v4.app.Watson) {
            android.support.v4.app.Watson holo = (android.support.v4.app.Watson) activity;
            MenuBuilder menu = new MenuBuilder(activity);
            holo.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            holo.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    items.add(menu.getItem(i));
                }
            }
        } else {
            RoboMenu menu = new RoboMenu(activity);
            // Only onCreateOptionsMenu runs and invisible items are kept, whereas Android calls
            // onPrepareOptionsMenu before showing the menu and hides items that are not visible.
            activity.onCreateOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                items.add(menu.getItem(i));
            }
        }
        return items;
    }

    private static String title(Object item) {
        return String.valueOf(item instanceof MenuItem ? ((MenuItem) item).getTitle() : ((android.view.MenuItem) item).getTitle());
    }

    /** Chooses the options-menu item with the title. */
    public void menu(String title) {
        for (Object item : menuItems()) {
            if (title(item).equalsIgnoreCase(title)) {
                if (item instanceof MenuItem) {
                    ((android.support.v4.app.Watson) activity()).onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, (MenuItem) item);
                } else {
                    // The selection goes straight to onOptionsItemSelected and skips the
                    // onMenuItemSelected call that a phone's window makes first.
                    activity().onOptionsItemSelected((android.view.MenuItem) item);
                }
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("No menu item \"" + title + "\"");
    }

    /** The titles of the options menu. */
    public List<String> menuTitles() {
        List<String> titles = new ArrayList<String>();
        for (Object item : menuItems()) {
            titles.add(title(item));
        }
        return titles;
    }

    /** The back key: closes the dialog in front, else goes to the activity. */
    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            // Calling onBackPressed directly means a key listener set on the dialog never sees the
            // back key, unlike on a phone.
            dialog.onBackPressed();
        } else {
            Activity activity = activity();
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
    }

    // ---------------------------------------------------------------- what the screen shows

    /** The texts of the screen in front (a dialog, else the activity), list rows joined by " | ". */
    public List<String> screen() {
        List<String> lines = new ArrayList<String>();
        describe(frontRoot(), lines);
        return lines;
    }

    private static void describe(View v, List<String> lines) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        Adapter spinner = spinnerAdapter(v);
        if (spinner != null) {
            View selected = v instanceof AbsSpinner ? ((AbsSpinner) v).getSelectedView()
                    : ((org.holoeverywhere.widget.AbsSpinner) v).getSelectedView();
            lines.add("<" + (selected == null ? "" : String.join(" ", texts(selected, new ArrayList<String>()))) + ">");
        } else if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                lines.add("  * " + String.join(" | ", texts(adapter.getView(i, null, list), new ArrayList<String>())));
            }
        } else if (v instanceof TextView) {
            String text = ((TextView) v).getText().toString();
            if (v instanceof CompoundButton) {
                lines.add((((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text);
            } else if (v instanceof EditText) {
                lines.add("{" + text + "}");
            } else if (v instanceof Button) {
                lines.add("[" + text + "]");
            } else if (text.length() > 0) {
                lines.add(text);
            }
        } else if (v instanceof ImageView && v.isClickable()) {
            lines.add("[" + imageName((ImageView) v) + "]");
        } else if (v.getClass().getSimpleName().equals("SeekBar")) {
            lines.add(seekBarText(v));
        } else if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), lines);
            }
        }
    }

    /** The image's description, and the app's image it shows (which tells a button's state). */
    private static String imageName(ImageView v) {
        String text = v.getContentDescription() == null ? "image" : v.getContentDescription().toString();
        int id = v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
        boolean own = id > 0 && v.getResources().getResourcePackageName(id).equals(v.getContext().getPackageName());
        return own ? text + ": " + v.getResources().getResourceEntryName(id) : text;
    }

    private static String seekBarText(View v) {
        if (v instanceof android.widget.ProgressBar) {
            return "seek " + ((android.widget.ProgressBar) v).getProgress() + "/" + ((android.widget.ProgressBar) v).getMax();
        }
        org.holoeverywhere.widget.ProgressBar bar = (org.holoeverywhere.widget.ProgressBar) v;
        return "seek " + bar.getProgress() + "/" + bar.getMax();
    }

    /** Prints the screen, then the toasts and log lines that came since the last show. */
    public void show() {
        print("== " + activity().getClass().getSimpleName() + (dialog() != null ? " (dialog in front)" : ""));
        for (String line : screen()) {
            print("  " + line);
        }
        print("  menu: " + String.join(", ", menuTitles()));
        if (ShadowToast.shownToastCount() > toastsSeen) {
            print("  toast: " + toastText());
        }
        toastsSeen = ShadowToast.shownToastCount();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = logsSeen; i < logs.size(); i++) {
            ShadowLog.LogItem item = logs.get(i);
            for (String tag : SHOWN_LOG_TAGS) {
                if (tag.equals(item.tag)) {
                    print("  log " + item.tag + ": " + item.msg);
                }
            }
        }
        logsSeen = logs.size();
    }

    /** Draws the activity, and the dialog in front of it, to a PNG file. */
    public void shot(File file) throws IOException {
        View decor = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View front = dialog.getWindow().getDecorView();
            canvas.drawARGB(128, 0, 0, 0);
            canvas.save();
            // The dialog is always drawn centred over a half-opacity dim, whereas on a phone its
            // window's gravity and dim amount decide its position and the dimming.
            canvas.translate((decor.getWidth() - front.getWidth()) / 2f, (decor.getHeight() - front.getHeight()) / 2f);
            front.draw(canvas);
            canvas.restore();
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("(screen saved to " + file + ")");
    }

    /** The text of the latest toast (HoloEverywhere's toasts carry it in their own view). */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        View view = toast == null ? null : toast.getView();
        return view != null ? String.join(" ", texts(view, new ArrayList<String>())) : ShadowToast.getTextOfLatestToast();
    }

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    /**
     * Runs one action of a script:
     * show | tap TEXT | longpress TEXT | type TEXT | pick ITEM | drag PERCENT | menu TITLE | back |
     * wait SECONDS | shot FILE
     */
    public void run(String line) throws IOException {
        String action = line.trim().split("\\s+", 2)[0];
        String arg = line.trim().length() > action.length() ? line.trim().substring(action.length()).trim() : "";
        print("> " + line.trim());
        switch (action) {
            case "show": break;
            case "tap": tap(arg); break;
            case "longpress": longPress(arg); break;
            case "type": type(arg); break;
            case "pick": pick(arg); break;
            case "drag": drag(Integer.parseInt(arg)); break;
            case "menu": menu(arg); break;
            case "back": back(); break;
            case "wait": waitFor((long) (Double.parseDouble(arg) * 1000)); settle(); break;
            case "shot": shot(new File(arg)); return;
            default: throw new IllegalArgumentException("Unknown action: " + line);
        }
        if (stack.isEmpty()) {
            print("(the app closed)");
        } else {
            show();
        }
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(PhoneSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static List<String> script() throws IOException {
        String path = System.getProperty("phone.script", "");
        return path.isEmpty() ? new ArrayList<String>() : Files.readAllLines(new File(path).toPath());
    }
}
