package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.BlobBuffer;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.DbUtilException;

import java.sql.SQLException;

/**
 * Reader that decodes little-endian numeric values from the DRDA data stream (servers whose data
 * representation is QTDSQLX86 or QTDSQLVAX).
 */
public class DrdaDataReaderAlt extends DrdaDssReader {
	public DrdaDataReaderAlt(CcsidConverter context, DrdaConnection connection) {
		super(context, connection);
	}

	public DrdaDataReaderAlt(BlobBuffer buffer, int offset,
			CcsidConverter context, DrdaConnection connection)
			throws DbUtilException {
		super(buffer, offset, context, connection);
	}

	/**
	 * Takes the bytes from the current buffer when they are all there, otherwise gathers them in
	 * tempBuf first. Returns the array holding them; the first of them is at
	 * getCurrentPosition() - length for the current buffer, at 0 for tempBuf.
	 */
	private byte[] take(int length) throws DbUtilException, SQLException {
		if (this.availableBytes >= length) {
			this.currentPos += length;
			this.availableBytes -= length;
			return this.currentBuf;
		}
		readBytesFully(this.tempBuf, 0, length, true);
		return this.tempBuf;
	}

	private int start(byte[] source, int length) {
		return (source == this.tempBuf) ? 0 : this.currentPos - length;
	}

	@Override
	public int readLengthPrefix() throws DbUtilException, SQLException {
		byte[] b = take(2);
		int pos = start(b, 2);
		// Signed like the big-endian reader: the high byte keeps its sign.
		return b[pos + 1] << 8 & 0xFFFFFF00 | b[pos] & 0xFF;
	}

	@Override
	public short readShortValue() throws DbUtilException, SQLException {
		byte[] b = take(2);
		int pos = start(b, 2);
		return (short) (b[pos + 1] << 8 & 0xFF00 | b[pos] & 0xFF);
	}

	@Override
	public int readIntValue() throws DbUtilException, SQLException {
		byte[] b = take(4);
		int pos = start(b, 4);
		return (b[pos + 3] << 24)
				+ ((b[pos + 2] & 0xFF) << 16)
				+ ((b[pos + 1] & 0xFF) << 8)
				+ (b[pos] & 0xFF);
	}

	@Override
	public long readLongValue() throws DbUtilException, SQLException {
		byte[] b = take(8);
		int pos = start(b, 8);
		long value = 0;
		for (int i = 7; i >= 0; i--)
			value = (value << 8) | (b[pos + i] & 0xFFL);
		return value;
	}
}
