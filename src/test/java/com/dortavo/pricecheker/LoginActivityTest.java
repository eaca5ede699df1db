/*
 * Runs LoginActivity under Robolectric against a local ShopServer whose host:port is written to
 * the "ip" preference before each test. The tests cover the status message, the database spinner
 * and its cached list, server and offline login, the settings password, the update dialog and the
 * download permission flow. Network answers are awaited with StartApp.idleUntil, which runs the
 * main looper until a condition holds or time runs out and returns quietly either way, so each
 * wait is followed by an assertion of its own.
 */
package com.dortavo.pricecheker;

import static android.os.Looper.getMainLooper;
import static com.dortavo.pricecheker.StartApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Compared exactly with the message view's text, so these must match the app's strings
     * character for character.
     */
    private static final String CONNECTED = "تم الااتصال بالسيرفر";
    private static final String NO_CONNECTION = "لا يوجد اتصال مع السيرفر";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same default preferences file that Config reads, so values written here are what
     * the activity sees.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ShopServer server;

    @Before
    public void startServer() throws Exception {
        server = new ShopServer();
        // commit() writes synchronously, so the address is stored before any activity launches.
        prefs.edit().putString("ip", server.address()).commit();
        // Fixes the server's version whatever shop.json says; updateDialogNamesANewerVersionOnly
        // expects no update dialog at 1.0.
        server.version = "1.0";
    }

    @After
    public void stopServer() {
        // Stops whichever server the field holds last; tests that swap in a new server stop the
        // old one first.
        server.stop();
    }

    private LoginActivity launch() {
        // setup() takes the activity through create, start and resume and makes it visible; server
        // answers are only handled when the test idles the main looper.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private String message(LoginActivity activity) {
        return ((TextView) activity.findViewById(R.id.message)).getText().toString();
    }

    // Waits for the server's answers: the status message and the database list
    private LoginActivity launchAndWait() throws Exception {
        LoginActivity activity = launch();
        // Both conditions are checked because the status and the database list arrive as separate
        // answers; the count 2 matches the main_store and branch_store entries asserted in the
        // spinner test.
        idleUntil(() -> message(activity).equals(CONNECTED) && activity.spinner.getCount() == 2, 5000);
        return activity;
    }

    private void click(LoginActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the label, ignoring case.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // Clicks every Button found, so two buttons whose text contains the label would both
            // be clicked, and no match clicks nothing without failing.
            if (view instanceof Button) view.performClick();
        }
    }

    private void login(LoginActivity activity, String username, String password, int database) {
        activity.username.setText(username);
        activity.password.setText(password);
        activity.spinner.setSelection(database);
        ((CheckBox) activity.findViewById(R.id.save_login)).setChecked(true);
        click(activity, "دخول");
    }

    private String started(LoginActivity activity) {
        // Peeking leaves the intent queued, so repeated calls keep giving the same class name; it
        // gives null when nothing was started.
        return shadowOf(activity).peekNextStartedActivity() == null ? null
                : shadowOf(activity).peekNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void savedLoginOpensMainActivity() {
        // With status 1 stored before launch, the activity is expected to open MainActivity and
        // finish without waiting for the server.
        Config.setLoginStatus(app, 1);
        LoginActivity activity = launch();
        assertEquals(MainActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void statusMessageTellsWhetherTheServerAnswers() throws Exception {
        assertEquals(CONNECTED, message(launchAndWait()));
        server.stop();
        // With the server stopped, this launch's requests fail, and the message should change to
        // NO_CONNECTION.
        LoginActivity down = launch();
        idleUntil(() -> message(down).equals(NO_CONNECTION), 5000);
        assertEquals(NO_CONNECTION, message(down));
    }

    @Test
    public void spinnerShowsTheCachedListThenTheServersAndCachesIt() throws Exception {
        // The trailing comma follows the cached format; exactly one spinner item is expected, so
        // the empty part after the last comma must not become an item.
        Config.setDatasource_list(app, "old_store,");
        server.stop();
        LoginActivity offline = launch();
        idleUntil(() -> message(offline).equals(NO_CONNECTION), 5000);
        assertEquals(1, offline.spinner.getCount());
        assertEquals("old_store", offline.spinner.getItemAtPosition(0));

        server = new ShopServer();
        // An error page in place of the list keeps the cached one
        prefs.edit().putString("ip", server.address() + "/none").commit();
        LoginActivity error = launch();
        // The condition is never true, so this just runs the looper for the full second.
        idleUntil(() -> false, 1000);
        assertEquals("old_store", error.spinner.getItemAtPosition(0));
        assertEquals("old_store,", Config.getDatasource_list(app));

        prefs.edit().putString("ip", server.address()).commit();
        LoginActivity activity = launchAndWait();
        assertEquals("main_store", activity.spinner.getItemAtPosition(0));
        assertEquals("branch_store", activity.spinner.getItemAtPosition(1));
        // The list from the server replaces the cache and is written in the same comma-terminated
        // form.
        assertEquals("main_store,branch_store,", Config.getDatasource_list(app));
    }

    @Test
    public void serverLoginSavesTheUserOrShowsTheRefusal() throws Exception {
        LoginActivity refused = launchAndWait();
        // The stored password for ahmad is 1111 in the offline test, so "wrong" is refused: the
        // server's message should appear in an alert, the field is expected empty, and an error is
        // set.
        login(refused, "ahmad", "wrong", 0);
        idleUntil(() -> refused.password.getError() != null, 5000);
        assertEquals("اسم المستخدم او كلمة المرور غير صحيحة",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("", refused.password.getText().toString());
        assertEquals("اسم المستخدم او كلمة المرور خطأ", refused.password.getError());

        LoginActivity activity = launchAndWait();
        // Position 1 is branch_store, as asserted in the spinner test; ShopServer looks sara up
        // among that database's users.
        login(activity, "sara", "2222", 1);
        idleUntil(() -> started(activity) != null, 5000);
        assertEquals(MainActivity.class.getName(), started(activity));
        // The saved token must be "Bearer" followed by a space and a non-empty token with no
        // spaces, as ShopServer's token_type plus its UUID access_token would give.
        assertTrue(prefs.getString("access_token", "").matches("Bearer \\S+"));
        assertEquals("سارة حسن", prefs.getString("uname", null));
        assertEquals(1, Config.getSelectedDatasource(app));
        assertEquals(1, Config.getLoginStatus(app));
    }

    @Test
    public void serverLoginEndsOnAnEmptyListOrAMalformedReply() throws Exception {
        // JsonObject.add replaces the existing "databases" member, so /databases returns [] and
        // /login matches no database and keeps its first message.
        server.data.add("databases", new JsonArray());
        LoginActivity none = launch();
        idleUntil(() -> message(none).equals(CONNECTED) && none.spinner.getCount() == 0, 5000);
        login(none, "sara", "2222", 0);
        idleUntil(() -> none.password.getError() != null, 5000);
        assertEquals("قاعدة البيانات غير موجودة", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A server that answers each path with its status: no user, no token
        prefs.edit().putString("ip", server.address() + "/status?").commit();
        LoginActivity malformed = launch();
        login(malformed, "sara", "2222", 0);
        // No user or token comes back, so the test waits only for the progress dialog to close and
        // then expects no activity to have started.
        idleUntil(() -> !malformed.progress.isShowing(), 5000);
        assertFalse(malformed.progress.isShowing());
        assertNull(started(malformed));
    }

    @Test
    public void offlineLoginChecksTheSavedLogin() throws Exception {
        // The server is down and a login is stored, so the entered credentials can only be checked
        // against the saved ones.
        server.stop();
        Config.setDatasource_list(app, "main_store,");
        Config.setUsername(app, "ahmad");
        Config.setPassword(app, "1111");
        Config.setSelectedDatasource(app, 0);

        LoginActivity refused = launch();
        login(refused, "ahmad", "2222", 0);
        idleUntil(() -> refused.password.getError() != null, 5000);
        assertEquals("كلمة المرور خطأ او لا يمكن الوصول للسيرفر", refused.password.getError());
        assertNull(started(refused));

        LoginActivity activity = launch();
        login(activity, "ahmad", "1111", 0);
        idleUntil(() -> started(activity) != null, 5000);
        assertEquals(MainActivity.class.getName(), started(activity));
        assertEquals(1, Config.getLoginStatus(app));
    }

    /**
     * Types the password into the dialog's view, which is taken to be an EditText, presses OK and
     * idles the looper so the toast or activity start has happened before the caller asserts.
     */
    private void enterSettings(LoginActivity activity, String password) {
        click(activity, "الاعدادات");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void settingsOpenOnlyWithTheSettingsPassword() {
        LoginActivity activity = launch();
        enterSettings(activity, "0000");
        assertEquals("كلمة المرور غير صحيحة", ShadowToast.getTextOfLatestToast());
        assertNull(started(activity));
        // Nothing saved setting_password, so Config's default 1234 applies.
        enterSettings(activity, "1234");
        assertEquals(SettingsActivity.class.getName(), started(activity));
    }

    @Test
    public void settingsScreenSetsTheServerAddressAndPassword() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A login screen started before the change logs in at the new address
        LoginActivity activity = launch();
        server.stop();
        server = new ShopServer();
        ((EditTextPreference) settings.findPreference("ip")).setText(server.address());
        login(activity, "sara", "2222", 0);
        idleUntil(() -> activity.password.getError() != null, 5000);
        assertEquals("اسم المستخدم او كلمة المرور خطأ", activity.password.getError());

        ((EditTextPreference) settings.findPreference("ip")).setText("shop.example:8080");
        ((EditTextPreference) settings.findPreference("setting_password")).setText("9876");
        // EditTextPreference.setText saves to the same preferences, so Config builds the URL from
        // the new host:port at once.
        assertEquals("http://shop.example:8080/login", Config.getURL(app, Config.URL.LOGIN));
        assertEquals("9876", Config.getSettingPassword(app));
    }

    @Test
    public void updateDialogNamesANewerVersionOnly() throws Exception {
        server.version = "1.0";
        launchAndWait();
        // Idles a further half second so that a late update dialog would have had time to appear.
        idleUntil(() -> false, 500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        server.version = "1.0.2";
        launch();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        // The spaces around 1.0.2 make sure the whole version is named, not just a prefix of a
        // longer one.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(" 1.0.2 "));
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void downloadAsksForStorageThenEnqueuesTheServersPackage() throws Exception {
        server.version = "2.0";
        LoginActivity activity = launch();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, downloads().getRequestCount());
        // Pressing the dialog's positive button is expected to ask for storage permission with
        // request code 99 before any download is queued.
        assertEquals(99, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test grants the permission and then delivers the result itself by calling the
        // handler.
        activity.onRequestPermissionsResult(99, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, downloads().getRequestCount());
        // The download URI is expected to be the saved address with the /DownloadAPK.php path.
        assertEquals("http://" + server.address() + "/DownloadAPK.php",
                shadowOf(downloads().getRequest(0)).getUri().toString());
    }

    @Test
    public void macAddressIsColonSeparatedHex() {
        // Six two-digit uppercase hex groups joined by colons, such as 0A:1B:2C:3D:4E:5F.
        assertTrue(LoginActivity.getMacAddr().matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
    }
}
