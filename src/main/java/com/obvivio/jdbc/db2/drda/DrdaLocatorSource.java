package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2.data.BlobData;
import com.obvivio.jdbc.db2.data.ClobData;
import com.obvivio.jdbc.db2base.FetchResult;
import com.obvivio.jdbc.db2base.ReopenSpec;
import com.obvivio.jdbc.db2base.WarningList;

import java.io.OutputStream;
import java.io.Writer;
import java.sql.SQLException;

/**
 * An open query of a statement: fetches its rows (OPNQRY, CNTQRY, CLSQRY), and serves the LOB
 * locators its rows hold.
 */
public class DrdaLocatorSource extends DrdaRequest2 implements DrdaStreamSource
{
  /** The reader of the query's own reply data, and a second one while a LOB reply is read. */
  public DrdaDssReader primaryCommand;
  public DrdaDssReader secondaryCommand;

  /** Set when the query was opened again from saved reply data. */
  public boolean restarted;

  /** Rows read so far. */
  public int rowCount;

  /** Sensitivity of a scrollable cursor (QRYATTSNS), -1 until the server reports it. */
  public int sensitivity = -1;

  /** Set once every row of the query has been received. */
  public boolean exhausted;

  public DrdaLocatorSource(DB2ImplConnection implConnection, DrdaConnection connection,
      DrdaDssReader reader, DrdaOutputBuffer writer, DrdaCursor cursor)
  {
    super(implConnection, connection, reader, writer);
    this.cursor = cursor;
    this.primaryCommand = reader;
  }

  public void setExhausted(boolean exhausted)
  {
    this.exhausted = exhausted;
  }

  /** True while reply data of the query is kept in the reader, not yet read. */
  public boolean isBuffered()
  {
    return currentCommand != null && currentCommand.hasPendingOutput();
  }

  public boolean isScrollable()
  {
    throw new UnsupportedOperationException("query attributes (OPNQRYRM): later issue");
  }

  public void applyReopenSpec(ReopenSpec spec)
  {
    throw new UnsupportedOperationException("reopening a query: later issue");
  }

  /** Reads the rest of the query's reply data. */
  public void drain() throws SQLException
  {
    throw new UnsupportedOperationException("query reply (QRYDTA): later issue");
  }

  /** Stops reading the current reply. */
  public void abort() throws SQLException
  {
    throw new UnsupportedOperationException("query reply (QRYDTA): later issue");
  }

  /** Reads the reply of the query on currentCommand. */
  public void process(WarningList warnings) throws SQLException
  {
    throw new UnsupportedOperationException("query reply (QRYDTA): later issue");
  }

  /** Writes the close of the query (CLSQRY). */
  public void sendClose(WarningList warnings, boolean holdCursor) throws SQLException
  {
    throw new UnsupportedOperationException("close query (CLSQRY): later issue");
  }

  public void awaitReply() throws SQLException
  {
    throw new UnsupportedOperationException("close query (CLSQRY): later issue");
  }

  public boolean readNextResponse(WarningList warnings) throws SQLException
  {
    throw new UnsupportedOperationException("continue query (CNTQRY): later issue");
  }

  public FetchResult fetch(int maxRows, WarningList warnings) throws SQLException
  {
    throw new UnsupportedOperationException("continue query (CNTQRY): later issue");
  }

  // LOB locators

  /** Moves the read position of a BLOB locator by skip bytes. */
  public void seek(BlobData blob, long skip, boolean fromBeginning) throws SQLException, DbUtilException
  {
    throw new UnsupportedOperationException("LOB locator traffic: later issue");
  }

  /** Moves the read position of a CLOB locator by skip characters. */
  public void seek(ClobData clob, long skip, boolean fromBeginning) throws SQLException, DbUtilException
  {
    throw new UnsupportedOperationException("LOB locator traffic: later issue");
  }

  /** Writes the request for length units of the LOB the locator names. */
  public void sendLocator(byte[] locator, int length, boolean chained, boolean fromBeginning)
      throws SQLException, DbUtilException
  {
    throw new UnsupportedOperationException("LOB locator traffic: later issue");
  }

  /** Reads the bytes the last sendLocator asked for; returns how many were read. */
  public int fetchChunk(BlobData blob, boolean chained, boolean keep, byte[] buffer, OutputStream out,
      int offset, int length) throws SQLException
  {
    throw new UnsupportedOperationException("LOB locator traffic: later issue");
  }

  /** Reads the characters the last sendLocator asked for; returns how many were read. */
  public int receiveChars(ClobData clob, boolean chained, boolean keep, Writer out, char[] buffer,
      int offset, int length) throws SQLException
  {
    throw new UnsupportedOperationException("LOB locator traffic: later issue");
  }

  /** Reads the whole LOB the locator names into the value. */
  public void loadLocator(BlobData blob, long start, boolean chained, boolean keep) throws SQLException
  {
    throw new UnsupportedOperationException("LOB locator traffic: later issue");
  }

  public void loadLocator(ClobData clob, long start, boolean chained, boolean keep) throws SQLException
  {
    throw new UnsupportedOperationException("LOB locator traffic: later issue");
  }
}
