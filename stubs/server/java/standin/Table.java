// Stand-in server: one table of the stand-in's data: typed columns (String, Long, Integer, Double,
// Date, Boolean) and rows. Column names are matched without regard to case.
// A date may be written relative to the server's today: "today", "today+3", "today-10 14:30", or to
// the minute its data was loaded (the server's start): "now", "now+90m", "now-11h30m".
package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Table {

    public final String name;
    /** Column name (as first declared) to type. */
    public final LinkedHashMap<String, String> columns = new LinkedHashMap<String, String>();
    public final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

    public Table(String name) {
        this.name = name;
    }

    /** The declared spelling of a column name, or null when the table has no such column. */
    public String column(String anyCase) {
        if (anyCase == null) {
            return null;
        }
        for (String c : columns.keySet()) {
            if (c.equalsIgnoreCase(anyCase)) {
                return c;
            }
        }
        return null;
    }

    public String typeOf(String column) {
        String c = column(column);
        return c == null ? null : columns.get(c);
    }

    /** Adds a column if the table lacks it (a written row may bring new columns). */
    public String ensureColumn(String name, String type) {
        String c = column(name);
        if (c == null) {
            columns.put(name, type == null ? "String" : type);
            c = name;
        }
        return c;
    }

    /** The highest ID plus one (1 for an empty table). */
    public long nextId() {
        long max = 0;
        String id = column("ID");
        if (id != null) {
            for (Map<String, Object> r : rows) {
                Object v = r.get(id);
                if (v instanceof Number && ((Number) v).longValue() > max) {
                    max = ((Number) v).longValue();
                }
            }
        }
        return max + 1;
    }

    /** The row whose key column equals the value, or null. */
    public Map<String, Object> find(String keyColumn, Object value) {
        String c = column(keyColumn);
        if (c == null) {
            return null;
        }
        for (Map<String, Object> r : rows) {
            if (Values.compare(r.get(c), value) == 0) {
                return r;
            }
        }
        return null;
    }

    /** Holds the typing rules shared by the data files, the wire and the queries. */
    public static final class Values {
        private Values() {
        }

        private static final java.util.regex.Pattern RELATIVE = java.util.regex.Pattern.compile(
                "(?i)today\\s*(?:([+-])\\s*(\\d+))?(?:\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");
        private static final java.util.regex.Pattern FROM_START = java.util.regex.Pattern.compile(
                "(?i)now\\s*(?:([+-])\\s*(?:(\\d+)h)?(?:(\\d+)m)?)?");

        /** The minute the data was loaded (Store.load): "now" in the data files, the same for every row. */
        static volatile long start = System.currentTimeMillis() / 60000L * 60000L;

        private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy"};

        /** The value of a given type from JSON data or wire text (a Date from millis or a date text). */
        public static Object convert(String type, Object raw) {
            if (raw == null) {
                return null;
            }
            if (type == null) {
                return raw;
            }
            String s = raw instanceof Double && !"Double".equals(type) && ((Double) raw) == Math.rint((Double) raw)
                    ? String.valueOf(((Double) raw).longValue()) : String.valueOf(raw).trim();
            try {
                switch (type) {
                    case "Long": return s.isEmpty() ? null : Long.valueOf(s.indexOf('.') >= 0 ? s.substring(0, s.indexOf('.')) : s);
                    case "Integer": return s.isEmpty() ? null : Integer.valueOf(s.indexOf('.') >= 0 ? s.substring(0, s.indexOf('.')) : s);
                    case "Double": return s.isEmpty() ? null : Double.valueOf(s);
                    case "Boolean": return Boolean.valueOf("true".equalsIgnoreCase(s) || "1".equals(s));
                    case "Date": return date(raw);
                    default: return raw instanceof String ? raw : s;
                }
            } catch (NumberFormatException e) {
                return s;
            }
        }

        private static Date date(Object raw) {
            if (raw instanceof Date) {
                return (Date) raw;
            }
            if (raw instanceof Number) {
                return new Date(((Number) raw).longValue());
            }
            String s = raw.toString().trim();
            if (s.matches("-?\\d{9,}")) {
                return new Date(Long.parseLong(s));
            }
            java.util.regex.Matcher n = FROM_START.matcher(s);
            if (n.matches()) {
                // "now", "now+90m", "now-11h30m": hours and minutes from the server's start
                long minutes = (n.group(2) == null ? 0 : Long.parseLong(n.group(2)) * 60) + (n.group(3) == null ? 0 : Long.parseLong(n.group(3)));
                return new Date(start + ("-".equals(n.group(1)) ? -minutes : minutes) * 60000L);
            }
            java.util.regex.Matcher m = RELATIVE.matcher(s);
            if (m.matches()) {
                // "today", "today+3", "today-10 14:30": days from the server's today (midnight), at a time
                java.util.Calendar c = java.util.Calendar.getInstance();
                c.setTime(Services.now());
                c.set(java.util.Calendar.HOUR_OF_DAY, m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
                c.set(java.util.Calendar.MINUTE, m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
                c.set(java.util.Calendar.SECOND, m.group(5) == null ? 0 : Integer.parseInt(m.group(5)));
                c.set(java.util.Calendar.MILLISECOND, 0);
                if (m.group(2) != null) {
                    c.add(java.util.Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(2)) * ("-".equals(m.group(1)) ? -1 : 1));
                }
                return c.getTime();
            }
            for (String f : DATE_FORMATS) {
                try {
                    SimpleDateFormat fmt = new SimpleDateFormat(f);
                    fmt.setLenient(false);
                    return fmt.parse(s);
                } catch (ParseException e) {
                    // next format
                }
            }
            throw new NumberFormatException("not a date: " + s);
        }

        /** The type name of a Java value. */
        public static String typeOf(Object v) {
            if (v instanceof Long) {
                return "Long";
            }
            if (v instanceof Integer) {
                return "Integer";
            }
            if (v instanceof Double || v instanceof Float) {
                return "Double";
            }
            if (v instanceof Date) {
                return "Date";
            }
            if (v instanceof Boolean) {
                return "Boolean";
            }
            return "String";
        }

        /** The text a value travels as (a Date as milliseconds). */
        public static String text(Object v) {
            if (v == null) {
                return null;
            }
            if (v instanceof Date) {
                return String.valueOf(((Date) v).getTime());
            }
            return v.toString();
        }

        /**
         * Compares two values: numbers by value, dates by time, a number with a numeric text by
         * value, other texts ignoring case. Null sorts first.
         */
        public static int compare(Object a, Object b) {
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : -1) : 1;
            }
            if (a instanceof Date || b instanceof Date) {
                Date da = a instanceof Date ? (Date) a : safeDate(a);
                Date db = b instanceof Date ? (Date) b : safeDate(b);
                if (da != null && db != null) {
                    return da.compareTo(db);
                }
            }
            Double na = number(a);
            Double nb = number(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
            return a.toString().compareToIgnoreCase(b.toString());
        }

        private static Date safeDate(Object v) {
            try {
                return date(v);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private static Double number(Object v) {
            if (v instanceof Number) {
                return ((Number) v).doubleValue();
            }
            if (v instanceof Boolean) {
                return ((Boolean) v) ? 1.0 : 0.0;
            }
            String s = v.toString().trim();
            if (s.matches("-?\\d+(\\.\\d+)?")) {
                return Double.valueOf(s);
            }
            return null;
        }
    }
}
