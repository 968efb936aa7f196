package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.ExceptionFactory;
import com.obvivio.jdbc.db2base.DateTimeValue;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Holds one DATE value as 10 text bytes in data. The layout (ISO, USA or European) is cached in
 * format when the value is read from the server.
 */
public class DateData extends BaseData implements Db2DataAccessor {

	private static String revision = "$Revision: #3 $";

	private DrdaConnection drdaSession;

	/**
	 * This refers to the DrdaConstants2.DEFAULT_CHARS array itself, not a copy. getString replaces
	 * it only when it is shorter than length.
	 */
	private char[] charBuf = DrdaConstants2.DEFAULT_CHARS;

	// 0 = ISO (YYYY-MM-DD), 1 = USA (MM/DD/YYYY), 2 = European (DD.MM.YYYY)
	private int format;

	public DateData(BaseConnection connection) {
		super(connection, 151, 10);

		this.drdaSession = ((DB2ImplConnection) connection.context).session;
	}

	public void convert() throws SQLException {
	}

	/**
	 * format is set by each read and by setData. Its default of 0 selects the ISO layout.
	 */
	private final Date toDate(Calendar calendar) {
		if (format == 1) {
			return parseUsaDate(calendar);
		} else if (format == 2) {
			return parseEurDate(calendar);
		} else {
			return parseIsoDate(calendar);
		}
	}

	/**
	 * Parse the date in USA date format: MM/DD/YYYY.
	 */
	private final Date parseUsaDate(Calendar calendar) {
		int year = 0;
		int month = 0;
		int day = 0;
		// MM
		month = (data[0] & '\17') * 10;
		month += data[1] & '\17';
		// Skip '/'
		// DD
		day = (data[3] & '\17') * 10;
		day += data[4] & '\17';
		// Skip '/'
		// YYYY
		year = (data[6] & '\17') * 1000;
		year += (data[7] & '\17') * 100;
		year += (data[8] & '\17') * 10;
		year += data[9] & '\17';

		// use the old date class if we can get away with it
		if (calendar == null) {
			// The deprecated constructor takes years since 1900 and a zero-based month, so year
			// 1900 becomes 0 and month 1 becomes 0. It uses the default time zone.
			return new Date(year - 1900, month - 1, day);
		}

		// if the client has provided an JDBC spec Calendar object to work with,
		// we need to set up a correct calendar
		calendar.clear();
		// After clear(), the time fields stay zero, so the result is midnight of that day in the
		// calendar's own zone. The caller's calendar is left holding this date.
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DATE, day);

		return new Date(calendar.getTimeInMillis());
	}

	/**
	 * Parse the date in non-US date format: DD.MM.YYYY.
	 */
	public Date parseEurDate(Calendar calendar) {
		int year = 0;
		int month = 0;
		int day = 0;
		// DD
		day = (data[0] & '\17') * 10;
		day += data[1] & '\17';
		// Skip '.'
		// MM
		month = (data[3] & '\17') * 10;
		month += data[4] & '\17';
		// Skip '.'
		// YYYY
		year = (data[6] & '\17') * 1000;
		year += (data[7] & '\17') * 100;
		year += (data[8] & '\17') * 10;
		year += data[9] & '\17';

		// use the old date class if we can get away with it
		if (calendar == null) {
			return new Date(year - 1900, month - 1, day);
		}

		// if the client has provided an JDBC spec Calendar object to work with,
		// we need to set up a correct calendar
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DATE, day);

		return new Date(calendar.getTimeInMillis());
	}

	/**
	 * Parse the date in ISO date format YYYY-MM-DD.
	 */
	public Date parseIsoDate(Calendar calendar) {
		int year;
		int month;
		int day;

		// YYYY
		year = (data[0] & 0xF) * 1000
				+ (data[1] & 0xF) * 100
				+ (data[2] & 0xF) * 10
				+ (data[3] & 0xF);
		// Skip '-'
		// MM
		month = (data[5] & 0xF) * 10
				+ (data[6] & 0xF);
		// Skip '-'
		// DD
		day = (data[8] & 0xF) * 10
				+ (data[9] & 0xF);

		// use the old date class if we can get away with it
		if (calendar == null) {
			return new Date(year - 1900, month - 1, day);
		}

		// if the client has provided an JDBC spec Calendar object to work with,
		// we need to set up a correct calendar
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DATE, day);

		return new Date(calendar.getTimeInMillis());
	}

	public final static DateTimeValue decodeDate(Calendar calendar, byte bytes[], int pos, int len) {
		// The layout is detected from these bytes on every call, not taken from the cached format.
		switch (detectFormat(bytes, pos)) {
		case 1:
			return parseUsaValue(calendar, bytes, pos, len);
		case 2:
			return parseEurValue(calendar, bytes, pos, len);
		default:
			return parseIsoValue(calendar, bytes, pos, len);
		}
	}

	/**
	 * Parse the date in USA date format: MM/DD/YYYY.
	 */
	private static DateTimeValue parseUsaValue(Calendar calendar, byte bytes[], int pos, int len) {
		int year;
		int month;
		int day;

		// next walks exactly 10 bytes from pos, so bytes must hold at least pos + 10 entries.
		int next = pos;

		// MM
		month = (bytes[next++] & 0xF) * 10 + (bytes[next++] & 0xF);
		// Skip '/'
		next++;
		// DD
		day = (bytes[next++] & 0xF) * 10 + (bytes[next++] & 0xF);
		// Skip '/'
		next++;
		// YYYY
		year = (bytes[next++] & 0xF) * 1000 + (bytes[next++] & 0xF) * 100 + (bytes[next++] & 0xF) * 10 + (bytes[next++] & 0xF);

		// use the old date class if we can get away with it
		if (calendar == null) {
			// The month is stored zero-based; writeDate adds 1 back after getMonth().
			return new DateTimeValue(year, month - 1, day, 0L);
		}

		// if the client has provided an JDBC spec Calendar object to work with,
		// we need to set up a correct calendar
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DATE, day);

		// The time-of-day argument is 0, matching the cleared calendar.
		return new DateTimeValue(calendar, 0);
	}

	/**
	 * Parse the date in a non-US date format: DD.MM.YYYY.
	 */
	private static DateTimeValue parseEurValue(Calendar calendar, byte bytes[], int pos, int len) {
		int year;
		int month;
		int day;

		int next = pos;

		// DD
		day = (bytes[next++] & 0xF) * 10 + (bytes[next++] & 0xF);
		// Skip '.'
		next++;
		// MM
		month = (bytes[next++] & 0xF) * 10 + (bytes[next++] & 0xF);
		// Skip '.'
		next++;
		// YYYY
		year = (bytes[next++] & 0xF) * 1000 + (bytes[next++] & 0xF) * 100 + (bytes[next++] & 0xF) * 10 + (bytes[next++] & 0xF);

		// use the old date class if we can get away with it
		if (calendar == null) {
			return new DateTimeValue(year, month - 1, day, 0L);
		}

		// if the client has provided an JDBC spec Calendar object to work with,
		// we need to set up a correct calendar
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DATE, day);

		return new DateTimeValue(calendar, 0);
	}

	/**
	 * Parse the date in ISO date format YYYY-MM-DD.
	 */
	private static DateTimeValue parseIsoValue(Calendar calendar, byte bytes[], int pos, int len) {
		int year;
		int month;
		int day;

		int next = pos;

		// YYYY
		year = (bytes[next++] & 0xF) * 1000 + (bytes[next++] & 0xF) * 100 + (bytes[next++] & 0xF) * 10 + (bytes[next++] & 0xF);
		// Skip '-'
		next++;
		// MM
		month = (bytes[next++] & '\17') * 10 + (bytes[next++] & '\17');
		// Skip '-'
		next++;
		// DD
		day = (bytes[next++] & '\17') * 10 + (bytes[next++] & '\17');

		// use the old date class if we can get away with it
		if (calendar == null) {
			return new DateTimeValue(year, month - 1, day, 0L);
		}

		// if the client has provided an JDBC spec Calendar object to work with,
		// we need to set up a correct calendar
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DATE, day);

		return new DateTimeValue(calendar, 0);
	}

	/**
	 * This always writes the ISO layout YYYY-MM-DD into bytes 0 to 9 and returns that count.
	 */
	public static int writeDate(DateTimeValue dateValue, byte bytes[], int pos, int len) {
		int year = dateValue.getYear();
		int month = dateValue.getMonth() + 1;
		int day = dateValue.getDay();

		int t;
		// OR-ing a digit 0 to 9 with '0' gives its ASCII character. Year 345 is written as "0345".
		// Years above 9999 produce a non-digit first byte.
		bytes[0] = (byte) (year / 1000 | '0');
		bytes[1] = (byte) ((t = year % 1000) / 100 | '0');
		bytes[2] = (byte) ((t %= 100) / 10 | '0');
		bytes[3] = (byte) ((t %= 10) | '0');
		bytes[4] = '-';
		// month must be 1 to 12 and day 1 to 31 to index the digit tables.
		bytes[5] = DrdaConstants2.DIGIT_TENS[month];
		bytes[6] = DrdaConstants2.DIGIT_ONES[month];
		bytes[7] = '-';
		bytes[8] = DrdaConstants2.DIGIT_TENS[day];
		bytes[9] = DrdaConstants2.DIGIT_ONES[day];

		return 10;
	}

	@Override
	public DateTimeValue getDateTimeValue(int maxLength, ExceptionFactory exceptionFactory) throws SQLException {
		if (nullFlag) {
			return null;
		}
		return DateData.decodeDate((Calendar) null, data, 0, length);
	}

	@Override
	public DateTimeValue getDateTimeValue(int maxLength, Calendar calendar, ExceptionFactory exceptionFactory) throws SQLException {
		if (nullFlag) {
			return null;
		}
		return DateData.decodeDate(calendar, data, 0, length);
	}

	@Override
	public Date getDate(int maxLength, ExceptionFactory exceptionFactory) throws SQLException {
		if (nullFlag) {
			return null;
		}
		return toDate((Calendar) null);
	}

	@Override
	public Date getDate(int maxLength, Calendar calendar, ExceptionFactory exceptionFactory) throws SQLException {
		if (nullFlag) {
			return null;
		}
		return toDate(calendar);
	}

	@Override
	public final void setData(int type, Object value) throws SQLException {
		// Type 11 is accepted as well as this object's own sqlType; see matchesType.
		if (!this.matchesType(type)) {
			throw new SQLException("It is a development-time error to specify this type to 'setData' on this BaseData object.", "HY000");
		}
		dirty = false;
		cachedValue = null;
		if (value == null) {
			nullFlag = true;
		} else {
			nullFlag = false;
			if (value instanceof Date) {
				// The buffer only grows, so a previously larger array is kept.
				if (data.length < 10) {
					data = new byte[10];
				}
				Date date = (Date) value;
				int year = date.getYear() + 1900;
				// Only four year digits fit the 10-byte layout. Out-of-range years fail with error
				// -180 and SQLSTATE 22007 (invalid datetime format).
				if (year < 0 || year > 9999) {
					throw ((ConnectionContext) connection.context).exceptions.create(-180, (String[]) null, "22007", -180);
				}
				int month = date.getMonth() + 1;
				int day = date.getDate();

				int t;
				data[0] = (byte) ((t = year) / 1000 | '0');
				data[1] = (byte) ((t %= 1000) / 100 | '0');
				data[2] = (byte) ((t %= 100) / 10 | '0');
				data[3] = (byte) (t % 10 | '0');
				data[4] = '-';
				data[5] = DrdaConstants2.DIGIT_TENS[month];
				data[6] = DrdaConstants2.DIGIT_ONES[month];
				data[7] = '-';
				data[8] = DrdaConstants2.DIGIT_TENS[day];
				data[9] = DrdaConstants2.DIGIT_ONES[day];
				length = 10;
			} else {
				// Any other non-null value must be a byte[]; anything else fails the cast with
				// ClassCastException. The bytes are stored as given, with no layout check.
				byte[] newBytes = (byte[]) value;
				if (newBytes.length > data.length) {
					data = new byte[newBytes.length];
				}
				System.arraycopy(newBytes, 0, data, 0, newBytes.length);
				length = newBytes.length;
			}
			format = detectFormat(data, 0);
		}
	}

	@Override
	public final String getString(int maxLength, ExceptionFactory exceptionFactory) throws SQLException {
		if (nullFlag) {
			return null;
		}
		if (charBuf.length < length) {
			charBuf = new char[length];
		}

		// Whatever the stored layout, the text is always rebuilt as YYYY-MM-DD, taking each field
		// from its own offset.
		if (format == 1) {
			// Masking and OR-ing with '0' turn EBCDIC digits into ASCII characters.
			charBuf[0] = (char) ((data[6] & '\17') | '0');
			charBuf[1] = (char) ((data[7] & '\17') | '0');
			charBuf[2] = (char) ((data[8] & '\17') | '0');
			charBuf[3] = (char) ((data[9] & '\17') | '0');
			charBuf[4] = '-';
			charBuf[5] = (char) ((data[0] & '\17') | '0');
			charBuf[6] = (char) ((data[1] & '\17') | '0');
			charBuf[7] = '-';
			charBuf[8] = (char) ((data[3] & '\17') | '0');
			charBuf[9] = (char) ((data[4] & '\17') | '0');
		} else if (format == 2) {
			charBuf[0] = (char) ((data[6] & '\17') | '0');
			charBuf[1] = (char) ((data[7] & '\17') | '0');
			charBuf[2] = (char) ((data[8] & '\17') | '0');
			charBuf[3] = (char) ((data[9] & '\17') | '0');
			charBuf[4] = '-';
			charBuf[5] = (char) ((data[3] & '\17') | '0');
			charBuf[6] = (char) ((data[4] & '\17') | '0');
			charBuf[7] = '-';
			charBuf[8] = (char) ((data[0] & '\17') | '0');
			charBuf[9] = (char) ((data[1] & '\17') | '0');
		} else {
			charBuf[0] = (char) ((data[0] & '\17') | '0');
			charBuf[1] = (char) ((data[1] & '\17') | '0');
			charBuf[2] = (char) ((data[2] & '\17') | '0');
			charBuf[3] = (char) ((data[3] & '\17') | '0');
			charBuf[4] = '-';
			charBuf[5] = (char) ((data[5] & '\17') | '0');
			charBuf[6] = (char) ((data[6] & '\17') | '0');
			charBuf[7] = '-';
			charBuf[8] = (char) ((data[8] & '\17') | '0');
			charBuf[9] = (char) ((data[9] & '\17') | '0');
		}
		return new String(charBuf, 0, length);
	}

	@Override
	public byte[] getBytes(int maxLength, CcsidConverter converter, ExceptionFactory exceptionFactory) throws SQLException {
		if (nullFlag) {
			return null;
		}
		int limit;
		// -1, or any limit at or above length, returns the whole value.
		if (maxLength == -1 || maxLength >= length) {
			limit = length;
		} else {
			limit = maxLength;
		}
		byte b[] = new byte[limit];
		System.arraycopy(data, 0, b, 0, limit);
		return b;
	}

	@Override
	public Object getObject() throws SQLException {
		if (nullFlag) {
			return null;
		}
		return toDate((Calendar) null);
	}

	public void readRowData(DrdaRequest2 request, DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
		length = reader.readBytes(data, 0, statement.resultSetConcurrency);

		// Cache the format
		format = detectFormat(data, 0);
	}

	public void readParameterData(DrdaRequest2 request, DrdaDssReader reader, DrdaStatement statement) throws SQLException, DbUtilException {
		// For sqlType 33 the raw text bytes are kept. Other types are read as a DateTimeValue.
		if (statement.dataType.sqlType == 33) {
			length = statement.dataType.readBytes(reader, statement, data, 0, statement.resultSetConcurrency);

			// Cache the format
			format = detectFormat(data, 0);

			// The cursor receives the value only when it is not already this object. If data is
			// exactly length bytes, the array itself is handed over rather than copied.
			if (statement.dbCursor.getCurrentData() != this) {
				byte b[] = data;
				if (b.length != length) {
					b = new byte[length];
					System.arraycopy(data, 0, b, 0, length);
				}
				statement.dbCursor.setValue(b, sqlType);
			}
		} else {
			// Read the date as a DateTimeValue
			DateTimeValue dtv = statement.dataType.readDate(reader, statement);
			setDateTimeValue(dtv);

			// set the DateTimeValue in the cursor, if necessary
			if (statement.dbCursor.getCurrentData() != this) {
				statement.dbCursor.setValue(dtv);
			}
		}
	}

	public final void writeParameterData(DrdaRequest2 request, DrdaOutputBuffer buffer, DrdaStatement statement) throws SQLException, DbUtilException {
		// writeFlag emits the null indicator. The value follows only when it returns false.
		if (!AbstractDrdaType.writeFlag(buffer, nullFlag)) {
			if (statement.dataType.sqlType == 33) {
				statement.dataType.writeBytes(request, buffer, statement, data, 0, length);
			} else {
				// The value is decoded without a calendar, in the default time zone.
				statement.dataType.writeDate(request, buffer, statement, getDateTimeValue(0, drdaSession.exceptionFactory));
			}
		}
	}

	/**
	 * Stores a date read as a DateTimeValue as its ISO text YYYY-MM-DD.
	 */
	private void setDateTimeValue(DateTimeValue value) {
		nullFlag = false;
		cachedValue = null;
		if (data.length < 10) {
			data = new byte[10];
		}
		length = writeDate(value, data, 0, 10);
		format = detectFormat(data, 0);
	}

	public static int detectFormat(byte[] bytes, int pos) {
		int format = 0;
		// the separator is checked as ASCII and as EBCDIC ('K' and 'a' are the EBCDIC codes of '.' and '/')
		switch (bytes[pos + 2]) {
		case 'K':
		case '.':
			format = 2;
			break;
		case '/':
		case 'a':
			format = 1;
			break;
		default:
			format = 0;
		}
		return format;
	}

	public final int getLength() throws SQLException {
		return length;
	}

	public final int loadStream(CcsidConverter converter) throws SQLException {
		return length;
	}

	public final boolean isMarkSupported() {
		return false;
	}

	public void setNull(boolean b) throws SQLException {
		if (b) {
			throw AbstractDrdaType.unsupportedConversion(this.getClass().toString(), "null");
		}
	}

	@Override
	public final boolean matchesType(int internalType) {
		// 11 is accepted alongside the column's own type, so setData allows both.
		return (internalType == sqlType) || (internalType == 11);
	}

}
