/*
 * Launches LoginActivity once against a local ShopServer and prints what it shows: the status
 * message, each spinner entry and the message of any update dialog that is showing. Nothing is
 * asserted. idleUntil, which LoginActivityTest also uses, is the wait both rely on.
 */
package com.dortavo.pricecheker;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import shop.ShopServer;

// Starts the app in its host, Robolectric, against the stand-in in stubs/: mvn -q test -Dtest=StartApp
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    // Runs the main looper's work until done answers true or the time is up
    static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // The deadline is fixed once, and the condition is checked after each pass, so a condition
        // that is already true returns after one idle. A timeout returns without failing.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) return;
            // Sleeping gives OkHttp's threads time to post their answers to the main looper before
            // the next idle.
            Thread.sleep(20);
        }
    }

    @Test
    public void start() throws Exception {
        ShopServer server = new ShopServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("ip", server.address()).commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView message = activity.findViewById(R.id.message);
        Spinner spinner = activity.findViewById(R.id.spinner);
        // The first text is kept so the wait can look for any change, whatever the new message
        // says.
        String trying = message.getText().toString();
        // Waits for three things: a new message, a non-empty cached list and a dialog. If one
        // never comes, it waits the full 5 seconds and prints what is there.
        idleUntil(() -> !message.getText().toString().equals(trying)
                && !Config.getDatasource_list(activity).isEmpty()
                && ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        System.out.println("message: " + message.getText());
        for (int i = 0; i < spinner.getCount(); i++) {
            System.out.println("data source: " + spinner.getItemAtPosition(i));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed, so only a showing one is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
        }
        server.stop();
    }
}
