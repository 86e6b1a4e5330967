/*
 * Three parallel enums, one per aggregation period, hold the same four values, so code building
 * sub-caliber rows can walk getAllEntries() of the period chosen and copy dateType, valueType,
 * fetchMethod and available into each row. The enums share no interface, so the caller picks the
 * enum by period itself. A model aggregated by MONTH, for example, yields two rows: MONTH/ACTUAL
 * with fetch 1 and available true, and MONTH/YEAR_TO_DATE with fetch 2 and available false. The
 * dateType strings match the DAY, MONTH and YEAR values named for AGGREGATION_DATA_TYPE.
 */
package kd.ai.chatbi.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * The sub-calibers a metric gets for each date aggregation period: the actual value of the
 * period and the values accumulated up to it. dateType and valueType are written to the
 * sub-caliber row; fetchMethod says how the value is got (ACTUAL: read from the metric's own
 * field; the others are computed from it). Only the actual value is available at once.
 */
public class DateAggregationEnum {

    /** The metric's own value of the period. */
    public static final int FETCH_DIRECT = 1;
    /** The metric's values summed from the start of a longer period. */
    public static final int FETCH_ACCUMULATE = 2;

    /**
     * Daily periods get three sub-calibers: the day's actual value and the values accumulated over
     * the month and over the year.
     */
    public enum DayAggregation {
        DAILY_ACTUAL("DAY", "ACTUAL", FETCH_DIRECT, true),
        DAILY_MONTH_TO_DATE("DAY", "MONTH_TO_DATE", FETCH_ACCUMULATE, false),
        /**
         * Both accumulated daily constants are created with available false.
         */
        DAILY_YEAR_TO_DATE("DAY", "YEAR_TO_DATE", FETCH_ACCUMULATE, false);

        private final String dateType;
        private final String valueType;
        private final int fetchMethod;
        private final boolean available;

        /**
         * fetchMethod is meant to be FETCH_DIRECT or FETCH_ACCUMULATE, but any int is accepted and
         * none is checked.
         */
        DayAggregation(String dateType, String valueType, int fetchMethod, boolean available) {
            this.dateType = dateType;
            this.valueType = valueType;
            this.fetchMethod = fetchMethod;
            this.available = available;
        }

        /**
         * values() returns a fresh array on each call and Arrays.asList wraps it, so the list is
         * in declaration order and fixed in size: add or remove throws, and set changes only this
         * copy.
         */
        public static List<DayAggregation> getAllEntries() {
            return Arrays.asList(values());
        }

        public String getDateType() {
            return dateType;
        }

        public String getValueType() {
            return valueType;
        }

        public int getFetchMethod() {
            return fetchMethod;
        }

        public boolean isAvailable() {
            return available;
        }
    }

    /**
     * Monthly periods get two sub-calibers: the month's actual value and the year-to-date value.
     */
    public enum MonthAggregation {
        MONTHLY_ACTUAL("MONTH", "ACTUAL", FETCH_DIRECT, true),
        MONTHLY_YEAR_TO_DATE("MONTH", "YEAR_TO_DATE", FETCH_ACCUMULATE, false);

        private final String dateType;
        private final String valueType;
        private final int fetchMethod;
        private final boolean available;

        MonthAggregation(String dateType, String valueType, int fetchMethod, boolean available) {
            this.dateType = dateType;
            this.valueType = valueType;
            this.fetchMethod = fetchMethod;
            this.available = available;
        }

        public static List<MonthAggregation> getAllEntries() {
            return Arrays.asList(values());
        }

        public String getDateType() {
            return dateType;
        }

        public String getValueType() {
            return valueType;
        }

        public int getFetchMethod() {
            return fetchMethod;
        }

        public boolean isAvailable() {
            return available;
        }
    }

    /**
     * A year period has only its actual value, so this enum holds one constant and no accumulated
     * entry.
     */
    public enum YearAggregation {
        YEARLY_ACTUAL("YEAR", "ACTUAL", FETCH_DIRECT, true);

        private final String dateType;
        private final String valueType;
        private final int fetchMethod;
        private final boolean available;

        YearAggregation(String dateType, String valueType, int fetchMethod, boolean available) {
            this.dateType = dateType;
            this.valueType = valueType;
            this.fetchMethod = fetchMethod;
            this.available = available;
        }

        /**
         * Always a one-element list holding YEARLY_ACTUAL.
         */
        public static List<YearAggregation> getAllEntries() {
            return Arrays.asList(values());
        }

        public String getDateType() {
            return dateType;
        }

        public String getValueType() {
            return valueType;
        }

        public int getFetchMethod() {
            return fetchMethod;
        }

        public boolean isAvailable() {
            return available;
        }
    }
}
