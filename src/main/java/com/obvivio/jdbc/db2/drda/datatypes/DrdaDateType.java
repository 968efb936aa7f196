/*
 * Moves DATE values between Java and the DRDA wire as text, raw bytes or a DateTimeValue. Reads
 * take their byte count from statement.resultSetConcurrency, which initDescriptor fills from the
 * length prefix. readDate and writeDate share one dateBuffer on this instance, sized to maxBytes,
 * and hand the bytes to DateData for decoding or encoding.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.jdbc.db2.data.DateData;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.DateTimeValue;
import com.obvivio.db2util.DbUtilException;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;

/**
 * DRDA DATE type.
 *
 * @see java.sql.Types
 */
public class DrdaDateType extends PaddedType {

	/** Revision ID. */
	private static String revision = "$Revision: #1 $";

	/** buffer for a maximum byte-size length date */
	private byte[] dateBuffer = DrdaConstants2.EMPTY;
	
	
	
	public DrdaDateType(DrdaConnection session) {
		super(session, (short) 32, 384, "DATE", Types.DATE);
		this.variableLength = false;
		// Ten bytes sets both the display length and the size that dateBuffer grows to.
		this.maxBytes = 10;
		this.displayLength = maxBytes;

		// text format and converters from the connection
		this.defaultFormat = session.ccsidTextCurrent;
		// Reads decode with statement.textConverter, but writeString encodes with lobConverter;
		// defaultConverter is set here and not used by this class.
		this.defaultConverter = session.ccsidCurrentConverter;
		this.defaultCharset = session.serverLabel;
		this.lobConverter = session.ccsidConverter;
	}
	

	@Override
	public final void initDescriptor(DrdaStatement statement, int length, int precision, int scale, long dataLength) {
		// The length stored here is the byte count that readString, writeBytes and readDate use
		// for each value.
		statement.resultSetConcurrency = length;
		statement.sendOffset = length;
		statement.resultSetType = 0;
		statement.sendLength = 0;
		statement.sqlStatementIndex = length;
	}


	@Override
	public Db2DataAccessor createValue(DrdaStatement statement) {
		return new DateData(((ConnectionContext)session.connection).baseConnection);
	}
	
	
	@Override
	public final String readString(DrdaDssReader x, DrdaStatement statement)
			throws DbUtilException, SQLException {
		return x.readStringWithConverter(statement.resultSetConcurrency, statement.textConverter);
	}


	@Override
	public final void writeString(DrdaRequest2 request, DrdaOutputBuffer x, DrdaStatement statement, String value)
			throws DbUtilException, SQLException {
		x.writeStringWithConverter(value, lobConverter);
	}


	@Override
	public final int readBytes(DrdaDssReader x, DrdaStatement statement, byte[] buf, int off, int len)
			throws DbUtilException, SQLException {
		return x.readBytes(buf, off, len);
	}


	@Override
	public final void writeBytes(DrdaRequest2 request, DrdaOutputBuffer x, DrdaStatement statement, byte[] value, int offset, int length)
			throws DbUtilException, SQLException {
		// Longer input is cut to the descriptor length without raising an error, so 12 bytes
		// against a length of 10 sends 10.
		if (length > statement.resultSetConcurrency) {
			length = statement.resultSetConcurrency;
		}

		x.writeBytesRange(value, offset, length);
	}


	@Override
	public final DateTimeValue readDate(DrdaDssReader x, DrdaStatement statement)
			throws DbUtilException, SQLException {
		// dateBuffer starts as the shared empty array and is replaced once, then reused by later
		// reads and writes.
		if (dateBuffer.length < this.maxBytes) {
			dateBuffer = new byte[this.maxBytes];
		}
		int n = x.readBytes(dateBuffer, 0, statement.resultSetConcurrency);
		// Only the n bytes actually read are decoded, with no calendar given.
		return (DateData.decodeDate((Calendar)null, dateBuffer, 0, n));
	}


	@Override
	public final void writeDate(DrdaRequest2 request, DrdaOutputBuffer x, DrdaStatement statement, DateTimeValue dt)
			throws SQLException, DbUtilException {
		
		if (dateBuffer.length < this.maxBytes) {
			dateBuffer = new byte[this.maxBytes];
		}
		final int n = DateData.writeDate(dt, dateBuffer, 0, this.maxBytes);
		// Only the n bytes that writeDate reports are sent, not the whole buffer.
		x.writeBytesRange(dateBuffer, 0, n);
	}
}
