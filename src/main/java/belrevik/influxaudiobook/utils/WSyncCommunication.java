/*
 * Builds a blocking HTTP client from a Builder whose three timeouts all default to the same
 * connection-timeout constant. The constructor copies the Builder's values once, and syncGet hands
 * a single GET and its response handler to that client.
 */
package belrevik.influxaudiobook.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

/**
 * Blocking HTTP for file downloads: the handler's callbacks run on the calling thread before
 * syncGet returns. Timeouts are in milliseconds.
 */
public class WSyncCommunication {

    private final SyncHttpClient client;

    /**
     * Timeouts are applied once, here, so changing the Builder after build() has no effect on a
     * client that already exists.
     */
    private WSyncCommunication(Builder builder) {
        client = new SyncHttpClient();
        client.setConnectTimeout(builder.connectTimeout);
        client.setTimeout(builder.timeout);
        client.setResponseTimeout(builder.responseTimeout);
    }

    /**
     * The context and handler are passed through unchanged, and the request is made on whatever
     * thread calls this method.
     */
    public void syncGet(Context context, String url, AsyncHttpResponseHandler responseHandler) {
        client.get(context, url, responseHandler);
    }

    public static class Builder {
        private int connectTimeout = InfluxAudioBookConstants.HTTP_CONNECTION_TIMEOUT;
        private int timeout = InfluxAudioBookConstants.HTTP_CONNECTION_TIMEOUT;
        private int responseTimeout = InfluxAudioBookConstants.HTTP_CONNECTION_TIMEOUT;

        public Builder(Context context) {
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setResponseTimeout(int responseTimeout) {
            this.responseTimeout = responseTimeout;
            return this;
        }

        /**
         * Each call creates a new client with the Builder's current values, so one Builder can
         * produce clients with different timeouts.
         */
        public WSyncCommunication build() {
            return new WSyncCommunication(this);
        }
    }
}
