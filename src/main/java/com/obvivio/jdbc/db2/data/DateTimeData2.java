/*
 * Holds one timestamp that carries a time zone, for a result column or parameter, as the raw bytes
 * of its text form yyyy-mm-dd-hh.mm.ss[.fraction] plus a zone; data holds the bytes and length
 * counts the bytes in use. Values arrive from the DRDA reader through readRowData and
 * readParameterData, or through setData. setData formats a Timestamp or DateTimeValue into that
 * text with formatTimestamp, using the zone of the instance's default calendar, and stores strings
 * and byte arrays as given. The getters parse the bytes on demand: parseTimestamp builds a
 * Calendar plus nanoseconds for getDate, getTime and getDateTimeValue, and formatAsString decodes
 * the bytes and rewrites the separators for getString. While nullFlag is set, the value getters
 * return null.
 */
package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.DateTimeValue;
import com.obvivio.jdbc.db2base.ExceptionFactory;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class DateTimeData2 extends BaseData implements Db2DataAccessor {
    private static String revision = "$Revision: #4 $";

    /**
     * Index k holds 10 to the power k-1 and index 0 holds 0, so callers add one to the exponent
     * they want.
     */
    static final int[] powersOfTen = { 0, 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

    private DrdaConnection drdaSession;

    /**
     * Scratch buffer for formatAsString, grown to the capacity of data when it is too small.
     */
    private char[] charBuf = DrdaConstants2.DEFAULT_CHARS;
    /**
     * Supplies the zone offset written by the setters, and is reused and mutated by getDate and
     * getTime when the caller passes no calendar.
     */
    private Calendar calendar; // default calendar
    /**
     * Single-element out parameter that parseTimestamp fills with the nanoseconds, reused on every
     * read.
     */
    private int[] nanosHolder = new int[1];

    private boolean useRawTimestamp;

    public DateTimeData2(BaseConnection connection) {
        super(connection, 154, 255);

        // The connection's context must be a DB2ImplConnection, whose session supplies the
        // converters and the connection setting read below.
        drdaSession = ((DB2ImplConnection) connection.context).session;
        calendar = Calendar.getInstance();

        // when set, timestamps are returned as DateTimeValue objects,
        // otherwise always as strings
        this.useRawTimestamp = drdaSession.connection.fetchTswtzAsTimestamp;
    }

    @Override
    public void convert() throws SQLException {
        // converted lazily in format method
    }

    private final String formatAsString() throws SQLException {
        try {
            if (charBuf.length < data.length) {
                charBuf = new char[data.length];
            }
            CcsidConverter converter;
            // A first byte with its top four bits all set, such as 0xF0 to 0xF9, selects
            // ccsid500Converter; anything else, such as an ASCII '2' (0x32), goes through the
            // session's ccsidConverter.
            if ((data[0] & ~0xF) == -16) {
                converter = drdaSession.ccsid500Converter;
            } else {
                converter = drdaSession.ccsidConverter;
            }
            converter.decode(data, 0, length, charBuf, 0);
            // Positions 10, 13 and 16 hold the '-', '.' and '.' of the stored layout, so
            // yyyy-mm-dd-hh.mm.ss becomes yyyy-mm-dd hh:mm:ss; the fraction and the zone are left
            // as decoded, and length must be at least 17.
            charBuf[10] = ' ';
            charBuf[13] = ':';
            charBuf[16] = ':';
            return new String(charBuf, 0, length);
        } catch (DbUtilException dbe) {
            throw ((ConnectionContext) connection.context).exceptions.wrap(dbe);
        }
    }

    /**
     * Fills the given calendar, or a new default one when it is null, and writes the fraction as
     * nanoseconds into nanos[0]. A given calendar is the returned instance, so its earlier fields
     * are lost. Fixed positions: year 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15, second
     * 17-18.
     */
    public static Calendar parseTimestamp(byte[] bytes, int offset, int length, Calendar calendar, int[] nanos)
            throws SQLException {
        // expects the layout yyyy-mm-dd-hh.mm.ss[.nnnnnnnnn] followed by a
        // time zone; only the low nibble of each digit is used
        int year = (bytes[offset + 0] & 0xF) * 1000;
        year += (bytes[offset + 1] & 0xF) * 100;
        year += (bytes[offset + 2] & 0xF) * 10;
        year += (bytes[offset + 3] & 0xF);
        int month = (bytes[offset + 5] & 0xF) * 10;
        month += (bytes[offset + 6] & 0xF);
        int day = (bytes[offset + 8] & 0xF) * 10;
        day += (bytes[offset + 9] & 0xF);
        int hour = (bytes[offset + 11] & 0xF) * 10;
        hour += (bytes[offset + 12] & 0xF);
        int minute = (bytes[offset + 14] & 0xF) * 10;
        minute += (bytes[offset + 15] & 0xF);
        int second = (bytes[offset + 17] & 0xF) * 10;
        second += (bytes[offset + 18] & 0xF);

        int tzOffset;
        // Scans from position 19 for the first space, '+' or '-'. With no fraction the zone sign
        // sits at 19 itself; with a fraction, 19 is the '.' before the digits.
        for (tzOffset = 19; tzOffset < length; tzOffset++) {
            byte current = bytes[offset + tzOffset];
            if (current == ' ' || current == '+' || current == '-') {
                break;
            }
        }
        // Fraction digits lie from position 20 up to tzOffset; with no fraction tzOffset is 19, so
        // fracSize is -1 and nanoSeconds stays 0.
        int fracSize = tzOffset - 20;
        int nanoSeconds = 0;
        if (fracSize > 0) {
            nanoSeconds = bytes[offset + 20] & 0xF;
            for (int i = 21; i < tzOffset; i++) {
                nanoSeconds *= 10;
                nanoSeconds += (bytes[offset + i] & 0xF);
            }
            // Scales the digits to nanoseconds: '.123' gives fracSize 3 and 123 * powersOfTen[7] =
            // 123 * 1,000,000 = 123,000,000, while nine digits already are nanoseconds.
            if (fracSize < 9) {
                nanoSeconds *= powersOfTen[9 - fracSize + 1];
            }
        }

        int tzHour, tzMinute;
        // The number of characters from the delimiter to the end picks the zone form: 2 is a sign
        // and one hour digit (+5), 5 is a sign, h, ':' and mm (+5:30), and anything else is read
        // as a sign, hh, ':' and mm (+05:30).
        if (length - tzOffset == 2) {
            // single hour digit, no minutes
            tzHour = bytes[offset + tzOffset + 1] & 0xF;
            tzMinute = 0;
        } else if (length - tzOffset == 5) {
            // 1 digit hour
            tzHour = bytes[offset + tzOffset + 1] & 0xF;
            tzMinute = (bytes[offset + tzOffset + 3] & 0xF) * 10;
            tzMinute += (bytes[offset + tzOffset + 4] & 0xF);
        } else {
            tzHour = (bytes[offset + tzOffset + 1] & 0xF) * 10;
            tzHour += (bytes[offset + tzOffset + 2] & 0xF);
            tzMinute = (bytes[offset + tzOffset + 4] & 0xF) * 10;
            tzMinute += (bytes[offset + tzOffset + 5] & 0xF);
        }
        // +05:30 gives 5 * 3,600,000 + 30 * 60,000 = 19,800,000 ms; only a '-' delimiter negates
        // it.
        int tzOffsetMillis = tzHour * 60 * 60 * 1000;
        tzOffsetMillis += tzMinute * 60 * 1000;
        if (bytes[offset + tzOffset] == '-') {
            tzOffsetMillis = -tzOffsetMillis;
        }

        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        // clear() also zeroes the milliseconds, so sub-second precision lives only in nanos;
        // Calendar months are zero-based, hence month - 1.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);

        // ZONE_OFFSET is the raw offset without daylight saving. The wall time is in the value's
        // zone, so the calendar is moved by existingOffset - tzOffsetMillis: a +01:00 calendar and
        // a -05:00 value give a shift of +21,600,000 ms.
        int existingOffset = calendar.get(Calendar.ZONE_OFFSET);
        if (existingOffset != tzOffsetMillis) {
            calendar.add(Calendar.MILLISECOND, existingOffset);
            calendar.add(Calendar.MILLISECOND, -tzOffsetMillis);
        }
        nanos[0] = nanoSeconds;
        return calendar;
    }

    /**
     * Same parse as parseTimestamp, with the nanoseconds packed into the value; nanos is the
     * caller's scratch array and is overwritten.
     */
    public static DateTimeValue parseTimestampData(byte[] bytes, int offset, int length, Calendar calendar, int[] nanos)
            throws SQLException {
        return new DateTimeValue(parseTimestamp(bytes, offset, length, calendar, nanos), nanos[0]);
    }

    /**
     * Passes the caller's calendar through unchanged, so null makes parseTimestamp create a fresh
     * default calendar instead of reusing the instance field.
     */
    private final DateTimeValue getDateTimeValue(Calendar calendar) throws SQLException {
        return new DateTimeValue(parseTimestamp(data, 0, length, calendar, nanosHolder), nanosHolder[0]);
    }

    /**
     * With no calendar the instance field is reused and mutated. The Date keeps the full instant,
     * time of day included, and the fraction below milliseconds is dropped.
     */
    private final Date getDate(Calendar calendar) throws SQLException {
        if (calendar == null) {
            calendar = this.calendar;
        }
        calendar = parseTimestamp(data, 0, length, calendar, nanosHolder);
        return new java.sql.Date(calendar.getTimeInMillis());
    }

    /**
     * The Time also keeps the date part of the instant, since only the milliseconds of the parsed
     * calendar are taken.
     */
    private final Time getTime(Calendar calendar) throws SQLException {
        if (calendar == null) {
            calendar = this.calendar;
        }
        calendar = parseTimestamp(data, 0, length, calendar, nanosHolder);
        return new Time(calendar.getTimeInMillis());
    }

    /**
     * getMonth() is shifted by one to the 1-based month that gets written, and the zone written is
     * the raw offset of the given calendar, not one carried by the value.
     */
    public static int writeTimestamp(DateTimeValue timestamp, byte[] bytes, int offset, int length, Calendar calendar) {
        return formatTimestamp(timestamp.getYear(), timestamp.getMonth() + 1, timestamp.getDay(), timestamp.getHour(),
                timestamp.getMinute(), timestamp.getSecond(), timestamp.getNanos(), calendar.get(Calendar.ZONE_OFFSET),
                bytes, offset, length);
    }

    /**
     * Writes yyyy-mm-dd-hh.mm.ss.fffffffff followed by a zone such as "+05:30", as ASCII starting
     * at bytes[cursor], and returns the size to record as the length. offset is a zone offset in
     * milliseconds, not a buffer position.
     */
    private static int formatTimestamp(int year, int month, int day, int hour, int minute, int second, int nanos,
            int offset, byte[] bytes, int cursor, int length) {
        // Full size 35: 19 date-time chars, '.', 9 fraction digits, then sign, hh, ':', mm.
        int size = 20 + 9 + 6;
        int nanoSize = 9;
        // A shorter buffer shortens only the fraction: length 32 leaves 32 - 26 = 6 digits. At 26
        // or less no fraction is written, but the 25 date-time and zone bytes always are.
        if (length < size) {
            // assume that we'll never have a length less than 19 or one less
            // than 31
            nanoSize = length - 19 - 1 - 6;
            size = length;
        }
        // Each year digit is ORed onto 0x30 to give ASCII '0' to '9'; the setters reject years
        // outside 0-9999 before calling here.
        bytes[cursor++] = (byte) (0x30 | (year / 1000));
        year = year % 1000;
        bytes[cursor++] = (byte) (0x30 | (year / 100));
        year = year % 100;
        bytes[cursor++] = (byte) (0x30 | (year / 10));
        bytes[cursor++] = (byte) (0x30 | (year % 10));
        bytes[cursor++] = '-';

        // Two-digit fields come from the DIGIT_TENS and DIGIT_ONES tables, indexed by the field
        // value.
        bytes[cursor++] = DrdaConstants2.DIGIT_TENS[month];
        bytes[cursor++] = DrdaConstants2.DIGIT_ONES[month];
        bytes[cursor++] = '-';
        bytes[cursor++] = DrdaConstants2.DIGIT_TENS[day];
        bytes[cursor++] = DrdaConstants2.DIGIT_ONES[day];
        bytes[cursor++] = '-';
        bytes[cursor++] = DrdaConstants2.DIGIT_TENS[hour];
        bytes[cursor++] = DrdaConstants2.DIGIT_ONES[hour];
        bytes[cursor++] = '.';
        bytes[cursor++] = DrdaConstants2.DIGIT_TENS[minute];
        bytes[cursor++] = DrdaConstants2.DIGIT_ONES[minute];
        bytes[cursor++] = '.';
        bytes[cursor++] = DrdaConstants2.DIGIT_TENS[second];
        bytes[cursor++] = DrdaConstants2.DIGIT_ONES[second];

        if (nanoSize > 0) {
            bytes[cursor++] = '.';
            int finalCursor = cursor + nanoSize;
            int current = powersOfTen[nanoSize];
            // Fewer than nine digits keep the leading ones: with 6, 123456789 becomes 123456.
            nanos = nanos / (100000000 / current);
            // Emits nanoSize digits from the highest place down, writing '0' while the rest is
            // below the current place: 5000 with nine places gives 000005000.
            for (;;) {
                if (cursor >= finalCursor) {
                    break;
                }
                if (nanos < current) {
                    bytes[cursor] = '0';
                } else {
                    bytes[cursor] = (byte) (0x30 | (nanos / current));
                    nanos = nanos % current;
                }
                ++cursor;
                current = current / 10;
            }
        }
        // The zone offset in milliseconds becomes sign, two hour digits, ':' and two minute
        // digits: 19,800,000 ms is 19,800 s, 5 hours and 30 minutes, so '+05:30', and -18,000,000
        // gives '-05:00'.
        if (offset < 0) {
            bytes[cursor++] = '-';
            offset = -offset;
        } else {
            bytes[cursor++] = '+';
        }
        offset /= 1000;
        int minutes = (offset % (60 * 60)) / 60;
        int hours = offset / (60 * 60);
        bytes[cursor++] = (byte) (0x30 | (hours / 10));
        bytes[cursor++] = (byte) (0x30 | (hours - ((hours / 10) * 10)));
        bytes[cursor++] = ':';
        bytes[cursor++] = (byte) (0x30 | (minutes / 10));
        bytes[cursor++] = (byte) (0x30 | (minutes - ((minutes / 10) * 10)));

        // Returns size, which is 35 or the given length, not the count of bytes written.
        return size;
    }

    /**
     * Rejects years outside 0-9999 with code -180 and SQLSTATE 22007. Otherwise it formats into
     * data from position 0 with the array's own capacity as the limit, so the fraction width
     * follows the size of data.
     */
    private final void setTimestampData(DateTimeValue value) throws SQLException {
        int year = value.getYear();
        if (year < 0 || year > 9999) {
            throw ((ConnectionContext) connection.context).exceptions.create(-180,
                    (String[]) null, "22007", -180);
        }
        length = formatTimestamp(value.getYear(), value.getMonth() + 1, value.getDay(), value.getHour(),
                value.getMinute(), value.getSecond(), value.getNanos(), calendar.get(Calendar.ZONE_OFFSET), data, 0,
                data.length);
    }

    private final void setTimestamp(Timestamp timestamp) throws SQLException {
        // The deprecated Timestamp getters give years since 1900 and zero-based months, hence the
        // + 1900 and + 1; the fraction comes from getNanos().
        int year = timestamp.getYear() + 1900;
        if (year < 0 || year > 9999) {
            throw ((ConnectionContext) connection.context).exceptions.create(-180,
                    (String[]) null, "22007", -180);
        }
        length = formatTimestamp(year, timestamp.getMonth() + 1, timestamp.getDate(),
                timestamp.getHours(), timestamp.getMinutes(), timestamp.getSeconds(), timestamp.getNanos(),
                calendar.get(Calendar.ZONE_OFFSET), data, 0, data.length);
    }

    /**
     * Each char is narrowed to its low eight bits with no converter, and data is reallocated only
     * when it is too small.
     */
    private final void setString(String string) {
        char[] chars = string.toCharArray();
        length = chars.length;
        if (data.length < length) {
            data = new byte[length];
        }

        for (int i = 0; i < length; i++) {
            data[i] = (byte) chars[i];
        }
    }

    // This method is DateTime-specific
    @Override
    public DateTimeValue getDateTimeValue(int column, ExceptionFactory ctxt) throws SQLException {
        if (nullFlag) {
            return null;
        }

        // column and ctxt are not used; the null calendar makes the parse use a fresh default
        // calendar.
        return getDateTimeValue((Calendar) null);
    }

    // This method is DateTime-specific
    @Override
    public DateTimeValue getDateTimeValue(int column, Calendar calendar, ExceptionFactory ctxt) throws SQLException {
        if (nullFlag) {
            return null;
        }

        return getDateTimeValue(calendar);
    }

    // This method is DateTime-specific
    @Override
    public Date getDate(int column, ExceptionFactory ctxt) throws SQLException {
        if (nullFlag) {
            return null;
        }

        return getDate((Calendar) null);
    }

    // This method is DateTime-specific
    @Override
    public Date getDate(int column, Calendar calendar, ExceptionFactory ctxt) throws SQLException {
        if (nullFlag) {
            return null;
        }

        return getDate(calendar);
    }

    // This method is DateTime-specific
    @Override
    public Time getTime(int column, ExceptionFactory ctxt) throws SQLException {
        if (nullFlag) {
            return null;
        }

        return getTime((Calendar) null);
    }

    // This method is DateTime-specific
    @Override
    public Time getTime(int column, Calendar calendar, ExceptionFactory ctxt) throws SQLException {
        if (nullFlag) {
            return null;
        }

        return getTime(calendar);
    }

    // This method is DateTime-specific
    @Override
    public Object getObject() throws SQLException {
        if (nullFlag) {
            return null;
        }

        // The connection's fetchTswtzAsTimestamp setting, read at construction, decides between a
        // parsed DateTimeValue and the reformatted string.
        if (useRawTimestamp) {
            return getDateTimeValue((Calendar) null);
        } else {
            return formatAsString();
        }
    }

    // This method is DateTime-specific
    @Override
    public final String getString(int column, ExceptionFactory ctxt) throws SQLException {
        if (nullFlag) {
            return null;
        }

        return formatAsString();
    }

    // Not DateTime-specific
    @Override
    public byte[] getBytes(int column, CcsidConverter converter, ExceptionFactory ctxt) throws SQLException {
        if (nullFlag) {
            return null;
        }
        int returnLength;
        // column acts as a byte limit: -1, or any value at or past length, returns all length
        // bytes, while 10 with length 32 returns the first 10.
        if (column == -1 || column >= length) {
            returnLength = length;
        } else {
            returnLength = column;
        }
        byte[] results = new byte[returnLength];
        System.arraycopy(data, 0, results, 0, returnLength);
        return results;
    }

    // This method is DateTime-specific
    @Override
    public final void setData(int type, Object object) throws SQLException {
        if (!matchesType(type)) {
            throw new SQLException("It is a development-time error to specify this type to 'setData' on this"
                    + " BaseData object.", "HY000");
        }

        // Any new value clears the dirty flag and the cached value, so later reads see the new
        // bytes.
        this.dirty = false;
        this.cachedValue = null;

        // A null only sets nullFlag; the old bytes stay in data, and the value getters ignore them
        // while the flag is set.
        if (object == null) {
            nullFlag = true;
        } else {
            nullFlag = false;
            if (object instanceof Timestamp) {
                setTimestamp((Timestamp) object);
            } else if (object instanceof DateTimeValue) {
                setTimestampData((DateTimeValue) object);
            } else if (object instanceof String) {
                setString((String) object);
            } else {
                // Any other object is cast to a byte array and copied as the stored text.
                byte[] source = (byte[]) object;
                if (source.length > data.length) {
                    data = new byte[source.length];
                }
                System.arraycopy(source, 0, data, 0, source.length);
                length = source.length;
            }
        }
    }

    // Not DateTime-specific
    @Override
    public final BaseData copy() throws SQLException {
        // The copy gets its own array with the same capacity, so later changes to either value
        // leave the other alone; for a null value only the flag is carried.
        DateTimeData2 newData = new DateTimeData2(connection);
        newData.nullFlag = nullFlag;
        if (!nullFlag) {
            newData.data = new byte[data.length];
            System.arraycopy(data, 0, newData.data, 0, length);
            newData.length = length;
        }
        return newData;
    }

    // Not DateTime-specific
    public void readRowData(DrdaRequest2 request, DrdaDssReader reader, DrdaStatement statement) throws SQLException,
            DbUtilException {
        // The statement's data type fills data from position 0 and returns the number of bytes
        // used.
        length = statement.dataType.readBytes(reader, statement, data, 0, statement.resultSetConcurrency);
    }

    public void readParameterData(DrdaRequest2 request, DrdaDssReader reader, DrdaStatement statement)
            throws SQLException, DbUtilException {
        // Type 183 is read as raw bytes. Any other type comes back already parsed and is formatted
        // into bytes by setTimestampData.
        if (statement.dataType.sqlType == 183) {
            length = statement.dataType.readBytes(reader, statement, data, 0, statement.resultSetConcurrency);
            // The cursor receives the value only when its current data is another object; the
            // bytes are copied to an array trimmed to length unless data is exactly full, in which
            // case data itself is passed.
            if (statement.dbCursor.getCurrentData() != this) {
                byte[] source = data;
                if (source.length != length) {
                    source = new byte[length];
                    System.arraycopy(data, 0, source, 0, length);
                }
                statement.dbCursor.setValue(source, sqlType);
            }
        } else {
            DateTimeValue value = statement.dataType.readDateTimeValue(reader, statement);
            setTimestampData(value);
            // Here the cursor gets the parsed DateTimeValue itself, not the formatted bytes.
            if (statement.dbCursor.getCurrentData() != this) {
                statement.dbCursor.setValue(value);
            }
        }
    }

    // Not DateTime-specific
    public final void writeParameterData(DrdaRequest2 request, DrdaOutputBuffer writer, DrdaStatement statement)
            throws SQLException, DbUtilException {
        // The payload follows only when writeFlag returns false for this nullFlag. Type 183 sends
        // the stored bytes, and other types parse them back into a DateTimeValue through a fresh
        // default calendar.
        if (!AbstractDrdaType.writeFlag(writer, nullFlag)) {
            if (statement.dataType.sqlType == 183) {
                statement.dataType.writeBytes(request, writer, statement, data, 0, length);
            } else {
                statement.dataType.writeObjectLength(request, writer, statement, getDateTimeValue((Calendar) null));
            }
        }
    }

    // Not DateTime-specific
    public final int getLength() throws SQLException {
        return length;
    }

    // Not DateTime-specific
    public final int loadStream(CcsidConverter converter) throws SQLException {
        // The value is already in memory, so loading only reports its byte length.
        return length;
    }

    public void setNull(boolean isNull) throws SQLException {
        // A null is rejected as an unsupported conversion; false does nothing.
        if (isNull) {
            throw AbstractDrdaType.unsupportedConversion(this.getClass().toString(), "null");
        }
    }

    // Not DateTime-specific
    public final boolean isMarkSupported() {
        return false;
    }

    // This method is DateTime-specific
    @Override
    public final boolean matchesType(int clientType) {
        // Client type 117 is accepted besides the column's own sqlType, and setData throws for
        // anything else.
        return clientType == sqlType || clientType == 117;
    }
}
