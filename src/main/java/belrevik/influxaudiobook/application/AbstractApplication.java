package belrevik.influxaudiobook.application;

import android.app.Application;

/**
 * The base of the app's Application class.
 */
public abstract class AbstractApplication extends Application {
}
