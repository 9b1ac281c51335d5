/*
 * main passes the optional launch URL through a system property and runs this class under
 * JUnitCore, so AppTestBase's Robolectric setup hosts the app and run() becomes the whole session.
 * run installs two external apps and launches, then reads standard input until it ends. Each line
 * goes either to pass and deliverAlarms or to call, and report runs after every line, whether it
 * failed or not. report prints only what appeared since its last call. The process exits 0 only
 * when the session ends without failure.
 */
package com.teltano.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import com.teltano.picross.AppTestBase;
import com.teltano.sugar.ShadowSugar;
import com.teltano.sugar.Sugar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import servers.example.GameServers;

/**
 * The start: Robolectric hosts the app, launched as a launcher does (or with a data URL, as a
 * notification tap does), and the game's calls come from standard input, one a line: a public
 * static method of Sugar (or a class named in full) with its arguments, or "wait N" to let N ms of
 * the app's clock pass, delivering the alarms that fall due ("" is an empty argument). A class of
 * stubs/ is refused: the start plays the game, and the stand-ins' settings are the tests'. Its
 * device has a browser and a mail app. It prints each answer, each call into the game, each
 * request the servers' stand-in receives, the stand-ins' logs, the activities started and the
 * notifications.
 */
public class Launcher extends AppTestBase {
    /**
     * Only log lines under these tags are printed; all other log output is dropped.
     */
    private static final Set<String> STAND_IN_TAGS = new HashSet<>(Arrays.asList("FirebaseAnalytics",
            "FirebaseRemoteConfig", "AppEventsLogger", "Adjust", "MoPub", "AdMob", "BillingClient",
            "LoginManager", "ShareDialog"));
    /**
     * These three count how many entries of ShadowSugar.calls, GameServers.received() and
     * ShadowLog, which keep growing, report has already gone through, so each entry is printed at
     * most once.
     */
    private int gameCalls;
    private int requests;
    private int logs;
    private final Set<Notification> shown = new HashSet<>();
    /**
     * Milliseconds waited so far. Alarms are delivered up to the wall clock plus this total, so
     * "wait 5000" followed by "wait 3000" delivers those due within 8000 ms of now.
     */
    private long passed;

    public static void main(String[] args) {
        // JUnit builds the test instance itself, so the URL travels as a property; with no
        // argument it is "" and the launch is plain.
        System.setProperty("launch.url", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        install("com.example.browser", "com.example.browser.Browser", Intent.ACTION_VIEW, "http", "https");
        install("com.example.mail", "com.example.mail.Compose", Intent.ACTION_SENDTO, "mailto");
        String url = System.getProperty("launch.url", "");
        // An empty URL gives ACTION_MAIN; any other URL is parsed into an ACTION_VIEW intent.
        launch(url.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Trimming first keeps leading spaces from producing an empty first word. A blank line
            // still splits into one empty word and is skipped, as are lines starting with #.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            try {
                if (words[0].equals("wait")) {
                    // A wait without a number throws here, and the catch below prints it as a "!"
                    // line.
                    long millis = Long.parseLong(words[1]);
                    pass(millis);
                    passed += millis;
                    deliverAlarms(System.currentTimeMillis() + passed);
                } else {
                    call(words);
                }
            } catch (Exception e) {
                // method.invoke wraps the game's exception in InvocationTargetException, so its
                // cause is what gets printed.
                System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
            }
            report();
        }
    }

    private void call(String[] words) throws Exception {
        Class<?> type = Sugar.class;
        String name = words[0];
        // Splits at the last dot, so com.example.Foo.bar calls bar on com.example.Foo; a name
        // without a dot is a method of Sugar.
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            String className = name.substring(0, dot);
            // Nested class names lose everything from $, so a.B$C is checked as stubs/a/B.java,
            // relative to the working directory.
            if (new File("stubs/" + className.replaceFirst("\\$.*", "").replace('.', '/') + ".java").exists()) {
                System.out.println("! " + className + " is a stand-in of stubs/: its settings are the tests'");
                return;
            }
            type = Class.forName(className);
            name = name.substring(dot + 1);
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // Calls the first static method, in getMethods order, whose name matches and whose
        // parameters convert; among overloads of the same arity, that order decides which one
        // runs.
        for (Method method : type.getMethods()) {
            Object[] values = Modifier.isStatic(method.getModifiers()) && method.getName().equals(name)
                    ? convert(method.getParameterTypes(), args) : null;
            if (values != null) {
                Object answer = method.invoke(null, values);
                if (method.getReturnType() != void.class) {
                    // byte[] answers are shown as trimmed UTF-8 text and anything else by string
                    // conversion, so null shows as "= null".
                    System.out.println("= " + (answer instanceof byte[]
                            ? new String((byte[]) answer, StandardCharsets.UTF_8).trim() : answer));
                }
                return;
            }
        }
        System.out.println("! no static " + name + " with " + args.length + " arguments");
    }

    /** Installs another package's activity that takes the action for the schemes. */
    private static void install(String pkg, String activity, String action, String... schemes) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(pkg, activity);
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents sent with startActivity resolve only to filters that include
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(component, filter);
    }

    private static Object[] convert(Class<?>[] types, String[] args) {
        // Returning null tells call to try the next method; only String, int and boolean
        // parameters are supported.
        if (types.length != args.length) {
            return null;
        }
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            if (types[i] == String.class) {
                // No word can be empty after splitting, so two quote marks stand for the empty
                // string.
                values[i] = args[i].equals("\"\"") ? "" : args[i];
            } else if (types[i] == int.class) {
                // A non-numeric word throws NumberFormatException, which run prints as a "!" line.
                values[i] = Integer.parseInt(args[i]);
            } else if (types[i] == boolean.class) {
                values[i] = Boolean.parseBoolean(args[i]);
            } else {
                return null;
            }
        }
        return values;
    }

    /** Runs what the app has posted, then prints what is new. */
    private void report() throws InterruptedException {
        // Ten rounds of idling the main looper with 30 ms sleeps, about 300 ms in all, give
        // background threads time to post their results and have those results run before anything
        // is printed.
        for (int i = 0; i < 10; i++) {
            idle();
            Thread.sleep(30);
        }
        List<String> calls = ShadowSugar.calls;
        for (; gameCalls < calls.size(); gameCalls++) {
            System.out.println("game: " + calls.get(gameCalls));
        }
        List<String> received = GameServers.received();
        for (; requests < received.size(); requests++) {
            System.out.println("server: " + received.get(requests));
        }
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logs < items.size(); logs++) {
            if (STAND_IN_TAGS.contains(items.get(logs).tag)) {
                System.out.println("log: " + items.get(logs).tag + ": " + items.get(logs).msg);
            }
        }
        // getNextStartedActivity removes each intent it returns, so every started activity is
        // printed once.
        for (Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); started != null;
                started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            // A chooser carries the real intent in EXTRA_INTENT, and that inner intent is printed
            // after "with".
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("activity: " + started.toUri(0) + (inner == null ? "" : " with " + inner.toUri(0)));
        }
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // Notifications stay active until cancelled, so the set stops one that is still posted
            // from printing again.
            if (shown.add(notification)) {
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }
}
