/*
 * Exercises the audio cache's download queue against the test backend. Each test logs in,
 * configures the cache, and registers a local broadcast receiver. The receiver records the order
 * in which audios first show up as downloaded, and counts the download broadcasts. The tests then
 * queue downloads, let the host run until the expected audios land, and check the order, the saved
 * bytes and the queue state. The second test checks that a failed download leaves no state behind
 * and that the queue keeps going.
 */
package belrevik.influxaudiobook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.model.Audio;
import belrevik.influxaudiobook.model.Book;
import belrevik.influxaudiobook.utils.AudioCache;
import belrevik.influxaudiobook.utils.ImageController;

public class AudioCacheTest extends AppTestCase {

    /**
     * Holds reference codes in the order the receiver first saw each audio as downloaded, with no
     * code added twice.
     */
    private final List<String> finished = new ArrayList<>();
    /**
     * Counts only the broadcasts that carry the NOTIFY_AUDIO_DOWNLOAD extra, not every broadcast
     * on the action.
     */
    private int broadcasts = 0;

    @Test
    public void queuedAudiosDownloadOneAfterAnotherAndAPlayedOneGoesFirst() throws Exception {
        AudioCache cache = cache();
        Book book = InfluxAudioBookApplication.getUserManager().getListBooks().get(0);
        Audio intro = book.getAudios().get(0);
        List<Audio> lesson = book.getLessons().get(0).getAudios();
        Audio listening = book.getLessons().get(1).getAudios().get(0);
        // The receiver is registered before any download is queued, so no completion broadcast can
        // be missed.
        listen(cache, intro, lesson.get(0), lesson.get(1), listening);

        // The first request starts at once and the next ones wait in the queue. The last request
        // passes true, so it is placed ahead of the queued lesson audios but behind the one
        // already running, which gives the order 00, 03, 01, 02 checked below.
        cache.downloadAudio(context(), intro, false);
        cache.downloadAudio(context(), lesson.get(0), false);
        cache.downloadAudio(context(), lesson.get(1), false);
        cache.downloadAudio(context(), listening, true);
        assertTrue(cache.isAudioDownloading(intro));
        assertTrue(cache.isAudioQueue(lesson.get(0)) && cache.isAudioQueue(listening));
        host.runUntil(() -> finished.size() == 4, 10000);

        assertEquals(List.of("A-EN-1-00", "A-EN-1-03", "A-EN-1-01", "A-EN-1-02"), finished);
        assertFalse(cache.isDownloadingAudio());
        // Fetches the same URL straight from the backend, so the saved file must match byte for
        // byte what the server sends.
        byte[] sent = new URL(intro.getUrl()).openStream().readAllBytes();
        assertArrayEquals(sent, Files.readAllBytes(new File(InfluxAudioBookApplication.getLocalStorage(), "A-EN-1-00.mp3").toPath()));
        // an audio on the device is not fetched again
        cache.downloadAudio(context(), intro, false);
        assertFalse(cache.isDownloadingAudio());
        // The book's picture and animation also reach the image directory. The test waits for the
        // animation, then checks both files.
        host.runUntil(() -> new File(ImageController.getImageDir(), "animacao-en-1.gif").exists(), 3000);
        assertTrue(new File(ImageController.getImageDir(), "figura-en-1.png").exists());
        assertTrue(new File(ImageController.getImageDir(), "animacao-en-1.gif").exists());
    }

    @Test
    public void aFailedDownloadClearsItsStateSoItCanBeTriedAgainAndTheQueueGoesOn() throws Exception {
        AudioCache cache = cache();
        // Built by hand from JSON so that its file fails to download and the queue's failure path
        // runs.
        Audio missing = new Audio(new JSONObject("{\"referenceCode\":\"A-NAO-EXISTE\",\"name\":\"x\","
                + "\"url\":\"https://api.audiobook-portal.example/files/audio/A-NAO-EXISTE.mp3\"}"));
        Audio intro = InfluxAudioBookApplication.getUserManager().getListBooks().get(0).getAudios().get(0);
        listen(cache, missing, intro);

        cache.downloadAudio(context(), missing, false);
        cache.downloadAudio(context(), intro, false);
        // The failing audio holds the download slot while the good one waits in the queue behind
        // it.
        assertTrue(cache.isAudioDownloading(missing) && cache.isAudioQueue(intro));
        host.runUntil(() -> finished.contains("A-EN-1-00"), 5000);
        assertFalse(cache.isAudioDownloading(missing));
        assertFalse(cache.isAudioDownloaded(missing));
        assertEquals(List.of("A-EN-1-00"), finished);
        // Exactly four download broadcasts are expected across the failed and the successful
        // download together, so any change in how many the cache sends breaks this test.
        assertEquals(4, broadcasts);

        cache.downloadAudio(context(), missing, false);
        assertTrue(cache.isAudioDownloading(missing));
        // A second request for the same path shows that the retry really went to the network
        // rather than being skipped as already queued or downloading.
        host.runUntil(() -> backend.requests("/files/audio/A-NAO-EXISTE.mp3") == 2, 5000);
        assertEquals(2, backend.requests("/files/audio/A-NAO-EXISTE.mp3"));
    }

    /**
     * Logging in fills the user manager's book list. The base class nulls the static cache before
     * each test, so the cache is configured here before it is fetched.
     */
    private AudioCache cache() throws InterruptedException {
        startLoggedIn("aluno@example.com");
        InfluxAudioBookApplication.audioCacheConfiguration();
        return InfluxAudioBookApplication.getAudioCache();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Notes each download broadcast, and the order in which the audios land on the device. */
    private void listen(AudioCache cache, Audio... audios) {
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("NOTIFY_AUDIO_DOWNLOAD")) {
                    broadcasts++;
                }
                // Every audio is rechecked on each broadcast, so one broadcast can record several
                // audios if more than one landed since the last check.
                for (Audio audio : audios) {
                    if (!finished.contains(audio.getReferenceCode()) && cache.isAudioDownloaded(audio)) {
                        finished.add(audio.getReferenceCode());
                    }
                }
            }
        }, new IntentFilter("NOTIFICATION_CENTER_INFLUXAUDIOBOOK"));
    }
}
