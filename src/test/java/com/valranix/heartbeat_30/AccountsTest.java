/*
 * Robolectric tests of login, token renewal, user info and logout for both editions. They run
 * against a ServerStandIn on port 8080, whose accounts file holds two users with passwords and
 * departments. The activities talk to the server off the main thread, so the tests poll with
 * waitFor while idling the main looper. started reads the activities launched so far. AuthUtil
 * objects read the stored access token of each edition.
 */
package com.valranix.heartbeat_30;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.valranix.heartbeat_30.activity.InfoActivityPersonal;
import com.valranix.heartbeat_30.activity.InfoActivityProfessional;
import com.valranix.heartbeat_30.activity.LoginActivityPersonal;
import com.valranix.heartbeat_30.activity.LoginActivityProfessional;
import com.valranix.heartbeat_30.activity.MainActivityPersonal;
import com.valranix.heartbeat_30.activity.MainActivityProfessional;
import com.valranix.heartbeat_30.activity.SettingActivityPersonal;
import com.valranix.heartbeat_30.activity.SettingActivityProfessional;
import com.valranix.heartbeat_30.util.AuthUtil;
import com.valranix.heartbeat_30.util.VersionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private static final String EMAIL = "amy@example.com";
    private static final String PASSWORD = "secret1";

    /**
     * A new folder for each test, holding the accounts file and the server's data.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServerStandIn server;
    private AuthUtil personal;

    @Before
    public void setUp() throws IOException {
        server = startServer();
        // Reads the personal edition's stored login, so tests can check whether the access token
        // is set.
        personal = new AuthUtil(RuntimeEnvironment.getApplication(), "personal", null);
    }

    @After
    public void tearDown() {
        // Some tests stop the server and set the field to null, so tearDown has nothing left to
        // stop.
        if (server != null) server.stop();
    }

    private ServerStandIn startServer() throws IOException {
        File accounts = new File(tmp.getRoot(), "accounts.txt");
        // One account per line: email, password, department.
        Files.writeString(accounts.toPath(), EMAIL + " " + PASSWORD + " TMUH\nbob@example.com secret2 OTHER\n");
        return ServerStandIn.start(8080, accounts, tmp.newFolder());
    }

    @Test
    public void personalLoginRefusesEmptyFieldsAndWrongPasswordThenReachesSettings() throws Exception {
        Activity login = Robolectric.setupActivity(LoginActivityPersonal.class);
        login.findViewById(R.id.loginButton).performClick();
        // The empty email is reported before the password is checked.
        assertEquals("Please input your email", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.emailEditText)).setText(EMAIL);
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Please input your password", ShadowToast.getTextOfLatestToast());

        // secret2 is the other user's password, so this login is refused.
        typeAndLogin(login, EMAIL, "secret2");
        waitFor(() -> dialogText().startsWith("帳號或密碼錯誤"));
        // A refused login leaves the access token empty.
        assertEquals("", personal.getAccessToken());

        typeAndLogin(login, EMAIL, PASSWORD);
        waitFor(() -> started(SettingActivityPersonal.class) != null);
        assertFalse(personal.getAccessToken().isEmpty());
    }

    @Test
    public void professionalLoginAndOfflineModeReachSettings() throws Exception {
        typeAndLogin(Robolectric.setupActivity(LoginActivityProfessional.class), EMAIL, PASSWORD);
        // A one-element array lets the lambda below keep the intent it finds.
        Intent[] settings = new Intent[1];
        waitFor(() -> (settings[0] = started(SettingActivityProfessional.class)) != null);
        // A professional login opens the settings in "realtime" mode.
        assertEquals("realtime", settings[0].getStringExtra("mode"));
        AuthUtil professional = new AuthUtil(RuntimeEnvironment.getApplication(), "professional", null);
        assertFalse(professional.getAccessToken().isEmpty());
        // each edition keeps its own login
        assertEquals("", personal.getAccessToken());

        Activity login = Robolectric.setupActivity(LoginActivityProfessional.class);
        // The login screen shows the email of the last login.
        assertEquals(EMAIL, ((EditText) login.findViewById(R.id.emailEditText)).getText().toString());
        login.findViewById(R.id.offlineModeButton).performClick();
        assertEquals("offline", started(SettingActivityProfessional.class).getStringExtra("mode"));
        // Choosing offline mode opens the settings in "offline" mode and leaves the professional
        // token empty.
        assertEquals("", professional.getAccessToken());
    }

    @Test
    public void loginWithServerStoppedShowsNetworkDialog() throws Exception {
        // Stopped and set to null, so tearDown does not stop it again.
        server.stop();
        server = null;
        typeAndLogin(Robolectric.setupActivity(LoginActivityProfessional.class), EMAIL, PASSWORD);
        waitFor(() -> dialogText().startsWith("未連接網路或伺服器錯誤"));
    }

    @Test
    public void resumeRenewsExpiredTokenAndInfoShowsDepartmentContact() throws Exception {
        // A lifetime of 0 makes the login token expire at once, so the main screen has to renew
        // it. The lifetime is set back to 3600 so the renewed token stays valid.
        server.setTokenLifetime(0);
        loginPersonal();
        server.setTokenLifetime(3600);
        MainActivityPersonal main = Robolectric.setupActivity(MainActivityPersonal.class);
        // Passes only when the server maps the current token to the email and the stored
        // department is TMUH.
        waitFor(() -> EMAIL.equals(server.accountFor("Bearer " + personal.getAccessToken()))
                && personal.getDepartment().equals("TMUH"));

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_user_info, 0);
        // Passing the started intent delivers its extras to the info activity.
        Activity info = Robolectric.buildActivity(InfoActivityPersonal.class, started(InfoActivityPersonal.class))
                .setup().get();
        assertEquals("單位: 示範單位", text(info, R.id.contactDepartmentTextView));
        assertEquals("電話: 00-00000000", text(info, R.id.contactPhoneTextView));
    }

    @Test
    public void refusedRenewalLogsOut() throws Exception {
        server.setTokenLifetime(0);
        loginPersonal();
        // a new server knows no refresh token
        server.stop();
        // The new server has the same accounts but not the refresh token of the earlier login.
        server = startServer();
        Robolectric.setupActivity(MainActivityPersonal.class);
        waitFor(() -> started(LoginActivityPersonal.class) != null);
        assertEquals("", personal.getAccessToken());
        // The refused renewal clears the token and sends the user back to login with a toast.
        assertEquals("登入已失效，請重新登入", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void personalLogoutOnlyAfterServerAcceptsPassword() throws Exception {
        loginPersonal();
        MainActivityPersonal main = Robolectric.setupActivity(MainActivityPersonal.class);
        assertFalse(main.isFinishing());

        // Five characters fail the length check; then secret2 is refused as a wrong password. Both
        // leave the token in place.
        confirmLogout(main, "12345");
        waitFor(() -> dialogText().equals("密碼長度至少6字母。"));
        confirmLogout(main, "secret2");
        waitFor(() -> dialogText().equals("密碼錯誤。"));
        assertFalse(personal.getAccessToken().isEmpty());

        confirmLogout(main, PASSWORD);
        waitFor(() -> started(LoginActivityPersonal.class) != null);
        assertEquals("", personal.getAccessToken());
        // Only the accepted password ends the session and finishes the main screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void professionalLogoutAfterConfirm() throws Exception {
        // Marks the install as professional before the professional screens open.
        new VersionUtil(RuntimeEnvironment.getApplication()).setProVersion();
        typeAndLogin(Robolectric.setupActivity(LoginActivityProfessional.class), EMAIL, PASSWORD);
        waitFor(() -> started(SettingActivityProfessional.class) != null);
        MainActivityProfessional main = Robolectric.buildActivity(MainActivityProfessional.class,
                new Intent().putExtra("mode", "realtime")).setup().get();
        assertFalse(main.isFinishing());
        // The patient name is written straight into the info preferences with commit, so the info
        // screen shows it.
        main.getSharedPreferences(main.getString(R.string.preference_info_professional), 0).edit()
                .putString(main.getString(R.string.info_patient_name_professional), "王小明").commit();
        clickMenu(main, R.id.menu_user_info);
        Intent info = started(InfoActivityProfessional.class);
        assertNotNull(info);
        assertEquals("王小明", text(Robolectric.buildActivity(InfoActivityProfessional.class, info).setup().get(), R.id.nameTextView));

        clickMenu(main, R.id.menu_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the login screen is already started before the
        // checks below.
        shadowOf(getMainLooper()).idle();
        assertNotNull(started(LoginActivityProfessional.class));
        assertEquals("", new AuthUtil(main, "professional", null).getAccessToken());
        assertTrue(main.isFinishing());
    }

    private void loginPersonal() throws InterruptedException {
        typeAndLogin(Robolectric.setupActivity(LoginActivityPersonal.class), EMAIL, PASSWORD);
        waitFor(() -> started(SettingActivityPersonal.class) != null);
    }

    private static void typeAndLogin(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.pwdEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    private static void clickMenu(Activity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    private static void confirmLogout(Activity main, String password) {
        clickMenu(main, R.id.menu_logout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passwordEditText)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog or it has no message view.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** The next started activity of that class, dropping others started before it. */
    private static Intent started(Class<?> cls) {
        Intent intent;
        // getNextStartedActivity takes each intent off the queue, so non-matching intents are
        // dropped. Finding the same class twice needs two starts.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                // Intents without a component never match.
                return intent;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checked once before sleeping, then up to 200 more times at 50 ms, about 10 s.
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 200 && !ok; i++) {
            Thread.sleep(50);
            // Idling the main looper lets results posted by background threads reach the views and
            // started activities.
            shadowOf(getMainLooper()).idle();
            ok = done.getAsBoolean();
        }
        // Fails the test if the condition never became true.
        assertTrue(ok);
    }
}
