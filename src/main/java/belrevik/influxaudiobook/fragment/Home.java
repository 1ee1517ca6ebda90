/*
 * A home screen fragment that picks its layout from the logged-in user's role and offers language
 * choices that lead to the Books screen. For teachers, each choice also sets a library type. Work
 * happens in a fixed order: the constructor sets layoutId, initComponent binds the views for that
 * role, and initListeners wires clicks on those same views, so the role switches in all three must
 * agree. Each resume asks for any missing media or storage permissions, and the activity finishes
 * if the first one is denied. A background task re-checks the device ID with the web service at
 * most once per 24 hours and logs the user off when no user is loaded.
 */
package belrevik.influxaudiobook.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import belrevik.influxaudiobook.R;
import belrevik.influxaudiobook.activity.LoginActivity;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.model.User;
import belrevik.influxaudiobook.model.enums.EnumLanguages;
import belrevik.influxaudiobook.model.enums.EnumTeacherType;
import belrevik.influxaudiobook.model.enums.EnumUserRole;
import belrevik.influxaudiobook.requests.APILoginMethodsResponse;
import belrevik.influxaudiobook.requests.APILoginMethodsSender;
import belrevik.influxaudiobook.requests.WebserviceHttpClient;
import belrevik.influxaudiobook.utils.DateFunctions;
import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;
import belrevik.influxaudiobook.utils.SharedPreferencesUtils;

import org.json.JSONObject;

/**
 * Logging off clears the stored login keys and replaces the host activity with LoginActivity.
 */
public class Home extends BaseFragment{

    /**
     * Bound only for the STUDENT and STUDY_HALL roles; they stay null for teachers.
     */
    private Button btnSelectEnglishLanguage = null;
    private Button btnSelectSpanishLanguage = null;

    /**
     * Bound only for the TEACHER role, one view per language and library pair; null for other
     * roles.
     */
    private RelativeLayout btnSelectEnglishLanguageStudent = null;
    private RelativeLayout btnSelectEnglishLanguageProfessor = null;
    private RelativeLayout btnSelectEnglishLanguageTests = null;

    private RelativeLayout btnSelectSpanishLanguageStudent = null;
    private RelativeLayout btnSelectSpanishLanguageProfessor = null;
    private RelativeLayout btnSelectSpanishLanguageTests = null;

    /**
     * The layout has to be known before the view is inflated, so it is chosen here from the
     * current role. No user, a null or INVALID role, or any exception falls back to
     * home_graduation. A valid role outside the three cases leaves layoutId unchanged.
     */
    public Home() {
        try {
            if (InfluxAudioBookApplication.getUserManager() != null &&
                InfluxAudioBookApplication.getUserManager().getUser() != null &&
                InfluxAudioBookApplication.getUserManager().getUser().getRole() != null &&
                !InfluxAudioBookApplication.getUserManager().getUser().getRole().equals(EnumUserRole.INVALID)) {
                switch (InfluxAudioBookApplication.getUserManager().getUser().getRole().getReferenceCode()) {
                    case STUDENT:
                        layoutId = R.layout.home_graduation;
                        break;
                    case TEACHER:
                        layoutId = R.layout.home_professor;
                        break;
                    case STUDY_HALL:
                        layoutId = R.layout.home_studyhall;
                        break;
                }
            } else {
                layoutId = R.layout.home_graduation;
            }
        } catch (Exception e) {
            layoutId = R.layout.home_graduation;
        }
    }

    /**
     * Runs on every resume, so a permission denied in settings is requested again when the user
     * comes back.
     */
    @Override
    public void onResume() {
        super.onResume();

        verifyPermissions();
    }

    /**
     * The request is made only when a checked permission is missing, but INTERNET and
     * ACCESS_NETWORK_STATE are added to the request without being checked. All branches use
     * request code 1, which onRequestPermissionsResult matches.
     */
    private void verifyPermissions() {

        // Android 13 replaced broad storage reads with per-media permissions, so each API range
        // checks a different set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //API >= 33
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.POST_NOTIFICATIONS,
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE
                };
                requestPermissions(permissions, 1);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //API 30 - 32
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
                requestPermissions(permissions, 1);
            }
        } else {
            //API <= 29
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE
                };
                requestPermissions(permissions, 1);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initComponent(View view) {

        setHasOptionsMenu(true);
        setToolbarTitle(R.drawable.img_logo);

        User user = InfluxAudioBookApplication.getUserManager().getUser();

        // With no user loaded, logOff finishes the activity and the receiver below is never
        // registered.
        if(user == null) {
            logOff();
        } else {

            switch (user.getRole().getReferenceCode()) {
                case STUDENT:
                case STUDY_HALL:
                    btnSelectEnglishLanguage = view.findViewById(R.id.btnSelecionarIngles);
                    btnSelectSpanishLanguage = view.findViewById(R.id.btnSelecionarEspanhol);
                    break;

                case TEACHER:
                    btnSelectEnglishLanguageStudent = view.findViewById(R.id.btnSelecionarInglesAluno);
                    btnSelectEnglishLanguageProfessor = view.findViewById(R.id.btnSelecionarInglesProfessor);
                    btnSelectEnglishLanguageTests = view.findViewById(R.id.btnSelecionarInglesTestes);

                    btnSelectSpanishLanguageStudent = view.findViewById(R.id.btnSelecionarEspanholAluno);
                    btnSelectSpanishLanguageProfessor = view.findViewById(R.id.btnSelecionarEspanholProfessor);
                    btnSelectSpanishLanguageTests = view.findViewById(R.id.btnSelecionarEspanholTestes);
                    break;

                // Any role other than the three handled ones is logged off.
                default:
                    logOff();
                    break;
            }

            setSoftInptMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

            // The registration is undone in onDestroyView. Until then, player notifications from
            // the app's local broadcasts reach messageReceiver.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK));
        }
    }

    /**
     * Acts only when the extras contain NOTIFY_AUDIO_END with the value false. An intent with the
     * flag set to true, or without the key, is ignored.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras().containsKey(InfluxAudioBookConstants.NOTIFY_AUDIO_END) && intent.getBooleanExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_END, false) == false) {
                showHidePlayer(false);
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Pairs with the registration in initComponent so the receiver does not outlive this
        // fragment's view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        super.onDestroyView();
    }

    @Override
    protected void initListeners() {
        // Without a user, or with a role it doesn't handle, initComponent has already sent the user
        // back to login.
        if (InfluxAudioBookApplication.getUserManager().getUser() == null || getActivity().isFinishing()) {
            return;
        }

        // Must follow the same role switch as initComponent. A button used here for a role whose
        // layout was not bound would be null.
        switch(InfluxAudioBookApplication.getUserManager().getUser().getRole().getReferenceCode()) {
            case STUDENT:
            case STUDY_HALL:
                // Students and study hall users only choose a language; the library type is left
                // as it is.
                btnSelectEnglishLanguage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InfluxAudioBookApplication.getUserManager().setSelectedLanguage(EnumLanguages.ENGLISH);
                        switchContent(new Books(), true);
                    }
                });
                btnSelectSpanishLanguage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InfluxAudioBookApplication.getUserManager().setSelectedLanguage(EnumLanguages.SPANISH);
                        switchContent(new Books(), true);
                    }
                });
                break;

            case TEACHER:
                // Each teacher button sets both the language and the library type (STUDENT,
                // TEACHER or TESTS) before opening Books, which reads them from the user manager.
                btnSelectEnglishLanguageStudent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InfluxAudioBookApplication.getUserManager().setSelectedLanguage(EnumLanguages.ENGLISH);
                        InfluxAudioBookApplication.getUserManager().setSelectedLibrary(EnumTeacherType.STUDENT);
                        switchContent(new Books(), true);
                    }
                });
                btnSelectEnglishLanguageProfessor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InfluxAudioBookApplication.getUserManager().setSelectedLanguage(EnumLanguages.ENGLISH);
                        InfluxAudioBookApplication.getUserManager().setSelectedLibrary(EnumTeacherType.TEACHER);
                        switchContent(new Books(), true);
                    }
                });
                btnSelectEnglishLanguageTests.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InfluxAudioBookApplication.getUserManager().setSelectedLanguage(EnumLanguages.ENGLISH);
                        InfluxAudioBookApplication.getUserManager().setSelectedLibrary(EnumTeacherType.TESTS);
                        switchContent(new Books(), true);
                    }
                });


                btnSelectSpanishLanguageStudent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InfluxAudioBookApplication.getUserManager().setSelectedLanguage(EnumLanguages.SPANISH);
                        InfluxAudioBookApplication.getUserManager().setSelectedLibrary(EnumTeacherType.STUDENT);
                        switchContent(new Books(), true);
                    }
                });
                btnSelectSpanishLanguageProfessor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InfluxAudioBookApplication.getUserManager().setSelectedLanguage(EnumLanguages.SPANISH);
                        InfluxAudioBookApplication.getUserManager().setSelectedLibrary(EnumTeacherType.TEACHER);
                        switchContent(new Books(), true);
                    }
                });
                btnSelectSpanishLanguageTests.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InfluxAudioBookApplication.getUserManager().setSelectedLanguage(EnumLanguages.SPANISH);
                        InfluxAudioBookApplication.getUserManager().setSelectedLibrary(EnumTeacherType.TESTS);
                        switchContent(new Books(), true);
                    }
                });
                break;

            default:
                logOff();
                break;
        }
    }

    @Override
    protected void initData() {
        // Starts a new task on each initData call; the 24-hour check in verifyMultiLoginDevices
        // keeps most of these runs from calling the service.
        new VerifyDeviceAsyncTask(getActivity()).execute();
    }

    /**
     * Keeps the activity so the background work can post logOff to the UI thread.
     */
    private class VerifyDeviceAsyncTask extends AsyncTask<Void, Void, Void> {
        private Activity ctx;

        public VerifyDeviceAsyncTask(Activity context) {
            this.ctx = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs off the main thread, so the web service call does not block the UI.
            verifyMultiLoginDevices(ctx);

            return null;
        }
    }

    /**
     * The last-check time is cleared too, so the device is verified again on the next login.
     */
    private void logOff() {
        SharedPreferencesUtils.getInstance().clear(InfluxAudioBookConstants.LOGIN_LOGGED);
        SharedPreferencesUtils.getInstance().clear(InfluxAudioBookConstants.LOGIN_USER_PASSWORD);
        SharedPreferencesUtils.getInstance().clear(InfluxAudioBookConstants.LOGIN_RESPONSE);
        SharedPreferencesUtils.getInstance().clear(InfluxAudioBookConstants.BOOKS_RESPONSE);

        SharedPreferencesUtils.getInstance().clear(InfluxAudioBookConstants.LOGIN_USER_DEVICEID_LAST_CHECK);

        Intent it = new Intent(getActivity(), LoginActivity.class);
        // The host activity is finished after the start so the user cannot return to Home with the
        // back button.
        startActivity(it);
        getActivity().finish();
    }

    /**
     * Decides whether a device verification is due, sends it, and records the check time only when
     * the response parses as verified.
     */
    private void verifyMultiLoginDevices(Activity context) {

        String deviceId = SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_USER_DEVICEID, String.class);
        String deviceIdLastCheck = SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_USER_DEVICEID_LAST_CHECK, String.class);
        // The same pattern is used to save the check time on success and to parse it back below.
        // The two must stay in sync.
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date_now = Calendar.getInstance().getTime();
        // The time is taken before the request, so a success stores when the check started, not
        // when the response came back.
        String date_nowSTR = date_format.format(date_now);

        // Stays 0 when there is no saved check; that case is handled by the null test below.
        double hoursDiff = 0;

        if(deviceIdLastCheck != null) {
            Date lastSavedDate = DateFunctions.getDateByString(deviceIdLastCheck, "yyyy/MM/dd HH:mm:ss");

            // Difference in milliseconds between now and the saved check time.
            long diff = date_now.getTime() - lastSavedDate.getTime();

            // whole hours since the last check
            long seconds = diff / 1000;
            long minutes = seconds / 60;
            // Integer division drops fractions. For example, 90,000,000 ms gives 90,000 s, then
            // 1,500 min, then 25 h, which passes the > 24 test. 24 h 59 min gives 24, which does
            // not.
            long hours = minutes / 60;

            hoursDiff = hours;
        }

        // Re-check the device when it was never checked or the last check is more than a day old
        if((hoursDiff > 24 && InfluxAudioBookApplication.hasInternetConnection() && deviceId != null) || deviceIdLastCheck == null) {
            // getActivity is used here while ctx is used for runOnUiThread. Both refer to the
            // fragment's host activity.
            APILoginMethodsSender apiLoginMethodsSender = new APILoginMethodsSender(getActivity());

            User user = InfluxAudioBookApplication.getUserManager().getUser();

            // Without a user there is nothing to verify, so the session is ended instead.
            if(user != null) {
                JSONObject params = apiLoginMethodsSender.buildGetVerifyDeviceID(user, deviceId);
                WebserviceHttpClient.syncPost(getActivity(), "https://api.audiobook.example/device", params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // The parse result is ignored on failure, and no check time is saved. The
                        // next run therefore tries again, as long as more than 24 hours have
                        // passed since the last successful check.
                        APILoginMethodsResponse apiLoginMethodsResponse = new APILoginMethodsResponse(getActivity());
                        apiLoginMethodsResponse.parseGetVerifyDeviceID(responseString);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        APILoginMethodsResponse apiLoginMethodsResponse = new APILoginMethodsResponse(getActivity());
                        boolean verify = apiLoginMethodsResponse.parseGetVerifyDeviceID(responseString);

                        // Only a verified response moves the last-check time forward. Any other
                        // result leaves the old time, so the check can run again.
                        if(verify) {
                            SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_USER_DEVICEID_LAST_CHECK, date_nowSTR);
                        }
                    }
                });
            } else {
                // logOff starts an activity and finishes the host, so it is posted to the UI
                // thread from this background thread.
                context.runOnUiThread(() -> {
                    logOff();
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Only the first result is read. That is READ_MEDIA_IMAGES on API 33 and up,
            // READ_EXTERNAL_STORAGE on API 30 to 32, and WRITE_EXTERNAL_STORAGE below. An empty
            // array, which can happen when the request is interrupted, also finishes the activity.
            if (grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                getActivity().finish();
            }
        }
    }
}
