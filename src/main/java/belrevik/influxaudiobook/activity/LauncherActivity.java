/*
 * Decides where the app goes at startup, based on a stored logged-in flag, stored email and
 * password, and network availability. Offline, saved credentials go straight to opening the app
 * and missing ones go to the login screen. Online, saved credentials start a background login, and
 * missing ones open the app directly. openInflux schedules actionOpenActivity once, which restores
 * cached user and book data and then opens the main or login screen. LoginUserAsyncTask registers
 * the device, logs in, fetches books, falls back to cached credentials on failure, and then
 * navigates on its own.
 */
package belrevik.influxaudiobook.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import belrevik.influxaudiobook.R;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.model.User;
import belrevik.influxaudiobook.requests.APIBooksMethodsResponse;
import belrevik.influxaudiobook.requests.APILoginMethodsResponse;
import belrevik.influxaudiobook.requests.APILoginMethodsSender;
import belrevik.influxaudiobook.requests.WebserviceHttpClient;
import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;
import belrevik.influxaudiobook.utils.SharedPreferencesUtils;
import belrevik.influxaudiobook.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity para o Launcher
 *
 */
public class LauncherActivity extends AppCompatActivity {
    /**
     * Built from stored credentials in onCreate; the login task replaces it with the parsed
     * response, or sets it to null when the login request fails.
     */
    private User user;
    private Date timeStart;
    /**
     * Makes openInflux act only on its first call for this activity instance.
     */
    private boolean finished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.launcher);

        timeStart = new Date();
        boolean loggedUser = SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_LOGGED, Boolean.class);
        user = new User();
        this.user.setEmail(SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_USER_EMAIL, String.class));
        this.user.setPassword(SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_USER_PASSWORD, String.class));
        // The background login runs only when a network is available and a logged-in flag, email
        // and password are all stored.
        if (!InfluxAudioBookApplication.hasInternetConnection()) {
            if (loggedUser && this.user.getEmail() != null && this.user.getPassword() != null) {
                initData();
            } else {
                startActivity(new Intent(this, LoginActivity.class));
            }
        } else if (loggedUser && this.user.getEmail() != null && this.user.getPassword() != null) {
            new LoginUserAsyncTask(this).execute();
        } else {
            initData();
        }
    }

    private void initData() {
        openInflux();
    }

    private void handleError(final String message, boolean directOpen) {
        if (directOpen) {
            openInflux();
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (StringUtils.hasValue(message)) {
                        Log.e(LauncherActivity.class.getSimpleName(), message);
                        Toast.makeText(LauncherActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(LauncherActivity.this);
                    builder.setTitle(R.string.label_attention);
                    builder.setMessage(R.string.message_launcher_problem_to_download);
                    builder.setPositiveButton(R.string.label_launcher_try_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            initData();
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            });
        }
    }

    private void openInflux(){
        if(!finished) {
            this.finished = true;
            // waitTime is zero minus the elapsed time, so for 250 ms elapsed it is -250 and is
            // raised to 1, and the task runs after 1 ms.
            long timePassed = (new Date().getTime() - this.timeStart.getTime());
            long waitTime = 0 - timePassed;
            if (waitTime <= 0) {
                waitTime = 1;
            }
            // The task runs on the Timer's background thread, and timer.cancel inside it ends that
            // thread after this one run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    try {
                        actionOpenActivity();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, waitTime);
        }
    }

    private void actionOpenActivity() throws JSONException {
        // Rebuilds the app's user and book state from cached responses before choosing a screen;
        // the main screen opens only if the flag is set and the user manager ends up with a user.
        boolean loggedUser = SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_LOGGED, Boolean.class);

        saveDeviceIDIfNotExists();
        this.readStorageUserInfo(LauncherActivity.this);
        this.readStorageBooksInfo(LauncherActivity.this);

        // The fade transition is set both before and after startActivity.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        if (loggedUser && InfluxAudioBookApplication.getUserManager().getUser() != null) {
            startActivity(new Intent(this, InfluxAudioBookActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void saveDeviceIDIfNotExists(){
        // The device id is stored once and reused on later runs: ANDROID_ID is tried first, and
        // Build.SERIAL is used if it is null.
        String deviceID = SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_USER_DEVICEID, String.class);
        if(deviceID == null) {
            deviceID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(deviceID == null){
                deviceID = Build.SERIAL;
            }

            SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_USER_DEVICEID, deviceID);
        }
    }

    /**
     * Static so the login task can call it with the application context; it does nothing when no
     * login response is cached, and the parse result is discarded, so any effect comes from the
     * parser itself.
     */
    public static void readStorageUserInfo(Context ctx) {
        String storedUserInfo = SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_RESPONSE, String.class);
        if (storedUserInfo != null) {
            APILoginMethodsResponse loginResponse = new APILoginMethodsResponse(ctx);
            loginResponse.parsePostLoginResponse(storedUserInfo);
        }
    }

    public static void readStorageBooksInfo(Context ctx) {
        String storedBooksInfo = SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.BOOKS_RESPONSE, String.class);
        if (storedBooksInfo != null) {
            APIBooksMethodsResponse booksResponse = new APIBooksMethodsResponse(ctx);
            booksResponse.parseGetBooksResponse(storedBooksInfo);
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

    /**
     * Runs the network login off the UI thread, then on the UI thread opens the main screen or the
     * login screen.
     */
    private class LoginUserAsyncTask extends AsyncTask<Void, Void, Void> {
        private String login;
        private boolean loginSuccess = false;
        private boolean noEnrollment = false;
        private boolean bookSyncError = false;

        private Activity ctx;
        ProgressDialog progressDialog;

        public LoginUserAsyncTask(Activity ctx) {
            this.ctx = ctx;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate, so the spinner runs until onPostExecute dismisses it.
            this.progressDialog = ProgressDialog.show(ctx, ctx.getString(R.string.message_login_signup),
                    ctx.getString(R.string.message_loading), true);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // If the activity is gone, returns without touching the dialog or starting anything;
            // isDestroyed needs API 17, so older versions check isFinishing instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (isDestroyed()) {
                    return;
                }
            } else if (isFinishing()) {
                return;
            }
            this.progressDialog.dismiss();
            // A user left in the user manager, for example by the fallback in lastUsercheck, opens
            // the main screen even when the login failed.
            if (loginSuccess || InfluxAudioBookApplication.getUserManager().getUser() != null) {
                LauncherActivity.this.startActivity(new Intent(LauncherActivity.this, InfluxAudioBookActivity.class));
                LauncherActivity.this.finish();
            } else {
                LauncherActivity.this.startActivity(new Intent(LauncherActivity.this, LoginActivity.class));
                LauncherActivity.this.finish();
            }
        }

        @Override
        protected Void doInBackground(Void... param) {
            // Device registration runs first, and its result does not affect the login.
            registerDevice();

            APILoginMethodsSender loginSender = new APILoginMethodsSender(LauncherActivity.this);
            final JSONObject jsonLogin = loginSender.buildPostLogin(LauncherActivity.this.user);

            // The lines after this call read loginSuccess and user straight away, so they rely on
            // the handler callbacks having run before syncPost returns.
            WebserviceHttpClient.syncPost(
                    LauncherActivity.this, "https://api.audiobook-portal.example/auth", jsonLogin,
                    new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // The stored error flag is read back after the request and allows the
                            // fallback to cached credentials.
                            LauncherActivity.this.user = null;
                            loginSuccess = false;
                            SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_RESPONSE_ERROR, true);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            // A response counts as success only if it parses to a user with an
                            // email; the token is then saved and the error flag cleared.
                            loginSuccess = false;
                            APILoginMethodsResponse loginResponse = new APILoginMethodsResponse(LauncherActivity.this);
                            LauncherActivity.this.user = loginResponse.parsePostLoginResponse(responseString);
                            if (user != null && LauncherActivity.this.user.getEmail() != null) {
                                SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_USER_TOKEN, LauncherActivity.this.user.getToken());
                                SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_RESPONSE_ERROR, false);
                                loginSuccess = true;
                            }
                        }
                    }
            );

            // Holds the value set by this attempt's callbacks or, if neither callback ran,
            // whatever an earlier run stored.
            boolean responseError = SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_RESPONSE_ERROR, Boolean.class);
            // Books are fetched only after a clean login with a user present and no error flag.
            if (loginSuccess && !noEnrollment && LauncherActivity.this.user != null && !responseError) {
                WebserviceHttpClient.syncGet(LauncherActivity.this, "https://api.audiobook-portal.example/book",
                        new TextHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                loginSuccess = false;
                                SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_RESPONSE_ERROR, true);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                // When the book response parses to null, bookSyncError is set and
                                // the cached-credential check runs.
                                loginSuccess = true;
                                InfluxAudioBookApplication.setErrorLogin(false);
                                APIBooksMethodsResponse booksResponse = new APIBooksMethodsResponse(LauncherActivity.this);
                                Object books = booksResponse.parseGetBooksResponse(responseString);

                                if (books == null) {
                                    bookSyncError = true;
                                    lastUsercheck(jsonLogin);
                                }
                            }
                        });
            }
            // Fallback for a failed login when the app still has a user from earlier and the error
            // flag is set.
            if(!loginSuccess && InfluxAudioBookApplication.getUserManager().getUser() != null && responseError){
                lastUsercheck(jsonLogin);
            }
            return null;
        }

        private void lastUsercheck(JSONObject jsonLogin) {
            // The login string is itself used as the preference key to find the last user, whose
            // stored password is then read under LOGIN_USER_PASSWORD plus that user.
            String lastUser = SharedPreferencesUtils.getInstance().getValue(jsonLogin.optString("login", ""), String.class);
            if (!StringUtils.isNullOrEmpty(lastUser)) {
                String lastEmailPassword = SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_USER_PASSWORD + lastUser, String.class);
                // Restores the session only when the stored password equals the one just sent,
                // then reloads cached user and book data.
                if (!StringUtils.isNullOrEmpty(lastEmailPassword)
                        && lastEmailPassword.equals(jsonLogin.optString("password", ""))) {
                    InfluxAudioBookApplication.loginUserInShared(lastUser);
                    LauncherActivity.readStorageUserInfo(LauncherActivity.this.getApplicationContext());
                    LauncherActivity.readStorageBooksInfo(LauncherActivity.this.getApplicationContext());
                    // The offline-login flag is set only when the book parse has not failed.
                    if (!bookSyncError) {
                        InfluxAudioBookApplication.setErrorLogin(true);
                    }
                }
            }
        }
    }

    // Register device to get notification cloud
    private void registerDevice() {
        // The body holds a single deviceToken field; a failure to build it is only printed.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceToken", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every outcome is only logged, including exceptions thrown inside the handler callbacks,
        // which arrive through onUserException.
        WebserviceHttpClient.syncPost(LauncherActivity.this, "https://api.audiobook-portal.example/v1/device", jsonObject,
            new TextHttpResponseHandler() {
                @Override
                public void onUserException(Throwable error) {
                    super.onUserException(error);
                    Log.e("RegisterDevice", error.getMessage());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e("RegisterDevice", "RegisterDevice onFailure: " + responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Log.i("RegisterDevice", "RegisterDevice onSuccess: " + responseString);
                }
            }
        );
    }
}
