/*
 * Shows an audiobook player screen that drives a bound PlaySoundService to play, pause, seek and
 * step through the selected book's downloaded audio list. onActivityCreated registers a local
 * broadcast receiver, finds the views and starts binding the service, then setScreenData loads the
 * selected audio and book from the user manager and wires the listeners. Binding is asynchronous,
 * so the first initData runs with mBound false and leaves the controls disabled; the connection
 * callback runs initData again on the main looper once the service exists. While bound, a runnable
 * reposts itself every 100 ms to mirror the player's position in the seek bar and time labels, and
 * one broadcast channel carries play, pause and list-update messages between this screen and
 * others.
 */
package belrevik.influxaudiobook.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import belrevik.influxaudiobook.R;
import belrevik.influxaudiobook.activity.ImageViewActivity;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.model.Audio;
import belrevik.influxaudiobook.model.Book;
import belrevik.influxaudiobook.model.enums.EnumUserRole;
import belrevik.influxaudiobook.services.PlaySoundService;
import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;
import belrevik.influxaudiobook.utils.Utilities;

public class SoundPlayer extends Fragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Book of the selected audio, read from the user manager in initData; play() builds the
     * notification title from its name, so it must be set before playback starts.
     */
    private Book book = null;

    private ImageButton closePlayer;
    private ImageView imgOpenImage;
    private Switch mediaSwitch;

    /**
     * Audio currently loaded in the player. playPreviousAudio and playNextAudio replace it, and
     * several click handlers dereference it, so they expect an audio to be selected.
     */
    private Audio audio = null;

    private TextView txtAudioName = null;
    /** Elapsed time*/
    private TextView txtTime = null;
    /** Remaining time*/
    private TextView txtRemainingTime = null;

    /**
     * Last polled playback position in milliseconds. updateSeekBarTime sets it, and the 7-second
     * skip methods also move it even when they do not seek.
     */
    private double timeElapsed = 0.0;
    /**
     * Duration in milliseconds read once in initAudio after prepareSound. Remaining time and the
     * skip bound are computed from it, so it stays at its old value when initAudio runs unbound.
     */
    private double finalTime = 0.0;

    /**
     * Drives the periodic seek bar refresh; onDestroyView removes its pending callbacks so no tick
     * touches a destroyed view.
     */
    private Handler mHandler = new Handler();

    private SeekBar seekbar = null;
    private ImageButton btnPlay = null;
    private ImageButton btnBackward7Seconds = null;
    private ImageButton btnForward7Seconds = null;
    private ImageButton btnForward = null;
    private ImageButton btnbackward = null;

    private PlaySoundService playSoundService = null;
    /**
     * Set true in onServiceConnected and false in onServiceDisconnected or onDestroyView. Every
     * playback action checks it first.
     */
    boolean mBound = false;

    private SeekBar volumeSeekbar = null;
    private AudioManager audioManager = null;

    /**
     * Folder holding downloaded audio files; initAudio appends "/" plus the audio's reference code
     * and ".mp3".
     */
    private String storagePath = null;

    private Context mContext = null;

    private View view = null;

    /**
     * Skip distances in milliseconds for the 7-second forward and backward buttons.
     */
    private int forwardTime = 7000;
    private int backwardTime = 7000;

    /**
     * Root of the inflated layout, cast in referComponents, so the layout's root must be a
     * LinearLayout. closeMediaPlayer hides it completely.
     */
    private LinearLayout layMain = null;
    private LinearLayout layControls = null;
    private LinearLayout layResume = null;

    private ImageButton btnPlayResume = null;
    private TextView txtAudioNameResume = null;
    private TextView txtTimeTotalResume = null;

    /**
     * Local view of whether this screen started playback; it is reset on pause, completion, stop
     * and service connection, and passed to the image activity.
     */
    private boolean isPlayingSound = false;

    private Utilities utils = null;

    /**
     * Set by the autoplay switch; when true, the completion listener moves on to the next
     * downloaded audio.
     */
    private Boolean autoPlayAudio = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Context and storage path are captured here, before any view is used, because initAudio
        // builds file paths from storagePath.
        mContext = getActivity();
        storagePath = InfluxAudioBookApplication.getLocalStorage();

        // Inflated with a null parent, so layout parameters from a container are not applied to
        // the root.
        view = inflater.inflate(R.layout.view_player, null, false);
        // Making the root clickable and focusable keeps touches on the player from reaching views
        // underneath it.
        view.setClickable(true);
        view.setFocusable(true);

        utils = new Utilities();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The receiver is registered before setScreenData so broadcasts sent during setup are
        // already handled; it is unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver( messageReceiver, new IntentFilter(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK) );

        // referComponents must run before setScreenData, which uses every view field and the audio
        // manager it assigns.
        referComponents();

        setScreenData();
    }

    @Override
    public void onDestroyView() {
        // Undoes onActivityCreated and referComponents: the receiver is unregistered, the service
        // unbound, mBound cleared and pending seek bar ticks removed, so no callback updates views
        // after they are gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        getActivity().unbindService(mConnection);
        mBound = false;
        mHandler.removeCallbacks(updateSeekBarTime);

        super.onDestroyView();
    }


    private void initData() {
        // Selected audio and book come from the shared user manager, so other screens change what
        // this player loads by setting them and broadcasting.
        audio = InfluxAudioBookApplication.getUserManager().getSelectedAudio();
        book = InfluxAudioBookApplication.getUserManager().getSelectedBook();

        /** Volume*/
        volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // With no selected audio, nothing is prepared, but the buttons below are still enabled or
        // disabled by bind state.
        if(audio != null) {
            initAudio();
        }

        // Runs after initAudio so that, before the service connects, every control is disabled;
        // once bound, it re-enables all of them, including both step buttons.
        enableButtons(mBound);

    }

    private void initAudio() {
        // Example: storage path "/data/x" and reference code "A12" give "/data/x/A12.mp3".
        String url = storagePath +"/"+ audio.getReferenceCode() + ".mp3";

        txtAudioName.setText(audio.getName());

        txtAudioNameResume.setText(audio.getName());

        // The service part runs only when bound; before that, only the names and seek bar are
        // reset, and the connection callback calls initData again to finish.
        if(mBound) {
            // A sound still playing from the previous audio is stopped before the new file is
            // prepared.
            if(playSoundService != null && playSoundService.getSoundPlayer() != null && isPlayingSound){
                playSoundService.getSoundPlayer().stop();
                isPlayingSound = false;
            }

            playSoundService.prepareSound(url,audio.getReferenceCode());

            if(playSoundService != null && playSoundService.getSoundPlayer() != null) {
                finalTime = playSoundService.getSoundPlayer().getDuration();
            }

            // The service receives the book and the book's audio list along with the prepared
            // sound.
            playSoundService.setBook(book);
            playSoundService.setListAudio(InfluxAudioBookApplication.getUserManager().getBooksAudioList());

            // MediaPlayer may report completion off the main thread, so the UI work is posted to a
            // handler on the main looper.
            playSoundService.setOnCompletionListener(new PlaySoundService.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Handler mHandler = new Handler(InfluxAudioBookApplication.getAppContext().getMainLooper());
                    mHandler.post(new Runnable() {
                        public void run() {
                            btnPlay.setImageResource(R.drawable.icon_big_play);
                            btnPlayResume.setImageResource(R.drawable.icon_play_audio);
                            isPlayingSound = false;
                            audio.setIsPlaying(false);

                            Intent intent = new Intent(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK);
                            intent.putExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_UPDATE_AUDIO_LIST, true);

                            // The broadcast goes out only for the student role; it carries the
                            // autoplay flag, and with autoplay on the next downloaded audio starts
                            // right away.
                            if(InfluxAudioBookApplication.getUserManager().getUser().getRole().getReferenceCode() == EnumUserRole.STUDENT){
                                intent.putExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_END, autoPlayAudio);
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                                if(autoPlayAudio)
                                    playNextAudio();
                            }
                        }
                    });
                }
            });
        }

        // Seek bar progress is a percentage from 0 to 100, converted to and from milliseconds by
        // the utilities.
        seekbar.setProgress(0);
        seekbar.setMax(100);
        seekbar.setClickable(true);

        // Example: finalTime 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, shown as
        // "-02:05".
        txtRemainingTime.setText(String.format("-%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))));

        // Enables or disables the previous and next buttons from the audio's place in the list.
        verifyEnabledButtons();
    }

    /**
     * Public entry for other components: stops the service's sound only if something is playing
     * and an audio is selected.
     */
    public void stopAudio(){
        if(playSoundService != null && audio != null) {
            if (playSoundService.isSoundPlaying()) {
                playSoundService.stopSound();
            }
        }
    }

    /** Refer components */
    private void referComponents() {
        layMain = (LinearLayout) view;

        txtAudioName = view.findViewById(R.id.txtAudioName);

        btnPlay = view.findViewById(R.id.media_play);

        txtTime = view.findViewById(R.id.txtTime);
        txtRemainingTime = view.findViewById(R.id.txtTimeRemaining);

        seekbar = view.findViewById(R.id.seekBar);
        volumeSeekbar = view.findViewById(R.id.volumeSeek);

        btnBackward7Seconds = view.findViewById(R.id.media_backward7Seconds);
        btnForward7Seconds = view.findViewById(R.id.media_forward7Seconds);
        btnForward = view.findViewById(R.id.media_forward);
        btnbackward = view.findViewById(R.id.media_backward);

        layControls = view.findViewById(R.id.layControls);
        layResume = view.findViewById(R.id.layResume);
        btnPlayResume = view.findViewById(R.id.media_play_resume);
        txtAudioNameResume = view.findViewById(R.id.txtAudioNameResume);
        txtTimeTotalResume = view.findViewById(R.id.txtTotalTime);

        imgOpenImage = view.findViewById(R.id.imgOpenImage);

        closePlayer = view.findViewById(R.id.media_play_close_player);

        mediaSwitch = view.findViewById(R.id.media_switch);

        // Used by the volume bar to read and set the music stream level.
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // bindService
        Intent intent = new Intent(getActivity(), PlaySoundService.class);
        // BIND_AUTO_CREATE creates the service if needed; binding completes later in mConnection,
        // not before this call returns.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Runs on setup and again from the receiver when screen data is refreshed or a different sound
     * is played; each run reloads data and replaces the existing listeners.
     */
    private void setScreenData(){
        initData();

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK);
                intent.putExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_PLAYING, true);

                // The shared audio's playing flag is flipped before play() toggles the service, so
                // listeners of the broadcast see the new state.
                audio.setIsPlaying(!audio.isPlaying());

                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                play();
            }
        });

        volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Flag 0 changes the volume without showing the system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        btnBackward7Seconds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh7SecondsBackward();
            }
        });

        btnbackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPreviousAudio();
            }
        });

        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNextAudio();
            }
        });

        btnForward7Seconds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh7SecondsForward();
            }
        });

        // The switch only sets the autoplay flag, recolours itself and shows a short toast;
        // playback is not touched here.
        mediaSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mediaSwitch.isChecked()) {
                    autoPlayAudio = true;
                    mediaSwitch.setThumbTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_ligth)));
                    mediaSwitch.setTrackTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_dark)));
                    Toast.makeText(getActivity(), "autoplay on", Toast.LENGTH_SHORT).show();
                }
                else{
                    autoPlayAudio = false;
                    mediaSwitch.setThumbTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray)));
                    mediaSwitch.setTrackTintList(ColorStateList.valueOf(getResources().getColor(R.color.black)));
                    Toast.makeText(getActivity(), "autoplay off", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The fragment itself handles the playback seek bar so touch start and stop can pause and
        // resume the periodic refresh.
        seekbar.setOnSeekBarChangeListener(this);

        // Tapping the controls, the compact bar, the compact name or the root all toggle between
        // the full and compact player.
        layControls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResumePlayer();
            }
        });

        layResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResumePlayer();
            }
        });

        txtAudioNameResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResumePlayer();
            }
        });

        imgOpenImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivityForImage();
            }
        });


        // The image button is shown only for the teacher role and only when the audio has at least
        // one image.
        if(InfluxAudioBookApplication.getUserManager().getSelectedRole() == EnumUserRole.TEACHER && audio != null && audio.getImages() != null && !audio.getImages().isEmpty()){
            imgOpenImage.setVisibility(View.VISIBLE);
        }
        else{
            imgOpenImage.setVisibility(View.GONE);
        }

        if(layMain != null){
            layMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showResumePlayer();
                }
            });
        }


        // Same toggle as the main play button, from the compact bar.
        btnPlayResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK);
                intent.putExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_PLAYING, true);

                audio.setIsPlaying(!audio.isPlaying());

                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                play();
            }
        });

        closePlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMediaPlayer();
            }
        });

    }

    /**
     * Opens the image viewer with the audio's image URLs, its name and whether this screen is
     * playing, so the viewer can reflect playback state.
     */
    private void openActivityForImage() {
        Intent intent = new Intent(getActivity(), ImageViewActivity.class);
        intent.putStringArrayListExtra(ImageViewActivity.AUDIO_BOOK_IMAGE_URL, audio.getImages());
        intent.putExtra(ImageViewActivity.AUDIO_PLAYING, isPlayingSound);
        intent.putExtra(ImageViewActivity.AUDIO_NAME, audio.getName());

        startActivity(intent);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the periodic refresh while the user drags, so the runnable does not move the thumb
        // under the finger.
        mHandler.removeCallbacks(updateSeekBarTime);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(updateSeekBarTime);

        if(mBound) {

            int totalDuration = 0;

            if(playSoundService != null && playSoundService.getSoundPlayer() != null) {
                // Duration stays 0 if the service has no player, and the utility then converts the
                // progress into a position for that zero length.
                totalDuration = playSoundService.getSoundPlayer().getDuration();
            }
            int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);

            // The seek is applied only while playing; a drag made while paused changes the bar but
            // not the player position.
            if(playSoundService != null && playSoundService.getSoundPlayer() != null && playSoundService.getSoundPlayer().isPlaying())
                playSoundService.getSoundPlayer().seekTo(currentPosition);
        }
        else{
            enableButtons(false);
        }

        // Restarts the refresh in every case, so the bar snaps back to the real position on the
        // next tick if no seek happened.
        updateProgressBar();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    /** Update seekbar*/
    private Runnable updateSeekBarTime = new Runnable() {
        // Each tick reads position and duration from the service's player, converts them to a
        // percentage for the bar and formats the labels, then reposts itself 100 ms later. When
        // unbound it does not repost, which ends the loop and disables the controls.
        @Override
        public void run() {
            if(mBound) {
                long totalDuration = 0;
                long currentDuration = 0;

                if(playSoundService != null && playSoundService.getSoundPlayer() != null) {
                    timeElapsed = playSoundService.getSoundPlayer().getCurrentPosition();
                    totalDuration = playSoundService.getSoundPlayer().getDuration();
                    currentDuration = playSoundService.getSoundPlayer().getCurrentPosition();
                }

                int progress = utils.getProgressPercentage(currentDuration, totalDuration);

                seekbar.setProgress(progress);

                // Example: finalTime 125000 and timeElapsed 65000 leave 60000 ms, shown as
                // "-01:00".
                double timeRemaing = finalTime - timeElapsed;

                txtTime.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed),
                        TimeUnit.MILLISECONDS.toSeconds((long) timeElapsed) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed))));

                txtRemainingTime.setText(String.format("-%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes((long) timeRemaing),
                        TimeUnit.MILLISECONDS.toSeconds((long) timeRemaing) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeRemaing))));

                // The compact bar shows the total length, e.g. 125000 ms as "02:05".
                txtTimeTotalResume.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes((int) finalTime),
                        TimeUnit.MILLISECONDS.toSeconds((int) finalTime) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((int) finalTime))));

                mHandler.postDelayed(this, 100);
            }
            else{
                enableButtons(false);
            }
        }
    };

    /**
     * Handles three independent keys in one broadcast, so a single intent can refresh the screen,
     * start playback and pause in that order.
     */
    private BroadcastReceiver messageReceiver =  new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();

            if (bundle !=  null)
            {
                /** Get params*/
                boolean sameSound = bundle.getBoolean("sameSound", false);

                /** Refresh screen data */
                if (bundle.containsKey(InfluxAudioBookConstants.NOTIFY_SET_SCREEN_DATA))
                {
                    // Icons are reset to play before the reload because setScreenData does not
                    // change them.
                    btnPlay.setImageResource(R.drawable.icon_big_play);
                    btnPlayResume.setImageResource(R.drawable.icon_play_audio);

                    setScreenData();
                }

                /** On player play */
                if (bundle.containsKey(InfluxAudioBookConstants.NOTIFY_AUDIO_PLAY))
                {
                    if(!sameSound)
                        setScreenData();

                    // play() toggles, so a play message while the service is already playing
                    // pauses it.
                    play();
                }

                /** On player pause */
                if(bundle.containsKey(InfluxAudioBookConstants.NOTIFY_AUDIO_PAUSE))
                {
                    if(mBound) {
                        MediaPlayer mediaPlayer = playSoundService.getSoundPlayer();

                        // Pause is applied only if the bound player exists and is playing;
                        // otherwise the message is ignored.
                        if(mediaPlayer != null && mediaPlayer.isPlaying()) {
                            playSoundService.pauseSound();
                            btnPlay.setImageResource(R.drawable.icon_big_play);
                            btnPlayResume.setImageResource(R.drawable.icon_play_audio);
                            isPlayingSound = false;
                        }
                    }
                }
            }
        }
    };

    /** Check service connection*/
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to PlaySoundService, cast the IBinder and get the service instance
            PlaySoundService.LocalBinder binder = (PlaySoundService.LocalBinder) service;

            // The service is reached through its local binder, so binding works only within this
            // process.
            playSoundService = binder.getService();
            mBound = true;

            // A fresh connection starts with this screen's playing flag cleared.
            isPlayingSound = false;

            // initData is posted to the main looper because it touches views.
            Handler mHandler = new Handler(InfluxAudioBookApplication.getAppContext().getMainLooper());
            mHandler.post(new Runnable() {
                public void run() {
                    initData();
                }
            });

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Cleared at once so any action checks fail before the posted disable runs.
            mBound = false;

            Handler mHandler = new Handler(InfluxAudioBookApplication.getAppContext().getMainLooper());
            mHandler.post(new Runnable() {
                public void run() {
                    enableButtons(false);
                }
            });
        }
    };

    /**
     * Toggles between the full controls and the compact bar. The whole view slides, and visibility
     * is swapped only when the animation ends, so the layout changes after the motion.
     */
    private void showResumePlayer() {
        if(layControls.getVisibility() == View.GONE){
            Animation animSlideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
            animSlideUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layControls.setVisibility(View.VISIBLE);
                    layResume.setVisibility(View.GONE);
                }
            });
            view.startAnimation(animSlideUp);


        }
        else{
            Animation animSlideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
            animSlideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layControls.setVisibility(View.GONE);
                    layResume.setVisibility(View.VISIBLE);
                }
            });
            view.startAnimation(animSlideDown);
        }
    }

    /**
     * Walks back from the current audio to the nearest earlier downloaded one and makes it the
     * selected, playing audio. Example: list A, B, C, D with D current and C not downloaded starts
     * B. If none is found or the current audio is not in the list, nothing changes.
     */
    private void playPreviousAudio() {
        List<Audio> listAudio = InfluxAudioBookApplication.getUserManager().getBooksAudioList();

        if(listAudio != null && listAudio.size() > 0){
            // indexOf compares by equals, so the current audio must be an element of the book's
            // list.
            int position = listAudio.indexOf(audio);

            if(position >= 0 && position < listAudio.size()){

                for(int i = position - 1; i >= 0; i--){
                    Audio _audio = listAudio.get(i);

                    if(!InfluxAudioBookApplication.getAudioCache().isAudioDownloaded(_audio)){
                        continue;
                    }
                    else{
                        audio.setIsPlaying(false);
                        audio = _audio;
                        audio.setIsPlaying(true);

                        // Selection is stored in the user manager before initAudio, so other
                        // screens read the new audio when they handle the list-update broadcast.
                        InfluxAudioBookApplication.getUserManager().setSelectedAudio(audio);

                        initAudio();
                        play();

                        Intent intent = new Intent(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK);
                        intent.putExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_UPDATE_AUDIO_LIST, true);

                        /** Send broadcast receiver*/
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                        verifyEnabledButtons();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same walk as playPreviousAudio but forward. Skipped entries are audios not in the cache, so
     * a gap of undownloaded items is passed over in one step.
     */
    private void playNextAudio() {
        List<Audio> listAudio = InfluxAudioBookApplication.getUserManager().getBooksAudioList();

        if(listAudio != null && listAudio.size() > 0){
            int position = listAudio.indexOf(audio);
            if(position >= 0 && position < listAudio.size()){

                boolean isNextAudioPlaying = false;
                for(int i = position + 1; i < listAudio.size(); i++){
                    Audio _audio = listAudio.get(i);

                    if(!InfluxAudioBookApplication.getAudioCache().isAudioDownloaded(_audio)){
                        continue;
                    }
                    else{
                        audio.setIsPlaying(false);
                        audio = _audio;
                        audio.setIsPlaying(true);

                        InfluxAudioBookApplication.getUserManager().setSelectedAudio(audio);

                        initAudio();
                        play();

                        Intent intent = new Intent(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK);
                        intent.putExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_UPDATE_AUDIO_LIST, true);

                        /** Send broadcast receiver*/
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                        verifyEnabledButtons();

                        isNextAudioPlaying = true;

                        break;
                    }
                }

                // When no later downloaded audio exists, students get an end message with autoplay
                // false, so the end of the book is reported even with autoplay on.
                if(!isNextAudioPlaying){
                    if(InfluxAudioBookApplication.getUserManager().getUser().getRole().getReferenceCode() == EnumUserRole.STUDENT){
                        Intent intent = new Intent(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK);
                        intent.putExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_END, false);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                }
            }
        }
    }

    /** Enable buttons*/
    private void enableButtons(boolean value) {
        btnbackward.setEnabled(value);
        btnForward.setEnabled(value);
        btnPlay.setEnabled(value);
        btnPlayResume.setEnabled(value);
        btnBackward7Seconds.setEnabled(value);
        btnForward7Seconds.setEnabled(value);
        seekbar.setEnabled(value);
        volumeSeekbar.setEnabled(value);
    }

    /**
     * Enables the step buttons, then disables previous at the first index and next at the last.
     * Example: in a one-item list, position 0 disables both; an empty list or a missing audio also
     * disables both. Downloaded state is not checked here.
     */
    private void verifyEnabledButtons() {
        btnbackward.setEnabled(true);
        btnForward.setEnabled(true);

        List<Audio> listAudio = InfluxAudioBookApplication.getUserManager().getBooksAudioList();

        if(listAudio != null && listAudio.size() > 0){
            int position = listAudio.indexOf(audio);

            if(position >= 0 && position < listAudio.size()){
                if(position <= 0){
                    btnbackward.setEnabled(false);
                }

                if(position >= listAudio.size() - 1){
                    btnForward.setEnabled(false);
                }
            }
            else{
                btnbackward.setEnabled(false);
                btnForward.setEnabled(false);
            }
        }
        else{
            btnbackward.setEnabled(false);
            btnForward.setEnabled(false);
        }

    }

    /**
     * Stops the sound, marks the audio not playing, broadcasts the playing-state change and hides
     * the whole player. Only the big play icon is reset, and the layout is hidden even when no
     * service or audio is set.
     */
    public void closeMediaPlayer() {
        if(playSoundService != null && audio != null) {
            playSoundService.stopSound();
            btnPlay.setImageResource(R.drawable.icon_big_play);
            isPlayingSound = false;

            Intent intent = new Intent(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK);
            intent.putExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_PLAYING, true);

            audio.setIsPlaying(isPlayingSound);

            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }

        layControls.setVisibility(View.GONE);
        layResume.setVisibility(View.VISIBLE);
        layMain.setVisibility(View.GONE);
    }

    /** Play audio*/
    public void play() {
        if(mBound){
            if(playSoundService.isSoundPlaying()){
                playSoundService.pauseSound();
                btnPlay.setImageResource(R.drawable.icon_big_play);
                btnPlayResume.setImageResource(R.drawable.icon_play_audio);

                isPlayingSound = false;
            }
            else{
                isPlayingSound = true;
                playSoundService.playSound(book.getName() + " - " + audio.getName());

                updateProgressBar();

                btnPlay.setImageResource(R.drawable.icon_big_pause);
                btnPlayResume.setImageResource(R.drawable.icon_pause);
            }

        }
        else{
            enableButtons(false);
        }
    }

    /**
     * Example: timeElapsed 120000 and finalTime 125000 give 127000, past the end, so nothing
     * happens. Within range, timeElapsed moves even when paused, but the player seeks only while
     * playing.
     */
    private void refresh7SecondsForward() {
        if(mBound) {
            if ((timeElapsed + forwardTime) <= finalTime) {
                timeElapsed = timeElapsed + forwardTime;
                if(playSoundService != null && playSoundService.getSoundPlayer() != null) {
                    if (playSoundService.getSoundPlayer().isPlaying())
                        playSoundService.getSoundPlayer().seekTo((int) timeElapsed);
                }
            }
        }
        else{
            enableButtons(false);
        }
    }

    /**
     * Example: timeElapsed 5000 minus 7000 is below zero, so the button does nothing during the
     * first seven seconds.
     */
    private void refresh7SecondsBackward() {
        if(mBound) {
            if ((timeElapsed - backwardTime) >= 0) {
                timeElapsed = timeElapsed - backwardTime;
                if(playSoundService != null && playSoundService.getSoundPlayer() != null) {
                    if (playSoundService.getSoundPlayer().isPlaying())
                        playSoundService.getSoundPlayer().seekTo((int) timeElapsed);
                }
            }
        }
        else{
            enableButtons(false);
        }
    }

    public void updateProgressBar() {
        // The first refresh tick runs 100 ms later; later ticks are scheduled by the runnable
        // itself.
        mHandler.postDelayed(updateSeekBarTime, 100);
    }

    /**
     * Converts a 0 to 100 percentage into milliseconds, truncating the duration to whole seconds
     * first. Example: progress 50 and duration 125500 give 125 s, then 62.5 truncated to 62,
     * returned as 62000.
     */
    private double progressToTimer(double progress, double totalDuration) {
        double currentDuration = 0;
        totalDuration = (int) (totalDuration / 1000);
        currentDuration = (int) ((progress / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }
}
