package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.ExceptionFactory;
import com.obvivio.jdbc.db2base.DateTimeValue;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Holds TIME data
 * 
 * This Db2DataAccessor object can handle SQL types that can be
 * represented as times without date components.
 * <ul>
 * <li>TIME</li>
 * </ul>
 * 
 */
public class TimeData extends BaseData implements Db2DataAccessor
{
	private static String revisionTag = "$Revision: #1 $";

	/**
	 * Character data constructed for any read value of this object.
	 */
	private char timeChars[] = DrdaConstants2.DEFAULT_CHARS;

	/**
	 * @param conn
	 * 
	 * the parent <b>Connection</b> object associated with this object.
	 */
	public TimeData(BaseConnection conn)
	{
		super(conn, 152, 8);
	}

	/**
	 * Noop. All the data is stored in the byte array, no need to convert.
	 */
	public void convert() throws SQLException
	{
	}

	/**
	 * Utility-ish mehtod to write time in IBM ASCII mode
	 * 
	 * Writes a time value to a Byte array in the IBM defined format.
	 * 
	 * @param value
	 *            the time to convert.
	 * 
	 * @param buff
	 *            the output buffer to write to.
	 * 
	 * @param offset
	 *            the start position of the output.
	 * 
	 * @param length
	 *            the maximum length to write to the buffer.
	 * 
	 * @return the number of bytes written.
	 */
	public static int writeTime(DateTimeValue value, byte buff[], int offset,
			int length)
	{
		// The caller must supply at least 8 bytes from offset, since length is never checked, and
		// each field must lie within the bounds of the digit tables.
		int hours = value.getHour();
		int minutes = value.getMinute();
		int seconds = value.getSecond();

		// format is "00.00.00"
		//
		buff[offset++] = DrdaConstants2.DIGIT_TENS[hours];
		buff[offset++] = DrdaConstants2.DIGIT_ONES[hours];
		buff[offset++] = '.';
		buff[offset++] = DrdaConstants2.DIGIT_TENS[minutes];
		buff[offset++] = DrdaConstants2.DIGIT_ONES[minutes];
		buff[offset++] = '.';
		buff[offset++] = DrdaConstants2.DIGIT_TENS[seconds];
		buff[offset++] = DrdaConstants2.DIGIT_ONES[seconds];

		// Always 8, the size of HH.MM.SS, whatever length was passed in.
		return (8);
	}

	/**
	 * Reads a time-formatted data column in IBM ASCII format
	 * 
	 * Without a calendar, this generates Time objects without date or timezone
	 * information.
	 * 
	 * @param cal
	 *            the Calendar object to specify date and timezone data for the
	 *            Date object.
	 * 
	 * @return a Time based on this object's data.
	 */
	private final Time readTime(Calendar cal)
	{
		// Each digit is taken from the low four bits of its byte, so "13.45.07" gives hours (0x31
		// & 0x0F) * 10 + (0x33 & 0x0F) = 13; the separator bytes at positions 2 and 5 are never
		// read.
		int hours = ((data[0] & 0x0F) * 10) + (data[1] & 0x0F);
		int minutes = ((data[3] & 0x0F) * 10) + (data[4] & 0x0F);
		int seconds = ((data[6] & 0x0F) * 10) + (data[7] & 0x0F);

		// Without a calendar, generate a time without timezone or day info
		//
		if (cal == null)
			return (new Time(hours, minutes, seconds));

		// If we have a calendar, handle the timezones there --
		// convert the timestamp fields to the calendar zone
		//
		cal.clear();
		// After clear(), only the time-of-day fields are set, so the date fields keep the
		// calendar's cleared defaults and only the calendar's time zone affects the millisecond
		// value.
		cal.set(Calendar.HOUR_OF_DAY, hours);
		cal.set(Calendar.MINUTE, minutes);
		cal.set(Calendar.SECOND, seconds);

		// return the corresponding time value based on the calendar.
		// this implementation ignores the current day info in the calendar.
		//
		return (new Time(cal.getTimeInMillis()));
	}

	/**
	 * Parses an IBM TIME from a date / time buffer.
	 * 
	 * @param cal
	 *            the Calendar to parse and interpret the time
	 * 
	 * @param buff
	 *            the buffer to read time data from
	 * 
	 * @param offset
	 *            the offset in the buffer to read the string.
	 * 
	 * @param length
	 *            the remaining length of the string in the buffer.
	 * 
	 * @return a DateTimeValue object
	 * 
	 */
	public static final DateTimeValue parseTime(Calendar cal, byte[] buff,
			int offset, int length) throws SQLException
	{
		// Scan for hours, minutes, and seconds, assuming the Db2 format.
		//
		int hours = ((buff[offset++] & 0x0F) * 10) + (buff[offset++] & 0x0F);
		// Steps over the separator between hours and minutes without checking which byte it is;
		// the length argument is not consulted, so at least 8 bytes must follow offset.
		++offset;
		int mins = ((buff[offset++] & 0x0F) * 10) + (buff[offset++] & 0x0F);
		++offset;
		int secs = ((buff[offset++] & 0x0F) * 10) + (buff[offset++] & 0x0F);

		// 24:00:00 is a valid time in the database -- so fix up this
		// one's day if needed:
		//
		// TIME '24:00:00' ==> TIME '00:00:00' + ONE DAY
		//
		int dayFix;
		// Only the exact value 24:00:00 takes day 0; every other time, including 24:mm:ss with
		// non-zero minutes or seconds, takes day 1.
		if (hours == 24 && mins == 0 && secs == 0)
			dayFix = 0;
		else
			dayFix = 1;

		// The date is fixed at January 1970 so that only the time fields and the day adjustment
		// vary between results.
		return (new DateTimeValue(1970, Calendar.JANUARY, dayFix, hours, mins,
				secs, 0, cal));
	}

	/**
	 * Formats and returns this TIME object as a String.
	 * 
	 * @return a character string the represents this object.
	 * 
	 * @exception SQLException
	 *                if this object is corrupt or cannot be read.
	 */
	private final String formatTime() throws SQLException
	{
		// encode the data into the string buffer: "00:00:00"
		//
		if (timeChars.length < length)
			timeChars = new char[length];

		// OR-ing 0x30 onto the low nibble yields the ASCII digit, so a stored 0x37 becomes '7';
		// the stored '.' separators are replaced by ':' in the returned string.
		timeChars[0] = (char) ((data[0] & 0x0F) | 0x30);
		timeChars[1] = (char) ((data[1] & 0x0F) | 0x30);
		timeChars[2] = ':';
		timeChars[3] = (char) ((data[3] & 0x0F) | 0x30);
		timeChars[4] = (char) ((data[4] & 0x0F) | 0x30);
		timeChars[5] = ':';
		timeChars[6] = (char) ((data[6] & 0x0F) | 0x30);
		timeChars[7] = (char) ((data[7] & 0x0F) | 0x30);

		// The separators written at 2 and 5 assume the 8-byte HH.MM.SS layout; a byte array of
		// another length stored through setData still yields length characters.
		return (new String(timeChars, 0, length));
	}

	/**
	 * @param colType
	 *            the JDBC Type value for the column in the result set
	 * 
	 * @return a <b>Time</b> object
	 */
	@Override
	public Time getTime(int colType, ExceptionFactory conv) throws java.sql.SQLException
	{
		// A null value returns a null Time object
		if (nullFlag)
			return (null);

		// read the time with no calendar, to generate a default time
		//
		return (readTime((Calendar) null));
	}

	/**
	 * @param colType
	 * 
	 * the <code>java.sql.Types</code> integer representing the data type of
	 * this column.
	 * 
	 * @return a <b>Time</b> object
	 */
	@Override
	public Time getTime(int colType, Calendar cal, ExceptionFactory conv)
			throws SQLException
	{
		if (nullFlag)
			return (null);

		return (readTime(cal));
	}

	/**
	 * Returns a timestamp value representing the data contained in this object.
	 * 
	 * @param type
	 * 
	 * the <code>java.sql.Types</code> integer representing the data type of
	 * this column.
	 * 
	 * @return a <b>DateTimeValue</b> object, or null if the value for this
	 *         column is <b>SQL NULL</b>.
	 */
	@Override
	public DateTimeValue getDateTimeValue(int type, ExceptionFactory conv)
			throws java.sql.SQLException
	{
		if (nullFlag)
			return (null);

		// return the default-calendar time parsed from the binary buffer
		//
		return (parseTime((Calendar) null, data, 0, length));
	}

	/**
	 * @param type
	 * 
	 * the <code>java.sql.Types</code> integer representing the data type of
	 * this column.
	 * 
	 * @return a <b>DateTimeValue</b> object
	 */
	@Override
	public DateTimeValue getDateTimeValue(int type, Calendar cal, ExceptionFactory conv)
			throws SQLException
	{
		if (nullFlag)
			return (null);

		// parse the time in this value with the given calendar
		//
		return (parseTime(cal, data, 0, length));
	}

	/**
	 * Retrieve the Time data as a Java object.
	 * 
	 * @return a Java <code>Time</code> representing the TIME value.
	 * 
	 */
	@Override
	public Object getObject() throws SQLException
	{
		if (nullFlag)
			return null;
		else
			// If you call getObject, the type returned is a java.sql.Time if it
			// is a TIME value.
			return (readTime((Calendar) null));
	}

	/**
	 * 
	 * @param type
	 *            the Java SQL type to convert the data in.
	 * 
	 * @return a <code>String</code> of this object
	 */
	@Override
	public String getString(int type, ExceptionFactory conv) throws SQLException
	{
		// A null TIME column is returned as a Java null string.
		if (nullFlag)
			return null;

		return formatTime();
	}

	/**
	 * Transfers the time data contained in this object into a byte array.
	 * 
	 * @param max
	 *            the maximum number of bytes to consume or -1 for all.
	 * 
	 * @param converter
	 *            the data converter object to use to decode serialized streams.
	 * 
	 * @param conv
	 *            the <code>ExceptionFactory</code> object associated with this
	 *            conversion.
	 * 
	 * @exception SQLException
	 *                if this object cannot be read.
	 */
	@Override
	public byte[] getBytes(int max, CcsidConverter converter, ExceptionFactory conv)
			throws SQLException
	{
		if (nullFlag)
			return (null);

		// A max of -1, or one at or beyond length, copies everything; max 5 on "13.45.07"
		// returns the 5 bytes "13.45".
		int numBytes = (max == -1 || max >= length) ? length : max;
		byte[] bytes = new byte[numBytes];

		System.arraycopy(data, 0, bytes, 0, numBytes);

		return (bytes);
	}

	/**
	 * Sets this object to the given data.
	 * 
	 * Byte arrays are stored as they are, in the IBM ASCII format.
	 * <code>Timestamp</code> or <code>Time</code> objects are stored by
	 * extracting their time data. Any other value is stored as "00.00.00".
	 * 
	 * @param type
	 *            the java.sql.Types defined type for this data.
	 * 
	 * @param value
	 *            the Java object value of this BaseData, in its corresponding
	 *            Java object type.
	 * 
	 * @exception SQLException
	 *                if there is an error handling the data.
	 */
	@Override
	public final void setData(int type, Object value) throws SQLException
	{
		// First, check the type and make sure we can handle it.
		//
		if (!matchesType(type))
			throw new SQLException(
					"It is a development-time error to specify this type "
							+ "to 'setData' on this BaseData object.", "HY000");

		// This will be a valid data set -- null the saved stream.
		//
		dirty = false;
		// A new value makes any previously saved stream obsolete, so both the flag and the
		// reference are cleared before storing.
		cachedValue = null;

		// If this is a null value, handle it, and return right away.
		//
		if (value == null)
			nullFlag = true;
		else
		{
			nullFlag = false;

			// For the BYTE ARRAY type, no parsing is needed, just store it.
			//
			if (value instanceof byte[])
			{
				byte buff[] = (byte[]) value;

				// Check the length of the data array -- if doesn't fit in our
				// buffer, allocate a larger one.
				//
				if (buff.length > data.length)
					data = new byte[buff.length];

				// Raw bytes are copied without validation, and length becomes the array's
				// length, which may differ from 8.
				System.arraycopy(buff, 0, data, 0, buff.length);
				length = buff.length;
			}

			// for all other type, extract the time in server format.
			//
			else
			{
				// Temporaries to handle the data.
				//
				int hours = 0, minutes = 0, seconds = 0;

				// Based on the type of value that we got, extract the time info
				//
				if (value instanceof Timestamp)
				{
					Timestamp ts = (Timestamp) value;
					hours = ts.getHours();
					minutes = ts.getMinutes();
					seconds = ts.getSeconds();
				}
				else if (value instanceof Time)
				{
					Time time = (Time) value;
					hours = time.getHours();
					minutes = time.getMinutes();
					seconds = time.getSeconds();
				}

				// format is "00.00.00"
				//
				data[0] = DrdaConstants2.DIGIT_TENS[hours];
				data[1] = DrdaConstants2.DIGIT_ONES[hours];
				data[2] = '.';
				data[3] = DrdaConstants2.DIGIT_TENS[minutes];
				data[4] = DrdaConstants2.DIGIT_ONES[minutes];
				data[5] = '.';
				data[6] = DrdaConstants2.DIGIT_TENS[seconds];
				data[7] = DrdaConstants2.DIGIT_ONES[seconds];

				// Two digits each for hours, minutes and seconds plus two separators; a value that
				// is neither a Timestamp nor a Time leaves all three fields at zero and is stored
				// as 00.00.00.
				length = 8;
			}
		}
	}

	/**
	 * Reads data from a column in the result set in the current row and
	 * stores the data in this object.
	 * 
	 * @exception SQLException
	 *                if there is an error reading or storing the data.
	 */
	public void readRowData(DrdaRequest2 rr, DrdaDssReader rdr,
			DrdaStatement stmt) throws SQLException, DbUtilException
	{
		// length is whatever the reader reports, so later formatting relies on the server
		// sending the 8-byte layout.
		length = rdr.readBytes(data, 0, stmt.resultSetConcurrency);
	}

	/**
	 * Reads data for a parameter, as described by <code>stmt.dataType</code>,
	 * and stores the data in this object.
	 * 
	 * @exception SQLException
	 *                if there is an error reading or storing the data.
	 */
	public void readParameterData(DrdaRequest2 rr, DrdaDssReader rdr,
			DrdaStatement stmt) throws SQLException, DbUtilException
	{
		// For SQL type 0x23 the time is read as character bytes.
		//
		if (stmt.dataType.sqlType == 0x23)
		{
			// Type 0x23 carries the time as its character bytes, which are stored unchanged.
			length = stmt.dataType.readBytes(rdr, stmt, data, 0, stmt.resultSetConcurrency);

			// If we aren't already updating the row with the original data
			// instance,
			// copy the data into the row.
			//
			if (stmt.dbCursor.getCurrentData() != this)
			{
				// create a temporary of the right length if needed
				//
				byte[] buffer = data;
				// data is passed on directly only when its capacity equals length; otherwise a
				// trimmed copy is passed, so the cursor never receives spare bytes left over from
				// earlier values.
				if (buffer.length != length)
				{
					buffer = new byte[length];
					System.arraycopy(data, 0, buffer, 0, length);
				}

				stmt.dbCursor.setValue(buffer, this.sqlType);
			}
		}

		// Otherwise, read it as a date / time value.
		//
		else
		{
			// When this object is the cursor's current data, the value is written back into data
			// as HH.MM.SS; writeTime always writes 8 bytes, so data must hold at least 8.
			DateTimeValue time = stmt.dataType.readTime(rdr, stmt);

			// if the data originated at the column we're updating, don't copy
			// it, else set the value into that column
			//
			if (stmt.dbCursor.getCurrentData() != this)
				stmt.dbCursor.setValue(time);
			else
			{
				// Otherwise, write the time data back into this object's
				// buffer, in ASCII
				writeTime(time, data, 0, length);
			}
		}
	}

	/**
	 * Writes the contents of this BaseData as a parameter to a request.
     * 
     * @param rr
     *            the outbound <code>DrdaRequest</code> object to write data
     *            into, which is associated with this object's connection.
     * @param obuf
     *            the DrdaOutputBuffer object to write to.
     */
	public final void writeParameterData(DrdaRequest2 rr, DrdaOutputBuffer obuf,
			DrdaStatement stmt) throws SQLException, DbUtilException
	{
		// Null values only need to write the null flag.
		//
		if (!AbstractDrdaType.writeFlag(obuf, nullFlag))
		{
			// Type 0x23 sends the stored bytes as they are; any other type sends a DateTimeValue
			// parsed from those bytes with no calendar.
			if (stmt.dataType.sqlType == 0x23)
				stmt.dataType.writeBytes(rr, obuf, stmt, data, 0, length);
			else
				stmt.dataType.writeTruncatedObject(rr, obuf, stmt, parseTime((Calendar) null, data, 0, length));
		}
	}

	/**
	 * Gets the length of the data stored in this object.
	 * 
	 * @return the length of the data.
	 * 
	 * @exception SQLException
	 *                if this object can't be read.
	 */
	public final int getLength() throws SQLException
	{
		return length;
	}

	/**
	 * Since this object will never be in a stream format, the length of this
	 * column is returned.
	 * 
	 * @param converter
	 *            the converter object for the stream, which has already been
	 *            initialized.
	 * 
	 * @return the length of the data.
	 * 
	 * @exception SQLException
	 *                if a conversion error occurs.
	 */
	public final int loadStream(CcsidConverter converter) throws SQLException
	{
		// Since this object always processes the input to the
		// internal format, no conversion is necessary here.
		//
		return length;
	}

	/**
	 * Indicates if this BaseData implementation supports the mark opertion for
	 * user streams.
	 * 
	 * @return <code>true</code> if mark is supported, otherwise
	 *         <code>false</code>.
	 */
	public final boolean isMarkSupported()
	{
		return false;
	}

	/**
	 * Null input is not supported by this class.
	 * 
	 * @exception SQLException
	 *                if <code>inputNull</code> is true.
	 */
	public void setNull(boolean inputNull) throws SQLException
	{
		if (inputNull)
			throw AbstractDrdaType.unsupportedConversion(this.getClass()
					.toString(), "null");
	}

	/**
	 * @param type
	 *            the <code>java.sql.Types</code> type.
	 * 
	 * @return <i>true</i> if the specified type is supported
	 */
	@Override
	public final boolean matchesType(int type)
	{
		// 12 is the driver type code of java.sql.Time, so a request for a Time is matched in
		// addition to this object's own sqlType.
		return (type == this.sqlType || type == 12);
	}
}
