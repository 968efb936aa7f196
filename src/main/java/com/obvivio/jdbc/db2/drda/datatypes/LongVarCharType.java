/*
 * Long varchar variant that uses sqlType 64 and the session's UTF-8 converters. It picks a sibling
 * type from the binary flag and the CCSID. Values longer than maxBytes, and some streams of
 * unknown length, are sent as type 207.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaLocalRequest;
import com.obvivio.jdbc.db2.drda.DrdaProtocolBase;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;

import java.sql.SQLException;

public class LongVarCharType extends LongVarcharDatatype {
   private static String revision = "$Revision: #3 $";

   public LongVarCharType(DrdaConnection conn) {
      super(conn);
      this.sqlType = 64;
      // Text encoding and stream loading both use the session's UTF-8 settings.
      this.defaultFormat = this.session.utf8CcsidText;
      this.defaultConverter = this.session.utf8CcsidConverter;
      this.defaultCharset = this.session.utf8CcsidTextCopy;
      this.lobConverter = this.session.utf8Converter;
   }

   @Override
   public AbstractDrdaType configure(boolean binary, int length, int ccsid) {
      // Binary data maps to type 42, CCSID 1200 or 1386 maps to type 58, and any other CCSID, such
      // as 37, keeps this type; length is not consulted.
      return binary?this.session.getDatatype(42):(ccsid != 1200 && ccsid != 1386?this:this.session.getDatatype(58));
   }

   @Override
   public final boolean writeDescriptor(DrdaRequest2 req, DrdaStatement stmt, Db2DataAccessor data, byte[] buf, int offset, boolean includeData) throws DbUtilException, SQLException {
      boolean wroteRow = false;
      boolean needsLob = false;
      if(includeData && data != null && !data.isNull()) {
         int length = data.getLength();
         if(length == -1) {
            // The unread-stream path needs no existing descriptor, mark support, a non-local
            // request and session.useDefaultTimestamp; otherwise loadStream supplies the length.
            if(!stmt.hasDescriptor && data.isMarkSupported() && !(req instanceof DrdaLocalRequest) && this.session.useDefaultTimestamp) {
               needsLob = true;
            } else {
               length = data.loadStream(this.lobConverter);
            }
         }

         // Unread streams, or values longer than maxBytes, switch to type 207, which writes the
         // descriptor, and true is returned.
         if(needsLob || length > this.maxBytes) {
            req.useLob = true;
            stmt.dataType = ((DrdaProtocolBase)req).connection.getDatatype(207);
            stmt.dataType.initDescriptor(stmt, stmt.dataType.descriptorLength, 0, 0, length);
            stmt.dataType.writeDescriptor(req, stmt, data, buf, offset, includeData);
            return true;
         }
      }

      // Otherwise three bytes are written: the type code, plus 1 when the type is not nullable and
      // the statement is prepared, then descriptorLength in two bytes, high byte first.
      buf[offset] = (byte)(stmt.dataType.sqlType + (!this.nullable && stmt.isPrepared?1:0));
      buf[offset + 1] = (byte)(stmt.dataType.descriptorLength >> 8 & 255);
      buf[offset + 2] = (byte)(stmt.dataType.descriptorLength & 255);
      return wroteRow;
   }
}
