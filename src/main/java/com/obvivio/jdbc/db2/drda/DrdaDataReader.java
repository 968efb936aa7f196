/*
 * Decodes big-endian 2-, 4- and 8-byte integers from the DRDA reply stream, overriding the base
 * reader's numeric reads. Each read takes the bytes straight from currentBuf when availableBytes
 * covers the whole value, advancing currentPos and shrinking availableBytes together. Otherwise
 * readBytesFully copies the bytes into tempBuf, and the same formula decodes them from there.
 */
package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.BlobBuffer;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.DbUtilException;

import java.sql.SQLException;

/**
 * Reader that decodes big-endian numeric values from the DRDA data stream.
 */
public class DrdaDataReader extends DrdaDssReader {
	public DrdaDataReader(CcsidConverter context, DrdaConnection connection) {
		super(context, connection);
	}

	public DrdaDataReader(BlobBuffer buffer, int offset,
			CcsidConverter context, DrdaConnection connection)
			throws DbUtilException {
		super(buffer, offset, context, connection);
	}

	@Override
	public int readLengthPrefix() throws DbUtilException, SQLException {
		if (this.availableBytes >= 2) {
			int pos = this.currentPos;
			this.currentPos = (pos + 2);
			this.availableBytes -= 2;
		
			// The mask keeps the first byte's sign extension, so the prefix comes back signed:
			// bytes 0x01 0x2C give 300, but 0x80 0x05 give -32763.
			return this.currentBuf[pos] << 8 & 0xFFFFFF00
					| this.currentBuf[(pos + 1)] & 0xFF;
		}
		readBytesFully(this.tempBuf, 0, 2, true);

		return this.tempBuf[0] << 8 & 0xFFFFFF00 | this.tempBuf[1] & 0xFF;
	}

	@Override
	public short readShortValue() throws DbUtilException, SQLException {
		if (this.availableBytes >= 2) {
			int pos = this.currentPos;
			this.currentPos = (pos + 2);
			this.availableBytes -= 2;
		
			// Casting to short gives the same signed range; 0xFF 0xFE reads as -2.
			return (short) (this.currentBuf[pos] << 8 & 0xFF00 | this.currentBuf[(pos + 1)] & 0xFF);
		}
		readBytesFully(this.tempBuf, 0, 2, true);

		return (short) (this.tempBuf[0] << 8 & 0xFF00 | this.tempBuf[1] & 0xFF);
	}

	@Override
	public int readIntValue() throws DbUtilException, SQLException {
		if (this.availableBytes >= 4) {
			int pos = this.currentPos;
			this.currentPos = (pos + 4);
			this.availableBytes -= 4;
		
			// The first byte stays unmasked because its sign fills the top bits anyway; the other
			// three are masked to 0..255, so 0xFF four times sums to -16777216 + 16711680 + 65280
			// + 255 = -1.
			return (this.currentBuf[pos] << 24)
					+ ((this.currentBuf[(pos + 1)] & 0xFF) << 16)
					+ ((this.currentBuf[(pos + 2)] & 0xFF) << 8)
					+ (this.currentBuf[(pos + 3)] & 0xFF);
		}
		readBytesFully(this.tempBuf, 0, 4, true);

		return (this.tempBuf[0] << 24)
				+ ((this.tempBuf[1] & 0xFF) << 16)
				+ ((this.tempBuf[2] & 0xFF) << 8)
				+ (this.tempBuf[3] & 0xFF);
	}

	@Override
	public long readLongValue() throws DbUtilException, SQLException {
		if (this.availableBytes >= 8) {
			int pos = this.currentPos;
			this.currentPos = (pos + 8);
			this.availableBytes -= 8;
		
			// high word shifted into the upper 32 bits, low word added unsigned
			return ((long) (
					(this.currentBuf[pos] << 24)
					+ ((this.currentBuf[(pos + 1)] & 0xFF) << 16)
					+ ((this.currentBuf[(pos + 2)] & 0xFF) << 8) 
					+ (this.currentBuf[(pos + 3)] & 0xFF)) 
							<< 32)
					+ (	(this.currentBuf[(pos + 4)] << 24) 
							+ ((this.currentBuf[(pos + 5)] & 0xFF) << 16)
							+ ((this.currentBuf[(pos + 6)] & 0xFF) << 8) 
							+ (this.currentBuf[(pos + 7)] & 0xFF)
							& 0xFFFFFFFFL);
		}
		// As in the fast path, + binds tighter than &, so 0xFFFFFFFFL masks the whole low-word
		// sum: a low word of 0x80000000 becomes 2147483648, not a negative int.
		readBytesFully(this.tempBuf, 0, 8, true);

		return ((long) ((this.tempBuf[0] << 24)
				+ ((this.tempBuf[1] & 0xFF) << 16)
				+ ((this.tempBuf[2] & 0xFF) << 8) + (this.tempBuf[3] & 0xFF)) << 32)
				+ ((this.tempBuf[4] << 24)
						+ ((this.tempBuf[5] & 0xFF) << 16)
						+ ((this.tempBuf[6] & 0xFF) << 8) + (this.tempBuf[7] & 0xFF)
						& 0xFFFFFFFFL);
	}
}
