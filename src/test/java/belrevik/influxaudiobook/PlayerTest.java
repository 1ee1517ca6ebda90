/*
 * Exercises the player bar on the audio list: play, pause, 7 s jumps, seek, volume, collapse and
 * close. It also covers previous and next skipping audios that are not downloaded, autoplay, and a
 * teacher's image button. openAudios downloads only the named codes by tapping their rows, and
 * that choice drives what previous, next and autoplay can reach. State is read from the service's
 * sound player, and each click is followed by a short run so the service can act.
 */
package belrevik.influxaudiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

import belrevik.influxaudiobook.activity.ImageViewActivity;
import belrevik.influxaudiobook.model.Audio;

public class PlayerTest extends AppTestCase {

    @Test
    public void playsTheDecryptedAudioWithItsControls() throws Exception {
        // Downloads the four English student audios; play(1) then starts A-EN-1-01.
        openAudios("aluno@example.com", R.id.btnSelecionarIngles, "A-EN-1-00", "A-EN-1-01", "A-EN-1-02", "A-EN-1-03");
        play(1);
        assertTrue(host.service().isSoundPlaying());
        // Playback puts the service in the foreground with a notification.
        assertNotNull(shadowOf(host.service()).getLastForegroundNotification());

        host.run(3000);
        // After 3 s the player shows 00:03 elapsed, -00:11 remaining and seek progress 20.
        assertEquals("00:03", text(R.id.txtTime));
        assertEquals("-00:11", text(R.id.txtTimeRemaining));
        assertEquals(20, ((SeekBar) player(R.id.seekBar)).getProgress());

        // While paused, elapsed time stays at 00:03 even after 1 s.
        click(R.id.media_play);
        assertFalse(host.service().isSoundPlaying());
        host.run(1000);
        assertEquals("00:03", text(R.id.txtTime));
        click(R.id.media_play);
        assertTrue(host.service().isSoundPlaying());

        int before = host.service().getSoundPlayer().getCurrentPosition();
        click(R.id.media_forward7Seconds);
        // Checked within 500 ms either way, because playback continues during the 150 ms click
        // pause.
        assertEquals(before + 7000, host.service().getSoundPlayer().getCurrentPosition(), 500);
        click(R.id.media_backward7Seconds);
        assertEquals(before, host.service().getSoundPlayer().getCurrentPosition(), 500);

        SeekBar seekBar = (SeekBar) player(R.id.seekBar);
        seekBar.setProgress(60);
        // The stop-tracking callback is called by hand, as a user's release would trigger it; 60
        // then leaves the player at 9 whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        host.run(100);
        assertEquals(9, position());

        ((SeekBar) player(R.id.volumeSeek)).setProgress(4);
        AudioManager audio = (AudioManager) host.current().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A click collapses the bar into the resume strip, and a second click expands it again.
        click(R.id.layPlayer);
        host.run(500);
        assertEquals(View.GONE, player(R.id.layControls).getVisibility());
        assertEquals(View.VISIBLE, player(R.id.layResume).getVisibility());
        click(R.id.layPlayer);
        host.run(500);
        assertEquals(View.VISIBLE, player(R.id.layControls).getVisibility());

        // Close stops playback and hides the bar.
        click(R.id.media_play_close_player);
        assertFalse(host.service().isSoundPlaying());
        assertEquals(View.GONE, player(R.id.layPlayer).getVisibility());
    }

    @Test
    public void previousAndNextSkipAudiosNotDownloadedAndStopAtTheEnds() throws Exception {
        // Only 01 and 03 are downloaded; play(1) starts 01 with both skip buttons enabled.
        openAudios("aluno@example.com", R.id.btnSelecionarIngles, "A-EN-1-01", "A-EN-1-03");
        play(1);
        assertTrue(player(R.id.media_backward).isEnabled() && player(R.id.media_forward).isEnabled());

        // Forward jumps over 02, which is not downloaded, to 03, where forward is disabled.
        click(R.id.media_forward);
        assertEquals("03 - Listening", text(R.id.txtAudioName));
        assertTrue(host.service().isSoundPlaying());
        assertFalse(player(R.id.media_forward).isEnabled());

        click(R.id.media_backward);
        assertEquals("01 - Dialogue", text(R.id.txtAudioName));
        // Backward from 01 leaves it in place, since 00 before it is not downloaded.
        click(R.id.media_backward);
        assertEquals("01 - Dialogue", text(R.id.txtAudioName));
    }

    @Test
    public void sevenSecondJumpsPastEitherEndAreIgnored() throws Exception {
        openAudios("aluno@example.com", R.id.btnSelecionarIngles, "A-EN-1-02");
        play(2);
        host.run(1000);
        int before = host.service().getSoundPlayer().getCurrentPosition();
        click(R.id.media_backward7Seconds);
        // About 1 s in, a 7 s jump back would pass the start, so it is ignored; only the roughly
        // 150 ms of the click pause passes, checked within 100 ms.
        assertEquals(before + 150, host.service().getSoundPlayer().getCurrentPosition(), 100);
        click(R.id.media_forward7Seconds);
        before = host.service().getSoundPlayer().getCurrentPosition();
        // One forward jump passes 7 s, so a second jump would pass the 9 s end and is ignored.
        assertTrue(before > 7000);
        click(R.id.media_forward7Seconds);
        assertEquals(before + 150, host.service().getSoundPlayer().getCurrentPosition(), 100);
    }

    @Test
    public void withAutoplayAStudentsEndedAudioStartsTheNextDownloadedOne() throws Exception {
        openAudios("aluno@example.com", R.id.btnSelecionarIngles, "A-EN-1-02", "A-EN-1-03");
        play(2);
        // The switch turns autoplay on; 9.5 s outlasts the 9 s audio, after which 03 starts.
        click(R.id.media_switch);
        host.run(9500);
        assertEquals("03 - Listening", text(R.id.txtAudioName));
        assertTrue(host.service().isSoundPlaying());
    }

    @Test
    public void aTeacherOpensTheAudiosImages() throws Exception {
        openAudios("professor@example.com", R.id.btnSelecionarInglesProfessor, "A-EN-T-01");
        play(0);
        // For a teacher, the image button shows; the viewer it opens gets two image URLs and the
        // audio name as extras.
        assertEquals(View.VISIBLE, player(R.id.imgOpenImage).getVisibility());
        click(R.id.imgOpenImage);
        assertEquals(ImageViewActivity.class, host.current().getClass());
        Intent opened = host.current().getIntent();
        assertEquals(2, opened.getStringArrayListExtra("AUDIO_BOOK_IMAGE_URL").size());
        assertEquals("01 - Class plan", opened.getStringExtra("AUDIO_NAME"));
    }

    /** Opens the first book's audios after downloading the given ones. */
    private void openAudios(String email, int button, String... audios) throws InterruptedException {
        openBooks(email, button);
        openFirstBook();
        ListView list = content().getView().findViewById(R.id.book_lessons_listview);
        // Goes through the list by adapter position, tapping each requested code's row and waiting
        // for its file; the other rows stay not downloaded.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String code = ((Audio) list.getAdapter().getItem(i)).getReferenceCode();
            if (Arrays.asList(audios).contains(code)) {
                tapAudio(i);
                host.runUntil(() -> downloaded(code), 5000);
            }
        }
        host.run(200);
    }

    /** Taps the play button of the audio's row. */
    private void play(int position) throws InterruptedException {
        tapAudio(position);
        host.run(300);
    }

    private View player(int id) {
        View player = host.current().findViewById(R.id.layPlayer);
        // Returns layPlayer itself for its own id, otherwise a child view of it.
        return id == R.id.layPlayer ? player : player.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) player(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        player(id).performClick();
        // A 150 ms run after each click lets the service act on it.
        host.run(150);
    }

    /** The playing position, in whole seconds. */
    private int position() {
        // Integer division truncates, so 9400 ms gives 9.
        return host.service().getSoundPlayer().getCurrentPosition() / 1000;
    }
}
