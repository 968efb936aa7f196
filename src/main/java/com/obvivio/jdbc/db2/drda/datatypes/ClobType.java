/*
 * Maps the CLOB type onto the DRDA wire format for a DrdaConnection. The constructor picks the
 * descriptor length from the protocol level. initDescriptor stores the chosen wire form in the
 * statement's resultSetConcurrency field, which readValue and the write methods later test to
 * choose between a flag byte with an 8 byte length and a plain 4 byte length. Java values of other
 * types are turned into text or bytes and placed in the statement's reusable LOB stream through
 * setStringValue or setBinaryValue, then sent by writeValue or processStreamed. writeDescriptor
 * may swap the statement to a smaller session type when the loaded value fits.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.DateTimeValue;
import com.obvivio.jdbc.db2base.DoubleFormatter;
import com.obvivio.jdbc.db2.data.BlobData;
import com.obvivio.jdbc.db2.data.ClobData;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.data.LobDataAccessor;
import com.obvivio.jdbc.db2.data.StreamData;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaLocatorSource;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaProtocolBase;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.DbUtilException;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * IBM DRDA-specific implementation of CLOB.
 * 
 * <P>The wire form is 32777 (flag byte + 8 byte length) from protocol level 8
 * on, and 32772 (4 byte length) before that.</P>
 */
public class ClobType
extends AbstractDrdaType
{
	/** The revision string. */
	private static String revision = "$Revision: #7 $";

	public ClobType(DrdaConnection session)
	{
		super(session, (short) 202, 408, "CLOB", Types.CLOB);
		this.isLob = true;
		this.isLob = true;
		this.variableLength = false;
		this.streamable = true;
		// The length picked here is what setStringValue and setBinaryValue later pass to
		// initDescriptor, so it decides which length layout the write methods use.
		if (session.protocolVersion >= 8)
			this.descriptorLength = 32777;
		else
			this.descriptorLength = 32772;
		// Session converters are captured once here; createValue falls back to defaultConverter
		// and the write paths use lobConverter.
		this.defaultFormat = session.ccsidTextCurrent;
		this.defaultConverter = session.ccsidCurrentConverter;
		this.defaultCharset = session.serverLabel;
		this.lobConverter = session.ccsidConverter;
	}

	/**
	 * Initialize the type-specific descriptor state of the statement.
	 * 
	 * @param statement		The DrdaStatement object.
	 * @param preparedType	The DRDA wire type to use.
	 * @param dataLength	The data length.
	 * @param dataScale		The data scale.
	 * @param streamLength	The length of the value.
	 */
	@Override
	public final void initDescriptor(DrdaStatement statement, int preparedType,
			int dataLength, int dataScale, long streamLength)
	{
		// When preparedType is a wire-form code, the offsets are forced to Integer.MAX_VALUE only
		// if one of them is still zero, and streamLength is not used at all in this branch.
		if (preparedType == 32777 || preparedType == 32772)
		{
			if (statement.sendOffset == 0 || statement.sqlStatementIndex == 0)
				statement.sendOffset = statement.sqlStatementIndex = Integer.MAX_VALUE;
			statement.resultSetConcurrency = preparedType;
		}
		else
		{
			// For any other type the stream length sizes the offsets; zero or a length beyond int
			// range both map to Integer.MAX_VALUE, e.g. 5000 gives 5000 while 3000000000 gives
			// Integer.MAX_VALUE.
			if (streamLength == 0 || streamLength > Integer.MAX_VALUE)
				statement.sendOffset = statement.sqlStatementIndex = Integer.MAX_VALUE;
			else
				statement.sendOffset = statement.sqlStatementIndex = (int)streamLength;
			statement.timestamp = streamLength;
			// Stores this type's own wire form here, not the preparedType that was passed in.
			statement.resultSetConcurrency = descriptorLength;
		}
		// Both fields are reset on every call, whichever branch ran.
		statement.resultSetType = 0;
		statement.sendLength = 0;
	}

	@Override
	public AbstractDrdaType configure(boolean notNullable, int length,
			int ccsid)
	{
		// Only the ccsid selects the result; notNullable and length are not consulted. Two ccsid
		// values redirect to session type 204, one to type 206, and any other keeps this CLOB
		// type.
		switch (ccsid)
		{
		case 1200:
		case 13488:
			return session.getDatatype(204);
		case 1208:
			return session.getDatatype(206);
		default:
			return this;
		}
	}

	/* (non-Javadoc)
	 * @see com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType#createValue(com.obvivio.jdbc.db2.drda.DrdaStatement)
	 */
	@Override
	public Db2DataAccessor createValue(DrdaStatement statement)
	{
		// A converter set on the statement takes precedence over the session default captured in
		// the constructor.
		if (statement.textConverter != null)
			return new ClobData (((ConnectionContext) session.connection).baseConnection, session, statement.textConverter);
		else
			return new ClobData (((ConnectionContext) session.connection).baseConnection, session, defaultConverter);
	}

	/* (non-Javadoc)
	 * @see com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType#readValue(com.obvivio.jdbc.db2.drda.DrdaRequest2, com.obvivio.jdbc.db2.drda.DrdaDssReader, com.obvivio.jdbc.db2.drda.DrdaStatement, com.obvivio.jdbc.db2.data.DB2DataAccessor)
	 */
	@Override
	public final void readValue(DrdaRequest2 request, DrdaDssReader reader, DrdaStatement statement,
			LobDataAccessor valIn) throws DbUtilException, SQLException
	{
		ClobData val = (ClobData) valIn;
		byte flag = 0;
		long length;
		// resultSetConcurrency holds 32777 for the newer form; cast to short it reads as 32777 -
		// 65536 = -32759, so this test picks the flag byte plus 8 byte length, and any other value
		// reads a 4 byte length with flag left at 0.
		if ((short)statement.resultSetConcurrency == -32759)
		{
			flag = reader.readByte();
			length = reader.readLong();
		}
		else
		{
			length = reader.readInt();
		}
		val.setByteValue(flag);
		val.setLongValue(length);
		// Flag 1 carries the characters inline; with the 4 byte form flag stays 0, so this branch
		// is not taken.
		if (flag == 1)
		{
			// String value.
			char[] cbuf;
			int clen;
			if (length > 0)
			{
				// Size underlying byte array.
				CcsidConverter converter = val.getAnnotation();
				int bytelen;
				// length counts characters; for a double byte converter with at most 2 bytes per
				// char the byte count doubles, e.g. 5 chars read 10 bytes, otherwise one byte per
				// char is assumed.
				if (converter.isDoubleByte() && converter.maxBytesPerChar() == 2)
					bytelen = (int)(length << 1);
				else
					bytelen = (int)length;
				cbuf = val.ensureScratchChars((int)length);
				byte[] bbuf;
				int boffs;
				// When the whole value is already buffered it is decoded in place and the reader
				// just skips past it; otherwise readBytes fills the accessor's scratch array from
				// offset 0.
				if (reader.getAvailableBytes() >= bytelen)
				{
					// Entire value is in the current buffer.
					bbuf = reader.getCurrentBuffer();
					boffs = reader.getCurrentPosition();
					reader.advance(bytelen);
				}
				else
				{
					// Value has to be copied into a scratch buffer.
					boffs = 0;
					bbuf = val.ensureScratchBytes(bytelen);
					reader.readBytes(bbuf, boffs, bytelen);
				}
				clen = converter.decode(bbuf, boffs, bytelen, cbuf, 0);
			}
			else
			{
				// An empty inline value uses the shared DEFAULT_CHARS array with length 0 instead
				// of allocating.
				clen = 0;
				cbuf = DrdaConstants2.DEFAULT_CHARS;
			}
			val.setCharData(cbuf, clen);
			val.setBooleanValue(false);
			// For prepared statements the cursor receives the decoded string unless it already
			// holds this very accessor.
			if (statement.isPrepared && statement.dbCursor.getCurrentData() != val)
				statement.dbCursor.setValue((Object) val.getString(-1, session.exceptionFactory));
		}
		else
		{
			// A non-inline value with zero length has nothing to fetch, so it is marked false and
			// no streaming is started.
			if (length == 0)
			{
				val.setBooleanValue(false);
				return;
			}
			// Flag 3 means an 8 byte locator follows; the accessor's earlier locator array is
			// refilled when present, and the request is attached as the source to read through it.
			if (flag == 3)
			{
				// Read the 8 byte locator.
				byte[] bytes = val.getLocatorCopy();
				if (bytes == null)
					bytes = new byte[8];
				reader.readBytes(bytes, 0, 8);
				val.setBytes(bytes);
				val.setBinaryStream((DrdaLocatorSource)request);
				val.setBooleanValue(true);
				val.setEncoded(false);
			}
			else
			{
				// Defer to streaming phase.
				val.setBooleanValue(true);
			}
			// Every non-inline, non-empty value reaches here with the boolean set; prepared
			// statements stream it now, others queue it on the request for later.
			if (val.getBooleanValue())
			{
				// Finish streaming contents.
				if (statement.isPrepared)
					request.processStreamed(statement);
				else
					request.enqueueDeferred(statement);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType#writeLob(com.obvivio.jdbc.db2.drda.DrdaRequest2, com.obvivio.jdbc.db2.drda.DrdaOutputBuffer, com.obvivio.jdbc.db2.drda.DrdaStatement, com.obvivio.jdbc.db2.data.DB2DataAccessor, short, int)
	 */
	@Override
	public final void writeLob(DrdaRequest2 request, DrdaOutputBuffer output,
			DrdaStatement statement, LobDataAccessor val, short headerSize,
			int trailerSize) throws SQLException, DbUtilException
	{
		// On a closed session the stream is loaded through lobConverter before the choice below.
		if (session.closed)
			val.loadStream(lobConverter);
		// Locator-backed values, StreamData and BlobData go out as raw bytes; any other accessor
		// is written as characters.
		if (val.getLobLocator() != null
				|| val instanceof StreamData
				|| val instanceof BlobData)
		{
			writeLobAsBytes(output, val, headerSize, trailerSize);
		}
		else
		{
			writeLobAsChars(output, val, headerSize, trailerSize);
		}
	}

	@Override
	public void writeValue(DrdaRequest2 request, DrdaOutputBuffer output,
			DrdaStatement statement, LobDataAccessor val) throws SQLException,
			DbUtilException
	{
		long length = val.getLongValue();
		// The 32777 form writes flag byte 2 and an 8 byte length; the other form writes the length
		// narrowed to int.
		if (statement.resultSetConcurrency == 32777)
		{
			((DrdaProtocolBase)request).writer.writeByte(2);
			((DrdaProtocolBase)request).writer.writeLong(length);
			// streamHandle must be set before processStreamed, which sends the data from it; a
			// zero length sends only the header.
			if (length != 0)
			{
				statement.streamHandle = val;			// Prepare to stream from variable.
				request.processStreamed(statement);		// Write the data.
			}
		}
		else
		{
			((DrdaProtocolBase)request).writer.writeInt((int)length);
			if (length != 0)
			{
				statement.streamHandle = val;			// Prepare to stream from variable.
				request.processStreamed(statement);		// Write the data.
			}
		}
	}

	@Override
	public void writeBytes(DrdaRequest2 request, DrdaOutputBuffer output,
			DrdaStatement statement, byte[] data, int offs, int len) throws SQLException,
			DbUtilException
	{
		// setBinaryValue runs after the flag byte but before the length, since the 8 byte length
		// is read back from the streamHandle it installs; the 4 byte form writes len directly.
		if (statement.resultSetConcurrency == 32777)
		{
			output.writeByte(2);
			setBinaryValue(statement, data, offs, len);
			output.writeLong(statement.streamHandle.getLongValue());
			request.processStreamed(statement);
		}
		else
		{
			output.writeInt(len);
			setBinaryValue(statement, data, offs, len);
			request.processStreamed(statement);
		}
	}

	@Override
	public void writeRawBytes(DrdaRequest2 request, DrdaOutputBuffer output,
			DrdaStatement statement, byte[] data, int offs, int len)
			throws SQLException, DbUtilException
	{
		// Follows the same sequence as writeBytes: flag byte, then setBinaryValue to install the
		// stream, then its length, then the data.
		if (statement.resultSetConcurrency == 32777)
		{
			output.writeByte(2);
			setBinaryValue(statement, data, offs, len);
			output.writeLong(statement.streamHandle.getLongValue());
			request.processStreamed(statement);
		}
		else
		{
			output.writeInt(len);
			setBinaryValue(statement, data, offs, len);
			request.processStreamed(statement);
		}
	}

	@Override
	public void writeString(DrdaRequest2 request, DrdaOutputBuffer output,
			DrdaStatement statement, String val) throws SQLException,
			DbUtilException
	{
		// setStringValue installs a ClobData as streamHandle, which writeValue then sends; the
		// scalar writers below follow the same two steps with their own text form.
		setStringValue(statement, val);
		writeValue(request, output, statement, statement.streamHandle);
	}

	@Override
	public final void writeDate(DrdaRequest2 request,
			DrdaOutputBuffer output, DrdaStatement statement, DateTimeValue val)
			throws SQLException, DbUtilException
	{
		// Only the first ten characters of the value's text are kept; a shorter string would make
		// substring throw StringIndexOutOfBoundsException.
		setStringValue(statement, val.toString().substring(0,10));
		writeValue(request, output, statement, statement.streamHandle);
	}

	@Override
	public final void writeTruncatedObject(DrdaRequest2 request,
			DrdaOutputBuffer output, DrdaStatement statement, DateTimeValue val)
			throws SQLException, DbUtilException
	{
		setStringValue(statement, val.toTime().toString());
		writeValue(request, output, statement, statement.streamHandle);
	}

	@Override
	public final void writeObjectLength(DrdaRequest2 request,
			DrdaOutputBuffer output, DrdaStatement statement, DateTimeValue val)
			throws SQLException, DbUtilException
	{
		setStringValue(statement, val.toString());
		writeValue(request, output, statement, statement.streamHandle);
	}

	@Override
	public final void writeBoolean(DrdaRequest2 request,
			DrdaOutputBuffer output, DrdaStatement statement, boolean val)
			throws SQLException, DbUtilException
	{
		setStringValue(statement, Boolean.toString(val));
		writeValue(request, output, statement, statement.streamHandle);
	}

	@Override
	public final void writeByte(DrdaRequest2 request, DrdaOutputBuffer output,
			DrdaStatement statement, byte val) throws SQLException,
			DbUtilException
	{
		setStringValue(statement, Byte.toString(val));
		writeValue(request, output, statement, statement.streamHandle);
	}

	@Override
	public final void writeShort(DrdaRequest2 request, DrdaOutputBuffer output,
			DrdaStatement statement, short val) throws SQLException,
			DbUtilException
	{
		setStringValue(statement, Short.toString(val));
		writeValue(request, output, statement, statement.streamHandle);
	}

	@Override
	public final void writeInt(DrdaRequest2 request, DrdaOutputBuffer output,
			DrdaStatement statement, int val) throws SQLException,
			DbUtilException
	{
		setStringValue(statement, Integer.toString(val));
		writeValue(request, output, statement, statement.streamHandle);
	}

	@Override
	public final void writeLong(DrdaRequest2 request, DrdaOutputBuffer output,
			DrdaStatement statement, long val) throws SQLException,
			DbUtilException
	{
		setStringValue(statement, Long.toString(val));
		writeValue(request, output, statement, statement.streamHandle);
	}

	@Override
	public final void writeFloat(DrdaRequest2 request, DrdaOutputBuffer output,
			DrdaStatement statement, float val) throws SQLException,
			DbUtilException
	{
		setStringValue(statement, Float.toString(val));
		writeValue(request, output, statement, statement.streamHandle);
	}

	@Override
	public final void writeDouble(DrdaRequest2 request, DrdaOutputBuffer output,
			DrdaStatement statement, double val) throws SQLException,
			DbUtilException
	{
		// Without session floating point support the value is formatted by DoubleFormatter into
		// the inherited charBuffer, which is grown to at least 32 chars first.
		if (session.supportsFloatingPoint)
			setStringValue(statement, Double.toString(val));
		else
		{
			if (charBuffer.length < 32)
				charBuffer = new char[32];
			setStringValue(statement, DoubleFormatter.format(val, charBuffer));
		}
		writeValue(request, output, statement, statement.streamHandle);
	}

	@Override
	public final void writeDecimal(DrdaRequest2 request, DrdaOutputBuffer output,
			DrdaStatement statement, BigDecimal val) throws SQLException,
			DbUtilException
	{
		setStringValue(statement, val.toString());
		writeValue(request, output, statement, statement.streamHandle);
	}

    /**
     * Write parameter descriptor for this type.
     * If the value is small enough and the session allows, it is described as a VARCHAR instead.
     * 
     * @param request			The DrdaRequest object.
	 * @param statement			DrdaStatement instance.
     * @param val				The parameter value.
     * @param buf				The output buffer to write to.
     * @param offs				The starting offset.
     * @param writeLength		true to write the value length as well as the type.
     * @return					true if this parameter was switched to VARCHAR.
     * @throws DbUtilException	A error in data conversion occurred.
     * @throws SQLException		A problem with stream I/O occurred.
     */
	@Override
	public boolean writeDescriptor(DrdaRequest2 request, DrdaStatement statement,
			Db2DataAccessor val, byte[] buf, int offs, boolean writeLength)
			throws DbUtilException, SQLException
	{
		// When the session flag is off, the value is loaded to learn its length and compared with
		// the maxBytes of session type 51; a null value keeps -1, so it passes whenever maxBytes
		// is not negative.
		if (!session.useDefaultTimestamp)
		{
			int length = -1;		// Stays -1 for a null value.
			if (val != null && !val.isNull())
				length = val.loadStream(lobConverter);		// Make sure data is loaded.
			AbstractDrdaType simpleType = session.getDatatype(51);
			if (length <= simpleType.maxBytes)
			{
				// The statement is switched to that type, re-initialized with its descriptor
				// length, and the descriptor is written by it instead.
				statement.dataType = simpleType;	// Send as a plain VARCHAR instead.
				statement.dataType.initDescriptor(statement, simpleType.descriptorLength, 0, 0, 0L);
				statement.dataType.writeDescriptor(request, statement, val, buf, offs, writeLength);
				return true;
			}
		}
		// Three bytes: the type code, plus 1 only when the type is not nullable and the statement
		// is prepared, then descriptorLength high byte first, e.g. 32777 = 0x8009 gives 0x80,
		// 0x09. These values come from statement.dataType rather than this object.
		buf[offs] = (byte)(statement.dataType.sqlType +
				(nullable || !statement.isPrepared ? 0 : 1));	// Null byte => 1.
		buf[offs + 1] = (byte) ((statement.dataType.descriptorLength >> 8) & 0xFF);
		buf[offs + 2] = (byte) (statement.dataType.descriptorLength & 0xFF);
		return false;
	}
	
	/**
	 * The statement's LOB stream is reused when it is already a ClobData; otherwise a new one
	 * replaces it.
	 */
	protected void setStringValue(DrdaStatement statement, String val) throws SQLException
	{
		// Any other accessor in the slot, such as a BlobData left by setBinaryValue, is replaced.
		LobDataAccessor strval = statement.getLobStream();
		if (! (strval instanceof ClobData))
		{
			strval = new ClobData(((ConnectionContext) session.connection).baseConnection, session, lobConverter);
			statement.setLobStream(strval);
		}
		((ClobData)strval).setString(val);
		statement.streamHandle = strval;
		// Passing descriptorLength as the prepared type takes initDescriptor's wire-form branch,
		// so val.length() has no effect there.
		initDescriptor(statement, descriptorLength, 0, 0, val.length());
	}
	
	/**
	 * The statement's LOB stream is reused when it is already a BlobData; otherwise a new one
	 * replaces it.
	 */
	protected void setBinaryValue(DrdaStatement statement, byte[] data, int offs, int len) throws SQLException
	{
		LobDataAccessor binval = statement.getLobStream();
		if (! (binval instanceof BlobData))
		{
			binval = new BlobData(((ConnectionContext) session.connection).baseConnection, session);
			statement.setLobStream(binval);
		}
		BlobData blval = (BlobData)binval;
		try
		{
			// Bytes are written from position 0; a DbUtilException is wrapped into an SQLException
			// by the session's exception factory.
			blval.writeBytes(0L, data, offs, len);
		}
		catch (DbUtilException e)
		{
			throw session.exceptionFactory.wrap(e);
		}
		statement.streamHandle = binval;
		initDescriptor(statement, descriptorLength, 0, 0, len);
	}

}
