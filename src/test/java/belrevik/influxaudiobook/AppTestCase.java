package belrevik.influxaudiobook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import belrevik.influxaudiobook.activity.InfluxAudioBookActivity;
import belrevik.influxaudiobook.activity.LauncherActivity;
import belrevik.influxaudiobook.activity.LoginActivity;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.fragment.BookAudios;
import belrevik.influxaudiobook.fragment.Books;
import belrevik.influxaudiobook.model.Book;
import belrevik.influxaudiobook.utils.AlertUtils;
import belrevik.influxaudiobook.utils.RetainCache;
import belrevik.influxaudiobook.utils.SharedPreferencesUtils;

/**
 * Each test runs the app as a fresh process against a fresh replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected BackendServer backend;
    protected final AppHost host = new AppHost();

    @Before
    public void freshProcessAndBackend() throws Exception {
        reset(InfluxAudioBookApplication.class, "userManager", "retainCache", "audioCache");
        reset(RetainCache.class, "sSingleton");
        reset(AlertUtils.class, "dialog");
        reset(LoginActivity.class, "user");
        InfluxAudioBookApplication.setErrorLogin(false);
        backend = BackendServer.startDefault();
    }

    private static void reset(Class<?> cls, String... fields) throws ReflectiveOperationException {
        for (String name : fields) {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Lets the app's queued background work end while the backend still answers, then stops it.
     */
    @After
    public void stopBackend() throws InterruptedException {
        host.close();
        CountDownLatch idle = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(idle::countDown);
        idle.await(60, TimeUnit.SECONDS);
        if (backend != null) {
            backend.stop();
        }
    }

    protected static SharedPreferencesUtils preferences() {
        return SharedPreferencesUtils.getInstance();
    }

    /** No network: the connection is down and the backend can't be reached. */
    protected void goOffline() {
        backend.stop();
        backend = null;
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
    }

    /**
     * The app as it starts after an earlier login on this device: the launcher's first run saved
     * the device id, the login stored its LOGIN_* keys, and the launcher now logs in again.
     */
    protected Activity startLoggedIn(String email) throws InterruptedException {
        host.start(LauncherActivity.class);
        host.runUntilOn(LoginActivity.class, 3000).finish();
        preferences().save("LOGIN_LOGGED", true);
        preferences().save("LOGIN_USER_EMAIL", email);
        preferences().save("LOGIN_USER_PASSWORD", "senha123");
        host.start(LauncherActivity.class);
        host.runUntil(() -> host.current() == null || host.current() instanceof InfluxAudioBookActivity && content() != null, 8000);
        // Home checks the device with the backend on its first run
        return host.runUntil(() -> host.current() == null || preferences().getValue("LOGIN_USER_DEVICEID_LAST_CHECK", String.class) != null, 3000);
    }

    /** The fragment shown in the main screen's content area. */
    protected Fragment content() {
        if (!(host.current() instanceof AppCompatActivity)) {
            return null;
        }
        return ((AppCompatActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.influxaudiobook_activity_content);
    }

    /** Opens the book list from Home's button, logged in as the user. */
    protected void openBooks(String email, int button) throws InterruptedException {
        startLoggedIn(email);
        host.current().findViewById(button).performClick();
        host.runUntil(() -> content() instanceof Books, 2000);
        host.run(100);
    }

    /** Opens the audios of the first book in the book list. */
    protected void openFirstBook() throws InterruptedException {
        ListView books = content().getView().findViewById(R.id.books_listview);
        books.performItemClick(books.getChildAt(0), 0, 0);
        host.runUntil(() -> content() instanceof BookAudios, 2000);
        host.run(200);
    }

    /** Taps the play button of the audio's row, as the list draws it now. */
    protected void tapAudio(int position) {
        ListView list = content().getView().findViewById(R.id.book_lessons_listview);
        list.getAdapter().getView(position, null, list).findViewById(R.id.audio_status_image).performClick();
    }

    /** Whether the audios' files are on the device. */
    protected static boolean downloaded(String... audios) {
        for (String audio : audios) {
            if (!new File(InfluxAudioBookApplication.getLocalStorage(), audio + ".mp3").exists()) {
                return false;
            }
        }
        return true;
    }

    /** The names of the books the book list shows. */
    protected List<String> shownBooks() {
        ListView list = content().getView().findViewById(R.id.books_listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Book) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Types the credentials into the login screen, taps Entrar and lets the app run. */
    protected Activity login(String email, String password, long millis) throws InterruptedException {
        Activity login = host.start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edLogin)).setText(email);
        ((EditText) login.findViewById(R.id.edSenha)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return host.run(millis);
    }
}
