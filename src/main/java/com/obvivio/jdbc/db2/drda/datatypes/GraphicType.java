/*
 * Maps a fixed-width GRAPHIC column to the DRDA wire. The code treats stmt.resultSetConcurrency as
 * the width in characters and doubles it for the width in bytes. Each write encodes or copies the
 * value and rejects input that is too wide. It then fills the rest of the field from a lazily
 * built blank buffer, so the value takes the full byte width. Numbers, booleans, decimals and
 * date-time values become strings sent through writeString. writeDescriptor emits a three-byte
 * parameter descriptor, or hands the value to another type when it cannot be sent as this one.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.jdbc.db2.data.DB2StringData;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaLocalRequest;
import com.obvivio.jdbc.db2.drda.DrdaOutputBuffer;
import com.obvivio.jdbc.db2.drda.DrdaProtocolBase;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;
import com.obvivio.jdbc.db2base.DateTimeValue;
import com.obvivio.jdbc.db2base.DoubleFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

public class GraphicType extends PaddedType {
   private static String revision = "$Revision: #2 $";
   /**
    * Scratch array for DoubleFormatter; it starts as the shared DrdaConstants2.DEFAULT_CHARS and
    * writeDouble swaps in a 32-char array if it is shorter.
    */
   private char[] paddingChars;

   public GraphicType(DrdaConnection conn) {
      // The JDBC type is CHAR when the connection reports rowset support and NCHAR otherwise.
      super(conn, (short)54, 468, "GRAPHIC", conn.rowsetSupported?Types.CHAR:Types.NCHAR);
      this.paddingChars = DrdaConstants2.DEFAULT_CHARS;
      this.isCaseSensitive = true;
      this.streamable = true;
      this.variableLength = false;
      // The limit is 16382 when session.isQasPlatform() is true and 127 otherwise; it also sets
      // the descriptor length and the number of blanks in the padding buffer.
      if(this.session.isQasPlatform()) {
         this.maxBytes = 16382;
      } else {
         this.maxBytes = 127;
      }

      this.descriptorLength = this.maxBytes;
      this.defaultFormat = this.session.unicodeCcsidOverride;
      this.defaultConverter = this.session.unicodeCcsidConverter;
      this.defaultCharset = this.session.unicodeCcsidText;
      this.lobConverter = this.session.unicodeConverter;
   }

   @Override
   protected void isStreamable() {
      try {
         CcsidConverter converter = this.lobConverter;
         char[] blanks = new char[this.maxBytes];
         Arrays.fill(blanks, 0, blanks.length, ' ');
         this.buffer = converter.encode(blanks, 0, this.maxBytes);
      } catch (Exception e) {
         // If encoding throws, the fallback is 2 * maxBytes bytes, with a zero at even indexes and
         // 32 at odd ones; with maxBytes 127 that is 254 bytes.
         this.buffer = new byte[this.maxBytes << 1];

         for(int i = 0; i < this.buffer.length; ++i) {
            if((i & 1) == 0) {
               this.buffer[i] = 0;
            } else {
               this.buffer[i] = 32;
            }
         }
      }

   }

   @Override
   public Db2DataAccessor createValue(DrdaStatement stmt) {
      return new DB2StringData(((ConnectionContext)this.session.connection).baseConnection, stmt.resultSetConcurrency << 1);
   }

   @Override
   public final String readString(DrdaDssReader dr, DrdaStatement stmt) throws DbUtilException, SQLException {
      // Reads the whole fixed field, 2 * width bytes, and decodes it with the statement's text
      // converter.
      return dr.readStringWithConverter(stmt.resultSetConcurrency << 1, stmt.textConverter);
   }

   @Override
   public final void writeString(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, String value) throws DbUtilException, SQLException {
      // The limit counts characters: with width 10, an 11-character string is rejected before
      // anything reaches buf.
      if(value.length() > stmt.resultSetConcurrency) {
         throw this.truncationException();
      } else {
         int bytesWritten = buf.writeStringWithConverter(value, this.lobConverter);
         // The pad counts encoded bytes: width 10 with 12 bytes written leaves 8 bytes of blanks.
         int pad = (stmt.resultSetConcurrency << 1) - bytesWritten;
         if(pad > 0) {
            // The blank buffer is built on first use and reused by every write path after that.
            if(this.buffer == null) {
               this.isStreamable();
            }

            buf.writeBytesRange(this.buffer, 0, pad);
         }

      }
   }

   @Override
   public final int readChars(DrdaDssReader dr, DrdaStatement stmt, char[] dest, int offset, int length) throws DbUtilException, SQLException {
      // Always reads the full 2 * width bytes of the field into dest at offset.
      return dr.readChars(dest, offset, stmt.resultSetConcurrency << 1, stmt.textConverter);
   }

   @Override
   public final void writeChars(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, char[] value, int offset, int length) throws DbUtilException, SQLException {
      if(length > stmt.resultSetConcurrency) {
         throw this.truncationException();
      } else {
         int bytesWritten = buf.writeCharsWithConverter(value, offset, length, this.lobConverter);
         int pad = (stmt.resultSetConcurrency << 1) - bytesWritten;
         if(pad > 0) {
            if(this.buffer == null) {
               this.isStreamable();
            }

            buf.writeBytesRange(this.buffer, 0, pad);
         }

      }
   }

   @Override
   public final int readBytes(DrdaDssReader dr, DrdaStatement stmt, byte[] dest, int offset, int length) throws DbUtilException, SQLException {
      return dr.readBytes(dest, offset, stmt.resultSetConcurrency << 1);
   }

   @Override
   public final void writeBytes(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, byte[] value, int offset, int length) throws DbUtilException, SQLException {
      // Raw bytes are checked against the byte width: width 10 allows up to 20 bytes, which are
      // copied without conversion.
      if(length > stmt.resultSetConcurrency << 1) {
         throw this.truncationException();
      } else {
         buf.writeBytesRange(value, offset, length);
         int pad = (stmt.resultSetConcurrency << 1) - length;
         if(pad > 0) {
            if(this.buffer == null) {
               this.isStreamable();
            }

            buf.writeBytesRange(this.buffer, 0, pad);
         }

      }
   }

   @Override
   public final void writeRawBytes(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, byte[] value, int offset, int length) throws DbUtilException, SQLException {
      if(length > stmt.resultSetConcurrency << 1) {
         throw this.truncationException();
      } else {
         buf.writeBytesRange(value, offset, length);
         int pad = (stmt.resultSetConcurrency << 1) - length;
         if(pad > 0) {
            if(this.buffer == null) {
               this.isStreamable();
            }

            buf.writeBytesRange(this.buffer, 0, pad);
         }

      }
   }

   @Override
   public final void writeStream(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, InputStream stream) throws SQLException, DbUtilException {
      try {
         // Room for width * 2 + 1 bytes, because the reads below go straight into buf.buffer at
         // buf.position.
         buf.ensureCapacity((stmt.resultSetConcurrency << 1) + 1);
         if(stream.markSupported()) {
            stream.mark(2147483647);
         }

         // Reads at most width + 1 bytes, in as many reads as the stream needs. Receiving that extra
         // byte means the input is too long.
         int bytesWritten = stream.read(buf.buffer, buf.position, (stmt.resultSetConcurrency << 1) + 1);
         int read = bytesWritten;
         // Stops when a read returns 0 or -1, or once more than the byte width has arrived.
         while(read > 0 && bytesWritten <= stmt.resultSetConcurrency << 1) {
            read = stream.read(buf.buffer, buf.position + bytesWritten, (stmt.resultSetConcurrency << 1) + 1 - bytesWritten);
            if(read > 0) {
               bytesWritten += read;
            }
         }
         if(bytesWritten > stmt.resultSetConcurrency << 1) {
            throw this.truncationException();
         } else {
            // A value of -1 means the first read hit end of stream and the loop never ran, so
            // empty input gets a full blank pad.
            if(bytesWritten == -1) {
               bytesWritten = 0;
            }

            // The data went directly into the backing array, so position and length are moved by
            // hand.
            buf.position += bytesWritten;
            buf.length += bytesWritten;
            // The pad counts bytes: a width of 10 characters with 6 bytes read gives 20 - 6 = 14.
            int pad = (stmt.resultSetConcurrency << 1) - bytesWritten;
            if(pad > 0) {
               if(this.buffer == null) {
                  this.isStreamable();
               }

               buf.writeBytesRange(this.buffer, 0, pad);
            }

         }
      } catch (IOException e) {
         throw ((ConnectionContext)this.session.connection).exceptions.wrap(e);
      }
   }

   @Override
   public final void writeDate(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, DateTimeValue datetime) throws SQLException, DbUtilException {
      // Sends only the first ten characters of the value's string form; the two methods below send
      // the time part and the full string.
      this.writeString(req, buf, stmt, datetime.toString().substring(0, 10));
   }

   @Override
   public final void writeTruncatedObject(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, DateTimeValue datetime) throws SQLException, DbUtilException {
      this.writeString(req, buf, stmt, datetime.toTime().toString());
   }

   @Override
   public final void writeObjectLength(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, DateTimeValue value) throws SQLException, DbUtilException {
      this.writeString(req, buf, stmt, value.toString());
   }

   @Override
   public final void writeBoolean(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, boolean value) throws SQLException, DbUtilException {
      // "false" has five characters and would fail writeString's check at width 4, so narrow
      // columns get "t" or "f" instead.
      if(stmt.resultSetConcurrency < 5) {
         this.writeString(req, buf, stmt, value?"t":"f");
      } else {
         this.writeString(req, buf, stmt, Boolean.toString(value));
      }

   }

   @Override
   public final void writeByte(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, byte value) throws SQLException, DbUtilException {
      this.writeString(req, buf, stmt, Byte.toString(value));
   }

   @Override
   public final void writeShort(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, short value) throws SQLException, DbUtilException {
      this.writeString(req, buf, stmt, Short.toString(value));
   }

   @Override
   public final void writeInt(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, int value) throws SQLException, DbUtilException {
      this.writeString(req, buf, stmt, Integer.toString(value));
   }

   @Override
   public final void writeLong(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, long value) throws SQLException, DbUtilException {
      this.writeString(req, buf, stmt, Long.toString(value));
   }

   @Override
   public final void writeFloat(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, float value) throws SQLException, DbUtilException {
      this.writeString(req, buf, stmt, Float.toString(value));
   }

   @Override
   public final void writeDouble(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, double value) throws SQLException, DbUtilException {
      // Without session floating-point support, DoubleFormatter formats the value using a scratch
      // array of at least 32 chars kept in paddingChars.
      if(this.session.supportsFloatingPoint) {
         this.writeString(req, buf, stmt, Double.toString(value));
      } else {
         if(this.paddingChars.length < 32) {
            this.paddingChars = new char[32];
         }

         this.writeString(req, buf, stmt, DoubleFormatter.format(value, this.paddingChars));
      }

   }

   @Override
   public final void writeDecimal(DrdaRequest2 req, DrdaOutputBuffer buf, DrdaStatement stmt, BigDecimal value) throws SQLException, DbUtilException {
      this.writeString(req, buf, stmt, value.toString());
   }

   /**
    * Writes a three-byte descriptor: type and the character count in two bytes. Values that do
    * not fit are described by another type instead, and true is returned after that type has
    * written its descriptor.
    */
   @Override
   public final boolean writeDescriptor(DrdaRequest2 req, DrdaStatement stmt, Db2DataAccessor data, byte[] buf, int offset, boolean includeData) throws DbUtilException, SQLException {
      boolean wroteRow = false;
      // set when the value does not fit this type and another type has to describe it
      boolean switchType = false;
      // Without data, none of these checks run and this type writes its own descriptor.
      if(includeData) {
         // When the session cache is enabled, every call that includes data is described by type
         // 57.
         if(this.session.cacheEnabled) {
            switchType = true;
         } else if(data != null && !data.isNull()) {
            int length = data.getLength();
            if(length == -1) {
               // A stream of unknown length (-1) goes to type 205 without being read; that type is
               // set up with length -1 and writes the descriptor. Otherwise the stream is loaded
               // to learn its length.
               if(this.session.supportsPackages && data.isMarkSupported() && !(req instanceof DrdaLocalRequest)) {
                  stmt.dataType = ((DrdaProtocolBase)req).connection.getDatatype(205);
                  stmt.dataType.initDescriptor(stmt, stmt.dataType.descriptorLength, 0, 0, length);
                  stmt.dataType.writeDescriptor(req, stmt, data, buf, offset, includeData);
                  return true;
               }

               length = data.loadStream(this.lobConverter);
            }

            // Byte length against twice the width: width 10 keeps 1 to 20 bytes, while 0 or 21
            // switch to type 57, as do null values below.
            if(length < 1 || length > stmt.resultSetConcurrency << 1) {
               switchType = true;
            }
         } else {
            switchType = true;
         }
      }

      if(switchType) {
         stmt.dataType = ((DrdaProtocolBase)req).connection.getDatatype(57);
         stmt.dataType.writeDescriptor(req, stmt, data, buf, offset, includeData);
         return true;
      } else {
         // Byte 0 is the statement type's sqlType, plus 1 when this type is not nullable and the
         // statement is prepared.
         buf[offset] = (byte)(stmt.dataType.sqlType + (!this.nullable && stmt.isPrepared?1:0));
         // Bytes 1 and 2 hold the character width, high byte first, so width 300 gives 0x01 then
         // 0x2C; false is returned.
         buf[offset + 1] = (byte)(stmt.resultSetConcurrency >> 8 & 255);
         buf[offset + 2] = (byte)stmt.resultSetConcurrency;
         return wroteRow;
      }
   }
}
