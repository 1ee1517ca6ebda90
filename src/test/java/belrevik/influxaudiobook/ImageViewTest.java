/*
 * Drives the image viewer that a teacher opens from the player. Swipes move between an audio's
 * images, a still and then a GIF. A tap hides and shows the controls, and the play, next and
 * previous buttons act on the shared playback service. Touches are sent straight to the parent
 * view's touch listener through Robolectric shadows, so gestures depend only on that listener. The
 * class runs in native graphics mode, so bitmaps and GIFs are really decoded. Toasts show each
 * edge case: the image limit, no next or previous audio, an audio not downloaded, and a loading
 * error.
 */
package belrevik.influxaudiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import belrevik.influxaudiobook.activity.ImageViewActivity;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewTest extends AppTestCase {

    @Test
    public void browsesTheImagesAndDrivesThePlayer() throws Exception {
        Activity viewer = openViewer();
        // After openViewer, the still image is shown and the spinner is gone.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.imageAudioBook).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.indeterminateProgress).getVisibility());
        assertEquals("01 - Class plan", ((TextView) viewer.findViewById(R.id.txtAudioName)).getText().toString());

        // A 400 px left swipe moves to the GIF, which shows in its own view while the still is
        // hidden.
        swipe(viewer, -400, 0);
        GifImageView gif = viewer.findViewById(R.id.gifAudioBook);
        host.runUntil(() -> gif.getVisibility() == View.VISIBLE, 3000);
        assertEquals(View.VISIBLE, gif.getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.imageAudioBook).getVisibility());
        assertNotNull(gif.getDrawable());
        // An upward swipe here brings the image-limit toast.
        swipe(viewer, 0, -400);
        assertEquals(viewer.getString(R.string.image_limit_reached), ShadowToast.getTextOfLatestToast());
        // A right swipe goes back to the still image.
        swipe(viewer, 400, 0);
        host.runUntil(() -> viewer.findViewById(R.id.imageAudioBook).getVisibility() == View.VISIBLE, 3000);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.imageAudioBook).getVisibility());

        // One tap hides both the actions and the text info; a second tap brings the actions back.
        tap(viewer);
        assertEquals(View.GONE, viewer.findViewById(R.id.llActions).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.llTextInfo).getVisibility());
        tap(viewer);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.llActions).getVisibility());

        // The pause icon shows while playing; icon() compares the drawable's source resource id.
        assertEquals(R.drawable.icon_pause, icon(viewer));
        viewer.findViewById(R.id.imgPlayPause).performClick();
        host.run(200);
        assertFalse(host.service().isSoundPlaying());
        assertEquals(R.drawable.icon_play, icon(viewer));
        viewer.findViewById(R.id.imgPlayPause).performClick();
        host.run(200);
        assertTrue(host.service().isSoundPlaying());

        // Next moves to the second audio; its name is shown and the latest toast must be the
        // image-limit text.
        viewer.findViewById(R.id.imgNext).performClick();
        host.run(200);
        assertEquals("02 - Pronunciation - Lesson 1", ((TextView) viewer.findViewById(R.id.txtAudioName)).getText().toString());
        assertEquals(viewer.getString(R.string.image_limit_reached), ShadowToast.getTextOfLatestToast());
        // On the last audio, next only gives the no_more_next toast.
        viewer.findViewById(R.id.imgNext).performClick();
        host.run(200);
        assertEquals(viewer.getString(R.string.no_more_next), ShadowToast.getTextOfLatestToast());

        // Previous returns to the first audio, whose name now carries the lesson suffix, and the
        // still image shows again.
        viewer.findViewById(R.id.imgPrevious).performClick();
        host.runUntil(() -> viewer.findViewById(R.id.imageAudioBook).getVisibility() == View.VISIBLE, 2000);
        assertEquals("01 - Class plan - Lesson 1", ((TextView) viewer.findViewById(R.id.txtAudioName)).getText().toString());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.imageAudioBook).getVisibility());
    }

    @Test
    public void anAudioNotDownloadedIsToldAndTheGifToggles() throws Exception {
        // Passing a code skips downloading the whole book, so only A-EN-T-01 exists and next finds
        // the second audio not downloaded.
        Activity viewer = openViewer("A-EN-T-01");
        viewer.findViewById(R.id.imgNext).performClick();
        host.run(200);
        assertEquals(viewer.getString(R.string.audio_not_downloaded), ShadowToast.getTextOfLatestToast());
        // At the first audio, previous only gives no_more_previous.
        viewer.findViewById(R.id.imgPrevious).performClick();
        host.run(200);
        assertEquals(viewer.getString(R.string.no_more_previous), ShadowToast.getTextOfLatestToast());

        swipe(viewer, -400, 0);
        GifImageView gif = viewer.findViewById(R.id.gifAudioBook);
        host.runUntil(() -> gif.getDrawable() != null, 3000);
        // Clicking the GIF flips its animation state, whichever state it started in.
        boolean animating = gif.isAnimating();
        gif.performClick();
        assertEquals(!animating, gif.isAnimating());
    }

    @Test
    public void withoutImagesOnlyTheLoadingErrorIsShown() throws Exception {
        // Started with no extras, the viewer has no images; a swipe gives the loading error toast
        // exactly once.
        Activity viewer = host.start(ImageViewActivity.class);
        swipe(viewer, -400, 0);
        assertEquals(viewer.getString(R.string.error_loading_image), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** A teacher plays the first audio of the teacher's guide and opens its images. */
    private Activity openViewer(String... downloads) throws InterruptedException {
        openBooks("professor@example.com", R.id.btnSelecionarInglesProfessor);
        ListView books = content().getView().findViewById(R.id.books_listview);
        // With no codes given, the row's download button fetches both audios of the book; with
        // codes given, only the tapped audio downloads.
        if (downloads.length == 0) {
            books.getChildAt(0).findViewById(R.id.book_status_download).performClick();
            host.runUntil(() -> downloaded("A-EN-T-01", "A-EN-T-02"), 5000);
        }
        openFirstBook();
        tapAudio(0);
        host.runUntil(() -> downloaded("A-EN-T-01"), 5000);
        host.run(300);
        // If the first tap only started the download, nothing plays yet, so the audio is tapped
        // again.
        if (!host.service().isSoundPlaying()) {
            tapAudio(0);
            host.run(300);
        }
        host.current().findViewById(R.id.layPlayer).findViewById(R.id.imgOpenImage).performClick();
        // Returned only once the spinner is gone, so callers see the first image loaded.
        return host.runUntil(() -> host.current() instanceof ImageViewActivity
                && host.current().findViewById(R.id.indeterminateProgress).getVisibility() == View.GONE, 3000);
    }

    private void swipe(Activity viewer, int dx, int dy) throws InterruptedException {
        View parent = viewer.findViewById(R.id.parent);
        // One gesture from (500, 800): down, then a move halfway, then up after 40 ms, all sharing
        // the down time. For example, dx -400 ends at (100, 800). A 300 ms run follows.
        long start = SystemClock.uptimeMillis();
        touch(parent, start, start, MotionEvent.ACTION_DOWN, 500, 800);
        touch(parent, start, start + 20, MotionEvent.ACTION_MOVE, 500 + dx / 2, 800 + dy / 2);
        touch(parent, start, start + 40, MotionEvent.ACTION_UP, 500 + dx, 800 + dy);
        host.run(300);
    }

    private void tap(Activity viewer) throws InterruptedException {
        View parent = viewer.findViewById(R.id.parent);
        long start = SystemClock.uptimeMillis();
        // Down and up at the same point, 30 ms apart with no move; a 400 ms run follows.
        touch(parent, start, start, MotionEvent.ACTION_DOWN, 500, 800);
        touch(parent, start, start + 30, MotionEvent.ACTION_UP, 500, 800);
        host.run(400);
    }

    private static void touch(View view, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        // The event skips normal dispatch and goes straight to the listener set on the view; it is
        // recycled because obtain takes it from a pool.
        shadowOf(view).getOnTouchListener().onTouch(view, event);
        event.recycle();
    }

    private static int icon(Activity viewer) {
        // Robolectric records the resource a drawable came from, so icons are compared by resource
        // id.
        return shadowOf(((ImageView) viewer.findViewById(R.id.imgPlayPause)).getDrawable()).getCreatedFromResId();
    }
}
