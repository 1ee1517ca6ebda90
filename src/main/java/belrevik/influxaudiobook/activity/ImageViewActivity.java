/*
 * Full-screen viewer for the images of the audio being played, with play, pause, next and previous
 * controls that send commands to PlaySoundService. The URL list comes from the launching intent or
 * saved state, and listImages with the position indice decide which image shows. Swipes move that
 * position by one, and taps on the background hide or show the controls. A local broadcast
 * receiver replaces the list and title when new images are announced, and also reports the ends of
 * the playlist and audios not downloaded. Images come from ImageController's stored copy or from
 * the network, and GIFs come through the ImageController instance.
 */
package belrevik.influxaudiobook.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.felipecsl.gifimageview.library.GifImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;

import belrevik.influxaudiobook.R;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.services.PlaySoundService;
import belrevik.influxaudiobook.utils.ImageController;
import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;
import belrevik.influxaudiobook.utils.OnSwipeTouchListener;
import belrevik.influxaudiobook.utils.StringUtils;

public class ImageViewActivity extends AppCompatActivity {

    /**
     * Keys read from the launching intent, the saved state or the broadcast bundles handled by
     * bReceiver.
     */
    public static final String AUDIO_REACHED_INIT_LIST = "AUDIO_REACHED_INIT_LIST";

    public static final String AUDIO_NOT_DOWNLOADED = "AUDIO_NOT_DOWNLOADED";

    public static final String AUDIO_PLAYING = "AUDIO_PLAYING";

    public static final String AUDIO_NAME = "AUDIO_NAME";

    public static final String AUDIO_REACHED_FINAL_LIST = "AUDIO_REACHED_FINAL_LIST";

    public static final String AUDIO_BOOK_IMAGE_URL = "AUDIO_BOOK_IMAGE_URL";

    public static final String RECEIVE_IMAGES = "com..RECEIVE_IMAGES";

    RelativeLayout parent;

    LinearLayout llActions;

    ProgressBar progressBar;

    LinearLayout llTextInfo;

    ImageView imgAudioBook;

    GifImageView gifAudioBook;

    TextView txtAudioName;

    ImageView imgPlayPause;

    ImageView imgPrevious;

    ImageView imgNext;

    private ImageController controller = null;

    /**
     * Position in listImages of the image on screen; it changes only when loadData finds the
     * target position in range, or when bReceiver resets it.
     */
    private int indice = 0;

    /**
     * True while the control bar and title are hidden by a tap on the background.
     */
    private boolean hide = false;

    /**
     * Whether the sound is taken to be playing; it picks the icon and the command that
     * clickPlayPause sends.
     */
    private boolean isPlayingSound = true;

    /**
     * Set in onCreate and afterwards only refilled in place by bReceiver, so onSaveInstanceState
     * always saves the current list.
     */
    private ArrayList<String> listImages;

    /**
     * One intent is reused for every command, and only its data URI changes between starts of
     * PlaySoundService.
     */
    private Intent playSoundIntent;

    public ImageViewActivity() {
        super();
        // Only getGif is called through this instance; the other ImageController calls in this
        // class are static.
        this.controller = new ImageController(InfluxAudioBookApplication.getLocalStorage());
    }
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saved so a recreated activity can fall back to them, though onCreate takes the list from
        // here and the title only from the intent.
        outState.putStringArrayList(AUDIO_BOOK_IMAGE_URL, this.listImages);
        outState.putString(AUDIO_NAME, this.txtAudioName.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        this.parent = findViewById(R.id.parent);
        this.progressBar = findViewById(R.id.indeterminateProgress);
        this.imgAudioBook = findViewById(R.id.imageAudioBook);
        this.gifAudioBook = findViewById(R.id.gifAudioBook);
        this.txtAudioName = findViewById(R.id.txtAudioName);
        this.llTextInfo = findViewById(R.id.llTextInfo);
        this.llActions = findViewById(R.id.llActions);
        this.imgPlayPause = findViewById(R.id.imgPlayPause);
        this.imgPrevious = findViewById(R.id.imgPrevious);
        this.imgNext = findViewById(R.id.imgNext);

        this.imgPlayPause.setOnClickListener(view -> ImageViewActivity.this.clickPlayPause());
        this.imgNext.setOnClickListener(view -> ImageViewActivity.this.clickNext());
        this.imgPrevious.setOnClickListener(view -> ImageViewActivity.this.clickPrevious());

        this.gifAudioBook.setOnClickListener(view -> ImageViewActivity.this.animation());

        this.playSoundIntent = new Intent(this, PlaySoundService.class);

        // The intent extra wins over saved state; with neither, a toast reports the error and
        // listImages stays null, which loadData checks for.
        if (this.getIntent() != null) {
            if (this.getIntent().hasExtra(AUDIO_BOOK_IMAGE_URL)) {
                this.listImages = this.getIntent().getStringArrayListExtra(AUDIO_BOOK_IMAGE_URL);
            } else if (savedInstanceState != null && savedInstanceState.getStringArrayList(AUDIO_BOOK_IMAGE_URL) != null) {
                this.listImages = savedInstanceState.getStringArrayList(AUDIO_BOOK_IMAGE_URL);
            } else {
                Toast.makeText(ImageViewActivity.this, this.getString(R.string.error_loading_image), Toast.LENGTH_LONG).show();
            }

            // Without an AUDIO_NAME extra the text is still cleared, but its visibility is left as
            // the layout sets it.
            String audioName = "";

            if (this.getIntent().hasExtra(AUDIO_NAME)) {
                audioName = this.getIntent().getStringExtra(AUDIO_NAME);
                if (StringUtils.isNullOrEmpty(audioName)) {
                    this.txtAudioName.setVisibility(View.GONE);
                } else {
                    this.txtAudioName.setVisibility(View.VISIBLE);
                }
            }

            this.txtAudioName.setText(audioName);

            // Defaults to false, so a launch without the extra shows the play icon.
            this.isPlayingSound = this.getIntent().getBooleanExtra(AUDIO_PLAYING, false);
        }

        // Ocultar a barra de status
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // Remember that you should never show the action bar if the
            // status bar is hidden, so hide that too if necessary.
            final View decorView = this.getWindow().getDecorView();
            // Hide the status bar.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        final ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }

        // The icon shows the action a tap would take, so the pause icon appears while sound plays.
        if (!this.isPlayingSound) {
            this.playIcon();
        } else {
            this.pauseIcon();
        }

        // Registered before the first load and unregistered in onDestroy, so image changes are
        // received for as long as this screen exists.
        this.bManager = LocalBroadcastManager.getInstance(this);
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(InfluxAudioBookConstants.NOTIFY_IMAGES_CHANGED);
        this.bManager.registerReceiver(this.bReceiver, intentFilter);

        // Offset 0 shows the image at indice, which starts at 0.
        this.loadData(0);

        this.parent.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeTop() {
                ImageViewActivity.this.nextImage();
            }

            @Override
            public void onSwipeRight() {
                ImageViewActivity.this.previousImage();
            }

            @Override
            public void onSwipeLeft() {
                ImageViewActivity.this.nextImage();
            }

            @Override
            public void onSwipeBottom() {
                ImageViewActivity.this.previousImage();
            }

            @Override
            public void onClick() {
                if (ImageViewActivity.this.hide) {
                    ImageViewActivity.this.llActions.setVisibility(View.VISIBLE);
                    ImageViewActivity.this.llTextInfo.setVisibility(View.VISIBLE);
                } else {
                    ImageViewActivity.this.llActions.setVisibility(View.GONE);
                    ImageViewActivity.this.llTextInfo.setVisibility(View.GONE);
                }
                ImageViewActivity.this.hide = !ImageViewActivity.this.hide;
            }
        });
    }

    private void playIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.imgPlayPause.setImageDrawable(this.getDrawable(R.drawable.icon_play));
        } else {
            this.imgPlayPause.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_play));
        }
    }

    private void pauseIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.imgPlayPause.setImageDrawable(this.getDrawable(R.drawable.icon_pause));
        } else {
            this.imgPlayPause.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_pause));
        }
    }

    public void clickPlayPause() {
        // The action is chosen from the state before the flip: while playing, the play icon is set
        // and PAUSE is sent, and then the flag becomes false.
        final String action = this.playPauseAction();
        this.isPlayingSound = !this.isPlayingSound;
        this.playSoundIntent.setData(Uri.parse(action));
        this.startService(this.playSoundIntent);
    }

    private String playPauseAction() {
        String action;
        if (this.isPlayingSound) {
            this.playIcon();
            action = InfluxAudioBookConstants.PAUSE;
        } else {
            this.pauseIcon();
            action = InfluxAudioBookConstants.PLAY;
        }
        return action;
    }

    public void clickNext() {
        this.sendAction(InfluxAudioBookConstants.NEXT);
    }

    public void clickPrevious() {
        this.sendAction(InfluxAudioBookConstants.PREVIOUS);
    }

    private void sendAction(final String action) {
        // Marks playback as stopped and shows the spinner until bReceiver gets a reply or a new
        // image is shown.
        this.isPlayingSound = false;
        this.progressBar.setVisibility(View.VISIBLE);
        this.playIcon();
        this.playSoundIntent.setData(Uri.parse(action));
        this.startService(this.playSoundIntent);
    }

    // Trata os eventos de troca de áudio
    LocalBroadcastManager bManager;

    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Each key is handled separately, so one broadcast can carry a new list, an error and
            // a title together.
            final Bundle b = intent.getExtras();
            //Trata a lista de imagens
            if (b != null && b.containsKey(AUDIO_BOOK_IMAGE_URL)) {
                //Limpa e adiciona uma lista de imagens...
                ImageViewActivity.this.listImages.clear();
                // Refilled in place, which needs listImages to be non-null; the position then
                // restarts at the first image of the new list.
                ImageViewActivity.this.listImages.addAll(b.getStringArrayList(AUDIO_BOOK_IMAGE_URL));
                ImageViewActivity.this.indice = 0;
                // Both views stay hidden and the spinner shows until showImage or showGif displays
                // the new first image.
                ImageViewActivity.this.imgAudioBook.setVisibility(View.GONE);
                ImageViewActivity.this.gifAudioBook.setVisibility(View.GONE);
                ImageViewActivity.this.progressBar.setVisibility(View.VISIBLE);
                ImageViewActivity.this.loadData(0);
            }

            if (b != null && b.containsKey(AUDIO_NOT_DOWNLOADED)) {
                Toast.makeText(context, ImageViewActivity.this.getString(R.string.audio_not_downloaded), Toast.LENGTH_SHORT).show();
                ImageViewActivity.this.progressBar.setVisibility(View.GONE);
            }

            if (b != null && b.containsKey(AUDIO_REACHED_INIT_LIST)) {
                errorOtherSound(context, R.string.no_more_previous);
                ImageViewActivity.this.progressBar.setVisibility(View.GONE);
            }

            if (b != null && b.containsKey(AUDIO_REACHED_FINAL_LIST)) {
                errorOtherSound(context, R.string.no_more_next);
                ImageViewActivity.this.progressBar.setVisibility(View.GONE);
            }

            // A broadcast without AUDIO_NAME leaves the title empty, which hides the text.
            String txtTitle = "";
            if (b != null && b.containsKey(AUDIO_NAME)) {
                txtTitle = b.getString(AUDIO_NAME);
            }

            if (StringUtils.isNullOrEmpty(txtTitle)) {
                ImageViewActivity.this.txtAudioName.setVisibility(View.GONE);
            } else {
                ImageViewActivity.this.txtAudioName.setVisibility(View.VISIBLE);
            }

            ImageViewActivity.this.txtAudioName.setText(txtTitle);
        }
    };

    /**
     * Used for the start and the end of the playlist: it shows the message and puts the play
     * control back into the stopped state.
     */
    private void errorOtherSound(Context context, int resourceErro) {
        Toast.makeText(context, this.getString(resourceErro), Toast.LENGTH_SHORT).show();
        this.playIcon();
        this.isPlayingSound = false;
    }


    private void nextImage() {
        this.loadData(1);
    }

    private void previousImage() {
        this.loadData(-1);
    }


    /**
     * sum is the offset from indice: 0 reloads, 1 moves forward and -1 moves back. For a list of 3
     * at indice 2, sum 1 gives 3, which is out of range, so a toast appears and indice stays at 2.
     */
    private void loadData(final int sum) {
        // Without a list only the loading error was shown, and there is nothing to browse.
        if (this.listImages == null) {
            return;
        }
        final int i = this.indice + sum;
        if (i >= 0 && i < this.listImages.size()) {
            final String imgUrl = this.listImages.get(i);
            // An empty URL still moves the position but loads nothing, so whatever was on screen
            // stays.
            if (!StringUtils.isNullOrEmpty(imgUrl)) {
                // The extension check ignores case, so ".GIF" URLs also go to the GIF loader.
                if (!imgUrl.toLowerCase().endsWith(".gif")) {
                    this.loadImageData(imgUrl);
                } else {
                    this.loadGifData(imgUrl);
                }
            }
            this.indice = i;
        } else {
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.image_limit_reached), Toast.LENGTH_SHORT).show();
        }
    }

    // Para imagens
    private void loadImageData(final String imgUrl) {
        // A copy held by ImageController is shown at once; otherwise Universal Image Loader
        // fetches the image asynchronously.
        final Bitmap img = ImageController.getImage(imgUrl);
        if (img != null) {
            this.showImage(img);
        } else {
            final ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.loadImage(imgUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }
                // On failure or cancellation nothing changes, so the spinner stays visible if it
                // was shown.
                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }
                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    try {
                        // The image is shown before it is written, so a failed write is only
                        // logged and the image still appears.
                        ImageViewActivity.this.showImage(bitmap);
                        ImageController.writeOnDisk(imgUrl, bitmap);
                    } catch (Exception e) {
                        Log.e(InfluxAudioBookApplication.TAG, "Erro ao baixar imagem.", e);
                    }
                }
                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }
    }

    // para gifs
    private void loadGifData(final String imgUrl) {
        // An empty array counts as missing and leads to a download.
        final byte[] gif = this.controller.getGif(imgUrl);
        if (gif != null && gif.length > 0) {
            this.showGif(gif);
        } else {
            ImageController.downloadGifData(imgUrl, new ImageController.ListenerDownloadGif() {
                @Override
                public void onSuccess(String url, byte[] bytes) {
                    ImageViewActivity.this.showGif(bytes);
                }

                @Override
                public void onError(String url, IOException e) {
                    // On error only a toast appears; the spinner and the previous image stay as
                    // they were.
                    Toast.makeText(InfluxAudioBookApplication.getAppContext(), ImageViewActivity.this.getString(R.string.error_loading_image), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * showGif and showImage each make their own view visible and hide the other view and the
     * spinner, so only one of the two image views is left showing.
     */
    private void showGif(final byte[] array) {
        this.gifAudioBook.setVisibility(View.VISIBLE);
        this.gifAudioBook.setBytes(array);
        this.gifAudioBook.startAnimation();
        this.imgAudioBook.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.GONE);
    }

    private void showImage(final Bitmap img) {
        this.imgAudioBook.setVisibility(View.VISIBLE);
        this.imgAudioBook.setImageBitmap(img);
        this.gifAudioBook.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.GONE);
    }

    public void animation() {
        // Tapping the GIF pauses or resumes its animation.
        if (this.gifAudioBook.isAnimating()) {
            this.gifAudioBook.stopAnimation();
        } else {
            this.gifAudioBook.startAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        bManager.unregisterReceiver(this.bReceiver);
        super.onDestroy();
    }
}
