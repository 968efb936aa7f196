package com.obvivio.jdbc.db2;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaPreparedStatement;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;
import com.obvivio.jdbc.db2base.BaseSQL;

import java.sql.SQLException;
import java.util.BitSet;

/**
 * Keeps the sections of the driver's package that the session's statements use, and manages the
 * package itself.
 */
public class WireWriter
{
  private final DrdaConnection connection;
  private final DB2ImplConnection implConnection;

  /** The session's main request, once it is connected. */
  private DrdaRequest2 request;

  /** Section numbers in use, and those released by cursors held over a commit. */
  private final BitSet sectionsInUse = new BitSet();
  private final BitSet sectionsHeld = new BitSet();

  public WireWriter(DrdaConnection connection, DB2ImplConnection implConnection)
  {
    this.connection = connection;
    this.implConnection = implConnection;
  }

  public void setRequest(DrdaRequest2 request)
  {
    this.request = request;
  }

  /**
   * Takes the lowest free section number (sections are numbered from 1). The server reports a
   * number beyond the package's sections when the request runs.
   */
  public int allocateSection(boolean unicode, boolean trigger) throws SQLException
  {
    int section = sectionsInUse.nextClearBit(1);
    sectionsInUse.set(section);
    return section;
  }

  /**
   * Gives a section back. A section whose cursor is held over the commit stays taken until the
   * end of the next unit of work.
   */
  public void releaseSection(int section, boolean hold)
  {
    if (section <= 0)
      return;
    if (hold)
    {
      sectionsHeld.set(section);
    }
    else
    {
      sectionsInUse.clear(section);
      sectionsHeld.clear(section);
    }
  }

  /**
   * Called when the unit of work ends: the sections held over the previous commit are free again.
   */
  public void clear()
  {
    sectionsInUse.andNot(sectionsHeld);
    sectionsHeld.clear();
  }

  /** Isolation levels of the driver's packages, by the digit in their names (1 UR ... 4 RR). */
  private static final String ISOLATION_LETTERS = "UCSR";

  /**
   * The request that binds or drops one of the driver's default packages: the packages its
   * statements run in (DB2ImplStatement.prepareRequest), SYSS, N or H (cursors held over commit),
   * the isolation digit and 00, in the connection's collection.
   */
  private DrdaPreparedStatement packageRequest(DB2ImplConnection implConnection, char hold, int isolation)
  {
    DrdaPreparedStatement request = new DrdaPreparedStatement(implConnection, connection,
        implConnection.drdaChannel, implConnection.drdaStream, null, implConnection.collectionId,
        String.valueOf(ISOLATION_LETTERS.charAt(isolation - 1)), implConnection.defaultQualifier,
        implConnection.packageOwner, implConnection.connectProperties.get("versionName"),
        Boolean.parseBoolean(implConnection.replacePackage));
    request.setPackageId("SYSS" + hold + isolation + "00");
    request.setConsistencyToken(DB2ImplStatement.CONSISTENCY_TOKEN);
    return request;
  }

  /**
   * Binds the driver's default packages (BGNBND, then ENDBND with dynamicSections sections), the
   * existing ones replaced when replacePackage is set, then grants their execution to grantee
   * when grantExecute is set.
   */
  public void createDefaultPackage(DB2ImplConnection implConnection) throws SQLException
  {
    int sections = Integer.parseInt(implConnection.dynamicSections);
    for (char hold : new char[] { 'N', 'H' })
      for (int isolation = 1; isolation <= 4; isolation++)
      {
        DrdaPreparedStatement bind = packageRequest(implConnection, hold, isolation);
        try
        {
          bind.writeBeginBind();
          bind.send();
          bind.receive(implConnection.warnings);
          bind.writeEndBind(sections);
          bind.send();
          bind.receive(implConnection.warnings);
        }
        catch (DbUtilException e)
        {
          throw connection.exceptionFactory.wrap(e);
        }
        if (Boolean.parseBoolean(implConnection.grantExecute))
          grantExecute(implConnection, "SYSS" + hold + isolation + "00");
      }
  }

  /** GRANT EXECUTE on a package of the collection to the grantee (PUBLIC or an authorization id). */
  private void grantExecute(DB2ImplConnection implConnection, String packageId) throws SQLException
  {
    String grantee = implConnection.grantee.equalsIgnoreCase("PUBLIC") ? "PUBLIC"
        : quote(implConnection.grantee.toUpperCase());
    DB2ImplStatement cmd = (DB2ImplStatement) implConnection.createImplStatement(1000, 1003);
    cmd.attach(implConnection, implConnection.warnings);
    cmd.setSql(new BaseSQL("GRANT EXECUTE ON PACKAGE " + quote(implConnection.collectionId) + "."
        + quote(packageId) + " TO " + grantee, 0, implConnection.sqlSettings,
        new DB2Handler(implConnection), implConnection.exceptions));
    cmd.prepareRequest();
    cmd.executeRequest();
    cmd.release();
  }

  /** A delimited SQL identifier. */
  private static String quote(String name)
  {
    return '"' + name.replace("\"", "\"\"") + '"';
  }

  /**
   * Drops the driver's default packages (DRPPKG) on the request's session.
   */
  public void dropDefaultPackage(DB2ImplConnection implConnection, DB2Handler handler) throws SQLException
  {
    for (char hold : new char[] { 'N', 'H' })
      for (int isolation = 1; isolation <= 4; isolation++)
      {
        DrdaPreparedStatement drop = packageRequest(implConnection, hold, isolation);
        try
        {
          drop.writeDropPackage();
        }
        catch (DbUtilException e)
        {
          throw connection.exceptionFactory.wrap(e);
        }
        drop.send();
        drop.receive(implConnection.warnings);
      }
  }
}
