/*
 * Represents the DECIMAL column type, which never resolves to another datatype and builds scaled
 * numeric accessors from fields that descriptor setup stored on the statement.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.data.Db2ScaledNumericData;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

public final class DecimalType extends NumericDataType
{
  
  private  static String footprint="$Revision: #1 $";
  
  public DecimalType(DrdaConnection session)
  {
    // Raises the sqlLength and sqlType set by NumericDataType by one each and marks the type
    // nullable.
    super(session);
    this.sqlLength++;
    this.sqlType++;
    nullable = true;

  }

  /***************************************************************************
   * configure()
   * 
   * <p>The decimal type has no variants; this type is always used.
   * 
   * @return The appropriate concrete data type for this descriptor
   *
   ***************************************************************************/
  @Override  
  public final AbstractDrdaType configure(boolean isDesc,int length,int ccsid)
  {
    return this;
  }
  
  @Override  
  public final Db2DataAccessor createValue(DrdaStatement statement)
  {
    // The statement's resultSetConcurrency and sendLength fields are passed into each new
    // accessor.
    return new Db2ScaledNumericData(((ConnectionContext)session.connection).baseConnection,statement.resultSetConcurrency,statement.sendLength);  
  }

}
