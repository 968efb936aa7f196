package com.obvivio.jdbc.db2.drda;

import com.obvivio.jdbc.db2.DB2ImplConnection;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A DRDA request of the session: the connect flow of the main stream, and the statements run on
 * it. It keeps the section the statement runs in and the LOB parameters and columns whose data
 * travel as EXTDTA objects after the statement's data.
 */
public class DrdaRequest2 extends DrdaProtocolBase
{
  /** Security mechanism and encryption method the connect flow uses. */
  public String securityMechanism;
  public String encryptionMethod;

  /** Set for a connection that takes part in a distributed (XA) transaction. */
  public boolean distributed;

  /** Set when the server refuses the encrypted security mechanism asked for. */
  public boolean encryptionUnsupported;

  /** Set once the server has accepted the connect flow. */
  public boolean connected;

  /** The package section the statement runs in. */
  public DrdaCursor cursor;

  /** Set when a parameter must go out as a LOB, so the request is sent with LOB handling. */
  public boolean useLob;

  /** Column descriptions of the result (SQLDARD / QRYDSC). */
  public DrdaStatement[] columnDescriptors;

  /** Number of result sets a call returned. */
  public int resultSetCount;

  /**
   * Parameters and columns whose data follow as EXTDTA, in wire order, and those held back until
   * their statement is prepared.
   */
  public final ArrayList<DrdaStatement> streamedStatements = new ArrayList<DrdaStatement>();
  public final ArrayList<DrdaStatement> deferredStatements = new ArrayList<DrdaStatement>();

  public DrdaRequest2(DB2ImplConnection implConnection, DrdaConnection connection,
      DrdaDssReader reader, DrdaOutputBuffer writer)
  {
    super(implConnection, connection, reader, writer);
  }

  public void setSecurity(String securityMechanism, String encryptionMethod)
  {
    this.securityMechanism = securityMechanism;
    this.encryptionMethod = encryptionMethod;
  }

  /**
   * Until the session is connected the request sent is the connect flow.
   */
  @Override
  public void send() throws SQLException
  {
    if (!connected)
      writeConnect();
    super.send();
  }

  /**
   * Connects the session if it is not yet connected; with authenticate the server also checks
   * the user.
   */
  public void ensureConnected(boolean authenticate) throws SQLException
  {
    if (connected)
      return;
    writeConnect();
    super.send();
    receive(implConnection.warnings);
  }

  /**
   * Writes EXCSAT, ACCSEC, SECCHK and ACCRDB.
   */
  protected void writeConnect() throws SQLException
  {
    throw new UnsupportedOperationException("DRDA connect flow (EXCSAT/ACCSEC/SECCHK/ACCRDB): later issue");
  }

  @Override
  public boolean readReply(int marker, int codePoint, com.obvivio.jdbc.db2base.WarningList warnings)
      throws SQLException
  {
    // ACCRDBRM: the server accepted the connect flow.
    if (codePoint == 0x2201)
      connected = true;
    return super.readReply(marker, codePoint, warnings);
  }

  /**
   * Records a LOB parameter or column whose data travel as EXTDTA with this request.
   */
  public void processStreamed(DrdaStatement statement)
  {
    streamedStatements.add(statement);
  }

  /**
   * Records a LOB parameter or column whose statement is not prepared yet; it joins the EXTDTA
   * list when the statement runs.
   */
  public void enqueueDeferred(DrdaStatement statement)
  {
    deferredStatements.add(statement);
  }

  /**
   * Fills dst with the next bytes of the reply when the reader has run out of them, by asking the
   * server for more of the query (CNTQRY).
   */
  public void readRemote(byte[] dst, int offset, int length, int fetchSize) throws SQLException
  {
    throw new UnsupportedOperationException("continue query (CNTQRY): later issue");
  }
}
