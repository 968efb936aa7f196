/*
 * Numeric columns are converted to and from every Java primitive and String through BigDecimal.
 * Reads go through readDecimal and writes through writeDecimal. readDecimal depends on statement
 * fields that initDescriptor fills in: resultSetConcurrency gives the byte length and
 * resultSetType gives the scale. readLength supplies those values from a two-byte precision/scale
 * header, so it has to run before any value is read. writeDescriptor hands descriptor writing to
 * the session's type 15.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.jdbc.db2.data.Db2NumericData;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

public class NumericDataType
extends com.obvivio.jdbc.db2.drda.datatypes.PaddedType
{

static
final private String revision = "$Revision: #1 $";

/**
 * Scratch space for values that are not all in the reader's current buffer. It is shared by every
 * read on this instance and only ever grows.
 */
private byte[] buffer = DrdaConstants2.EMPTY;



public
NumericDataType(DrdaConnection session)
{
    super(session, (short)16, 488, "NUMERIC", Types.NUMERIC);

    // Default precision and scale, used until a descriptor replaces them.
    precisionValue = 15;
    scale = 5;
}

@Override
public final void
initDescriptor(DrdaStatement s, int type, int precision, int scale, long length)
{
    // Precision goes into three fields and scale into two. With precision 15, sqlStatementIndex
    // becomes 18. The type and length arguments are ignored.
    s.sendOffset = precision;
    s.sqlStatementIndex = precision + 3;
    s.resultSetConcurrency = precision;
    s.resultSetType = scale;
    s.sendLength = scale;
}

@Override
public final int
readBytes(DrdaDssReader in, DrdaStatement s, byte[] b, int offset, int length)
	throws com.obvivio.db2util.DbUtilException, java.sql.SQLException
{
    return in.readBytes(b, offset, length);
}

@Override
public final boolean
readBoolean(DrdaDssReader in, DrdaStatement s)
	throws java.sql.SQLException, com.obvivio.db2util.DbUtilException
{
    // longValue drops the fraction, so 0.5 reads as false and -2.7 reads as true.
    return readDecimal(in, s).longValue() != 0;
}

@Override
public final void
writeBoolean(DrdaRequest2 r, DrdaOutputBuffer presentation, DrdaStatement s,
    boolean v)
	throws com.obvivio.db2util.DbUtilException, java.sql.SQLException
{
    writeDecimal(r, presentation, s, v ? BigDecimal.ONE : BigDecimal.ZERO);
}

@Override
public final byte
readByte(DrdaDssReader in, DrdaStatement s)
	throws java.sql.SQLException, com.obvivio.db2util.DbUtilException
{
    // byteValue keeps only the low eight bits, so a stored 300 comes back as 44.
    return readDecimal(in, s).byteValue();
}

@Override
public final void
writeByte(DrdaRequest2 r, DrdaOutputBuffer presentation, DrdaStatement s,
    byte v)
	throws com.obvivio.db2util.DbUtilException, java.sql.SQLException
{
    writeDecimal(r, presentation, s, new BigDecimal(v));
}

@Override
public final short
readShort(DrdaDssReader in, DrdaStatement s)
	throws java.sql.SQLException, com.obvivio.db2util.DbUtilException
{
    return readDecimal(in, s).shortValue();
}

@Override
public final void
writeShort(DrdaRequest2 r, DrdaOutputBuffer presentation, DrdaStatement s,
    short v)
	throws com.obvivio.db2util.DbUtilException, java.sql.SQLException
{
    writeDecimal(r, presentation, s, new BigDecimal(v));
}

@Override
public final int
readInt(DrdaDssReader in, DrdaStatement s)
	throws java.sql.SQLException, com.obvivio.db2util.DbUtilException
{
    return readDecimal(in, s).intValue();
}

@Override
public final void
writeInt(DrdaRequest2 r, DrdaOutputBuffer presentation, DrdaStatement s, int v)
	throws com.obvivio.db2util.DbUtilException, java.sql.SQLException
{
    writeDecimal(r, presentation, s, new BigDecimal(v));
}

@Override
public final long
readLong(DrdaDssReader in, DrdaStatement s)
	throws java.sql.SQLException, com.obvivio.db2util.DbUtilException
{
    return readDecimal(in, s).longValue();
}

@Override
public final void
writeLong(DrdaRequest2 r, DrdaOutputBuffer presentation, DrdaStatement s,
    long v)
	throws com.obvivio.db2util.DbUtilException, java.sql.SQLException
{
    writeDecimal(r, presentation, s, new BigDecimal(v));
}

@Override
public final float
readFloat(DrdaDssReader in, DrdaStatement s)
	throws java.sql.SQLException, com.obvivio.db2util.DbUtilException
{
    return readDecimal(in, s).floatValue();
}

@Override
public final void
writeFloat(DrdaRequest2 r, DrdaOutputBuffer presentation, DrdaStatement s,
    float v)
	throws java.sql.SQLException, com.obvivio.db2util.DbUtilException
{
    // new BigDecimal(float) keeps the exact binary value, so 0.1f is written as
    // 0.100000001490116119384765625.
    writeDecimal(r, presentation, s, new BigDecimal(v));
}

@Override
public final double
readDouble(DrdaDssReader in, DrdaStatement s)
	throws com.obvivio.db2util.DbUtilException, java.sql.SQLException
{
    return readDecimal(in, s).doubleValue();
}

@Override
public final void
writeDouble(DrdaRequest2 r, DrdaOutputBuffer presentation, DrdaStatement s,
    double v)
	throws com.obvivio.db2util.DbUtilException, java.sql.SQLException
{
    writeDecimal(r, presentation, s, new BigDecimal(v));
}

@Override
public final java.math.BigDecimal
readDecimal(DrdaDssReader in, DrdaStatement s)
		throws java.sql.SQLException, com.obvivio.db2util.DbUtilException
{
    // When the whole value is in the reader's current buffer, it is converted in place and the
    // reader advances by l afterwards, because the conversion reads from the current position.
    // Otherwise the l bytes are first copied into the scratch buffer.
    int l = s.resultSetConcurrency;
    int remainingData = in.getAvailableBytes();

    if (remainingData >= l)
	{
	BigDecimal v = session.typeIndexMapper.toBigDecimal(in.getCurrentBuffer(),
	    in.getCurrentPosition(),
	    l, s.resultSetType);

	in.advance(l);

	return v;
	}

    // The buffer can be longer than l from an earlier read, so the conversion below is given l
    // explicitly and never the array length.
    if (buffer.length < l)
	buffer = new byte[l];

    in.readBytes(buffer, 0, l);

    return session.typeIndexMapper.toBigDecimal(buffer,
	    0, l, s.resultSetType);
}

@Override
public final String
readString(DrdaDssReader in, DrdaStatement s)
	throws java.sql.SQLException, com.obvivio.db2util.DbUtilException
{
    // Every digit is kept, without an exponent.
    return readDecimal(in, s).toPlainString();
}

@Override
public final void
writeString(DrdaRequest2 r, DrdaOutputBuffer presentation, DrdaStatement s,
    String v)
	throws java.sql.SQLException, com.obvivio.db2util.DbUtilException
{
    try
	{
        // Unparseable text such as "12a" throws NumberFormatException, which is rethrown as the
        // statement data type's conversion exception. A null string throws NullPointerException,
        // which is not caught.
        writeDecimal(r, presentation, s, new BigDecimal(v));
	}
    catch (NumberFormatException e)
	{
	throw s.dataType.conversionException();
	}
}

@Override
public final void
readLength(DrdaRequest2 r, DrdaStatement s, byte[] b, int offset)
	throws com.obvivio.db2util.DbUtilException, java.sql.SQLException
{
    // Precision comes from the first byte and scale from the next. Java bytes are signed, so only
    // values 0 to 127 arrive unchanged. The type and length passed on are both 0.
    int precision = b[offset++]; int scale = b[offset++];

    s.dataType.initDescriptor(s, 0, precision, scale, 0);
    s.hasDescriptor = true;

}

@Override
public final boolean 
writeDescriptor(DrdaRequest2 r, DrdaStatement s, Db2DataAccessor v,
    byte[] b, int offset, boolean longMode)
	throws com.obvivio.db2util.DbUtilException, java.sql.SQLException
{
    // The statement's data type is replaced by the session's type 15 before delegating. The
    // delegate's return value is ignored and true is always returned.
    s.dataType = session.getDatatype(15);
    s.dataType.writeDescriptor(r, s, v, b, offset, longMode);

    return true;
}

@Override
public Db2DataAccessor
createValue(DrdaStatement s)
{
    // The accessor is sized from resultSetConcurrency (precision) and sendLength (scale).
    return new Db2NumericData(((ConnectionContext) session.connection).baseConnection,
	s.resultSetConcurrency, s.sendLength);
}

}
