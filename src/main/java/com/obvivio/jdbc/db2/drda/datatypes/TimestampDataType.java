/*
 * Handles DB2 TIMESTAMP values as fixed-position text. Writes first check each character against
 * the expected separators and digits. Invalid input is replaced by zero filler, shorter input is
 * padded with zeros, and longer input is cut to the described length. The DateTimeValue writers
 * format into the shared textBytes array and then go through writeBytes, and readDateTimeValue
 * reuses the same array. The JDBC type, type name and scale reported for a column switch to
 * VARCHAR and -1 once the fraction digits exceed 9.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.DateTimeData;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.DateTimeValue;
import com.obvivio.jdbc.db2base.ColumnDescriptor;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;

public class TimestampDataType extends PaddedType {

	private static String revision = "$Revision: #2 $"; //$NON-NLS-1$
	// written in place of a value that fails validation
	static byte[] zeroTimestamp = {
		(byte)'0',(byte)'0',(byte)'0',(byte)'0',
		(byte)'-',
		(byte)'0',(byte)'0',
		(byte)'-',
		(byte)'0',(byte)'0',
		(byte)'-',
		(byte)'0',(byte)'0',
		(byte)':',
		(byte)'0',(byte)'0',
		(byte)':',
		(byte)'0',(byte)'0',
		(byte)'.',
		(byte)'0',(byte)'0',(byte)'0',(byte)'0',(byte)'0',
		(byte)'0',(byte)'0',(byte)'0',(byte)'0',(byte)'0',
		(byte)'0',(byte)'0'};

	/**
	 * This scratch array of maxBytes bytes is used for reads, formatting and padding. Every method
	 * of one instance shares it.
	 */
	private byte [] textBytes;

	public TimestampDataType(DrdaConnection sess)
	{
		super(sess, (short) 36, 
				392, "TIMESTAMP",  //$NON-NLS-1$
				Types.TIMESTAMP);
		this.variableLength = false;
		// The 32-byte width matches the 32-byte zeroTimestamp, and 29 characters are displayed.
		// Otherwise 26 bytes are used.
		if ((session.serverVersionMajor >= 10) && (!session.isQasPlatform())) {
			this.maxBytes = 32;
			this.displayLength = 29;
		}
		else {
			this.maxBytes = 26;
			this.displayLength = 26;
		}
		
		defaultFormat = session.ccsidTextCurrent;
		defaultConverter = session.ccsidCurrentConverter;
		defaultCharset = session.serverLabel;
		lobConverter = session.ccsidConverter;
	}
	public final void initDescriptor(DrdaStatement stmt, int length, int precision, int scale, long dataLength)
	{
		stmt.resultSetConcurrency = length;
		stmt.sendOffset = length;
		stmt.resultSetType = 0;
		stmt.sqlStatementIndex = length;
		// sendLength is set to the number of characters after the '.' at position 19. For example,
		// length 26 gives 6 and length 32 gives 12, while a bare 19-character value gives 0.
		if(length == 19)
			stmt.sendLength = 0;
		else
			stmt.sendLength = length - 20;
	}
	public Db2DataAccessor createValue(DrdaStatement stmt)
	{
		return new DateTimeData(
				((ConnectionContext)this.session.connection).
					baseConnection);
	}
	public final int readBytes(DrdaDssReader dss, DrdaStatement stmt, 
			byte[] buffer, int start, int len)
	throws DbUtilException, SQLException
	{
		return dss.readBytes(buffer, start, len);
	}

	public final void writeBytes(DrdaRequest2 request, 
			DrdaOutputBuffer buffer, DrdaStatement stmt,
			byte[] value,
			int start, int len)
	throws DbUtilException, SQLException
	{
		// An invalid value is replaced by len bytes of zero filler, not by the described length.
		if (!isValidTimestampBytes(value, start, len)) {
			buffer.writeBytesRange(zeroTimestamp, 0, len);
			return;
		}

		// A positive difference means padding and a negative one means truncation. Equal lengths
		// are sent unchanged.
		int diff = stmt.resultSetConcurrency - len;
		if (diff > 0) {
			//pad with zeros
			if (textBytes == null)
				textBytes = new byte[this.maxBytes];
			// The DateTimeValue writers pass textBytes itself, so this copies the array onto
			// itself at offset 0, which arraycopy allows.
			System.arraycopy(value, start, textBytes, 0, len);
			// A value of exactly 19 characters has no fraction separator yet, so the '.' is added
			// first and uses up one of the padding characters. For example, 19 characters into 26
			// become a '.' followed by six '0's.
			if(len == 19) {
				textBytes[19] = '.';
				diff--;
				len++;
			}
			// For example, 23 characters with a described length of 26 get three '0's appended at
			// positions 23 to 25. An empty value passes validation and becomes all '0's.
			for (int k=0; k<diff; k++)
				textBytes[len  + k] = '0';
			value = textBytes;
			start = 0;
			len = stmt.resultSetConcurrency;
		}
		else if (diff < 0) {
			// truncate value
			len = stmt.resultSetConcurrency;
		}
		// A longer value, for example 32 characters with a described length of 26, keeps only its
		// first 26 bytes.
		buffer.writeBytesRange(value, start, len);				
	}
	
	public final String readString(DrdaDssReader dss, DrdaStatement stmt)
	throws DbUtilException, SQLException
	{
		return dss.readStringWithConverter(stmt.resultSetConcurrency,
				stmt.textConverter);		
	}

	public final void writeString(DrdaRequest2 request,
			DrdaOutputBuffer buffer, DrdaStatement stmt,
			String value)
	throws DbUtilException, SQLException
	{
		// validate the string.
		int len = value.length();
		// An invalid string writes the described length of zero filler as raw bytes, skipping the
		// converter.
		if (!isValidTimestampChars(value.toCharArray(), 0, len)) {
			buffer.writeBytesRange(TimestampDataType.zeroTimestamp,
					0,
					stmt.resultSetConcurrency);
			return;			
		}

		// The padding is taken from a 13-character ".000000000000", so a 19-character value can
		// gain up to 13 characters and any other length up to 12. For example, 19 characters with
		// a described length of 32 append the whole string.
		int diff = stmt.resultSetConcurrency - len;
		if (diff > 0) {
			//pad with zeros
			if(len == 19)
				value += ".000000000000".substring(0,diff);   //$NON-NLS-1$
			else
				value += ".000000000000".substring(1,diff+1);  //$NON-NLS-1$
		}
		else if (diff < 0) {
			// truncate value
			value = value.substring(0, stmt.resultSetConcurrency);
		}
		// The padded or cut text is encoded with lobConverter, not the statement's textConverter.
		buffer.writeStringWithConverter(value, lobConverter);				
	}
	
	public final DateTimeValue readDateTimeValue(DrdaDssReader dss, DrdaStatement stmt)
	throws DbUtilException, SQLException
	{
		if (textBytes == null)
			textBytes = new byte[maxBytes];
		// Exactly the described length is read, and only the bytes actually returned are parsed,
		// with no Calendar.
		int len = dss.readBytes(textBytes, 0, stmt.resultSetConcurrency);
		return DateTimeData.parseDateTime((Calendar) null, textBytes, 0, len);
	}

	public final void writeDate(DrdaRequest2 request, 
			DrdaOutputBuffer buffer, DrdaStatement stmt,
			DateTimeValue value)
	throws SQLException, DbUtilException
	{
		if (this.textBytes == null)
			this.textBytes = new byte[maxBytes];

		// Formatting is limited to maxBytes, and writeBytes then validates, pads or cuts the
		// result like any caller's bytes.
		int len = DateTimeData.writeDateTime(value, this.textBytes, 0, maxBytes);
		writeBytes(request, buffer, stmt, this.textBytes, 0, len);
	}
	public final void writeTruncatedObject(DrdaRequest2 request,
			DrdaOutputBuffer buffer,
			DrdaStatement stmt,
			DateTimeValue value)
	throws SQLException, DbUtilException
	{
		if (textBytes == null)
			textBytes = new byte[maxBytes];
		
		int len = DateTimeData.writeDateTime(value, this.textBytes, 0, maxBytes);
		writeBytes(request, buffer, stmt, textBytes, 0, len);
	}
	public final void writeObjectLength(DrdaRequest2 request,
			DrdaOutputBuffer buffer,
			DrdaStatement stmt,
			DateTimeValue value)
	throws SQLException, DbUtilException
	{
		if (textBytes == null)
			textBytes = new byte[maxBytes];

		int len = DateTimeData.writeDateTime(value, this.textBytes, 0, maxBytes);
		writeBytes(request, buffer, stmt, textBytes, 0, len);
	}
		
	/**
	 * Positions are checked by array index k, so the checks line up with timestamp positions only
	 * when start is 0, as it is in every call here. Only len characters are checked, so a short
	 * prefix such as "12" passes.
	 */
	private final boolean isValidTimestampBytes(byte []bytes, int start, int len) {
		for (int k = start; k < start+len; k++) {
			switch (k) {
				case 4: // '-'
				case 7: // '-'
					if (bytes[k] != '-')
						return false;
					break;
				// Position 10 separates the date from the time and may be either '-' or a space.
				case 10: // ' ' or '-'
					if (bytes[k] != '-' && bytes[k] != ' ')
						return false;
					break;
				// Positions 13 and 16 separate the time fields and may be either ':' or '.'.
				case 13: // ':' or '.'      	
				case 16: // ':' or '.'
					if (bytes[k] != ':' && bytes[k] != '.')
						return false;
					break;
				case 19:  // '.'
					if (bytes[k] != '.')
						return false;
					break;
				default:
					if (bytes[k] < '0' || bytes[k] > '9')
						return false;
			}
		}
		return true;
	}
	/**
	 * The rules are the same as in isValidTimestampBytes, applied to a string's characters from
	 * position 0.
	 */
	private final boolean isValidTimestampChars(char []chars, int start, int len) {
		for (int k = start; k < start+len; k++) {
			switch (k) {
				case 4: // '-'
				case 7: // '-'
					if (chars[k] != '-')
						return false;
					break;
				case 10: // ' ' or '-'
					if (chars[k] != '-' && chars[k] != ' ')
						return false;
					break;
				case 13: // ':' or '.'      	
				case 16: // ':' or '.'
					if (chars[k] != ':' && chars[k] != '.')
						return false;
					break;
				case 19:  // '.'
					if (chars[k] != '.')
						return false;
					break;
				default:
					if (chars[k] < '0' || chars[k] > '9')
						return false;
			}
		}
		return true;
	}
	public int getJdbcType(ColumnDescriptor colDesc)
	{
		// unknown scale or scale beyond 9 is reported as VARCHAR
		int scale = colDesc.getDigits();
		if ( scale == -1 || scale > 9) {
			return Types.VARCHAR;
		}
		return this.jdbcType;
	}

	public String getTypeName(ColumnDescriptor colDesc)
	{
		int scale = colDesc.getDigits();
		
		// Same cutoff as getJdbcType, so the type name and the type code agree.
		if ( scale == -1 || scale > 9) {
			return DrdaConstants2.getJdbcTypeName(Types.VARCHAR);
		}
		return this.jdbcTypeName;
	}
	/**
	 * The cutoff is the same as in getJdbcType and getTypeName. A scale of -1 passes through
	 * unchanged, so every scale above 9 is also reported as -1.
	 */
	public int getScale(ColumnDescriptor colDesc, int typeScale)
	{
		if(typeScale > 9)
			return -1;
		return typeScale;
	}
}
