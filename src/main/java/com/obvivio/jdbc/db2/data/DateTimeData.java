/*
 * Holds one DB2 timestamp value as character bytes in the layout YYYY-MM-DD-HH.MM.SS, followed by
 * a period and up to nine fraction digits, and converts it to and from JDBC types. Readers take
 * each digit from the low nibble of a byte at a fixed position and build a Timestamp, Date, Time,
 * DateTimeValue or JDBC-style string. Writers encode a Timestamp or DateTimeValue into the same
 * layout through writeDateTimeBytes. State is shared through the inherited data array, its used
 * length and nullFlag: setData, readRowData and readParameterData fill them, and the value getters
 * return null while nullFlag is set. For DRDA parameters, type code 37 moves the raw bytes, while
 * other types pass through a DateTimeValue.
 */
package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.DbUtilException;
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

public class DateTimeData extends BaseData implements Db2DataAccessor
{
    private static String						revision				= "$Revision: #4 $";

    /**
     * Index k holds 10 to the power k-1, with 0 at index 0. So powersOfTen[10 - n] scales an
     * n-digit fraction up to nanoseconds, and powersOfTen[n] is the place value of the leading
     * digit of an n-digit fraction.
     */
    static final int [ ]						powersOfTen				= { 0, 1, 10, 100, 1000, 10000, 100000,
            1000000, 10000000, 100000000, 1000000000						};

    /**
     * Scratch buffer for formatTimestamp, kept between calls and replaced by a new array only when
     * length exceeds it.
     */
    private char [ ]							charBuffer				= DrdaConstants2.DEFAULT_CHARS;

    public DateTimeData(BaseConnection connection)
    {
        super(connection, 153, 32);
    }

    /**
     * Stored bytes need no conversion pass, because every reader masks each digit byte to its low
     * nibble at read time.
     */
    public void convert() throws SQLException
    {
        // nothing to do
    }

    /**
     * Renders the value in JDBC form YYYY-MM-DD HH:MM:SS.fff. Each digit byte is cut to its low
     * nibble and ORed with 0x30, which gives the same ASCII digit from an ASCII byte such as 0x37
     * or an EBCDIC byte such as 0xF7, while the separators are written fresh rather than copied.
     */
    private final String formatTimestamp() throws SQLException
    {
        if (charBuffer.length < length)
            charBuffer = new char[length];

        charBuffer[0] = (char) ( ( data[0] & 0x0f ) | 0x30 );
        charBuffer[1] = (char) ( ( data[1] & 0x0f ) | 0x30 );
        charBuffer[2] = (char) ( ( data[2] & 0x0f ) | 0x30 );
        charBuffer[3] = (char) ( ( data[3] & 0x0f ) | 0x30 );
        charBuffer[4] = '-';
        charBuffer[5] = (char) ( ( data[5] & 0x0f ) | 0x30 );
        charBuffer[6] = (char) ( ( data[6] & 0x0f ) | 0x30 );
        charBuffer[7] = '-';
        charBuffer[8] = (char) ( ( data[8] & 0x0f ) | 0x30 );
        charBuffer[9] = (char) ( ( data[9] & 0x0f ) | 0x30 );
        charBuffer[10] = ' ';
        charBuffer[11] = (char) ( ( data[11] & 0x0f ) | 0x30 );
        charBuffer[12] = (char) ( ( data[12] & 0x0f ) | 0x30 );
        charBuffer[13] = ':';
        charBuffer[14] = (char) ( ( data[14] & 0x0f ) | 0x30 );
        charBuffer[15] = (char) ( ( data[15] & 0x0f ) | 0x30 );
        charBuffer[16] = ':';
        charBuffer[17] = (char) ( ( data[17] & 0x0f ) | 0x30 );
        charBuffer[18] = (char) ( ( data[18] & 0x0f ) | 0x30 );

        // Positions 20 onward are fraction digits. A 26-byte value yields six of them after the
        // period, and a length of 19 omits the period entirely.
        if (length > 19)
        {
            charBuffer[19] = '.';
            for (int idx = 20; idx < length; ++idx)
                charBuffer[idx] = (char) ( ( data[idx] & 0x0f ) | 0x30 );
        }

        return new String(charBuffer, 0, length);
    }

    /**
     * Reads fields at fixed steps from offset, skipping one separator byte between each, and
     * treats every byte past the first 20 as a fraction digit. The month is returned zero-based,
     * as Calendar expects.
     */
    public static final DateTimeValue parseDateTime(Calendar guide, byte [ ] data, int offset, int length)
            throws SQLException
    {
        int idx = offset;
        int nanos = 0;
        int year = ( 1000 * ( data[idx++] & 0x0f ) +
                100 * ( data[idx++] & 0x0f ) +
                10 * ( data[idx++] & 0x0f ) +
                ( data[idx++] & 0x0f ) );
        ++idx;

        int month = ( 10 * ( data[idx++] & 0x0f ) +
                ( data[idx++] & 0x0f ) );
        ++idx;
        int day = ( 10 * ( data[idx++] & 0x0f ) +
                ( data[idx++] & 0x0f ) );
        ++idx;

        int hour = ( 10 * ( data[idx++] & 0x0f ) +
                ( data[idx++] & 0x0f ) );
        ++idx;
        int minute = ( 10 * ( data[idx++] & 0x0f ) +
                ( data[idx++] & 0x0f ) );
        ++idx;
        int second = ( 10 * ( data[idx++] & 0x0f ) +
                ( data[idx++] & 0x0f ) );

        // Example: length 26 gives six fraction digits, so "123456" parses to 123456 and is
        // multiplied by powersOfTen[4] = 1000, giving 123456000 nanoseconds.
        int nanoLength = length - 20;
        if (nanoLength > 0)
        {
            ++idx;
            nanos = data[idx++] & 0x0f;
            for (int ii = 1; ii < nanoLength; ++ii)
                nanos = 10 * nanos + ( data[idx++] & 0x0f );
            if (nanoLength < 9)
                nanos *= powersOfTen[10 - nanoLength];
        }

        // With a Calendar, the fields are read in that calendar's time zone. clear() first drops
        // every field left from earlier use so none of them leaks into the result.
        if (guide != null)
        {
            guide.clear();
            guide.set(year, month - 1, day, hour, minute, second);
            return new DateTimeValue(guide, nanos);
        }

        return new DateTimeValue(year, month - 1, day, hour, minute, second, nanos, null);
    }

    /**
     * Same field parse as parseDateTime, but from fixed positions of this object's data. The loop
     * bound stops at position 28, so no more than nine fraction digits enter nanos.
     */
    private final Timestamp getTimestampValue(Calendar guide) throws SQLException
    {
        int nanos = 0;
        int year = 1000 * ( data[0] & 0x0f ) +
                100 * ( data[1] & 0x0f ) +
                10 * ( data[2] & 0x0f ) +
                ( data[3] & 0x0f );

        int month = 10 * ( data[5] & 0x0f ) +
                ( data[6] & 0x0f );

        int day = 10 * ( data[8] & 0x0f ) +
                ( data[9] & 0x0f );

        int hour = 10 * ( data[11] & 0x0f ) +
                ( data[12] & 0x0f );
        int minute = 10 * ( data[14] & 0x0f ) +
                ( data[15] & 0x0f );

        int second = 10 * ( data[17] & 0x0f ) +
                ( data[18] & 0x0f );

        int nanoLength = length - 20;
        if (nanoLength > 0)
        {
            nanos = data[20] & 0x0f;

            for (int idx = 21; idx < length && idx < 20 + 9; ++idx)
                nanos = 10 * nanos + ( data[idx] & 0x0f );
            if (nanoLength < 9)
                nanos *= powersOfTen[10 - nanoLength];
        }

        if (guide != null)
        {
            guide.clear();
            guide.set(year, month - 1, day, hour, minute, second);
            Timestamp ts = new Timestamp(guide.getTimeInMillis());
            ts.setNanos(nanos);
            return ts;
        }

        // Without a Calendar, the deprecated Timestamp constructor is used; it takes years since
        // 1900 and reads the fields in the JVM default time zone.
        return new Timestamp(year - 1900, month - 1, day, hour, minute, second, nanos);
    }

    /**
     * Reads only positions 0 to 9. The time-of-day fields are never consulted, so the Date carries
     * midnight, in the calendar's zone or the default one.
     */
    private final Date getDateValue(Calendar guide)
    {
        int idx = 0;
        int year = 1000 * ( data[idx++] & 0x0f ) +
                100 * ( data[idx++] & 0x0f ) +
                10 * ( data[idx++] & 0x0f ) +
                ( data[idx++] & 0x0f );
        idx++;

        int month = 10 * ( data[idx++] & 0x0f ) +
                ( data[idx++] & 0x0f );
        idx++;

        int day = 10 * ( data[idx++] & 0x0f ) +
                ( data[idx++] & 0x0f );

        if (guide != null)
        {
            guide.clear();
            guide.set(Calendar.YEAR, year);
            guide.set(Calendar.MONTH, month - 1);
            guide.set(Calendar.DAY_OF_MONTH, day);
            return new Date(guide.getTimeInMillis());
        }

        return new Date(year - 1900, month - 1, day);
    }

    /**
     * Starts at position 11, the hour in the timestamp layout, so data must hold a full timestamp
     * rather than a bare time. After clear(), the calendar's date fields stay at the 1970-01-01
     * default, so only the time of day varies.
     */
    private final Time getTimeValue(Calendar guide)
    {
        int idx = 11;

        int hour = 10 * ( data[idx++] & 0x0f ) +
                ( data[idx++] & 0x0f );
        ++idx;

        int minute = 10 * ( data[idx++] & 0x0f ) +
                ( data[idx++] & 0x0f );
        ++idx;

        int second = 10 * ( data[idx++] & 0x0f ) +
                ( data[idx++] & 0x0f );

        if (guide != null)
        {
            guide.clear();
            guide.set(Calendar.HOUR_OF_DAY, hour);
            guide.set(Calendar.MINUTE, minute);
            guide.set(Calendar.SECOND, second);

            return new Time(guide.getTimeInMillis());
        }

        return new Time(hour, minute, second);
    }

    /**
     * Encodes into a caller's buffer and returns the count of bytes written. DateTimeValue months
     * are zero-based, hence the +1.
     */
    public static final int writeDateTime(DateTimeValue toWrite, byte [ ] data, int offset, int length)
    {
        return writeDateTimeBytes(toWrite.getYear(), toWrite.getMonth() + 1, toWrite.getDay(),
                toWrite.getHour(), toWrite.getMinute(), toWrite.getSecond(), toWrite.getNanos(),
                data, offset, length);
    }

    /**
     * Fixes length at 29 and grows data to fit, so all nine fraction digits can be written.
     * Timestamp.getYear() counts from 1900, so 1900 is added back before the range check. A year
     * outside 0 to 9999 fails with SQL code -180 and SQLSTATE 22007 (invalid datetime format),
     * because the year field holds only four digits.
     */
    private final void setTimestampValue(Timestamp toWrite) throws SQLException
    {
        length = 29; // length of data when written
        if (data.length < length)
            data = new byte[length];

        int year = toWrite.getYear() + 1900;
        if (year < 0 || year > 9999)
            throw ( (ConnectionContext) connection.context ).exceptions.create(-180,
                    (String [ ]) null, "22007", -180);

        // Passing data.length as the limit makes the resulting length 29 whenever data holds at
        // least 29 bytes.
        length = writeDateTimeBytes(year, toWrite.getMonth() + 1, toWrite.getDate(), toWrite.getHours(),
                toWrite.getMinutes(), toWrite.getSeconds(), toWrite.getNanos(), data, 0, data.length);
    }

    /**
     * Writes YYYY-MM-DD-HH.MM.SS.nnnnnnnnn as ASCII bytes: 20 bytes for the fixed part, and the
     * rest of length, up to nine, for fraction digits. Two-digit fields index the DrdaConstants2
     * digit tables directly by value.
     */
    private static int writeDateTimeBytes(int year, int month, int day, int hour, int minute, int second, int nanos,
            byte [ ] data, int offset, int length)
    {
        int nanoDigits = 9;
        int totalLength = 20 + nanoDigits;

        // Example: a length of 26 leaves six fraction digits and returns 26. The period at
        // position 19 is written even when no fraction digits fit.
        if (length < totalLength)
            nanoDigits = ( totalLength = length ) - 20;

        int idx = offset;
        // The year is split digit by digit with division and remainder; 4321 becomes 4, 3, 2, 1,
        // each ORed with 0x30.
        data[idx++] = ( (byte) ( 0x30 | ( year / 1000 ) ) );
        year = year % 1000;
        data[idx++] = ( (byte) ( 0x30 | ( year / 100 ) ) );
        year = year % 100;
        data[idx++] = ( (byte) ( 0x30 | ( year / 10 ) ) );
        year = year % 10;
        data[idx++] = ( (byte) ( 0x30 | year ) );
        data[idx++] = '-';

        data[idx++] = DrdaConstants2.DIGIT_TENS[month];
        data[idx++] = DrdaConstants2.DIGIT_ONES[month];
        data[idx++] = '-';

        data[idx++] = DrdaConstants2.DIGIT_TENS[day];
        data[idx++] = DrdaConstants2.DIGIT_ONES[day];
        data[idx++] = '-';

        data[idx++] = DrdaConstants2.DIGIT_TENS[hour];
        data[idx++] = DrdaConstants2.DIGIT_ONES[hour];
        data[idx++] = '.';

        data[idx++] = DrdaConstants2.DIGIT_TENS[minute];
        data[idx++] = DrdaConstants2.DIGIT_ONES[minute];
        data[idx++] = '.';

        data[idx++] = DrdaConstants2.DIGIT_TENS[second];
        data[idx++] = DrdaConstants2.DIGIT_ONES[second];
        data[idx++] = '.';

        // Nanoseconds are first cut to their nanoDigits leading digits, then emitted from the
        // highest place down. With six digits, current = 100000 and nanoVal = 123456789 / 1000 =
        // 123456, so the loop writes 1 to 6. Zero digits are written explicitly, so 500000
        // nanoseconds become 000500.
        if (nanoDigits > 0)
        {
            int current = powersOfTen[nanoDigits];
            int nanoVal = nanos / ( 100000000 / current );

            for (int ii = 0; ii < nanoDigits; ++ii)
            {
                if (nanoVal < current)
                    data[idx++] = '0';
                else
                {
                    data[idx++] = ( (byte) ( 0x30 | ( nanoVal / current ) ) );
                    nanoVal = nanoVal % current;
                }
                current /= 10;
            }
        }

        return totalLength;
    }

    /**
     * The offset argument is not used; parsing always starts at position 0 of data.
     */
    @Override
    public DateTimeValue getDateTimeValue(int offset, ExceptionFactory context) throws SQLException
    {
        return nullFlag ? null : parseDateTime(null, data, 0, length);
    }

    @Override
    public DateTimeValue getDateTimeValue(int offset, Calendar guide, ExceptionFactory context)
            throws SQLException
    {
        return nullFlag ? null : parseDateTime(guide, data, 0, length);
    }

    /**
     * Goes through getTimestampValue, which builds the Timestamp directly instead of through a
     * DateTimeValue.
     */
    @Override
    public Timestamp getTimestamp(ExceptionFactory context) throws SQLException
    {
        return nullFlag ? null : getTimestampValue(null);
    }

    @Override
    public Timestamp getTimestamp(Calendar guide, ExceptionFactory context) throws SQLException
    {
        return nullFlag ? null : getTimestampValue(guide);
    }

    /**
     * Offset is ignored here as well; the date is read from the start of data.
     */
    @Override
    public Date getDate(int offset, ExceptionFactory context) throws SQLException
    {
        return nullFlag ? null : getDateValue(null);
    }

    @Override
    public Date getDate(int offset, Calendar guide, ExceptionFactory context) throws SQLException
    {
        return nullFlag ? null : getDateValue(guide);
    }

    @Override
    public Time getTime(int offset, ExceptionFactory context) throws SQLException
    {
        return nullFlag ? null : getTimeValue(null);
    }

    @Override
    public Time getTime(int offset, Calendar guide, ExceptionFactory context) throws SQLException
    {
        return nullFlag ? null : getTimeValue(guide);
    }

    /**
     * Returns the parsed DateTimeValue rather than a java.sql type, with no Calendar applied.
     */
    @Override
    public Object getObject() throws SQLException
    {
        return nullFlag ? null : parseDateTime(null, data, 0, length);
    }

    /**
     * The string has JDBC separators, so it differs from the stored bytes.
     */
    @Override
    public final String getString(int maxLen, ExceptionFactory context) throws SQLException
    {
        // FIXME: whenever the user has specified a maximum length the
        // number of bytes returned can be more than the maximum length.
        return nullFlag ? null : formatTimestamp();
    }

    /**
     * Returns a copy of the stored bytes in their received encoding, without using charConv. A
     * maxLen of -1 means no limit, and any smaller maxLen truncates from the end, so 10 keeps only
     * the date part.
     */
    @Override
    public byte [ ] getBytes(int maxLen, CcsidConverter charConv, ExceptionFactory context) throws SQLException
    {
        if (nullFlag)
            return null;
        int byteLength;
        if (maxLen != -1 && maxLen < length)
            byteLength = maxLen;
        else
            byteLength = length;
        byte [ ] result = new byte[byteLength];
        System.arraycopy(data, 0, result, 0, byteLength);
        return result;
    }

    /**
     * Accepts only this object's own type code or 13. Clearing dirty and cachedValue makes the new
     * value current. A null value sets only nullFlag and leaves the old bytes in place.
     */
    @Override
    public final void setData(int typeCode, Object value) throws SQLException
    {
        if (!matchesType(typeCode))
            throw new SQLException("It is a development-time error to specify "
                    + "this type to 'setData' on this BaseData object.", "HY000");

        dirty = false;
        cachedValue = null;
        if (value == null)
        {
            nullFlag = true;
            return;
        }

        nullFlag = false;
        // Timestamp and DateTimeValue are encoded into the layout. Any other value is taken as
        // already-encoded bytes and cast to byte[], so another type throws ClassCastException.
        if (value instanceof Timestamp)
            setTimestampValue((Timestamp) value);
        else if (value instanceof DateTimeValue)
        {
            DateTimeValue ts = (DateTimeValue) value;
            int year = ts.getYear();
            if (year < 0 || year > 9999)
                throw ( (ConnectionContext) connection.context ).exceptions.create(-180,
                        (String [ ]) null, "22007", -180);

            // Here data is not grown, so the number of fraction digits written follows the current
            // data.length, up to nine.
            length = writeDateTimeBytes(year, ts.getMonth() + 1, ts.getDay(), ts.getHour(), ts.getMinute(), ts
                    .getSecond(), ts.getNanos(), data, 0, data.length);
        }
        else
        {
            // Bytes are copied in unchanged and length follows them exactly; data grows only when
            // too small.
            byte [ ] bytes = (byte [ ]) value;
            if (bytes.length > data.length)
                data = new byte[bytes.length];
            System.arraycopy(bytes, 0, data, 0, bytes.length);
            length = bytes.length;
        }
    }

    /**
     * Copies nullFlag and, for a non-null value, the first length bytes into a fresh array of the
     * same capacity, so later changes to either object leave the other intact. dirty and
     * cachedValue are not carried over.
     */
    @Override
    public final BaseData copy() throws SQLException
    {
        DateTimeData copy = new DateTimeData(connection);
        copy.nullFlag = nullFlag;
        if (!nullFlag)
        {
            copy.data = new byte[data.length];
            System.arraycopy(data, 0, copy.data, 0, length);
            copy.length = length;
        }
        return copy;
    }

    /**
     * Fills data from position 0 and takes the returned count as the new length; nullFlag is left
     * as it was.
     */
    public void readRowData(DrdaRequest2 request, DrdaDssReader dssReader, DrdaStatement statement) throws SQLException,
            DbUtilException
    {
        length = dssReader.readBytes(data, 0, statement.resultSetConcurrency);
    }

    public void readParameterData(DrdaRequest2 request, DrdaDssReader dssReader, DrdaStatement statement)
            throws SQLException,
            DbUtilException
    {
        // Type code 37 keeps the received bytes as they are; any other type is decoded into a
        // DateTimeValue first.
        if (statement.dataType.sqlType == 37)
        {
            length = statement.dataType.readBytes(dssReader, statement, data, 0,
                    statement.resultSetConcurrency);

            // When the cursor's current data is this object, it already holds the value, so
            // handing it over again is skipped.
            if (statement.dbCursor.getCurrentData() == this)
                return;

            // data may be longer than the value, so a copy trimmed to length is passed on; when
            // the sizes match, the array itself is passed.
            byte [ ] value = data;
            if (value.length != length)
            {
                value = new byte[length];
                System.arraycopy(data, 0, value, 0, length);
            }
            statement.dbCursor.setValue(value, sqlType);
        }
        else
        {
            DateTimeValue value = statement.dataType.readDateTimeValue(dssReader, statement);
            // setData re-encodes the value into data, so this object and the cursor hold the same
            // value.
            setData(sqlType, value);

            if (statement.dbCursor.getCurrentData() == this)
                return;

            statement.dbCursor.setValue(value);
        }
    }

    public final void writeParameterData(DrdaRequest2 request, DrdaOutputBuffer buffer, DrdaStatement statement)
            throws SQLException, DbUtilException
    {
        // The value bytes follow only when writeFlag returns false for this null state.
        // this.data is the value, and the parameter named buffer is the output stream.
        if (!AbstractDrdaType.writeFlag(buffer, nullFlag))
        {
            // Type 37 sends the stored bytes unchanged. Otherwise the bytes are parsed back into a
            // DateTimeValue and written as an object with its length.
            if (statement.dataType.sqlType == 37)
                statement.dataType.writeBytes(request, buffer, statement, this.data, 0, length);
            else
                statement.dataType.writeObjectLength(request, buffer, statement,
                        parseDateTime(null, this.data, 0, length));
        }
    }

    public final int getLength() throws SQLException
    {
        return length;
    }

    /**
     * Nothing is loaded, since the value already sits in data; the converter is ignored and the
     * current length returned.
     */
    public final int loadStream(CcsidConverter converter) throws SQLException
    {
        return length;
    }

    public final boolean isMarkSupported()
    {
        return false;
    }

    /**
     * setNull(true) is refused with an unsupported-conversion error and setNull(false) does
     * nothing; a null value is stored by passing null to setData.
     */
    public void setNull(boolean isNull) throws SQLException
    {
        if (isNull)
            throw AbstractDrdaType.unsupportedConversion(getClass().toString(), "null");
    }

    /**
     * Type 13 is accepted besides this object's own sqlType, so setData takes values tagged with
     * either.
     */
    @Override
    public final boolean matchesType(int type)
    {
        return type == sqlType || type == 13;
    }
}
