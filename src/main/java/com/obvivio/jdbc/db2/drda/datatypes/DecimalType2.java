package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.Platform;
import com.obvivio.jdbc.db2.data.DB2DataDecimal;
import com.obvivio.jdbc.db2.data.DB2DataDouble;
import com.obvivio.jdbc.db2.data.DB2DataReal;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.data.ObjectData;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaProtocolBase;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * DRDA Type and Descriptor for DB2 DECIMAL type.
 * <p>
 * Values are carried as packed decimal described by a precision and a scale.
 * A local buffer is kept so that values which are not wholly available in the
 * reader's current buffer can be read without reallocating each time.
 * </p>
 * <p>
 * The value holder for this type is DB2DataDecimal and uses a BigDecimal for I/O.
 * </p>
 *
 * @see com.obvivio.jdbc.db2.data.DB2DataDecimal
 */
public class DecimalType2 extends PaddedType
{
      /** Revision tag */
   private static String revision = "$Revision: #1 $";

      /** Buffer used in streaming operations */
   private byte buffer [] = DrdaConstants2.EMPTY;

      /** 
       * Constructor calls super and configures for non-data-related metadata.
       *
       * @param c - handle to parent Connection
       */
   public DecimalType2(DrdaConnection c)
   {
      // These defaults are the same 15 and 5 that writeDescriptor uses when a value supplies no
      // precision or scale of its own.
      super(c, (short) 14, 484, "DECIMAL", Types.DECIMAL);

         // default precision and scale
      precisionValue = 15;
      scale = 5;
   }

      /** 
       * Configure self for column data metadata.
       * 
       * @param isNullable - column nullable
       * @param precision - column precision
       * @param scale - column scale
       * @return <code>AbstractDrdaType</code> metadata for the column
       */
   @Override
   public AbstractDrdaType configure(boolean isNullable, int precision, int scale)
   {
      // Precision and scale are not used here; the returned type receives them later through
      // initDescriptor.
      if (isNullable)
      {
            // nullable columns use the nullable decimal type
         return session.getDatatype(16);
      }
      else
      {
         return this;
      }
   }

      /**
       * Initialize descriptor with the precision and scale of the value.
       * <p>
       * Precision and byte lengths are only updated for prepared statements
       * or when the new precision is larger than the current one.
       * </p>
       * 
       * @param db2DrdaSiteStatement - statement descriptor to update
       * @param length - unused
       * @param precision - decimal precision
       * @param scale - decimal scale
       */
   @Override
   public final void initDescriptor(DrdaStatement db2DrdaSiteStatement, int length, int precision, int scale, long l)
   {
      // For a prepared statement the new precision always replaces the old one. Otherwise
      // precision only grows, so a narrower later value never shrinks the descriptor. Scale, set
      // below, is replaced every time.
      if (db2DrdaSiteStatement.isPrepared || db2DrdaSiteStatement.sendOffset < precision)
      {
            // sendOffset tracks the precision
         db2DrdaSiteStatement.sendOffset = precision;
         db2DrdaSiteStatement.sqlStatementIndex = precision + 3;
            // packed decimal byte length
         db2DrdaSiteStatement.resultSetConcurrency = precision / 2 + 1;
      }
      // Scale is kept twice. resultSetType is the scale that readDecimal and readString decode
      // with, and sendLength is the scale that writeDecimal, createValue and the descriptor use.
      db2DrdaSiteStatement.resultSetType = scale;
         // sendLength tracks the scale
      db2DrdaSiteStatement.sendLength = scale;
   }

      /** 
       * Always returns DB2DataDecimal for use with BigDecimal.
       *
       * @param db2DrdaSiteStatement - supplies byte length and scale
       */
   @Override
   public com.obvivio.jdbc.db2.data.Db2DataAccessor createValue(DrdaStatement db2DrdaSiteStatement)
   {
      // Byte length comes from resultSetConcurrency and scale from sendLength, both set by
      // initDescriptor, so initDescriptor must run before this.
      return new DB2DataDecimal(((ConnectionContext)this.session.connection).baseConnection, 
                                db2DrdaSiteStatement.resultSetConcurrency, 
                                db2DrdaSiteStatement.sendLength);
   }

// *************************************************************
// *                   BYTES operations                        *
// *************************************************************
 
      /** 
       * This method reads column data from the buffers.
       * 
       * @param reader - buffers containing DRDA data from the database.
       * @param db2DrdaSiteStatement - unused
       * @param data - holding area for column data
       * @param offset - offset in data
       * @param bytesToRead - bytes to read into data
       */
   @Override
   public final int readBytes(com.obvivio.jdbc.db2.drda.DrdaDssReader reader, DrdaStatement db2DrdaSiteStatement, byte data [], int offset, int bytesToRead) throws com.obvivio.db2util.DbUtilException, SQLException
   {
      // Raw packed bytes pass through unchanged; bytesToRead is not checked against the column's
      // byte length.
      return reader.readBytes(data, offset, bytesToRead);
   }

      /** 
       * This method sends bytesToWrite to the database.
       * 
       * @param request - unused
       * @param out - outgoing buffer to put data into
       * @param db2DrdaSiteStatement - unused
       * @param data - bytes to write to database
       * @param offset - offset in data
       * @param bytesToWrite - length in data
       */
   @Override
   public final void writeBytes(DrdaRequest2 request, com.obvivio.jdbc.db2.drda.DrdaOutputBuffer out, DrdaStatement db2DrdaSiteStatement, byte data [], int offset, int bytesToWrite) throws com.obvivio.db2util.DbUtilException, SQLException
   {
      out.writeBytesRange(data, offset, bytesToWrite);
   }

// *************************************************************
// *                   BOOLEAN operations                      *
// *************************************************************
  
      /**
       * Read data as integral value then convert.
       *
       * @return (long) data != 0
       */
   @Override
   public final boolean readBoolean(com.obvivio.jdbc.db2.drda.DrdaDssReader reader, DrdaStatement db2DrdaSiteStatement) throws SQLException,com.obvivio.db2util.DbUtilException
   {
      // longValue drops the fraction, so 0.5 and -0.9 both read as false.
      return this.readDecimal(reader, db2DrdaSiteStatement).longValue() != 0;
   }

      /** 
       * Convert boolean for decimal and write.
       *
       * @param data - (data ? 1 : 0)
       */
   @Override
   public final void writeBoolean(DrdaRequest2 request, com.obvivio.jdbc.db2.drda.DrdaOutputBuffer out, DrdaStatement db2DrdaSiteStatement, boolean data) throws com.obvivio.db2util.DbUtilException, SQLException
   {
      this.writeDecimal(request, out, db2DrdaSiteStatement, data ? (BigDecimal.ONE) : (BigDecimal.ZERO));
   }

// *************************************************************
// *                   BYTE operations                         *
// *************************************************************
  
      /**
       * Read data as integral value then convert.
       *
       * @return the bytevalue of decimal data read
       */
   @Override
   public final byte readByte(com.obvivio.jdbc.db2.drda.DrdaDssReader reader, DrdaStatement db2DrdaSiteStatement) throws SQLException, com.obvivio.db2util.DbUtilException
   {
      // byteValue drops the fraction and keeps only the low 8 bits: 300 reads as 44, and 1.9 reads
      // as 1.
      return this.readDecimal(reader, db2DrdaSiteStatement).byteValue();
   }

      /** 
       * Convert integral for decimal and write.
       *
       * @param data - integral value to put into decimal format
       */
   @Override
   public final void writeByte(DrdaRequest2 request, com.obvivio.jdbc.db2.drda.DrdaOutputBuffer out, DrdaStatement db2DrdaSiteStatement, byte data) throws com.obvivio.db2util.DbUtilException, SQLException
   {
      this.writeDecimal(request, out, db2DrdaSiteStatement, new BigDecimal(data));
   }

// *************************************************************
// *                   SHORT operations                        *
// *************************************************************
  
      /**
       * Read data as integral value then convert.
       *
       * @return the shortvalue of decimal data read
       */
   @Override
   public final short readShort(com.obvivio.jdbc.db2.drda.DrdaDssReader reader, DrdaStatement db2DrdaSiteStatement) throws SQLException, com.obvivio.db2util.DbUtilException
   {
      // The fraction is dropped and the low 16 bits are kept: 70000 reads as 4464.
      return this.readDecimal(reader, db2DrdaSiteStatement).shortValue();
   }

      /** 
       * Convert integral for decimal and write.
       *
       * @param data - integral value to put into decimal format
       */
   @Override
   public final void writeShort(DrdaRequest2 request, com.obvivio.jdbc.db2.drda.DrdaOutputBuffer out, DrdaStatement db2DrdaSiteStatement, short data) throws com.obvivio.db2util.DbUtilException, SQLException
   {
      this.writeDecimal(request, out, db2DrdaSiteStatement, new BigDecimal(data));
   }

// *************************************************************
// *                    INT operations                         *
// *************************************************************
  
      /**
       * Read data as integral value then convert.
       *
       * @return the integer value of decimal data read
       */
   @Override
   public final int readInt(com.obvivio.jdbc.db2.drda.DrdaDssReader reader, DrdaStatement db2DrdaSiteStatement) throws SQLException, com.obvivio.db2util.DbUtilException
   {
      // The fraction is dropped and only the low 32 bits are kept, so values outside the int range
      // come back altered.
      return this.readDecimal(reader, db2DrdaSiteStatement).intValue();
   }

      /** 
       * Convert integral for decimal and write.
       *
       * @param data - integral value to put into decimal format
       */
   @Override
   public final void writeInt(DrdaRequest2 request, com.obvivio.jdbc.db2.drda.DrdaOutputBuffer out, DrdaStatement db2DrdaSiteStatement, int data) throws com.obvivio.db2util.DbUtilException, SQLException
   {
      this.writeDecimal(request, out, db2DrdaSiteStatement, new BigDecimal(data));
   }

// *************************************************************
// *                   LONG operations                         *
// *************************************************************
  
      /**
       * Read data as integral value then convert.
       *
       * @return the long value of decimal data read
       */
   @Override
   public final long readLong(com.obvivio.jdbc.db2.drda.DrdaDssReader reader, DrdaStatement db2DrdaSiteStatement) throws SQLException, com.obvivio.db2util.DbUtilException
   {
      // The fraction is dropped and only the low 64 bits are kept.
      return this.readDecimal(reader, db2DrdaSiteStatement).longValue();
   }

      /** 
       * Convert integral for decimal and write.
       *
       * @param data - integral value to put into decimal format
       */
   @Override
   public final void writeLong(DrdaRequest2 request, com.obvivio.jdbc.db2.drda.DrdaOutputBuffer out, DrdaStatement db2DrdaSiteStatement, long data) throws com.obvivio.db2util.DbUtilException, SQLException
   {
      this.writeDecimal(request, out, db2DrdaSiteStatement, new BigDecimal(data));
   }

// *************************************************************
// *                   FLOAT operations                        *
// *************************************************************
  
      /**
       * Read data as float value.
       *
       * @return floatValue() of decimal data read
       */
   @Override
   public final float readFloat(com.obvivio.jdbc.db2.drda.DrdaDssReader reader, DrdaStatement db2DrdaSiteStatement) throws SQLException, com.obvivio.db2util.DbUtilException
   {
      // Magnitudes beyond the float range come back as infinity, and digits past float precision
      // are rounded.
      return this.readDecimal(reader, db2DrdaSiteStatement).floatValue();
   }

      /** 
       * Convert float for decimal and write.
       *
       * @param data - float value to put into decimal format
       */
   @Override
   public final void writeFloat(DrdaRequest2 request, com.obvivio.jdbc.db2.drda.DrdaOutputBuffer out, DrdaStatement db2DrdaSiteStatement, float data) throws SQLException, com.obvivio.db2util.DbUtilException
   {
      // new BigDecimal(float) widens the value to double and keeps its exact binary value, so 0.1f
      // is sent from 0.100000001490116119384765625. NaN and infinities throw NumberFormatException
      // here. writeDescriptor moves such values to another type only when extended types are in
      // use.
      this.writeDecimal(request, out, db2DrdaSiteStatement, new BigDecimal(data));
   }

// *************************************************************
// *                   DOUBLE operations                       *
// *************************************************************
  
      /**
       * Read data as double value.
       *
       * @return doubleValue() of decimal data read
       */
   @Override
   public final double readDouble(com.obvivio.jdbc.db2.drda.DrdaDssReader reader, DrdaStatement db2DrdaSiteStatement) throws com.obvivio.db2util.DbUtilException, SQLException
   {
      return this.readDecimal(reader, db2DrdaSiteStatement).doubleValue();
   }

      /** 
       * Convert double for decimal and write.
       *
       * @param data - double value to put into decimal format
       */
   @Override
   public final void writeDouble(DrdaRequest2 request, com.obvivio.jdbc.db2.drda.DrdaOutputBuffer out, DrdaStatement db2DrdaSiteStatement, double data) throws com.obvivio.db2util.DbUtilException, SQLException
   {
      // The exact binary value is kept, so 0.1 becomes
      // 0.1000000000000000055511151231257827021181583404541015625. NaN and infinities throw
      // NumberFormatException.
      this.writeDecimal(request, out, db2DrdaSiteStatement, new BigDecimal(data));
   }

// *************************************************************
// *                   DECIMAL operations                      *
// *************************************************************
  
      /**
       * Read decimal from stream using decoding algorithm.
       *
       * @return decimal value from reader's stream.
       */
   @Override
   public final BigDecimal readDecimal(com.obvivio.jdbc.db2.drda.DrdaDssReader reader, DrdaStatement db2DrdaSiteStatement) throws SQLException, com.obvivio.db2util.DbUtilException
   {
      // resultSetConcurrency holds the packed byte length set by initDescriptor, and resultSetType
      // holds the scale.
      int byteLength = db2DrdaSiteStatement.resultSetConcurrency;

      // When the whole value is already in the reader's current buffer, it is decoded in place
      // without a copy.
      if (reader.getAvailableBytes() >= byteLength)
      {
         BigDecimal decimal = session.typeIndexMapper.toBigDecimal(reader.getCurrentBuffer(), reader.getCurrentPosition(), byteLength, db2DrdaSiteStatement.resultSetType);
 
         // Advance only after decoding, because decoding reads from the current position.
         reader.advance(byteLength);
         return decimal;
      }
      else
      {
         // The copy buffer only ever grows and is kept for later values. It is this class's own
         // field, separate from PaddedType's zero-filled padding buffer, so reads never disturb
         // the padding.
         if (buffer.length < byteLength)
         {
            this.buffer = new byte[byteLength];
         }
         // readBytes gathers a value that is not wholly in the current buffer.
         reader.readBytes(buffer,0,byteLength);
         return session.typeIndexMapper.toBigDecimal(this.buffer, 0, byteLength, db2DrdaSiteStatement.resultSetType);
       }
   }

      /** 
       * Write encoded decimal data to writer's stream.
       *
       * @param data - decimal value to encode for stream
       */
   @Override
   public final void writeDecimal(DrdaRequest2 request, com.obvivio.jdbc.db2.drda.DrdaOutputBuffer out, DrdaStatement db2DrdaSiteStatement, BigDecimal data) throws SQLException, com.obvivio.db2util.DbUtilException
   {
      out.writeBytes(session.typeIndexMapper.encodeDecimal(data, db2DrdaSiteStatement.sendOffset, db2DrdaSiteStatement.sendLength));
   }

// *************************************************************
// *                   STRING operations                       *
// *************************************************************
  
      /**
       * Read decimal from stream using decoding algorithm as string.
       *
       * @return string value from reader's decimal data.
       */
   @Override
   public final String readString(com.obvivio.jdbc.db2.drda.DrdaDssReader reader, DrdaStatement db2DrdaSiteStatement) throws SQLException, com.obvivio.db2util.DbUtilException
   {
      // This uses the same in-place or copied read as readDecimal. The byte length is taken from
      // resultSetConcurrency and the scale from resultSetType.
      int byteLength = db2DrdaSiteStatement.resultSetConcurrency;

      if (reader.getAvailableBytes() >= byteLength)
      {
         String aString = session.typeIndexMapper.decodeString(reader.getCurrentBuffer(), reader.getCurrentPosition(), byteLength, db2DrdaSiteStatement.resultSetType);
 
         reader.advance(byteLength);
         return aString;
      }
      else
      {
         if (buffer.length < byteLength)
         {
            this.buffer = new byte[byteLength];
         }
         reader.readBytes(buffer,0,byteLength);
         return session.typeIndexMapper.decodeString(this.buffer, 0, byteLength, db2DrdaSiteStatement.resultSetType);
       }
   }

      /** 
       * Convert string to decimal.
       *
       * @param data - string value to encode into decimal data
       */
   @Override
   public final void writeString(DrdaRequest2 request, com.obvivio.jdbc.db2.drda.DrdaOutputBuffer out, DrdaStatement db2DrdaSiteStatement, String data) throws SQLException, com.obvivio.db2util.DbUtilException
   {
      // BigDecimal(String) accepts no surrounding spaces. " 1.5" throws NumberFormatException, and
      // a null string throws NullPointerException.
      writeDecimal(request, out, db2DrdaSiteStatement, new BigDecimal(data));
   }

// *************************************************************
// *                   LENGTH operations                       *
// *************************************************************

      /**
       * This method reads the precision and scale bytes for a decimal value and
       * initializes the statement's descriptor with them.
       *
       * @param db2DrdaSiteStatement - statement to update
       * @param data - byte[] holding length data
       * @param offset - offset in data
       * @see #initDescriptor
       */
   @Override
   public final void readLength(DrdaRequest2 request, DrdaStatement db2DrdaSiteStatement, byte data [], int offset) throws com.obvivio.db2util.DbUtilException, SQLException
   {
      // Precision and scale arrive as signed bytes. Packed length is precision / 2 + 1: precision
      // 15 gives 8 bytes (15 digits plus a sign nibble), and precision 14 also gives 8.
      byte precision = data[offset++], scale = data[offset];
         // packed decimal byte length
      int maxLength = ((precision / 2) + 1);
      // The call goes through the statement's current dataType, so a type chosen by configure
      // applies its own descriptor rules.
      db2DrdaSiteStatement.dataType.initDescriptor(db2DrdaSiteStatement, maxLength, precision, scale, 0L);

      // Once this is set, writeDescriptor keeps this server-described precision and scale unless
      // extended types are used.
      db2DrdaSiteStatement.hasDescriptor = true;
   }

      /**
       * This method creates the column data header for descriptor for this type.
       * <p>
       * The precision and scale are taken from the current value where it is a decimal.
       * When extended types are allowed and the value cannot be sent as a decimal
       * (a decimal of more than 31 digits, or an infinite or NaN double or real),
       * the statement is switched to another type which writes the descriptor instead.
       * </p>
       *
       * @param data - pre-allocated byte[] for column descriptor
       * @return true if another type wrote the descriptor
       * @exception com.obvivio.db2util.DbUtilException for invalid DRDAType and JDBC/ODBCType
       * @exception SQLException for driver configuration settings
       */
   @Override
   public final boolean writeDescriptor(DrdaRequest2 request, DrdaStatement db2DrdaSiteStatement, Db2DataAccessor accessor, byte data [], int offset, boolean extended) throws com.obvivio.db2util.DbUtilException, SQLException
   {
         // statements which already have a descriptor keep it unless extended types are used
      if (!db2DrdaSiteStatement.hasDescriptor || ((DrdaProtocolBase)request).useExtendedTypes)
      {
         // These defaults are sent for a null value, or for a value of any kind other than the
         // three inspected below.
         int precision = 15, scale = 5, recommendedType = 0;
         if (accessor != null && !accessor.isNull())
         {
            if (accessor.matchesType(8))
            {
                  // create String, measure precision, scale
               BigDecimal bd = ((ObjectData)accessor).getBigDecimal();
               String stringValue;
               // Precision is counted from the characters of this string. The count is only right
               // if the string holds nothing but digits, at most a leading minus and at most one
               // decimal point.
               if (Platform.getJavaVersion() >= 1.5)
               {
                  stringValue = DrdaConstants2.formatDecimal(bd);
               }
               else
               {
                  stringValue = bd.toString();
               }
               scale = bd.scale();
               // A negative scale, as in 1E+3 (scale -3), is sent as 0.
               if (scale < 0)
               {
                  scale = 0;
               }
               // For example, -123.45 gives "-123.45", 7 characters; dropping the sign and the
               // point leaves precision 5 with scale 2. A leading zero counts, so 0.05 gives
               // precision 3 and scale 2.
               precision = stringValue.length();
               boolean isNegative = (bd.signum() == -1);
               
                  // take the negative sign out of consideration
               if (isNegative)
               {
                  precision--;
               }
                  // take the decimal point out of consideration
               if (scale > 0)
               {
                  precision--;
               }
                  // more than 31 digits cannot be sent as a decimal
               if (precision > 31)
               {
                  // This only flags the value. The type changes below only when extended is true;
                  // otherwise the measured precision is sent as it is.
                  recommendedType = 1;
               }
            }
            else if (accessor.matchesType(7))
            {
               double value = ((DB2DataDouble)accessor).getDouble();
               // NaN never equals itself under ==, so it is matched by bit pattern instead.
               if (value == Double.POSITIVE_INFINITY || 
                   value == Double.NEGATIVE_INFINITY ||  
                   Double.doubleToLongBits(value) == 9221120237041090560L)
               {
                  recommendedType = 1;
               }                  
            }
            else if (accessor.matchesType(6))
            {
               float value = ((DB2DataReal)accessor).getFloat();
               if (value == Float.POSITIVE_INFINITY || 
                   value == Float.NEGATIVE_INFINITY || 
                   Float.floatToIntBits(value) == 2143289344)
               {
                  recommendedType = 1;
               }
            }
         }
         // This runs before any switch, so the statement holds this value's precision and scale.
         // For an unprepared statement, precision still only grows.
         initDescriptor(db2DrdaSiteStatement, 0, precision, scale, 0L);
         if (extended && recommendedType != 0)
         {
            // The replacement type becomes the statement's dataType for later writes and writes
            // its own descriptor into the same slot. The length passed to it depends on
            // supportsLargeDecimals.
            if (session.supportsLargeDecimals)
            {
               db2DrdaSiteStatement.dataType =  ((DrdaProtocolBase)request).connection.getDatatype(187);
               db2DrdaSiteStatement.dataType.initDescriptor(db2DrdaSiteStatement, 16, 0, 0, 0L);
               db2DrdaSiteStatement.dataType.writeDescriptor(request, db2DrdaSiteStatement, accessor, data, offset, extended);
            }
            else
            {
               db2DrdaSiteStatement.dataType = ((DrdaProtocolBase)request).connection.getDatatype(11);
               db2DrdaSiteStatement.dataType.initDescriptor(db2DrdaSiteStatement, 8, 0, 0, 0L);
               db2DrdaSiteStatement.dataType.writeDescriptor(request, db2DrdaSiteStatement, accessor, data, offset, extended);
            }
            // True tells the caller that the replacement type wrote the descriptor, so the three
            // bytes below are skipped.
            return true;
         }
      }

         // type, adding 1 for a nullable prepared parameter
      data[offset] = (byte)(db2DrdaSiteStatement.dataType.sqlType + ((nullable || !db2DrdaSiteStatement.isPrepared) ? 0 : 1));
         // precision
      data[++offset] = (byte)db2DrdaSiteStatement.sendOffset;
         // scale
      data[++offset] = (byte)db2DrdaSiteStatement.sendLength;
      // The descriptor is three bytes: type, precision and scale. Each is cast to a single byte.
      return false;
   }
}
