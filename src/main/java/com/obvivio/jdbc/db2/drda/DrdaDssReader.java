/*
 * Reads a segmented reply stream and exposes it as one cursor that yields big-endian primitives,
 * byte runs and converter-decoded strings. setState and selectBuffer point currentBuf at one of
 * three sources (socketBuf, decryptedBuf or plainBuf). The fast read paths only move currentPos
 * and availableBytes, and commitRead later folds that progress into the source's own position and
 * into segmentOffset. When the cursor runs dry, hasMoreData refills socketBuf through fillBuffer
 * (which prefers bytes replayed from outputBuffer) and parses each segment header with
 * readSegmentHeader, decrypting encrypted segments into decryptedBuf. If nothing is left locally
 * and remoteReader is set, reads are served from it instead. readDdmHeader records length,
 * codePoint and baseOffset, which isObjectComplete, matchesSqlca and copyRemainingToOutput rely on
 * later.
 */
package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.IUtilCacheable;
import com.obvivio.db2util.IUtilCacheableArgs;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.db2util.BlobBuffer;
import com.obvivio.db2util.DbUtilStream;
import com.obvivio.db2util.CcsidConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.sql.SQLException;

/**
 * Subclasses supply readLengthPrefix and the readShortValue, readIntValue and readLongValue
 * primitives, which readFloat and readDouble build on. All buffer and segment bookkeeping is
 * shared here.
 */
public abstract class DrdaDssReader implements IUtilCacheable {
	private static String footprint = "$Revision: #8 $";
	/**
	 * Supplies the socket, the socket buffer size, the converters, the encryptor, the exception
	 * factory and the fetch size used throughout.
	 */
	public DrdaConnection context;
	protected CcsidConverter charConverter;
	public Socket socket;
	private InputStream input = null;
	// 1 = socket buffer, 2 = decrypted buffer, 3 = plain buffer
	public int state = 1;
	/**
	 * Source to return to once plainBuf or decryptedBuf is used up; setState records it on every
	 * switch.
	 */
	public int previousState = 1;
	/**
	 * readCount is how many bytes socketBuf holds; readPos is the committed read position inside
	 * it.
	 */
	private int readCount, readPos;
	public int codePoint = 0;
	public int length = 0;
	/**
	 * Position in currentBuf where the last object header began. fillBuffer subtracts the old
	 * limit on each refill, so the value can become negative when the object started in an earlier
	 * buffer.
	 */
	public long baseOffset = 0;
	/**
	 * Extra 4-byte length, read only when the header's 2-byte length has the special value tested
	 * in readDdmHeader; otherwise it is 0.
	 */
	public int extLength = 0;
	private byte[] decryptedBuf = DrdaConstants2.EMPTY;
	private byte[] encryptedBuf = DrdaConstants2.EMPTY;
	/**
	 * Number of valid decrypted bytes and the committed position within decryptedBuf.
	 */
	private int decryptedLen, decryptedPos;
	DrdaEncryptor decryptor;
	private byte[] plainBuf = DrdaConstants2.EMPTY;
	private int plainPos;
	/**
	 * Valid bytes in plainBuf, set by bufferRemainder.
	 */
	public int plainLen;
	private final int bufferSize = 65536;
	/**
	 * Bytes of the current segment consumed so far, including its header. It is compared against
	 * segmentLength to detect the segment's end.
	 */
	public int segmentOffset;
	/**
	 * Set from the high nibble of header byte 3. While true, hasMoreData and isComplete treat more
	 * segment data as expected.
	 */
	public boolean continued;
	private byte[] headerBuf = DrdaConstants2.EMPTY;
	public int segmentLength;
	private int partialHeaderLen;
	private boolean isEncrypted = false;
	/**
	 * Set from the top bit of header byte 0. When true, the next header is read as a 2-byte
	 * continuation header.
	 */
	public boolean lastSegment;
	public boolean endOfBlock;
	/**
	 * 6 for a full header, or 2 when the previous header had lastSegment set.
	 */
	private int headerSize;
	/**
	 * Scratch space for primitives that straddle a refill; it is grown on demand for longer
	 * strings and skips.
	 */
	protected byte[] tempBuf = DrdaConstants2.EMPTY;
	private byte[] socketBuf = DrdaConstants2.EMPTY;
	/**
	 * Bytes saved by copyRemainingToOutput. fillBuffer and fillBufferAtLeast drain it before
	 * touching the socket.
	 */
	private DbUtilStream outputBuffer;
	private boolean closed = false;
	public byte[] currentBuf = DrdaConstants2.EMPTY;
	/**
	 * currentPos is the uncommitted cursor and lastPos the point last committed. availableBytes is
	 * how many bytes may still be read from currentBuf without crossing the segment end.
	 */
	public int currentPos, currentLimit, availableBytes, lastPos;
	/**
	 * Fallback source used by the read and skip methods when no local or replayed data remains.
	 */
	public DrdaRequest2 remoteReader;
	protected boolean cacheable = false;

	/**
	 * If getInputStream throws, input is left unchanged and the error is swallowed.
	 */
	public DrdaDssReader(CcsidConverter converter, DrdaConnection context) {
		this.socket = context.getSocket();
		this.charConverter = converter;
		this.context = context;
		try {
			this.input = this.socket.getInputStream();
		} catch (Exception e) {
			// ignore
		}
		allocateBuffers();
	}

	/**
	 * protocolLevel is forwarded to the DbUtilStream that wraps blobBuffer. It also decides the
	 * initial continued flag, so hasMoreData will try to parse a header before the first read.
	 */
	public DrdaDssReader(BlobBuffer blobBuffer, int protocolLevel,
			CcsidConverter converter, DrdaConnection context)
			throws DbUtilException {
		this.socket = context.getSocket();
		this.outputBuffer = new DbUtilStream(blobBuffer, protocolLevel);
		this.charConverter = converter;
		this.context = context;
		if (protocolLevel >= 6)
			this.continued = true;
		else
			this.continued = false;
		try {
			this.input = this.socket.getInputStream();
		} catch (Exception e) {
			// ignore
		}
		allocateBuffers();
	}

	/**
	 * socketBuf is sized from context.socketBufferSize, so every socket read is bounded by that
	 * setting. headerCopy is allocated here for copyRemainingToOutput.
	 */
	private final void allocateBuffers() {
		this.tempBuf = new byte[256];
		this.plainBuf = new byte[bufferSize];
		this.headerBuf = new byte[6];
		this.headerCopy = new byte[6];
		this.socketBuf = new byte[this.context.socketBufferSize];
	}

	public final void setSocket(Socket socket) {
		this.socket = socket;
		try {
			this.input = this.socket.getInputStream();
		} catch (Exception e) {
			// ignore
		}
	}

	public abstract int readLengthPrefix() throws DbUtilException, SQLException;

	/**
	 * Builds a separate decrypting instance from the given encryptor's IV and key. Each 32768-byte
	 * buffer can hold one whole segment, because segment lengths carry only 15 bits (at most
	 * 32767).
	 */
	public final void initDecryptor(DrdaEncryptor encryptor)
			throws SQLException {
		this.decryptor = new DrdaEncryptor(this.context, 1);
		this.decryptor.setIvSpec(encryptor.ivSpec);
		this.decryptor.setKeySpec(encryptor.keySpec);
		this.decryptedBuf = new byte[32768];
		this.encryptedBuf = new byte[32768];
	}

	/**
	 * Commits pending cursor movement first, so the positions tested below are current. In the
	 * socket state, the result is true only when the segment is fully consumed and lastSegment is
	 * clear.
	 */
	final boolean isAtEnd() throws DbUtilException, SQLException {
		if (this.lastPos < this.currentPos)
			commitRead();
		switch (this.state) {
		case 1: {
			if ((this.segmentLength != this.segmentOffset)
					|| this.lastSegment)
				return false;
			return true;
		}
		case 2: {
			if (this.decryptedPos == this.decryptedLen)
				return true;
			return false;
		}
		case 3: {
			if (this.plainPos == this.plainLen)
				return true;
			return false;
		}
		}
		return false;
	}

	/**
	 * Reports true only when no continuation is flagged and no bytes of the current segment
	 * remain, counting uncommitted progress.
	 */
	public final boolean isComplete() throws DbUtilException {
		if ((this.continued) || (remainingInSegment() != 0))
			return false;
		return true;
	}

	/**
	 * Copies the rest of the current segment into plainBuf and, while lastSegment stays set, also
	 * the bodies of each following continuation segment. plainBuf grows when needed and keeps the
	 * bytes already copied. It leaves state unchanged, so the caller switches to state 3 to read
	 * the result.
	 */
	public final void bufferRemainder() throws DbUtilException, SQLException {
		int length = remainingInSegment();
		int offset = 0, copied;
		while (length > 0) {
			if (this.plainBuf.length < (offset + length)) {
				byte[] temp = new byte[Math.max(offset + length, bufferSize)];
				System.arraycopy(this.plainBuf, 0, temp, 0, offset);
				this.plainBuf = temp;
			}
			copied = readBytesFully(this.plainBuf, offset, length, false);
			offset += copied;
			if (this.lastSegment) {
				commitRead();
				readSegmentHeader(false);
				selectBuffer();
				// After a 2-byte continuation header, segmentOffset already counts those 2 bytes,
				// so the body is segmentLength minus 2.
				length = this.segmentLength - 2;
				continue;
			}
			length = 0;
		}
		this.plainLen = offset;
		this.plainPos = 0;
	}

	/**
	 * Reads a 2-byte length and a 2-byte code point, both big-endian. For example, bytes 00 0C 12
	 * 34 give length 12 and codePoint 0x1234.
	 */
	public final int readDdmHeader() throws DbUtilException, SQLException {
		this.extLength = 0;
		if (this.availableBytes >= 4) {
			int offset = this.currentPos;
			this.length = (this.currentBuf[offset] & 0xFF) << 8 | (this.currentBuf[offset + 1]) & 0xFF;
			this.codePoint = (this.currentBuf[offset + 2] & 0xFF) << 8 | (this.currentBuf[offset + 3]) & 0xFF;
			this.availableBytes -= 4;
			this.currentPos += 4;
		} else if ((this.availableBytes == 0)
				&& (hasMoreData()) && (this.availableBytes >= 4)) {
			int offset = this.currentPos;
			this.length = (this.currentBuf[offset] & 0xFF) << 8 | (this.currentBuf[offset + 1]) & 0xFF;
			this.codePoint = (this.currentBuf[offset + 2] & 0xFF) << 8 | (this.currentBuf[offset + 3]) & 0xFF;
			this.availableBytes -= 4;
			this.currentPos += 4;
		} else {
			readBytesFully(this.tempBuf, 0, 4, false);
			this.length = (this.tempBuf[0] & 0xFF) << 8 | (this.tempBuf[1]) & 0xFF;
			this.codePoint = (this.tempBuf[2] & 0xFF) << 8 | (this.tempBuf[3]) & 0xFF;
		}
		// Points baseOffset at the first byte of the header, so isObjectComplete can compare
		// currentPos with baseOffset plus length.
		this.baseOffset = this.currentPos - 4;
		if (this.length == 32776)
			this.extLength = readInt();
		return this.codePoint;
	}

	/**
	 * Reads two length-prefixed variants. If the first 2-byte length is nonzero, that many bytes
	 * are decoded with the context's CCSID converter and the following 2 bytes are skipped.
	 * Otherwise a second 2-byte length selects Unicode decoding, and zero there returns def.
	 */
	public final String readStringWithDefault(String def)
			throws DbUtilException, SQLException {
		String result = null;
		short indicator = readShort();
		if (indicator != 0) {
			result = readStringWithConverter(indicator,
					this.context.ccsidConverter);
			skipBytes(2);
		} else {
			short unicode = readShort();
			if (unicode == 0) {
				result = def;
			} else {
				result = readStringWithConverter(unicode,
						this.context.unicodeConverter);
			}
		}
		return result;
	}

	/**
	 * Same layout as readStringWithDefault, but when both lengths are zero the result comes from
	 * DrdaConstants2.ccsidToString(defaultCcsid).
	 */
	public final String readStringDefaultCcsid(int defaultCcsid)
			throws DbUtilException, SQLException {
		String result = null;
		short indicator = readShort();
		if (indicator != 0) {
			result = readStringWithConverter(indicator,
					this.context.ccsidConverter);
			skipBytes(2);
		} else {
			short unicode = readShort();
			if (unicode == 0) {
				result = DrdaConstants2.ccsidToString(defaultCcsid);
			} else {
				result = readStringWithConverter(unicode,
						this.context.unicodeConverter);
			}
		}
		return result;
	}

	/**
	 * Copies directly when the cursor holds enough bytes; otherwise readBytesFully crosses refills
	 * and segment boundaries.
	 */
	public final int readBytes(byte[] destination, int start, int length)
			throws DbUtilException, SQLException {

		if (this.availableBytes >= length) {
			System.arraycopy(this.currentBuf, this.currentPos, destination,
					start, length);
			this.currentPos += length;
			this.availableBytes -= length;
			return length;
		}
		return readBytesFully(destination, start, length, true);
	}

	public abstract short readShortValue() throws DbUtilException, SQLException;

	public abstract int readIntValue() throws DbUtilException, SQLException;

	public abstract long readLongValue() throws DbUtilException, SQLException;

	/**
	 * The fast path reads from currentBuf; readByteOrFetch refills or falls back to remoteReader
	 * when the cursor is empty.
	 */
	public final byte readByte() throws DbUtilException, SQLException {
		if (this.availableBytes >= 1) {
			this.availableBytes -= 1;
			return this.currentBuf[this.currentPos++];
		}
		return readByteOrFetch();
	}

	/**
	 * Masks with 0xff so byte 0xF0 yields 240 instead of -16.
	 */
	public final short readUnsignedByteAsShort() throws DbUtilException,
			SQLException {
		if (this.availableBytes >= 1) {
			this.availableBytes -= 1;
			return (short) (this.currentBuf[this.currentPos++] & 0xff);
		}
		return (short) (readByteOrFetch() & 0xff);
	}

	public final int readUnsignedByte() throws DbUtilException, SQLException {
		if (this.availableBytes >= 1) {
			this.availableBytes -= 1;
			return (this.currentBuf[this.currentPos++] & 0xff);
		}
		return (readByteOrFetch() & 0xff);
	}

	/**
	 * The high byte is not masked, so its sign carries into the result. Bytes FF FE give (-1 << 8)
	 * | 0xFE = -2.
	 */
	public final short readShort() throws DbUtilException, SQLException {
		if (this.availableBytes >= 2) {
			int offset = this.currentPos;
			this.currentPos += 2;
			this.availableBytes -= 2;

			return (short) ((this.currentBuf[offset] << 8) | ((this.currentBuf[offset + 1]) & 0xff));
		}

		readBytesFully(this.tempBuf, 0, 2, true);
		return (short) ((this.tempBuf[0] << 8) | ((this.tempBuf[1]) & 0xff));
	}

	/**
	 * Big-endian assembly. Bytes 00 00 01 02 give 258; a leading byte of 0x80 or more yields a
	 * negative int.
	 */
	public final int readInt() throws DbUtilException, SQLException {
		if (this.availableBytes >= 4) {
			int offset = this.currentPos;
			this.currentPos += 4;
			this.availableBytes -= 4;

			return ((this.currentBuf[offset]) << 24)
					+ ((this.currentBuf[offset + 1] & 0xff) << 16)
					+ ((this.currentBuf[offset + 2] & 0xff) << 8)
					+ ((this.currentBuf[offset + 3]) & 0xff);
		}

		readBytesFully(this.tempBuf, 0, 4, true);
		return ((this.tempBuf[0]) << 24)
				+ ((this.tempBuf[1] & 0xff) << 16)
				+ ((this.tempBuf[2] & 0xff) << 8)
				+ ((this.tempBuf[3]) & 0xff);
	}

	/**
	 * Uses the subclass's readIntValue rather than readInt, so byte order is whatever the subclass
	 * implements.
	 */
	public final float readFloat() throws DbUtilException, SQLException {
		return Float.intBitsToFloat(readIntValue());
	}

	/**
	 * Two big-endian 32-bit halves are joined. The low half is masked with 0xffffFFFF so its sign
	 * bit does not subtract from the high half.
	 */
	public final long readLong() throws DbUtilException, SQLException {
		if (this.availableBytes >= 8) {
			int offset = this.currentPos;
			this.currentPos += 8;
			this.availableBytes -= 8;

			return ((((long) (((this.currentBuf[offset]) << 24)
					+ ((this.currentBuf[offset + 1] & 0xff) << 16)
					+ ((this.currentBuf[offset + 2] & 0xff) << 8) + ((this.currentBuf[offset + 3]) & 0xff))) << 32)
					+ ((((this.currentBuf[offset + 4]) << 24)
							+ ((this.currentBuf[offset + 5] & 0xff) << 16)
							+ ((this.currentBuf[offset + 6] & 0xff) << 8) + ((this.currentBuf[offset + 7]) & 0xff)) & 0xffffFFFFl));
		}

		readBytesFully(this.tempBuf, 0, 8, true);
		return ((((long) ((((this.tempBuf[0]) << 24)
				+ ((this.tempBuf[1] & 0xff) << 16)
				+ ((this.tempBuf[2] & 0xff) << 8) + ((this.tempBuf[3]) & 0xff))) << 32)
				+ (((((this.tempBuf[4]) << 24)
						+ ((this.tempBuf[5] & 0xff) << 16)
						+ ((this.tempBuf[6] & 0xff) << 8) + ((this.tempBuf[7]) & 0xff)) & 0xffffFFFFl))));
	}

	public final double readDouble() throws DbUtilException, SQLException {
		return Double.longBitsToDouble(readLongValue());
	}

	/**
	 * A length of 0 returns an empty string without touching the stream. Longer values that
	 * straddle a refill are gathered in tempBuf, which grows to fit.
	 */
	public final String readStringWithDefaultCharset(int length)
			throws DbUtilException, SQLException {
		if (length == 0)
			return "";
		if (this.availableBytes >= length) {
			String result = this.charConverter.decode(this.currentBuf,
					this.currentPos, length);
			this.availableBytes -= length;
			this.currentPos += length;
			return result;
		}
		if (this.tempBuf.length < length) {
			this.tempBuf = new byte[length];
		}
		int len = readBytesFully(this.tempBuf, 0, length, true);
		return this.charConverter.decode(this.tempBuf, 0, len);
	}

	public final String readStringWithConverter(int length,
			CcsidConverter converter) throws DbUtilException, SQLException {
		if (length == 0)
			return "";
		if (this.availableBytes >= length) {
			String result = converter.decode(this.currentBuf,
					this.currentPos, length);
			this.availableBytes -= length;
			this.currentPos += length;
			return result;
		}
		if (this.tempBuf.length < length) {
			this.tempBuf = new byte[length];
		}
		int len = readBytesFully(this.tempBuf, 0, length, true);
		return converter.decode(this.tempBuf, 0, len);
	}

	/**
	 * Returns the count reported by the converter, which may differ from the byte length for
	 * multi-byte encodings.
	 */
	public final int readChars(char[] buffer, int start, int length,
			CcsidConverter converter) throws DbUtilException, SQLException {
		if (this.availableBytes >= length) {
			int result = converter.decode(this.currentBuf,
					this.currentPos, length, buffer, start);
			this.availableBytes -= length;
			this.currentPos += length;
			return result;
		}
		if (this.tempBuf.length < length) {
			this.tempBuf = new byte[length];
		}
		int len = readBytesFully(this.tempBuf, 0, length, true);
		return converter.decode(this.tempBuf, 0, len, buffer,
				start);
	}

	/**
	 * True when copyRemainingToOutput left bytes that fillBuffer will serve before reading the
	 * socket again.
	 */
	public final boolean hasPendingOutput() {
		if ((this.outputBuffer != null)
				&& (this.outputBuffer.available() > 0))
			return true;
		return false;
	}

	/**
	 * Drains every remaining segment by skipping it, which can trigger socket reads. It then
	 * clears the replay buffer and all segment bookkeeping and returns to the socket source. After
	 * close it does nothing.
	 */
	public final void resetState() throws DbUtilException, SQLException {
		if (this.closed)
			return;
		while (hasMoreData()) {
			skipBytes(remainingInSegment());
		}
		if (this.outputBuffer != null)
			this.outputBuffer.reset();
		this.readCount = this.readPos = this.segmentOffset = 0;
		this.continued = false;
		this.segmentLength = 0;
		this.endOfBlock = false;
		setState(1);
	}

	/**
	 * resetState runs first so unread data is consumed before the replay buffer is closed. Setting
	 * closed makes later resetState calls return at once.
	 */
	public final void close() throws SQLException, DbUtilException {
		resetState();
		if (this.outputBuffer != null) {
			this.outputBuffer.close();
			this.outputBuffer = null;
		}
		this.remoteReader = null;
		this.closed = true;
	}

	/**
	 * Performs one socket read and leaves continued true with segmentLength 0, so the next
	 * hasMoreData parses the segment header from the bytes just read. End of stream clears
	 * continued before the wrapped error is thrown.
	 */
	public final void readSegmentFromSocket() throws SQLException {
		this.segmentOffset = 0;
		this.continued = true;
		this.segmentLength = 0;
		this.endOfBlock = false;
		this.readPos = 0;
		try {
			this.readCount = this.input.read(this.socketBuf, 0,
					this.context.socketBufferSize);
			if (this.readCount == -1) {
				this.continued = false;
				throw this.context.exceptionFactory.wrap(
						new DbUtilException(1002));
			}
			setState(1);
		} catch (InterruptedIOException ex) {
			throw new SQLException("SOCKETTIMEOUT");
		} catch (IOException ex) {
			throw this.context.exceptionFactory.wrap(ex);
		}
	}

	/**
	 * Replaces socketBuf's contents, from the replay buffer first and otherwise from the socket.
	 * The old limit is subtracted from baseOffset so it stays relative to the new buffer:
	 * baseOffset 900 with a limit of 1000 becomes -100.
	 */
	private final void fillBuffer() throws DbUtilException, SQLException {
		if ((this.outputBuffer != null)
				&& (this.outputBuffer.available() > 0)) {
			this.readCount = this.outputBuffer.read(this.socketBuf, 0,
					this.context.socketBufferSize);
			this.readPos = 0;
		} else {
			try {
				this.readCount = this.input.read(this.socketBuf, 0,
						this.context.socketBufferSize);
				this.readPos = 0;
				if (this.readCount == -1)
					throw new DbUtilException(1002);
			} catch (InterruptedIOException ex) {
				throw new SQLException("SOCKETTIMEOUT");
			} catch (IOException ex) {
				throw new DbUtilException(1018, ex.getMessage());
			}
		}
		this.baseOffset -= this.currentLimit;
		setState(1);
	}

	/**
	 * Reads repeatedly until at least length bytes sit in socketBuf, as readSegmentHeader needs
	 * when a header is split across reads. suspended forces the socket even when replayed bytes
	 * exist. It throws when no segment data can follow.
	 */
	private final void fillBufferAtLeast(int length, boolean suspended)
			throws DbUtilException, SQLException {
		if ((suspended)
				|| (this.outputBuffer == null)
				|| (this.outputBuffer.available() <= 0)) {
			if ((!this.lastSegment) && (!this.continued)
					&& (remainingInSegment() == 0)) {
				throw new DbUtilException(1001);
			}
			try {
				int len = this.input.read(this.socketBuf, 0,
						this.context.socketBufferSize);
				if (len == -1)
					throw new DbUtilException(1002);
				for (this.readCount = len; this.readCount < length;) {
					len = this.input.read(this.socketBuf, this.readCount,
							this.context.socketBufferSize - this.readCount);
					if (len == -1)
						throw new DbUtilException(1002);
					this.readCount += len;
				}
				this.readPos = 0;
			} catch (InterruptedIOException ex) {
				throw new SQLException("SOCKETTIMEOUT");
			} catch (IOException ex) {
				throw new DbUtilException(1018, ex.getMessage());
			}
		} else {
			this.readCount = this.outputBuffer.read(this.socketBuf, 0,
					this.context.socketBufferSize);
			this.readPos = 0;
		}
		this.baseOffset -= this.currentLimit;
		setState(1);
	}

	/**
	 * When the cursor is empty and hasMoreData finds nothing, it tries the replay buffer, then
	 * remoteReader for a single byte, and otherwise throws. After a refill it recurses to retry
	 * the fast path.
	 */
	public final byte readByteOrFetch() throws DbUtilException, SQLException {
		if (this.availableBytes >= 1) {
			this.availableBytes -= 1;
			return this.currentBuf[this.currentPos++];
		}
		if (!hasMoreData()) {
			if (!hasPendingOutput()) {
				if (this.remoteReader != null) {
					this.remoteReader.readRemote(this.tempBuf, 0, 1,
							this.context.connection.fetchSize);
					return this.tempBuf[0];
				}
				throw new DbUtilException(1001);
			}
			fillBuffer();
		}
		return readByteOrFetch();
	}

	/**
	 * Loops until length bytes are copied: it drains whatever the cursor holds, then asks
	 * hasMoreData for the next buffer or segment. When remoteReader supplies the rest, the full
	 * requested count is returned. For example, with 3 bytes available and 10 requested, 3 are
	 * copied and 7 come from the next segment.
	 */
	public final int readBytesFully(byte[] result, int start, int length,
			boolean suspend) throws DbUtilException, SQLException {
		int totcnt = 0;

		while (length > 0) {
			if (this.availableBytes >= length) {
				System.arraycopy(this.currentBuf, this.currentPos, result,
						start, length);
				this.currentPos += length;
				this.availableBytes -= length;
				totcnt += length;
				length = 0;
				continue;
			}
			if (this.availableBytes > 0) {
				int size = this.availableBytes;

				System.arraycopy(this.currentBuf, this.currentPos, result,
						start, size);

				this.currentPos += size;
				this.availableBytes = 0;

				start += size;
				totcnt += size;

				length -= size;
				continue;
			}
			if (!hasMoreData()) {
				if (!hasPendingOutput()) {
					if (this.remoteReader != null) {
						this.remoteReader.readRemote(result, start, length,
								this.context.connection.fetchSize);
						return totcnt + length;
					}
					throw new DbUtilException(1001);
				}
				fillBuffer();
			}
		}
		return totcnt;
	}

	/**
	 * Skips the rest of the current segment, then keeps skipping whole following segments while a
	 * continuation is flagged and data remains.
	 */
	public final void skipRemaining() throws DbUtilException, SQLException {
		int length = remainingInSegment();
		if (length == 0)
			return;
		skipBytes(length);
		while ((this.lastSegment || this.endOfBlock) && hasMoreData()) {
			int skip = remainingInSegment();
			skipBytes(skip);
		}
	}

	/**
	 * For the socket source, availableBytes is the smaller of the buffered bytes and the bytes
	 * left in the segment, floored at 0. With readCount 100, readPos 40, segmentLength 30 and
	 * segmentOffset 10, it is min(60, 20) = 20. lastPos is reset so the new position counts as
	 * committed.
	 */
	public final void setState(int state) {
		this.previousState = this.state;
		this.state = state;
		if (state == 1) {
			this.currentBuf = this.socketBuf;
			this.currentPos = this.readPos;
			this.currentLimit = this.readCount;
			this.availableBytes = ((this.readCount - this.readPos < (this.segmentLength - this.segmentOffset)) ? this.readCount
					- this.readPos
					: this.segmentLength - this.segmentOffset);
			if (this.availableBytes < 0)
				this.availableBytes = 0;
		} else if (state == 3) {
			this.currentBuf = this.plainBuf;
			this.currentPos = this.plainPos;
			this.currentLimit = this.plainLen;
			this.availableBytes = (this.plainLen - this.plainPos);
		} else if (state == 2) {
			this.currentBuf = this.decryptedBuf;
			this.currentPos = this.decryptedPos;
			this.currentLimit = this.decryptedLen;
			this.availableBytes = (this.decryptedLen - this.decryptedPos);
		}
		this.lastPos = this.currentPos;
	}

	/**
	 * Commits pending movement, then loops over two needs. needPlain means the buffer is exhausted
	 * but the segment or a continuation still has data, so the buffer is refilled. needHeader
	 * means bytes are buffered at a segment start, so a header is parsed and the source
	 * reselected. One pass can require both, for example a refill that lands on a new header.
	 */
	public final boolean hasMoreData() throws DbUtilException, SQLException {
		if (this.lastPos < this.currentPos)
			commitRead();
		boolean needPlain = (this.currentLimit
				- this.currentPos == 0)
				&& ((remainingInSegment() > 0) || (this.continued) || (this.lastSegment));

		boolean needHeader = (this.currentLimit - this.currentPos != 0)
				&& (this.segmentOffset == 0);
		while ((this.availableBytes == 0) && ((needPlain) || (needHeader))) {
			if (needPlain) {
				fillBuffer();
				needPlain = needHeader = false;
				if ((this.currentLimit - this.currentPos != 0)
						&& (this.segmentOffset == 0))
					needHeader = true;
			}
			if (needHeader) {
				readSegmentHeader(false);
				selectBuffer();
				needHeader = false;
				if ((this.currentLimit - this.currentPos == 0)
						&& ((remainingInSegment() > 0) || (this.continued) || (this.lastSegment)))
					needPlain = true;
			}
		}
		return this.availableBytes > 0;
	}

	/**
	 * Folds currentPos - lastPos into the active source's position. In the socket state it also
	 * advances segmentOffset and resets the segment at its end; in the plain state it returns to
	 * previousState when exhausted; in the decrypted state it does both. It throws if the movement
	 * would pass the source's limit.
	 */
	public final void commitRead() throws DbUtilException {
		int read = this.currentPos - this.lastPos;
		if (this.state == 1) {
			if (this.readPos + read > this.readCount)
				throw new DbUtilException(1001);
			this.readPos += read;
			this.segmentOffset += read;
			if (this.segmentOffset == this.segmentLength)
				resetSegment();
		} else if (this.state == 3) {
			if (this.plainPos + read > this.plainLen)
				throw new DbUtilException(1001);
			this.plainPos += read;
			if (this.plainPos == this.plainLen)
				setState(this.previousState);
		} else if (this.state == 2) {
			if (this.decryptedPos + read > this.decryptedLen)
				throw new DbUtilException(1001);
			this.decryptedPos += read;
			this.segmentOffset += read;
			if (this.decryptedPos == this.decryptedLen) {
				resetSegment();
				setState(this.previousState);
			}
		}
		this.lastPos = this.currentPos;
	}

	/**
	 * Same recalculation as setState without changing state or previousState, and without the
	 * floor at 0 for the socket source.
	 */
	public final void selectBuffer() {
		if (this.state == 1) {
			this.currentBuf = this.socketBuf;
			this.currentPos = this.readPos;
			this.currentLimit = this.readCount;
			this.availableBytes = ((this.readCount - this.readPos < this.segmentLength
					- this.segmentOffset) ? this.readCount - this.readPos
					: this.segmentLength - this.segmentOffset);
		} else if (this.state == 3) {
			this.currentBuf = this.plainBuf;
			this.currentPos = this.plainPos;
			this.currentLimit = this.plainLen;
			this.availableBytes = (this.plainLen - this.plainPos);
		} else if (this.state == 2) {
			this.currentBuf = this.decryptedBuf;
			this.currentPos = this.decryptedPos;
			this.currentLimit = this.decryptedLen;
			this.availableBytes = (this.decryptedLen - this.decryptedPos);
		}
		this.lastPos = this.currentPos;
	}

	/**
	 * Consumes what the cursor holds, refills and recurses on the remainder. When only
	 * remoteReader can supply data, the rest is read into tempBuf and discarded.
	 */
	public final void skipBytes(int length) throws DbUtilException, SQLException {
		if (length <= 0)
			return;
		if (this.availableBytes >= length) {
			this.currentPos += length;
			this.availableBytes -= length;
			return;
		}
		if (this.availableBytes != 0) {
			length -= this.availableBytes;
			this.currentPos += this.availableBytes;
			this.availableBytes = 0;
		}
		if (!hasMoreData()) {
			if (!hasPendingOutput()) {
				if (this.remoteReader != null) {
					if (this.tempBuf.length < length) {
						this.tempBuf = new byte[length];
					}
					this.remoteReader.readRemote(this.tempBuf, 0, length,
							this.context.connection.fetchSize);
					return;
				}
				throw new DbUtilException(1001);
			}
			fillBuffer();
		}
		skipBytes(length);
	}

	public int getAvailableBytes() {
		return this.availableBytes;
	}

	public byte[] getCurrentBuffer() {
		return this.currentBuf;
	}

	public int getCurrentPosition() {
		return this.currentPos;
	}

	/**
	 * Moves the cursor without any check or commit, so the caller must keep n within
	 * availableBytes.
	 */
	public void advance(int n) {
		this.availableBytes -= n;
		this.currentPos += n;
	}

	public final boolean matchesSqlca(boolean compress)
			throws DbUtilException, SQLException {
		if (!compress) {
			if (!isObjectComplete()) {
				return false;
			}
		}
		// The bytes are compared at cursor offsets 2 and 3, which is where readDdmHeader would
		// find the code point.
		if (this.availableBytes >= 4) {
			// Compares bytes 2 and 3 ahead of the cursor with fixed values without consuming them.
			// With compress true, the isObjectComplete check is skipped.
			return (this.currentBuf[this.currentPos + 2] == 0x14)
					&& (this.currentBuf[this.currentPos + 3] == 0x6c);
		}

		if (this.lastPos < this.currentPos)
			commitRead();
		boolean needPlain = (this.currentLimit - this.currentPos == 0)
				&& ((remainingInSegment() > 0) || (this.continued) || (this.lastSegment));
		boolean headerRequired = (this.currentLimit - this.currentPos != 0)
				&& (this.segmentOffset == 0);
		if ((needPlain) || (headerRequired)) {
			return (peekByte(2) == 0x14) && (peekByte(3) == 0x6c);
		}
		return false;
	}

	/**
	 * Returns the byte length positions ahead of the cursor, refilling first if fewer bytes are
	 * available. The remoteReader path reads 1 + length bytes into tempBuf, moves the cursor back
	 * by that amount and returns tempBuf[length].
	 */
	public final byte peekByte(int length) throws DbUtilException, SQLException {
		if ((this.availableBytes == 0) || (this.availableBytes < length)) {
			if (!hasMoreData()) {
				if (!hasPendingOutput()) {
					if (this.remoteReader != null) {
						this.remoteReader.readRemote(this.tempBuf, 0, 1
								+ length,
								this.context.connection.fetchSize);
						this.currentPos -= (1 + length);
						this.availableBytes += (1 + length);
						return this.tempBuf[length];
					}
					throw new DbUtilException(1001);
				}
				fillBuffer();
			}
			return peekByte(length);
		}
		return this.currentBuf[this.currentPos + length];
	}

	/**
	 * A header split across socket reads is assembled in headerBuf: the tail of the old buffer is
	 * copied first and recorded in segmentOffset, then fillBufferAtLeast fetches the rest from
	 * position 0.
	 */
	public final void readSegmentHeader(boolean suspended)
			throws DbUtilException, SQLException {
		if (!this.lastSegment)
			this.headerSize = 6;
		else
			this.headerSize = 2;

		if (this.currentLimit - this.currentPos >= this.headerSize) {
			System.arraycopy(this.currentBuf, this.currentPos, this.headerBuf,
					0, this.headerSize);

			this.currentPos += this.headerSize;
		} else {
			this.partialHeaderLen = (this.currentLimit - this.currentPos);
			System.arraycopy(this.currentBuf, this.currentPos, this.headerBuf,
					0, this.partialHeaderLen);

			this.currentPos += this.partialHeaderLen;
			this.segmentOffset = this.partialHeaderLen;
			fillBufferAtLeast(this.headerSize - this.partialHeaderLen,
					suspended);
			System.arraycopy(this.currentBuf, this.currentPos, this.headerBuf,
					this.partialHeaderLen, this.headerSize
							- this.partialHeaderLen);

			this.currentPos += (this.headerSize - this.partialHeaderLen);
		}
		// The segment length comes from 15 bits of bytes 0 and 1. Bytes 0x80 0x20 give
		// segmentLength 32 with lastSegment set.
		this.segmentLength = ((this.headerBuf[0] & 0x7f) << 8)
				| (this.headerBuf[1] & 0xff);
		this.lastSegment = (this.headerBuf[0] & 0x80) != 0;
		this.isEncrypted = ((this.headerBuf[3] & 0xf) == 4);
		this.continued = (this.headerBuf[3] & 0xf0) != 0;
		// A 2-byte header that does not announce another continuation marks the end of a chained
		// block.
		this.endOfBlock = (!this.lastSegment) && (this.headerSize == 2);
		// Advances readPos and segmentOffset by the header bytes just consumed, so segmentOffset
		// now includes the header.
		this.readPos += (this.currentPos - this.lastPos);
		this.segmentOffset += (this.currentPos - this.lastPos);
		this.lastPos = this.currentPos;
		// With suspended set (only from copyRemainingToOutput), encrypted segments stay
		// undecrypted so their raw bytes can be copied as received.
		if (this.isEncrypted) {
			if (!suspended)
				decryptSegment();
			else if (this.state == 2)
				setState(1);
		} else if (this.state == 2)
			setState(1);
	}

	/**
	 * Moves from the decrypted to the socket state by assigning state directly, so the buffer
	 * pointers are not switched here.
	 */
	protected final void resetSegment() throws DbUtilException {
		this.segmentOffset = 0;
		this.segmentLength = 0;
		if (this.endOfBlock)
			this.endOfBlock = false;
		if (this.state == 2)
			this.state = 1;
	}

	/**
	 * Includes uncommitted cursor movement, so the result is accurate between commits.
	 */
	public final int remainingInSegment() {
		if (this.lastPos < this.currentPos) {
			return this.segmentLength
					- (this.segmentOffset + (this.currentPos - this.lastPos));
		}
		return this.segmentLength - this.segmentOffset;
	}

	/**
	 * Reads the segment's remaining ciphertext into encryptedBuf. It then uses decryptFinal when
	 * the chained block ends, decryptUpdate for a segment that continues, or decryptBlock for a
	 * standalone segment. The segment is then redefined as the decrypted bytes (segmentLength =
	 * decryptedLen, offset 0) and read from state 2.
	 */
	private final void decryptSegment() throws DbUtilException, SQLException {
		if (this.decryptor == null)
			initDecryptor(this.context.encryptor);
		selectBuffer();
		this.decryptedLen = 0;
		this.decryptedPos = 0;
		byte[] inBytes = null;
		int dataLen = 0, outLen;
		if ((this.lastSegment) || (this.endOfBlock)) {
			inBytes = this.encryptedBuf;
			int len = readBytesFully(inBytes, 0, remainingInSegment(), false);
			if (this.endOfBlock) {
				this.decryptedLen = this.decryptor.decryptFinal(inBytes, 0,
						len, this.decryptedBuf, 0);
			} else
				this.decryptedLen = this.decryptor.decryptUpdate(inBytes, 0,
						len, this.decryptedBuf, 0);
		} else {
			inBytes = this.encryptedBuf;
			dataLen = readBytesFully(inBytes, 0, remainingInSegment(), false);
			outLen = this.decryptor.decryptBlock(inBytes, 0, dataLen,
					this.decryptedBuf, 0);
			this.decryptedLen = outLen;
		}
		commitRead();
		this.segmentLength = this.decryptedLen;
		this.decryptedPos = 0;
		this.segmentOffset = 0;
		setState(2);
	}

	private byte[] headerCopy;

	/**
	 * Saves the current segment state and header, then copies the rest of this segment and every
	 * following segment, including their re-read headers, into outputBuffer. Encrypted data is
	 * copied undecrypted because headers are read with suspended true. The saved state is restored
	 * afterwards, and later refills replay the copied bytes before touching the socket.
	 */
	public final boolean copyRemainingToOutput() throws SQLException,
			DbUtilException {
		commitRead();
		if ((!this.continued) && (this.segmentLength == 0)) {
			return true;
		}
		if (this.outputBuffer == null)
			this.outputBuffer = new DbUtilStream(0);
		int oldLength = this.segmentLength;
		int oldOffset = this.segmentOffset;
		boolean oldLastSegment = this.lastSegment;
		boolean oldEndOfBlock = this.endOfBlock;
		boolean oldContinued = this.continued;
		boolean oldEncrypted = this.isEncrypted;
		int oldState = this.state;
		this.headerCopy[0] = this.headerBuf[0];
		this.headerCopy[1] = this.headerBuf[1];
		this.headerCopy[2] = this.headerBuf[2];
		this.headerCopy[3] = this.headerBuf[3];
		this.headerCopy[4] = this.headerBuf[4];
		this.headerCopy[5] = this.headerBuf[5];
		boolean output = remainingInSegment() != 0;
		// If the object starting at baseOffset is not yet complete, length is rebased to the
		// bytes still ahead of currentPos and baseOffset becomes 0. With baseOffset 10, length
		// 50 and currentPos 30, length becomes 30.
		if (!isObjectComplete()) {
			if ((this.length != 32776) && (this.length != 32772)) {
				this.length = (int) (this.length - (this.currentPos - this.baseOffset));
			}
			this.baseOffset = 0;
		}
		while ((this.continued) || (output) || (this.lastSegment)) {
			if (!output) {
				selectBuffer();
				readSegmentHeader(true);
				this.outputBuffer.write(this.headerBuf, 0, this.headerSize);
			} else {
				output = false;
			}
			int gap = 0;
			int rem = remainingInSegment();
			// Bytes already buffered in plainBuf are copied first and count against what the
			// segment still holds.
			if (this.state == 3) {
				gap = rem <= this.plainLen - this.plainPos ? rem : this.plainLen
						- this.plainPos;
				this.outputBuffer.write(this.plainBuf, this.plainPos, gap);
				this.plainPos += gap;
				if (this.plainPos == this.plainLen)
					this.state = this.previousState;
				rem -= gap;
			}
			if (this.state != 2) {
				if (this.readCount - this.readPos >= rem) {
					this.outputBuffer.write(this.socketBuf, this.readPos, rem);
					this.readPos += rem;
					this.segmentOffset += rem;
				} else {
					gap = this.readCount - this.readPos;
					this.outputBuffer.write(this.socketBuf, this.readPos, gap);
					// The segment's tail is still on the wire, so socketBuf is refilled and the
					// remaining rem - gap bytes are copied from the start of the new buffer.
					fillBufferAtLeast(rem - gap, true);
					this.outputBuffer.write(this.socketBuf, this.readPos, rem - gap);
					this.readPos += (rem - gap);
					this.segmentOffset += rem;
				}
			}
			resetSegment();
		}
		this.segmentLength = oldLength;
		this.segmentOffset = oldOffset;
		this.lastSegment = oldLastSegment;
		this.endOfBlock = oldEndOfBlock;
		this.continued = oldContinued;
		this.isEncrypted = oldEncrypted;
		this.state = oldState;
		this.headerBuf[0] = this.headerCopy[0];
		this.headerBuf[1] = this.headerCopy[1];
		this.headerBuf[2] = this.headerCopy[2];
		this.headerBuf[3] = this.headerCopy[3];
		this.headerBuf[4] = this.headerCopy[4];
		this.headerBuf[5] = this.headerCopy[5];
		selectBuffer();
		return true;
	}

	/**
	 * Writes the current segment and each chained continuation into blobBuffer starting at
	 * writeIndex, each preceded by its header, and returns the index after the last byte. It
	 * returns 0 when no data is available.
	 */
	public final int writeDataTo(int writeIndex, int rdbNumber,
			int correlationId, BlobBuffer blobBuffer) throws SQLException,
			DbUtilException {
		if ((this.availableBytes == 0) && (!hasMoreData()))
			return 0;
		boolean firstTime = true;
		byte[] dssHeader = { this.headerBuf[0], this.headerBuf[1],
				this.headerBuf[2], this.headerBuf[3], this.headerBuf[4],
				this.headerBuf[5] };
		do {
			if (!firstTime) {
				dssHeader[0] = this.headerBuf[0];
				dssHeader[1] = this.headerBuf[1];
				if (this.headerSize == 6) {
					dssHeader[2] = this.headerBuf[2];
					dssHeader[3] = this.headerBuf[3];
					dssHeader[4] = this.headerBuf[4];
					dssHeader[5] = this.headerBuf[5];
				}
			}
			// For encrypted segments the header is rewritten: the length becomes remaining bytes
			// plus the header size (plus 4 on the first pass for the prefix), the top bit follows
			// lastSegment, and the low nibble of byte 3 becomes 3. With 100 remaining, a 6-byte
			// header, the first pass and lastSegment set, the length is 110 | 0x8000 = 0x806E.
			if (this.isEncrypted) {
				int len = remainingInSegment() + this.headerSize;
				if (firstTime)
					len += 4;
				if (this.lastSegment)
					len = len | 0x8000;
				dssHeader[0] = (byte) (len >>> 8);
				dssHeader[1] = (byte) len;
				dssHeader[3] = (byte) (this.headerBuf[3] & 0xf0 | 0x3);
			}
			writeIndex += blobBuffer.write(writeIndex, dssHeader, 0,
					this.headerSize);

			// The first pass adds rdbNumber and correlationId as 2-byte big-endian values, plus
			// the 4-byte extLength when rdbNumber equals the extended-length value tested in
			// readDdmHeader.
			if (firstTime) {
				blobBuffer.writeByte(writeIndex++,
						(byte) ((rdbNumber >>> 8) & 0xff));
				blobBuffer.writeByte(writeIndex++, (byte) (rdbNumber & 0xff));
				blobBuffer.writeByte(writeIndex++,
						(byte) ((correlationId >>> 8) & 0xff));
				blobBuffer.writeByte(writeIndex++, (byte) (correlationId & 0xff));
				if (rdbNumber == 32776) {
					blobBuffer.writeByte(writeIndex++,
							(byte) ((this.extLength >>> 24) & 0xff));
					blobBuffer.writeByte(writeIndex++,
							(byte) ((this.extLength >>> 16) & 0xff));
					blobBuffer.writeByte(writeIndex++,
							(byte) ((this.extLength >>> 8) & 0xff));
					blobBuffer.writeByte(writeIndex++,
							(byte) (this.extLength & 0xff));
				}
				firstTime = false;
			}
			int length = remainingInSegment();
			while (length > 0) {
				if (this.availableBytes >= length) {
					writeIndex += blobBuffer.write(writeIndex,
							this.currentBuf, this.currentPos, length);

					this.currentPos += length;
					this.availableBytes -= length;
					length = 0;
					continue;
				}
				if (this.availableBytes > 0) {
					int len = this.availableBytes;
					writeIndex += blobBuffer.write(writeIndex,
							this.currentBuf, this.currentPos, len);

					this.currentPos += len;
					this.availableBytes = 0;
					length -= len;
					continue;
				}
				if (hasMoreData())
					continue;
				break;
			}
		} while ((this.lastSegment) && (hasMoreData()));
		return writeIndex;
	}

	/**
	 * With the length value tested first, completion depends on segments rather than offsets. The
	 * result is false while a continuation is flagged without ending a block; otherwise it is true
	 * once the current segment is consumed.
	 */
	public final boolean isObjectComplete() {
		long pos = 0;
		if (this.length == 32772) {
			if ((!this.lastSegment) || (this.endOfBlock)) {
				return remainingInSegment() == 0;
			}
			return false;
		}
		// Otherwise the object ends at baseOffset plus length bytes, or for 32776 at baseOffset
		// plus 4 plus extLength. It matches once currentPos reaches that point.
		if (this.length == 32776)
			pos = this.baseOffset + 4L + this.extLength;
		else
			pos = this.baseOffset + this.length;
		if (pos > this.currentPos)
			return false;
		return true;
	}

	public final void setCacheable(boolean val) {
		this.cacheable = val;
	}

	/**
	 * Clears closed so a reader reused from a cache can be reset and closed again.
	 */
	public final void activate(IUtilCacheableArgs args) {
		this.closed = false;
	}

	public final void passivate(IUtilCacheableArgs args) {
	}

	/**
	 * Closes the reader and discards any failure, since there is no caller to report it to.
	 */
	public final void destroy(IUtilCacheableArgs args) {
		try {
			close();
		} catch (DbUtilException e) {
			// ignore
		} catch (SQLException e) {
			// ignore
		}
	}

	public final void expire(IUtilCacheableArgs args) {
	}
}
