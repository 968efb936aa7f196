package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.CharConverter;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.AbstractData;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.DateTimeValue;
import com.obvivio.jdbc.db2base.ValueContext;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Holds a timestamp as character bytes in buffer, with length valid bytes. Readers take digits
 * from fixed positions: year 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15, second 17-18, and
 * fraction from 20. Only the low four bits of each digit byte are used.
 */
public class DateTimeData extends BaseData implements Db2DataAccessor
{
    private static String						revision				= "$Revision: #4 $";

    /**
     * Index k holds 10 to the power k-1, so index 0 is 0 and index 10 - n is the factor that
     * scales an n-digit fraction up to nanoseconds.
     */
    static final int [ ]						powersOfTen				= { 0, 1, 10, 100, 1000, 10000, 100000,
            1000000, 10000000, 100000000, 1000000000						};

    private char [ ]							charBuffer				= DrdaConstants2.INITIAL_CHARS;

    public DateTimeData(BaseConnection connection)
    {
        super(connection, 153, 32);
    }

    public void convert() throws SQLException
    {
        // nothing to do
    }

    private final String formatTimestamp() throws SQLException
    {
        // The character buffer is reused across calls and grows only when it is shorter than
        // length.
        if (charBuffer.length < length)
            charBuffer = new char[length];

        // Masking to the low four bits and OR-ing 0x30 turns any byte whose low nibble is the
        // digit into '0'..'9'. Separator bytes in the buffer are ignored and replaced by fixed
        // punctuation.
        charBuffer[0] = (char) ( ( buffer[0] & 0x0f ) | 0x30 );
        charBuffer[1] = (char) ( ( buffer[1] & 0x0f ) | 0x30 );
        charBuffer[2] = (char) ( ( buffer[2] & 0x0f ) | 0x30 );
        charBuffer[3] = (char) ( ( buffer[3] & 0x0f ) | 0x30 );
        charBuffer[4] = '-';
        charBuffer[5] = (char) ( ( buffer[5] & 0x0f ) | 0x30 );
        charBuffer[6] = (char) ( ( buffer[6] & 0x0f ) | 0x30 );
        charBuffer[7] = '-';
        charBuffer[8] = (char) ( ( buffer[8] & 0x0f ) | 0x30 );
        charBuffer[9] = (char) ( ( buffer[9] & 0x0f ) | 0x30 );
        charBuffer[10] = ' ';
        charBuffer[11] = (char) ( ( buffer[11] & 0x0f ) | 0x30 );
        charBuffer[12] = (char) ( ( buffer[12] & 0x0f ) | 0x30 );
        charBuffer[13] = ':';
        charBuffer[14] = (char) ( ( buffer[14] & 0x0f ) | 0x30 );
        charBuffer[15] = (char) ( ( buffer[15] & 0x0f ) | 0x30 );
        charBuffer[16] = ':';
        charBuffer[17] = (char) ( ( buffer[17] & 0x0f ) | 0x30 );
        charBuffer[18] = (char) ( ( buffer[18] & 0x0f ) | 0x30 );

        if (length > 19)
        {
            charBuffer[19] = '.';
            for (int idx = 20; idx < length; ++idx)
                charBuffer[idx] = (char) ( ( buffer[idx] & 0x0f ) | 0x30 );
        }

        return new String(charBuffer, 0, length);
    }

    public static final DateTimeValue parseDateTime(Calendar guide, byte [ ] buffer, int offset, int length)
            throws SQLException
    {
        // Each ++idx below skips one separator byte, so offset must start a layout with separators
        // at offsets 4, 7, 10, 13, 16 and 19.
        int idx = offset;
        int nanos = 0;
        int year = ( 1000 * ( buffer[idx++] & 0x0f ) +
                100 * ( buffer[idx++] & 0x0f ) +
                10 * ( buffer[idx++] & 0x0f ) +
                ( buffer[idx++] & 0x0f ) );
        ++idx;

        int month = ( 10 * ( buffer[idx++] & 0x0f ) +
                ( buffer[idx++] & 0x0f ) );
        ++idx;
        int day = ( 10 * ( buffer[idx++] & 0x0f ) +
                ( buffer[idx++] & 0x0f ) );
        ++idx;

        int hour = ( 10 * ( buffer[idx++] & 0x0f ) +
                ( buffer[idx++] & 0x0f ) );
        ++idx;
        int minute = ( 10 * ( buffer[idx++] & 0x0f ) +
                ( buffer[idx++] & 0x0f ) );
        ++idx;
        int second = ( 10 * ( buffer[idx++] & 0x0f ) +
                ( buffer[idx++] & 0x0f ) );

        // A length of 20 or less means no fraction digits, so nanos stays 0.
        int nanoLength = length - 20;
        if (nanoLength > 0)
        {
            ++idx;
            nanos = buffer[idx++] & 0x0f;
            for (int ii = 1; ii < nanoLength; ++ii)
                nanos = 10 * nanos + ( buffer[idx++] & 0x0f );
            if (nanoLength < 9)
                nanos *= powersOfTen[10 - nanoLength];
        }

        if (guide != null)
        {
            // clear() drops any fields left over from an earlier use of the caller's Calendar,
            // including milliseconds. Months are zero-based, hence month - 1.
            guide.clear();
            guide.set(year, month - 1, day, hour, minute, second);
            return new DateTimeValue(guide, nanos);
        }

        return new DateTimeValue(year, month - 1, day, hour, minute, second, nanos, null);
    }

    private final Timestamp getTimestampValue(Calendar guide) throws SQLException
    {
        int nanos = 0;
        int year = 1000 * ( buffer[0] & 0x0f ) +
                100 * ( buffer[1] & 0x0f ) +
                10 * ( buffer[2] & 0x0f ) +
                ( buffer[3] & 0x0f );

        int month = 10 * ( buffer[5] & 0x0f ) +
                ( buffer[6] & 0x0f );

        int day = 10 * ( buffer[8] & 0x0f ) +
                ( buffer[9] & 0x0f );

        int hour = 10 * ( buffer[11] & 0x0f ) +
                ( buffer[12] & 0x0f );
        int minute = 10 * ( buffer[14] & 0x0f ) +
                ( buffer[15] & 0x0f );

        int second = 10 * ( buffer[17] & 0x0f ) +
                ( buffer[18] & 0x0f );

        int nanoLength = length - 20;
        if (nanoLength > 0)
        {
            nanos = buffer[20] & 0x0f;

            // Stops after nine fraction digits, because digits past nanosecond precision cannot be
            // stored.
            for (int idx = 21; idx < length && idx < 20 + 9; ++idx)
                nanos = 10 * nanos + ( buffer[idx] & 0x0f );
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

        // The deprecated constructor takes year - 1900 and a zero-based month, and interprets the
        // fields in the default time zone.
        return new Timestamp(year - 1900, month - 1, day, hour, minute, second, nanos);
    }

    private final Date getDateValue(Calendar guide)
    {
        int idx = 0;
        int year = 1000 * ( buffer[idx++] & 0x0f ) +
                100 * ( buffer[idx++] & 0x0f ) +
                10 * ( buffer[idx++] & 0x0f ) +
                ( buffer[idx++] & 0x0f );
        idx++;

        int month = 10 * ( buffer[idx++] & 0x0f ) +
                ( buffer[idx++] & 0x0f );
        idx++;

        int day = 10 * ( buffer[idx++] & 0x0f ) +
                ( buffer[idx++] & 0x0f );

        if (guide != null)
        {
            // Only the date fields are set after clear(), so the result is midnight of that day in
            // the guide's time zone.
            guide.clear();
            guide.set(Calendar.YEAR, year);
            guide.set(Calendar.MONTH, month - 1);
            guide.set(Calendar.DAY_OF_MONTH, day);
            return new Date(guide.getTimeInMillis());
        }

        return new Date(year - 1900, month - 1, day);
    }

    private final Time getTimeValue(Calendar guide)
    {
        // The time fields sit after the date part of the timestamp layout. The date part is
        // ignored here, and with a guide the date becomes the Calendar's cleared default.
        int idx = 11;

        int hour = 10 * ( buffer[idx++] & 0x0f ) +
                ( buffer[idx++] & 0x0f );
        ++idx;

        int minute = 10 * ( buffer[idx++] & 0x0f ) +
                ( buffer[idx++] & 0x0f );
        ++idx;

        int second = 10 * ( buffer[idx++] & 0x0f ) +
                ( buffer[idx++] & 0x0f );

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

    public static final int writeDateTime(DateTimeValue toWrite, byte [ ] buffer, int offset, int length)
    {
        return writeDateTimeBytes(toWrite.getYear(), toWrite.getMonth() + 1, toWrite.getDay(),
                toWrite.getHour(), toWrite.getMinute(), toWrite.getSecond(), toWrite.getNanos(),
                buffer, offset, length);
    }

    private final void setTimestampValue(Timestamp toWrite) throws SQLException
    {
        // Reserve 29 bytes first, because writeDateTimeBytes takes buffer.length as its limit. A
        // smaller buffer would lose fraction digits.
        length = 29; // length of data when written
        if (buffer.length < length)
            buffer = new byte[length];

        int year = toWrite.getYear();
        if (year < 0 || year > 9999)
            throw ( (ConnectionContext) connection.context ).errors.raise(-180,
                    (String [ ]) null, "22007", -180);

        length = writeDateTimeBytes(year, toWrite.getMonth() + 1, toWrite.getDate(), toWrite.getHours(),
                toWrite.getMinutes(), toWrite.getSeconds(), toWrite.getNanos(), buffer, 0, buffer.length);
    }

    /**
     * Writes yyyy-mm-dd-hh.mm.ss.fffffffff at offset and returns the byte count, 20 plus the
     * fraction digits written. The year must be 0..9999 so that each division yields one digit.
     * The other fields index the DIGIT tables directly.
     */
    private static int writeDateTimeBytes(int year, int month, int day, int hour, int minute, int second, int nanos,
            byte [ ] buffer, int offset, int length)
    {
        int nanoDigits = 9;
        int totalLength = 20 + nanoDigits;

        // A caller limit below 29 shortens the fraction. For example, a limit of 26 gives 6
        // fraction digits and a return value of 26.
        if (length < totalLength)
            nanoDigits = ( totalLength = length ) - 20;

        int idx = offset;
        buffer[idx++] = ( (byte) ( 0x30 | ( year / 1000 ) ) );
        year = year % 1000;
        buffer[idx++] = ( (byte) ( 0x30 | ( year / 100 ) ) );
        year = year % 100;
        buffer[idx++] = ( (byte) ( 0x30 | ( year / 10 ) ) );
        year = year % 10;
        buffer[idx++] = ( (byte) ( 0x30 | year ) );
        buffer[idx++] = '-';

        buffer[idx++] = DrdaConstants2.DIGIT_TENS[month];
        buffer[idx++] = DrdaConstants2.DIGIT_ONES[month];
        buffer[idx++] = '-';

        buffer[idx++] = DrdaConstants2.DIGIT_TENS[day];
        buffer[idx++] = DrdaConstants2.DIGIT_ONES[day];
        buffer[idx++] = '-';

        buffer[idx++] = DrdaConstants2.DIGIT_TENS[hour];
        buffer[idx++] = DrdaConstants2.DIGIT_ONES[hour];
        buffer[idx++] = '.';

        buffer[idx++] = DrdaConstants2.DIGIT_TENS[minute];
        buffer[idx++] = DrdaConstants2.DIGIT_ONES[minute];
        buffer[idx++] = '.';

        buffer[idx++] = DrdaConstants2.DIGIT_TENS[second];
        buffer[idx++] = DrdaConstants2.DIGIT_ONES[second];
        buffer[idx++] = '.';

        if (nanoDigits > 0)
        {
            // current starts at 10^(nanoDigits-1), and the division keeps only the leading
            // nanoDigits digits of nanos. For example, with 6 digits, 123456789 / 1000 = 123456,
            // which is written as "123456".
            int current = powersOfTen[nanoDigits];
            int nanoVal = nanos / ( 100000000 / current );

            for (int ii = 0; ii < nanoDigits; ++ii)
            {
                if (nanoVal < current)
                    buffer[idx++] = '0';
                else
                {
                    buffer[idx++] = ( (byte) ( 0x30 | ( nanoVal / current ) ) );
                    nanoVal = nanoVal % current;
                }
                current /= 10;
            }
        }

        return totalLength;
    }

    @Override
    public DateTimeValue getDateTimeValue(int offset, ValueContext context) throws SQLException
    {
        return isNull ? null : parseDateTime(null, buffer, 0, length);
    }

    @Override
    public DateTimeValue getDateTimeValueWithCalendar(int offset, Calendar guide, ValueContext context)
            throws SQLException
    {
        return isNull ? null : parseDateTime(guide, buffer, 0, length);
    }

    @Override
    public Timestamp getTimestamp(ValueContext context) throws SQLException
    {
        return isNull ? null : getTimestampValue(null);
    }

    @Override
    public Timestamp getTimestampWithCalendar(Calendar guide, ValueContext context) throws SQLException
    {
        return isNull ? null : getTimestampValue(guide);
    }

    @Override
    public Date getDate(int offset, ValueContext context) throws SQLException
    {
        return isNull ? null : getDateValue(null);
    }

    @Override
    public Date getDateWithCalendar(int offset, Calendar guide, ValueContext context) throws SQLException
    {
        return isNull ? null : getDateValue(guide);
    }

    @Override
    public Time getTime(int offset, ValueContext context) throws SQLException
    {
        return isNull ? null : getTimeValue(null);
    }

    @Override
    public Time getTimeWithCalendar(int offset, Calendar guide, ValueContext context) throws SQLException
    {
        return isNull ? null : getTimeValue(guide);
    }

    @Override
    public Object getObject() throws SQLException
    {
        return isNull ? null : parseDateTime(null, buffer, 0, length);
    }

    @Override
    public final String getString(int maxLen, ValueContext context) throws SQLException
    {
        // FIXME: whenever the user has specified a maximum length the
        // number of bytes returned can be more than the maximum length.
        return isNull ? null : formatTimestamp();
    }

    @Override
    public byte [ ] getBytes(int maxLen, CharConverter charConv, ValueContext context) throws SQLException
    {
        if (isNull)
            return null;
        int byteLength;
        // A maxLen of -1 means no limit. The raw stored bytes are returned, not the formatted
        // string.
        if (maxLen != -1 && maxLen < length)
            byteLength = maxLen;
        else
            byteLength = length;
        byte [ ] result = new byte[byteLength];
        System.arraycopy(buffer, 0, result, 0, byteLength);
        return result;
    }

    @Override
    public final void setObject(int typeCode, Object value) throws SQLException
    {
        if (!matchesType(typeCode))
            throw new SQLException("It is a development-time error to specify "
                    + "this type to 'setData' on this BaseData object.", "HY000");

        // The cached conversion is dropped before any branch, so a null or new value never returns
        // a stale result.
        dirty = false;
        cached = null;
        if (value == null)
        {
            isNull = true;
            return;
        }

        isNull = false;
        if (value instanceof Timestamp)
            setTimestampValue((Timestamp) value);
        else if (value instanceof DateTimeValue)
        {
            DateTimeValue ts = (DateTimeValue) value;
            int year = ts.getYear();
            if (year < 0 || year > 9999)
                throw ( (ConnectionContext) connection.context ).errors.raise(-180,
                        (String [ ]) null, "22007", -180);

            // This writes into the current buffer without growing it, so the number of fraction
            // digits kept depends on the buffer's present size.
            length = writeDateTimeBytes(year, ts.getMonth() + 1, ts.getDay(), ts.getHour(), ts.getMinute(), ts
                    .getSecond(), ts.getNanos(), buffer, 0, buffer.length);
        }
        else
        {
            byte [ ] bytes = (byte [ ]) value;
            // The buffer only grows. length, not buffer.length, marks the valid bytes.
            if (bytes.length > buffer.length)
                buffer = new byte[bytes.length];
            System.arraycopy(bytes, 0, buffer, 0, bytes.length);
            length = bytes.length;
        }
    }

    @Override
    public final AbstractData copyValue() throws SQLException
    {
        DateTimeData copy = new DateTimeData(connection);
        copy.isNull = isNull;
        if (!isNull)
        {
            // Only the valid bytes are copied. A null copy keeps the buffer created by its
            // constructor.
            copy.buffer = new byte[buffer.length];
            System.arraycopy(buffer, 0, copy.buffer, 0, length);
            copy.length = length;
        }
        return copy;
    }

    public void readRowData(DrdaRequest2 request, DrdaDssReader dssReader, DrdaStatement statement) throws SQLException,
            DbUtilException
    {
        length = dssReader.readBytes(buffer, 0, statement.resultSetConcurrency);
    }

    public void readParameterData(DrdaRequest2 request, DrdaDssReader dssReader, DrdaStatement statement)
            throws SQLException,
            DbUtilException
    {
        if ( ( (AbstractDrdaType) statement.dataType ).sqlType == 37)
        {
            length = statement.dataType.readValueBytes(dssReader, statement, buffer, 0,
                    statement.resultSetConcurrency);

            // The cursor is not updated from itself.
            if (statement.dbCursor.getCurrentValue() == this)
                return;

            // When length equals the buffer size, the buffer array itself goes to the cursor.
            // Otherwise an exact-length copy is passed.
            byte [ ] value = buffer;
            if (value.length != length)
            {
                value = new byte[length];
                System.arraycopy(buffer, 0, value, 0, length);
            }
            statement.dbCursor.setBytes(value, typeCode);
        }
        else
        {
            DateTimeValue value = statement.dataType.readDateTimeValue(dssReader, statement);
            setTimestampValue(value);

            if (statement.dbCursor.getCurrentValue() == this)
                return;

            statement.dbCursor.setDateTime(value);
        }
    }

    public final void writeParameterData(DrdaRequest2 request, DrdaOutputBuffer buffer, DrdaStatement statement)
            throws SQLException, DbUtilException
    {
        // The value bytes follow only when writeFlag returns false for this null state.
        // this.buffer is the data, and the parameter named buffer is the output stream.
        if (!AbstractDrdaType.writeFlag(buffer, isNull))
        {
            if ( ( (AbstractDrdaType) statement.dataType ).sqlType == 37)
                statement.dataType.writeBytesValue(request, buffer, statement, this.buffer, 0, length);
            else
                statement.dataType.writeDateTimeValue(request, buffer, statement,
                        parseDateTime(null, this.buffer, 0, length));
        }
    }

    public final int getLength() throws SQLException
    {
        return length;
    }

    public final int loadStream(CharConverter converter) throws SQLException
    {
        return length;
    }

    public final boolean isMarkSupported()
    {
        return false;
    }

    public void setNull(boolean lengthOverride) throws SQLException
    {
        if (lengthOverride)
            throw AbstractDrdaType.unsupportedConversion(getClass().toString(), "null");
    }

    @Override
    public final boolean matchesType(int type)
    {
        // Accepts this object's own type code as well as type 13.
        return type == typeCode || type == 13;
    }
}
