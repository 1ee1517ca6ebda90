/*
 * Maps the three library kinds between enum constants, integer codes 1 to 3 and text names with
 * the LIBRARY_ prefix, and unknown text or codes yield null.
 */
package belrevik.influxaudiobook.model.enums;

public enum EnumTeacherType {
    STUDENT(1),
    TEACHER(2),
    TESTS(3);

    private static final String STR_STUDENT = "LIBRARY_STUDENT";
    private static final String STR_TEACHER = "LIBRARY_TEACHER";
    private static final String STR_TESTS = "LIBRARY_TESTS";

    private int type = 0;

    private EnumTeacherType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    /**
     * strType must not be null and is compared to the prefixed names ignoring case, so
     * "library_tests" gives TESTS but plain "TESTS" gives null.
     */
    public static EnumTeacherType getType(String strType) {
        if (strType.equalsIgnoreCase(STR_STUDENT)) {
            return STUDENT;
        } else if (strType.equalsIgnoreCase(STR_TEACHER)) {
            return TEACHER;
        } else if (strType.equalsIgnoreCase(STR_TESTS)) {
            return TESTS;
        }

        return null;
    }

    /**
     * Codes outside 1 to 3, including 0, give null.
     */
    public static EnumTeacherType getEnumUserByType(int type) {
        switch (type) {
            case 1:
                return STUDENT;
            case 2:
                return TEACHER;
            case 3:
                return TESTS;
            default:
                return null;
        }
    }

}
