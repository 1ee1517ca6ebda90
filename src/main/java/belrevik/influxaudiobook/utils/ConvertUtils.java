/*
 * Formats seconds as decimal minutes with two places, so 90 gives "1.50", not "1:30".
 */
package belrevik.influxaudiobook.utils;

public class ConvertUtils {

    public static String convertSecondsToMin(int time) {
        float progressMinutes = ((float) time / 60);
        String stringMinutes = String.format("%.2f", progressMinutes);
        return stringMinutes;
    }
}
