/*
 * Holds a book parsed from a webservice JSON object, with its audios, lessons, levels and
 * libraries built as nested model lists. Only the reference code decides equality and hash, so a
 * Book made from a code alone can be looked up in a list of parsed books. The duration is never
 * read from the JSON; it stays 0 until setDuration stores a total.
 */
package belrevik.influxaudiobook.model;

import belrevik.influxaudiobook.requests.JSONParserManager;

import org.json.JSONObject;

import java.util.List;

/**
 * Equal by reference code, so a Book built from a code finds the full book in a list.
 */
public class Book {

    private String referenceCode = null;
    private String name = null;
    private String description = null;
    private String image = null;
    /**
     * In seconds, the sum of its audios as the book list computes it.
     */
    private int duration = 0;
    private List<Audio> audios = null;
    private List<Lesson> lessons = null;
    private List<Level> levels = null;
    private List<Library> libraries = null;

    public Book(String referenceCode) {
        this.referenceCode = referenceCode;
    }

    /**
     * Text fields stay null when the key is missing, JSON null or an empty string.
     */
    public Book(JSONObject obj) {
        if (!JSONParserManager.isNullOrEmpty(obj, "referenceCode")) {
            this.referenceCode = obj.optString("referenceCode");
        }
        if (!JSONParserManager.isNullOrEmpty(obj, "name")) {
            this.name = obj.optString("name");
        }
        if (!JSONParserManager.isNullOrEmpty(obj, "description")) {
            this.description = obj.optString("description");
        }
        if (!JSONParserManager.isNullOrEmpty(obj, "image")) {
            this.image = obj.optString("image");
        }
        // Each list is null when its key holds no array; otherwise it has one element per object
        // entry, and non-object entries are skipped. Every element class needs a public JSONObject
        // constructor, or listFrom throws IllegalStateException.
        this.audios = JSONLists.listFrom(obj.optJSONArray("audios"), Audio.class);
        this.lessons = JSONLists.listFrom(obj.optJSONArray("lessons"), Lesson.class);
        this.levels = JSONLists.listFrom(obj.optJSONArray("levels"), Level.class);
        this.libraries = JSONLists.listFrom(obj.optJSONArray("libraries"), Library.class);
    }

    public String getReferenceCode() {
        return referenceCode;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public List<Audio> getAudios() {
        return audios;
    }

    public List<Lesson> getLessons() {
        return lessons;
    }

    public List<Level> getLevels() {
        return levels;
    }

    public List<Library> getLibraries() {
        return libraries;
    }

    @Override
    public boolean equals(Object other) {
        // A null reference code makes the result false; description, image, duration and the lists
        // are ignored.
        return other instanceof Book && referenceCode != null
                && referenceCode.equals(((Book) other).referenceCode);
    }

    @Override
    public int hashCode() {
        // Agrees with equals; a book without a code hashes to 0.
        return referenceCode == null ? 0 : referenceCode.hashCode();
    }
}
