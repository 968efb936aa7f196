/*
 * Converts the four-byte REAL column type between the wire and Java values. Every read goes
 * through readFloat, which on LUW servers reinterprets the raw int bits after fromWireOrder and
 * otherwise asks the reader for a float; every write goes through writeFloat. configure sends
 * eight-byte items to datatype 10, and writeDescriptor can switch the statement to datatype 11
 * when a forced conversion is requested.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.DB2DataReal;
import com.obvivio.jdbc.db2.data.DecimalData;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaProtocolBase;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

public class RealType extends PaddedType
{

	private  static String footprint="$Revision: #2 $";

  @Override  
  public final void initDescriptor(DrdaStatement statement,int length,int precision,int scale,long dataLength)
  {
    // int sendOffset, int sqlStatementIndex, int resultSetConcurrency, int resultSetType, int sendLength
    statement.sendOffset=7;
    statement.sqlStatementIndex=13;
    statement.resultSetConcurrency=4;
    statement.resultSetType=0;
    statement.sendLength=0;
  }
  
  /***************************************************************************
   * configure()
   * 
   * <p>An 8 byte length is handled by the type 10 datatype instead.
   * 
   * @param length - length of the data item
   * 
   * @return The appropriate concrete data type for this descriptor
   *
   ***************************************************************************/
  @Override  
  public AbstractDrdaType configure(boolean isDesc,int length,int ccsid)
  {
    // Only a length of exactly 8 switches datatype; 4 or any other length keeps this one.
    if (length==8)
      return session.getDatatype(10);
    return  this;
  }
  

  @Override  
  public Db2DataAccessor createValue(DrdaStatement statement)
  {
    // Each call returns a new accessor bound to the base connection; the statement argument is not
    // used.
    return  new DB2DataReal(((ConnectionContext)session.connection).baseConnection);
  }

  public RealType(DrdaConnection session)
  {
    super(session,(short)12,480,"REAL",Types.REAL);
    // maxBytes and descriptorLength of 4 match the size of a 32-bit float.
    this.maxBytes =4;
    this.descriptorLength = 4;
  }
  
  @Override  
  public final boolean readBoolean(DrdaDssReader reader,DrdaStatement statement) throws SQLException, DbUtilException
  {
    // Any nonzero value reads as true; NaN also compares unequal to 0, so it reads as true.
    return readFloat(reader,statement)!=0;
  }

  @Override  
  public final void writeBoolean(DrdaRequest2 request,DrdaOutputBuffer writer,
                                 DrdaStatement statement,boolean b) throws DbUtilException, SQLException
  {
    this.writeFloat(request, writer, statement,b?1:0);
  }

  @Override  
  public final byte readByte(DrdaDssReader reader,DrdaStatement statement) throws SQLException, DbUtilException
  {
    // Java converts float to byte through int, so 300.7f becomes 300 and then 44.
    return (byte) readFloat(reader,statement);
  }

  @Override  
  public final void writeByte(DrdaRequest2 request,DrdaOutputBuffer writer,DrdaStatement statement,byte b) throws DbUtilException, SQLException
  {
    this.writeFloat(request, writer, statement,b);
  }

  @Override  
  public final short readShort(DrdaDssReader reader,DrdaStatement statement) throws SQLException, DbUtilException
  {
    return (short) readFloat(reader,statement);
  }

  @Override  
  public final void writeShort(DrdaRequest2 request,DrdaOutputBuffer writer,DrdaStatement statement,short s) throws DbUtilException, SQLException
  {
    this.writeFloat(request, writer, statement,s);
  }

  @Override  
  public final int readInt(DrdaDssReader reader,DrdaStatement statement) throws SQLException, DbUtilException
  {
    // The cast saturates: 3e10f reads as Integer.MAX_VALUE and NaN as 0.
    return (int) readFloat(reader,statement);
  }

  @Override  
  public final void writeInt(DrdaRequest2 request,DrdaOutputBuffer writer,DrdaStatement statement,int i) throws DbUtilException, SQLException
  {
    this.writeFloat(request, writer, statement,i);
  }

  @Override  
  public final long readLong(DrdaDssReader reader,DrdaStatement statement) throws SQLException, DbUtilException
  {
    // The cast saturates at the long bounds and turns NaN into 0.
    return (long) readFloat(reader,statement);
  }

  @Override  
  public final void writeLong(DrdaRequest2 request,DrdaOutputBuffer writer,DrdaStatement statement, long l) throws DbUtilException, SQLException
  {
    // The long is rounded to float precision, so 16777217 is written as 16777216.0.
    this.writeFloat(request, writer, statement,l);
  }

  @Override  
  public final float readFloat(DrdaDssReader reader,DrdaStatement statement) throws DbUtilException, SQLException
  {
    // On LUW the four bytes are read as an int, passed through fromWireOrder, and then
    // reinterpreted bit for bit by intBitsToFloat, with no numeric conversion.
    if (session.isLuw())
    {
      int value = reader.readIntValue();

      value = DrdaConstants2.fromWireOrder(value);

      return Float.intBitsToFloat(value);

    }
    // Other servers take the reader's own float decoding.
    return reader.readFloat();
  }

  @Override  
  public final void writeFloat(DrdaRequest2 request,DrdaOutputBuffer writer,DrdaStatement statement, float f) throws DbUtilException, SQLException
  {
    writer.writeFloat(f);
  }

  @Override  
  public final double readDouble(DrdaDssReader reader,DrdaStatement statement) throws DbUtilException, SQLException
  {
    // Widening float to double is exact, so no precision is lost.
    return readFloat(reader,statement);
  }

  @Override  
  public final void writeDouble(DrdaRequest2 request,DrdaOutputBuffer writer,DrdaStatement statement, double d) throws DbUtilException, SQLException
  {
    // The cast rounds to the nearest float, so 0.1 is sent as about 0.10000000149.
    writeFloat(request, writer, statement,(float)d);
  }

  @Override  
  public final BigDecimal readDecimal(DrdaDssReader reader,DrdaStatement statement) throws SQLException, DbUtilException
  {
    // The float is widened and expanded exactly, so 0.1f reads as 0.100000001490116119384765625.
    return new BigDecimal(readFloat(reader,statement));
  }

  @Override  
  public final void writeDecimal(DrdaRequest2 request,DrdaOutputBuffer writer,DrdaStatement statement, BigDecimal bd) throws SQLException, DbUtilException
  {
    // numeric overflow
    if (bd.compareTo(DecimalData.maxFloat)>0||bd.compareTo(DecimalData.minFloat)<0)
      throw session.exceptionFactory.create(6104);
    // The value is checked against the float bounds held by DecimalData before narrowing, so
    // out-of-range values raise 6104 instead of being written.
    this.writeFloat(request, writer, statement,bd.floatValue());
  }

  @Override  
  public final String readString(DrdaDssReader reader,DrdaStatement statement) throws SQLException, DbUtilException
  {
    // Float.toString uses exponent form for large values, for example 1.0E10.
    return Float.toString(readFloat(reader,statement));
  }

  @Override  
  public final void writeString(DrdaRequest2 request,DrdaOutputBuffer writer,DrdaStatement statement,String s) throws SQLException, DbUtilException
  {
    try
    {
      // Float.parseFloat accepts forms such as "1e3" and "NaN" and trims surrounding whitespace.
      this.writeFloat(request, writer, statement,Float.parseFloat(s));
    }
    catch (NumberFormatException nfe)
    {
      // A parse failure becomes the conversion error of the statement's current data type.
      throw statement.dataType.conversionException();
    }
  }

/***************************************************************************
* writeDescriptor() Called when writing the parameter descriptor for execute.
* When a forced conversion is requested and fallback is not active, the
* parameter is described as the type 11 datatype with length 8 instead.
* 
* @param request - the protocol */
@Override  
public final boolean writeDescriptor(DrdaRequest2 request,DrdaStatement statement,Db2DataAccessor value,byte[] buffer,int offset,boolean forceSPConversion) throws DbUtilException, SQLException    
{
	// statement.dataType is replaced in place, so later calls that read it get type 11 rather than
	// this REAL type.
	if (forceSPConversion && ! ((DrdaProtocolBase)request).fallbackActive)
  {
    // rewrite the descriptor
    statement.dataType = ((DrdaProtocolBase)request).connection.getDatatype(11);
    statement.dataType.initDescriptor(statement,8,0,0,0L);
    // let the new datatype write the descriptor
    statement.dataType.writeDescriptor(request,statement,value,buffer,offset,forceSPConversion);
    // Returns true whatever the replacement type's writeDescriptor returned.
    return true;
  }
  
  // Without a forced conversion, or while fallback is active, the inherited descriptor logic runs
  // unchanged.
  return super.writeDescriptor(request,statement,value,buffer,offset,forceSPConversion);
  
}

  
}
