/*
 * Describes LONG VARCHAR FOR BIT DATA. It reuses the VARCHAR FOR BIT DATA behaviour with its own
 * type code, name and descriptor length. Values longer than maxBytes, and some streams of unknown
 * length, are handed to type 201.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaConstants2;
import com.obvivio.jdbc.db2.drda.DrdaLocalRequest;
import com.obvivio.jdbc.db2.drda.DrdaProtocolBase;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2.drda.DrdaStatement;

import java.sql.SQLException;
import java.sql.Types;

public class LongVarBitType extends VarCharForBitDataType {
   private static String revision = "$Revision: #1 $";

   public LongVarBitType(DrdaConnection conn) {
      super(conn);
      this.sqlType = 42;
      this.sqlLength = 456;
      this.typeName = "LONG VARCHAR FOR BIT DATA";
      // isBinary picks LONGVARBINARY or LONGVARCHAR, and the JDBC type name is recomputed to match
      // the new type.
      if(isBinary) {
         this.jdbcType = Types.LONGVARBINARY;
      } else {
         this.jdbcType = Types.LONGVARCHAR;
      }

      this.jdbcTypeName = DrdaConstants2.getJdbcTypeName(this.jdbcType);
      this.descriptorLength = 32704;
   }

   @Override
   public boolean writeDescriptor(DrdaRequest2 req, DrdaStatement stmt, Db2DataAccessor data, byte[] buf, int offset, boolean includeData) throws DbUtilException, SQLException {
      boolean wroteRow = false;
      boolean needsLob = false;
      if(includeData && data != null && !data.isNull()) {
         int length = data.getLength();
         if(length == -1) {
            // An unread stream goes to the LOB path only when there is no existing descriptor,
            // sendStreamAsBlob is set, mark is supported and the request is not local; otherwise
            // it is loaded to learn its length.
            if(!stmt.hasDescriptor && this.session.sendStreamAsBlob && data.isMarkSupported() && !(req instanceof DrdaLocalRequest)) {
               needsLob = true;
            } else {
               length = data.loadStream(this.lobConverter);
            }
         }

         if(needsLob || length > this.maxBytes) {
            // The request is flagged for LOB use, and type 201 is set up with the length (still -1
            // for an unread stream) before it writes the descriptor.
            req.useLob = true;
            stmt.dataType = ((DrdaProtocolBase)req).connection.getDatatype(201);
            stmt.dataType.initDescriptor(stmt, stmt.dataType.descriptorLength, 0, 0, length);
            stmt.dataType.writeDescriptor(req, stmt, data, buf, offset, includeData);
            return true;
         }
      }

      // Byte 0 is sqlType plus 1 when this type is not nullable and the statement is prepared;
      // bytes 1 and 2 hold descriptorLength high byte first, so 32704 gives 0x7F, 0xC0.
      buf[offset] = (byte)(stmt.dataType.sqlType + (!this.nullable && stmt.isPrepared?1:0));
      buf[offset + 1] = (byte)(stmt.dataType.descriptorLength >> 8 & 255);
      buf[offset + 2] = (byte)(stmt.dataType.descriptorLength & 255);
      return wroteRow;
   }
}
