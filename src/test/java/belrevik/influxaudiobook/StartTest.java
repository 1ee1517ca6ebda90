/*
 * Checks where the launcher leads with and without a stored login, online and offline, and which
 * backend requests each start causes. It works through the host, backend and preference helpers
 * inherited from AppTestCase.
 */
package belrevik.influxaudiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import belrevik.influxaudiobook.activity.InfluxAudioBookActivity;
import belrevik.influxaudiobook.activity.LauncherActivity;
import belrevik.influxaudiobook.activity.LoginActivity;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;

public class StartTest extends AppTestCase {

    @Test
    public void startWithoutStoredLoginOpensLogin() throws Exception {
        host.start(LauncherActivity.class);
        assertEquals(LoginActivity.class, host.run(1000).getClass());
    }

    @Test
    public void loginWithoutEmailShowsAlertAndSendsNothing() throws Exception {
        // An empty e-mail with a non-empty password isolates the missing-e-mail check. The alert
        // text must match the app's own string resource, and no request may reach /auth.
        Activity login = login("", "senha123", 500);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = alert.findViewById(android.R.id.message);
        assertEquals(login.getString(R.string.message_login_need_email), message.getText().toString());
        assertEquals(0, backend.requests("/auth"));
    }

    @Test
    public void startWithStoredLoginRegistersLogsInAndLoadsBooks() throws Exception {
        Activity main = startLoggedIn("aluno@example.com");

        assertEquals(InfluxAudioBookActivity.class, main.getClass());
        // The empty value expects the device's registration to have been sent without a token that
        // the backend accepts.
        assertEquals("", backend.registrations().get("robolectric-device-1"));
        // Exactly one request each: the start must neither retry the login nor load the books a
        // second time.
        assertEquals(1, backend.requests("/auth"));
        assertEquals(1, backend.requests("/book"));
        assertEquals(2, InfluxAudioBookApplication.getUserManager().getListBooks().size());
        assertTrue(preferences().getValue("BOOKS_RESPONSE", String.class).contains("B-ES-1"));
    }

    @Test
    public void startOfflineWithStoredLoginOpensMainFromStoredResponses() throws Exception {
        // Finishing the first run and nulling the application's user manager make the second start
        // rebuild the user from what the first run stored, not from memory.
        startLoggedIn("aluno@example.com").finish();
        host.run(100);
        InfluxAudioBookApplication.userManager = null;
        goOffline();

        host.start(LauncherActivity.class);
        Activity main = host.runUntilOn(InfluxAudioBookActivity.class, 3000);
        assertEquals(InfluxAudioBookActivity.class, main.getClass());
        assertEquals("Ana Aluna", ((TextView) main.findViewById(R.id.txtUsername)).getText().toString());
        assertEquals(2, InfluxAudioBookApplication.getUserManager().getListBooks().size());
    }
}
