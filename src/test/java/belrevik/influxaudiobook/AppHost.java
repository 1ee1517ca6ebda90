package belrevik.influxaudiobook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import belrevik.influxaudiobook.services.PlaySoundService;

/**
 * The host's part, as a device would do it: starts the app's first activity, starts each activity
 * the app asks for, and lets the app's clock and background threads run.
 */
public class AppHost {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    private final PlaySoundService service;
    /** How the user answers the app's permission requests. */
    public boolean refusePermissions = false;

    /**
     * The device's id, and the app's service, which the system creates for bindService and
     * hands the start intents to.
     */
    public AppHost() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device-1");
        service = Robolectric.buildService(PlaySoundService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaySoundService.class),
                service.onBind(new Intent(app, PlaySoundService.class)));
        ShadowMediaPlayer.setMediaInfoProvider(AppHost::mediaInfo);
    }

    /**
     * The device's decoder: Robolectric's media player learns each prepared file's duration from
     * the file itself, a WAV (its data size over its byte rate).
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            byte[] header = new byte[44];
            try (InputStream in = new FileInputStream((String) field.get(source))) {
                if (in.read(header) < header.length) {
                    return null;
                }
            }
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            return new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0);
        } catch (ReflectiveOperationException | IOException e) {
            return null;
        }
    }

    public PlaySoundService service() {
        return service;
    }

    public Activity start(Class<? extends Activity> first) {
        open(new Intent(RuntimeEnvironment.getApplication(), first));
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the app for the given time, its clock in step with real time so its threads keep up.
     */
    public Activity run(long millis) throws InterruptedException {
        return runUntil(() -> false, millis);
    }

    /**
     * Runs the app until an activity of the class is on top, for at most the given time.
     */
    public Activity runUntilOn(Class<? extends Activity> cls, long maxMillis) throws InterruptedException {
        return runUntil(() -> cls.isInstance(current()), maxMillis);
    }

    /**
     * Runs the app until the condition holds, for at most the given time.
     */
    public Activity runUntil(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        for (long passed = 0; passed < maxMillis && !condition.getAsBoolean(); passed += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                service.onStartCommand(next, 0, 1);
            }
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) {
                    open(next);
                } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                    answerPermissions(next);
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                    if (i == stack.size() - 1) {
                        controller.pause();
                    }
                    controller.stop().destroy();
                    stack.remove(i);
                    if (i == stack.size() && i > 0) {
                        stack.get(i - 1).restart().start().resume();
                    }
                }
            }
        }
        return current();
    }

    /** Ends the app's activities, as when its process ends. */
    public void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isDestroyed()) {
                if (i == stack.size() - 1 && !activity.isFinishing()) {
                    stack.get(i).pause();
                }
                stack.get(i).stop().destroy();
            }
        }
        stack.clear();
    }

    /** The user answers the system's permission dialog. */
    private void answerPermissions(Intent request) {
        String[] permissions = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[permissions.length];
        Arrays.fill(results, refusePermissions ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
        if (!refusePermissions) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(current()).receiveResult(request, Activity.RESULT_OK, answer);
    }

    /** Opens an activity of the app, above the current one. */
    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (previous != null && !previous.get().isFinishing()) {
                previous.pause();
            }
            // the system hands the activity its own copy of the intent
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            stack.add(Robolectric.buildActivity(cls, Intent.CREATOR.createFromParcel(parcel)).setup());
            parcel.recycle();
            if (previous != null && !previous.get().isFinishing()) {
                previous.stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
