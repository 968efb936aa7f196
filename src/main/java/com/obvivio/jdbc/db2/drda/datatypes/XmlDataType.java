/*
 * XML values are handled as LOBs: jdbcType, taken from the connection, decides between BLOB and
 * CLOB accessors. initDescriptor stores a wire format in resultSetConcurrency. The value 32777
 * (0x8009) means a locator-type byte plus an 8-byte length; any other value means a 4-byte length.
 * readValue either decodes inline data into the accessor or reads an 8-byte locator and hands the
 * statement to the request for streaming. writeValue, writeBytes and writeString write the length
 * header, set statement.streamHandle, and call processStreamed.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.BlobBuffer;
import com.obvivio.db2util.CharBufferHolder;
import com.obvivio.db2util.ByteDecoder;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.jdbc.db2.data.LobDataAccessor;
import com.obvivio.jdbc.db2.data.BlobData;
import com.obvivio.jdbc.db2.data.ClobData;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.data.StreamData;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaLocatorSource;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaProtocolBase;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

import java.sql.SQLException;
import java.sql.Types;

public class XmlDataType
extends AbstractDrdaType
{

static
final private String revision = "$Revision: #3 $";

/**
 * Scratch space for inline values that run past the reader's current buffer. It only ever grows.
 */
private byte[] buffer = DrdaConstants2.EMPTY;
private char[] charBuffer = DrdaConstants2.DEFAULT_CHARS;




public
XmlDataType(DrdaConnection session)
{
    super(session,
	(short)198,
	988,
	"XML",
	session.connection.xmlDescribeType);

    isLob = true;
    // Values can be streamed unless the connection describes XML as BLOB.
    streamable = (jdbcType != Types.BLOB);
    scale = 1;
    variableLength = false;

    // setStringData and setBytesData pass descriptorLength to initDescriptor as its type. That
    // type becomes resultSetConcurrency, so protocol version 8 or higher selects the 8-byte length
    // format.
    if (session.protocolVersion >= 8)
	{
	descriptorLength = 32777;
	}
    else
	{
	descriptorLength = 32772;
	}

    defaultFormat = session.mixedCcsidTextCurrent;
    defaultConverter = session.mixedCcsidConverterCurrent;
    defaultCharset = session.mixedCcsidText;
    lobConverter = session.mixedConverter;
}

@Override
final public void
initDescriptor(DrdaStatement s, int type, int precision, int scale, long length)
{
    // A zero length, or one beyond int range, forces the 8-byte format and maximum int lengths.
    // Otherwise the given type is kept: a 10-character string with type 32772 gives format 32772
    // and sendOffset 10. timestamp always keeps the full long length.
    if (length == 0 || length > Integer.MAX_VALUE)
	{
	s.resultSetConcurrency = 32777;
	s.sendOffset = Integer.MAX_VALUE;
	s.sqlStatementIndex = Integer.MAX_VALUE;
	}
    else
	{
	s.resultSetConcurrency = type;
	s.sendOffset = (int)length;
	s.sqlStatementIndex = s.sendOffset;
	}

    s.timestamp = length;
    s.resultSetType = 0;
    s.sendLength = 0;
}

@Override
public Db2DataAccessor
createValue(DrdaStatement s)
{
    return jdbcType == Types.BLOB
	? new BlobData(((ConnectionContext) session.connection).baseConnection, session)
	: new ClobData(((ConnectionContext) session.connection).baseConnection, session, defaultConverter);
}

@Override
final public void
readValue(DrdaRequest2 r, DrdaDssReader in, DrdaStatement s, 
    LobDataAccessor v) 
	throws com.obvivio.db2util.DbUtilException, SQLException
{
    byte locatorType = (byte)0;
    long length = 0L;

    // Only the low 16 bits are compared, and 0x8009 equals the 32777 used by the write paths. In
    // the 4-byte format the locator type stays 0.
    if (((short)s.resultSetConcurrency) == (short)0x8009)
	{
	locatorType = in.readByte();
	length = in.readLong();
	}
    else
	{
	length = in.readInt();
	}

    v.setByteValue(locatorType);
    v.setLongValue(length);

    // A zero length sets the flag false and returns, so no data is read and nothing is queued.
    if (length == 0)
	{
	v.setBooleanValue(false);
	return;
	}

    // Locator type 1 means length bytes of inline data follow. supportsBatch chooses between
    // decoding characters into a CharBufferHolder and copying raw bytes into a BlobBuffer. The
    // length is truncated to int.
    if (locatorType == 1)
	{
	int readLength = (int)length;
	int remainingData = in.getAvailableBytes();
	boolean saveData = s.supportsBatch();

	if (saveData)
	    {
	    CcsidConverter locatorPool = v.getAnnotation();
	    ByteDecoder locator = locatorPool.newDecoder(); 
	    CharBufferHolder clobData = v.getLobStream();
	    int[] copyCount = new int[1];

	    if (clobData == null)
		{
		clobData = new CharBufferHolder();
		}
	    else
		{
		clobData.reset();
		}

	    if (remainingData >= readLength)
		{
		clobData.decodeFrom(0,
		    in.getCurrentBuffer(), in.getCurrentPosition(),
		    readLength, locator, copyCount);

		// The reader advances by the byte count that decodeFrom reports, not by readLength.
		in.advance(copyCount[0]);
		}
	    else
		{
		if (buffer.length < readLength)
		    buffer = new byte[readLength];

		in.readBytes(buffer, 0, readLength);

		clobData.decodeFrom(0, buffer, 0, readLength, locator, copyCount);
		}

	    // The decoder goes back to the pool it came from once decoding is done.
	    locatorPool.releaseDecoder(locator);

	    v.setLobStream(clobData);
	    }
	else
	    {
	    BlobBuffer lobData = v.getLobLocator();

	    if (lobData == null)
		{
		lobData = new BlobBuffer();
		}
	    else
		{
		lobData.reset();
		}

	    if (remainingData >= readLength)
		{
		lobData.write(0,
		    in.getCurrentBuffer(), in.getCurrentPosition(), readLength);

		in.advance(readLength);
		}
	    else
		{
		if (buffer.length < readLength)
		    buffer = new byte[readLength];

		in.readBytes(buffer, 0, readLength);

		lobData.write(0, buffer, 0, readLength);
		}

	    v.setLobLocator(lobData);
	    }

	// Inline data is already complete, so the flag stays false and the step below queues no
	// streaming.
	v.setByteValue((byte)2);
	v.setBooleanValue(false);
	return;
	}

    // Locator type 3 reads an 8-byte locator into the accessor's existing copy, or into a new
    // array. supportsBatch decides whether the accessor is cast to ClobData or BlobData.
    if (locatorType == 3)
	{
	byte locator[] = null;

	if (s.supportsBatch())
	    locator = ((ClobData)v).getLocatorCopy();
	else
	    locator = ((BlobData)v).getKeyCopy();

        if (locator == null)
	    locator = new byte[8];

        in.readBytes(locator, 0, 8);

	v.setBytes(locator);
	v.setBinaryStream((DrdaLocatorSource)r);
	v.setBooleanValue(true);
	v.setEncoded(false);
	}
    else
	{
	v.setBooleanValue(true);
	}

    if (v.getBooleanValue())
	{
	// Prepared statements stream at once; all others are queued on the request as deferred.
	if (s.isPrepared)
	    r.processStreamed(s);
	else
	    r.enqueueDeferred(s);
	}
}

@Override
final public void
writeValue(DrdaRequest2 r, DrdaOutputBuffer presentation, DrdaStatement s,
    LobDataAccessor v)
	throws java.sql.SQLException, com.obvivio.db2util.DbUtilException
{
    long length = v.getLongValue();
    
    // A converter that is not fixed width cannot give a byte length in advance, so -1 is sent.
    if (!lobConverter.isFixedWidth())
	length = -1;

    // The 8-byte format sends a byte of 2 before the length. A zero length sends only this header
    // and streams nothing.
    if (s.resultSetConcurrency == 32777)
	{
	((DrdaProtocolBase)r).writer.writeByte(2);
	((DrdaProtocolBase)r).writer.writeLong(length);

	if (length != 0)
	    {
	    s.streamHandle = v;

	    r.processStreamed(s);
	    }
	}
    else
	{
	((DrdaProtocolBase)r).writer.writeInt((int)length);

	if (length != 0)
	    {
	    s.streamHandle = v;

	    r.processStreamed(s);
	    }
	}
}

@Override
final public void
writeLob(DrdaRequest2 r, DrdaOutputBuffer presentation, DrdaStatement s,
    LobDataAccessor v, short runType, int runLength)
	throws SQLException, com.obvivio.db2util.DbUtilException
{
    if (session.closed)
	v.loadStream(lobConverter);

    // Data goes out as bytes when the accessor holds a byte buffer or is StreamData or BlobData.
    // Otherwise it goes out as characters.
    if (v.getLobLocator() != null
    || v instanceof StreamData
    || v instanceof BlobData)
	{
	writeLobAsBytes(presentation, v, runType, runLength);
	}
    else
	{
	writeLobAsChars(presentation, v, runType, runLength);
	}
}

@Override
public
final void writeString(DrdaRequest2 r, DrdaOutputBuffer presentation,
    DrdaStatement s, String value)
	throws SQLException, com.obvivio.db2util.DbUtilException
{
    // setStringData installs a ClobData as streamHandle and sizes the descriptor by the string's
    // character count. writeValue then sends that handle.
    setStringData(s, value);
    writeValue(r, presentation, s, s.streamHandle);
}

@Override
public final void
writeBytes(DrdaRequest2 r, DrdaOutputBuffer presentation, DrdaStatement s,
    byte[] v, int f, int l)
	throws java.sql.SQLException, com.obvivio.db2util.DbUtilException
{
    // Unlike writeValue, this writes the header to the presentation buffer, and it streams even
    // when l is 0.
    if (s.resultSetConcurrency == 32777)
	{
	presentation.writeByte(2);
	presentation.writeLong(l);

	setBytesData(s, v, f, l);
	r.processStreamed(s);
	}
    else
	{
	presentation.writeInt(l);

	setBytesData(s, v, f, l);
	r.processStreamed(s);
	}
}

protected void
setStringData(DrdaStatement s, String value)
	throws java.sql.SQLException
{
    ClobData input = new ClobData(((ConnectionContext) session.connection).baseConnection, session, lobConverter);
    input.setString(value);

    s.streamHandle = input;

    initDescriptor(s, descriptorLength, 0, 0, value.length());
}

private final void
setBytesData(DrdaStatement s, byte[] v, int f, int l)
	throws java.sql.SQLException
{
    BlobData b = new BlobData(((ConnectionContext) session.connection).baseConnection, session);

    // The caller's array is used directly only when the slice covers all of it. With f=2 and l=3,
    // elements v[2] to v[4] are copied instead.
    if (f == 0 && l == v.length)
	{
	b.setValueBytes(v);
	}
    else
	{
	byte[] tmp = new byte[l];
	System.arraycopy(v, f, tmp, 0, l);

	b.setValueBytes(tmp);
	}

    s.streamHandle = b;

    initDescriptor(s, descriptorLength, 0, 0, l);
}

@Override
final
public boolean
writeDescriptor(DrdaRequest2 r, DrdaStatement s, Db2DataAccessor v,
    byte b[], int offset, boolean longMode)
	throws com.obvivio.db2util.DbUtilException, java.sql.SQLException
{
// The type byte is the statement type's sqlType, plus 1 when this type is not nullable and the
// statement is prepared. Next comes descriptorLength in big-endian order, so 32777 becomes 0x80
// then 0x09.
byte t = (byte)(s.dataType.sqlType + (!nullable && s.isPrepared ? 1 : 0));

b[offset+0] = t;
b[offset+1] = (byte)(((s.dataType.descriptorLength >> 8)) & 0xff);
b[offset+2] = (byte)(s.dataType.descriptorLength & 0xff);

return false;
}

}
