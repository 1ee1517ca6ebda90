/*
 * Signs a user in. The activity checks the e-mail and password fields and builds a User from them
 * plus device details. A background task then posts the credentials and, if that succeeds, fetches
 * the book list before opening DownloadMaterialActivity. loginLog gathers timestamped steps from
 * validation, the task and its HTTP callbacks, and is passed to the error dialogs. When the server
 * path fails, lastUsercheck can still accept the login if values saved in shared preferences match
 * the typed password.
 */
package belrevik.influxaudiobook.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;
import java.util.List;

import belrevik.influxaudiobook.BuildConfig;
import belrevik.influxaudiobook.R;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.fragment.InfluxAudioBookMenu;
import belrevik.influxaudiobook.model.Book;
import belrevik.influxaudiobook.model.User;
import belrevik.influxaudiobook.model.enums.EnumUserRole;
import belrevik.influxaudiobook.requests.APIBooksMethodsResponse;
import belrevik.influxaudiobook.requests.APILoginMethodsResponse;
import belrevik.influxaudiobook.requests.APILoginMethodsSender;
import belrevik.influxaudiobook.requests.WebserviceHttpClient;
import belrevik.influxaudiobook.utils.AlertUtils;
import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;
import belrevik.influxaudiobook.utils.SharedPreferencesUtils;
import belrevik.influxaudiobook.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";
    Activity activity;
    private EditText edLogin = null;
    private EditText edPassword = null;
    private Button btnLogin = null;
    /**
     * Static, so it outlives any one activity instance. isValid sets it from the typed fields, the
     * login success handler replaces it with the parsed server user, and the failure paths set it
     * back to null.
     */
    private static User user = null;
    private String serverResp = null;
    private String password = null;
    private String login = null;
    /**
     * Shared by the activity, the task and every HTTP callback, which all append to it. The
     * finished text is handed to AlertUtils.showMessageWithLog so the user sees the whole trail of
     * the attempt.
     */
    private StringBuilder loginLog = new StringBuilder();

    public LoginActivity() {
        super(R.layout.login);
    }

    @Override
    protected void initListeners() {
        // Window.setStatusBarColor exists only from API 21 (Lollipop), so older releases skip the
        // call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.white));
        }

        btnLogin.setOnClickListener(view -> {
            // A new task is built on every valid tap because an AsyncTask instance can be executed
            // only once.
            if (isValid()) {
                LoginUserAsyncTask task = new LoginUserAsyncTask(this);
                task.execute();
            }
        });
    }

    @Override
    protected void initComponents() {
        edLogin = findViewById(R.id.edLogin);
        edPassword = findViewById(R.id.edSenha);
        btnLogin = findViewById(R.id.btnLogin);
    }

    @Override
    protected void initData() {
        // Starts a fresh trail each time initData runs, so steps from an earlier screen visit are
        // not carried into new error dialogs.
        if (loginLog.length() > 0) {
            loginLog = new StringBuilder();
        }

        String loggedUser = SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_USER_EMAIL, String.class);
        if (StringUtils.hasValue(loggedUser)) {
            edLogin.setText(loggedUser);
            loginLog.append(Calendar.getInstance().getTime().toString() + "* Usuário já logado: " + loggedUser + "\n_____\n");
        }

        // The alert shows only when the extra is present and true; a missing extra falls back to
        // false and shows nothing.
        if (getIntent().hasExtra(InfluxAudioBookMenu.ERROR_VALIDATING_USER_AUTHENTICATED) &&
                getIntent().getBooleanExtra(InfluxAudioBookMenu.ERROR_VALIDATING_USER_AUTHENTICATED, false)) {
            loginLog.append(Calendar.getInstance().getTime().toString() + "* Dados do usuário não encontrado\n_____\n");
            AlertUtils.showMessage(this,
                    getString(R.string.message_invalid_login),
                    getString(R.string.message_error_validating_login));
        }
    }

    @Override
    protected void initFragments(Bundle savedInstanceState) {

    }

    private boolean isValid() {
        // Cleared first, so a validation that fails on an empty field leaves no password from an
        // earlier attempt for writeLastLogin to save.
        password = null;
        if (!StringUtils.hasValue(edLogin.getText().toString())) {
            loginLog.append(Calendar.getInstance().getTime().toString() + "* E-mail não preenchido\n_____\n");
            AlertUtils.showMessage(this, getString(R.string.label_attention), getString(R.string.message_login_need_email));
            return false;
        }

        if (!StringUtils.hasValue(edPassword.getText().toString())) {
            loginLog.append(Calendar.getInstance().getTime().toString() + "* Senha não preenchida\n_____\n");
            AlertUtils.showMessage(this, getString(R.string.label_attention), getString(R.string.message_login_need_password));
            return false;
        }

        String deviceSN = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String androidVersion = android.os.Build.VERSION.RELEASE;
        String deviceModel = getDeviceName();

        // Removes all whitespace, not just the ends. For example " ab c " becomes "abc", for the
        // password and the login alike.
        password = edPassword.getText().toString().trim().replaceAll("\\s+", "");
        login = edLogin.getText().toString().trim().replaceAll("\\s+", "");

        // The real password is never written to the log; only the masked placeholder is.
        loginLog.append(Calendar.getInstance().getTime()
                + "* Dados preenchidos\n Login: \"" + login + "\"\n"
                + " Senha: \"***\"\n"
                + " Aparelho: " + deviceModel + "\n"
                + " Versão Android: " + androidVersion + "\n"
                + " Versão AudioBook: " + BuildConfig.VERSION_NAME + "\n_____\n");

        // Built only after both fields passed the empty checks above, together with the device's
        // ANDROID_ID and display name.
        user = new User(login, password, deviceSN, deviceModel);
        return true;
    }

    private void saveUserData() {
        writeLastLogin();
    }

    private void writeLastLogin() {
        // Grava no usuario ultimo login feito
        SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_LOGGED, true);
        // The e-mail comes from the application's user manager, not from the text field.
        // onPostExecute calls this only after checking that the manager holds a user.
        SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_USER_EMAIL, InfluxAudioBookApplication.getUserManager().getUser().getEmail());
        SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_USER_PASSWORD, password);
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The match is case-sensitive. Manufacturer "acme" with model "acme X1" gives "Acme X1",
        // and with model "X1" it gives "Acme X1" by prefixing the capitalised manufacturer.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns this app's package versionName, not the OS release. If the lookup throws any
     * exception, it returns a fixed error text instead.
     */
    public String getAndroidVerion() {
        String strAndroidVersion = null;
        try {
            PackageInfo packageInfo = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0);
            strAndroidVersion = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            strAndroidVersion = "Erro ao pegar versão Android";
        }

        return strAndroidVersion;
    }

    /**
     * Returns "" for null or empty input and changes only the first character. For example "pixel"
     * becomes "Pixel", and "Pixel" is returned unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs the requests
     * off it. The boolean flags below are set by the HTTP callbacks and lastUsercheck, then read
     * in onPostExecute to choose between navigation and an error dialog.
     */
    private class LoginUserAsyncTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        private boolean loginSuccess = false;
        private boolean bookSyncError = false;
        /**
         * Set only by lastUsercheck when no value is stored under the typed login.
         */
        private boolean firstLogin = false;
        private Activity ctx;
        private String login;

        public LoginUserAsyncTask(Activity context) {
            this.ctx = context;
        }

        @Override
        protected void onPreExecute() {
            // The final true makes the dialog indeterminate. It stays up until onPostExecute
            // dismisses it.
            progressDialog = ProgressDialog.show(
                    this.ctx,
                    this.ctx.getString(R.string.message_login_signup),
                    this.ctx.getString(R.string.message_loading), true);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();

            // Success needs both the flag and a user in the application's user manager.
            if (loginSuccess && InfluxAudioBookApplication.getUserManager().getUser() != null) {
                saveUserData();
                startActivity(new Intent(LoginActivity.this, DownloadMaterialActivity.class));
                finish();
            } else {
                // The checks run in a fixed order: a book sync error wins first, then offline with
                // no stored login, and anything else gets the generic invalid-login message.
                if(bookSyncError){
                    AlertUtils.showMessageWithLog(getParent(), LoginActivity.this, getString(R.string.message_book_request_error),"", loginLog);
                } else if (!InfluxAudioBookApplication.hasInternetConnection() && firstLogin){
                    AlertUtils.showMessageWithLog(getParent(), LoginActivity.this, getString(R.string.message_no_internet_connection), getString(R.string.message_never_logged_before), loginLog);
                } else {
                    AlertUtils.showMessageWithLog(getParent(), LoginActivity.this, getString(R.string.message_invalid_login), getString(R.string.message_invalid_login_message), loginLog);
                }
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            loginLog.append(Calendar.getInstance().getTime().toString() + "* Efetuando login...\n_____\n");

            APILoginMethodsSender loginMethodsSender = new APILoginMethodsSender(LoginActivity.this);
            // With no user, no request is made and every flag stays false, so onPostExecute shows
            // the generic invalid-login message.
            if (user != null) {
                final JSONObject jsonLogin = loginMethodsSender.buildPostLogin(user);

                // Logs a masked copy, so the password sent in jsonLogin never reaches the log
                // text.
                loginLog.append(Calendar.getInstance().getTime().toString() + "* Servico de login:\nDados enviados: \n"+ maskPassword(jsonLogin) + "\n_____\n");
                WebserviceHttpClient.syncPost(LoginActivity.this, "https://api.portal.example/auth", jsonLogin, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        // Reset before parsing, so only a response with a valid role and a
                        // non-null e-mail can turn it back on.
                        loginSuccess = false;
                        APILoginMethodsResponse loginMethodsResponse = new APILoginMethodsResponse(LoginActivity.this);
                        user = loginMethodsResponse.parsePostLoginResponse(responseString);
                        // An INVALID role clears the user, stores the error flag and shows the
                        // invalid-login dialog straight away from this callback through
                        // runOnUiThread.
                        if (user.getRole().getReferenceCode().equals(EnumUserRole.INVALID)) {
                            user = null;
                            loginSuccess = false;
                            loginLog.append(Calendar.getInstance().getTime().toString() + "* Usuário não autorizado a usar o aplicativo\nDados recebidos: \n"+ responseString + "\n_____\n");
                            SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_RESPONSE_ERROR, true);
                            runOnUiThread(() -> AlertUtils.showMessageWithLog(getParent(), LoginActivity.this, getString(R.string.message_invalid_login), getString(R.string.message_invalid_login_message), loginLog));
                        } else {
                            loginLog.append(Calendar.getInstance().getTime().toString() + "* Login efetuado com sucesso\n_____\n");
                            // The token is stored, and the error flag cleared, only when the
                            // parsed user has an e-mail. Otherwise loginSuccess stays false and
                            // the raw response is logged.
                            if (user != null && user.getEmail() != null) {
                                SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_USER_TOKEN, user.getToken());
                                SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_RESPONSE_ERROR, false);
                                loginSuccess = true;
                            } else {
                                loginLog.append(Calendar.getInstance().getTime().toString() + "* Falha ao salvar usuário\nDados recebidos: \n" + responseString + "\n_____\n");
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        user = null;
                        loginSuccess = false;
                        loginLog.append(Calendar.getInstance().getTime().toString() + "* Falha no login\nDados recebidos: \n"+ responseString + "\n_____\n");
                        SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_RESPONSE_ERROR, true);
                    }
                });

                // These flags are read right after syncPost returns, so this branch relies on the
                // handler having already run by then.
                if (loginSuccess && user != null) {
                    loginLog.append(Calendar.getInstance().getTime().toString() + "* Login efetuado com sucesso - parte 2\n_____\n");
                    WebserviceHttpClient.syncGet(LoginActivity.this, "https://api.portal.example/book", new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            APIBooksMethodsResponse booksGetMethodsResponse = new APIBooksMethodsResponse(LoginActivity.this);
                            List<Book> bookList = booksGetMethodsResponse.parseGetBooksResponse(responseString);
                            // Set before the null check. A null book list turns it back off, while
                            // an empty but non-null list still counts as success.
                            loginSuccess = true;
                            InfluxAudioBookApplication.setErrorLogin(false);

                            if (bookList == null) {
                                loginLog.append(Calendar.getInstance().getTime().toString() + "* Lista de livros vazia\nretorno: " + responseString + "\n_____\n");
                                loginSuccess = false;
                                bookSyncError = true;
                                // bookSyncError stays true even if lastUsercheck then sets
                                // loginSuccess. Because onPostExecute tests loginSuccess first,
                                // matching stored credentials still let the user through.
                                lastUsercheck(jsonLogin, false);
                            } else {
                                loginLog.append(Calendar.getInstance().getTime().toString() + "* Livros baixados com sucesso\n_____\n");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // A failed book request has no fallback to stored credentials. With
                            // bookSyncError false, the user gets the offline or invalid-login
                            // message.
                            loginSuccess = false;
                            loginLog.append(Calendar.getInstance().getTime().toString() + "* Falha no serviço de livros\nServiço: \nbook\n Dados recebidos: \n"+ responseString + "\n_____\n");
                            SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_RESPONSE_ERROR, true);
                        }
                    });

                } else {
                    // Reached when the server login did not succeed. Passing true makes a
                    // stored-credential match also flag the application's login error.
                    lastUsercheck(jsonLogin, true);
                }

            }

            return null;
        }

        // Copia dos dados enviados para o log, sem a senha
        private String maskPassword(JSONObject json) {
            // String.valueOf on a null reference yields the text "null".
            if (json == null) {
                return String.valueOf(json);
            }
            try {
                // Re-parsing builds a separate object, so the jsonLogin sent to the server keeps
                // its real password. Only a "password" key is replaced, and a parse error logs "".
                JSONObject copy = new JSONObject(json.toString());
                if (copy.has("password")) {
                    copy.put("password", "***");
                }
                return copy.toString();
            } catch (JSONException e) {
                return "";
            }
        }

        private void lastUsercheck(final JSONObject jsonLogin, boolean loginfail) {
            // The lookup key is the sent login value itself, or "" if the JSON has no "login". The
            // value found is then used as the user identifier.
            String lastUser = SharedPreferencesUtils.getInstance().getValue(jsonLogin.optString("login", ""), String.class);
            if (!StringUtils.isNullOrEmpty(lastUser)) {
                // The password key is LOGIN_USER_PASSWORD with that identifier appended. For user
                // "u1" the key is the constant followed by "u1".
                String passLastUser = SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_USER_PASSWORD + lastUser, String.class);
                // Requires an exact match between the stored password and the password that was
                // just sent.
                if (!StringUtils.isNullOrEmpty(passLastUser) && passLastUser.equals(jsonLogin.optString("password", ""))) {
                    // Marks the stored user as logged in, then loads user and book data from
                    // storage through LauncherActivity.
                    InfluxAudioBookApplication.loginUserInShared(lastUser);
                    LauncherActivity.readStorageUserInfo(getApplicationContext());
                    LauncherActivity.readStorageBooksInfo(getApplicationContext());
                    if (loginfail) {
                        InfluxAudioBookApplication.setErrorLogin(true);
                    }
                    loginSuccess = true;
                }
            } else {
                // Only a missing stored value sets this. A stored user with a wrong password
                // leaves both flags unchanged.
                firstLogin = true;
            }
        }

    }

}
