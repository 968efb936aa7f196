/*
 * Handles a four-byte INTEGER on the DRDA wire. Every write funnels into writeInt, which puts the
 * int into the output buffer, and every read starts from the reader's readIntValue. Wider Java
 * values are range-checked and raise the session's error 6104 when they fall outside the range.
 * Narrower values are widened, and reads into them are cast down.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.DB2DataInteger;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.data.DecimalData;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

public class IntegerType extends PaddedType {
   private static String revision = "$Revision: #1 $";

   public IntegerType(DrdaConnection conn) {
      // The value always takes four bytes, which matches maxBytes and descriptorLength.
      super(conn, (short)2, 496, "INTEGER", Types.INTEGER);
      this.maxBytes = 4;
      this.descriptorLength = 4;
   }

   @Override
   public final void initDescriptor(DrdaStatement stmt, int length, int precision, int scale, long dataLength) {
      stmt.sqlStatementIndex = 10;
      stmt.sendOffset = 11;
      stmt.resultSetConcurrency = 4;
      stmt.resultSetType = 0;
      stmt.sendLength = 0;
   }

   @Override
   public Db2DataAccessor createValue(DrdaStatement stmt) {
      return new DB2DataInteger(((ConnectionContext)this.session.connection).baseConnection);
   }

   @Override
   public final boolean readBoolean(DrdaDssReader dr, DrdaStatement stmt) throws SQLException, DbUtilException {
      // Any nonzero value reads as true; writeBoolean sends 1 or 0.
      return dr.readIntValue() != 0;
   }

   @Override
   public final void writeBoolean(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, boolean value) throws DbUtilException, SQLException {
      this.writeInt(req, buf, stmt, value?1:0);
   }

   @Override
   public final byte readByte(DrdaDssReader dr, DrdaStatement stmt) throws SQLException, DbUtilException {
      // The narrowing cast keeps only the low bits: 300 read as a byte gives 44, and 70000 read as
      // a short gives 4464.
      return (byte)dr.readIntValue();
   }

   @Override
   public final void writeByte(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, byte value) throws DbUtilException, SQLException {
      this.writeInt(req, buf, stmt, value);
   }

   @Override
   public final short readShort(DrdaDssReader dr, DrdaStatement stmt) throws SQLException, DbUtilException {
      return (short)dr.readIntValue();
   }

   @Override
   public final void writeShort(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, short value) throws DbUtilException, SQLException {
      this.writeInt(req, buf, stmt, value);
   }

   @Override
   public final int readInt(DrdaDssReader dr, DrdaStatement stmt) throws DbUtilException, SQLException {
      return dr.readIntValue();
   }

   @Override
   public final void writeInt(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, int value) throws DbUtilException, SQLException {
      // The only place bytes are written; all other setters convert the value and route it here.
      buf.writeInt(value);
   }

   @Override
   public final long readLong(DrdaDssReader dr, DrdaStatement stmt) throws DbUtilException, SQLException {
      return dr.readIntValue();
   }

   @Override
   public final void writeLong(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, long value) throws DbUtilException, SQLException {
      // Accepted only within the int range, so 2147483648L is refused with error 6104.
      if(value >= -2147483648L && value <= 2147483647L) {
         this.writeInt(req, buf, stmt, (int)value);
      } else {
         throw this.session.exceptionFactory.create(6104);
      }
   }

   @Override
   public final float readFloat(DrdaDssReader dr, DrdaStatement stmt) throws SQLException, DbUtilException {
      return (float)dr.readIntValue();
   }

   @Override
   public final void writeFloat(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, float value) throws SQLException, DbUtilException {
      // Inside the float bounds, the cast drops the fraction toward zero, so -7.9f is sent as -7.
      if(!(value < -2.14748365E9F) && !(value > 2.14748365E9F)) {
         this.writeInt(req, buf, stmt, (int)value);
      } else {
         throw this.session.exceptionFactory.create(6104);
      }
   }

   @Override
   public final double readDouble(DrdaDssReader dr, DrdaStatement stmt) throws DbUtilException, SQLException {
      return (double)dr.readIntValue();
   }

   @Override
   public final void writeDouble(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, double value) throws DbUtilException, SQLException {
      // Inclusive int limits; 3.7 is sent as 3 and -3.7 as -3.
      if(!(value < -2.147483648E9D) && !(value > 2.147483647E9D)) {
         this.writeInt(req, buf, stmt, (int)value);
      } else {
         throw this.session.exceptionFactory.create(6104);
      }
   }

   @Override
   public final BigDecimal readDecimal(DrdaDssReader dr, DrdaStatement stmt) throws SQLException, DbUtilException {
      // Builds a decimal of scale 0 from the int.
      return new BigDecimal(dr.readIntValue());
   }

   @Override
   public final void writeDecimal(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, BigDecimal value) throws SQLException, DbUtilException {
      // Accepted between DecimalData.minInt and maxInt inclusive; intValue drops any fraction, so
      // 12.75 is sent as 12.
      if(value.compareTo(DecimalData.maxInt) <= 0 && value.compareTo(DecimalData.minInt) >= 0) {
         this.writeInt(req, buf, stmt, value.intValue());
      } else {
         throw this.session.exceptionFactory.create(6104);
      }
   }

   @Override
   public final String readString(DrdaDssReader dr, DrdaStatement stmt) throws SQLException, DbUtilException {
      return Integer.toString(dr.readIntValue());
   }

   @Override
   public final void writeString(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, String value) throws SQLException, DbUtilException {
      try {
         // Only plain integer text parses: "12.5" or " 12" throw NumberFormatException, which
         // becomes the statement type's conversion error.
         this.writeInt(req, buf, stmt, Integer.parseInt(value));
      } catch (NumberFormatException e) {
         throw stmt.dataType.conversionException();
      }
   }
}
