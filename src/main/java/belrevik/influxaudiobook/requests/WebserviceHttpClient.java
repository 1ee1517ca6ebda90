/*
 * Sends JSON POST and GET requests through one shared SyncHttpClient, so each call blocks until
 * its handler has run. Before each request it sets the timeout and rebuilds the headers with the
 * stored token, then wraps the caller's handler in SusceptibleErrorResponseHandler. When the
 * wrapper refreshes the login, the anonymous hook reapplies the timeout and repeats the same
 * request.
 */
package belrevik.influxaudiobook.requests;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.entity.StringEntity;

import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;
import belrevik.influxaudiobook.utils.SharedPreferencesUtils;

import org.json.JSONObject;

public final class WebserviceHttpClient {
	private static final String CONTENT_TYPE_JSON = "application/json";

	private static SyncHttpClient syncClient;
	private static AsyncHttpClient asyncClient;

	private WebserviceHttpClient() {
	}

	/**
	 * Creates both clients together on first use, and later calls reuse the same instances.
	 */
	private static void createReference() {
		if (syncClient == null) {
			syncClient = new SyncHttpClient();
			asyncClient = new AsyncHttpClient();
		}
	}

	private static String getToken() {
		return SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_USER_TOKEN, String.class);
	}

	/**
	 * Applies the shared connection timeout, optionally adds an Authorization header of the form
	 * "Token <token>", and returns the stored token for the wrapper.
	 */
	private static String configureTokenAndReturnIt(Context context, AsyncHttpClient client, boolean addAuthHeader) {
		String token = getToken();

		if (addAuthHeader) {
			client.addHeader("Authorization", "Token " + token);
		}

		client.setTimeout(InfluxAudioBookConstants.HTTP_CONNECTION_TIMEOUT);

		return token;
	}

	/**
	 * objParameters must not be null. The UTF-8 body is built once and reused if the request is
	 * repeated after a refresh.
	 */
	public static void syncPost(final Context context, final String url, JSONObject objParameters, final AsyncHttpResponseHandler responseHandler) {
		createReference();
		final String token = configureTokenAndReturnIt(context, syncClient, false);
		final StringEntity stringEntity = new StringEntity(objParameters.toString(), "UTF-8");

		addHeaders(syncClient);
		syncClient.post(context, url, stringEntity, CONTENT_TYPE_JSON, new SusceptibleErrorResponseHandler(context, responseHandler, syncClient, token, url) {
			@Override
			protected void onTokenRefreshed(String newToken) {
				configureTokenAndReturnIt(context, syncClient, false);
				// The repeat goes to the bare responseHandler, so a second failure reaches the
				// caller without another refresh.
				syncClient.post(context, url, stringEntity, CONTENT_TYPE_JSON, responseHandler);
			}
		});
	}

	/**
	 * Follows the same steps as syncPost, but sends no body and asks for the "Token "
	 * Authorization header.
	 */
	public static void syncGet(final Context context, final String url, final AsyncHttpResponseHandler responseHandler) {
		createReference();
		final String token = configureTokenAndReturnIt(context, syncClient, true);

		addHeaders(syncClient);
		syncClient.get(context, url, new SusceptibleErrorResponseHandler(context, responseHandler, syncClient, token, url) {
			@Override
			protected void onTokenRefreshed(String newToken) {
				configureTokenAndReturnIt(context, syncClient, true);
				syncClient.get(context, url, responseHandler);
			}
		});
	}

	/**
	 * syncClient must already exist from an earlier call. This request goes out with query params,
	 * no wrapper and no header reset, so a 401 reply is not refreshed.
	 */
	public static void syncGet(final Context context, final String url, RequestParams params, final AsyncHttpResponseHandler responseHandler) {
		syncClient.setTimeout(InfluxAudioBookConstants.HTTP_CONNECTION_TIMEOUT);
		syncClient.get(context, url, params, responseHandler);
	}

	/**
	 * Removes every header the client holds, then sets the JSON content headers, the app and
	 * device identifiers and, when a non-empty token is stored, an Authorization header with the
	 * bare token.
	 */
	private static void addHeaders(AsyncHttpClient mainClient) {
		String deviceModel = InfluxAudioBookApplication.getDeviceModel();
		String deviceID = InfluxAudioBookApplication.getDeviceID();

		mainClient.removeAllHeaders();
		mainClient.addHeader("Content-type", CONTENT_TYPE_JSON);
		mainClient.addHeader("Accept", CONTENT_TYPE_JSON);
		mainClient.addHeader("APP", "inFlux AudioBook");
		mainClient.addHeader("platform", "Android");
		mainClient.addHeader("applicationId", "YOUR_APPLICATION_ID");
		mainClient.addHeader("deviceName", deviceModel);
		mainClient.addHeader("deviceNumber", deviceID);
		mainClient.addHeader("deviceID", deviceID);
		String token = getToken();
		if (token != null && !token.isEmpty()) {
			mainClient.addHeader("Authorization", token);
		}
	}
}
