package util;

import java.util.Date;

/** Framework layer: date helpers (Codename One's util.DateUtil). */
public final class DateUtils {
    private DateUtils() {
    }

    /** -1, 0 or 1 as {@code d1} is before, the same as or after {@code d2}. */
    public static int compare(Date d1, Date d2) {
        return com.codename1.util.DateUtil.compare(d1, d2);
    }

    public static int a(Date d1, Date d2) {
        return compare(d1, d2);
    }
}
