/*
 * Shows the selected book's name, description and cover, plus a searchable list that merges the
 * book's own audios with every lesson's audios in sorted order. Row taps and the adapter's
 * play/pause control both go through actionSelected. Depending on the case, it starts a download
 * through the audio cache, opens ConfirmProfessorTest for the teacher test library, or records the
 * selected audio in the user manager and sends a play, pause or screen-data intent on the app's
 * local broadcast channel. messageReceiver listens on that same channel to redraw rows and hide
 * the player. Playback state is the isPlaying flag on the Audio objects themselves, and the list
 * holding them is handed to both the adapter and the user manager.
 */
package belrevik.influxaudiobook.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import belrevik.influxaudiobook.R;
import belrevik.influxaudiobook.activity.LauncherActivity;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.fragment.adapter.BookAudiosAdapter;
import belrevik.influxaudiobook.model.Audio;
import belrevik.influxaudiobook.model.Book;
import belrevik.influxaudiobook.model.Lesson;
import belrevik.influxaudiobook.model.enums.EnumTeacherType;
import belrevik.influxaudiobook.model.enums.EnumUserRole;
import belrevik.influxaudiobook.utils.ImageController;
import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;
import belrevik.influxaudiobook.utils.StringUtils;

/**
 * Implements OnSearchCompleted so the adapter can report back after each filter pass; the fragment
 * registers itself in initAdapter.
 */
public class BookAudios extends BaseFragment implements BookAudiosAdapter.OnSearchCompleted {

    private static final String BOOK_REFERENCE_CODE = "BOOK_REFERENCE_CODE";
    private RelativeLayout coverBook = null;
    private ListView listView = null;
    private BookAudiosAdapter adapter = null;
    private TextView txtBookName = null;
    private TextView txtBookDescription = null;
    private ImageView imgBookImage = null;
    private TextView txtNoData = null;
    private ProgressBar pgPhotoBook = null;
    /**
     * Taken from the user manager's selected book in the constructor; newInstance overwrites it
     * with its argument afterwards.
     */
    private Book book = null;
    private EditText edSearch = null;
    /**
     * Merged and sorted audio list built by prepareDataToShow; the same list object goes to the
     * adapter and to the user manager, and verifyAudioPlaying scans it unfiltered.
     */
    private List<Audio> listAudio = null;
    private LinearLayout relMain = null;

    private ImageController controller = null;

    /**
     * The no-argument constructor reads the selected book itself, so an instance the framework
     * creates without newInstance still gets a book when one is selected.
     */
    public BookAudios() {
        layoutId = R.layout.book_audios;
        this.book = InfluxAudioBookApplication.getUserManager().getSelectedBook();
        controller = new ImageController(InfluxAudioBookApplication.getLocalStorage());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData dereferences book without a null check, so with no selected book the host
        // activity is finished and the launcher is started instead.
        if (this.book == null) {
            this.getActivity().finish();
            startActivity(new Intent(InfluxAudioBookApplication.getAppContext(), LauncherActivity.class));
        }
    }

    /**
     * The explicit book assignment happens after the constructor, so the caller's book takes
     * precedence over the user manager's selection.
     */
    public static BookAudios newInstance(Book book) {
        BookAudios fragment = new BookAudios();
        fragment.layoutId = R.layout.book_audios;
        fragment.book = book;
        return fragment;
    }

    @Override
    protected void initComponent(View view) {
        setHasOptionsMenu(true);
        setToolbarTitle(R.drawable.img_logo);

        this.listView = view.findViewById(R.id.book_lessons_listview);
        this.txtNoData = view.findViewById(R.id.txtNodata);
        this.txtBookName = view.findViewById(R.id.txtBookname);
        this.txtBookDescription = view.findViewById(R.id.txtBookdescription);
        this.imgBookImage = view.findViewById(R.id.book_image);
        this.pgPhotoBook = view.findViewById(R.id.progress);
        this.edSearch = view.findViewById(R.id.edSearch);
        this.relMain = view.findViewById(R.id.relMain);
        this.coverBook = view.findViewById(R.id.view);
        // Keeps the window from resizing when the search field opens the keyboard.
        setSoftInptMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Registered here and unregistered in onDestroyView, so each view creation pairs one
        // registration with one removal.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,
                new IntentFilter(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK));
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        super.onDestroyView();
    }

    @Override
    protected void initListeners() {
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // A row tap passes false, so for a downloaded audio it only sends screen data
                // instead of toggling playback.
                actionSelected(arg2, false);
            }
        });

        this.edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                if (adapter != null) {
                    // Each text change refilters the adapter; visibility of the list versus the
                    // no-data text is updated later in onSearchCompleted.
                    adapter.getFilter().filter(cs);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
    }

    /**
     * Acts only when the selected audio is playing and the user is a teacher in the TESTS library.
     * It then broadcasts a pause, flips the flag (from true to false), clears the selection and
     * hides the player. It runs at the end of initData.
     */
    private void closeAudioplayer() {
        Audio selectedAudio = InfluxAudioBookApplication.getUserManager().getSelectedAudio();
        if (selectedAudio != null) {
            if (selectedAudio.isPlaying()) {
                if (InfluxAudioBookApplication.getUserManager().getSelectedRole() == EnumUserRole.TEACHER) {
                    if (InfluxAudioBookApplication.getUserManager().getSelectedLibrary() == EnumTeacherType.TESTS) {
                        Intent intent = new Intent(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK);
                        intent.putExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_PAUSE, true);

                        Audio audio = InfluxAudioBookApplication.getUserManager().getSelectedAudio();
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                        if (audio != null) {
                            audio.setIsPlaying(!audio.isPlaying());
                        }
                        InfluxAudioBookApplication.getUserManager().setSelectedAudio(null);

                        showHidePlayer(false);
                    }
                }
            }
        }
    }

    @Override
    protected void initData() {
        // The teacher TESTS library gets the blue background and no cover block; every other role
        // or library gets the default background with the cover shown.
        if (InfluxAudioBookApplication.getUserManager().getSelectedRole() == EnumUserRole.TEACHER) {
            if (InfluxAudioBookApplication.getUserManager().getSelectedLibrary() == EnumTeacherType.TESTS) {
                this.relMain.setBackgroundResource(R.drawable.background_blue);
                this.coverBook.setVisibility(View.GONE);
            } else {
                this.relMain.setBackgroundResource(R.drawable.background_default);
                this.coverBook.setVisibility(View.VISIBLE);
            }
        } else {
            this.relMain.setBackgroundResource(R.drawable.background_default);
            this.coverBook.setVisibility(View.VISIBLE);
        }
        initAdapter();

        // Tries the disk copy first; on a miss, loads the image asynchronously and writes it to
        // disk once loading completes, so the next visit finds it. The progress bar is hidden only
        // on a disk hit or on a completed load.
        if (!StringUtils.isNullOrEmpty(this.book.getImage())) {
            Bitmap bm = ImageController.getImage(this.book.getImage());
            if (bm != null) {
                this.imgBookImage.setImageBitmap(bm);
                this.pgPhotoBook.setVisibility(View.GONE);
            } else {
                ImageLoader.getInstance().loadImage(this.book.getImage(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The write to disk and the view updates run inside the completion
                        // callback, and any exception from them is only logged.
                        try {
                            pgPhotoBook.setVisibility(View.GONE);
                            imgBookImage.setImageBitmap(loadedImage);
                            ImageController.writeOnDisk(book.getImage(), loadedImage);
                        } catch (Exception e) {
                            Log.e(InfluxAudioBookApplication.TAG, "Erro ao baixar imagem.", e);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            }
        }

        this.txtBookName.setText(this.book.getName());
        // A null description leaves the text view's layout default untouched.
        if (this.book.getDescription() != null) {
            this.txtBookDescription.setText(this.book.getDescription());
        }

        this.closeAudioplayer();
    }

    /**
     * A non-empty list is stored in the user manager and gets a new adapter. An empty list stores
     * null instead and shows the no-data text; adapter then stays null, so the click and search
     * handlers do nothing.
     */
    private void initAdapter() {
        this.listAudio = prepareDataToShow();
        if (this.listAudio != null && this.listAudio.size() > 0) {
            InfluxAudioBookApplication.getUserManager().setBooksAudioList(this.listAudio);
            this.txtNoData.setVisibility(View.GONE);
            this.listView.setVisibility(View.VISIBLE);
            this.adapter = new BookAudiosAdapter(this.getActivity(), this.book, listAudio,
                    new BookAudiosAdapter.PlayPauseListener() {

                        @Override
                        public void onClick(int position) {
                            // The adapter's play/pause control passes true, so it toggles playback
                            // rather than only updating screen data.
                            actionSelected(position, true);
                        }
                    });
            this.adapter.setOnSearchCompleted(this);
            this.listView.setAdapter(this.adapter);
        } else {
            InfluxAudioBookApplication.getUserManager().setBooksAudioList(null);
            this.listView.setVisibility(View.GONE);
            this.txtNoData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * There are three cases. If the tapped audio is already playing, only a toggle sends a pause
     * with "sameSound" and flips its flag. If another audio is playing, that audio's flag is
     * cleared before the tapped one is downloaded or started. If nothing is playing, the tapped
     * audio is downloaded, routed to the test confirmation screen, or started. Example: A playing,
     * user presses play on downloaded, stopped B; A becomes false, B becomes true, and
     * NOTIFY_AUDIO_PLAY is sent with B selected.
     */
    private void actionSelected(int position, boolean shouldPauseAndPlay) {
        if (this.adapter != null) {
            if (!this.adapter.isEmpty()) {
                // Position indexes the adapter's possibly filtered rows, so the item comes from
                // the adapter, not from listAudio.
                Audio audio = (Audio) adapter.getItem(position);
                Audio audioPlaying = verifyAudioPlaying();

                if (audioPlaying != null) {
                    // A row tap (shouldPauseAndPlay false) on the audio already playing changes
                    // nothing except the redraw at the end.
                    if (audio.equals(audioPlaying)) {
                        if (shouldPauseAndPlay) {
                            Intent intent = new Intent(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK);
                            intent.putExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_PAUSE, true);
                            intent.putExtra("sameSound", true);
                            InfluxAudioBookApplication.getUserManager().setSelectedAudio(audio);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            audio.setIsPlaying(!audio.isPlaying());
                        }
                    } else {
                        // Only the local flag is cleared here; the new choice reaches listeners
                        // through the broadcast sent below, or through the download path if the
                        // file is missing.
                        audioPlaying.setIsPlaying(false);

                        // Missing files are downloaded unless the login failed, in which case a
                        // toast refuses the download and no broadcast is sent.
                        if (!InfluxAudioBookApplication.getAudioCache().isAudioDownloaded(audio)) {
                            if (!InfluxAudioBookApplication.isErrorLogin()) {
                                InfluxAudioBookApplication.getAudioCache().downloadAudio(getActivity(), audio, true);
                            } else {
                                Toast.makeText(getContext(), getString(R.string.download_not_permited), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Intent intent = new Intent(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK);
                            // Plays only for the toggle control on a stopped audio; a row tap, or
                            // an audio already flagged as playing, sends screen data instead.
                            if (!audio.isPlaying() && shouldPauseAndPlay) {
                                intent.putExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_PLAY, true);
                                audio.setIsPlaying(!audio.isPlaying());
                            } else {
                                intent.putExtra(InfluxAudioBookConstants.NOTIFY_SET_SCREEN_DATA, true);
                            }

                            showHidePlayer(true);
                            InfluxAudioBookApplication.getUserManager().setSelectedAudio(audio);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        }
                    }
                } else {
                    if (!InfluxAudioBookApplication.getAudioCache().isAudioDownloaded(audio)) {
                        if (!InfluxAudioBookApplication.isErrorLogin()) {
                            InfluxAudioBookApplication.getAudioCache().downloadAudio(getActivity(), audio, true);
                        } else {
                            Toast.makeText(getContext(), getString(R.string.download_not_permited), Toast.LENGTH_SHORT).show();
                        }
                    } else if (InfluxAudioBookApplication.getUserManager().getSelectedRole() == EnumUserRole.TEACHER
                            && InfluxAudioBookApplication.getUserManager().getSelectedLibrary() == EnumTeacherType.TESTS) {
                        InfluxAudioBookApplication.getUserManager().setSelectedAudio(audio);
                        switchContent(new ConfirmProfessorTest(), true);
                    } else {
                        Intent intent = new Intent(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK);
                        // A toggle chooses play or pause from the current flag and then flips it,
                        // so a stopped audio sends PLAY and ends up flagged true.
                        if (shouldPauseAndPlay) {
                            if (!audio.isPlaying()) {
                                intent.putExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_PLAY, true);
                            } else {
                                intent.putExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_PAUSE, true);
                            }
                            audio.setIsPlaying(!audio.isPlaying());
                        } else {
                            intent.putExtra(InfluxAudioBookConstants.NOTIFY_SET_SCREEN_DATA, true);
                        }
                        showHidePlayer(true);
                        InfluxAudioBookApplication.getUserManager().setSelectedAudio(audio);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                }

                // Redraws rows so play and pause icons follow the flags changed above, whichever
                // branch ran.
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the first audio in the full list whose flag is set, or null when none is. It relies
     * on listAudio being set, which initAdapter always does because prepareDataToShow never
     * returns null.
     */
    private Audio verifyAudioPlaying() {
        for (int i = 0; i < this.listAudio.size(); i++) {
            if (this.listAudio.get(i).isPlaying()) {
                return this.listAudio.get(i);
            }
        }
        return null;
    }

    /**
     * Book-level audios come first, then each lesson's audios with the lesson's name stamped onto
     * the shared Audio objects. Null or empty lists are skipped, so a book with neither yields an
     * empty list, not null.
     */
    private List<Audio> prepareDataToShow() {
        List<Audio> listAudioAux = new ArrayList<>();

        if (book.getAudios() != null) {
            if (book.getAudios().size() > 0) {
                for (int i = 0; i < book.getAudios().size(); i++) {
                    listAudioAux.add(book.getAudios().get(i));
                }
            }
        }

        if (book.getLessons() != null) {
            if (book.getLessons().size() > 0) {
                for (int i = 0; i < book.getLessons().size(); i++) {
                    Lesson lesson = book.getLessons().get(i);
                    if (lesson.getAudios() != null) {
                        if (lesson.getAudios().size() > 0) {
                            for (int j = 0; j < lesson.getAudios().size(); j++) {
                                lesson.getAudios().get(j).setLessonName(lesson.getName());
                                listAudioAux.add(lesson.getAudios().get(j));
                            }
                        }
                    }
                }
            }
        }

        // Ordering comes from Audio's natural ordering; Collections.sort is stable, so equal
        // audios keep book-then-lesson insertion order.
        Collections.sort(listAudioAux);
        return listAudioAux;
    }

    /**
     * The list stays visible only when the filtered result is non-null and has at least one item;
     * a search matching nothing (size 0) shows the no-data text instead.
     */
    @Override
    public void onSearchCompleted() {
        if (this.adapter.getListFiltered() != null) {
            if (this.adapter.getListFiltered().size() > 0) {
                this.txtNoData.setVisibility(View.GONE);
                this.listView.setVisibility(View.VISIBLE);
            } else {
                this.listView.setVisibility(View.GONE);
                this.txtNoData.setVisibility(View.VISIBLE);
            }
        } else {
            this.listView.setVisibility(View.GONE);
            this.txtNoData.setVisibility(View.VISIBLE);
        }
    }

    private void unselectAllAudios() {
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Any of these four notices redraws the rows from the current Audio flags, but
                // only when an adapter exists and has rows.
                if (extras.containsKey(InfluxAudioBookConstants.NOTIFY_AUDIO_DOWNLOAD)
                        || extras.containsKey(InfluxAudioBookConstants.NOTIFY_AUDIO_PLAYING)
                        || extras.containsKey(InfluxAudioBookConstants.NOTIFY_AUDIO_UPDATE_AUDIO_LIST)
                        || extras.containsKey(InfluxAudioBookConstants.NOTIFY_AUDIO_DELETE)) {
                    if (adapter != null) {
                        if (!adapter.isEmpty()) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                // The player is hidden when the end notice carries false or a non-boolean value; a
                // value of true leaves it shown.
                if (extras.containsKey(InfluxAudioBookConstants.NOTIFY_AUDIO_END)) {
                    boolean notify = intent.getBooleanExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_END, false);
                    if (!notify) {
                        showHidePlayer(false);
                    }
                }
            }
        }
    };
}
