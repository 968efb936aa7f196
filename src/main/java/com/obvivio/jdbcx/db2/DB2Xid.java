package com.obvivio.jdbcx.db2;

import java.nio.ByteBuffer;

import javax.transaction.xa.Xid;

/**
 * A transaction branch identifier, kept also in the form the XID parameter of SYNCCTL carries:
 * format id, global transaction id length and branch qualifier length (4 bytes each, most
 * significant byte first), then the two ids.
 */
public class DB2Xid implements Xid
{
  private final int formatId;
  private final byte[] globalTransactionId;
  private final byte[] branchQualifier;

  /** The XID parameter's value, and its length. */
  public final byte[] formatted;
  public final int formattedLen;

  public DB2Xid(int formatId, byte[] globalTransactionId, byte[] branchQualifier)
  {
    this.formatId = formatId;
    this.globalTransactionId = globalTransactionId.clone();
    this.branchQualifier = branchQualifier.clone();

    formattedLen = 12 + globalTransactionId.length + branchQualifier.length;
    formatted = ByteBuffer.allocate(formattedLen)
        .putInt(formatId)
        .putInt(globalTransactionId.length)
        .putInt(branchQualifier.length)
        .put(globalTransactionId)
        .put(branchQualifier)
        .array();
  }

  @Override
  public int getFormatId()
  {
    return formatId;
  }

  @Override
  public byte[] getGlobalTransactionId()
  {
    return globalTransactionId.clone();
  }

  @Override
  public byte[] getBranchQualifier()
  {
    return branchQualifier.clone();
  }
}
