/*
 * Handles BLOB column values: it sets a statement's descriptor fields, reads a value into a
 * BlobData (inline bytes, a locator key, or data still to come), and writes a length prefix before
 * handing the statement to the protocol's streaming path. Bytes or strings given to a write call
 * are first copied into the statement's LOB holder by storeBytes, which also sets
 * stmt.streamHandle; writeValue then writes the prefix and calls processStreamed. The descriptor
 * code placed in resultSetConcurrency by initDescriptor decides the prefix form: 32777 gives a
 * flag byte plus an 8-byte length, anything else a 4-byte length.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.BlobData;
import com.obvivio.jdbc.db2.data.LobDataAccessor;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaLocatorSource;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaProtocolBase;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.StringCodec;

import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Types;

public class BlobType extends AbstractDrdaType {

	private static String revision = "$Revision: #2 $";
	
	public BlobType(DrdaConnection session) {
		super(session,(short) 200,404,"BLOB",Types.BLOB);
		this.streamable = true;
		this.isLob = true;
		this.variableLength = false;
		this.scale = 2;
		this.isBinary = true;
		// The descriptor length depends on protocolVersion: 8 or higher gives 32777, lower gives
		// 32772. It later reaches resultSetConcurrency through storeBytes and initDescriptor.
		if ( session.protocolVersion >= 8 )
			this.descriptorLength = 32777;
		else
			this.descriptorLength = 32772;
	}
	

	/**
	 * Initialize the DrdaStatement's length and data view from the length and
	 * other column descriptor properties.
	 * 
	 */
	@Override
	public final void initDescriptor(DrdaStatement stmt, int drdaType, int precision, int scale, long length) {
		// For either descriptor code the length is ignored, and existing sendOffset and
		// sqlStatementIndex are kept. Only when one of them is zero are both set to
		// Integer.MAX_VALUE.
		if (drdaType == 32772 || drdaType == 32777) {
			if ( stmt.sendOffset == 0 || stmt.sqlStatementIndex == 0 ) {
				stmt.sendOffset = Integer.MAX_VALUE;
				stmt.sqlStatementIndex = Integer.MAX_VALUE;
			}
			stmt.resultSetConcurrency = drdaType;
		} else {
			// A length of zero, or one beyond the int range, is treated as unbounded.
			if (length == 0 || length > Integer.MAX_VALUE) {
				stmt.sendOffset = Integer.MAX_VALUE;
				stmt.sqlStatementIndex = Integer.MAX_VALUE;
				
			} else {
				stmt.sendOffset = (int) length;
				// The doubled value is capped. A length of 1000 gives 2000, but anything above
				// 1,073,741,823 gives Integer.MAX_VALUE so the shift cannot overflow.
				if ( stmt.sendOffset > Integer.MAX_VALUE/2 )
					stmt.sqlStatementIndex = Integer.MAX_VALUE;
				else
					stmt.sqlStatementIndex = stmt.sendOffset << 1;
			}
			// The raw long length is kept in timestamp. resultSetConcurrency becomes this type's
			// own descriptor length whatever drdaType was.
			stmt.timestamp = length;
			stmt.resultSetConcurrency = this.descriptorLength;
		}
		stmt.resultSetType = 0;
		stmt.sendLength = 0;
	}




	@Override
	public Db2DataAccessor createValue(DrdaStatement statement) {
		return new BlobData(((ConnectionContext) session.connection).baseConnection,session);
	}

	
	@Override
	public final void readValue(DrdaRequest2 protocol, DrdaDssReader in, DrdaStatement stmt, LobDataAccessor value) throws DbUtilException, SQLException{

		BlobData blob = (BlobData)value;

		byte nullability = 0;
		long blobLength = 0;
		// (short) 32777 is -32759, so this matches the 32777 form, which carries a flag byte and
		// an 8-byte length. Other forms carry only a 4-byte length, and the flag stays 0.
		if ((short) stmt.resultSetConcurrency == -32759) {
			nullability = in.readByte();
			blobLength = in.readLong();
		} else {
			blobLength = in.readInt();
		}
		// Flag and length are stored before any branch, so the accessor reports them on every
		// return path.
		blob.setByteValue(nullability);
		blob.setLongValue(blobLength);

		// For flag 1, exactly blobLength bytes are read into the accessor's scratch buffer. A
		// false boolean marks the value as complete, with nothing left to stream.
		if (nullability == 1) {
			// The value follows inline.
			int lobLength = (int)blobLength;
			byte[] copyBuffer = blob.getScratch(lobLength);
			in.readBytes(copyBuffer, 0, lobLength);
			blob.setDataBytes(copyBuffer);
			blob.setBooleanValue(false);
			return;
		}
		if (blobLength == 0) {
			blob.setBooleanValue(false);
			return;
		}
		// For flag 3, the accessor's key array is reused if present. The protocol must also be a
		// DrdaLocatorSource, or the cast throws ClassCastException.
		if (nullability == 3) {
			// An 8-byte locator key follows.
			byte[] key = blob.getKeyCopy(); 
			if ( key == null )
				key = new byte[8];
			in.readBytes(key, 0, 8);
			blob.setBytes(key);
			blob.setBinaryStream((DrdaLocatorSource)protocol);
			blob.setBooleanValue(true);
			blob.setEncoded(false); 
		} else {
			// Any other flag with a nonzero length means the data arrives separately, so the value
			// is marked for streaming.
			blob.setBooleanValue(true);
		}

		if (blob.getBooleanValue()) {
			// Place the statement in the queue for streaming blobs.
			if ( stmt.isPrepared )
				protocol.processStreamed(stmt);
			else
				protocol.enqueueDeferred(stmt);
		}

	}
	
	@Override
	public final void writeValue(DrdaRequest2 protocol, DrdaOutputBuffer out, DrdaStatement stmt, LobDataAccessor value) throws SQLException, DbUtilException {

		long blobLength = value.getLongValue();

		// In the 32777 form, a flag byte 2 and an 8-byte length go through the protocol's writer
		// rather than the out parameter.
		if (stmt.resultSetConcurrency == 32777) {
			((DrdaProtocolBase)protocol).writer.writeByte(2);
			((DrdaProtocolBase)protocol).writer.writeLong(blobLength);
			// A zero length sends only the prefix and registers no stream.
			if (blobLength != 0) {
				// Record this BLOB so its data is sent with the statement.
				stmt.streamHandle = value;
				protocol.processStreamed(stmt);
			}
		} else {
			((DrdaProtocolBase)protocol).writer.writeInt( (int) blobLength);
			if (blobLength != 0) {
				// Record this BLOB so its data is sent with the statement.
				stmt.streamHandle = value;
				protocol.processStreamed(stmt);
			}
		}
	}

	

	

	@Override
	public final void writeBytes(DrdaRequest2 protocol, DrdaOutputBuffer out, DrdaStatement stmt, byte[] value, int offset, int length) throws SQLException, DbUtilException {
		// storeBytes leaves a holder for a copy of the range in stmt.streamHandle, and that holder
		// is what writeValue receives.
		storeBytes(stmt, value, offset, length);
		writeValue(protocol, out, stmt, stmt.streamHandle);
	}

	@Override
	public final void writeRawBytes(DrdaRequest2 protocol, DrdaOutputBuffer out, DrdaStatement stmt, byte[] value, int offset, int length) throws SQLException, DbUtilException {
		storeBytes(stmt, value, offset, length);
		writeValue(protocol, out, stmt, stmt.streamHandle);
	}

	@Override
	public final void writeString(DrdaRequest2 protocol, DrdaOutputBuffer out, DrdaStatement stmt, String value) throws SQLException, DbUtilException {
		// The string is encoded with a null charset argument and then sent exactly like a byte
		// array.
		byte[] clob = StringCodec.encode(value,null,session.exceptionFactory);
		storeBytes(stmt,clob,0,clob.length);
		writeValue(protocol, out, stmt, stmt.streamHandle);
	}

	@Override
	public final void writeStream(DrdaRequest2 protocol, DrdaOutputBuffer out, DrdaStatement stmt, InputStream value) throws SQLException, DbUtilException {
		// The length is unknown, so -1 is written: as flag 2 with a long -1 in the 32777 form, or
		// as an int -1 otherwise.
		int len = -1;
		if (stmt.resultSetConcurrency == 32777) {
			out.writeByte(2);
			out.writeLong(-1L);
		} else {
			out.writeInt(len);
		}
		protocol.processStreamed(stmt);
	}

	

	@Override
	public final boolean writeDescriptor(DrdaRequest2 protocol, DrdaStatement stmt, Db2DataAccessor accessor, byte[] descriptorBuffer, int offset, boolean tryEmbedded) throws DbUtilException, SQLException{
		boolean sentEOD = false;

		// When useDefaultTimestamp is false, a non-null accessor has its stream loaded through
		// lobConverter before the descriptor is built.
		if (!session.useDefaultTimestamp) {
			int len = -1;
			if ( accessor != null && !accessor.isNull() )
				accessor.loadStream( lobConverter );
		}

		// For a prepared statement, the type byte is raised by one unless nullable is set.
		byte sqlNullFlag = 0;
		if (!nullable && stmt.isPrepared)
			sqlNullFlag = 1;
		byte sqlType = (byte) (stmt.dataType.sqlType + sqlNullFlag);

		// Three bytes are written: the type, then descriptorLength high byte first. For example,
		// 32777 (0x8009) gives 0x80, 0x09. The method always returns false.
		descriptorBuffer[offset++] = sqlType;
		descriptorBuffer[offset++] = (byte) ((stmt.dataType.descriptorLength >> 8) & 0xff);
		descriptorBuffer[offset++] = (byte) (stmt.dataType.descriptorLength & 0xff);

		return sentEOD;
	}

	@Override
	public final void writeLob(DrdaRequest2 protocol, DrdaOutputBuffer out, DrdaStatement stmt, LobDataAccessor value, short sqlNullFlag, int descOffset) throws SQLException, DbUtilException {
		writeLobAsBytes(out, value, sqlNullFlag, descOffset);
	}



	/**
	 * Copies the given range into the statement's LOB holder and updates the
	 * statement's descriptor for its length.
	 */
	private final void storeBytes(DrdaStatement stmt, byte[] value, int offset, int inLength) throws SQLException {
		// The statement's holder is reused when it is already a BlobData; otherwise a new one
		// replaces it.
		LobDataAccessor flag = stmt.getLobStream();
		if ( !(flag instanceof BlobData) ) {
			flag = new BlobData(((ConnectionContext) session.connection).baseConnection,session);
			stmt.setLobStream(flag);
		}
		BlobData blob = (BlobData)flag;
		// A whole array is handed over as is. A sub-range is copied into a new array of exactly
		// inLength bytes.
		if ( offset == 0 && inLength == value.length )
			blob.setValueBytes(value);
		else {
			byte[] target = new byte[inLength];
			System.arraycopy(value, offset, target, 0, inLength);
			blob.setValueBytes(target);
		}
		stmt.streamHandle = flag;
		// descriptorLength is always 32772 or 32777, so this takes the first branch of initDescriptor,
		// where inLength does not set sendOffset.
		initDescriptor(stmt,descriptorLength,0,0,inLength);
	}

}
