/*
 * Holds the raw bytes of a string value together with the converter of the column it came from,
 * plus an encoded copy built on demand. Reads fill data and length, record the statement's
 * textConverter and clear the cached encoding. loadStream encodes the text with a given converter
 * into buffer and keeps the byte count in cachedLength. writeParameterData then sends that encoded
 * copy raw instead of data. setData, populate and convert also clear cachedLength, so an encoding
 * of an earlier value is never sent.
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
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.BaseData;

import java.sql.SQLException;

public class DB2StringData extends BaseData implements
		Db2DataAccessor {
	private static String revision = "$Revision: #1 $"; //$NON-NLS-1$

	/**
	 * Encoded bytes from loadStream; only the first cachedLength bytes are valid.
	 */
	protected byte[] buffer = DrdaConstants2.EMPTY;

	/**
	 * Byte count in buffer, or -1 when no encoding exists for the current value.
	 */
	protected int cachedLength = -1;

	/** The converter of the column the value was read from; its text is decoded with it. */
	private CcsidConverter textConverter;

	public DB2StringData(BaseConnection connection, int maxLength) {
		super(connection, 53, maxLength);
	}

	private final void resetLength() {
		cachedLength = -1;
	}

	public void convert() throws SQLException {
		cachedLength = -1;
	}

	@Override
	public final void setData(int type, Object value) throws SQLException {
		resetLength();
		super.setData(type, value);
	}

	@Override
	public final void populate(BaseData other) throws SQLException {
		resetLength();
		super.populate(other);
	}

	public void readRowData(DrdaRequest2 readMethods, DrdaDssReader reader,
			DrdaStatement stmtHolder) throws SQLException, DbUtilException {
		resetLength();
		length = stmtHolder.dataType.readBytes(reader, stmtHolder,
				data, 0, stmtHolder.resultSetConcurrency);
		textConverter = stmtHolder.textConverter;
	}

	public void readParameterData(DrdaRequest2 readMethods,
			DrdaDssReader reader, DrdaStatement stmtHolder) throws SQLException,
			DbUtilException {
		resetLength();
		length = stmtHolder.dataType.readBytes(reader, stmtHolder,
				data, 0, stmtHolder.resultSetConcurrency);
		textConverter = stmtHolder.textConverter;
		// The cursor gets a String built from data with the platform default charset, and only
		// when its current data is not this object.
		if (stmtHolder.dbCursor.getCurrentData() != this)
			stmtHolder.dbCursor.setValue(new String(data, 0, length));
	}

	public final void writeParameterData(DrdaRequest2 writeMethods,
			DrdaOutputBuffer output, DrdaStatement stmtHolder)
			throws SQLException, DbUtilException {
		if (!AbstractDrdaType.writeFlag(output, nullFlag)) {
			// A cached encoding is sent as raw bytes; otherwise the stored data bytes go through
			// writeBytes.
			if (cachedLength != -1) {
				stmtHolder.dataType.writeRawBytes(writeMethods, output,
						stmtHolder, buffer, 0, cachedLength);
			} else
				stmtHolder.dataType.writeBytes(writeMethods, output, stmtHolder,
						data, 0, length);
		}
	}

	public final int getLength() throws SQLException {
		// Stays -1 until loadStream has encoded the current value.
		return this.cachedLength;
	}

	public final int loadStream(CcsidConverter annotation) throws SQLException {
		if (cachedLength == -1) {
			// Sized for the worst case, e.g. 10 bytes of data at 4 bytes per char needs a 40-byte
			// buffer.
			if (buffer.length < length * annotation.maxBytesPerChar())
				buffer = new byte[length * annotation.maxBytesPerChar()];
			try {
				// The text passed to encode is decoded from data with the platform default
				// charset, not with textConverter.
				cachedLength = annotation.encode(new String(data, 0, length),
						buffer, 0);
			} catch (DbUtilException e) {
				throw ((ConnectionContext) this.connection.context).exceptions.wrap(e);
			}
		}
		return this.cachedLength;
	}

	public final boolean isMarkSupported() {
		return false;
	}

	public void setNull(boolean isNull) throws SQLException {
		if (isNull)
			throw AbstractDrdaType.unsupportedConversion(this.getClass()
					.toString(), "null");
	}

	@Override
	public Object getObject() throws SQLException {
		// A null value yields null rather than a decoded string.
		return nullFlag ? null : getString();
	}

	@Override
	public final String getString() throws SQLException {
		// Without a recorded column converter, the bytes are decoded with the platform default
		// charset.
		if (textConverter == null)
			return new String(data, 0, length);
		try {
			return textConverter.decode(data, 0, length);
		} catch (DbUtilException e) {
			throw ((ConnectionContext) this.connection.context).exceptions.wrap(e);
		}
	}

}
