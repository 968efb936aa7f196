/*
 * Describes a CLOB column that uses the session's Unicode CCSID settings and sends its values as
 * streams. The constructor copies the session's Unicode format, converter and charset into the
 * inherited defaults. writeDescriptor may replace the statement's data type with datatype 57 when
 * the loaded value fits that type's maxBytes. writeBytes, writeRawBytes and writeValue each write
 * a length prefix and then call processStreamed. The prefix is a byte 2 plus a long when
 * resultSetConcurrency is 0x8009, and a plain int otherwise.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.data.LobDataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaProtocolBase;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;

import java.sql.SQLException;
import java.sql.Types;

public class DbClobType extends ClobType {
	
	private static String revision = "$Revision: #2 $";

	public DbClobType(DrdaConnection aConnection) {
		super(aConnection);
		sqlType = 204;
		sqlLength = 412;
		typeName = "";
		// The connection's rowsetSupported flag picks the JDBC type: CLOB when it is set, NCLOB
		// when it is not.
		jdbcType = aConnection.rowsetSupported ? Types.CLOB : Types.NCLOB;
		// Scale is changed only for server platform code 0x03; on other platforms it keeps the
		// inherited value.
		if (session.serverPlatformCode == 0x03) {
			scale = 0x02;
		}
		defaultFormat = session.unicodeCcsidOverride;
		defaultConverter = session.unicodeCcsidConverter;
		defaultCharset = session.unicodeCcsidText;
		lobConverter = session.unicodeConverter;
	}
	
	@Override
	public void writeBytes(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, byte[] aValue, int aPosition, int aLength) throws SQLException, DbUtilException {
		if (aStatement.resultSetConcurrency == 0x8009) {
			aBuffer.writeByte(2);				
			setBinaryValue(aStatement, aValue, aPosition, aLength);
			// The prefix is read from the statement's streamHandle after setBinaryValue has run,
			// and then halved. A long value of 20 is written as 10.
			aBuffer.writeLong(aStatement.streamHandle.getLongValue() / 2L);
			aRequest.processStreamed(aStatement);
		} else {			
			// For other concurrencies the caller's aLength goes out unchanged as an int, and it is
			// written before setBinaryValue.
			aBuffer.writeInt(aLength);
			setBinaryValue(aStatement, aValue, aPosition, aLength);
			aRequest.processStreamed(aStatement);
		}
	}

	@Override
	public void writeRawBytes(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, byte[] aValue, int aPosition, int aLength) throws SQLException, DbUtilException {
		if (aStatement.resultSetConcurrency == 0x8009) {
			aBuffer.writeByte(2);				
			setBinaryValue(aStatement, aValue, aPosition, aLength);
			aBuffer.writeLong(aStatement.streamHandle.getLongValue() / 2L);
			aRequest.processStreamed(aStatement);
		} else {			
			aBuffer.writeInt(aLength);
			setBinaryValue(aStatement, aValue, aPosition, aLength);
			aRequest.processStreamed(aStatement);
		}
	}
	
	@Override
	public boolean writeDescriptor(DrdaRequest2 aRequest, DrdaStatement aStatement, Db2DataAccessor aHandle, byte[] aSqlda, int aSqldaIndex, boolean aCreateFlag) throws DbUtilException, SQLException {
		// switch to the type 57 descriptor when the value fits into it
		if (!session.useDefaultTimestamp) {
			int valueLength;
			if (aHandle != null && !aHandle.isNull()) {
				// The length returned by loadStream with lobConverter is what gets compared
				// against datatype 57's limit.
				valueLength = aHandle.loadStream(lobConverter);
			} else {
				// A null handle or SQL NULL gives -1, which passes any non-negative maxBytes, so
				// NULL values always take the datatype 57 path.
				valueLength = -1;
			}
			AbstractDrdaType lType = session.getDatatype(57);
			// When the value fits, the statement is re-initialised for datatype 57 and that type
			// writes the descriptor. Returning true tells the caller that the statement's data
			// type was replaced.
			if (valueLength <= lType.maxBytes) {
				aStatement.dataType = lType;
				aStatement.dataType.initDescriptor(aStatement, lType.descriptorLength, 0, 0, 0L);
				aStatement.dataType.writeDescriptor(aRequest, aStatement, aHandle, aSqlda, aSqldaIndex, aCreateFlag);
				return true;
			}
		}
		// The entry is three bytes: sqlType, plus 1 when this type is not nullable and the
		// statement is prepared, then descriptorLength high byte first. A length of 412 becomes
		// bytes 1 and 156.
		aSqlda[aSqldaIndex++] = (byte) (aStatement.dataType.sqlType + ((!nullable && aStatement.isPrepared) ? 1 : 0));
		aSqlda[aSqldaIndex++] = (byte) ((aStatement.dataType.descriptorLength >> 8) & 0xFF);
		aSqlda[aSqldaIndex] = (byte) (aStatement.dataType.descriptorLength & 0xFF);
		return false;
	}

	@Override
	public final void writeValue(DrdaRequest2 aRequest, DrdaOutputBuffer aBuffer, DrdaStatement aStatement, LobDataAccessor aHandle) throws SQLException, DbUtilException {
		long lLongValue = aHandle.getLongValue();
		// A converter that is not fixed-width sends -1 as the length instead of the handle's
		// value. Otherwise a positive value is halved, so 40 is sent as 20, and 0 stays 0.
		if (!lobConverter.isFixedWidth()) lLongValue = -1L;
		if (lLongValue > 0L) lLongValue = lLongValue / 2L;
		if (aStatement.resultSetConcurrency == 0x8009) {
			((DrdaProtocolBase)aRequest).writer.writeByte(2);				
			((DrdaProtocolBase)aRequest).writer.writeLong(lLongValue);
			// streamHandle must be set before processStreamed. A zero length writes only the
			// prefix and streams nothing.
			if (lLongValue != 0) {
				aStatement.streamHandle = aHandle;
				aRequest.processStreamed(aStatement);
			}
		} else {			
			((DrdaProtocolBase)aRequest).writer.writeInt((int)lLongValue);
			if (lLongValue != 0) {
				aStatement.streamHandle = aHandle;
				aRequest.processStreamed(aStatement);
			}
		}
	}

}
