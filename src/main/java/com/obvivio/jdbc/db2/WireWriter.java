package com.obvivio.jdbc.db2;

import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaRequest2;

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

  /**
   * Drops the driver's default package (DRPPKG) on the request's session.
   */
  public void dropDefaultPackage(DB2ImplConnection implConnection, DB2Handler handler) throws SQLException
  {
    throw new UnsupportedOperationException("drop package (DRPPKG): later issue");
  }
}
