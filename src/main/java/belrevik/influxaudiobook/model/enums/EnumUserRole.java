/*
 * Maps user roles between enum constants, integer codes and text names, and falls back to INVALID
 * (code 0) rather than null for anything it does not recognise.
 */
package belrevik.influxaudiobook.model.enums;

public enum EnumUserRole {
    STUDENT(1),
    TEACHER(2),
    STUDY_HALL(3),
    INVALID(0);

    private static final String STR_STUDENT = "STUDENT";
    private static final String STR_TEACHER = "FRANCHISE_TEACHER";
    private static final String STR_STUDY_HALL = "STUDY_HALL";

    private int type = 0;

    private EnumUserRole(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    /**
     * The text for TEACHER is FRANCHISE_TEACHER, so "teacher" gives INVALID. Matching ignores
     * case, and strType must not be null.
     */
    public static EnumUserRole getType(String strType) {
        if (strType.equalsIgnoreCase(STR_STUDENT)) {
            return STUDENT;
        } else if (strType.equalsIgnoreCase(STR_TEACHER)) {
            return TEACHER;
        } else if (strType.equalsIgnoreCase(STR_STUDY_HALL)) {
            return STUDY_HALL;
        } else {
            return INVALID;
        }
    }

    /**
     * Code 0 and any code outside 1 to 3 both give INVALID.
     */
    public static EnumUserRole getEnumUserByType(int type) {
        switch (type) {
            case 1:
                return STUDENT;
            case 2:
                return TEACHER;
            case 3:
                return STUDY_HALL;
            default:
                return INVALID;
        }
    }

}
