package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Base class for fixed length datatypes whose written data is padded.
 * <p>
 * Data shorter than the column's byte length is padded with zero bytes;
 * longer data is rejected.
 * </p>
 * <p>
 * This type marks types as not nullable.
 * </p>
 */
public abstract class PaddedType extends AbstractDrdaType
{
      /** Revision tag */
   private static String revision = "$Revision: #2 $";

      /** Local padding buffer */
   protected byte [] buffer = null;

      /**
       * Constructor calls super and configures defaults.
       *
       * @param c - handle to parent connection
       * @param sqlType - host sqlType
       * @param difference - swap difference between host and net
       * @param name - protocol name of type
       * @param classtype - vendor-specific java classtype
       */
   public PaddedType(DrdaConnection c, short sqlType, int difference, String name, int classtype)
   {
      super(c, sqlType,difference, name, classtype);
      // Padded types are always not nullable. A nullable column needs a separate type, as
      // DecimalType2.configure returns.
      nullable = false;
   }

      /**
       * Writes the type, a zero byte and the byte length into the descriptor.
       *
       * @return always false
       */
   @Override
   public boolean writeDescriptor(DrdaRequest2 request, DrdaStatement db2DrdaSiteStatement, Db2DataAccessor accessor, byte [] data, int offset, boolean extended) throws com.obvivio.db2util.DbUtilException, SQLException
   {
      // The type code is raised by one only for a prepared statement whose type has no null
      // indicator. Byte length 8 gives the bytes type, 0, 8.
      data[offset] = (byte)(db2DrdaSiteStatement.dataType.sqlType +  ((nullable || !db2DrdaSiteStatement.isPrepared)?0:1));
      data[++offset] = 0;
         // length
      data[++offset] = (byte)db2DrdaSiteStatement.resultSetConcurrency;
      return false;
   }

      /**
       * Write known length as normal, but if less than expected, pad.  
       * If more than expected, throw an exception.
       */
   @Override
   public void writeRawBytes(DrdaRequest2 request, com.obvivio.jdbc.db2.drda.DrdaOutputBuffer out, DrdaStatement s, byte [] data, int offset, int byteLength) throws com.obvivio.db2util.DbUtilException, SQLException
   {
      // Longer data is rejected before anything is written to out.
      if (byteLength > s.resultSetConcurrency)
      {
         throw truncationException();
      }
      else   // write bytes
      {
         out.writeBytesRange(data, offset, byteLength);
         // Example: with byte length 8 and 5 bytes supplied, 3 zero bytes follow.
         byteLength = (s.resultSetConcurrency - byteLength);
         if (byteLength > 0)
         {
            if (this.buffer == null)
            {
               // The padding buffer is created once with maxBytes zeros and is never written
               // afterwards, so it stays zero. resultSetConcurrency must not exceed maxBytes.
               this.isStreamable();
            }
            out.writeBytesRange(this.buffer, 0, byteLength);
         }
      }
   }

      /**
       * Write fixed length data read from a stream.
       * <p>
       * Up to the column's byte length plus one is read from the stream directly
       * into the output buffer.  If the stream delivers more than the column's
       * byte length an exception is thrown; if it delivers less, the rest is
       * padded with zero bytes.
       * </p>
       *
       * @param inputStream - InputStream to send up to the database
       * @exception SQLException if reading the stream fails
       * @exception com.obvivio.db2util.DbUtilException if bytes to be sent is greater than current length
       */
   @Override
   public void writeStream(DrdaRequest2 request, com.obvivio.jdbc.db2.drda.DrdaOutputBuffer out, DrdaStatement db2DrdaSiteStatement, InputStream inputStream) throws SQLException, com.obvivio.db2util.DbUtilException
   {
      try
      {
         int bytesToWrite = 0, padding = db2DrdaSiteStatement.resultSetConcurrency;
         // Room for one byte beyond the column length lets a single read detect an overlong
         // stream.
         out.ensureCapacity(padding + 1);
         if (inputStream.markSupported())
         {
            inputStream.mark(Integer.MAX_VALUE);
         }
         // This reads straight into the output buffer. A stream may deliver less than it holds in
         // one call, so reading goes on until it ends or one byte beyond the column length is in.
         bytesToWrite = inputStream.read(out.buffer, out.position, padding + 1);
         int read = bytesToWrite;
         while (read > 0 && bytesToWrite <= padding)
         {
            read = inputStream.read(out.buffer, out.position + bytesToWrite, padding + 1 - bytesToWrite);
            if (read > 0)
            {
               bytesToWrite += read;
            }
         }
         // The extra byte already sits in out.buffer, but position is not advanced, so it is never
         // sent.
         if (bytesToWrite > db2DrdaSiteStatement.resultSetConcurrency)
         {
            throw truncationException();
         }
         else
         {
            if (bytesToWrite == -1)
            {
                  // end of stream: nothing read
               bytesToWrite = 0;
            }
            // Position and length are moved here because the read bypassed the buffer's write
            // methods.
            out.position += bytesToWrite;
            out.length += bytesToWrite;
            padding = (db2DrdaSiteStatement.resultSetConcurrency - bytesToWrite);
            if (padding > 0)
            {
               if (this.buffer == null)
               {
                  this.isStreamable();
               }
               out.writeBytesRange(this.buffer, 0, padding);
            }
         }
      }
      catch (IOException e)
      {
         throw ((ConnectionContext)this.session.connection).exceptions.wrap(e);
      }
   }

      /**
       * Allocates the zero-filled padding buffer of maxBytes length.
       */
   protected void isStreamable()
   {
      this.buffer = new byte[this.maxBytes];
   }
}
