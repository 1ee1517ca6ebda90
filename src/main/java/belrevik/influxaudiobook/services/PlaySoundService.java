/*
 * Plays one decrypted audiobook track at a time as a bound and started service, moving through a
 * list of Audio items and keeping the app's screens informed. Clients bind through LocalBinder,
 * call prepareSound to decrypt a file into a temporary mp3 and build a MediaPlayer, then call
 * playSound to start it and go foreground. Started intents carry a PLAY, PAUSE, PREVIOUS or NEXT
 * data string that onStartCommand routes to the same private helpers. Track changes, list edges
 * and missing files are sent as local broadcasts on NOTIFY_IMAGES_CHANGED, and every path shares
 * the single mPlayer field.
 */
package belrevik.influxaudiobook.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.List;

import belrevik.influxaudiobook.R;
import belrevik.influxaudiobook.activity.ImageViewActivity;
import belrevik.influxaudiobook.activity.InfluxAudioBookActivity;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.model.Audio;
import belrevik.influxaudiobook.model.Book;
import belrevik.influxaudiobook.utils.AudioCache;
import belrevik.influxaudiobook.utils.DecryptAudioFile;
import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;
import belrevik.influxaudiobook.utils.StringUtils;

public class PlaySoundService extends Service implements MediaPlayer.OnErrorListener {

    private static final String TAG = "PlaySoundService";

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    /**
     * Fixed id for the foreground notification, so each playSound call replaces the same
     * notification instead of adding another.
     */
    private static final int ONGOING_NOTIFICATION_ID = 1231;

    /**
     * The only player instance; it is null before prepareMusic succeeds and after stop, error or
     * destroy, so every use checks for null first.
     */
    private MediaPlayer mPlayer = null;
    /**
     * Playback position in milliseconds saved by pauseMusic and used by resumeMusic to seek back;
     * reset to 0 when a new track is chosen.
     */
    private int length = 0;
    public static final String CHANNEL_ID = "InfluxAudioPlayer";
    public static final String KILL_SERVICE = "KILL_SERVICE";
    public static String SOUND_SERVICE_AUDIO_NAME = "SOUND_SERVICE_AUDIO_NAME";
    private String pathSound = null;
    /**
     * Index into listAudio of the current track, changed only by setListAudio's reference-code
     * match or a successful previous/next move.
     */
    private int audioPosition;
    private List<Audio> listAudio;
    private Book book;
    /**
     * Reference code of the track passed to prepareSound; setListAudio uses it to find
     * audioPosition, so prepareSound must be called before setListAudio for the index to be right.
     */
    private String referenceCode;

    private final String storagePath;

    /**
     * storagePath is read once here, so the application's local storage must be set before the
     * service is created.
     */
    public PlaySoundService() {
        this.storagePath = InfluxAudioBookApplication.getLocalStorage();
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public PlaySoundService getService() {
            // Return this instance so clients can call public methods
            return PlaySoundService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again after
     * all clients had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
    }

    private MediaPlayer getPlayer() {
        return mPlayer;
    }

    private void setPlayer(MediaPlayer mPlayer) {
        this.mPlayer = mPlayer;
    }

    /**
     * Acts only while playing: it saves the position into length before dropping foreground state
     * and removing the notification, so the track can later resume from the same spot.
     */
    private void pauseMusic() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            length = mPlayer.getCurrentPosition();
            stopForeground(true);
        }
    }


    /**
     * Routes the intent's data string to a player action; null intents, empty data and unknown
     * strings do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && !StringUtils.isNullOrEmpty(intent.getDataString())) {

            switch (intent.getDataString()) {
                case InfluxAudioBookConstants.PLAY:
                    playMusic();
                    break;
                case InfluxAudioBookConstants.PAUSE:
                    pauseMusic();
                    break;
                case InfluxAudioBookConstants.PREVIOUS:
                    playPrevious();
                    break;
                case InfluxAudioBookConstants.NEXT:
                    playNext();
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Both directions share playPreviousNext and differ only in the target index and the flag
     * broadcast when the list edge is passed; for example, at position 0 Previous asks for -1 and
     * reports AUDIO_REACHED_INIT_LIST.
     */
    private void playPrevious() {
        this.playPreviousNext(audioPosition-1, ImageViewActivity.AUDIO_REACHED_INIT_LIST);
    }
    private void playNext() {
        this.playPreviousNext(audioPosition+1, ImageViewActivity.AUDIO_REACHED_FINAL_LIST);
    }

    /**
     * Does nothing until setListAudio has supplied a list. A valid index maps to
     * storagePath/<referenceCode>.mp3, and any playing track is paused before the file is checked.
     */
    private void playPreviousNext(int newPosition, String keyInitFinalReached) {
        if(listAudio != null) {
            if(newPosition >= 0 && newPosition < listAudio.size()) {
                Audio audio = listAudio.get(newPosition);
                String audioPath = this.storagePath+"/"+audio.getReferenceCode()+".mp3";
                if(isSoundPlaying())
                    pauseMusic();
                // A missing file leaves audioPosition unchanged and only tells listeners the track
                // is not downloaded; the earlier track stays paused.
                if(!new File(audioPath).exists())  {
                    Intent intent = new Intent(InfluxAudioBookConstants.NOTIFY_IMAGES_CHANGED);
                    intent.putExtra(ImageViewActivity.AUDIO_NOT_DOWNLOADED, true);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }else {
                    // length is zeroed so a later resume starts the new track from its beginning;
                    // the track is prepared here but not started.
                    audioPosition = newPosition;
                    length=0;
                    prepareMusic(audioPath);
                    Intent intent = new Intent(InfluxAudioBookConstants.NOTIFY_IMAGES_CHANGED);
                    // Listeners receive the new track's images and a "name - lesson" title so the
                    // screen follows the track.
                    intent.putStringArrayListExtra(ImageViewActivity.AUDIO_BOOK_IMAGE_URL, audio.getImages());
                    intent.putExtra(ImageViewActivity.AUDIO_NAME, audio.getName() + " - "+audio.getLessonName());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            }else {
                // Out of range: listeners get the edge flag set to true, and any playing audio is
                // paused.
                Intent intent = new Intent(InfluxAudioBookConstants.NOTIFY_IMAGES_CHANGED);
                intent.putExtra(keyInitFinalReached, true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                if(isSoundPlaying())
                    pauseMusic();
            }
        }
    }

    /**
     * Seeks to the position saved by pauseMusic before starting, whereas playMusic starts from
     * wherever the player currently stands.
     */
    public void resumeMusic() {
        if (mPlayer != null && !mPlayer.isPlaying()) {
            mPlayer.seekTo(length);
            mPlayer.start();
        }
    }
    private void playMusic() {
        if (mPlayer != null)
            mPlayer.start();
    }

    private boolean isPlaying() {
        if(mPlayer != null)
            return mPlayer.isPlaying();
        else
            return false;
    }


    /**
     * Unlike pauseMusic, this releases the player, so a new prepareMusic call is needed before
     * anything can play again.
     */
    private void stopMusic() {
        if (mPlayer != null) {
            //Remove a notificação do serviço em primeiro plano
            this.stopForeground(true);

            //Para a música e deixa ela pronta para outra ser tocada
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Releases the failed player. The null assignment sits in finally so the field is cleared even
     * if stop throws on a player in the error state. Returning false reports the error as not
     * handled.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mPlayer != null) {
            try {
                mPlayer.stop();
                mPlayer.reset();
                mPlayer.release();
            } finally {
                mPlayer = null;
            }
        }
        return false;
    }


    /**
     * Replaces the current player with one built from a decrypted copy of path. The bytes are
     * written to temp.mp3 in the same folder as path, and MediaPlayer.create opens and prepares
     * that file; if decryption yields null, creation fails or anything throws, mPlayer is left
     * null.
     */
    public void prepareMusic(String path) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Player volume is the music stream's level as a fraction of its maximum; for example,
        // stream volume 6 of 15 gives 0.4 on both channels.
        float volFloat = volume / (float) max;
        // Any previous player is released first, so only one instance holds playback resources.
        if(this.mPlayer != null) {
            mPlayer.release();
            this.mPlayer = null;
        }
        pathSound = path;

        try {

            //Descriptografa o áudio para um arquivo temporário que é tocado
            byte[] bytes = DecryptAudioFile.decryptAudioFile(path);
            if(bytes != null) {
                String folder = path.substring(0,path.lastIndexOf("/"));
                AudioCache.createTempFile(bytes, "temp.mp3", folder);
                this.mPlayer = MediaPlayer.create(this, Uri.parse(folder+"/temp.mp3"));

                if (this.mPlayer != null) {
                    this.mPlayer.setOnErrorListener(this);
                    this.mPlayer.setLooping(false);
                    this.mPlayer.setVolume(volFloat, volFloat);
                    // On completion the notification is removed, and the event is passed to the
                    // client listener, if one is set, together with the current mPlayer field.
                    this.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            stopForeground(true);
                            if (onCompletionListener != null) {
                                onCompletionListener.onCompletion(mPlayer);
                            }
                        }
                    });

                }
            }
        } catch (Exception e) {
            this.mPlayer = null;
            Log.d(TAG, "Erro preparando audio: " + e.getMessage());
        } finally {
            System.gc();
        }
    }

    public void setBook(Book book) {
        this.book = book;
    }

    /**
     * Stores the list and, when a reference code is known, sets audioPosition to the index of the
     * matching Audio. With duplicates the last match wins, and with no match the old index is
     * kept.
     */
    public void setListAudio(List<Audio> audios) {
        this.listAudio = audios;
        if(!StringUtils.isNullOrEmpty(this.referenceCode)) {
            int sizeArray = listAudio.size();
            for (int i = 0; i < sizeArray; i++) {
                if (this.referenceCode.equals(listAudio.get(i).getReferenceCode())) {
                    this.audioPosition = i;
                }
            }
        }
    }


    public interface OnCompletionListener {
        public void onCompletion(MediaPlayer mp);
    }


    private OnCompletionListener onCompletionListener;

    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    public void prepareSound(String pathSound, String referenceCode) {
        this.referenceCode = referenceCode;
        this.prepareMusic(pathSound);
    }

    /**
     * Starts the prepared player, then moves the service to the foreground with a notification.
     * Tapping it reopens InfluxAudioBookActivity with KILL_SERVICE set. The channel is created
     * only once, on Android O and later.
     */
    public void playSound(String title) {
        this.playMusic();

        final Intent notificationIntent = new Intent(this, InfluxAudioBookActivity.class);

        notificationIntent.putExtra(KILL_SERVICE, true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        //Cria o Canal para Service em primeiro plano em versões Android >= Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "inFluxAudioPlayer", NotificationManager.IMPORTANCE_LOW);
                channel.setLightColor(Color.BLUE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                notificationManager.createNotificationChannel(channel);
            }
        }

        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        final Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Influx AudioBook")
                .setContentText(title)
                .setSmallIcon(R.drawable.icon_music)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // From Android Q the media-playback foreground type is passed explicitly; older versions
        // use the two-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ONGOING_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }else {
            startForeground(ONGOING_NOTIFICATION_ID, notification);
        }

    }

    public void stopSound() {
        this.stopMusic();
    }

    public void pauseSound() {
        this.pauseMusic();
    }

    public boolean isSoundPlaying() {
        return this.isPlaying();
    }

    public MediaPlayer getSoundPlayer() {
        return this.getPlayer();
    }

}
