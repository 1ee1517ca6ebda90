/*
 * Drives a book's audio list through the UI, as a student or a teacher, starting from a Home
 * button and the first book. Rows are read by asking the adapter to draw each position anew, so
 * they always reflect the current data. The status image downloads an audio, plays or pauses it,
 * or opens the PIN screen, depending on state and library. The download image deletes an audio
 * once it is downloaded. Icons are compared by the resource id their drawable was created from.
 */
package belrevik.influxaudiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.fragment.ConfirmProfessorTest;

public class BookAudiosTest extends AppTestCase {

    @Test
    public void audiosAreListedDownloadedShownAndPlayed() throws Exception {
        openAudios("aluno@example.com", R.id.btnSelecionarIngles);
        assertEquals(List.of("00 - Introduction", "01 - Dialogue", "02 - Vocabulary", "03 - Listening"), column(R.id.txtAudioName));
        // The introduction belongs to the book rather than to a lesson, so its lesson column is
        // empty.
        assertEquals(List.of("", "Lesson 1", "Lesson 1", "Lesson 2"), column(R.id.txtAudioLesson));
        // The second audio lasts 15 seconds and is shown in minutes with two decimals, so 15 / 60
        // = 0.25 gives "0.25 min" in the default locale, which both sides use.
        assertEquals(String.format("%.2f", 15 / 60f) + " min", column(R.id.txtAudioTime).get(1));

        // Tapping the status image of an audio that is not yet downloaded starts its download, and
        // when it finishes the download icon turns into the trash icon.
        row(1).findViewById(R.id.audio_status_image).performClick();
        host.runUntil(() -> downloaded("A-EN-1-01"), 5000);
        host.run(100);
        assertEquals(R.drawable.icon_trash, icon(row(1), R.id.audio_status_download));

        // Selecting the row opens the player with that audio but does not start playback.
        list().performItemClick(row(1), 1, 1);
        host.run(200);
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.layPlayer).getVisibility());
        assertEquals("01 - Dialogue", ((TextView) host.current().findViewById(R.id.layPlayer).findViewById(R.id.txtAudioName)).getText().toString());
        assertFalse(host.service().isSoundPlaying());

        // On a downloaded audio, the status image toggles playback and its icon shows pause while
        // playing. The host's media info reads the duration from the file.
        row(1).findViewById(R.id.audio_status_image).performClick();
        host.run(200);
        assertTrue(host.service().isSoundPlaying());
        assertEquals(R.drawable.icon_pause, icon(row(1), R.id.audio_status_image));
        row(1).findViewById(R.id.audio_status_image).performClick();
        host.run(200);
        assertFalse(host.service().isSoundPlaying());
    }

    @Test
    public void searchFiltersByNameAndShowsNoDataWhenNothingMatches() throws Exception {
        openAudios("aluno@example.com", R.id.btnSelecionarIngles);
        EditText search = content().getView().findViewById(R.id.edSearch);
        // Matching ignores case, since "VOCAB" still finds "02 - Vocabulary".
        search.setText("VOCAB");
        host.run(200);
        assertEquals(List.of("02 - Vocabulary"), column(R.id.txtAudioName));

        search.setText("nada disso");
        host.run(200);
        assertEquals(View.VISIBLE, content().getView().findViewById(R.id.txtNodata).getVisibility());
        assertEquals(View.GONE, list().getVisibility());
    }

    @Test
    public void afterALoginErrorDownloadsAreRefused() throws Exception {
        openAudios("aluno@example.com", R.id.btnSelecionarIngles);
        // The error flag is set after the list is shown. A later download must then be refused
        // with a toast, and no request for the file may reach the backend.
        InfluxAudioBookApplication.setErrorLogin(true);
        row(0).findViewById(R.id.audio_status_image).performClick();
        host.run(300);
        assertEquals(content().getString(R.string.download_not_permited), ShadowToast.getTextOfLatestToast());
        assertEquals(0, backend.requests("/files/audio/A-EN-1-00.mp3"));
    }

    @Test
    public void deletingAnAudioAsksStudentsAndNeedsThePasswordOfOthers() throws Exception {
        openAudios("aluno@example.com", R.id.btnSelecionarIngles);
        download(2, "A-EN-1-02");
        row(2).findViewById(R.id.audio_status_download).performClick();
        // For a student, one confirmation is enough to delete the file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertFalse(downloaded("A-EN-1-02"));
        // Ends the student's activities so that the teacher's session starts from the launcher
        // again.
        host.close();

        openAudios("professor@example.com", R.id.btnSelecionarInglesProfessor);
        download(0, "A-EN-T-01");
        row(0).findViewById(R.id.audio_status_download).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming with the password field still empty shows an invalid-password message. The
        // same dialog stays usable, so the right password can then be typed into its view.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertEquals(content().getString(R.string.message_invalid_password),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) shadowOf(ask).getView()).setText("senha123");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertFalse(downloaded("A-EN-T-01"));
    }

    @Test
    public void inATeachersTestsLibraryADownloadedAudioOpensThePinScreen() throws Exception {
        // In a teacher's tests library, a downloaded audio is not played: tapping it shows the PIN
        // confirmation screen and marks that audio as selected.
        openAudios("professor@example.com", R.id.btnSelecionarInglesTestes);
        download(0, "A-EN-X-01");
        row(0).findViewById(R.id.audio_status_image).performClick();
        host.runUntil(() -> content() instanceof ConfirmProfessorTest, 1000);
        assertTrue(content() instanceof ConfirmProfessorTest);
        assertEquals("01 - Test A", InfluxAudioBookApplication.getUserManager().getSelectedAudio().getName());
    }

    private void openAudios(String email, int button) throws InterruptedException {
        openBooks(email, button);
        openFirstBook();
    }

    private void download(int position, String audio) throws InterruptedException {
        tapAudio(position);
        host.runUntil(() -> downloaded(audio), 5000);
        host.run(100);
    }

    private ListView list() {
        return content().getView().findViewById(R.id.book_lessons_listview);
    }

    /** The row as the list draws it now. */
    private View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    /**
     * Walks the adapter's count rather than the visible children, so the result follows the
     * current filter even for rows off screen.
     */
    private List<String> column(int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            texts.add(((TextView) row(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
