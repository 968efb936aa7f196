package com.obvivio.jdbcx.db2;

import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2.drda.XAFlowRequest;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XA resource of a distributed connection: each call writes its SYNCCTL request through an
 * XAFlowRequest on the connection's session and reads the server's SYNCCRD. A return value
 * (XARETVAL) other than XA_OK, or XA_RDONLY for prepare, is thrown as an XAException with that
 * error code. The connection's autocommit is off while it works in a transaction branch.
 */
public class DB2XAResource implements XAResource
{
  private final DB2ImplConnection connection;

  /** Set between start and end; the autocommit mode the branch turned off. */
  private boolean inBranch;

  private boolean autoCommitBefore;

  public DB2XAResource(DB2ImplConnection connection)
  {
    this.connection = connection;
  }

  private XAFlowRequest flow()
  {
    return new XAFlowRequest(connection, connection.session, connection.drdaChannel,
      connection.drdaStream);
  }

  /** Sends the written request and returns the XARETVAL of the reply. */
  private int run(XAFlowRequest flow) throws XAException
  {
    try
    {
      flow.send();
      flow.receive(connection.warnings);
    }
    catch (SQLException e)
    {
      XAException failure = new XAException(XAException.XAER_RMFAIL);
      failure.initCause(e);
      throw failure;
    }
    return flow.returnValue;
  }

  private static void check(int returnValue) throws XAException
  {
    if (returnValue != XA_OK)
      throw new XAException(returnValue);
  }

  private static DB2Xid convert(Xid xid) throws XAException
  {
    if (xid == null)
      throw new XAException(XAException.XAER_INVAL);
    if (xid instanceof DB2Xid)
      return (DB2Xid) xid;
    return new DB2Xid(xid.getFormatId(), xid.getGlobalTransactionId(),
      xid.getBranchQualifier());
  }

  public void start(Xid xid, int flags) throws XAException
  {
    XAFlowRequest flow = flow();

    flow.start(convert(xid), flags);
    check(run(flow));
    if (!inBranch)
      autoCommitBefore = connection.autoCommitOn;
    inBranch = true;
    connection.autoCommitOn = false;
  }

  public void end(Xid xid, int flags) throws XAException
  {
    XAFlowRequest flow = flow();

    flow.end(convert(xid), flags);
    check(run(flow));
    if (inBranch)
      connection.autoCommitOn = autoCommitBefore;
    inBranch = false;
    connection.transactionOpen = false;
  }

  public int prepare(Xid xid) throws XAException
  {
    XAFlowRequest flow = flow();

    flow.prepare(convert(xid));
    int returnValue = run(flow);

    if (returnValue != XA_RDONLY)
      check(returnValue);
    return returnValue;
  }

  public void commit(Xid xid, boolean onePhase) throws XAException
  {
    XAFlowRequest flow = flow();

    flow.commit(convert(xid), onePhase);
    check(run(flow));
  }

  public void rollback(Xid xid) throws XAException
  {
    XAFlowRequest flow = flow();

    flow.rollback(convert(xid));
    check(run(flow));
  }

  /** The server's prepared branches; every call asks the server for the whole list. */
  public Xid[] recover(int flag) throws XAException
  {
    XAFlowRequest flow = flow();

    flow.recover();
    check(run(flow));
    if (flow.xids == null)
      return new Xid[ 0 ];
    return Arrays.stream(flow.xids).filter(Objects::nonNull).toArray(Xid[]::new);
  }

  /** The requests have no forget flow. */
  public void forget(Xid xid) throws XAException
  {
    throw new XAException(XAException.XAER_RMERR);
  }

  /** Branches have no timeout of their own. */
  public int getTransactionTimeout()
  {
    return 0;
  }

  public boolean setTransactionTimeout(int seconds)
  {
    return false;
  }

  /** The same database on the same server. */
  public boolean isSameRM(XAResource other)
  {
    if (!(other instanceof DB2XAResource))
      return false;
    DB2ImplConnection that = ((DB2XAResource) other).connection;

    return Objects.equals(connection.host, that.host) && Objects.equals(connection.port, that.port)
      && Objects.equals(connection.databaseName, that.databaseName);
  }
}
