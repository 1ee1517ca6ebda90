/*
 * Process-wide static state for the app: onCreate stores the application context, sets up the
 * image loader and the shared-preferences helper, and the static helpers that need a context read
 * that stored one, so they must not run before onCreate. Login state sits in shared preferences
 * under fixed keys; logging off copies those values to keys suffixed with the user's reference
 * code and clears the originals, and logging in copies a suffixed set back. Audio goes to an
 * audiobook_sounds folder on removable, primary external or internal storage, and its cache is
 * held in a retained cache.
 */
package belrevik.influxaudiobook.application;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.Map;

import belrevik.influxaudiobook.R;
import belrevik.influxaudiobook.model.User;
import belrevik.influxaudiobook.model.UserManager;
import belrevik.influxaudiobook.utils.AudioCache;
import belrevik.influxaudiobook.utils.ExternalStorageUtils;
import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;
import belrevik.influxaudiobook.utils.RetainCache;
import belrevik.influxaudiobook.utils.SharedPreferencesUtils;

public class InfluxAudioBookApplication extends AbstractApplication {

    public static String TAG = "InfluxAudioBookApplication";
    /**
     * Set in onCreate; getAppContext returns null before then, so every helper that uses it would
     * fail.
     */
    private static Context mainContext;
    /**
     * Overwritten by each getLocalStorage call, even on the branch that returns a different
     * folder.
     */
    private static String storagePath;
    private static RetainCache retainCache;
    /**
     * Null until audioCacheConfiguration runs.
     */
    private static AudioCache audioCache;
    public static UserManager userManager;
    private static boolean errorLogin;

    /**
     * @return the device id
     */
    public static String getDeviceID() {
        return Settings.Secure.getString(InfluxAudioBookApplication.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * @return the device model name
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, since getDeviceID, getLocalStorage and the other static helpers read
        // this context.
        mainContext = getApplicationContext();

        Log.e(InfluxAudioBookApplication.class.getSimpleName(), "Crashlytics OFF");

        // 20 means a 20 MB disk cache for downloaded images.
        initImageLoader(20);
        // Done here, ahead of the login helpers that call SharedPreferencesUtils.getInstance.
        SharedPreferencesUtils.init(getApplicationContext());
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * @return Application context
     */
    public static Context getAppContext() {
        return mainContext;
    }

    /**
     * Non-positive sizes fall back to 20; the value is megabytes, so 20 becomes 20 * 1024 * 1024 =
     * 20,971,520 bytes.
     */
    protected void initImageLoader(int cacheSize) {
        if (cacheSize <= 0)
            cacheSize = 20;

        // Loader threads run two below normal priority, keep one size per image in memory, name
        // disk files by an MD5 hash, and take the most recently queued task first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(cacheSize * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO).build();
        // ImageLoader is a singleton, so this configuration applies to the whole process.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Parks the current session's login values under keys suffixed with the user's reference code
     * so loginUserInShared can restore them, then clears the unsuffixed keys; with a null user
     * nothing is parked but the keys are still cleared.
     */
    public static void loggofUserFromShared(User user) {
        if (user != null) {
            // E.g. for reference code R1, the value under LOGIN_LOGGED is saved again under
            // LOGIN_LOGGED + "R1".
            SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_LOGGED + user.getReferenceCode(), SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_LOGGED, Boolean.class));
            SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_USER_PASSWORD + user.getReferenceCode(), SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_USER_PASSWORD, String.class));
            SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_RESPONSE + user.getReferenceCode(), SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_RESPONSE, String.class));
            SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.BOOKS_RESPONSE + user.getReferenceCode(), SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.BOOKS_RESPONSE, String.class));
            SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_USER_DEVICEID_LAST_CHECK + user.getReferenceCode(), SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_USER_DEVICEID_LAST_CHECK, String.class));
            // Also maps the user's email and influx code each to the reference code.
            SharedPreferencesUtils.getInstance().save(user.getEmail(), user.getReferenceCode());
            SharedPreferencesUtils.getInstance().save(user.getInfluxCode(), user.getReferenceCode());
        }
        SharedPreferencesUtils.getInstance().clear(InfluxAudioBookConstants.LOGIN_LOGGED);
        SharedPreferencesUtils.getInstance().clear(InfluxAudioBookConstants.LOGIN_USER_PASSWORD);
        SharedPreferencesUtils.getInstance().clear(InfluxAudioBookConstants.LOGIN_RESPONSE);
        SharedPreferencesUtils.getInstance().clear(InfluxAudioBookConstants.BOOKS_RESPONSE);
        SharedPreferencesUtils.getInstance().clear(InfluxAudioBookConstants.LOGIN_USER_DEVICEID_LAST_CHECK);

        // The login error entry is cleared but never parked, so it does not carry over to the next
        // login.
        SharedPreferencesUtils.getInstance().clear(InfluxAudioBookConstants.LOGIN_RESPONSE_ERROR);
    }

    /**
     * Inverse of the parking step in loggofUserFromShared: each suffixed value is copied back to
     * its unsuffixed key; the email and influx-code mappings are left as they are.
     */
    public static void loginUserInShared(String referenceCode) {
        SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_LOGGED, SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_LOGGED + referenceCode, Boolean.class));
        SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_USER_PASSWORD, SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_USER_PASSWORD + referenceCode, String.class));
        SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_RESPONSE, SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_RESPONSE + referenceCode, String.class));
        SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.BOOKS_RESPONSE, SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.BOOKS_RESPONSE + referenceCode, String.class));
        SharedPreferencesUtils.getInstance().save(InfluxAudioBookConstants.LOGIN_USER_DEVICEID_LAST_CHECK, SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_USER_DEVICEID_LAST_CHECK + referenceCode, String.class));
    }

    public static void logUserCrashlytics(User user) {
    }

    public static boolean isTablet() {
        // Read from resources, so the answer follows whichever resource qualifiers match the
        // current device.
        if (getAppContext().getResources().getBoolean(R.bool.isTablet))
            return true;
        else
            return false;
    }

    /**
     * Reuses the audio cache held by the retained cache if present; otherwise builds one with 1024
     * and the current local storage folder and stores it back, so later calls share that instance.
     */
    public static void audioCacheConfiguration() {
        retainCache = RetainCache.getOrCreateRetainableCache();
        audioCache = retainCache.mAudioRetainedCache;
        if (audioCache == null) {
            audioCache = new AudioCache(1024, getLocalStorage());
            retainCache.mAudioRetainedCache = audioCache;
        }
    }

    /**
     * Tries the removable card first, else the primary card, else internal storage; because of the
     * else-if, a removable card whose folder can't be made falls straight to internal storage
     * without trying the primary card.
     */
    public static String getLocalStorage() {
        Map<String, File> externalLocations = ExternalStorageUtils.getAllStorageLocations();
        File sdCard = externalLocations.get("sdCard");
        File externalSdCard = externalLocations.get("externalSdCard");


        if (externalSdCard != null) {
            // File.toString gives its path, so this yields the card path followed by
            // /audiobook_sounds/.
            storagePath = externalSdCard + "/audiobook_sounds/";
            File storagedir = new File(storagePath);
            if (storagedir.exists())
                return storagePath;

            if (storagedir.mkdir())
                return storagePath;
        } else if (sdCard != null) {
            storagePath = sdCard.getPath() + "/audiobook_sounds/";
            File storagedir = new File(storagePath);
            if (storagedir.exists()) {
                // An existing but unwritable folder on the primary card is replaced by the app's
                // external files folder audiobook_sounds, while storagePath keeps the unwritable
                // path.
                if(storagedir.canWrite()){
                    return storagePath;
                }
                else{
                    return getAppContext().getExternalFilesDir("audiobook_sounds").getAbsolutePath()+"/";
                }
            }

            // mkdir creates only the last level, so it fails when the parent folder is missing.
            if (storagedir.mkdir())
                return storagePath;
        }

        // Fall back to the app's internal files directory
        try {
            ContextWrapper cw = new ContextWrapper(getAppContext());
            File directory = cw.getFilesDir();
            storagePath = directory.getPath() + "/audiobook_sounds/";
            File storagedir = new File(storagePath);
            if (storagedir.exists()) {
                return storagePath;
            }

            if (storagedir.mkdir())
                return storagePath;

            // Returned even when mkdir fails, so callers may get a folder that does not exist.
            return storagePath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the internal-storage step throws.
        return "/";
    }

    /**
     * True if Wi-Fi or the mobile network reports connected; any exception, such as a null
     * NetworkInfo on a device without that network type, yields false.
     */
    public static boolean hasInternetConnection() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                return true;
            }
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    public static UserManager getUserManager() {
        // Created on first call with the application context and reused afterwards.
        if (userManager == null) {
            userManager = new UserManager(getAppContext());
        }
        return userManager;
    }

    public static AudioCache getAudioCache() {
        // Null until audioCacheConfiguration has run.
        return audioCache;
    }

    public static void setErrorLogin(boolean valor){
        errorLogin = valor;
    }

    public static boolean isErrorLogin(){
        return errorLogin;
    }
}
