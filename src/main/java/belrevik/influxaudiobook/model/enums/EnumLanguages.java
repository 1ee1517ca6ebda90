/*
 * Maps each supported language between its enum constant, a fixed integer code and a
 * case-insensitive name, and both lookups return null for unknown input.
 */
package belrevik.influxaudiobook.model.enums;

public enum EnumLanguages {
    ENGLISH(1),
    SPANISH(2);

    private static final String STR_ENGLISH = "ENGLISH";
    private static final String STR_SPANISH = "SPANISH";

    public static final String STR_PT_ENGLISH = "Inglês";
    public static final String STR_PT_SPANISH = "Espanhol";

    private int type = 0;

    private EnumLanguages(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    /**
     * strType must not be null; matching ignores case, so "english" gives ENGLISH and any other
     * text gives null.
     */
    public static EnumLanguages getType(String strType) {
        if (strType.equalsIgnoreCase(STR_ENGLISH)) {
            return ENGLISH;
        } else if (strType.equalsIgnoreCase(STR_SPANISH)) {
            return SPANISH;
        }

        return null;
    }

    /**
     * This is the reverse of getType(): 1 gives ENGLISH, 2 gives SPANISH and anything else gives
     * null.
     */
    public static EnumLanguages getEnumUserByType(int type) {
        switch (type) {
            case 1:
                return ENGLISH;
            case 2:
                return SPANISH;
            default:
                return null;
        }
    }

}
