/*
 * Describes a nullable fixed-character type that sends descriptors and two CCSIDs to other
 * registered datatypes and otherwise creates sized cursor accessors.
 */
package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.data.SizedCursorValue;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

public final class BooleanType extends NullableFixedChar
{
  
  private  static String footprint="$Revision: #2 $";

  /**
   * isDesc is tested first, so a descriptor with CCSID 1200 still maps to type 39.
   */
  @Override  
  public final AbstractDrdaType configure(boolean isDesc,int length,int ccsid)
  {
    // descriptors are mapped to type 39
    if (isDesc)
      return session.getDatatype(39);
    // CCSIDs 1200 and 1386 are mapped to type 55
    if (ccsid == 1200 || ccsid == 1386)
      return session.getDatatype(55);
    
    return this;
  }
  
  @Override  
  public final Db2DataAccessor createValue(DrdaStatement statement)
  {

    // The statement's resultSetConcurrency field is passed into each new accessor.
    return new SizedCursorValue(((ConnectionContext)session.connection).baseConnection,statement.resultSetConcurrency);
  }

  public BooleanType(DrdaConnection session)
  {
    super(session);
    // The values set by NullableFixedChar are incremented rather than replaced, so each stays one
    // above the parent's.
    this.sqlLength++;
    this.sqlType++;
    nullable = true;
  }
  
}
