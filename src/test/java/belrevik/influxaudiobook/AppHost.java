package belrevik.influxaudiobook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, as a device would do it: starts the app's first activity, starts each activity
 * the app asks for, and lets the app's clock and background threads run.
 */
public class AppHost {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    public Activity start(Class<? extends Activity> first) {
        open(new Intent(RuntimeEnvironment.getApplication(), first));
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the app for the given time of its clock, in steps that also give its threads real time.
     */
    public Activity run(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                open(next);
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

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (previous != null && !previous.get().isFinishing()) {
                previous.pause();
            }
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            if (previous != null && !previous.get().isFinishing()) {
                previous.stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
