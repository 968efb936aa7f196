/*
 * Handles VARBINARY values, each sent as a two-byte length followed by up to 32767 raw bytes.
 * Reads either copy the bytes as they are or reduce them to a boolean. For each parameter,
 * writeDescriptor decides whether the value still fits this type. If it does not,
 * statement.dataType is replaced by datatype 201, and that type's initDescriptor and
 * writeDescriptor take over.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.data.DB2BinaryData;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaLocalRequest;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaProtocolBase;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

import java.sql.SQLException;
import java.sql.Types;

public class VarBinaryType extends AbstractVarLengthType {
	
	private static String revision = "$Revision: #1 $";
	
	public VarBinaryType(DrdaConnection session) {
		super(session, (short) 194, 908,
			"VARBINARY", Types.VARBINARY);
		variableLength = false;
		isBinary = true;
		descriptorLength = 32704;
		maxBytes = 32767;
	}
	
	@Override
	public final void initDescriptor(DrdaStatement statement, int length, int precision, int scale, long dataLength) {
		statement.resultSetConcurrency = length;
		statement.sendOffset = length;
		statement.resultSetType = 0;
		statement.sendLength = 0;
		// The declared length goes into resultSetConcurrency, which createValue passes on to
		// DB2BinaryData. sqlStatementIndex holds twice the length, so 100 gives 200.
		statement.sqlStatementIndex = length << 1;
	}
	
	@Override
	public Db2DataAccessor createValue(DrdaStatement statement) {
		return new DB2BinaryData(((ConnectionContext) session.connection).baseConnection, statement.resultSetConcurrency);
	}
	
	@Override
	public final int readBytes(DrdaDssReader in, DrdaStatement statement, byte[] bytes, int offset, int length)
		throws DbUtilException, SQLException
	{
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

	/**
	 * readBoolean grows this buffer on demand and keeps it, so later reads of equal or smaller
	 * length allocate nothing.
	 */
	private byte [] scratch = DrdaConstants2.EMPTY;
	
	@Override
	public final boolean readBoolean(DrdaDssReader in, DrdaStatement statement) throws SQLException, DbUtilException {
		int length = in.readShort();
		
		if (scratch.length < length) {
			scratch = new byte[length];
		}
		in.readBytes(scratch, 0, length);
		
		// Any nonzero byte means true; a zero-length value or one made of all zero bytes reads as
		// false.
		for (int i = 0; i < length; i++) {
			if (scratch[i] != 0) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public final void writeBoolean(DrdaRequest2 request, DrdaOutputBuffer out, DrdaStatement statement, boolean value)
		throws SQLException, DbUtilException
	{
		// A boolean is sent as a single byte, 1 or 0, under a length prefix of 1.
		out.writeShort(1);
		out.writeByte(value ? 1 : 0);
	}
	
	@Override
	public final boolean writeDescriptor(DrdaRequest2 request, DrdaStatement statement, Db2DataAccessor stream,
			byte [] buffer, int offset, boolean reportBlank) throws DbUtilException, SQLException
	{
		if (reportBlank && stream != null && stream.isNull() == false) {
			int length = stream.getLength();
			boolean useBlob = false;
			
			// A length of -1 means the size is unknown. The stream goes as a LOB only when the
			// session's sendStreamAsBlob flag is on, the stream supports mark and the request is
			// not a DrdaLocalRequest. Otherwise loadStream(null) is called to learn the length.
			if (length == -1) {
				if (session.sendStreamAsBlob && stream.isMarkSupported() && request instanceof DrdaLocalRequest == false) {
					useBlob = true;
				}
				else {
					length = stream.loadStream(null);
				}
			}
			
			// On the LOB path the delegate fills the same buffer position, and returning true
			// tells the caller that the descriptor's type changed.
			if (useBlob || length > maxBytes) {
				request.useLob = true;
				statement.dataType = ((DrdaProtocolBase) request).connection.getDatatype(201);
				statement.dataType.initDescriptor(statement, statement.dataType.descriptorLength, 0, 0, length);
				statement.dataType.writeDescriptor(request, statement, stream, buffer, offset, reportBlank);
				return true;
			}
		}
		
		buffer[offset] = (byte) (statement.dataType.sqlType + (nullable || statement.isPrepared == false ? 0 : 1));
		// The descriptor length goes out big-endian in two bytes, so 32704 becomes 0x7F then 0xC0.
		buffer[offset + 1] = (byte) ((statement.dataType.descriptorLength >> 8) & 0xFF);
		buffer[offset + 2] = (byte) (statement.dataType.descriptorLength & 0xFF);
		
		return false;
	}
	
}
