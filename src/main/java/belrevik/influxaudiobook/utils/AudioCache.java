/*
 * Tracks which audio files exist on disk and downloads missing ones through a queue shared by
 * downloadAudio, downloadBook and the DownloadFileAsync task. A path enters mCurrentTasks in
 * onPreExecute and leaves it when the HTTP callback writes the file or fails. Success goes through
 * addAudioToCache and failure through notifyError; both broadcast the same notification and then
 * call startNextDownload. The book methods apply the per-audio checks to the book's own audios
 * first and then to each lesson's audios. mAudioCache records files found on disk, and deleteAudio
 * depends on that entry; mBookCache is only created and cleared here.
 */
package belrevik.influxaudiobook.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.model.Audio;
import belrevik.influxaudiobook.model.Book;
import belrevik.influxaudiobook.model.Lesson;

/**
 * Stores each audio as <referenceCode>.mp3 under storagePath and downloads one at a time. While
 * any path is in mCurrentTasks, new requests wait in mAudioQueue, and each finished download
 * starts the head of that queue.
 */
public class AudioCache {

    public static final String DIR_AUDIOS = "audiobook_sounds";
    /**
     * Keyed by full file path; LruCache counts each entry as size 1 by default, so totalCache is a
     * maximum number of audios.
     */
    private LruCache<String, Audio> mAudioCache = null;
    private LruCache<String, Book> mBookCache = null;
    /**
     * Full paths of downloads that have started and not finished; while it is non-empty, new
     * requests are queued instead of started.
     */
    private List<String> mCurrentTasks = null;
    private String storagePath = null;
    /**
     * Pending audios; contains and remove compare with Audio.equals.
     */
    private List<Audio> mAudioQueue = null;

    /**
     * totalCache must be positive, because LruCache rejects a maximum size of zero or less.
     */
    public AudioCache(int totalCache, String path) {
        mAudioCache = new LruCache<String, Audio>(totalCache);
        mBookCache = new LruCache<String, Book>(totalCache);
        // Downloads finish on background threads while the UI thread adds requests.
        mCurrentTasks = Collections.synchronizedList(new ArrayList<String>());
        storagePath = path;
        mAudioQueue = Collections.synchronizedList(new ArrayList<Audio>());
    }

    public boolean isAudioDownloaded(Audio audio) {
        // Every method builds the same path, e.g. referenceCode A12 under /data/x gives
        // /data/x/A12.mp3.
        String fileName = storagePath + "/" + audio.getReferenceCode() + ".mp3";
        File file = new File(fileName);
        if (file.exists()) {
            // Any existing file counts, even one written before this object was created; recording
            // it also drops the audio from the queue.
            addAudioToCache(fileName, audio);
            return true;
        } else {
            if (audio.getImages() != null) {
                for (String hashImage : audio.getImages()) {
                    if (ImageController.getImage(hashImage) == null) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    public boolean isAudioDownloading(Audio audio) {
        String fileName = storagePath + "/" + audio.getReferenceCode() + ".mp3";
        // A path is listed only after its onPreExecute has run, so an audio that is only queued
        // reports false here.
        if (!mCurrentTasks.contains(fileName)) {
            return false;
        }
        return true;
    }


    public boolean isDownloadingAudio() {
        if (mCurrentTasks != null && mCurrentTasks.size() > 0) {
            return true;
        }
        return false;

    }

    /**
     * An equal but different Audio instance also counts as queued.
     */
    public boolean isAudioQueue(Audio audio) {
        return mAudioQueue.contains(audio);
    }

    /**
     * The head is not removed here. It stays in mAudioQueue until its file is found on disk and
     * addAudioToCache drops it, or until notifyError drops it, so the next call sees the following
     * item.
     */
    private void startNextDownload(Context ctx) {
        Log.d("AudioCache", "Buscando se tem audio na fila");
        if (mAudioQueue != null && mAudioQueue.size() > 0) {
            if (!mAudioQueue.isEmpty()) {
                Audio audio = mAudioQueue.get(0);
                if (audio != null) {
                    Log.d("AudioCache", "Tem audio na fila");
                    DownloadFileAsync down = new DownloadFileAsync(ctx, audio);
                    down.execute(audio.getUrl());
                    // Images are requested here only when no file exists at the hash taken as a
                    // path, unlike downloadAudio and downloadBook, which request every non-empty
                    // hash.
                    if (audio.getImages() != null) {
                        for (String hashImage : audio.getImages()) {
                            if (!StringUtils.isNullOrEmpty(hashImage)) {
                                File imageFile = new File(hashImage);
                                if (!imageFile.exists()) {
                                    ImageController.downloadMediaAsync(hashImage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True only if every audio of the book and of its lessons has a file; a book with no audios
     * counts as downloaded, null does not. Each check also records found files in mAudioCache.
     */
    public boolean isBookDownloaded(Book book) {
        if (book == null) {
            return false;
        } else {
            if (book.getAudios() != null && book.getAudios().size() > 0) {
                for (int i = 0; i < book.getAudios().size(); i++) {
                    Audio audio = book.getAudios().get(i);
                    if (!isAudioDownloaded(audio)) {
                        return false;
                    }
                }
            }
            if (book.getLessons() != null && book.getLessons().size() > 0) {
                for (int j = 0; j < book.getLessons().size(); j++) {
                    Lesson lesson = book.getLessons().get(j);
                    if (lesson.getAudios() != null && lesson.getAudios().size() > 0) {
                        for (int k = 0; k < lesson.getAudios().size(); k++) {
                            Audio audio = lesson.getAudios().get(k);
                            if (!isAudioDownloaded(audio)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * True as soon as one audio of the book or of any lesson is in mAudioQueue, and that includes
     * the queue head while it downloads.
     */
    public boolean isBookQueue(Book book) {

        if (book == null) {
            return false;
        } else {
            if (book.getAudios() != null && book.getAudios().size() > 0) {
                for (int i = 0; i < book.getAudios().size(); i++) {
                    Audio audio = book.getAudios().get(i);
                    if (isAudioQueue(audio)) {
                        return true;
                    }
                }
            }
            if (book.getLessons() != null && book.getLessons().size() > 0) {
                for (int j = 0; j < book.getLessons().size(); j++) {
                    Lesson lesson = book.getLessons().get(j);
                    if (lesson.getAudios() != null && lesson.getAudios().size() > 0) {
                        for (int k = 0; k < lesson.getAudios().size(); k++) {
                            Audio audio = lesson.getAudios().get(k);
                            if (isAudioQueue(audio)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True if any audio of the book or its lessons has its path in mCurrentTasks; a null book or
     * one without audios gives false.
     */
    public boolean isBookDownloading(Book book) {
        if (book == null) {
            return false;
        } else {
            if (book.getAudios() != null && book.getAudios().size() > 0) {
                for (int i = 0; i < book.getAudios().size(); i++) {
                    Audio audio = book.getAudios().get(i);
                    if (isAudioDownloading(audio)) {
                        return true;
                    }
                }
            }
            if (book.getLessons() != null && book.getLessons().size() > 0) {
                for (int j = 0; j < book.getLessons().size(); j++) {
                    Lesson lesson = book.getLessons().get(j);
                    if (lesson.getAudios() != null && lesson.getAudios().size() > 0) {
                        for (int k = 0; k < lesson.getAudios().size(); k++) {
                            Audio audio = lesson.getAudios().get(k);
                            if (isAudioDownloading(audio)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false when no file exists or File.delete fails; the mAudioCache entry for the path
     * is not removed.
     */
    public boolean deleteAudio(Audio audio) {
        boolean result = false;
        if (isAudioDownloaded(audio)) {
            String fileName = storagePath + "/" + audio.getReferenceCode() + ".mp3";
            if (mAudioCache.get(fileName) != null) {
                File file = new File(fileName);
                result = file.delete();
            }
            return result;
        }
        return false;

    }

    /**
     * Every audio is tried even after a failed delete; a book with no audios returns false.
     */
    public boolean deleteAudiosBook(Book book) {
        boolean result = false;
        if (book == null) {
            return false;
        } else {
            if (book.getAudios() != null && book.getAudios().size() > 0) {
                for (int i = 0; i < book.getAudios().size(); i++) {
                    Audio audio = book.getAudios().get(i);
                    result = deleteAudio(audio);
                }
            }

            if (book.getLessons() != null && book.getLessons().size() > 0) {
                for (int j = 0; j < book.getLessons().size(); j++) {
                    Lesson lesson = book.getLessons().get(j);
                    if (lesson.getAudios() != null && lesson.getAudios().size() > 0) {
                        for (int k = 0; k < lesson.getAudios().size(); k++) {
                            Audio audio = lesson.getAudios().get(k);
                            result = deleteAudio(audio);
                        }
                    }
                }
            }

        }
        // Result of the last deletion attempted
        return result;
    }

    /**
     * Reached from isAudioDownloaded and after a successful write; List.remove drops only the
     * first equal entry, and the contains checks before each add keep duplicates out.
     */
    private void addAudioToCache(String fileName, Audio audio) {
        mAudioCache.put(fileName, audio);
        mAudioQueue.remove(audio);
    }

    /**
     * Starts the audio at once when nothing is running, otherwise queues it; an audio that is
     * already on disk, downloading or queued is left alone. isPlay only decides where a queued
     * audio goes.
     */
    public void downloadAudio(Context ctx, Audio audio, boolean isPlay) {
        if (!isAudioDownloaded(audio) && !isAudioDownloading(audio)) {
            if (isDownloadingAudio()) {
                if (!mAudioQueue.contains(audio)) {
                    Log.d("AudioCache", "Colocou na fila");
                    // Audio to be played right away goes to the front of the queue
                    if (isPlay) {
                        mAudioQueue.add(0, audio);
                    } else {
                        mAudioQueue.add(audio);
                    }
                }
            } else {
                Log.d("AudioCache", "Vai baixar audio");
                // execute runs onPreExecute before returning, so a call made right after this one
                // sees isDownloadingAudio true and queues its audio.
                DownloadFileAsync down = new DownloadFileAsync(ctx, audio);
                down.execute(audio.getUrl());
                if (audio.getImages() != null) {
                    for (String hashImage : audio.getImages()) {
                        if (!StringUtils.isNullOrEmpty(hashImage)) {
                            // Every non-empty image hash is requested, with no check for an
                            // existing file.
                            ImageController.downloadMediaAsync(hashImage);
                        }
                    }
                }
            }
        } else {
            Log.d("AudioCache", "Audio está sendo baixado");
        }
    }


    /**
     * Gathers the missing audios of the book and then of each lesson, in that order, starts one if
     * nothing is running and queues the rest.
     */
    public void downloadBook(Context ctx, Book book) {
        if (isBookDownloaded(book) && isBookDownloading(book)) {
            return;
        }
        List<Audio> lst = new ArrayList<>();
        if (book.getAudios() != null && book.getAudios().size() > 0) {
            for (int i = 0; i < book.getAudios().size(); i++) {
                Audio audio = book.getAudios().get(i);
                if (!isAudioDownloaded(audio)) {
                    if (!isAudioDownloading(audio)) {
                        lst.add(audio);
                    }
                }
            }
        }
        if (book.getLessons() != null && book.getLessons().size() > 0) {
            for (int j = 0; j < book.getLessons().size(); j++) {
                Lesson lesson = book.getLessons().get(j);
                if (lesson.getAudios() != null && lesson.getAudios().size() > 0) {
                    for (int k = 0; k < lesson.getAudios().size(); k++) {
                        Audio audio = lesson.getAudios().get(k);
                        // Each lesson audio gets its lesson's name before the checks, whether or
                        // not it is queued.
                        audio.setLessonName(lesson.getName());
                        audio = lesson.getAudios().get(k);
                        if (!isAudioDownloaded(audio)) {
                            if (!isAudioDownloading(audio)) {
                                lst.add(audio);
                            }
                        }
                    }
                }
            }
        }
        if (lst.size() > 0) {
            for (int i = 0; i < lst.size(); i++) {
                Audio audio = lst.get(i);
                if (!isAudioDownloaded(audio)) {
                    if (!isAudioDownloading(audio)) {
                        // Because execute adds the path to mCurrentTasks before returning, with
                        // three missing audios and nothing running the first starts and the other
                        // two are queued.
                        if (isDownloadingAudio()) {
                            if (!mAudioQueue.contains(audio)) {
                                Log.d("AudioCache", "Colocou na fila");
                                mAudioQueue.add(audio);
                            }
                        } else {
                            Log.d("AudioCache", "Vai baixar audio");
                            DownloadFileAsync down = new DownloadFileAsync(ctx, audio);
                            down.execute(audio.getUrl());
                            if (audio.getImages() != null) {
                                for (String hashImage : audio.getImages()) {
                                    if (!StringUtils.isNullOrEmpty(hashImage)) {
                                        ImageController.downloadMediaAsync(hashImage);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (mAudioQueue != null) {
            // Collections.sort needs Audio to be Comparable and reorders the whole queue, so
            // startNextDownload takes the smallest audio next, not the first added, and an audio
            // that downloadAudio put at the front can move.
            Collections.sort(mAudioQueue);
        }
    }


    /**
     * Clears the running path, drops the failed audio from the queue, broadcasts and starts the
     * next queued download. Start, success and error all send the same extra, so receivers must
     * recheck the state.
     */
    public void notifyError(String fileName, Context ctx) {
        // Removing the path first makes isAudioDownloading and isDownloadingAudio report false by
        // the time receivers handle the broadcast.
        mCurrentTasks.remove(fileName);
        synchronized (mAudioQueue) {
            // Iterating a synchronized list needs a manual lock; walking backward keeps the
            // indexes valid after remove(i), so every entry with the failed path is dropped.
            for (int i = mAudioQueue.size() - 1; i >= 0; i--) {
                if (fileName.equals(storagePath + "/" + mAudioQueue.get(i).getReferenceCode() + ".mp3")) {
                    mAudioQueue.remove(i);
                }
            }
        }
        Intent it = new Intent(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK);
        it.putExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_DOWNLOAD, true);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(it);
        startNextDownload(ctx);
    }


    /**
     * Downloads one audio: onPreExecute marks it running, doInBackground issues the GET, and the
     * response callbacks, not onPostExecute, write the file and finish or fail the task.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {

        private Context ctx = null;
        private boolean downloadSuccess = false;
        private Audio audio = null;

        public DownloadFileAsync(Context ctx, Audio audio) {
            this.ctx = ctx;
            this.audio = audio;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String fileName = storagePath + "/" + audio.getReferenceCode() + ".mp3";
            // Runs on the thread that calls execute, before execute returns, so callers see the
            // download as running immediately.
            mCurrentTasks.add(fileName);
            Intent it = new Intent(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK);
            it.putExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_DOWNLOAD, true);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(it);
        }

        @Override
        protected String doInBackground(String... f_url) {
            final String path = storagePath + "/" + audio.getReferenceCode() + ".mp3";
            // The same timeout constant is used for the connect, overall and response timeouts.
            WSyncCommunication sync = new WSyncCommunication.Builder(InfluxAudioBookApplication.getAppContext()).setConnectTimeout(InfluxAudioBookConstants.HTTP_CONNECTION_TIMEOUT)
                    .setTimeout(InfluxAudioBookConstants.HTTP_CONNECTION_TIMEOUT).setResponseTimeout(InfluxAudioBookConstants.HTTP_CONNECTION_TIMEOUT).build();
            if (f_url != null && f_url.length > 0) {
                sync.syncGet(ctx, f_url[0], new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                                try {
                                    Log.d("ANDRO_ASYNC", "Lenght of file: " + binaryData.length);
                                    // try-with-resources closes the stream before the check below,
                                    // so the whole file is on disk when it is recorded.
                                    try (OutputStream output = new FileOutputStream(path)) {
                                        output.write(binaryData);
                                        output.flush();
                                    }
                                    // The check also records the path in mAudioCache and drops the
                                    // audio from the queue.
                                    if (isAudioDownloaded(audio)) {
                                        mCurrentTasks.remove(path);
                                        addAudioToCache(path, audio);
                                        Intent it = new Intent(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK);
                                        it.putExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_DOWNLOAD, true);
                                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(it);
                                        startNextDownload(ctx);
                                    }
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    notifyError(path, ctx);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    notifyError(path, ctx);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                                notifyError(path, ctx);
                            }
                        }
                );
            }
            // The result is not used; completion is signalled from the callbacks above.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String file_url) {
        }
    }

    /**
     * Forgets cached entries only; files on disk, mCurrentTasks and mAudioQueue are left as they
     * are.
     */
    public void clear() {
        mAudioCache.evictAll();
        mBookCache.evictAll();
    }

    /**
     * Writes byteData to path/fileName, replacing any existing file; an IOException is printed,
     * not rethrown.
     */
    public static void createTempFile(byte[] byteData, String fileName, String path) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(path + "/" + fileName)) {
            fileOutputStream.write(byteData);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
