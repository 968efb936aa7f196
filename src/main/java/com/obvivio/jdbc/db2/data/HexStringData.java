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
import com.obvivio.jdbc.db2base.BaseStringData;
import com.obvivio.jdbc.db2base.ConnectionContext;

import java.sql.SQLException;

/**
 * Holds a string of hexadecimal digits, in which each pair of characters
 * represents one byte value.
 * 
 * When the data is written as a parameter, the string is converted to its
 * binary form if that conversion has already been done; otherwise the string
 * itself is written.
 */
public class HexStringData extends BaseStringData implements Db2DataAccessor
{
	private static String revisionTag = "$Revision: #2 $";

	//
	// This field caches the size of this BaseData after converting a Java
	// String to a binary stream, encoding each pair of characters as a
	// single byte value. Setting a new value in this object invalidiates
	// the cached length.
	//
	private int hexLength = -1;

	//
	// This field holds the cached value for the binary encoding when converting
	// from String to binary -- setting a value in this object invalidiates
	// this buffer, but not its storage.
	//
	private byte buffer[] = DrdaConstants2.EMPTY;

	/**
	 * @param conn
	 *            the parent <b>Connection</b> object associated with this
	 *            object.
	 */
	public HexStringData(BaseConnection conn)
	{
		setConnection(conn);
	}

	/**
	 * Invalidates the cached binary length of this BaseData object.
	 */
	private final void invalidateLength()
	{
		hexLength = -1;
	}

	/**
	 * Invalidates the cached binary length of this object.
	 * 
	 * @exception SQLException
	 *                if a conversion error occurs.
	 */
	public void convert() throws SQLException
	{
		// For this implementation, there is no need to do much of
		// anything in this method, except invalidate the buffer lengths.
		//
		hexLength = -1;
	}

	/**
	 * Binds the input value to this object, in the format specified by the given
	 * type.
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
		invalidateLength();
		super.setData(type, value);
	}

	/**
	 * Binds the contents of <code>source</code> to this object.
	 * 
	 * This method takes data from the given source and sets it in this object.
	 * 
	 * @param source
	 *            the source data to copy from.
	 * 
	 * @exception SQLException
	 *                if there is an error copying the data.
	 */
	@Override
	public final void populate(BaseData source) throws SQLException
	{
		invalidateLength();
		super.populate(source);
	}

	/**
	 * Reads data from a column in the result set in the current row, as
	 * described by <code>stmt.dataType</code>, and stores the data in this
	 * object.
	 * 
	 * @exception SQLException
	 *                if there is an error reading or storing the data.
	 */
	public void readRowData(DrdaRequest2 rr, DrdaDssReader rdr,
			DrdaStatement stmt) throws SQLException, DbUtilException
	{
		invalidateLength();
		stringValue = stmt.dataType.readString(rdr, stmt);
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
		invalidateLength();
		stringValue = stmt.dataType.readString(rdr, stmt);

		/*
		 * If we aren't already updating the row with the original data instance,
		 * copy the data into the row.
		 */
		if (stmt.dbCursor.getCurrentData() != this)
		{
			stmt.dbCursor.setValue(stringValue);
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
		if (!AbstractDrdaType.writeFlag(obuf, nullFlag))
		{
			// If this object's data has been converted to binary,
			// write the bytes -- otherwise, write the string.
			//
			if (hexLength != -1)
				stmt.dataType.writeBytes(rr, obuf, stmt, buffer, 0,
						hexLength);
			else
				stmt.dataType.writeString(rr, obuf, stmt, stringValue);
		}
	}

	/**
	 * Gets the length of the binary stream stored in this object.
	 * 
	 * @return the length of this binary stream, or -1 if it hasn't been
	 *         converted to a stream.
	 * 
	 * @exception SQLException
	 *                if this object can't be read.
	 */
	public final int getLength() throws SQLException
	{
		return hexLength;
	}

	/**
	 * Converts the string held by this BaseData into its binary form.
	 * 
	 * Without a <code>converter</code>, each character is read as a hex digit
	 * and each pair of characters becomes a single byte. With a
	 * <code>converter</code>, the string is encoded into bytes by that
	 * converter.
	 * 
	 * The length of the binary data is saved in this object's
	 * <code>hexLength</code> field. Subsequent invocations of this method will
	 * return the same value and not convert the string again.
	 * 
	 * @param converter
	 *            the converter object for the string, or null for hex digits.
	 * 
	 * @return the length of the converted data.
	 * 
	 * @exception SQLException
	 *                if a conversion error occurs.
	 */
	public final int loadStream(CcsidConverter converter) throws SQLException
	{
		// Have we converted our data yet? Check the cached length.
		//
		if (hexLength == -1)
		{
			if (stringValue == null)
			{
				// Just set the form the data as an empty buffer.
				//
				hexLength = 0;
			}

			// Otherwise, if a converter is given, encode the string with it.
			//
			else if (converter != null)
			{
				// The buffer must hold all the converted bytes of the string, so
				// the (byte / input char) ratio is multiplied by the string length.
				//
				int buffSize = stringValue.length() * converter.maxBytesPerChar();
				if (buffer.length < buffSize)
					buffer = new byte[buffSize];
				try
				{
					hexLength = converter.encode(stringValue, buffer, 0);
				}
				catch (DbUtilException ex)
				{
					throw ((ConnectionContext) connection.context).exceptions
							.wrap(ex);
				}
			}

			// Otherwise, handle the 2-characters-per-byte hex quoting. This can be
			// done with the internal buffer directly.
			//
			else
			{
				// Some error checking is in order here -- we should have an even
				// number of characters, and should be able to handle both upper
				// and lower case. Assume that null characters '\u0000' and other
				// values are not allowed in this scheme.
				//
				if (0 != stringValue.length() % 2)
					throw new SQLException(
							"Invalid hex string - string contains odd number of digits");

				// Set up the internal buffer length, and fill it.
				//
				int bufIndex = 0;
				hexLength = stringValue.length() / 2;
				if (buffer.length < hexLength)
					buffer = new byte[hexLength];

				for (int strIndex = 0; strIndex < stringValue.length(); strIndex++)
				{
					// This is easy to encode -- the hex character is located at the buffer
					// index given.
					char chr = stringValue.charAt(strIndex);

					// Start each new byte from zero, since the buffer may hold earlier data.
					if (0 == strIndex % 2)
						buffer[bufIndex] = 0;

					if ((chr >= 'A' && chr <= 'F') || (chr >= 'a' && chr <= 'f'))
						// masking off the high nibble of 'A'-'F' or 'a'-'f' gives
						// 1-6, and adding 0x9 maps that to the values 10-15.
						buffer[bufIndex] += (byte) ((chr & 0xF) + 0x9);

					else if (chr >= '0' && chr <= '9')
						// with a similar scheme, the lower 4 bits have their decimal value,
						// and the higher nibble is 0x3, so masking off the leading 12 bits
						// directly maps the decimal value to the byte value, from 0-9.
						buffer[bufIndex] += (byte) (chr & 0xF);

					else
					{
						// The partly filled buffer must not be taken as the converted value.
						invalidateLength();
						throw new SQLException(
								"Invalid hex string - string contains invalid hex character");
					}

					// after the first digit of a pair, shift it into the high nibble;
					// after the second digit, move on to the next byte.
					//
					if (0 == strIndex % 2)
						buffer[bufIndex] <<= 4;
					else
						bufIndex++;
				}
			}
		}

		// The cached length is available in hexLength.
		//
		return hexLength;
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
		return (type == this.sqlType || type == 10);
	}

	/**
	 * Returns the data as a Java string.
	 * 
	 * @return a character string the represents this object.
	 * 
	 * @exception java.sql.SQLException
	 *                if this object is closed or cannot be converted to a
	 *                string.
	 */
	@Override
	public final String getString() throws java.sql.SQLException
	{
		return stringValue;
	}
}
