/*
 * Wraps a character reader as a LOB parameter value that is written either by streaming its
 * characters or by first encoding the whole reader into a BlobBuffer cache. loadStream drains the
 * reader in 8191-char chunks, encodes each chunk with the given converter and appends the bytes to
 * the cache. After that the reader is dropped and readChars refuses to run. readStream feeds
 * characters in 32767-char chunks through ByteSource.transfer, relying on readChars to track the
 * position and to use mark/reset for rewinding. setData and populate call resetState before
 * storing a new value, and reading rows or parameters into this type is unsupported.
 */
package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.BlobBuffer;
import com.obvivio.db2util.ByteSource;
import com.obvivio.db2util.CharBufferHolder;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaLocatorSource;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.CharStreamData;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.BaseData;

import java.io.IOException;
import java.sql.SQLException;

public class DB2DataCharacterStreamReader extends CharStreamData implements
		LobDataAccessor {

	private static String revision = "$Revision: #5 $"; //$NON-NLS-1$

	/**
	 * Index of the next character the reader will return, as tracked by readChars; 0 means the
	 * reader is at its start, where the mark is set.
	 */
	private long position = 0l;

	/**
	 * Characters (not bytes) read by loadStream; -1 until loadStream runs.
	 */
	private long totalLength = -1L;

	/**
	 * Encoded bytes of the whole reader once loadStream has run; while null, getLength and
	 * getLongValue report -1 and readBytes returns -1.
	 */
	private BlobBuffer cache = null;

	/**
	 * Start of the unconsumed characters in charBuffer, kept between readStream calls.
	 */
	private int offset = 0;

	/**
	 * Count of unconsumed characters in charBuffer starting at offset; 0 makes readStream refill
	 * the buffer.
	 */
	private int remaining = 0;

	/**
	 * Scratch buffers that are replaced only when shorter than a caller needs, so they never
	 * shrink.
	 */
	private char[] charBuffer = DrdaConstants2.DEFAULT_CHARS;

	private byte[] byteBuffer = DrdaConstants2.EMPTY;

	protected CcsidConverter converter;

	private DrdaConnection session;

	public DB2DataCharacterStreamReader(BaseConnection connection,
			CcsidConverter converter) {
		this.setConnection(connection);
		this.sqlType = 66;
		this.session = ((DB2ImplConnection) connection.context).session;
		this.converter = converter;
	}

	public void resetState() {
		this.position = 0l;
		this.remaining = 0;
		this.offset = 0;
		this.totalLength = -1L;
		cache = null;
	}

	public void convert() throws SQLException {
		try {
			this.position = 0l;
			this.remaining = 0;
			this.offset = 0;
			this.totalLength = -1L;
			// Rewinds the reader only while no cache exists; after loadStream the reader has been
			// set to null.
			if (cache == null)
				reader.reset();
		} catch (IOException e) {
			throw ((ConnectionContext) this.connection.context).exceptions.wrap(e);
		}
	}

	@Override
	public final void setData(int type, Object value) throws SQLException {
		resetState();
		super.setData(type, value);
	}

	@Override
	public void populate(BaseData other) throws SQLException {
		resetState();
		super.populate(other);
	}

	public void readRowData(DrdaRequest2 readMethods, DrdaDssReader reader,
			DrdaStatement stmtHolder) throws SQLException, DbUtilException {
		throw stmtHolder.dataType.unsupportedException();
	}

	public void readParameterData(DrdaRequest2 readMethods,
			DrdaDssReader reader, DrdaStatement stmtHolder) throws SQLException,
			DbUtilException {
		throw stmtHolder.dataType.unsupportedException();
	}

	public final void writeParameterData(DrdaRequest2 writeMethods,
			DrdaOutputBuffer output, DrdaStatement stmtHolder)
			throws SQLException, DbUtilException {
		// A false return from writeFlag means a value follows the flag.
		if (!AbstractDrdaType.writeFlag(output, nullFlag)) {
			// A streamable type pulls the characters itself; otherwise the encoded cache is sent,
			// built first by loadStream if it does not exist yet.
			if (stmtHolder.dataType.streamable) {
				stmtHolder.dataType.writeValue(writeMethods, output,
						stmtHolder, this);
			} else if (this.cache != null) {
				stmtHolder.dataType.writeBlob(writeMethods, output,
						stmtHolder, this.cache);
			} else {
				loadStream(stmtHolder.dataType.lobConverter);
				stmtHolder.dataType.writeBlob(writeMethods, output,
						stmtHolder, this.cache);
			}
		}
	}

	public final int getLength() throws SQLException {
		if (this.cache == null)
			return -1;
		else
			return (int) cache.length();
	}

	/**
	 * Runs once per value: while the cache exists, later calls only return its byte length.
	 */
	public final int loadStream(CcsidConverter annotation) throws SQLException {
		if (cache == null) {
			this.cache = new BlobBuffer();
			if (charBuffer.length < 8191)
				charBuffer = new char[8191];

			// The byte buffer is sized for the worst case of a full chunk, e.g. 8191 chars at 3
			// bytes per char needs 24573 bytes.
			int byteLength = 8191 * annotation.maxBytesPerChar();
			if (byteBuffer.length < byteLength)
				byteBuffer = new byte[byteLength];

			try {
				totalLength = 0l;
				while (true) {
					int len = reader.read(charBuffer, 0, 8191);
					if (len == -1) {
						// The drained reader is dropped; readChars then throws on the non-null
						// cache before touching it, and isMarkSupported reports false.
						this.reader = null;
						break;
					}
					totalLength += len;
					// len now holds the encoded byte count, which is what gets appended to the
					// cache.
					len = annotation.encode(charBuffer, 0, len, byteBuffer, 0);
					cache.write(byteBuffer, 0, len);
				}
			} catch (Exception e) {
				throw ((ConnectionContext) this.connection.context).exceptions.wrap(e);
			}
		}

		return (int) cache.length();
	}

	public void setNull(boolean isNull) throws SQLException {
		if (isNull)
			throw AbstractDrdaType.unsupportedConversion(this.getClass()
					.toString(), "null");
	}

	public final void setBooleanValue(boolean value) {
	}

	public final boolean getBooleanValue() {
		return false;
	}

	public final void setLongValue(long value) {
	}

	/**
	 * Reports the encoded byte length of the cache, or -1 before loadStream.
	 */
	public final long getLongValue() {
		if (cache == null)
			return -1l;
		return cache.length();
	}

	public final byte[] getBytes() {
		return null;
	}

	public final void setBytes(byte[] bytes) {
	}

	public final void setEncoded(boolean isEncoded) {
		return;
	}

	public final void setByteValue(byte value) {
	}

	public final byte getByteValue() {
		return 0;
	}

	public final BlobBuffer getLobLocator() {
		return this.cache;
	}

	public final void setLobLocator(BlobBuffer cache) {
	}

	public final CharBufferHolder getLobStream() throws SQLException {
		throw AbstractDrdaType
				.internalError("getCharBuffer is not supported on DB2DataCharacterStreamReader");
	}

	public final void setLobStream(CharBufferHolder newValue)
			throws SQLException {
		throw AbstractDrdaType
				.internalError("setCharBuffer is not supported on DB2DataCharacterStreamReader");
	}

	public final CcsidConverter getAnnotation() {
		return this.converter;
	}

	public LobDataAccessor getCopy() {
		return new DB2DataCharacterStreamReader(this.connection, this.converter);
	}

	public void writeValue(DrdaRequest2 writeMethods, DrdaOutputBuffer output,
			DrdaStatement stmtHolder, short dssFlags, int correlationId)
			throws SQLException, DbUtilException {
		stmtHolder.dataType.writeLob(writeMethods, output, stmtHolder, this,
				dssFlags, correlationId);
	}

	/**
	 * Serves bytes only from the encoded cache; -1 means the value has not been loaded yet.
	 */
	public final int readBytes(long position, byte[] destination, int offset,
			int maxLength) throws DbUtilException, SQLException {
		if (cache != null)
			return cache.read(position, destination, offset, maxLength);
		else
			return -1;
	}

	public final int readChars(long position, char[] destination, int offset,
			int maxLength) throws DbUtilException, SQLException {
		try {
			// Once loadStream has run, the reader is gone, so character reads are refused.
			if (cache != null)
				throw AbstractDrdaType
						.internalError("readChars not supported on instances that have already been transliterated.");

			// The mark is set only at the start, before any skip, with the largest read-ahead
			// limit, so a later reset returns to character 0.
			if (this.position == 0 && reader.markSupported())
				reader.mark(Integer.MAX_VALUE);

			// Seeking forward skips the gap, e.g. at 100 asking for 150 skips 50; seeking backward
			// resets to the mark at character 0 and then skips position characters.
			if (this.position < position)
				reader.skip(position - this.position);
			else if (this.position != position) {
				reader.reset();
				reader.skip(position);
			}

			int result = reader.read(destination, offset, maxLength);
			// At end of stream, position is left where it was.
			if (result == -1)
				return -1;
			this.position = position + result;
			return result;
		} catch (IOException e) {
			throw ((ConnectionContext) this.connection.context).exceptions.wrap(e);
		}
	}

	public final boolean isMarkSupported() {
		return this.reader != null && reader.markSupported();
	}

	@Override
	public final boolean matchesType(int otherType) {
		// Accepts this object's own sqlType (66 from the constructor) or type 18.
		return otherType == sqlType
				|| otherType == 18;
	}

	public void setBinaryStream(DrdaLocatorSource stream) throws SQLException {
	}

	public int readStream(ByteSource stream, byte[] destination, int offset,
			int maxLength, boolean newTransfer) throws DbUtilException,
			SQLException {
		// A new transfer rewinds the reader to character 0 if it has moved and discards any
		// characters left in the buffer.
		if (newTransfer) {
			if (charBuffer.length < 32767)
				charBuffer = new char[32767];
			if (position != 0l) {
				try {
					reader.reset();
					position = 0l;
				} catch (IOException e) {
					throw ((ConnectionContext) this.connection.context).exceptions.wrap(e);
				}
			}
			remaining = 0;
		}

		// Refills the buffer only after the previous chunk is fully consumed.
		if (remaining == 0) {
			this.offset = 0;
			remaining = readChars(position, charBuffer, this.offset, 32767);
			if (remaining == -1) {
				// At end of input, transfer is called once with no data and the final flag set, so
				// the source can finish its output.
				stream.transfer(null, 0, 0, null, 0, 0, true);
				return -1;
			}
		}

		int retval = stream.transfer(charBuffer, DB2DataCharacterStreamReader.this.offset, remaining,
				destination, offset, maxLength, false);
		// Advancing by the consumed count lets the next call resume mid-chunk, e.g. remaining
		// 32767 with 1000 consumed leaves offset 1000 and remaining 31767.
		int consumed = stream.getConsumed();
		this.remaining -= consumed;
		this.offset += consumed;
		return retval;
	}

}
