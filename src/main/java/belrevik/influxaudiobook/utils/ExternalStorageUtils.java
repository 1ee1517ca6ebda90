package belrevik.influxaudiobook.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import belrevik.influxaudiobook.application.InfluxAudioBookApplication;

public class ExternalStorageUtils {

    /**
     * "sdCard" is the primary external storage when it is mounted; "externalSdCard" is the root
     * of a second, removable volume when the device has one. Missing ones are left out.
     */
    public static Map<String, File> getAllStorageLocations() {
        Map<String, File> locations = new HashMap<>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            locations.put("sdCard", Environment.getExternalStorageDirectory());
        }
        Context context = InfluxAudioBookApplication.getAppContext();
        File[] dirs = context == null ? new File[0] : context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && Environment.isExternalStorageRemovable(dirs[i])) {
                String path = dirs[i].getPath();
                int index = path.indexOf("/Android/");
                locations.put("externalSdCard", new File(index > 0 ? path.substring(0, index) : path));
                break;
            }
        }
        return locations;
    }
}
