/*
 * Exercises the main screen's home. Language buttons open the book list filtered by language and,
 * for a teacher, also by library. Refused permissions close the app, a stored timestamp limits the
 * device check, and with no user the login screen opens. Preferences and the backend's request
 * counts persist across restarts within one test, because restarts happen in the same process. As
 * a result, counts such as requests("/device") keep rising within a test.
 */
package belrevik.influxaudiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import javax.net.ssl.HttpsURLConnection;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import belrevik.influxaudiobook.activity.InfluxAudioBookActivity;
import belrevik.influxaudiobook.activity.LauncherActivity;
import belrevik.influxaudiobook.activity.LoginActivity;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.fragment.Books;
import belrevik.influxaudiobook.fragment.Home;
import belrevik.influxaudiobook.model.enums.EnumTeacherType;

public class HomeTest extends AppTestCase {

    @Test
    public void studentChoosesALanguageAndSeesItsBooks() throws Exception {
        startLoggedIn("aluno@example.com");
        assertTrue(content() instanceof Home);

        // The Books fragment replaces Home asynchronously, so the test waits for it before reading
        // the titles.
        host.current().findViewById(R.id.btnSelecionarEspanhol).performClick();
        host.runUntil(() -> content() instanceof Books, 2000);
        assertEquals(List.of("Libro de Español 1"), shownBooks());
    }

    @Test
    public void teacherChoosesLanguageAndLibrary() throws Exception {
        startLoggedIn("professor@example.com");

        // For a teacher, one button picks both language and library; the user manager records
        // TESTS before the list shows only the tests book.
        host.current().findViewById(R.id.btnSelecionarInglesTestes).performClick();
        host.runUntil(() -> content() instanceof Books, 2000);
        assertEquals(EnumTeacherType.TESTS, InfluxAudioBookApplication.getUserManager().getSelectedLibrary());
        assertEquals(List.of("English Tests"), shownBooks());

        // Back returns to Home, and the 300 ms run lets the fragment change finish before the next
        // button is looked up.
        host.current().onBackPressed();
        System.out.println("DEBUG " + host.current().isFinishing());
        host.run(300);
        host.current().findViewById(R.id.btnSelecionarInglesProfessor).performClick();
        host.runUntil(() -> content() instanceof Books, 2000);
        assertEquals(List.of("English Teacher's Guide"), shownBooks());
    }

    @Test
    public void refusedPermissionsCloseTheApp() throws Exception {
        host.refusePermissions = true;
        // Here startLoggedIn yields null because the app closes; the book list was still requested
        // once.
        assertNull(startLoggedIn("sala@example.com"));
        assertEquals(1, backend.requests("/book"));
    }

    @Test
    public void deviceIsCheckedOnTheFirstRunAndThenAtMostOnceADay() throws Exception {
        startLoggedIn("aluno@example.com").finish();
        assertEquals(1, backend.requests("/device"));
        // Kept to compare with a later check: yyyy/MM/dd HH:mm:ss strings sort in time order, so
        // compareTo works as a time comparison.
        String firstCheck = preferences().getValue("LOGIN_USER_DEVICEID_LAST_CHECK", String.class);

        restart();
        // A restart within the day leaves the count at 1 because the stored timestamp is fresh.
        assertEquals(1, backend.requests("/device"));

        // 25 * 3600 * 1000 is 90,000,000 ms. It is written in the app's own format, so the next
        // restart finds a check more than a day old.
        String yesterday = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 25 * 3600 * 1000L));
        preferences().save("LOGIN_USER_DEVICEID_LAST_CHECK", yesterday);
        restart();
        host.runUntil(() -> backend.requests("/device") == 2, 3000);
        assertEquals(2, backend.requests("/device"));
        // The new check time is written after the request, so the test waits for the planted value
        // to change.
        host.runUntil(() -> !yesterday.equals(preferences().getValue("LOGIN_USER_DEVICEID_LAST_CHECK", String.class)), 2000);
        assertNotEquals(yesterday, preferences().getValue("LOGIN_USER_DEVICEID_LAST_CHECK", String.class));
        assertTrue(preferences().getValue("LOGIN_USER_DEVICEID_LAST_CHECK", String.class).compareTo(firstCheck) >= 0);
    }

    @Test
    public void aDeviceCheckTheServerRefusesIsNotStored() throws Exception {
        startLoggedIn("aluno@example.com").finish();
        // With the timestamp cleared, the next opening of the main screen checks the device again.
        preferences().clear("LOGIN_USER_DEVICEID_LAST_CHECK");
        // the same user logs in on another phone
        HttpsURLConnection other = (HttpsURLConnection) new URL("https://api.portal.example/auth").openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write("{\"login\":\"aluno@example.com\",\"password\":\"senha123\",\"device\":\"outro\"}".getBytes());
        // The backend accepts this login for device "outro", so the device check from this phone
        // is refused afterwards.
        assertEquals(200, other.getResponseCode());

        restartMainScreen();
        host.runUntil(() -> backend.requests("/device") == 2, 3000);
        host.run(300);
        assertNull(preferences().getValue("LOGIN_USER_DEVICEID_LAST_CHECK", String.class));
    }

    @Test
    public void noUserSendsBackToLogin() throws Exception {
        host.start(InfluxAudioBookActivity.class);
        assertEquals(LoginActivity.class, host.runUntilOn(LoginActivity.class, 2000).getClass());
    }

    /** The app is opened again from the launcher, in the same process. */
    private void restart() throws InterruptedException {
        // The short run lets a finished activity settle. Home must appear within 5 s, then 500 ms
        // more lets background work such as the device check run.
        host.run(100);
        host.start(LauncherActivity.class);
        host.runUntil(() -> content() instanceof Home, 5000);
        host.run(500);
    }

    /** The main screen is opened again, as from the player's notification. */
    private void restartMainScreen() throws InterruptedException {
        // Unlike restart, this does not wait for Home; it only runs 500 ms after starting the
        // activity.
        host.run(100);
        host.start(InfluxAudioBookActivity.class);
        host.run(500);
    }
}
