package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.db2util.IUtilCacheableArgs;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2base.WarningList;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Base of every DRDA request: holds the session objects, sends the buffered request and reads the
 * reply chain. A reply is a chain of DSS segments; each DDM object in it goes first to
 * dispatchReply, which by default hands it to readReply. Reply messages and collections are
 * accepted there without reading their body, so their parameters reach readReply one by one as the
 * loop goes on. An object that nobody accepts is skipped.
 */
public abstract class DrdaProtocolBase implements IUtilCacheableArgs
{
  public DB2ImplConnection implConnection;
  public DrdaConnection connection;
  public DrdaDssReader reader;
  public DrdaOutputBuffer writer;

  /**
   * The reader the reply of this request is taken from. It is the constructor's reader until a
   * query switches it.
   */
  public DrdaDssReader currentCommand;

  /**
   * Error kept from the reply, thrown once the whole reply chain has been read.
   */
  public SQLException pendingError;

  public boolean persistent;
  public boolean pendingOpen;
  public boolean pendingFetch;
  public boolean endOfData;
  public boolean lastResponse;
  public boolean cursorOpen;
  public boolean reopened;
  public boolean resumed;
  public int cursorMode;
  public boolean fallbackActive;
  public boolean useDescriptor;
  public boolean useExtendedTypes;

  /**
   * Unit of work disposition (UOWDSP) of the last ENDUOWRM: 1 committed, 2 rolled back.
   */
  public int uowDisposition;

  /**
   * Highest severity code (SVRCOD) in the reply, the reply message it came with, and the code
   * point a CODPNT parameter named (the parameter the server refused).
   */
  public int severity;
  public int replyMessage;
  public int refusedCodePoint;

  /** The update count (SQLERRD3) of the last SQLCA read. */
  public int rowsUpdated;

  public DrdaProtocolBase(DB2ImplConnection implConnection, DrdaConnection connection,
      DrdaDssReader reader, DrdaOutputBuffer writer)
  {
    this.implConnection = implConnection;
    this.connection = connection;
    this.reader = reader;
    this.writer = writer;
    this.currentCommand = reader;
  }

  /**
   * Readies the reader for the reply of a new request: whatever is still unread of the previous
   * reply is drained, and the state kept from the previous reply is cleared.
   */
  public void beginRequest() throws SQLException, DbUtilException
  {
    if (!reader.isComplete())
      reader.resetState();
    pendingError = null;
    severity = 0;
    replyMessage = 0;
    refusedCodePoint = 0;
  }

  /**
   * Sends the request built in the output buffer and reads the first segment of the reply.
   */
  public void send() throws SQLException
  {
    completeRequest();
  }

  public void completeRequest() throws SQLException
  {
    try
    {
      beginRequest();
      writer.flush();
      try
      {
        reader.readSegmentFromSocket();
      }
      catch (SQLException timeout)
      {
        // the reader's signal that no reply came within the statement's query timeout
        if (!"SOCKETTIMEOUT".equals(timeout.getMessage()))
          throw timeout;
        throw implConnection.queryTimedOut(reader);
      }
    }
    catch (Exception error)
    {
      try {writer.resetPosition();} catch (DbUtilException e) {} // the original error is reported
      throw connection.exceptionFactory.wrap(error);
    }
  }

  /**
   * Reads the reply chain whose first segment send() has read. Warnings go to the given list; the
   * first error of the reply is thrown once the chain has been read to its end.
   */
  public void receive(WarningList warnings) throws SQLException
  {
    try
    {
      do
      {
        int codePoint = currentCommand.readDdmHeader();
        // readDdmHeader returns the code point and keeps the object's length field in length.
        int length = currentCommand.length;
        if (!dispatchReply(length, codePoint, warnings))
          currentCommand.skipBytes(bodyLength(length));
      }
      while (!currentCommand.isComplete());
    }
    catch (DbUtilException e)
    {
      throw connection.exceptionFactory.wrap(e);
    }

    if (pendingError != null)
    {
      SQLException error = pendingError;
      pendingError = null;
      throw error;
    }
    // A reply message of error severity (8 and up) that came without an SQLCA.
    if (severity >= 8)
    {
      throw connection.exceptionFactory.serverError(
          "DRDA reply message 0x" + Integer.toHexString(replyMessage) + ", severity " + severity
          + (refusedCodePoint != 0 ? ", code point 0x" + Integer.toHexString(refusedCodePoint) : ""),
          "58009", -30020);
    }
  }

  /**
   * Number of bytes after the 4-byte header of the object whose length field is given. For an
   * extended length (0x8004, 0x8008) the length read with the header is used.
   */
  protected final int bodyLength(int length)
  {
    if ((length & 0x8000) != 0)
      return currentCommand.extLength;
    return length - 4;
  }

  /**
   * Called for each DDM object of the reply, with its length field and code point. Returns true
   * when the object was handled.
   */
  public boolean dispatchReply(int length, int codePoint, WarningList warnings) throws SQLException
  {
    return readReply(length, codePoint, warnings);
  }

  /**
   * Handles the reply messages, collections and parameters every request can get. Returns false
   * for code points not known here; the caller then skips the object.
   */
  public boolean readReply(int length, int codePoint, WarningList warnings) throws SQLException
  {
    try
    {
      switch (codePoint)
      {
        // Reply messages and collections: the body is a list of parameters, read one by one.
        case 0x1232: // AGNPRMRM
        case 0x1233: // RSCLMTRM
        case 0x1245: // PRCCNVRM
        case 0x124C: // SYNTAXRM
        case 0x1250: // CMDNSPRM
        case 0x1251: // PRMNSPRM
        case 0x1252: // VALNSPRM
        case 0x1253: // OBJNSPRM
        case 0x1254: // CMDCHKRM
        case 0x1218: // MGRDEPRM
        case 0x1219: // SECCHKRM
        case 0x1210: // MGRLVLRM
        case 0x2201: // ACCRDBRM
        case 0x2202: // QRYNOPRM
        case 0x2203: // RDBATHRM
        case 0x2204: // RDBNACRM
        case 0x2205: // OPNQRYRM
        case 0x2207: // RDBACCRM
        case 0x220A: // DSCINVRM
        case 0x220B: // ENDQRYRM
        case 0x220C: // ENDUOWRM
        case 0x220D: // ABNUOWRM
        case 0x220E: // DTAMCHRM
        case 0x220F: // QRYPOPRM
        case 0x2211: // RDBNFNRM
        case 0x2212: // OPNQFLRM
        case 0x2213: // SQLERRRM
        case 0x2218: // RDBUPDRM
        case 0x2219: // RSLSETRM
          replyMessage = codePoint;
          return true;
        case 0x0035: // TYPDEFOVR, a collection of CCSIDs
          return true;

        case 0x1149: // SVRCOD
          int code = currentCommand.readShort();
          if (code > severity)
            severity = code;
          return true;
        case 0x000C: // CODPNT: the code point the reply message is about
          refusedCodePoint = currentCommand.readShort() & 0xFFFF;
          return true;
        case 0x002F: // TYPDEFNAM: the server's data representation
          connection.serverClass = currentCommand.readStringWithConverter(
              bodyLength(length), connection.ccsid500Converter).trim();
          connection.detectServerClass();
          return true;
        case 0x119C: // CCSIDSBC
          connection.ccsidCurrent = currentCommand.readShort() & 0xFFFF;
          return true;
        case 0x119D: // CCSIDDBC
          connection.ccsidUnicodeCurrent = currentCommand.readShort() & 0xFFFF;
          return true;
        case 0x119E: // CCSIDMBC
          connection.mixedCcsidCurrent = currentCommand.readShort() & 0xFFFF;
          return true;
        case 0x2115: // UOWDSP
          uowDisposition = currentCommand.readByte();
          return true;
        case 0x2408: // SQLCARD
          readSqlca(length, warnings);
          return true;
      }
      return false;
    }
    catch (DbUtilException e)
    {
      throw connection.exceptionFactory.wrap(e);
    }
  }

  /**
   * Reads an SQLCARD: a negative SQLCODE becomes the pending error, a positive one a warning.
   */
  protected void readSqlca(int length, WarningList warnings) throws SQLException, DbUtilException
  {
    DrdaDssReader in = currentCommand;
    // SQLCAGRP null indicator: 0xFF means no SQLCA, the statement completed normally.
    if (in.readByte() == (byte) 0xFF)
      return;

    CcsidConverter text = (connection.ccsidCurrentConverter != null)
        ? connection.ccsidCurrentConverter : connection.ccsidConverter;
    int sqlCode = in.readIntValue();
    String sqlState = in.readStringWithConverter(5, text);
    String procedure = in.readStringWithConverter(8, text).trim();
    String tokens = null;

    // SQLCAXGRP
    if (in.readByte() != (byte) 0xFF)
    {
      in.skipBytes(6 * 4 + 11); // SQLERRD1..6 and SQLWARN0..A
      int nameLength = in.readShort();
      in.skipBytes(nameLength); // SQLRDBNAME
      tokens = in.readStringWithDefault(null); // SQLERRMSG_m / SQLERRMSG_s
    }
    // The rest (SQLDIAGGRP, SQLAM 7 and up) is not used: skip to the end of the object.
    if ((length & 0x8000) == 0)
    {
      long rest = in.baseOffset + length - in.currentPos;
      if (rest > 0)
        in.skipBytes((int) rest);
    }

    reportSqlca(sqlCode, sqlState, tokens, warnings);
  }

  /** A negative SQLCODE becomes the pending error, a positive one a warning. */
  protected void reportSqlca(int sqlCode, String sqlState, String tokens, WarningList warnings)
  {
    if (sqlCode == 0 || sqlCode == 100)
      return;
    StringBuilder message = new StringBuilder();
    message.append("SQLCODE=").append(sqlCode).append(", SQLSTATE=").append(sqlState);
    if (tokens != null && tokens.length() > 0)
      message.append(": ").append(tokens.replace('\u0014', ','));

    if (sqlCode < 0)
    {
      if (pendingError == null)
        pendingError = connection.exceptionFactory.serverError(message.toString(), sqlState, sqlCode);
    }
    else if (warnings != null)
    {
      SQLWarning warning = connection.exceptionFactory.serverWarning(message.toString(), sqlState, sqlCode);
      warnings.add(warning);
    }
  }
}
