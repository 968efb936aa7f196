/*
 * Maps the eight-byte BIGINT column type onto Java values. Every read takes one long from the
 * reader and narrows or widens it, and every write ends in writeLong, which puts the long on the
 * wire. Writes from float, double and BigDecimal first reject values outside the long range with
 * error 6104 and then drop any fraction; strings must parse as a whole long. initDescriptor sets
 * fixed descriptor fields on the statement whatever arguments it gets.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.DB2DataBigint;
import com.obvivio.jdbc.db2.data.DecimalData;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

public class BigIntType extends PaddedType
{

	private  static String footprint="$Revision: #1 $";

  /**
   * All arguments are ignored, so every BIGINT descriptor gets the same five values.
   */
  @Override  
  public final void initDescriptor(DrdaStatement statement,int length,int precision,int scale,long dataLength)
  {
    // int sendOffset, int sqlStatementIndex, int resultSetConcurrency, int resultSetType, int sendLength
    statement.sendOffset=19;
    statement.sqlStatementIndex=20;
    statement.resultSetConcurrency=8;
    statement.resultSetType=0;
    statement.sendLength=0;
  }
  
  @Override  
  public Db2DataAccessor createValue(DrdaStatement statement)
  {
    // Each call returns a new accessor bound to the base connection; the statement argument is not
    // used.
    return  new DB2DataBigint(((ConnectionContext)session.connection).baseConnection);
    

  }

  public BigIntType(DrdaConnection session)
  {
    super(session,(short)22,492,"BIGINT",Types.BIGINT);
    // maxBytes and descriptorLength of 8 match the eight-byte long that writeLong puts on the
    // wire.
    this.maxBytes =8;
    this.descriptorLength = 8;
  }
  
  @Override  
  public final boolean readBoolean(DrdaDssReader reader,DrdaStatement statement) throws SQLException, DbUtilException
  {
    // Any nonzero value reads as true.
    return reader.readLongValue()!=0;
  }

  @Override  
  public final void writeBoolean(DrdaRequest2 request,DrdaOutputBuffer writer,
                                 DrdaStatement statement,boolean b) throws DbUtilException, SQLException
  {
    // true is written as 1 and false as 0.
    this.writeLong(request, writer, statement,b?1:0);
  }

  @Override  
  public final byte readByte(DrdaDssReader reader,DrdaStatement statement) throws SQLException, DbUtilException
  {
    // The cast keeps only the low eight bits: 300 reads as 44 and 200 as -56.
    return (byte) reader.readLongValue();
  }

  @Override  
  public final void writeByte(DrdaRequest2 request,DrdaOutputBuffer writer,DrdaStatement statement,byte b) throws DbUtilException, SQLException
  {
    this.writeLong(request, writer, statement,b);
  }

  @Override  
  public final short readShort(DrdaDssReader reader,DrdaStatement statement) throws SQLException, DbUtilException
  {
    // The cast keeps the low sixteen bits, so 70000 reads as 4464.
    return (short) reader.readLongValue();
  }

  @Override  
  public final void writeShort(DrdaRequest2 request,DrdaOutputBuffer writer,DrdaStatement statement,short s) throws DbUtilException, SQLException
  {
    this.writeLong(request, writer, statement,s);
  }

  @Override  
  public final int readInt(DrdaDssReader reader,DrdaStatement statement) throws SQLException, DbUtilException
  {
    // The cast keeps the low 32 bits, so values beyond the int range wrap.
    return (int) reader.readLongValue();
  }

  @Override  
  public final void writeInt(DrdaRequest2 request,DrdaOutputBuffer writer,DrdaStatement statement,int i) throws DbUtilException, SQLException
  {
    this.writeLong(request, writer, statement,i);
  }

  @Override  
  public final long readLong(DrdaDssReader reader,DrdaStatement statement) throws DbUtilException, SQLException
  {
    return reader.readLongValue();
  }

  @Override  
  public final void writeLong(DrdaRequest2 request,DrdaOutputBuffer writer,DrdaStatement statement, long l) throws DbUtilException, SQLException
  {
    writer.writeLong(l);
  }

  @Override  
  public final float readFloat(DrdaDssReader reader,DrdaStatement statement) throws SQLException, DbUtilException
  {
    // The long is widened to float with 24 bits of precision, so 16777217 reads as 16777216.0.
    return reader.readLongValue();
  }

  @Override  
  public final void writeFloat(DrdaRequest2 request,DrdaOutputBuffer writer,DrdaStatement statement, float f) throws SQLException, DbUtilException
  {
    // numeric overflow
    if (f<Long.MIN_VALUE||f>Long.MAX_VALUE)
      throw session.exceptionFactory.create(6104);
    
    // The cast truncates toward zero: 2.9f writes 2 and -2.9f writes -2.
    this.writeLong(request, writer, statement,(long)f);
  }

  @Override  
  public final double readDouble(DrdaDssReader reader,DrdaStatement statement) throws DbUtilException, SQLException
  {
    return reader.readLongValue();
  }

  @Override  
  public final void writeDouble(DrdaRequest2 request,DrdaOutputBuffer writer,DrdaStatement statement, double d) throws DbUtilException, SQLException
  {
    // Same range test as writeFloat; a value outside the long range raises 6104 before anything is
    // written.
    if (d<Long.MIN_VALUE||d>Long.MAX_VALUE)
      throw session.exceptionFactory.create(6104);

    this.writeLong(request, writer, statement,(long)d);
  }

  @Override  
  public final BigDecimal readDecimal(DrdaDssReader reader,DrdaStatement statement) throws SQLException, DbUtilException
  {
    return new BigDecimal(reader.readLongValue());
  }

  @Override  
  public final void writeDecimal(DrdaRequest2 request,DrdaOutputBuffer writer,DrdaStatement statement,BigDecimal value) throws SQLException, DbUtilException
  {
    // The value is compared with the long bounds held by DecimalData; inside them longValue drops
    // the fraction, so 12.75 writes 12.
    if (value.compareTo(DecimalData.maxLong)>0||value.compareTo(DecimalData.minLong)<0)
      throw session.exceptionFactory.create(6104);
    
    this.writeLong(request, writer, statement,value.longValue());
  }

  @Override  
  public final String readString(DrdaDssReader reader,DrdaStatement statement) throws SQLException, DbUtilException
  {
    // Plain decimal text, for example -5 becomes "-5".
    return Long.toString(reader.readLongValue());
  }

  @Override  
  public final void writeString(DrdaRequest2 request,DrdaOutputBuffer writer,DrdaStatement statement,String s) throws SQLException, DbUtilException
  {
    try
    {
      // Only whole-number text parses: "42" and "-7" succeed, while "4.0", " 42" and null raise
      // NumberFormatException.
      long l = Long.parseLong(s);
      this.writeLong(request, writer, statement,l);
    }
    catch (NumberFormatException nfe)
    {
      // A parse failure becomes the conversion error of the statement's current data type.
      throw statement.dataType.conversionException();
    }
  }
  
}
