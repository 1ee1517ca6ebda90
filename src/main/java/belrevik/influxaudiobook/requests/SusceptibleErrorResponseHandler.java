/*
 * Wraps another async-http response handler and passes every call straight through, except
 * failures, which it inspects before the wrapped handler sees them. A response with status 300 or
 * above is read into bytes and routed to sendFailureMessage. There, status 0, or a 401 whose JSON
 * code is 1, starts a background re-login with the user manager's current user instead of
 * reporting the failure. If that login succeeds, the new token is saved and the subclass hook
 * onTokenRefreshed runs; other failures reach the wrapped handler unchanged.
 */
package belrevik.influxaudiobook.requests;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.model.User;
import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;
import belrevik.influxaudiobook.utils.SharedPreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SusceptibleErrorResponseHandler implements ResponseHandlerInterface {
    /**
     * This is the read chunk size, and also the starting buffer capacity when the entity reports
     * no length.
     */
    private static final int BUFFER_SIZE = 4096;
    private static final String CONTENT_TYPE_JSON = "application/json";

    private final ResponseHandlerInterface wrapped;
    private final String url;
    private final AsyncHttpClient client;
    private final String authToken;

    /**
     * Set by the refresh callbacks: the user manager's user after a successful refresh, or null
     * after a failed one.
     */
    private User user = null;

    public SusceptibleErrorResponseHandler(Context context,
                                           ResponseHandlerInterface wrapped, AsyncHttpClient client, String authToken, String url) {
        this.wrapped = wrapped;
        this.client = client;
        this.authToken = authToken;
        this.url = url;
    }

    @Override
    public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
        wrapped.onPostProcessResponse(instance, response);
    }

    @Override
    public Object getTag() {
        return wrapped.getTag();
    }

    @Override
    public void setTag(Object TAG) {
        wrapped.setTag(TAG);
    }

    /**
     * Statuses below 300 go to the wrapped handler untouched, and it reads the body itself.
     * Statuses of 300 and above are read here so that the 0 and 401 handling can run. Nothing is
     * dispatched while the thread is interrupted.
     */
    @Override
    public void sendResponseMessage(HttpResponse response) throws IOException {
        if (!Thread.currentThread().isInterrupted()) {
            StatusLine status = response.getStatusLine();
            byte[] responseBody;

            if (!Thread.currentThread().isInterrupted()) {
                // For example, a 404 is read here and then forwarded unchanged by the default
                // branch of sendFailureMessage.
                if (status.getStatusCode() >= 300) {
                    responseBody = getResponseData(response.getEntity());
                    sendFailureMessage(status.getStatusCode(), response.getAllHeaders(), responseBody, new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
                } else {
                    wrapped.sendResponseMessage(response);
                }
            }
        }
    }

    /**
     * Returns byte array of response HttpEntity contents.
     */
    @SuppressWarnings("deprecation")
    private byte[] getResponseData(HttpEntity entity) throws IOException {
        // Returns null when there is no entity or no content stream; an empty body gives an empty
        // array.
        byte[] responseBody = null;

        if (entity != null) {
            InputStream instream = entity.getContent();

            if (instream != null) {
                long contentLength = entity.getContentLength();

                // A Java array cannot hold more than Integer.MAX_VALUE bytes, so larger bodies are
                // refused before any reading.
                if (contentLength > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
                }

                // A length of 0 or -1 (unknown) starts the buffer at 4096 bytes, and the buffer
                // grows as needed. A known length, say 1500, sizes it exactly.
                int buffersize = (contentLength <= 0) ? BUFFER_SIZE : (int) contentLength;

                try {
                    ByteArrayBuffer buffer = new ByteArrayBuffer(buffersize);

                    try {
                        byte[] tmp = new byte[BUFFER_SIZE];
                        long count =  0;
                        int l;

                        while ((l = instream.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
                            count += l;
                            buffer.append(tmp, 0, l);
                            // With an unknown length the total passed is 1 rather than 0 or -1, so
                            // after two full chunks the call is (8192, 1).
                            sendProgressMessage(count, contentLength <= 0 ? 1 : contentLength);
                        }
                    } finally {
                        // Runs even if reading throws, so the stream is closed and the entity
                        // consumed on every path.
                        AsyncHttpClient.silentCloseInputStream(instream);
                        AsyncHttpClient.endEntityViaReflection(entity);
                    }

                    responseBody = buffer.toByteArray();
                } catch (OutOfMemoryError e) {
                    System.gc();
                    // Running out of memory becomes an IOException, which sendResponseMessage
                    // declares and passes to its caller.
                    throw new IOException("File too large to fit into available memory");
                }
            }
        }

        return responseBody;
    }

    @Override
    public void sendStartMessage() {
        wrapped.sendStartMessage();
    }

    @Override
    public void sendFinishMessage() {
        wrapped.sendFinishMessage();
    }

    @Override
    public void sendProgressMessage(long bytesWritten, long bytesTotal) {
        wrapped.sendProgressMessage(bytesWritten, bytesTotal);
    }

    @Override
    public void sendCancelMessage() {
        wrapped.sendCancelMessage();
    }

    @Override
    public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
        wrapped.sendSuccessMessage(statusCode, headers, responseBody);
    }

    @Override
    public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // Status 0 goes straight to a refresh without reading the body, a 401 is decided by the
        // body's code, and any other status, such as 500, is forwarded unchanged.
        switch (statusCode) {
            case 0:
                tryRefreshToken(statusCode, headers, responseBody, error);
                break;
            case 401: // Unauthenticated
                try {
                    // The 401 body must not be null and is decoded with the platform charset. A
                    // body that is not JSON, or has no integer code, falls into the catch below
                    // and is forwarded as an ordinary failure.
                    JSONObject json = new JSONObject(new String(responseBody));
                    // Code 1 triggers a token refresh; other unknown codes are dropped
                    switch (json.getInt("code")) {
                        // Codes 0 and 2 to 5 are forwarded unchanged; for example, {"code": 3}
                        // reaches the wrapped handler's failure path exactly as received.
                        case 0:
                            wrapped.sendFailureMessage(statusCode, headers, responseBody, error);
                            break;

                        case 1:
                            // The wrapped handler gets no failure call here, and what follows
                            // depends on the refresh and the subclass hook.
                            tryRefreshToken(statusCode, headers, responseBody, error);
                            break;

                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            wrapped.sendFailureMessage(statusCode, headers, responseBody, error);
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("REST", "Falha ao ler o JSON do erro de autenticação", e);
                    wrapped.sendFailureMessage(statusCode, headers, responseBody, error);
                }
                break;

            default:
                wrapped.sendFailureMessage(statusCode, headers, responseBody, error);
                break;
        }
    }

    @Override
    public void sendRetryMessage(int retryNo) {
        wrapped.sendRetryMessage(retryNo);
    }

    @Override
    public URI getRequestURI() {
        return wrapped.getRequestURI();
    }

    @Override
    public void setRequestURI(URI requestURI) {
        wrapped.setRequestURI(requestURI);
    }

    @Override
    public Header[] getRequestHeaders() {
        return wrapped.getRequestHeaders();
    }

    @Override
    public void setRequestHeaders(Header[] requestHeaders) {
        wrapped.setRequestHeaders(requestHeaders);
    }

    @Override
    public boolean getUseSynchronousMode() {
        return wrapped.getUseSynchronousMode();
    }

    @Override
    public void setUseSynchronousMode(boolean useSynchronousMode) {
        wrapped.setUseSynchronousMode(useSynchronousMode);
    }

    @Override
    public boolean getUsePoolThread() {
        return wrapped.getUsePoolThread();
    }

    @Override
    public void setUsePoolThread(boolean usePoolThread) {
        wrapped.setUsePoolThread(usePoolThread);
    }

    @Override
    public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
        wrapped.onPreProcessResponse(instance, response);
    }

    /**
     * Posts the sign-in login payload again through the same client. Because
     * parsePostLoginResponse puts the new user on the user manager, the success path reads the
     * refreshed token from there rather than from the reply.
     */
    private void tryRefreshToken(final int latestStatusCode,
                                 final Header[] latestHeaders,
                                 final byte[] latestResponseBody,
                                 final Throwable latestError) {
        try {
            JSONObject paramsObj = new APILoginMethodsSender(InfluxAudioBookApplication.getAppContext())
                    .buildPostLogin(InfluxAudioBookApplication.getUserManager().getUser());
            StringEntity entity = new StringEntity(paramsObj.toString(), "UTF-8");

            // With a SyncHttpClient the callbacks below run before post returns, so the original
            // request is repeated on the same thread.
            this.client.post(InfluxAudioBookApplication.getAppContext(), "https://api.audiobook-portal.example/auth", entity,
                    CONTENT_TYPE_JSON, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    user = null;

                    Log.e("COM", "Falha ao atualizar o token", throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // The return value is not needed because parsing already stores the user on
                    // the user manager, or clears it for an error reply.
                    new APILoginMethodsResponse(InfluxAudioBookApplication.getAppContext()).parsePostLoginResponse(responseString);

                    user = InfluxAudioBookApplication.getUserManager().getUser();
                    // A reply with status error leaves no user: the refresh failed.
                    if (user == null) {
                        Log.e("COM", "Falha ao atualizar o token: " + responseString);
                        return;
                    }
                    // The token must be saved before the hook runs, because the hook reconfigures
                    // the client from the stored token before repeating the request.
                    SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_USER_TOKEN, user.getToken());

                    onTokenRefreshed(null);
                }
            });
        } catch (Throwable e) {
        }
    }

    /**
     * Runs only after a successful refresh; the implementations in WebserviceHttpClient ignore the
     * argument, which is passed as null.
     */
    protected abstract void onTokenRefreshed(String responseBody);
}
