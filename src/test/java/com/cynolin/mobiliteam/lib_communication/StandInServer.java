/*
 * Launches stubs/server/Server.java as a separate Java process, waits until its log reports
 * readiness, and then copies the seed files over the live data before every test. A JVM-wide
 * system property marks the launch. Later calls skip it, but they still wait for app threads left
 * from earlier tests and re-seed. loggedIn builds on start: it writes the settings and profile of
 * a signed-in member and routes service binding to a real FormUploaderService. syncAll and await
 * drive a sync by pumping the main looper. data, replace, log and token give tests the server's
 * files and output.
 */
package com.cynolin.mobiliteam.lib_communication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.cynolin.mobiliteam.lib_communication.services.FormUploaderService;
import com.cynolin.mobiliteam.lib_communication.services.IFormUploaderService;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;
import com.cynolin.mobiliteam.lib_persistence.utils.Profile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in server of stubs/server once for the test JVM (surefire points the host names
 * and the trust store at it), gives each test its seed data anew, and waits for the app's threads.
 */
public final class StandInServer {

    /**
     * The working directory handed to the server. Its data subfolder holds the live copies that
     * tests read and overwrite.
     */
    public static final Path WORK = Paths.get("target/server");
    /**
     * Pristine files that are copied over the live data on every start, so one test's replace
     * calls never reach the next test.
     */
    public static final Path SEED = Paths.get("stubs/server/seed");
    /**
     * Receives the server's stdout and stderr merged, which is what log and token search.
     */
    private static final Path LOG = WORK.resolve("server.log");

    private StandInServer() {
    }

    /**
     * Synchronized so that two callers cannot both see the property unset and launch two servers.
     * A system property is used rather than a static field, so the mark holds for the whole JVM.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("standin.started") == null) {
            Files.createDirectories(WORK);
            // The old log is removed so that the readiness check cannot match a "ready" left by an
            // earlier run.
            Files.deleteIfExists(LOG);
            // Uses the same Java installation that runs the tests to launch Server.java in
            // single-file source mode, with the seed and work paths as arguments.
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            Process server = new ProcessBuilder(java, "stubs/server/Server.java", SEED.toString(), WORK.toString())
                    .redirectErrorStream(true).redirectOutput(LOG.toFile()).start();
            // Nothing else stops the child process, so it is destroyed when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Polls the log every 200 ms for up to 60 seconds. If the process dies or time runs
            // out, it throws with the whole log attached so the cause shows in the failure.
            long end = System.currentTimeMillis() + 60000;
            while (!log().contains("ready")) {
                if (!server.isAlive() || System.currentTimeMillis() > end)
                    throw new IllegalStateException("stand-in server did not start: " + log());
                Thread.sleep(200);
            }
            System.setProperty("standin.started", "true");
        }
        // Runs on every call, the first included, so background work of an earlier test cannot
        // touch the data while it is being replaced.
        awaitAppThreadsIdle();
        // Each seed file overwrites its namesake in data. A file in data with no namesake in the
        // seed folder is left as it is.
        for (File seed : SEED.toFile().listFiles())
            Files.copy(seed.toPath(), data(seed.getName()), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Lets the app's background work of an earlier test end before the seed data is laid again. */
    private static void awaitAppThreadsIdle() throws Exception {
        // Gives up after 30 seconds and returns either way, so the seed is laid even if app
        // threads are still running.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            boolean busy = false;
            // The caller's own thread is skipped because its stack always contains this class,
            // which would keep it busy forever.
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                if (thread.getKey() == Thread.currentThread())
                    continue;
                // A thread counts as busy if any frame on its stack belongs to one of the two app
                // package prefixes.
                for (StackTraceElement frame : thread.getValue())
                    busy |= frame.getClassName().startsWith("com.cynolin") || frame.getClassName().startsWith("com.alvario");
            }
            // Returns on the first snapshot with no busy thread; otherwise it retries after 50 ms.
            if (!busy)
                return;
            Thread.sleep(50);
        }
    }

    /**
     * What the login screen leaves behind for member 21: the settings rows and the token check's
     * answer as the profile schema. The app's screens bind the real sync service.
     */
    public static DatabaseHandler loggedIn() throws Exception {
        // Starts first, so that members.json below is read from freshly seeded data.
        start();
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHandler db = new DatabaseHandler(app);
        // Each key gets a row with an empty value. MemberID and Mobile are then set through
        // updateSettings on those rows.
        for (String key : new String[] {"isVerified", "isProfileSubmitted", "lockcode", "isLoggedIn", "Mobile", "appversion",
                "HintQuestion", "HintAnswer", "MemberID", "AppNewerVersion", "bluetoothPrinterMac", "bluetoothPrinterName"})
            db.insertSettings(key, "");
        // The version reminder counters start at "0" rather than empty.
        db.insertSettings("AppNewerVersionReminder", "0");
        db.insertSettings("AppNewerVersionDay", "0");
        db.updateSettings("MemberID", "21");
        db.updateSettings("Mobile", "5550100");
        // Takes element 0 of the seeded members array and wraps it with Result 0 into the JSON
        // shape the Profile constructor parses.
        JSONObject member = new JSONArray(new String(Files.readAllBytes(data("members.json")))).getJSONObject(0);
        db.insertProfile(new Profile(new JSONObject().put("Result", 0).put("Member", member).toString()));
        // The shadow makes any bindService call for this component return the binder of a freshly
        // set-up service, so screens that bind it get a working instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FormUploaderService.class),
                Robolectric.setupService(FormUploaderService.class).onBind(new Intent(app, FormUploaderService.class)));
        return db;
    }

    /** A whole sync through the service, as the main screen starts it. */
    public static void syncAll() throws Exception {
        // A one-element array lets the anonymous receiver set a flag that the enclosing method
        // reads, since captured locals must be effectively final.
        final boolean[] done = {false};
        Application app = RuntimeEnvironment.getApplication();
        // Registered before refreshAll is called, so a REFRESHALL broadcast sent during the call
        // is not missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0] = true;
            }
        }, new IntentFilter(FormUploaderService.REFRESHALL));
        // Each call sets up a new service instance, wraps its binder through the AIDL stub, and
        // calls refreshAll on it.
        IFormUploaderService.Stub.asInterface(Robolectric.setupService(FormUploaderService.class)
                .onBind(new Intent(app, FormUploaderService.class))).refreshAll();
        // The broadcast is delivered on the main looper, which await idles on each round.
        await(() -> done[0]);
    }

    public static Path data(String name) {
        // For example, data("members.json") gives target/server/data/members.json.
        return WORK.resolve("data").resolve(name);
    }

    public static void replace(String name, String json) throws Exception {
        // Replaces the whole file as UTF-8. The next start restores it from the seed.
        Files.write(data(name), json.getBytes(StandardCharsets.UTF_8));
    }

    public static String log() throws Exception {
        // Returns an empty string until the server creates the log, which start's polling loop
        // relies on.
        return Files.exists(LOG) ? new String(Files.readAllBytes(LOG), StandardCharsets.UTF_8) : "";
    }

    /** The token of the last "SMS" the server sent to this number. */
    public static String token(String mobile) throws Exception {
        // The number is quoted so that characters in it cannot act as regex syntax. The loop keeps
        // the last match, so if the log holds tokens 1111 and then 2222 for the same number, 2222
        // is returned. It returns null if there is no match.
        Matcher m = Pattern.compile("SMS to " + Pattern.quote(mobile) + ": your token is (\\d+)").matcher(log());
        String token = null;
        while (m.find())
            token = m.group(1);
        return token;
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Each round idles the main looper before checking, so callbacks posted by background
        // threads run first. A timeout after 30 seconds throws AssertionError, so it reports as a
        // test failure.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            // The pause gives background threads time to progress between rounds.
            Thread.sleep(50);
        }
    }
}
