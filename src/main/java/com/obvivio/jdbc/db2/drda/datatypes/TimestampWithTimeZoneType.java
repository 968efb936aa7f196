/*
 * Encodes and decodes TIMESTAMP WITH TIME ZONE values for DRDA, each as a two-byte length followed
 * by at most 38 bytes. The column's type code carries the fractional-second precision.
 * initDescriptor turns the code into sendLength, and writeDescriptor turns sendLength back into
 * the type byte. decodeLength, getScale, getJdbcType and getTypeName read the same precision from
 * a column descriptor. The timestamp read and write paths share one lazily created Calendar and
 * byte buffer held by this instance.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.data.DateTimeData2;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ColumnDescriptor;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.DateTimeValue;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;

public class TimestampWithTimeZoneType extends AbstractVarLengthType {
	
	private static String revision = "$Revision: #1 $";
	
	public TimestampWithTimeZoneType(DrdaConnection session) {
		// The reported JDBC type is TIMESTAMP only when the connection's fetchTswtzAsTimestamp
		// flag is set; otherwise the values come back as VARCHAR text.
		super(session, (short) 182, 2448,
				"TIMESTAMP WITH TIME ZONE", session.connection.fetchTswtzAsTimestamp == true ? Types.TIMESTAMP : Types.VARCHAR);
		variableLength = false;
		maxBytes = 38;
		descriptorLength = 35;
		defaultFormat = session.ccsidTextCurrent;
		defaultConverter = session.ccsidCurrentConverter;
		defaultCharset = session.serverLabel;
		lobConverter = session.ccsidConverter;
	}
	
	@Override
	public final void initDescriptor(DrdaStatement statement, int typeCode, int rawLength, int sqlStatementIndex, long displayBytes) {
		statement.resultSetConcurrency = typeCode;
		statement.sendOffset = typeCode;
		statement.resultSetType = 0;
		statement.sqlStatementIndex = typeCode;
		
		if (typeCode == 147) {
			statement.sendLength = 0;
		}
		else {
			// Codes other than 147 store the precision as the code minus 148, so code 154 gives a
			// sendLength of 6; writeDescriptor adds 148 back to rebuild the code.
			statement.sendLength = typeCode - 121 - 27;
		}
	}
	
	@Override
	public Db2DataAccessor createValue(DrdaStatement statement) {
		return new DateTimeData2(((ConnectionContext) session.connection).baseConnection);
	}
	
	@Override
	public final int readBytes(DrdaDssReader in, DrdaStatement statement, byte[] bytes, int offset, int length)
		throws DbUtilException, SQLException
	{
		// The length argument is not used: the count comes from the two-byte prefix on the wire,
		// so the caller's array needs room from offset for that many bytes.
		int byteCount = in.readShort();
		in.readBytes(bytes, offset, byteCount);
		return byteCount;
	}
	
	@Override
	public final void writeBytes(DrdaRequest2 request, DrdaOutputBuffer out, DrdaStatement statement,
			byte[] bytes, int offset, int length) throws DbUtilException, SQLException
	{
		if (length > maxBytes) {
			throw truncationException();
		}
		out.writeShort(length);
		out.writeBytesRange(bytes, offset, length);
	}
	
	@Override
	public final String readString(DrdaDssReader in, DrdaStatement statement) throws DbUtilException, SQLException {
		int length = in.readShort();
		return in.readStringWithConverter(length, statement.textConverter);
	}
	
	@Override
	public final void writeString(DrdaRequest2 request, DrdaOutputBuffer out, DrdaStatement statement, String value)
		throws DbUtilException, SQLException
	{
		// Both the limit check and the length prefix use the string's char count, compared against
		// the 38-byte maxBytes.
		if (value.length() > maxBytes) {
			throw truncationException();
		}
		
		out.writeShort(value.length());
		out.writeStringWithConverter(value, lobConverter);
	}
	
	/**
	 * Calendar and buffer are created together by the first timestamp read or write and reused by
	 * every later call on this instance; timeZoneHolder is a one-element slot handed to the parser
	 * on each read.
	 */
	private Calendar calendar;
	private int[] timeZoneHolder = new int[1];
	private byte[] buffer;
	
	@Override
	public final DateTimeValue readDateTimeValue(DrdaDssReader in, DrdaStatement statement) throws DbUtilException, SQLException
	{
		if (calendar == null) {
			calendar = Calendar.getInstance();
			buffer = new byte[maxBytes];
		}
		
		int len = in.readShort();
		in.readBytes(buffer, 0, len);
		
		// Parses only the len bytes just read, not the whole maxBytes buffer.
		return DateTimeData2.parseTimestampData(buffer, 0, len, calendar, timeZoneHolder);
	}
	
	@Override
	public final void writeDate(DrdaRequest2 request, DrdaOutputBuffer out, DrdaStatement statement, DateTimeValue v)
		throws SQLException, DbUtilException
	{
		if (calendar == null) {
			calendar = Calendar.getInstance();
			buffer = new byte[maxBytes];
		}
		
		// Formats the value into the shared buffer, with maxBytes as the limit, and returns the
		// count actually written, which becomes the length prefix.
		int length = DateTimeData2.writeTimestamp(v, buffer, 0, maxBytes, calendar);
		
		out.writeShort(length);
		out.writeBytesRange(buffer, 0, length);
	}
	
	@Override
	public final void writeTruncatedObject(DrdaRequest2 request, DrdaOutputBuffer out, DrdaStatement statement, DateTimeValue v)
		throws SQLException, DbUtilException
	{
		// Performs the same steps as writeDate; writeObjectLength below repeats them as well.
		if (calendar == null) {
			calendar = Calendar.getInstance();
			buffer = new byte[maxBytes];
		}
		
		int length = DateTimeData2.writeTimestamp(v, buffer, 0, maxBytes, calendar);
		
		out.writeShort(length);
		out.writeBytesRange(buffer, 0, length);
	}
	
	@Override
	public final void writeObjectLength(DrdaRequest2 request, DrdaOutputBuffer out, DrdaStatement statement, DateTimeValue v)
		throws SQLException, DbUtilException
	{
		if (calendar == null) {
			calendar = Calendar.getInstance();
			buffer = new byte[maxBytes];
		}
		
		int length = DateTimeData2.writeTimestamp(v, buffer, 0, maxBytes, calendar);
		
		out.writeShort(length);
		out.writeBytesRange(buffer, 0, length);
	}
	
	@Override
	public final int getDisplaySize(ColumnDescriptor d, int DRDAType) {
		if (DRDAType == 147) {
			return 25;
		}
		else if (DRDAType == 160) {
			return 38;
		}
		
		// For other codes the display width is the code minus 122, so code 154 gives 32.
		return DRDAType - 122;
	}
	
	// Scale is encoded in the type code; codes below 147 carry it as the raw length.
	private final int decodeLength(ColumnDescriptor d) {
		int DRDAType = d.typeCode();
		
		// Traced examples: code 154 returns 6, code 160 returns 12, code 147 returns 0, and codes
		// below 147 return the descriptor's raw length.
		if (DRDAType < 147) {
			return d.rawLength();
		}
		else if (DRDAType == 147) {
			return 0;
		}
		else if (DRDAType == 160) {
			return 12;
		}
		
		return DRDAType - 121 - 27;
	}
	
	@Override
	public final int getScale(ColumnDescriptor d, int defaultScale) {
		// Without fetchTswtzAsTimestamp every code reports a scale of -1; with it, codes 147 to
		// 157 decode to precision 0 to 9, and codes 158 and above also fall through to -1.
		if (session.connection.fetchTswtzAsTimestamp) {
			int DRDAType = d.typeCode();
			
			if (DRDAType < 147) {
				return defaultScale;
			}
			else if (DRDAType < 158) {
				int scale = decodeLength(d);
				return scale > 9 ? -1 : scale;
			}
		}
		
		return -1;
	}
	
	@Override
	public int getJdbcType(ColumnDescriptor d) {
		int scale = decodeLength(d);
		// A precision of -1 or above 9, such as the 12 decoded for code 160, is reported as
		// VARCHAR; any other precision keeps the type chosen in the constructor.
		return scale == -1 || scale > 9 ? Types.VARCHAR : jdbcType;
	}
	
	@Override
	public String getTypeName(ColumnDescriptor d) {
		int scale = decodeLength(d);
		return scale == -1 || scale > 9 ? DrdaConstants2.getJdbcTypeName(Types.VARCHAR) : jdbcTypeName;
	}
	
	@Override
	public final boolean writeDescriptor(DrdaRequest2 request, DrdaStatement statement, Db2DataAccessor data, byte[] buffer,
			int position, boolean typePreamble) throws DbUtilException, SQLException {
		
		// The type byte gets +1 only when the column is not nullable and the statement is
		// prepared.
		buffer[position] = (byte) (statement.dataType.sqlType + (nullable || statement.isPrepared == false ? 0 : 1));
		buffer[position + 1] = 0;
		// Rebuilds the type code from sendLength, so 6 gives 154. The middle byte is always 0, and
		// this type never switches to a LOB, so it returns false.
		buffer[position + 2] = (byte) (148 + statement.sendLength);
		return false;
	} 
	
}
