// Stand-in engine of the host platform (kd.bos): value conversions shared by the data layer; not the real host.
package chatbi.host;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Conv {
    private Conv() {
    }

    /** A base data object stands for its id, a locale text for its text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof java.sql.Clob) {
            try {
                java.sql.Clob c = (java.sql.Clob) v;
                return c.getSubString(1, (int) c.length());
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return v;
    }

    public static String str(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public static BigDecimal dec(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static long lng(Object v) {
        BigDecimal d = dec(v);
        if (d == null && v != null && !(plain(v) instanceof String && ((String) plain(v)).trim().isEmpty())) {
            throw new NumberFormatException("not a number: " + v);
        }
        return d == null ? 0L : d.longValue();
    }

    public static boolean bool(Object v) {
        v = plain(v);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    public static Date date(Object v) {
        v = plain(v);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return java.sql.Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s.replace('T', ' '));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    /** The value converted to the Java type of a field kind (text, int, long, decimal, boolean, date ...). */
    public static Object to(String kind, Object v) {
        if (v == null) {
            return null;
        }
        switch (kind) {
            case "text": case "largetext": case "combo": return v instanceof String ? v : str(v);
            case "int": return v instanceof Integer ? v : (int) lng(v);
            case "long": return v instanceof Long ? v : lng(v);
            case "decimal": return dec(v);
            case "boolean": return bool(v);
            case "date": case "datetime": return date(v);
            default: return v;
        }
    }

    /** Compares two values the way a database would: numbers as numbers, booleans, dates, else text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return date(a).compareTo(date(b));
            } catch (IllegalArgumentException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = dec(a);
            BigDecimal y = dec(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            int r = ((Comparable<Object>) a).compareTo(b);
            return r;
        }
        return a.toString().compareTo(b.toString());
    }
}
