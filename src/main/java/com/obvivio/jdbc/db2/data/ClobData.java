/*
 * Holds one CLOB column or parameter value for a DB2 DRDA driver in one of three forms picked by
 * dataType: a char array, a CharBufferHolder, or a server locator fetched on demand through a
 * DrdaLocatorSource. The readers (getString, readChars, readStream, getBinaryStream, write) first
 * call loadLob when only a locator is held, which pulls the whole value into lobBuffer, while
 * readChunk instead streams pieces from the locator and tracks a 1-based server position. setData,
 * setString and populate fill the value, read and write serialize it through DataReader and
 * DataWriter, and the DRDA read and write methods hand the object to the statement's data type.
 */
package com.obvivio.jdbc.db2.data;

import com.obvivio.db2util.BlobBuffer;
import com.obvivio.db2util.ByteSource;
import com.obvivio.db2util.CharBufferHolder;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.db2util.ReaderInputStream;
import com.obvivio.jdbc.db2.DB2Clob;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaLocatorSource;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.ChecksumTarget;
import com.obvivio.jdbc.db2base.LobInputStream;
import com.obvivio.jdbc.db2base.ClobWrapper;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.DataReader;
import com.obvivio.jdbc.db2base.DataWriter;
import com.obvivio.jdbc.db2base.ExceptionFactory;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.zip.Checksum;

public class ClobData extends BaseData implements LobDataAccessor {

	private static String revisionTag = "$Revision: #5 $";

	/**
	 * Connection whose inner connection builds DB2Clob wrappers and wraps errors raised in
	 * readChunk.
	 */
	protected DrdaConnection drdaConnection;
	/**
	 * Length in characters; reset sets -1 to mean unknown, and loadLob then takes it from the
	 * loaded buffer.
	 */
	protected long length;
	// 1: chars held in charData, 2: chars held in lobBuffer, 3: locator whose data is loaded on demand
	protected byte dataType;
	/**
	 * Locator source used by readChunk and loadLob; set by setBinaryStream, shared by populate and
	 * not cleared by reset.
	 */
	protected DrdaLocatorSource drdaStream;
	/**
	 * Server locator; populate copies exactly 8 bytes of it, and loadLob does nothing while it is
	 * null.
	 */
	protected byte[] locator;
	/**
	 * Set together with locator in setBytes but not cleared by reset, so getLocatorCopy still
	 * returns the last locator after a reset.
	 */
	private byte[] locatorCopy;
	/**
	 * 1-based read position on the server used by readChunk; reset and loadLob put it back to 1.
	 */
	protected long position = 1L;
	protected char[] charData;
	/**
	 * Reusable buffers that only ever grow; getCopy hands scratchBytes over to the copy it
	 * creates.
	 */
	protected char[] scratchChars;
	protected byte[] scratchBytes;
	protected CharBufferHolder lobBuffer;
	protected boolean modified;
	protected boolean dataValid;
	protected CcsidConverter codec;
	protected DB2Clob clobValue;
	/**
	 * Reused by getString and updateChecksum, grown only when a longer value must be read.
	 */
	private char[] readBuffer;
	/**
	 * True until getClobValue hands out a DB2Clob; getCopy uses it to decide whether this object
	 * can be recycled.
	 */
	protected boolean unread;
	/**
	 * Application-supplied Clob from setData; when set it wins over the other forms in
	 * getClobValue, getClob and writeParameterData.
	 */
	private Clob clob;
	/**
	 * Character offset of the next readStream call, set back to 0 when initialCall is true.
	 */
	private long readOffset;
	/**
	 * One-element out parameter through which encodeTo reports how many characters it consumed.
	 */
	private int[] readCount;

	public ClobData(BaseConnection context, DrdaConnection conn, CcsidConverter codec) {
		modified = false;
		dataValid = true;
		readBuffer = DrdaConstants2.DEFAULT_CHARS;
		unread = true;
		readCount = new int[1];
		// Type code 68 is what populate requires of its source and what matchesType accepts
		// besides 20.
		sqlType = 68;
		drdaConnection = conn;
		this.codec = codec;
		setConnection(context);
	}

	public void reset() {
		// Leaves drdaStream, locatorCopy, nullFlag and the scratch buffers untouched; only the
		// value and its bookkeeping are cleared.
		length = -1L;
		locator = null;
		position = 1L;
		dataType = 0;
		charData = null;
		lobBuffer = null;
		modified = false;
		dataValid = false;
		clobValue = null;
		clob = null;
		unread = true;
	}

	public void convert() throws SQLException {
		;
	}

	public void setData(int jdbcType, Object value) throws SQLException {
		// A null value is routed to setNull rather than stored.
		if (value == null) {
			setNull(true);
			return;
		}
		nullFlag = false;
		// Case 20 falls into default when the value is neither a DB2Clob nor a Clob, where only a
		// CharBufferHolder is accepted; case 10 expects a String.
		switch (jdbcType) {
		case 20: // '\024'
			if (value instanceof DB2Clob) {
				DB2Clob clobValue = (DB2Clob) value;
				char[] chars;
				// A DB2Clob with an in-memory buffer becomes form 1 with its length narrowed to
				// int; otherwise its store is shared as form 2.
				if ((chars = clobValue.getBuffer()) != null) {
					dataType = 1;
					setCharData(chars, (int) clobValue.getLength());
				} else {
					dataType = 2;
					setLobStream(clobValue.getStore());
				}
				break;
			}
			if (value instanceof Clob) {
				// Clears any earlier form first, so only the foreign clob describes the value
				// afterwards.
				reset();
				clob = (Clob) value;
				break;
			}

		default:
			if (value instanceof CharBufferHolder) {
				dataType = 2;
				setLobStream((CharBufferHolder) value);
				break;
			}
			throw new SQLException("It is a development-time error to call 'setData' on this BaseData object.",
					"HY000");

		case 10: // '\n'
			char[] chars = ((String) value).toCharArray();
			dataType = 1;
			setCharData(chars, chars.length);
			break;
		}
	}

	public void populate(BaseData baseData) throws SQLException {
		super.populate(baseData);
		if (!nullFlag) {
			if (baseData.getTypeCode() != 68)
				throw new SQLException(
						"It is a development-time error to call 'populate' on this BaseData object.",
						"HY000");
			// Shallow copy: charData, lobBuffer and drdaStream are shared with the source, while
			// the locator gets its own 8-byte array.
			ClobData sourceData = (ClobData) baseData;
			dataType = sourceData.dataType;
			length = sourceData.length;
			charData = sourceData.charData;
			lobBuffer = sourceData.lobBuffer;
			if (sourceData.locator == null) {
				locator = null;
			} else {
				locator = new byte[8];
				System.arraycopy(sourceData.locator, 0, locator, 0, 8);
			}
			modified = sourceData.modified;
			dataValid = sourceData.dataValid;
			drdaStream = sourceData.drdaStream;
			// Dropped so that a later getClobValue builds a DB2Clob around this object instead of
			// reusing one tied to the previous value.
			clobValue = null;
		}
	}

	public void write(DataWriter writer) throws SQLException {
		writer.writeNullFlag(nullFlag);
		if (!nullFlag) {
			// Written format is null flag, form byte, length, then characters; a locator value
			// (form 3) is written as form 2 because its data is streamed from lobBuffer.
			if (dataType == 1)
				writer.writeByte((byte) 1);
			else
				writer.writeByte((byte) 2);
			writer.writeLong(length);
			if (dataType == 1) {
				writer.writeChars(charData, 0, (int) length);
			} else {
				if (dataType == 3 && lobBuffer == null)
					loadLob();
				writer.writeReader(lobReader());
			}
		}
	}

	public void read(DataReader reader) throws SQLException {
		nullFlag = reader.readNullFlag();
		if (nullFlag) {
			clobValue = null;
			charData = null;
			length = 0L;
		} else {
			// Mirrors write: form 1 fills charData, reusing it when large enough, and any other
			// form is copied into lobBuffer.
			dataType = reader.readByte();
			length = reader.readLong();
			if (dataType == 1) {
				if (charData == null || charData.length < length)
					charData = new char[(int) length];
				reader.readChars(charData, 0, (int) length);
			} else {
				try {
					if (lobBuffer == null)
						lobBuffer = new CharBufferHolder();
					else
						lobBuffer.reset();
					Reader charReader = reader.getReader();
					char[] charBuffer = ensureScratchChars(32767);
					long offset = 0L;
					int charsRead;
					// Copies the stream in 32767-char chunks; a 70000-char value takes writes at
					// offsets 0, 32767 and 65534.
					while ((charsRead = charReader.read(charBuffer, 0, 32767)) != -1) {
						lobBuffer.write(offset, charBuffer, 0, charsRead);
						offset += charsRead;
					}
				} catch (Exception ex) {
					throw ((ConnectionContext) connection.context).exceptions.wrap(ex);
				}
			}
		}
		// Clears the inherited change flag and cached conversion, since the value was just
		// replaced from the reader.
		dirty = false;
		cachedValue = null;
	}

	public boolean isStreamable() {
		return true;
	}

	public InputStream getBinaryStream(int maxLength, BaseConnection context, ExceptionFactory factory)
			throws SQLException {
		if (nullFlag) {
			return null;
		}
		// Form 1 is streamed straight from charData without the length limit wrapper.
		if (dataType == 1) {
			CharArrayReader charReader = new CharArrayReader(charData, 0, (int) length);
			return new ReaderInputStream(charReader);
		}
		if (dataType == 3 && lobBuffer == null)
			loadLob();
		// With no data loaded an empty buffer is used, so the stream simply ends at once.
		if (lobBuffer == null)
			lobBuffer = new CharBufferHolder();
		ReaderInputStream charStream = new ReaderInputStream(lobReader());
		LobInputStream stream = new LobInputStream(charStream, -1L, context, factory);
		// -1 means no limit; any other value caps the bytes the LobInputStream returns.
		if (maxLength != -1)
			stream.limit = maxLength;
		return stream;
	}

	private final Reader lobReader() {
		try {
			return new Reader() {

				// The reader captures the buffer present when it is created and keeps its own
				// position from 0, so several readers can run independently.
				CharBufferHolder buffer = lobBuffer;
				long position = 0L;

				public int read(char charBuffer[], int offset, int length) throws IOException {
					if (buffer == null)
						throw new IOException((new DbUtilException(1017)).getMessage());
					try {
						// End of data is reported once the position reaches the buffer length.
						if (position == buffer.length())
							return -1;
						int count = buffer.read(position, charBuffer, offset, length);
						position += count;
						return count;
					} catch (DbUtilException ex) {
						throw new IOException(ex.getMessage());
					}
				}

				public void close() throws IOException {
					// Dropping the buffer makes every later read fail with an IOException.
					buffer = null;
				}

			};
		} catch (Throwable throwable) {
			// Passes any throwable on unchanged, without wrapping it.
			throw rethrow(throwable);
		}
	}

	public InputStream getBinaryStream(int maxLength, BaseConnection context, ExceptionFactory factory,
			boolean skipConversion) throws SQLException {
		return getBinaryStream(maxLength, context, factory);
	}

	public String getString(int maxLength, ExceptionFactory factory) throws SQLException {
		long readLength;
		if (nullFlag)
			return null;
		if (dataType == 3 && lobBuffer == null)
			loadLob();
		readLength = length;
		// maxLength of -1 means no limit; with length 10 and maxLength 4 only the first 4
		// characters are returned.
		if (maxLength != -1 && readLength > maxLength)
			readLength = maxLength;
		if (readLength == 0L)
			return "";
		// Values of Integer.MAX_VALUE characters or more cannot become one String and raise error
		// 6024.
		if (readLength >= 0x7fffffff) {
			throw factory.create(6024);
		} else {
			if (dataType == 1) {
				return new String(charData, 0, (int) readLength);
			}
			try {
				if (readBuffer.length < readLength) {
					readBuffer = new char[(int) readLength];
				}
				// Buffered data is always read from offset 0 into the reused readBuffer before
				// being copied into a new String.
				lobBuffer.read(0L, readBuffer, 0, (int) readLength);
				return new String(readBuffer, 0, (int) readLength);
			} catch (DbUtilException ex) {
				throw factory.wrap(ex);
			}
		}
	}

	public Object getClobValue() throws SQLException {
		if (nullFlag) {
			return null;
		} else {
			if (clob != null)
				return clob;
			// One DB2Clob is cached per value and backed by this object; handing it out marks the
			// data as read so getCopy will not recycle this object.
			if (clobValue == null)
				clobValue = new DB2Clob(drdaConnection.connection, this);
			unread = false;
			return clobValue;
		}
	}

	public Clob getClob(BaseConnection conn, ExceptionFactory exceptionFactory) throws SQLException {
		if (nullFlag) {
			return null;
		} else {
			if (clobValue == null)
				getClobValue();
			// A new ClobWrapper is created on every call, around the foreign clob when one was
			// set.
			return new ClobWrapper(clob != null ? clob : clobValue, conn, exceptionFactory);
		}
	}

	public long updateChecksum(ChecksumTarget checksumUpdater, Checksum checksum, long value) {
		if (nullFlag)
			return value;
		byte[] buffer;
		try {
			// Characters are encoded through the codec before checksumming; buffered data goes
			// through in 16383-char chunks with a byte buffer sized for the widest encoding.
			if (dataType != 1) {
				if (readBuffer.length < 16383)
					readBuffer = new char[16383];
				buffer = new byte[16383 * codec.maxBytesPerChar()];
				long offset = 0L;
				int charsRead;
				while ((charsRead = readChars(offset, readBuffer, 0, 16383)) != -1) {
					checksum.update(buffer, 0, codec.encode(readBuffer, 0, charsRead, buffer, 0));
					offset += charsRead;
				}
			} else {
				buffer = new byte[(int) (length * codec.maxBytesPerChar())];
				checksum.update(buffer, 0, codec.encode(charData, 0, (int) length, buffer, 0));
			}
			return checksum.getValue();
		} catch (Exception ex) {
			// Any failure leaves the checksum value passed in unchanged.
			return value;
		}
	}

	public void readRowData(DrdaRequest2 request, DrdaDssReader reader, DrdaStatement statement)
			throws SQLException, DbUtilException {
		// The statement's DRDA type decodes the row value and stores it into this object through
		// its setters.
		statement.dataType.readValue(request, reader, statement, this);
	}

	public void readParameterData(DrdaRequest2 request, DrdaDssReader reader, DrdaStatement statement)
			throws SQLException, DbUtilException {
		statement.dataType.readValue(request, reader, statement, this);
	}

	public final void writeParameterData(DrdaRequest2 request, DrdaOutputBuffer buffer, DrdaStatement statement)
			throws SQLException, DbUtilException {
		// When writeFlag reports true, nothing but the null indicator is written.
		if (AbstractDrdaType.writeFlag(buffer, nullFlag))
			return;
		if (clob != null) {
			// A foreign clob is sent by wrapping its character stream in a temporary data object,
			// so none of this object's own fields are used.
			DB2DataCharacterStreamReader dbData = new DB2DataCharacterStreamReader(connection, codec);
			Reader reader = clob.getCharacterStream();
			dbData.setData(dbData.sqlType, reader);
			statement.dataType.writeValue(request, buffer, statement, dbData);
		} else {
			statement.dataType.writeValue(request, buffer, statement, this);
		}
	}

	public LobDataAccessor getCopy() {
		// If no DB2Clob was handed out this object is cleared and reused; otherwise a fresh object
		// takes over, leaving this one intact for the DB2Clob that still refers to it.
		if (unread) {
			reset();
			return this;
		} else {
			ClobData clobData = new ClobData(getConnection(), drdaConnection, codec);
			clobData.reset();
			clobData.dataType = dataType;
			clobData.scratchBytes = scratchBytes;
			scratchBytes = null;
			return clobData;
		}
	}

	public final boolean isMarkSupported() {
		return false;
	}

	public final void setBooleanValue(boolean value) {
		modified = value;
	}

	public final boolean getBooleanValue() {
		return modified;
	}

	public final void setLongValue(long value) {
		length = value;
	}

	public final long getLongValue() {
		// Reports a byte length for variable-width codecs: 100 characters with at most 3 bytes
		// each gives 300; -1 passes through unchanged.
		if (length != -1L && codec.isVariableWidth()) {
			return length * codec.maxBytesPerChar();
		} else {
			return length;
		}
	}

	public final char[] getCharData() {
		return charData;
	}

	public final void setCharData(char value[], int charCount) {
		// The array and buffer forms exclude each other, so a non-null array drops lobBuffer.
		charData = value;
		length = charCount;
		if (value != null)
			lobBuffer = null;
	}

	public final char[] ensureScratchChars(int newLength) {
		if (scratchChars == null || scratchChars.length < newLength)
			scratchChars = new char[newLength];
		return scratchChars;
	}

	public byte[] ensureScratchBytes(int newLength) {
		if (scratchBytes == null || scratchBytes.length < newLength)
			scratchBytes = new byte[newLength];
		return scratchBytes;
	}

	public final CharBufferHolder getLobStream() {
		return lobBuffer;
	}

	public final void setLobStream(CharBufferHolder value) {
		// Likewise a non-null buffer drops charData and takes its current length.
		lobBuffer = value;
		if (value != null) {
			length = value.length();
			charData = null;
		}
	}

	public final byte[] getBytes() {
		return locator;
	}

	public final void setBytes(byte[] bytes) {
		// Both fields then refer to the same array.
		locator = bytes;
		locatorCopy = bytes;
	}

	public byte[] getLocatorCopy() {
		return locatorCopy;
	}

	public final void setEncoded(boolean value) {
		dataValid = value;
	}

	public final boolean isDataValid() {
		return dataValid;
	}

	public final void setByteValue(byte value) {
		dataType = value;
	}

	public final byte getByteValue() {
		return dataType;
	}

	public final CcsidConverter getAnnotation() {
		return codec;
	}

	public final BlobBuffer getLobLocator() throws SQLException {
		return null;
	}

	public final void setLobLocator(BlobBuffer value) throws SQLException {
		throw AbstractDrdaType.unsupportedConversion("CLOB", "buffer");
	}

	public final int getLength() throws SQLException {
		return (int) length;
	}

	public final int loadStream(CcsidConverter mapping) throws SQLException {
		// Same scaling as getLongValue but with the given mapping and regardless of variable
		// width, narrowed to int.
		if (length != -1L) {
			return (int) (length * mapping.maxBytesPerChar());
		} else {
			return (int) length;
		}
	}

	public void setNull(boolean value) throws SQLException {
		if (value) {
			throw AbstractDrdaType.unsupportedConversion(getClass().toString(), "null");
		} else {
			return;
		}
	}

	public final int readBytes(long readPosition, byte[] dest, int destPos, int destLength)
			throws DbUtilException, SQLException {
		throw AbstractDrdaType.unsupportedConversion("CLOB", "byte[]");
	}

	public final int readChars(long readPosition, char[] dest, int destPos, int destLength)
			throws DbUtilException, SQLException {
		// Positions here are 0-based. With length 10, readPosition 7 and destLength 5, the request
		// is clamped and 3 characters are copied.
		if (dataType == 1) {
			// At or past the end -1 is returned, before a zero-length request can return 0.
			if (readPosition >= length)
				return -1;
			if (destLength == 0)
				return 0;
			if (destLength > length - readPosition)
				destLength = (int) (length - readPosition);
			System.arraycopy(charData, (int) readPosition, dest, destPos, destLength);
			return destLength;
		}
		if (dataType == 3 && lobBuffer == null)
			loadLob();
		if (lobBuffer != null) {
			if (readPosition >= lobBuffer.length())
				return -1;
			else
				return lobBuffer.read(readPosition, dest, destPos, destLength);
		} else {
			// Without a loaded buffer the value reads as empty.
			return -1;
		}
	}

	public int readStream(ByteSource source, byte buffer[], int offset, int maxLength, boolean initialCall)
			throws DbUtilException, SQLException {
		if (initialCall)
			readOffset = 0L;
		// The ByteSource converts characters to bytes; the end of data is signalled by one final
		// transfer call with its last flag set before returning -1.
		if (dataType == 1) {
			if (readOffset >= length) {
				source.transfer(null, 0, 0, null, 0, 0, true);
				return -1;
			}
			if (maxLength == 0)
				return 0;
			if (maxLength > length - readOffset)
				maxLength = (int) (length - readOffset);
			source.transfer(charData, (int) readOffset, maxLength, buffer, offset, maxLength, false);
			// readOffset advances by the characters the source consumed, which can differ from the
			// result it reports.
			readOffset += source.getConsumed();
			return source.getResult();
		}
		if (dataType == 3 && lobBuffer == null)
			loadLob();
		if (lobBuffer != null) {
			if (readOffset >= lobBuffer.length()) {
				source.transfer(null, 0, 0, null, 0, 0, true);
				return -1;
			} else {
				lobBuffer.encodeTo(readOffset, buffer, offset, maxLength, source, readCount);
				readOffset += readCount[0];
				return source.getResult();
			}
		} else {
			return -1;
		}
	}

	public void writeValue(DrdaRequest2 request, DrdaOutputBuffer buffer, DrdaStatement statement,
			short dssFlags, int correlationId) throws SQLException, DbUtilException {
		statement.dataType.writeLob(request, buffer, statement, this, dssFlags, correlationId);
	}

	public final void setString(String value) throws SQLException {
		dataType = 1;
		int stringLength = value.length();
		// charData then is the shared scratch array, so anything that later fills scratchChars
		// changes this value.
		char[] buffer = ensureScratchChars(stringLength);
		value.getChars(0, stringLength, buffer, 0);
		setCharData(buffer, stringLength);
	}

	public final boolean matchesType(int jdbcTypeCode) {
		return jdbcTypeCode == sqlType || jdbcTypeCode == 20;
	}

	public void setBinaryStream(DrdaLocatorSource source) throws SQLException {
		drdaStream = source;
	}

	public long readChunk(long offset, char[] buffer, int start, int length)
			throws SQLException {
		try {
			// Offsets are 1-based. With position 201 and offset 51 the stream seeks from the start
			// skipping 50; with position 1 and offset 101 it skips 100 from the current place.
			boolean fromBeginning = offset < position;
			long skipLength;
			if (fromBeginning)
				skipLength = offset - 1L;
			else
				skipLength = offset - position;
			int readLength = length;
			// For variable-width codecs the request is scaled to bytes: 1000 characters with at
			// most 3 bytes each asks for 3000.
			if (codec.isVariableWidth() && codec.maxBytesPerChar() > 1)
				readLength *= codec.maxBytesPerChar();
			if (skipLength != 0L) {
				drdaStream.seek(this, skipLength, fromBeginning);
				position = offset;
				// After a seek the locator is read from the new current place; without one
				// fromBeginning stays true only when rereading from offset 1.
				fromBeginning = false;
			}
			drdaStream.sendLocator(locator, readLength, false, fromBeginning);
		} catch (DbUtilException ex) {
			throw ((ConnectionContext) drdaConnection.connection).exceptions
					.wrap(ex);
		}
		int readCount = drdaStream.receiveChars(this, false, false, null, buffer,
				start, length);
		// Advances by the characters actually received, keeping the next sequential call free of a
		// seek.
		position += readCount;
		return readCount;
	}

	public void loadLob() throws SQLException {
		if (locator == null)
			return;
		// Earlier chunk reads moved the server position, so it is put back to 1 and the old buffer
		// emptied before the whole value is reloaded.
		if (position > 1L) {
			position = 1L;
			try {
				if (lobBuffer != null)
					lobBuffer.reset();
			} catch (Exception ex) {
				throw ((ConnectionContext) connection.context).exceptions.wrap(ex);
			}
		}
		// Loads from offset 0 and is expected to leave the data in lobBuffer, whose length fills
		// in an unknown length below.
		drdaStream.loadLocator(this, 0L, false, false);
		if (length == -1L)
			length = lobBuffer.length();
		modified = false;
	}

	/**
	 * The unchecked cast erases to Throwable, so any throwable, checked or not, is thrown without
	 * being declared; the method never returns, and the throw at its call site only satisfies
	 * return rules.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

}
