/*
 * Checks the screen that downloads a student's material after login. It must fetch each listed
 * audio exactly once into local storage and then open the main screen. If the screen is left
 * early, it must not open the main screen. Both tests log in the same student and wait for the
 * download screen to appear before acting.
 */
package belrevik.influxaudiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import java.io.File;

import belrevik.influxaudiobook.activity.DownloadMaterialActivity;
import belrevik.influxaudiobook.activity.InfluxAudioBookActivity;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.utils.DecryptAudioFile;

public class DownloadMaterialTest extends AppTestCase {

    /**
     * The audio codes served for this student's English and Spanish books; the first test checks
     * all of them and the second waits for all of them.
     */
    private static final String[] STUDENT_AUDIOS = {"A-EN-1-00", "A-EN-1-01", "A-EN-1-02", "A-EN-1-03", "A-ES-1-00", "A-ES-1-01", "A-ES-1-02"};

    @Test
    public void downloadsEveryAudioOfEveryBookThenOpensTheMainScreen() throws Exception {
        login("aluno@example.com", "senha123", 0);
        host.runUntilOn(DownloadMaterialActivity.class, 5000);
        Activity main = host.runUntilOn(InfluxAudioBookActivity.class, 25000);

        assertEquals(InfluxAudioBookActivity.class, main.getClass());
        String storage = InfluxAudioBookApplication.getLocalStorage();
        for (String audio : STUDENT_AUDIOS) {
            assertTrue(audio, new File(storage, audio + ".mp3").exists());
        }
        // A-EN-1-02 lasts 9 s: the decrypted file is a WAV of 8000 bytes a second
        assertEquals(44 + 9 * 8000, DecryptAudioFile.decryptAudioFile(storage + "/A-EN-1-02.mp3").length);
        // 44 plus 9 * 8000 is 72044 bytes, since a canonical WAV header takes 44 bytes before the
        // samples.
        for (String audio : STUDENT_AUDIOS) {
            // A count of 1 per file means a second request for any audio also fails the test.
            assertEquals(audio, 1, backend.requests("/files/audio/" + audio + ".mp3"));
        }
    }

    @Test
    public void aScreenLeftBeforeTheEndDoesNotOpenTheMainScreen() throws Exception {
        login("aluno@example.com", "senha123", 0);
        host.runUntilOn(DownloadMaterialActivity.class, 5000).onBackPressed();
        // Back is pressed on the download screen, yet the files still arrive; the 11 s run that
        // follows must then return null.
        host.runUntil(() -> downloaded(STUDENT_AUDIOS), 10000);
        // the screen counted every 10 s
        assertNull(host.run(11000));
    }
}
