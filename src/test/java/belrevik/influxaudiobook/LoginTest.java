/*
 * Covers login. Good credentials store the login in preferences and lead to the download screen. A
 * wrong password or an unknown role raises the alert with a log. Offline, a user who logged in on
 * this device before gets in with stored data. The alert is read by reflection from AlertUtils'
 * static dialog field, so the helpers only work while that field holds a dialog.
 */
package belrevik.influxaudiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.lang.reflect.Field;

import belrevik.influxaudiobook.activity.DownloadMaterialActivity;
import belrevik.influxaudiobook.activity.InfluxAudioBookActivity;
import belrevik.influxaudiobook.activity.LoginActivity;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.utils.AlertUtils;

public class LoginTest extends AppTestCase {

    @Test
    public void goodCredentialsLogInRememberTheLoginAndMoveOn() throws Exception {
        Activity next = login("aluno@example.com", "senha123", 0);
        // login's result is replaced by the download screen once the backend has answered.
        next = host.runUntilOn(DownloadMaterialActivity.class, 5000);

        assertEquals(DownloadMaterialActivity.class, next.getClass());
        // A good login leads to exactly one /book request, and the login flag, email and password
        // are then stored.
        assertEquals(1, backend.requests("/book"));
        assertTrue(preferences().getValue("LOGIN_LOGGED", Boolean.class));
        assertEquals("aluno@example.com", preferences().getValue("LOGIN_USER_EMAIL", String.class));
        assertEquals("senha123", preferences().getValue("LOGIN_USER_PASSWORD", String.class));

        // Skipping the download opens the main screen with the name the backend returned.
        next.findViewById(R.id.txtSkip).performClick();
        Activity main = host.runUntilOn(InfluxAudioBookActivity.class, 2000);
        assertEquals("Ana Aluna", ((TextView) main.findViewById(R.id.txtUsername)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheAlertWithItsLog() throws Exception {
        Activity login = login("aluno@example.com", "errada", 0);
        host.runUntil(() -> dialogView(R.id.dialog_with_log__message) != null, 5000);

        assertEquals(login.getString(R.string.message_invalid_login_message), text(R.id.dialog_with_log__message));
        View log = dialogView(R.id.dialog_with_log__log);
        // The log starts hidden; its button shows it, and a second press hides it again.
        assertEquals(View.GONE, log.getVisibility());
        dialogView(R.id.dialog_with_log__btn_log).performClick();
        assertEquals(View.VISIBLE, log.getVisibility());
        assertTrue(text(R.id.dialog_with_log__log).contains("Falha no login"));
        // The log holds the failure text but not the typed password.
        assertFalse(text(R.id.dialog_with_log__log).contains("errada"));

        // Copy puts exactly the log's text on the clipboard.
        dialogView(R.id.dialog_with_log__btn_log_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) login.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(R.id.dialog_with_log__log), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        dialogView(R.id.dialog_with_log__btn_log).performClick();
        assertEquals(View.GONE, log.getVisibility());
        assertEquals(LoginActivity.class, host.current().getClass());
        assertFalse(preferences().getValue("LOGIN_LOGGED", Boolean.class));
    }

    @Test
    public void unknownRoleIsRefused() throws Exception {
        Activity login = login("gestor@example.com", "senha123", 0);
        host.runUntil(() -> dialogView(R.id.dialog_with_log__message) != null, 5000);
        host.run(300);

        assertEquals(LoginActivity.class, host.current().getClass());
        // The refusal reaches the log, nothing is marked logged in, and no book list is requested.
        assertTrue(text(R.id.dialog_with_log__log).contains("Usuário não autorizado"));
        assertFalse(preferences().getValue("LOGIN_LOGGED", Boolean.class));
        assertEquals(0, backend.requests("/book"));
    }

    @Test
    public void offlineAUserWhoLoggedInHereBeforeGetsInWithTheStoredData() throws Exception {
        ((InfluxAudioBookActivity) startLoggedIn("aluno@example.com")).logOff();
        host.runUntilOn(LoginActivity.class, 2000);
        // With the user manager cleared and the network off, the login can only be served from
        // what was stored on this device.
        InfluxAudioBookApplication.userManager = null;
        goOffline();

        login("aluno@example.com", "senha123", 0);
        // The wait allows 30 s, longer than the 5 s used after an online login.
        Activity next = host.runUntilOn(DownloadMaterialActivity.class, 30000);
        assertEquals(DownloadMaterialActivity.class, next.getClass());
        // The login is flagged as an error login, yet the stored name and both books are loaded.
        assertTrue(InfluxAudioBookApplication.isErrorLogin());
        assertEquals("Ana Aluna", InfluxAudioBookApplication.getUserManager().getUser().getUserInformation().getName());
        assertEquals(2, InfluxAudioBookApplication.getUserManager().getListBooks().size());
    }

    /** A view of the dialog with the log, which AlertUtils keeps. */
    private static View dialogView(int id) {
        try {
            // Reads AlertUtils' private static dialog field. A null field gives null, which
            // runUntil polls for, and a missing field becomes an IllegalStateException.
            Field field = AlertUtils.class.getDeclaredField("dialog");
            field.setAccessible(true);
            AlertDialog dialog = (AlertDialog) field.get(null);
            return dialog == null ? null : dialog.findViewById(id);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(int id) {
        // Assumes the dialog and view exist; called earlier, it fails with a NullPointerException.
        return ((TextView) dialogView(id)).getText().toString();
    }
}
