/*
 * Covers SusceptibleErrorResponseHandler twice: end to end, and then on its own. The first test
 * lets a book refresh meet an expired token and expects one re-login plus one repeated /book
 * request, which replaces the user's book list. The second test feeds failures straight into a
 * handler and counts which of them reach the wrapped caller and which trigger a token refresh.
 */
package belrevik.influxaudiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.fragment.Books;
import belrevik.influxaudiobook.model.Book;
import belrevik.influxaudiobook.model.User;
import belrevik.influxaudiobook.requests.SusceptibleErrorResponseHandler;

public class TokenRefreshTest extends AppTestCase {

    @Test
    public void aBookRequestWithAnExpiredTokenLogsInAgainAndIsRepeatedOnce() throws Exception {
        startLoggedIn("aluno@example.com");
        host.current().findViewById(R.id.btnSelecionarIngles).performClick();
        host.runUntil(() -> content() instanceof Books, 2000);
        String oldToken = preferences().getValue("LOGIN_USER_TOKEN", String.class);
        // Kept by reference, because the wait below ends only when a new list object is set, not
        // when this one changes.
        List<Book> oldBooks = InfluxAudioBookApplication.getUserManager().getListBooks();
        // With every token forgotten, the next /book request is refused.
        backend.expireTokens();

        // pull to refresh
        SwipeRefreshLayout swipe = content().getView().findViewById(R.id.books_swiperefresh);
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read and called, as a pull would call it. If the library renames that field,
        // getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        host.runUntil(() -> InfluxAudioBookApplication.getUserManager().getListBooks() != oldBooks, 5000);

        // Three /book requests: the first load, the refused refresh and its repeat. Two /auth
        // requests: the first login and the re-login.
        assertEquals(3, backend.requests("/book"));
        assertEquals(2, backend.requests("/auth"));
        assertNotEquals(oldToken, preferences().getValue("LOGIN_USER_TOKEN", String.class));
        assertNotSame(oldBooks, InfluxAudioBookApplication.getUserManager().getListBooks());
        assertEquals(List.of("English Book 1"), shownBooks());
    }

    @Test
    public void onlyCodeOneOrNoAnswerRefreshTheTokenOtherErrorsReachTheCaller() {
        List<Integer> failures = new ArrayList<>();
        int[] refreshed = {0};
        SusceptibleErrorResponseHandler handler = handler(failures, refreshed);

        // None of these five failures may refresh the token.
        handler.sendFailureMessage(401, null, "{\"code\":0}".getBytes(), null);
        handler.sendFailureMessage(401, null, "{\"code\":4}".getBytes(), null);
        handler.sendFailureMessage(401, null, "<html>".getBytes(), null);
        handler.sendFailureMessage(500, null, "{\"code\":1}".getBytes(), null);
        handler.sendFailureMessage(401, null, "{\"code\":9}".getBytes(), null);
        assertEquals(List.of(401, 401, 401, 500), failures);
        assertEquals(0, refreshed[0]);

        // the stored login's credentials
        preferences().save("LOGIN_USER_PASSWORD", "senha123");
        InfluxAudioBookApplication.getUserManager().setUser(new User("aluno@example.com", null, null, null));
        // A 401 with code 1 and a status of 0 with no body are the two cases expected to refresh
        // the token. The failures count staying at 4 shows that neither reaches the caller.
        handler.sendFailureMessage(401, null, "{\"code\":1}".getBytes(), null);
        handler.sendFailureMessage(0, null, null, null);
        assertEquals(2, refreshed[0]);
        assertEquals(2, backend.requests("/auth"));
        assertEquals(4, failures.size());

        // With the stored password wrong, the re-login fails. That failure is expected neither to
        // count as a refresh nor to reach the caller.
        preferences().save("LOGIN_USER_PASSWORD", "errada");
        handler.sendFailureMessage(401, null, "{\"code\":1}".getBytes(), null);
        assertEquals(2, refreshed[0]);
        assertEquals(4, failures.size());
    }

    private static SusceptibleErrorResponseHandler handler(List<Integer> failures, int[] refreshed) {
        TextHttpResponseHandler caller = new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                failures.add(statusCode);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
            }
        };
        // Synchronous mode runs the callbacks on the calling thread, so each failure is recorded
        // before sendFailureMessage returns and the asserts can follow at once.
        caller.setUseSynchronousMode(true);
        return new SusceptibleErrorResponseHandler(RuntimeEnvironment.getApplication(), caller, new SyncHttpClient(), "t", "https://api.audiobook-portal.example/book") {
            @Override
            protected void onTokenRefreshed(String responseBody) {
                refreshed[0]++;
            }
        };
    }
}
