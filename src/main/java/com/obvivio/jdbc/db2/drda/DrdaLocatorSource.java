package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.BlobBuffer;
import com.obvivio.db2util.ByteDecoder;
import com.obvivio.db2util.CharBufferHolder;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2.data.BlobData;
import com.obvivio.jdbc.db2.data.ClobData;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.data.LobDataAccessor;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.FetchResult;
import com.obvivio.jdbc.db2base.ReopenSpec;
import com.obvivio.jdbc.db2base.WarningList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
    return scrollable;
  }

  /** Rows of a reopened query's reply that were delivered before it was reopened. */
  private int rowsToSkip;

  /**
   * The query is read again from its saved reply (DB2CachedResult.reopen): the rows delivered
   * before are passed over. Its creator gives it the column descriptions.
   */
  public void applyReopenSpec(ReopenSpec spec)
  {
    rowsToSkip = spec.rowsDelivered;
  }

  /** The rows of the reply blocks not yet fetched, and the query's attributes (OPNQRYRM). */
  private final java.util.ArrayDeque<Object[]> rows = new java.util.ArrayDeque<Object[]>();
  private boolean scrollable;
  private byte[] queryInstance;

  /** QRYBLKSZ: the size of a reply block; rows beyond it come with CNTQRY. */
  private static final int BLOCK_SIZE = 32767;

  /**
   * Opens the query of the prepared statement of the section (OPNQRY, with SQLDTA when there are
   * parameters); the server closes it by itself after the last row.
   */
  public void open(DrdaStatement[] parameters, Db2DataAccessor[] values, WarningList warnings)
      throws SQLException
  {
    try
    {
      beginCommand(0x200C, parameters.length > 0); // OPNQRY
      writer.writeSectionWithOptions(cursor, false, false);
      writeIntParameter(0x2114, BLOCK_SIZE); // QRYBLKSZ
      int index = writer.reserveLength((short) 0x215D); // QRYCLSIMP: close after the last row
      writer.writeByte(1);
      writer.writeLengthPrefix(index);
      if (connection.protocolVersion >= 8)
      {
        // DYNDTAFMT: LOBs come inline, as EXTDTA or as progressive references (the 0x8009 form)
        index = writer.reserveLength((short) 0x214B);
        writer.writeByte(0xF1);
        writer.writeLengthPrefix(index);
      }
      endCommand();
      writeParameterData(parameters, values);
    }
    catch (DbUtilException | SQLException | RuntimeException e)
    {
      throw abandon(e);
    }
    rows.clear();
    rowError = null;
    exhausted = false;
    clearDeferred();
    super.send();
    receive(warnings);
    cursorOpen = !exhausted;
    loadReferences();
  }

  private void writeIntParameter(int codePoint, int value) throws DbUtilException
  {
    int index = writer.reserveLength((short) codePoint);
    writer.writeInt(value);
    writer.writeLengthPrefix(index);
  }

  @Override
  public boolean dispatchReply(int length, int codePoint, WarningList warnings) throws SQLException
  {
    try
    {
      switch (codePoint)
      {
        case 0x241A: // QRYDSC
          readRowDescription(length);
          return true;
        case 0x241B: // QRYDTA
          readRows(length, warnings);
          return true;

        case 0x220B: // ENDQRYRM
          exhausted = true;
          cursorOpen = false;
          break;
        case 0x2205: // OPNQRYRM
          cursorOpen = true;
          break;
        case 0x215B: // QRYINSID
          queryInstance = new byte[8];
          currentCommand.readBytes(queryInstance, 0, 8);
          return true;
        case 0x2149: // QRYATTSCR
          scrollable = currentCommand.readByte() == (byte) 0xF1;
          return true;
        case 0x2157: // QRYATTSNS
          sensitivity = currentCommand.readByte();
          return true;
        case 0x146C: // EXTDTA
          if (!readingChunk)
            break;
          long left = externalLength(length);
          byte[] part = new byte[32768];
          currentCommand.readByte(); // status
          left = left < 0 ? left : left - 1;
          for (int n; (n = readExternalPart(part, left)) > 0; left = left < 0 ? left : left - n)
            chunk.write(part, 0, n);
          return true;
        case 0x2214: // ENDDTARM: its parameters follow
          replyMessage = codePoint;
          return true;
        case 0x2163: // ENDREF
          referenceEnded = currentCommand.readByte() == (byte) 0xF1;
          return true;
      }
    }
    catch (DbUtilException e)
    {
      throw connection.exceptionFactory.wrap(e);
    }
    return super.dispatchReply(length, codePoint, warnings);
  }

  /**
   * The bytes left of the object whose length field is given; the reader rebases baseOffset
   * whenever it refills its buffer.
   */
  private long remainingIn(int length)
  {
    return currentCommand.baseOffset + length - currentCommand.currentPos;
  }

  /** The error a row of the query raised, thrown when the rows before it have been fetched. */
  private SQLException rowError;

  /** The length field of the QRYDTA being read; a row split over blocks moves it to the next. */
  private int blockLength;

  /** How the server sends each column's value: the FD:OCA type and length of QRYDSC. */
  DrdaStatement[] rowDescriptors;

  /**
   * QRYDSC: triplets; those of a group (0x76) or continued group (0x7F) of columns give each
   * column's FD:OCA type and length (a decimal's is precision and scale). Each column is read
   * with the type handler of that type, and the converter of its CCSID in the SQLDARD.
   */
  void readRowDescription(int length) throws SQLException, DbUtilException
  {
    java.util.ArrayList<DrdaStatement> columns = new java.util.ArrayList<DrdaStatement>();
    while (remainingIn(length) > 0)
    {
      int tripletLength = currentCommand.readUnsignedByte();
      int tripletType = currentCommand.readUnsignedByte();
      currentCommand.skipBytes(1); // local identifier
      if (tripletType != 0x76 && tripletType != 0x7F)
      {
        currentCommand.skipBytes(tripletLength - 3);
        continue;
      }
      for (int i = 3; i < tripletLength; i += 3)
      {
        int type = currentCommand.readUnsignedByte();
        int size = currentCommand.readShort() & 0xFFFF;
        DrdaStatement described = columnDescriptors[columns.size()];
        DrdaStatement column = new DrdaStatement(connection, (com.obvivio.jdbc.db2.ColumnInfo) null);
        column.dataType = connection.getDatatype(type);
        boolean decimal = (type | 1) == 0x0F || (type | 1) == 0x11;
        column.dataType.initDescriptor(column, size, decimal ? size >> 8 : described.precision,
            decimal ? size & 0xFF : described.scale, size);
        column.scale = described.scale;
        column.textConverter = described.textConverter;
        columns.add(column);
      }
    }
    rowDescriptors = columns.toArray(new DrdaStatement[0]);
  }

  /**
   * QRYDTA: rows, each an SQLCAGRP (null, or the SQLCA that ends the data) and the row's data
   * group; each column's value is read into the holder its type handler creates.
   */
  private void readRows(int length, WarningList warnings) throws SQLException, DbUtilException
  {
    blockLength = length;
    currentCommand.remoteReader = this;
    while (remainingIn(blockLength) > 0 && !exhausted)
    {
      int sqlCode = readSqlcaGroup(warnings);
      if (sqlCode == 100 || sqlCode < 0)
        exhausted = true;
      if (sqlCode < 0)
      {
        // the rows before it are fetched first; the error ends the query where it happened
        rowError = pendingError;
        pendingError = null;
      }
      if (currentCommand.readByte() == (byte) 0xFF) // no row data
        continue;
      Object[] row = new Object[columnDescriptors.length];
      for (int i = 0; i < row.length; i++)
      {
        DrdaStatement column = rowDescriptors[i];
        Db2DataAccessor value = (Db2DataAccessor) implConnection.createData(0, column);
        column.setDataObject(value); // a LOB's data may follow as EXTDTA
        value.readRowData(this, currentCommand, column);
        if (value instanceof LobDataAccessor
            && ((LobDataAccessor) value).getByteValue() == 3)
          references.add((BaseData) value);
        row[i] = value;
      }
      if (rowsToSkip > 0)
      {
        rowsToSkip--;
        continue;
      }
      rows.add(row);
      rowCount++;
    }
    currentCommand.remoteReader = null;
    if (exhausted)
      cursorOpen = false;
  }

  /**
   * The block ended inside a row: the rest of the row comes first in the next block, which
   * CNTQRY asks for.
   */
  @Override
  public void readRemote(byte[] dst, int offset, int length, int fetchSize) throws SQLException
  {
    writeContinue();
    super.send();
    try
    {
      if (currentCommand.readDdmHeader() != 0x241B)
        throw new DbUtilException(1001);
      blockLength = currentCommand.length;
      currentCommand.readBytesFully(dst, offset, length, false);
    }
    catch (DbUtilException e)
    {
      throw connection.exceptionFactory.wrap(e);
    }
  }

  /** Reads what is left of the query's reply. */
  public void drain() throws SQLException
  {
    try
    {
      if (!currentCommand.isComplete())
        receive(implConnection.warnings);
    }
    catch (DbUtilException e)
    {
      throw connection.exceptionFactory.wrap(e);
    }
  }

  /** Drops what is left unread of the current reply. */
  public void abort() throws SQLException
  {
    try
    {
      currentCommand.resetState();
    }
    catch (DbUtilException e)
    {
      throw connection.exceptionFactory.wrap(e);
    }
  }

  /** Reads the reply of the query on currentCommand. */
  public void process(WarningList warnings) throws SQLException
  {
    receive(warnings);
  }

  /** Writes the close of the query (CLSQRY). */
  public void sendClose(WarningList warnings, boolean holdCursor) throws SQLException
  {
    try
    {
      beginCommand(0x2005, false); // CLSQRY
      writer.writeSectionWithOptions(cursor, false, false);
      writeQueryInstance();
      endCommand();
    }
    catch (DbUtilException e)
    {
      throw connection.exceptionFactory.wrap(e);
    }
    cursorOpen = false;
  }

  /** Sends what sendClose wrote and reads the first segment of the reply. */
  public void awaitReply() throws SQLException
  {
    super.send();
  }

  /**
   * Asks for the next block of rows (CNTQRY) when no fetched row is left and the query is still
   * open; false when there is nothing more.
   */
  public boolean readNextResponse(WarningList warnings) throws SQLException
  {
    if (!rows.isEmpty())
      return true;
    if (exhausted || !cursorOpen)
      return false;
    writeContinue();
    super.send();
    receive(warnings);
    loadReferences();
    return !rows.isEmpty();
  }

  /** CNTQRY: the next block of the query's rows. */
  private void writeContinue() throws SQLException
  {
    try
    {
      beginCommand(0x2006, false); // CNTQRY
      writer.writeSectionWithOptions(cursor, false, false);
      writeIntParameter(0x2114, BLOCK_SIZE); // QRYBLKSZ
      writeQueryInstance();
      endCommand();
    }
    catch (DbUtilException e)
    {
      throw abandon(e);
    }
  }

  private void writeQueryInstance() throws DbUtilException
  {
    if (queryInstance == null)
      return;
    int index = writer.reserveLength((short) 0x215B); // QRYINSID
    writer.writeBytes(queryInstance);
    writer.writeLengthPrefix(index);
  }

  /** The next row fetched, or none when no fetched row is left. */
  public FetchResult fetch(int maxRows, WarningList warnings) throws SQLException
  {
    Object[] row = rows.poll();
    if (row == null && rowError != null)
    {
      SQLException error = rowError;
      rowError = null;
      throw error;
    }
    return new FetchResult(row, row == null && exhausted);
  }

  // LOB locators: progressive references (DRDA dynamic data format), read with GETNXTCHK

  /** Whether the reply being read is that of a GETNXTCHK, its chunk of data, and ENDREF. */
  private boolean readingChunk;
  private final ByteArrayOutputStream chunk = new ByteArrayOutputStream();
  private boolean referenceEnded;

  /** The references of the rows read, loaded at once with lobStreamingProtocol=materialize. */
  private final java.util.ArrayList<BaseData> references = new java.util.ArrayList<BaseData>();

  /** The most bytes one GETNXTCHK asks for when a whole value is loaded. */
  private static final int CHUNK_SIZE = 1 << 20;

  /** Moves the read position of a BLOB locator by skip bytes. */
  public void seek(BlobData blob, long skip, boolean fromBeginning) throws SQLException, DbUtilException
  {
    skip(blob, skip, fromBeginning);
  }

  /** Moves the read position of a CLOB locator by skip characters. */
  public void seek(ClobData clob, long skip, boolean fromBeginning) throws SQLException, DbUtilException
  {
    skip(clob, skip * clob.getAnnotation().maxBytesPerChar(), fromBeginning);
  }

  /**
   * A progressive reference is read forward only: skipping reads and drops the bytes; going back
   * to the beginning cannot be asked of the server.
   */
  private void skip(LobDataAccessor value, long skip, boolean fromBeginning)
      throws SQLException, DbUtilException
  {
    if (fromBeginning)
      throw connection.exceptionFactory.create(6069, new String[] { "seek" });
    for (int n = 1; skip > 0 && n > 0; skip -= n)
    {
      sendLocator(value.getBytes(), (int) Math.min(skip, CHUNK_SIZE), false, false);
      n = receiveChunk(false).length;
    }
  }

  /**
   * Writes the request for length units of the LOB the locator names: GETNXTCHK with the query's
   * section and instance, the reference (GETNXTREF) and the length (GETNXTLEN); chained when a
   * further command follows in the same request.
   */
  public void sendLocator(byte[] locator, int length, boolean chained, boolean fromBeginning)
      throws SQLException, DbUtilException
  {
    if (fromBeginning)
      throw connection.exceptionFactory.create(6069, new String[] { "seek" });
    int dss = writer.beginPacket((short) 1, (short) (chained ? 0x40 : 0), 1);
    int command = writer.reserveLength((short) 0x2015); // GETNXTCHK
    writer.writeSectionWithOptions(cursor, false, false);
    writeQueryInstance();
    int index = writer.reserveLength((short) 0x214F); // GETNXTREF
    writer.writeBytes(locator);
    writer.writeLengthPrefix(index);
    index = writer.reserveLength((short) 0x214E); // GETNXTLEN
    writer.writeLong(length);
    writer.writeLengthPrefix(index);
    writer.writeLengthPrefix(command);
    writer.writeChainedLength(dss);
  }

  /**
   * Sends the request (unless it was chained to an earlier one) and reads the GETNXTCHK reply:
   * the chunk comes as EXTDTA behind a status byte, then ENDDTARM, whose ENDREF tells that the
   * reference has no more data. Returns the chunk's bytes.
   */
  private byte[] receiveChunk(boolean chained) throws SQLException
  {
    chunk.reset();
    referenceEnded = false;
    readingChunk = true;
    try
    {
      if (!chained)
        super.send();
      receive(implConnection.warnings);
    }
    finally
    {
      readingChunk = false;
    }
    return chunk.toByteArray();
  }

  /** Reads the bytes the last sendLocator asked for; returns how many were read. */
  public int fetchChunk(BlobData blob, boolean chained, boolean keep, byte[] buffer, OutputStream out,
      int offset, int length) throws SQLException
  {
    byte[] bytes = receiveChunk(chained);
    try
    {
      if (keep)
        blob.writeBytes(blob.getLobLocator() == null ? 0 : blob.getLobLocator().length(), bytes, 0,
            bytes.length);
      if (out != null)
        out.write(bytes);
      else
        System.arraycopy(bytes, 0, buffer, offset, Math.min(length, bytes.length));
    }
    catch (DbUtilException | IOException e)
    {
      throw connection.exceptionFactory.wrap(e);
    }
    return bytes.length;
  }

  /** Reads the characters the last sendLocator asked for; returns how many were read. */
  public int receiveChars(ClobData clob, boolean chained, boolean keep, Writer out, char[] buffer,
      int offset, int length) throws SQLException
  {
    byte[] bytes = receiveChunk(chained);
    try
    {
      char[] chars = new char[bytes.length];
      int count = clob.getAnnotation().decode(bytes, 0, bytes.length, chars, 0);
      if (keep)
        appendChars(clob, chars, count);
      if (out != null)
        out.write(chars, 0, count);
      else
        System.arraycopy(chars, 0, buffer, offset, Math.min(length, count));
      clob.setEncoded(referenceEnded);
      return count;
    }
    catch (DbUtilException | IOException e)
    {
      throw connection.exceptionFactory.wrap(e);
    }
  }

  private static void appendChars(ClobData clob, char[] chars, int count) throws DbUtilException
  {
    CharBufferHolder store = clob.getLobStream();
    if (store == null)
      store = new CharBufferHolder();
    store.write(store.length(), chars, 0, count);
    clob.setLobStream(store);
  }

  /** Reads the whole LOB the locator names into the value, from byte start of the value on. */
  public void loadLocator(BlobData blob, long start, boolean chained, boolean keep) throws SQLException
  {
    try
    {
      long position = start;
      do
      {
        sendLocator(blob.getBytes(), CHUNK_SIZE, false, false);
        byte[] bytes = receiveChunk(chained);
        blob.writeBytes(position, bytes, 0, bytes.length);
        position += bytes.length;
        if (bytes.length == 0)
          break;
      }
      while (!referenceEnded);
      if (blob.getLobLocator() == null)
        blob.setLobLocator(new BlobBuffer());
    }
    catch (DbUtilException e)
    {
      throw connection.exceptionFactory.wrap(e);
    }
  }

  public void loadLocator(ClobData clob, long start, boolean chained, boolean keep) throws SQLException
  {
    try
    {
      CharBufferHolder store = new CharBufferHolder();
      ByteDecoder decoder = clob.getAnnotation().newDecoder();
      int[] taken = new int[1];
      long position = start;
      do
      {
        sendLocator(clob.getBytes(), CHUNK_SIZE, false, false);
        byte[] bytes = receiveChunk(chained);
        position += store.decodeFrom(position, bytes, 0, bytes.length, decoder, taken);
        if (bytes.length == 0)
          break;
      }
      while (!referenceEnded);
      clob.getAnnotation().releaseDecoder(decoder);
      clob.setLobStream(store);
    }
    catch (DbUtilException e)
    {
      throw connection.exceptionFactory.wrap(e);
    }
    clob.setEncoded(true);
  }

  /**
   * With lobStreamingProtocol=materialize, the values of the rows read that hold a progressive
   * reference are loaded now, while the cursor is open; with streaming they are read on demand.
   */
  private void loadReferences() throws SQLException
  {
    if (!"materialize".equalsIgnoreCase(implConnection.lobStreamingProtocol))
    {
      references.clear();
      return;
    }
    while (!references.isEmpty())
    {
      BaseData value = references.remove(0);
      if (value instanceof BlobData)
        ((BlobData) value).materialize();
      else
        ((ClobData) value).loadLob();
    }
  }
}
