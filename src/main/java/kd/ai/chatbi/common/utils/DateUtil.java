/*
 * Turns the date texts of imported files into LocalDateTime values by trying fixed patterns in
 * turn. Date-time patterns come first, then date-only patterns, and last a year-month text is
 * completed to its first day and parsed with the date patterns. Every formatter resolves strictly,
 * and any text no pattern takes gives null.
 */
package kd.ai.chatbi.common.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.TemporalAccessor;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Reading of the date texts found in imported files.
 */
public class DateUtil {

    /**
     * "uuuu" is used because a strict formatter cannot resolve "yyyy" (year-of-era) without an era
     * field. A formatter must consume the whole text, so "2024-5-1 10:00:00.123" fails the first
     * pattern and is taken by the ".SSS" one.
     */
    private static final List<DateTimeFormatter> DATE_TIMES = formatters(
            "uuuu-M-d H:m:s", "uuuu/M/d H:m:s", "uuuu.M.d H:m:s", "uuuu-M-d H:m", "uuuu/M/d H:m",
            "uuuu-M-d'T'H:m:s", "uuuu-M-d H:m:s.SSS", "uuuu年M月d日 H:m:s", "uuuuMMddHHmmss");

    /**
     * Tried only after every date-time pattern has failed; a text with no time fails all of those.
     */
    private static final List<DateTimeFormatter> DATES = formatters(
            "uuuu-M-d", "uuuu/M/d", "uuuu.M.d", "uuuu年M月d日", "uuuuMMdd");

    /**
     * The date-time written in the text (a date alone gives midnight, a month alone its first
     * day), or null when the text is blank or no date.
     */
    public static LocalDateTime converterShortDateToLocalDateTime(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        for (DateTimeFormatter formatter : DATE_TIMES) {
            // A failed parse gives null, and the next pattern is tried.
            TemporalAccessor parsed = parse(value, formatter);
            if (parsed != null) {
                return LocalDateTime.from(parsed);
            }
        }
        for (DateTimeFormatter formatter : DATES) {
            TemporalAccessor parsed = parse(value, formatter);
            if (parsed != null) {
                return LocalDate.from(parsed).atStartOfDay();
            }
        }
        // a month alone, e.g. "2024-05", "2024/5" or "2024年5月", is read as its first day
        String firstDay = value.matches("\\d{4}[-/]\\d{1,2}") ? value + value.charAt(4) + "1"
                : value.matches("\\d{4}年\\d{1,2}月") ? value + "1日" : null;
        // For example, "2024-05" plus its own separator charAt(4) and "1" becomes "2024-05-1",
        // which the "uuuu-M-d" pattern accepts.
        if (firstDay != null) {
            for (DateTimeFormatter formatter : DATES) {
                TemporalAccessor parsed = parse(firstDay, formatter);
                if (parsed != null) {
                    return LocalDate.from(parsed).atStartOfDay();
                }
            }
        }
        return null;
    }

    private static TemporalAccessor parse(String value, DateTimeFormatter formatter) {
        try {
            return formatter.parse(value);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static List<DateTimeFormatter> formatters(String... patterns) {
        // STRICT rejects impossible dates such as "2024-02-30" instead of moving them to a valid
        // day, so such text ends as null.
        return Arrays.stream(patterns)
                .map(p -> DateTimeFormatter.ofPattern(p).withResolverStyle(ResolverStyle.STRICT))
                .collect(Collectors.toList());
    }
}
