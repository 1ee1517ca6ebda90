/*
 * Drives the book list through the UI, as a student or a teacher, starting from one of Home's
 * library buttons. Rows are the list's laid-out children, so only visible positions can be read.
 * The row's download image first downloads every audio of a book and afterwards deletes them.
 * Deleting needs a confirmation from a student and the password from a teacher. In the tests
 * library the button is hidden once the book is downloaded. An empty library shows a dialog that
 * offers a way back to the login.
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import belrevik.influxaudiobook.activity.LoginActivity;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.utils.ImageController;

public class BooksTest extends AppTestCase {

    /**
     * The four audio files of the first English book, all of which must be on the device for the
     * book to count as downloaded.
     */
    private static final String[] EN_1 = {"A-EN-1-00", "A-EN-1-01", "A-EN-1-02", "A-EN-1-03"};

    @Test
    public void bookListShowsTimeAndCoverAndDownloadsABook() throws Exception {
        openBooks("aluno@example.com", R.id.btnSelecionarIngles);
        View row = row(0);
        assertEquals("English Book 1", text(row, R.id.txtBookname));
        // The book's audios add up to 46 seconds, shown as 46 / 60 ≈ 0.7667, which formats as
        // "0.77 min".
        assertEquals(String.format("%.2f", 46 / 60f) + " min", text(row, R.id.txtBooktime));
        host.runUntil(() -> new File(ImageController.getImageDir(), "capa-en-1.png").exists(), 3000);
        assertTrue(new File(ImageController.getImageDir(), "capa-en-1.png").exists());
        host.run(200);
        // The cover request count is taken only after the cover is saved and the list has settled,
        // so the later comparison sees no new fetches.
        int coverRequests = backend.requests("/files/images/capa-en-1.png");

        ImageView download = row.findViewById(R.id.book_status_download);
        assertEquals(R.drawable.icon_download_songs, shadowOf(download.getDrawable()).getCreatedFromResId());
        download.performClick();
        host.run(50);
        // 50 ms is enough for the row to show its progress indicator while the book is still
        // downloading.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.book_status_progress).getVisibility());
        host.runUntil(() -> downloaded(EN_1), 10000);
        host.run(200);
        assertTrue(downloaded(EN_1));
        // The row is looked up again so that the check sees the list as it is drawn after the
        // download.
        ImageView trash = row(0).findViewById(R.id.book_status_download);
        assertEquals(R.drawable.icon_trash, shadowOf(trash.getDrawable()).getCreatedFromResId());
        // the cover is read from disk from now on
        assertEquals(coverRequests, backend.requests("/files/images/capa-en-1.png"));
    }

    @Test
    public void deletingABookAsksStudentsAndNeedsThePasswordOfOthers() throws Exception {
        openBooks("aluno@example.com", R.id.btnSelecionarIngles);
        downloadBook(0, EN_1);
        trash(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // A student sees a plain confirmation with the remove-audios message, and the positive
        // button deletes every file of the book; the first and last are checked.
        assertEquals(content().getString(R.string.message_remove_audios_book), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertFalse(new File(InfluxAudioBookApplication.getLocalStorage(), "A-EN-1-00.mp3").exists());
        assertFalse(downloaded("A-EN-1-03"));
    }

    @Test
    public void aTeacherDeletesABookWithThePasswordButNotInTheTestsLibrary() throws Exception {
        openBooks("professor@example.com", R.id.btnSelecionarInglesProfessor);
        downloadBook(0, "A-EN-T-01", "A-EN-T-02");
        trash(0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("errada");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(50);
        assertEquals(content().getString(R.string.message_invalid_password),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(downloaded("A-EN-T-01", "A-EN-T-02"));

        trash(0);
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("senha123");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertFalse(new File(InfluxAudioBookApplication.getLocalStorage(), "A-EN-T-01.mp3").exists());

        // Goes back to Home and opens the teacher's tests library, where a downloaded book has its
        // delete button hidden.
        host.current().onBackPressed();
        host.run(300);
        host.current().findViewById(R.id.btnSelecionarInglesTestes).performClick();
        host.run(300);
        downloadBook(0, "A-EN-X-01", "A-EN-X-02");
        assertEquals(View.GONE, row(0).findViewById(R.id.book_status_download).getVisibility());
    }

    @Test
    public void noBooksShowsTheSyncFailureDialog() throws Exception {
        // The teacher's Spanish library has no books, so a sync-failure dialog from AppCompat
        // appears, which is why ShadowDialog is used here rather than ShadowAlertDialog.
        openBooks("professor@example.com", R.id.btnSelecionarEspanholProfessor);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Nenhum livro encontrado, o que deseja fazer?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative answer keeps the screen and shows the no-data text.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(100);
        assertEquals(View.VISIBLE, content().getView().findViewById(R.id.txtNodata).getVisibility());

        host.current().onBackPressed();
        host.run(300);
        host.current().findViewById(R.id.btnSelecionarEspanholProfessor).performClick();
        host.run(300);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class, host.runUntilOn(LoginActivity.class, 1000).getClass());
    }

    private void downloadBook(int position, String... audios) throws InterruptedException {
        row(position).findViewById(R.id.book_status_download).performClick();
        // Waits up to 10 seconds for every listed file, then briefly more so the row can switch to
        // its downloaded state.
        host.runUntil(() -> downloaded(audios), 10000);
        host.run(200);
    }

    /**
     * Uses the same button as the download, because once a book is downloaded this button opens
     * the delete dialog instead.
     */
    private void trash(int position) {
        row(position).findViewById(R.id.book_status_download).performClick();
    }

    private View row(int position) {
        ListView list = content().getView().findViewById(R.id.books_listview);
        // Returns null when the position is not laid out on screen.
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
