/*
 * Shows a progress bar while the audios of the books and lessons in the user's book list are
 * cached, then opens InfluxAudioBookActivity. onCreate scans all audios once, asks for a download
 * of each one not yet cached, and starts a repeating task. That task rescans without downloading
 * and turns the cached share into a percentage. The screen moves on when a scan finds no audios,
 * when the share reaches 100, or when the user taps skip, and each of these paths stops the
 * polling task first through actionOpenActivity.
 */
package belrevik.influxaudiobook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import belrevik.influxaudiobook.R;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.model.Audio;
import belrevik.influxaudiobook.model.Book;
import belrevik.influxaudiobook.model.Lesson;

public class DownloadMaterialActivity extends AppCompatActivity {

    private TextView txtSkipDownload = null;

    /**
     * Audios found in the cache on the latest scan; like qtdeTotal it is rebuilt from zero by each
     * prepareAudioDownloads call.
     */
    private double qtdeDownloaded = 0;

    private double qtdeTotal = 0;

    private ProgressBar downloadSeekBar = null;

    /**
     * Created by createUpdateTask during onCreate, so actionOpenActivity and onDestroy can shut it
     * down.
     */
    private ScheduledExecutorService scheduleTaskExecutor = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.download_material);
        this.txtSkipDownload = findViewById(R.id.txtSkip);
        this.downloadSeekBar = findViewById(R.id.downloadProgress);

        this.initData();
    }

    private void initData() {
        this.txtSkipDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionOpenActivity();
            }
        });
        InfluxAudioBookApplication.audioCacheConfiguration();
        this.prepareAudioDownloads(true);
    }

    private void actionOpenActivity() {
        // Stops further scheduled checks without interrupting one already running; this runs on
        // the UI thread after the skip tap, or on a pool thread when called from
        // checkPercentageDownload.
        this.scheduleTaskExecutor.shutdown();

        final Intent myIntent = new Intent(DownloadMaterialActivity.this, InfluxAudioBookActivity.class);
        this.startActivity(myIntent);
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        this.finish();
    }


    /**
     * Walks each book's own audios and then the audios of each of its lessons, counting every
     * audio into qtdeTotal and the cached ones into qtdeDownloaded. With downloadCommand true it
     * also asks the cache to download each missing audio and then starts polling; with false it
     * only counts.
     */
    private void prepareAudioDownloads(final boolean downloadCommand) {
        this.qtdeTotal = 0;
        this.qtdeDownloaded = 0;

        // Prepare book audios
        if (InfluxAudioBookApplication.getUserManager().getListBooks() != null && InfluxAudioBookApplication.getUserManager().getListBooks().size() > 0) {
            for (int indLs = 0; indLs < InfluxAudioBookApplication.getUserManager().getListBooks().size(); indLs++) {
                final Book book = InfluxAudioBookApplication.getUserManager().getListBooks().get(indLs);

                if (book.getAudios() != null && book.getAudios().size() > 0) {
                    for (int indAudio = 0; indAudio < book.getAudios().size(); indAudio++) {
                        // Counted before the cache check, so the total includes audios that were
                        // already cached.
                        this.qtdeTotal++;
                        final Audio audio = book.getAudios().get(indAudio);

                        if (InfluxAudioBookApplication.getAudioCache().isAudioDownloaded(audio)) {
                            this.qtdeDownloaded++;
                        } else {
                            if (downloadCommand) {
                                InfluxAudioBookApplication.getAudioCache().downloadAudio(InfluxAudioBookApplication.getAppContext(), audio, false);
                            }
                        }
                    }
                }
                // Prepare lesson audio
                if (book.getLessons() != null && book.getLessons().size() > 0) {
                    for (int indLesson = 0; indLesson < book.getLessons().size(); indLesson++) {
                        final Lesson lesson = book.getLessons().get(indLesson);
                        if (lesson.getAudios() != null && lesson.getAudios().size() > 0) {
                            for (int indAudio = 0; indAudio < lesson.getAudios().size(); indAudio++) {
                                this.qtdeTotal++;
                                final Audio audio = lesson.getAudios().get(indAudio);

                                if (InfluxAudioBookApplication.getAudioCache().isAudioDownloaded(audio)) {
                                    this.qtdeDownloaded++;
                                } else {
                                    if (downloadCommand) {
                                        InfluxAudioBookApplication.getAudioCache().downloadAudio(InfluxAudioBookApplication.getAppContext(), audio, false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Atualiza a % dos downloads...
        if (downloadCommand) {
            // Only the first pass from initData schedules polling; the polls call back with false,
            // so no second executor is created.
            this.createUpdateTask();
        }
    }


    private void createUpdateTask() {
        this.scheduleTaskExecutor = Executors.newScheduledThreadPool(5);

        // An initial delay of 0 runs the first check at once, then it repeats every 10 seconds.
        this.scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                checkPercentageDownload();
            }
        }, 0, 10, TimeUnit.SECONDS);
    }


    private void checkPercentageDownload() {
        this.prepareAudioDownloads(false);
        // Until at least one audio is cached the bar is left untouched. With no audios at all there
        // is nothing to wait for.
        if (this.qtdeTotal == 0) {
            actionOpenActivity();
        } else if (this.qtdeDownloaded > 0) {
            // Integer division rounds down: 3 of 8 cached gives 300 / 8 = 37 and 7 of 8 gives 87,
            // so 100 is reached only when every audio is cached.
            final int percentage = ((int) this.qtdeDownloaded * 100) / ((int) this.qtdeTotal);
            if (percentage == 100) {
                actionOpenActivity();
            } else {
                // The check runs on a pool thread, so the bar is updated through the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadSeekBar.setProgress(percentage);
                    }
                });
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A screen that is gone neither polls nor opens the next one.
        this.scheduleTaskExecutor.shutdown();
        super.onDestroy();
    }


}
