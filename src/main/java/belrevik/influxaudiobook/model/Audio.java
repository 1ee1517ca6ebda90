/*
 * Holds one audio track parsed from a webservice JSON object, plus playback state that the app
 * sets later: the lesson name, whether it is playing and the position reached. Identity rests only
 * on the reference code, so an Audio built from a code alone matches the parsed one in lists and
 * hash sets. Sorting goes by name first.
 */
package belrevik.influxaudiobook.model;

import belrevik.influxaudiobook.requests.JSONParserManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Equal by reference code; ordered by name, then reference code.
 */
public class Audio implements Comparable<Audio> {

    private String referenceCode = null;
    private String name = null;
    private String url = null;
    private ArrayList<String> images = null;
    /**
     * In seconds.
     */
    private int duration = 0;
    private String lessonName = null;
    private boolean playing = false;
    /**
     * In milliseconds, where a professor test stopped.
     */
    private double currentPosition = 0;

    public Audio(String referenceCode) {
        this.referenceCode = referenceCode;
    }

    /**
     * Each text field stays null when its key is missing, JSON null or an empty string, so callers
     * test for null rather than for "". A missing or non-numeric duration reads 0. The images list
     * stays null, not empty, when the key holds no array.
     */
    public Audio(JSONObject obj) {
        if (!JSONParserManager.isNullOrEmpty(obj, "referenceCode")) {
            this.referenceCode = obj.optString("referenceCode");
        }
        if (!JSONParserManager.isNullOrEmpty(obj, "name")) {
            this.name = obj.optString("name");
        }
        if (!JSONParserManager.isNullOrEmpty(obj, "url")) {
            this.url = obj.optString("url");
        }
        this.duration = obj.optInt("duration", 0);
        JSONArray array = obj.optJSONArray("images");
        if (array != null) {
            this.images = new ArrayList<>();
            // Every entry is read through optString, so a non-string entry such as 3 is kept as
            // the text "3".
            for (int i = 0; i < array.length(); i++) {
                this.images.add(array.optString(i));
            }
        }
    }

    public String getReferenceCode() {
        return referenceCode;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public int getDuration() {
        return duration;
    }

    public String getLessonName() {
        return lessonName;
    }

    public void setLessonName(String lessonName) {
        this.lessonName = lessonName;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setIsPlaying(boolean playing) {
        this.playing = playing;
    }

    public double getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(double currentPosition) {
        this.currentPosition = currentPosition;
    }

    @Override
    public boolean equals(Object other) {
        // A null reference code makes the result false; otherwise only the codes are compared, so
        // name, url and playback state play no part.
        return other instanceof Audio && referenceCode != null
                && referenceCode.equals(((Audio) other).referenceCode);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal codes give equal hashes, and an audio without a code hashes to
        // 0.
        return referenceCode == null ? 0 : referenceCode.hashCode();
    }

    @Override
    public int compareTo(Audio other) {
        // Names are compared without case, so "abc" and "ABC" tie and fall through to the
        // case-sensitive code comparison. String.valueOf turns a null name or code into the text
        // "null", so a null name sorts as if it were that word.
        int result = String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
        return result != 0 ? result : String.valueOf(referenceCode).compareTo(String.valueOf(other.referenceCode));
    }
}
