package com.obvivio.jdbc.db2base;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A date, time or timestamp as its fields: full year, zero-based month, day of the month, hour,
 * minute, second and nanoseconds, read in one time zone. The data classes parse wire bytes into
 * it and format it back; toDate/toTime/toTimestamp give the JDBC objects.
 */
public class DateTimeValue {

    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;
    private final int nanos;
    private final TimeZone zone;

    /** A date at midnight; millis is added as milliseconds past midnight. */
    public DateTimeValue(int year, int month, int day, long millis) {
        this(year, month, day, (int) (millis / 3600000L), (int) (millis / 60000L % 60),
                (int) (millis / 1000L % 60), (int) (millis % 1000L) * 1000000, (TimeZone) null);
    }

    /** The fields of a calendar, with the given nanoseconds. */
    public DateTimeValue(Calendar calendar, int nanos) {
        this(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                nanos, calendar.getTimeZone());
    }

    /** The given fields in the zone of the calendar (the default zone when null). */
    public DateTimeValue(int year, int month, int day, int hour, int minute, int second, int nanos, Calendar calendar) {
        this(year, month, day, hour, minute, second, nanos, calendar == null ? null : calendar.getTimeZone());
    }

    /** The given fields in the given zone (the default zone when null). */
    private DateTimeValue(int year, int month, int day, int hour, int minute, int second, int nanos, TimeZone zone) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.nanos = nanos;
        this.zone = zone;
    }

    /** The fields of a JDBC date, time or timestamp in the default zone. */
    public DateTimeValue(java.util.Date value) {
        this(calendarOf(value), value instanceof Timestamp ? ((Timestamp) value).getNanos()
                : (int) (Math.floorMod(value.getTime(), 1000L) * 1000000L));
    }

    private static Calendar calendarOf(java.util.Date value) {
        final Calendar c = Calendar.getInstance();
        c.setTime(value);
        return c;
    }

    public int getYear() {
        return year;
    }

    /** Zero-based month, as Calendar.MONTH. */
    public int getMonth() {
        return month;
    }

    /** Day of the month. */
    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    public int getNanos() {
        return nanos;
    }

    public TimeZone getTimeZone() {
        return zone;
    }

    /** The instant of these fields in their zone, in milliseconds since the epoch. */
    public long getTimeInMillis() {
        final Calendar c = zone == null ? Calendar.getInstance() : Calendar.getInstance(zone);
        c.clear();
        c.set(year, month, day, hour, minute, second);
        return c.getTimeInMillis() + nanos / 1000000;
    }

    public Timestamp toTimestamp() {
        final Timestamp t = new Timestamp(getTimeInMillis() - nanos / 1000000);
        t.setNanos(nanos);
        return t;
    }

    /** The date part (time fields cleared). */
    public Date toDate() {
        final Calendar c = zone == null ? Calendar.getInstance() : Calendar.getInstance(zone);
        c.clear();
        c.set(year, month, day);
        return new Date(c.getTimeInMillis());
    }

    /** The time part on 1970-01-01. */
    public Time toTime() {
        final Calendar c = zone == null ? Calendar.getInstance() : Calendar.getInstance(zone);
        c.clear();
        c.set(1970, Calendar.JANUARY, 1, hour, minute, second);
        return new Time(c.getTimeInMillis());
    }

    @Override
    public String toString() {
        return toTimestamp().toString();
    }
}
