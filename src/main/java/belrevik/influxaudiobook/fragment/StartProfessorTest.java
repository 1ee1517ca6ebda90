/*
 * Plays one selected audio as a timed test. The fragment binds to PlaySoundService when its view
 * is built, and the connection callback runs initData on the main looper once the service is
 * available. initData prepares the file, restores the saved position and starts a five-second
 * countdown. When the countdown finishes it calls play(), which also enables the play button that
 * is otherwise disabled. While the audio plays, a 100 ms Handler loop copies the player position
 * into the Audio and the time labels, and every service call is guarded by mBound, which the
 * connection sets and onDestroyView clears.
 */
package belrevik.influxaudiobook.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import belrevik.influxaudiobook.R;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.model.Audio;
import belrevik.influxaudiobook.model.Book;
import belrevik.influxaudiobook.services.PlaySoundService;

public class StartProfessorTest extends BaseFragment {

    //region Properties
    private TextView txtBookName = null;
    private TextView txtBookDescription = null;
    private Book book = null;
    private Audio audio = null;
    private TextView txtAudioName = null;
    private TextView txtTime = null;
    private TextView txtRemainingTime = null;
    /**
     * Elapsed and total play time in milliseconds, as read from the sound player; finalTime stays
     * 0 until the service is bound and the sound is prepared.
     */
    private double timeElapsed = 0;
    private double finalTime = 0;
    private Handler durationHandler = new Handler();
    private SeekBar seekbarAudio = null;
    private ImageButton btnPlay = null;
    private PlaySoundService playSoundService = null;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onDestroyView; play, the
     * polling loop and the countdown finish all do nothing while it is false.
     */
    boolean mBound = false;
    private SeekBar volumeSeekbar = null;
    private AudioManager audioManager = null;
    private String storagePath = null;
    private ProgressBar seekBarTime = null;
    /**
     * Countdown length before playback starts on its own, 5000 ms, ticking every interval of 1000
     * ms.
     */
    private final long startTime = 5 * 1000;
    private final long interval = 1 * 1000;
    private CountDownTimer countDownTimer;
    private TextView txtTimeCounter = null;
    /**
     * Set when initData starts the countdown; on its first call play() uses it to cancel the timer
     * and enable the play button.
     */
    private boolean timerHasStarted = false;
    /**
     * Number shown on the first countdown tick; each tick displays it and then decrements it,
     * while initData sets seekBarTime to 5 before the first tick.
     */
    private int count = 4;
    //#endregion

    // region Constructor
    public StartProfessorTest() {
        super();
        this.layoutId = R.layout.start_professor_test;
        // The book, audio and storage path are read once, when the fragment is constructed, so
        // they reflect the selection made before it was created.
        book = InfluxAudioBookApplication.getUserManager().getSelectedBook();
        audio = InfluxAudioBookApplication.getUserManager().getSelectedAudio();
        storagePath = InfluxAudioBookApplication.getLocalStorage();
        // With the instance retained, these fields survive configuration changes while the view,
        // and with it the binding, is rebuilt.
        setRetainInstance(true);
    }
    //#endregion

    @Override
    protected void initComponent(View view) {
        this.setHasOptionsMenu(true);
        setToolbarTitle(R.drawable.img_logo);
        txtBookName = view.findViewById(R.id.txtBookname);
        txtBookDescription = view.findViewById(R.id.txtBookdescription);
        txtAudioName = view.findViewById(R.id.txtAudioName);
        btnPlay = view.findViewById(R.id.media_play);
        txtTime = view.findViewById(R.id.txtTime);
        txtRemainingTime = view.findViewById(R.id.txtTimeRemaining);
        seekbarAudio = view.findViewById(R.id.seekBar);
        volumeSeekbar = view.findViewById(R.id.volumeSeek);
        txtTimeCounter = view.findViewById(R.id.txtTimeCounter);
        seekBarTime = view.findViewById(R.id.seekBarTime);

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        Intent playIntent = new Intent(getActivity(), PlaySoundService.class);
        // BIND_AUTO_CREATE starts the service if needed; initData runs from the connection
        // callback, not from here.
        getActivity().bindService(playIntent, mConnection, Context.BIND_AUTO_CREATE);
        countDownTimer = new CountDown(startTime, interval);
        setSoftInptMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling restarts only when a binding already exists; on first entry the loop is started
        // later by play().
        if (mBound)
            durationHandler.postDelayed(updateSeekBarTime, 100);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the binding, the countdown and the polling that each view setup starts.
        countDownTimer.cancel();
        durationHandler.removeCallbacks(updateSeekBarTime);
        getActivity().unbindService(mConnection);
        mBound = false;
        super.onDestroyView();
    }

    //region Listeners
    @Override
    protected void initListeners() {
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        // Stays disabled until play() runs with the countdown flagged as started, which first
        // happens when the countdown finishes.
        btnPlay.setEnabled(false);

        volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar's progress is used directly as the STREAM_MUSIC volume index, which
                // works because initData sets its max to the stream's maximum; flag 0 asks for no
                // system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected void initData() {
        volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The audio file is expected under the local storage path as <referenceCode>.mp3.
        String file = storagePath + "/" + audio.getReferenceCode() + ".mp3";
        txtAudioName.setText(audio.getName());
        // Without a bound service only the labels are filled and finalTime stays 0, so the
        // remaining label reads -00:00; the connection callback calls this method again once
        // bound.
        if(mBound) {
            playSoundService.prepareSound(file, audio.getReferenceCode());
            finalTime = playSoundService.getSoundPlayer().getDuration();
            // Resumes from the position the polling loop last saved into the Audio; zero means
            // start from the beginning.
            if (this.audio.getCurrentPosition() > 0) {
                playSoundService.getSoundPlayer().seekTo((int) this.audio.getCurrentPosition());
            }
            playSoundService.setOnCompletionListener(new PlaySoundService.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Posting to the main looper keeps the position reset and backFragment on the
                    // main thread, whatever thread the completion is reported on.
                    new Handler(InfluxAudioBookApplication.getAppContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // A test played to its end starts over when it is opened again.
                            audio.setCurrentPosition(0);
                            backFragment();
                        }
                    });
                }
            });
            countDownTimer.start();
            timerHasStarted = true;
        }
        seekbarAudio.setMax((int) finalTime);
        seekbarAudio.setClickable(false);
        // Fills the countdown bar before the first tick lowers it to 4.
        seekBarTime.setProgress(5);
                    // Minutes come from the whole duration and seconds from what is left after
                    // whole minutes, e.g. 125000 ms gives 2 minutes and 125 - 120 = 5 seconds,
                    // shown as -02:05.
                    txtRemainingTime.setText(String.format("-%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                            TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))));
        txtBookName.setText(book.getName());
        if (book.getDescription() != null)
            txtBookDescription.setText(book.getDescription());
    }
    //#endregion

    //region Private methods
    private ServiceConnection mConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast relies on the service running in this process and returning its
            // LocalBinder.
            PlaySoundService.LocalBinder binder = (PlaySoundService.LocalBinder)service;
            playSoundService = binder.getService();
            mBound = true;
            // initData is posted rather than called, so it runs as a separate main-thread message
            // after the binding has been recorded.
            new Handler(InfluxAudioBookApplication.getAppContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    initData();
                }
            });
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
    public void play(){
        if (mBound) {
            // The first call, normally from the countdown's onFinish, cancels the timer and
            // enables the button, so later taps from the user reach this method.
            if (timerHasStarted) {
                countDownTimer.cancel();
                timerHasStarted = false;
                btnPlay.setEnabled(true);
            }
            // Toggles playback: a playing sound is paused; otherwise playback starts or resumes
            // under the title "book name - audio name" and the polling loop is started.
            if (playSoundService.isSoundPlaying()) {
                playSoundService.pauseSound();
                btnPlay.setImageResource(R.drawable.icon_big_play);
            } else {
                playSoundService.playSound(book.getName() + " - " + audio.getName());
                // Reads the position right away so the bar is correct before the first 100 ms
                // poll.
                timeElapsed = playSoundService.getSoundPlayer() == null ? 0 : playSoundService.getSoundPlayer().getCurrentPosition();
                seekbarAudio.setProgress((int) timeElapsed);
                durationHandler.postDelayed(updateSeekBarTime, 100);
                btnPlay.setImageResource(R.drawable.icon_big_pause);

            }
        }
    }

    private Runnable updateSeekBarTime = new Runnable() {
        public void run() {
            if (mBound) {
                if(playSoundService != null && playSoundService.getSoundPlayer() != null) {
                    timeElapsed = playSoundService.getSoundPlayer().getCurrentPosition();
                    // Storing the position in the Audio lets initData seek back to it when the
                    // test is opened again.
                    audio.setCurrentPosition(timeElapsed);
                }
                seekbarAudio.setProgress((int) timeElapsed);
                // Remaining time is finalTime minus the elapsed time, formatted like the duration
                // label, e.g. 125000 - 65000 = 60000 ms shows -01:00.
                double timeRemaining = finalTime - timeElapsed;
                txtTime.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed),
                        TimeUnit.MILLISECONDS.toSeconds((long) timeElapsed) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed))));
                txtRemainingTime.setText(String.format("-%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining),
                        TimeUnit.MILLISECONDS.toSeconds((long) timeRemaining) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining))));
                // The loop reschedules itself every 100 ms until it runs with mBound false or the
                // view is destroyed.
                durationHandler.postDelayed(this, 100);
            }
        }
    };

    private class CountDown extends CountDownTimer{
        public CountDown(long startTime, long interval) {
            super(startTime, interval);
        }
        @Override
        public void onFinish() {
            // Skips the automatic start when the binding was dropped before the countdown ended.
            if (mBound) {
                new Handler(InfluxAudioBookApplication.getAppContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        txtTimeCounter.setBackgroundResource(R.drawable.circle_shape);
                        seekBarTime.setVisibility(View.GONE);
                        // Final label shown in place of the number once the countdown ends, just
                        // before playback begins.
                        txtTimeCounter.setText("Já");
                        play();
                    }
                });
            }
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Shows the current count and moves the countdown bar to it before decrementing, so
            // the label and the bar step down together.
            txtTimeCounter.setText(String.valueOf(count));
            seekBarTime.setProgress(count);
            count--;
        }
    }
    //#endregion
}
