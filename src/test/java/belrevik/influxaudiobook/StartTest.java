package belrevik.influxaudiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import belrevik.influxaudiobook.activity.LauncherActivity;
import belrevik.influxaudiobook.activity.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWithoutStoredLoginOpensLogin() throws Exception {
        AppHost host = new AppHost();
        host.start(LauncherActivity.class);
        assertEquals(LoginActivity.class, host.run(1000).getClass());
    }

    @Test
    public void loginWithoutEmailShowsAlertAndSendsNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = alert.findViewById(android.R.id.message);
        assertEquals(login.getString(R.string.message_login_need_email), message.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
