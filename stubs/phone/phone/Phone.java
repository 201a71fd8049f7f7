/*
 * Stand-in for the phone: runs the app under Robolectric as a user would. It starts the backend stand-in,
 * launches the manifest's launcher activity, prints the screen (the visible texts, and the id of each view a user
 * can tap or type into), writes a PNG of it to target/phone/screen.png, then reads commands from standard input:
 *   show | tap <id or text> | type <id> <text> | submit <id> | open <link> | menu <id> | back | quit
 */
package phone;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.Server;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {

    /** The screen stack: each activity with the request code that started it (-1: not for a result). */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private CharSequence lastToast;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run, as one Robolectric test so that the app lives in Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        @Test
        public void run() throws Exception {
            Server server = Server.start(Server.PORT);
            try {
                Phone phone = new Phone();
                phone.launch();
                phone.print(System.out);
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (line.isEmpty()) {
                        continue;
                    }
                    System.out.println("> " + line);
                    if (line.equals("quit") || phone.isClosed()) {
                        break;
                    }
                    try {
                        phone.command(line);
                    } catch (RuntimeException e) {
                        System.out.println("! " + e.getMessage());
                    }
                    if (phone.isClosed()) {
                        System.out.println("(the app has closed)");
                        break;
                    }
                    phone.print(System.out);
                }
            } finally {
                server.stop();
            }
        }
    }

    /** Launches the manifest's launcher activity. */
    public void launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(intent, -1);
        settle();
    }

    /** Opens a screen as another app would: the intent's activity on top. */
    public void open(Intent intent) {
        start(intent, -1);
        settle();
    }

    /** Hands an intent to the top activity, as the system does for a singleTop activity. */
    public void newIntent(Intent intent) {
        stack.get(stack.size() - 1).newIntent(intent);
        settle();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(type, intent).setup());
            requestCodes.add(requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when every screen of the app has closed. */
    public boolean isClosed() {
        return stack.isEmpty();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Lets the app run until it is quiet: the main looper is idled while replies come in from the backend on
     * Volley's threads; activities the app starts are opened and finished ones closed, handing back results.
     */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 400) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= followActivities();
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private boolean followActivities() {
        if (stack.isEmpty()) {
            return false;
        }
        Activity top = top();
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        if (next != null && next.intent.getComponent() != null) {
            start(next.intent, next.requestCode);
            return true;
        }
        if (top.isFinishing()) {
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            int requestCode = requestCodes.remove(requestCodes.size() - 1);
            finished.pause().stop().destroy();
            if (!stack.isEmpty()) {
                if (requestCode != -1) {
                    shadowOf(top()).receiveResult(finished.getIntent(), shadow.getResultCode(),
                            shadow.getResultIntent());
                }
                stack.get(stack.size() - 1).restart().resume();
            }
            return true;
        }
        return false;
    }

    /** Carries out one command line. */
    public void command(String line) {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "show":
                break;
            case "tap":
                tap(find(line.substring(4).trim()));
                break;
            case "type": {
                View field = find(words[1]);
                if (!(field instanceof EditText)) {
                    throw new IllegalArgumentException(words[1] + " is not a text field");
                }
                ((EditText) field).setText(words.length > 2 ? words[2] : "");
                break;
            }
            case "submit": {
                // The keyboard's search key in a search field: the query goes to the (singleTop) screen on top.
                Intent search = new Intent(Intent.ACTION_SEARCH).setComponent(top().getComponentName())
                        .putExtra(SearchManager.QUERY, ((TextView) find(words[1])).getText().toString());
                newIntent(search);
                break;
            }
            case "open": {
                // A link tapped in another app: the app's link filter sits on its launcher screen.
                Intent link = top().getPackageManager().getLaunchIntentForPackage(top().getPackageName());
                start(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])).setComponent(link.getComponent()), -1);
                break;
            }
            case "menu":
                shadowOf(top()).clickMenuItem(id(words[1]));
                break;
            case "back": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                } else {
                    top().onBackPressed();
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
        settle();
    }

    private int id(String name) {
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        return id;
    }

    /** The shown view with this id name, or else the shown view with this text; a dialog is searched first. */
    public View find(String key) {
        for (View root : roots()) {
            View view = shown(root, key);
            if (view == null) {
                view = withText(root, key);
            }
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("nothing shown as " + key);
    }

    /** The shown view whose id has this name (the app's ids, and a platform widget's own, e.g. search_src_text). */
    private static View shown(View view, String id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() > 0 && id.equals(entryName(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String entryName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view: the nearest clickable view up from it, or the list row it lies in. */
    public static void tap(View view) {
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            if (v.isClickable() || (v instanceof EditText)) {
                v.performClick();
                return;
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            v = parent instanceof View ? (View) parent : null;
        }
        throw new IllegalArgumentException("nothing to tap there");
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** Prints the shown screen: the activity, new toasts, texts, and [id] of what can be tapped or typed in. */
    public void print(java.io.PrintStream out) {
        out.println("== " + top().getClass().getSimpleName());
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            out.println("(toast) " + toast);
        }
        lastToast = toast;
        for (View root : roots()) {
            StringBuilder text = new StringBuilder();
            describe(root, text);
            out.print(text);
        }
        writePng();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() > 0 && (view.isClickable() || view instanceof EditText)) {
            try {
                id = "[" + view.getResources().getResourceEntryName(view.getId()) + "] ";
            } catch (RuntimeException e) {
                id = "";
            }
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.append(id).append("(field) ").append(field.getText().length() > 0 ? field.getText() : "")
                    .append(field.getHint() != null && field.getText().length() == 0 ? "<" + field.getHint() + ">" : "")
                    .append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(id).append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        } else if (!id.isEmpty()) {
            out.append(id.trim()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    private void writePng() {
        View decor = top().getWindow().getDecorView();
        if (decor.getWidth() <= 0 || decor.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/phone/screen.png");
        file.getParentFile().mkdirs();
        try (OutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        } catch (IOException e) {
            System.out.println("! screen.png: " + e.getMessage());
        }
    }
}
