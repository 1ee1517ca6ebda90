package belrevik.influxaudiobook.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFunctions {

    /**
     * Returns null when the text does not follow the pattern.
     */
    public static Date getDateByString(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
