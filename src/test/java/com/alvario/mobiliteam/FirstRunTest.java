package com.alvario.mobiliteam;

import static com.cynolin.mobiliteam.lib_communication.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.alvario.mobiliteam.authentication.LoginActivity;
import com.alvario.mobiliteam.authentication.RequestTokenActivity;
import com.alvario.mobiliteam.utils.LockScreenWidget;
import com.cynolin.mobiliteam.lib_communication.StandInServer;
import com.cynolin.mobiliteam.lib_communication.services.FormUploaderService;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;

import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * A new member's first run and later starts, from the launcher, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * The one number used to request tokens and to log in; the server keys its tokens by it.
     */
    private static final String MOBILE = "5550100";
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts against a freshly started server.
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // the device is online, as the system's sticky connectivity broadcast tells
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // A sticky broadcast is delivered to receivers that register later too, so every screen
        // sees the device as online.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        // Any bindService call for FormUploaderService is handed the binder of a fully set-up
        // service, so binding screens talk to a working uploader.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FormUploaderService.class),
                Robolectric.setupService(FormUploaderService.class).onBind(new Intent(app, FormUploaderService.class)));
    }

    /** The screen of that class that was started last; a screen may start the next one more than once. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = null;
        for (Intent started; (started = shadowOf(from).getNextStartedActivity()) != null; )
            if (screen.getName().equals(started.getComponent().getClassName()))
                intent = started;
        assertNotNull("no " + screen.getSimpleName() + " started from " + from.getClass().getSimpleName(), intent);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Activity launcher() {
        // A MAIN intent with the LAUNCHER category, as the home screen would send when the app's
        // icon is tapped.
        Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling after the click runs whatever the click handler posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown yet or the latest one has no message view, so callers
        // can wait on a non-null result.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.textview_message);
        return message == null ? null : message.getText().toString();
    }

    /** The screens started since the last look, by class name. */
    private static Map<String, Intent> started(Activity from) {
        // Also drains the started-activity list; when one class was started twice, the later
        // intent overwrites the earlier one.
        Map<String, Intent> started = new HashMap<String, Intent>();
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; )
            started.put(intent.getComponent().getClassName(), intent);
        return started;
    }

    private static String requestToken() throws Exception {
        // Opening the token URL is what makes the server issue a token for the number, which is
        // then read back from the server directly.
        new URL("http://backend.example/api/v1/Token?mobile=" + MOBILE).openStream().close();
        return StandInServer.token(MOBILE);
    }

    /** From the launcher, with the given token, to the screen after the login. */
    private Activity login(String token) throws Exception {
        final Activity login = launcher();
        type(login, R.id.edittext_mobile, MOBILE);
        type(login, R.id.edittext_token, token);
        click(login, R.id.button_verifyToken);
        // Success finishes the login screen and failure shows a dialog, so the wait ends on either
        // outcome and callers tell them apart afterwards.
        await(() -> login.isFinishing() || dialogMessage() != null);
        return login;
    }

    /** A new member from the launcher to the passcode screen. */
    private Activity toPasscode() throws Exception {
        Activity loading = next(login(requestToken()), LoadingActivity.class);
        // Waits for both a started screen and the twelve stored departments, so that next() picks
        // the screen started after the first fetch has completed.
        await(() -> shadowOf(loading).peekNextStartedActivity() != null
                && new DatabaseHandler(app).listExist("departments") == 12);
        Activity profile = next(loading, ProfileActivity.class);
        type(profile, R.id.edittext_hintQ, "Name of your first pet?");
        type(profile, R.id.edittext_hintA, "Rex");
        // The question and answer set here are the ones the lock screen's forgot flow checks
        // later.
        click(profile, R.id.button_submit2);
        return next(profile, LockScreenWidget.class);
    }

    private static void setPasscode(Activity lock, String passcode, String confirmation) {
        type(lock, R.id.edittext_unlock_password, passcode);
        type(lock, R.id.edittext_unlock_cnfpassword, confirmation);
        click(lock, R.id.buttonClickOK);
    }

    @Test
    public void requestTokenSendsTheSms() throws Exception {
        Activity login = launcher();
        click(login, R.id.button_requestToken);
        final Activity request = next(login, RequestTokenActivity.class);
        type(request, R.id.edittext_requesttoken_mobile, MOBILE);
        click(request, R.id.button_requestToken);

        // The request screen finishes once the server has accepted the request.
        await(() -> request.isFinishing());
        assertEquals("You will receive an SMS shortly.", ShadowToast.getTextOfLatestToast());
        assertNotNull(StandInServer.token(MOBILE));
    }

    @Test
    public void loginWithTheTokenGoesToTheLoadingScreen() throws Exception {
        Activity login = login(requestToken());
        assertNotNull(next(login, LoadingActivity.class));
        DatabaseHandler db = new DatabaseHandler(app);
        assertEquals("21", db.getSettings("MemberID"));
        assertEquals(MOBILE, db.getSettings("Mobile"));
    }

    @Test
    public void loginRefusesEmptyFieldsAWrongTokenAndNoNetwork() throws Exception {
        Activity login = launcher();
        click(login, R.id.button_verifyToken);
        // Clicking with both fields empty sets an error on each and starts no screen.
        assertEquals("Phone number is Invalid!", ((EditText) login.findViewById(R.id.edittext_mobile)).getError().toString());
        assertEquals("Token is Required!", ((EditText) login.findViewById(R.id.edittext_token)).getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        // A real token now exists for the number, so the following refusal comes from the token
        // not matching.
        requestToken();
        login = login("000000-wrong");
        assertEquals("InvalidToken", dialogMessage());
        assertFalse(login.isFinishing());

        // Both connection types are marked disconnected, so no network is left for the login to
        // use.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false,
                            NetworkInfo.State.DISCONNECTED));
        login = launcher();
        type(login, R.id.edittext_mobile, MOBILE);
        type(login, R.id.edittext_token, "123456");
        click(login, R.id.button_verifyToken);
        // The check fails before any request is made, so the made-up token is never sent.
        assertEquals("Please check your internet connection.", dialogMessage());
    }

    @Test
    public void theFirstFetchShowsItsStatusAndMovesOnToTheProfileAfterAPause() throws Exception {
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class,
                shadowOf(login(requestToken())).getNextStartedActivity()).setup();
        // A pause and resume must not leave a second bound connection behind.
        loading.pause().resume();
        assertEquals("bound again", 1, shadowOf(app).getBoundServiceConnections().size());
        await(() -> shadowOf(loading.get()).peekNextStartedActivity() != null
                && new DatabaseHandler(app).listExist("departments") == 12);

        // The status line must have moved on from its initial text.
        assertFalse("Loading".equals(((TextView) loading.get().findViewById(R.id.txtstatus)).getText().toString()));
        assertNotNull(next(loading.get(), ProfileActivity.class));
        assertEquals(12, new DatabaseHandler(app).listExist("departments"));
    }

    @Test
    public void theProfileIsStoredUnsentAndTheMainScreenSendsIt() throws Exception {
        Activity lock = toPasscode();
        DatabaseHandler db = new DatabaseHandler(app);
        assertEquals("true", db.getSettings("isProfileSubmitted"));
        assertEquals("Rex", db.getSettings("HintAnswer"));
        // The profile is stored locally and not yet sent, which is why getRecentProfile(false)
        // returns it.
        assertEquals("Ann", db.getRecentProfile(false).getDataInJson().getString("FirstName"));

        setPasscode(lock, "12345", "12345");
        next(lock, MainActivity.class);
        // Once the main screen has sent the profile, no unsent profile is left.
        await(() -> db.getRecentProfile(false) == null);
        JSONObject member = new JSONArray(new String(Files.readAllBytes(StandInServer.data("members.json")))).getJSONObject(0);
        // The server's stored member carries the hint answer given on the profile screen.
        assertEquals("Rex", member.getString("HintAnswer"));
    }

    @Test
    public void thePasscodeNeedsFiveCharactersAndItsConfirmation() throws Exception {
        Activity lock = toPasscode();
        setPasscode(lock, "1234", "1234");
        // Four characters are refused, so five is the minimum length.
        assertEquals("Password must be atleast 5 characters.",
                ((EditText) lock.findViewById(R.id.edittext_unlock_password)).getError().toString());
        setPasscode(lock, "12345", "54321");
        assertEquals("Passwords not matching.", ((EditText) lock.findViewById(R.id.edittext_unlock_password)).getError().toString());
        // Neither rejected attempt stored a passcode.
        assertEquals("", new DatabaseHandler(app).getSettings("lockcode"));

        setPasscode(lock, "12345", "12345");
        assertNotNull(next(lock, MainActivity.class));
        // kept salted and slow to guess, not as the bare MD5 of the code
        String stored = new DatabaseHandler(app).getSettings("lockcode");
        // The stored value carries a pbkdf2 prefix.
        assertTrue(stored, stored.startsWith("pbkdf2:"));
        assertFalse(stored.contains("827ccb0eea8a706c4c34a16891f84e7b"));
    }

    @Test
    public void aLaterStartLocksTheMainScreenUntilThePasscodeOrTheSecurityAnswer() throws Exception {
        Activity lock = toPasscode();
        setPasscode(lock, "12345", "12345");
        next(lock, MainActivity.class);

        Activity login = launcher();
        // A later start from the launcher opens the main screen and also starts the lock screen.
        Map<String, Intent> started = started(login);
        assertTrue(started.containsKey(MainActivity.class.getName()));
        lock = Robolectric.buildActivity(LockScreenWidget.class, started.get(LockScreenWidget.class.getName())).setup().get();
        type(lock, R.id.edittext_unlock_enterpassword, "99999");
        click(lock, R.id.buttonClickOK);
        assertEquals("Password incorrect!", ((EditText) lock.findViewById(R.id.edittext_unlock_enterpassword)).getError().toString());
        // A wrong passcode leaves the lock screen open, so the main screen stays covered.
        assertFalse(lock.isFinishing());
        type(lock, R.id.edittext_unlock_enterpassword, "12345");
        click(lock, R.id.buttonClickOK);
        assertTrue(lock.isFinishing());

        // Built without the launcher's intent, so it starts in its plain unlock state before the
        // forgot button is pressed.
        lock = Robolectric.buildActivity(LockScreenWidget.class).setup().get();
        click(lock, R.id.buttonClickForgot);
        // The forgot flow shows the question saved on the profile screen.
        assertEquals("Name of your first pet?", ((TextView) lock.findViewById(R.id.edittext_unlock_hintQ)).getText().toString());
        type(lock, R.id.edittext_unlock_hintA, "Max");
        click(lock, R.id.buttonClickOK);
        assertEquals("Hint Answer incorrect!", ((EditText) lock.findViewById(R.id.edittext_unlock_hintA)).getError().toString());
        type(lock, R.id.edittext_unlock_hintA, "Rex");
        click(lock, R.id.buttonClickOK);
        // Read after the correct answer, before a new passcode is set, so the assertion proves the
        // stored value changed.
        String old = new DatabaseHandler(app).getSettings("lockcode");
        setPasscode(lock, "67890", "67890");
        assertFalse(old.equals(new DatabaseHandler(app).getSettings("lockcode")));
    }
}
