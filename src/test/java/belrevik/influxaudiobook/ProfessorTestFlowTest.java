/*
 * Follows a teacher's test audio. The first tap on the row downloads it and the second opens a PIN
 * screen. A right PIN or the admin code opens a countdown screen, which then plays the audio.
 * Ending or leaving the test returns to the PIN screen, where a saved position makes it ask
 * whether to resume. Messages are read from the latest AlertDialog, and screen text from the
 * current content fragment.
 */
package belrevik.influxaudiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.fragment.Books;
import belrevik.influxaudiobook.fragment.ConfirmProfessorTest;
import belrevik.influxaudiobook.fragment.StartProfessorTest;

public class ProfessorTestFlowTest extends AppTestCase {

    @Test
    public void thePinOpensTheTestWhichCountsDownPlaysAndGoesBack() throws Exception {
        openPinScreen();
        // Empty and wrong PINs both bring the invalid-password dialog.
        enterPin("");
        assertEquals(content().getString(R.string.message_invalid_password), lastMessage());
        enterPin("9999");
        assertEquals(content().getString(R.string.message_invalid_password), lastMessage());

        // 2222 opens the test screen showing the audio's name.
        enterPin("2222");
        host.runUntil(() -> content() instanceof StartProfessorTest, 1000);
        assertTrue(content() instanceof StartProfessorTest);
        assertEquals("01 - Test A", text(R.id.txtAudioName));
        host.run(1500);
        // At 1.5 s the counter reads 3 and nothing plays; by 5.5 s it reads "Já" and the audio is
        // playing.
        assertEquals("3", text(R.id.txtTimeCounter));
        assertTrue(!host.service().isSoundPlaying());

        host.run(4000);
        assertEquals("Já", text(R.id.txtTimeCounter));
        assertTrue(host.service().isSoundPlaying());
        host.run(2000);
        // the 9-second audio: time and remaining time add up to its length
        int elapsed = Integer.parseInt(text(R.id.txtTime).substring(3));
        // txtTime is mm:ss, so substring(3) gives the seconds; the remaining time has a leading
        // minus, so substring(4) is used. For example, 00:02 and -00:07 give 2 + 7 = 9, checked
        // within 1.
        int remaining = Integer.parseInt(text(R.id.txtTimeRemaining).substring(4));
        assertTrue(elapsed >= 2);
        assertEquals(9, elapsed + remaining, 1);

        // The audio ends within the wait, and the PIN screen returns.
        host.runUntil(() -> content() instanceof ConfirmProfessorTest, 9000);
        assertTrue(content() instanceof ConfirmProfessorTest);
        // a test played to its end starts over, without asking
        host.run(500);
        assertEquals(0, InfluxAudioBookApplication.getUserManager().getSelectedAudio().getCurrentPosition(), 0);
        assertEquals(content().getString(R.string.message_invalid_password), lastMessage());
    }

    @Test
    public void leavingDuringTheCountdownPlaysNothingAndLetsTheServiceGo() throws Exception {
        openPinScreen();
        enterPin("2222");
        host.runUntil(() -> content() instanceof StartProfessorTest, 1000);
        host.run(1500);

        // the menu's "Áudios de testes" in English opens the book list in place of the test
        ExpandableListView menu = host.current().findViewById(R.id.menu_listView);
        // Position 4 is used as in MenuTest: the adapter builds the row view passed to the click.
        menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, menu.getAdapter().getItemId(4));
        host.runUntil(() -> content() instanceof Books, 2000);
        // Five more seconds runs past where the countdown would have started playback.
        host.run(5000);
        assertFalse(host.service().isSoundPlaying());
        // only the player bar stays bound
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void theAdminCodeOpensTheTestAndASavedPositionAsksToStartOver() throws Exception {
        openPinScreen();
        enterPin("ADMIN_PASSWORD_PLACEHOLDER");
        host.runUntil(() -> content() instanceof StartProfessorTest, 1000);
        // Leaving after 7 s, partway into playback, saves a position, so the PIN screen asks
        // whether to resume; the positive button resets the position to 0.
        host.run(7000);
        host.current().onBackPressed();
        host.runUntil(() -> content() instanceof ConfirmProfessorTest, 1000);
        host.run(200);

        assertTrue(InfluxAudioBookApplication.getUserManager().getSelectedAudio().getCurrentPosition() > 0);
        assertEquals(content().getString(R.string.message_resume_audio), lastMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertEquals(0, InfluxAudioBookApplication.getUserManager().getSelectedAudio().getCurrentPosition(), 0);
    }

    private void openPinScreen() throws InterruptedException {
        openBooks("professor@example.com", R.id.btnSelecionarInglesTestes);
        openFirstBook();
        // The first tap downloads A-EN-X-01, and the second opens the PIN screen.
        tapAudio(0);
        host.runUntil(() -> downloaded("A-EN-X-01"), 5000);
        host.run(100);
        tapAudio(0);
        host.runUntil(() -> content() instanceof ConfirmProfessorTest, 1000);
        host.run(100);
    }

    private void enterPin(String pin) throws InterruptedException {
        ((EditText) content().getView().findViewById(R.id.edSenha)).setText(pin);
        // Types the PIN, presses start and runs 100 ms.
        content().getView().findViewById(R.id.btnComecar).performClick();
        host.run(100);
    }

    private String text(int id) {
        return ((TextView) content().getView().findViewById(id)).getText().toString();
    }

    private static String lastMessage() {
        // This is the most recent dialog, so an earlier dialog's message is returned until a new
        // dialog is shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }
}
