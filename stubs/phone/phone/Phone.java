/*
 * Stand-in for the phone: runs the app under Robolectric as a user would. It starts the backend stand-in,
 * launches the manifest's launcher activity, prints the screen (the visible texts, and the id of each view a user
 * can tap or type into), writes a PNG of it to target/phone/screen.png, then reads commands from standard input:
 *   show | tap <id or text> [n] | tap <id>/<n> | hold <id or text> | type <id> <text> | submit <id>
 *   | open <link> | menu <id> | back | leave | return | rotate | allow | location <lat> <lng> | pick <file>
 *   | push <key>=<value> ... | offline | online | quit
 * Commands on one line split by ';' run at once, with no wait for the app between them. It also takes the system's
 * part: the screens' lifecycle, permission answers, the device's position and network, the picker's answer, a push
 * from the push service; and prints the intents the app hands to other apps.
 */
package phone;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import backend.Server;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {

    /** The screen stack: each activity with the request code that started it (-1: not for a result) and who asked. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Activity> requesters = new ArrayList<>();
    /** The app's last request to another app for a result (a picture or a file), which `pick` answers. */
    private ShadowActivity.IntentForResult pending;
    private Activity pendingRequester;
    private final Set<ShadowActivity.PermissionsRequest> answered =
            Collections.newSetFromMap(new IdentityHashMap<ShadowActivity.PermissionsRequest, Boolean>());
    /** What happened since the last print: toasts shown and intents handed to other apps. */
    private final List<String> events = new ArrayList<>();
    private int toastsSeen;
    /** The network the device had before `offline`. */
    private NetworkInfo online;
    private final Bitmap frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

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
            Activity requester = stack.isEmpty() ? null : top();
            ActivityController<? extends Activity> under = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (under != null) {
                under.pause();
            }
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
            stack.add(screen);
            requestCodes.add(requestCode);
            requesters.add(requester);
            // A screen that covers the one under it stops it; a translucent one (the cropper) only pauses it.
            TypedArray style = screen.get().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
            if (under != null && !style.getBoolean(0, false)) {
                under.saveInstanceState(new Bundle()).stop();
            }
            style.recycle();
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
        // Waits in wall time, so a backend reply that comes over 400 ms after the looper goes
        // quiet is not awaited.
        while (System.currentTimeMillis() - quietSince < 400) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            // Time passes and the screen is drawn as on a phone, so animations (a drawer opening) run to their end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (!stack.isEmpty() && top().getWindow().getDecorView().isDirty()) {
                top().getWindow().getDecorView().draw(new Canvas(frame));
            }
            noteToasts();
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
        if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
            // The system's permission dialog, which `allow` answers.
            events.add("(asks) " + TextUtils.join(", ",
                    next.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            return true;
        }
        if (next != null) {
            // Another app's screen (browser, dialer, share, picker): shown as what it is handed.
            Intent handed = Intent.ACTION_CHOOSER.equals(next.intent.getAction())
                    ? (Intent) next.intent.getParcelableExtra(Intent.EXTRA_INTENT) : next.intent;
            events.add("(opens) " + handed.getAction() + (handed.getData() != null ? " " + handed.getData() : "")
                    + (handed.getType() != null ? " " + handed.getType() : "")
                    + (handed.hasExtra(Intent.EXTRA_TEXT) ? " " + handed.getStringExtra(Intent.EXTRA_TEXT) : ""));
            if (next.requestCode != -1) {
                pending = next;
                pendingRequester = top;
            }
            return true;
        }
        if (top.isFinishing()) {
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            int requestCode = requestCodes.remove(requestCodes.size() - 1);
            Activity requester = requesters.remove(requesters.size() - 1);
            finished.pause();
            if (!stack.isEmpty()) {
                // The screen under comes back; the result goes to the screen that asked for it, under the code it
                // asked with, before it resumes.
                stack.get(stack.size() - 1).restart();
                if (requestCode != -1 && isOpen(requester)) {
                    shadowOf(requester).callOnActivityResult(requestCode, shadow.getResultCode(),
                            shadow.getResultIntent());
                }
                stack.get(stack.size() - 1).resume();
            }
            finished.stop().destroy();
            return true;
        }
        return false;
    }

    private boolean isOpen(Activity activity) {
        for (ActivityController<? extends Activity> screen : stack) {
            if (screen.get() == activity) {
                return !activity.isFinishing();
            }
        }
        return false;
    }

    /** Carries out one command line: its commands split by ';' run at once, with no wait for the app between. */
    public void command(String line) {
        for (String step : line.split(";")) {
            step(step.trim());
        }
        settle();
    }

    private void step(String line) {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "show":
                break;
            case "tap":
                tap(find(line.substring(4).trim()));
                break;
            case "hold": {
                View v = find(line.substring(5).trim());
                while (v != null && !v.isLongClickable()) {
                    v = v.getParent() instanceof View ? (View) v.getParent() : null;
                }
                if (v == null) {
                    throw new IllegalArgumentException("nothing to hold there");
                }
                v.performLongClick();
                break;
            }
            case "allow":
                allow();
                break;
            case "leave":
                // The user goes to the home screen: the shown screen saves its state and stops.
                stack.get(stack.size() - 1).pause().saveInstanceState(new Bundle()).stop();
                break;
            case "return":
                // The user comes back to the app.
                stack.get(stack.size() - 1).restart().resume();
                break;
            case "rotate": {
                // The device turns: the shown screen is made anew from its saved state, unless it handles the change.
                Configuration turned = new Configuration(top().getResources().getConfiguration());
                boolean portrait = turned.orientation != Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
                turned.orientation = portrait ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
                // Only the top screen gets the new configuration; on a phone, a screen under it
                // would also be recreated when it comes back.
                stack.get(stack.size() - 1).configurationChange(turned).visible();
                break;
            }
            case "offline":
            case "online": {
                // The device loses or finds its network connection.
                ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (online == null) {
                    online = connectivity.getActiveNetworkInfo();
                }
                shadowOf(connectivity).setActiveNetworkInfo(words[0].equals("online") ? online : null);
                break;
            }
            case "location": {
                // The device's position, as its GPS reports it.
                Location here = new Location(LocationManager.GPS_PROVIDER);
                here.setLatitude(Double.parseDouble(words[1]));
                here.setLongitude(Double.parseDouble(words[2]));
                here.setTime(System.currentTimeMillis());
                LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                        .getSystemService(Context.LOCATION_SERVICE);
                shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
                shadowOf(locations).simulateLocation(here);
                break;
            }
            case "pick": {
                // The system's picker answers the app's pending request with the file.
                if (pending == null || !isOpen(pendingRequester)) {
                    throw new IllegalArgumentException("the app asks for no file");
                }
                ShadowActivity.IntentForResult asked = pending;
                pending = null;
                shadowOf(pendingRequester).callOnActivityResult(asked.requestCode, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(new File(line.substring(5).trim()).getAbsoluteFile())));
                break;
            }
            case "push":
                push(line.substring(4).trim());
                break;
            case "type": {
                // The field's text is set in one go, with no key events or focus, so a TextWatcher
                // sees one change where typing gives one per key.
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
                // Always builds a new instance on top, even where Android would hand a singleTop
                // or singleTask screen the intent.
                start(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])).setComponent(link.getComponent()), -1);
                break;
            }
            case "menu":
                // Runs the item's handler directly; no menu is ever shown.
                shadowOf(top()).clickMenuItem(id(words[1]));
                break;
            case "back": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    // Dismisses even a dialog that is not cancelable and runs no cancel listener,
                    // unlike the back key, which only cancels a cancelable one.
                    dialog.dismiss();
                } else {
                    top().onBackPressed();
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    /** The user allows the permissions the app asked for last; the asking screen gets the answer. */
    private void allow() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null && answered.add(asked)) {
                // Every asked permission is granted; unlike a user on a phone, this cannot deny
                // one.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                int[] grants = new int[asked.requestedPermissions.length]; // each PERMISSION_GRANTED (0)
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants);
                return;
            }
        }
        throw new IllegalArgumentException("the app asks for no permission");
    }

    /** A push arrives with the data: the push service hands it to the manifest's messaging service. */
    @SuppressWarnings("unchecked")
    private void push(String data) {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(top().getPackageName());
        for (String pair : data.isEmpty() ? new String[0] : data.split("\\s+")) {
            String[] keyValue = pair.split("=", 2);
            push.putExtra(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        ResolveInfo service = top().getPackageManager().resolveService(push, 0);
        if (service == null) {
            throw new IllegalStateException("no messaging service in the manifest");
        }
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.serviceInfo.name);
            // The service lives only for this one push and is destroyed right after its start
            // command.
            Robolectric.buildService(type, push).create().startCommand(0, 1).destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private int id(String name) {
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        return id;
    }

    /**
     * The shown view with this id name, or else with this text, or else with this content description (a
     * toolbar's navigation button); a dialog is searched first. "<key> <n>" is the n-th such view (from 1), and
     * "<id>/<n>" the n-th child of the view with that id (for views with neither id nor text).
     */
    public View find(String key) {
        List<View> found = all(key);
        int cut = Math.max(key.lastIndexOf(' '), key.lastIndexOf('/'));
        if (found.isEmpty() && cut > 0 && key.substring(cut + 1).matches("\\d+")) {
            int n = Integer.parseInt(key.substring(cut + 1));
            found = all(key.substring(0, cut));
            if (key.charAt(cut) == '/' && !found.isEmpty() && found.get(0) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) found.get(0);
                found = new ArrayList<>();
                for (int i = 0; i < group.getChildCount(); i++) {
                    found.add(group.getChildAt(i));
                }
            }
            found = n >= 1 && n <= found.size() ? found.subList(n - 1, n) : new ArrayList<View>();
        }
        if (found.isEmpty()) {
            throw new IllegalArgumentException("nothing shown as " + key);
        }
        return found.get(0);
    }

    /** The shown views with this id name (the app's, or a platform widget's such as search_src_text), or else
     * text, or else content description, in the first root that has any. */
    private List<View> all(final String key) {
        List<Predicate<View>> matches = Arrays.<Predicate<View>>asList(
                v -> v.getId() > 0 && key.equals(entryName(v)),
                v -> v instanceof TextView && key.contentEquals(((TextView) v).getText()),
                v -> v.getContentDescription() != null && key.contentEquals(v.getContentDescription()));
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            for (Predicate<View> match : matches) {
                collect(root, match, found);
                if (!found.isEmpty()) {
                    return found;
                }
            }
        }
        return found;
    }

    private static void collect(View view, Predicate<View> match, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (match.test(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), match, found);
            }
        }
    }

    private static String entryName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Taps the view: the nearest clickable view up from it, or the list row it lies in. */
    public static void tap(View view) {
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            if (v.isClickable() || (v instanceof EditText)) {
                // performClick skips touch handling, so an OnTouchListener never runs and a
                // disabled view is clicked too, unlike a real tap.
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

    /** Keeps the text of each toast shown since the last look. */
    private void noteToasts() {
        // Toasts shown since the last look give one line, with the latest one's text.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            events.add("(toast) " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Prints the shown screen: the activity, each toast and intent to another app since the last print, texts,
     * and [id] (or [description]) of what can be tapped or typed in.
     */
    public void print(java.io.PrintStream out) {
        out.println("== " + top().getClass().getSimpleName());
        noteToasts();
        for (String event : events) {
            out.println(event);
        }
        events.clear();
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
        if (id.isEmpty() && view.isClickable() && view.getContentDescription() != null
                && !(view instanceof ViewGroup) && !(view instanceof TextView)) {
            id = "[" + view.getContentDescription() + "] ";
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
