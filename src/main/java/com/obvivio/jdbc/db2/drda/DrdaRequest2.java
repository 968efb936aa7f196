package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.BlobBuffer;
import com.obvivio.db2util.ByteDecoder;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.db2util.CharBufferHolder;
import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.data.LobDataAccessor;
import com.obvivio.jdbc.db2base.WarningList;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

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
   * The LOB parameters whose data go out as EXTDTA after the SQLDTA, in wire order; and the LOB
   * columns whose data come as EXTDTA in the reply, in the order of their rows.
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

  /** The security mechanism (SECMEC) asked for, the first one the server answered with, and the
   *  security check code (SECCHKCD) of its reply. */
  private int securityMechanismCode;
  private int acceptedMechanism;
  private int securityCheckCode;
  /** The mechanisms the server's ACCSECRD names, for the error when it refuses the one asked for. */
  private final StringBuilder offeredMechanisms = new StringBuilder();

  /** The server's security token (its Diffie-Hellman public key), and the encryptor of the
   *  encrypted mechanisms. */
  private byte[] serverToken;
  private DrdaEncryptor encryptor;

  /**
   * Exchanges the server attributes and the security mechanism with the server (EXCSAT, ACCSEC),
   * then writes the security check and the database access (SECCHK, ACCRDB) for send() to flush.
   */
  protected void writeConnect() throws SQLException
  {
    try
    {
      securityMechanismCode = securityMechanismCode();
      offeredMechanisms.setLength(0);
      if (securityMechanismCode == 7 || securityMechanismCode == 9 || securityMechanismCode == 13)
      {
        encryptor = new DrdaEncryptor(connection,
            securityMechanism.endsWith("AES") ? 2 : 1);
        connection.encryptor = encryptor;
      }

      int dss = writer.beginPacket((short) 1, (short) 0x40, 1);
      int command = writer.reserveLength((short) 0x1041); // EXCSAT
      writeParameter(0x115E, connection.hostName); // EXTNAM
      int levels = writer.reserveLength((short) 0x1404); // MGRLVLLS
      writeLevel(0x1403, 7); // AGENT
      writeLevel(0x2407, connection.protocolVersion); // SQLAM
      writeLevel(0x240F, 7); // RDB
      writeLevel(0x1440, 7); // SECMGR
      writeLevel(0x1474, 5); // CMNTCPIP
      if (distributed)
      {
        writeLevel(0x1C01, 7); // XAMGR
        writeLevel(0x14C0, 7); // SYNCPTMGR
      }
      writer.writeLengthPrefix(levels);
      writeParameter(0x1147, "QDB2/JVM"); // SRVCLSNM
      writeParameter(0x116D, connection.hostName); // SRVNAM
      writeParameter(0x115A, connection.productIdentifier); // SRVRLSLV
      writer.writeLengthPrefix(command);
      writer.writeChainedLength(dss);

      dss = writer.beginPacket((short) 1, (short) 0, 2);
      command = writer.reserveLength((short) 0x106D); // ACCSEC
      writeParameter(0x11A2, securityMechanismCode); // SECMEC
      writeDatabaseName();
      if (encryptor != null)
        writeParameter(0x11DC, encryptor.generatePublicValue()); // SECTKN
      writer.writeLengthPrefix(command);
      writer.writeChainedLength(dss);

      super.send();
      try
      {
        receive(implConnection.warnings);
      }
      finally
      {
        encryptionUnsupported = securityMechanismCode == 13 && acceptedMechanism != 13;
      }
      if (acceptedMechanism != securityMechanismCode)
      {
        throw connection.exceptionFactory.serverError("The server does not accept security mechanism "
            + securityMechanismCode + " (it offers " + offeredMechanisms + ")", "08004", -30082);
      }

      char[] user = implConnection.connectProperties.getUserChars();
      dss = writer.beginPacket((short) 1, (short) 0x40, 1);
      command = writer.reserveLength((short) 0x106E); // SECCHK
      writeParameter(0x11A2, securityMechanismCode); // SECMEC
      writeDatabaseName();
      if (encryptor != null)
      {
        encryptor.peerKeyBytes = serverToken;
        encryptor.deriveKeys(encryptor.computeSharedSecret());
        if (securityMechanismCode == 7)
        {
          writeParameter(0x11A0, new String(user)); // USRID
          // EUSRPWD's token is the user id zero padded or cut to 8 bytes (initIv would take
          // the middle 8 bytes of a longer one, the rule for the server's key)
          encryptor.initIv(Arrays.copyOf(connection.ccsid500Converter.encode(new String(user)), 8));
        }
        else
        {
          encryptor.initIv(serverToken);
          writeParameter(0x11DC, encryptor.encryptChars(user, connection.ccsid500Converter));
        }
        writeParameter(0x11DC, encryptor.encryptString(implConnection.password,
            connection.ccsid500Converter));
      }
      else if (securityMechanismCode == 11)
      {
        writeParameter(0x11DC, kerberosTicket()); // SECTKN
      }
      else
      {
        if (user != null)
          writeParameter(0x11A0, new String(user)); // USRID
        if (securityMechanismCode == 3)
        {
          int password = writer.reserveLength((short) 0x11A1); // PASSWORD
          writer.writeSensitiveString(implConnection.password);
          writer.writeLengthPrefix(password);
        }
      }
      writer.writeLengthPrefix(command);
      writer.writeChainedLength(dss);

      dss = writer.beginPacket((short) 1, (short) 0, 2);
      command = writer.reserveLength((short) 0x2001); // ACCRDB
      writeDatabaseName();
      writeParameter(0x210F, 0x2407); // RDBACCCL: SQLAM
      writeParameter(0x112E, connection.productIdentifier); // PRDID
      writeParameter(0x002F, "QTDSQLJVM"); // TYPDEFNAM
      int overrides = writer.reserveLength((short) 0x0035); // TYPDEFOVR
      writeParameter(0x119C, connection.ccsidSetting); // CCSIDSBC
      writeParameter(0x119D, connection.unicodeCcsid); // CCSIDDBC
      writeParameter(0x119E, connection.mixedCcsid); // CCSIDMBC
      writer.writeLengthPrefix(overrides);
      writeParameter(0x2135, correlationToken()); // CRRTKN
      byte[] accounting = connection.ccsid500Converter.encode(connection.clientAccountingString);
      int data = writer.reserveLength((short) 0x2104); // PRDDTA: length byte and accounting string
      writer.writeByte(accounting.length);
      writer.writeBytes(accounting);
      writer.writeLengthPrefix(data);
      writer.writeLengthPrefix(command);
      writer.writeChainedLength(dss);
      connection.encryptData = securityMechanismCode == 13;
    }
    catch (DbUtilException e)
    {
      throw connection.exceptionFactory.wrap(e);
    }
  }

  /**
   * The DRDA code of the securityMechanism setting; an encryptionMethod of DBEncryption or
   * requestDBEncryption asks for encrypted user, password and data.
   */
  private int securityMechanismCode()
  {
    if (encryptionMethod.equalsIgnoreCase("DBEncryption")
        || encryptionMethod.equalsIgnoreCase("requestDBEncryption"))
      return 13; // EUSRIDDTA
    if (securityMechanism.equalsIgnoreCase("EncryptedPassword")
        || securityMechanism.equalsIgnoreCase("EncryptedPasswordAES"))
      return 7; // EUSRPWD
    if (securityMechanism.equalsIgnoreCase("EncryptedUIDPassword")
        || securityMechanism.equalsIgnoreCase("EncryptedUIDPasswordAES"))
      return 9; // EUSRIDPWD
    if (securityMechanism.equalsIgnoreCase("Kerberos"))
      return 11; // KERSEC
    if (securityMechanism.equalsIgnoreCase("Client") || securityMechanism.equalsIgnoreCase("None"))
      return 4; // USRIDONL: the client has checked the user
    return 3; // USRIDPWD
  }

  /** RDBNAM: the database name, blank padded to the 18 characters every SQLAM level takes. */
  private void writeDatabaseName() throws DbUtilException
  {
    StringBuilder name = new StringBuilder(implConnection.databaseName);
    while (name.length() < 18)
      name.append(' ');
    writeParameter(0x2110, name.toString());
  }

  private void writeParameter(int codePoint, String value) throws DbUtilException
  {
    int index = writer.reserveLength((short) codePoint);
    writer.writeStringWithConverter(value, connection.ccsid500Converter);
    writer.writeLengthPrefix(index);
  }

  private void writeParameter(int codePoint, int value) throws DbUtilException
  {
    int index = writer.reserveLength((short) codePoint);
    writer.writeShort(value);
    writer.writeLengthPrefix(index);
  }

  private void writeParameter(int codePoint, byte[] value) throws DbUtilException
  {
    int index = writer.reserveLength((short) codePoint);
    writer.writeBytes(value);
    writer.writeLengthPrefix(index);
  }

  private void writeLevel(int manager, int level) throws DbUtilException
  {
    writer.writeShort(manager);
    writer.writeShort(level);
  }

  /**
   * CRRTKN: the client's address, a dot, its port, then a 6-byte time stamp that makes the token
   * unique.
   */
  private byte[] correlationToken() throws DbUtilException
  {
    byte[] name = connection.ccsid500Converter.encode(connection.hostAddressHex + "."
        + Integer.toHexString(connection.getSocket().getLocalPort() & 0xFFFF).toUpperCase());
    byte[] token = new byte[name.length + 6];
    System.arraycopy(name, 0, token, 0, name.length);
    long time = System.currentTimeMillis();
    for (int i = 0; i < 6; i++)
      token[token.length - 1 - i] = (byte) (time >>> (8 * i));
    return token;
  }

  /** The Kerberos service ticket for servicePrincipalName, from the caller's credentials. */
  private byte[] kerberosTicket() throws SQLException
  {
    try
    {
      GSSManager manager = GSSManager.getInstance();
      Oid kerberos = new Oid("1.2.840.113554.1.2.2");
      GSSContext context = manager.createContext(
          manager.createName(implConnection.servicePrincipalName, null, kerberos), kerberos, null,
          GSSContext.DEFAULT_LIFETIME);
      return context.initSecContext(new byte[0], 0, 0);
    }
    catch (GSSException e)
    {
      throw connection.exceptionFactory.wrap(e);
    }
  }

  /** After the reply that connects the session, the converters follow the server's CCSIDs. */
  @Override
  public void receive(WarningList warnings) throws SQLException
  {
    boolean wasConnected = connected;
    super.receive(warnings);
    if (!wasConnected && connected)
      connection.initDatabaseCcsids();
  }

  @Override
  public boolean readReply(int length, int codePoint, WarningList warnings)
      throws SQLException
  {
    try
    {
      switch (codePoint)
      {
        case 0x2201: // ACCRDBRM: the server accepted the connect flow.
          connected = true;
          break;
        case 0x1443: // EXCSATRD and ACCSECRD: their parameters follow
        case 0x14AC:
          return true;
        case 0x1404: // MGRLVLLS: the SQLAM level the server answers caps the session's
          for (int rest = bodyLength(length); rest >= 4; rest -= 4)
          {
            int manager = currentCommand.readShort() & 0xFFFF;
            int level = currentCommand.readShort() & 0xFFFF;
            if (manager == 0x2407 && level < connection.protocolVersion)
              connection.protocolVersion = level;
            if (manager == 0x2407)
              connection.sqlamLevel = level;
          }
          return true;
        case 0x1147: // SRVCLSNM
          connection.serverPlatform = readText(length);
          return true;
        case 0x115A: // SRVRLSLV
          connection.serverVersionText = readText(length);
          return true;
        case 0x116D: // SRVNAM
          connection.serverLabel = readText(length);
          return true;
        case 0x112E: // PRDID of the server, such as SQL07020
          connection.serverProductId = readText(length);
          return true;
        case 0x11A2: // SECMEC
          int mechanism = currentCommand.readShort();
          if (acceptedMechanism != securityMechanismCode)
            acceptedMechanism = mechanism;
          offeredMechanisms.append(offeredMechanisms.length() == 0 ? "" : ", ").append(mechanism);
          return true;
        case 0x11DC: // SECTKN
          serverToken = new byte[bodyLength(length)];
          currentCommand.readBytes(serverToken, 0, serverToken.length);
          return true;
        case 0x2103: // RDBINTTKN
          connection.interruptToken = new byte[bodyLength(length)];
          currentCommand.readBytes(connection.interruptToken, 0, connection.interruptToken.length);
          return true;
        case 0x11A4: // SECCHKCD
          securityCheckCode = currentCommand.readByte() & 0xFF;
          // 0x01, mechanism not supported: writeConnect reports the mechanisms the server offers
          if (securityCheckCode != 0 && securityCheckCode != 0x01 && pendingError == null)
            pendingError = connection.exceptionFactory.serverError("Security check failed (SECCHKCD 0x"
                + Integer.toHexString(securityCheckCode) + ")", "28000", -30082);
          return true;
      }
      return super.readReply(length, codePoint, warnings);
    }
    catch (DbUtilException e)
    {
      throw connection.exceptionFactory.wrap(e);
    }
  }

  private String readText(int length) throws DbUtilException, SQLException
  {
    return currentCommand.readStringWithConverter(bodyLength(length), connection.ccsid500Converter).trim();
  }

  /**
   * Prepares sql in the request's section (PRPSQLSTT with SQLSTT); the SQLDARD of the reply
   * describes the result's columns in columnDescriptors, none for a statement without a result.
   */
  public void prepare(String sql, WarningList warnings) throws SQLException
  {
    try
    {
      beginCommand(0x200D, true); // PRPSQLSTT
      writer.writeSectionWithOptions(cursor, false, false);
      writeFlagParameter(0x2116); // RTNSQLDA
      endCommand();
      int dss = beginObjectDss();
      int object = writer.reserveLength((short) 0x2414); // SQLSTT
      byte[] text = connection.mixedConverter.encode(sql);
      if (connection.sqlamLevel >= 7)
      {
        writer.writeByte(0); // NOCM: the text, mixed (UTF-8)
        writer.writeInt(text.length);
        writer.writeBytes(text);
        writer.writeByte(0xFF); // NOCS: null
      }
      else
      {
        writer.writeShort(text.length); // VCM, then an empty VCS
        writer.writeBytes(text);
        writer.writeShort(0);
      }
      writer.writeLengthPrefix(object);
      endObjectDss(dss);
    }
    catch (DbUtilException | SQLException | RuntimeException e)
    {
      throw abandon(e);
    }
    columnDescriptors = new DrdaStatement[0];
    super.send();
    receive(warnings);
  }

  /**
   * Runs the prepared statement of the section with the given parameters (EXCSQLSTT, with SQLDTA
   * when there are parameters) and returns its update count.
   */
  public int execute(DrdaStatement[] parameters, Db2DataAccessor[] values, WarningList warnings)
      throws SQLException
  {
    try
    {
      beginCommand(0x200B, parameters.length > 0); // EXCSQLSTT
      writer.writeSectionWithOptions(cursor, false, false);
      endCommand();
      writeParameterData(parameters, values);
    }
    catch (DbUtilException | SQLException | RuntimeException e)
    {
      throw abandon(e);
    }
    rowsUpdated = 0;
    super.send();
    receive(warnings);
    return rowsUpdated;
  }

  /** Drops the request written so far, which a failure left unfinished. */
  protected SQLException abandon(Exception error)
  {
    try
    {
      writer.resetPosition();
    }
    catch (DbUtilException e)
    {
      // the buffer only resets its counters
    }
    return connection.exceptionFactory.wrap(error);
  }

  /** The DSS of a command: chained to the objects that follow it, or the last of the request. */
  private int commandDss;
  private int commandIndex;

  protected void beginCommand(int codePoint, boolean objectsFollow) throws DbUtilException
  {
    commandDss = writer.beginPacket((short) 1, (short) (objectsFollow ? 0x50 : 0), 1);
    commandIndex = writer.reserveLength((short) codePoint);
  }

  protected void endCommand() throws DbUtilException
  {
    writer.writeLengthPrefix(commandIndex);
    writer.writeChainedLength(commandDss);
  }

  private void writeFlagParameter(int codePoint) throws DbUtilException
  {
    int index = writer.reserveLength((short) codePoint);
    writer.writeByte(0xF1);
    writer.writeLengthPrefix(index);
  }

  /**
   * SQLDTA: the FD:OCA description of the parameters (each as its nullable type and length, in
   * one group, then the row layout) and their values, each behind its null indicator.
   */
  protected void writeParameterData(DrdaStatement[] parameters, Db2DataAccessor[] values)
      throws DbUtilException, SQLException
  {
    streamedStatements.clear();
    if (parameters.length == 0)
      return;
    int dss = beginObjectDss();
    int object = writer.reserveLength((short) 0x2412); // SQLDTA
    int descriptor = writer.reserveLength((short) 0x0010); // FDODSC
    byte[] group = new byte[3 + 3 * parameters.length];
    group[0] = (byte) group.length;
    group[1] = 0x76; // group data array triplet of the parameter row
    group[2] = (byte) 0xD0;
    for (int i = 0; i < parameters.length; i++)
      parameters[i].dataType.writeDescriptor(this, parameters[i], values[i], group, 3 + 3 * i, false);
    writer.writeBytes(group);
    writer.writeBytes(DrdaConstants.ROW_LAYOUT); // row layout: one row
    writer.writeLengthPrefix(descriptor);
    int data = writer.reserveLength((short) 0x147A); // FDODTA
    writer.writeByte(0); // the row is not null
    for (int i = 0; i < parameters.length; i++)
      values[i].writeParameterData(this, writer, parameters[i]);
    writer.writeLengthPrefix(data);
    writer.writeLengthPrefix(object);
    if (!streamedStatements.isEmpty()) // chained to the EXTDTA
      writer.writePacketHeaderAt(dss, (short) (connection.encryptData ? 4 : 3), (short) 0x50, 1);
    endObjectDss(dss);
    writeExternalData();
  }

  /** The DSS of an object: encrypted (DSS type 4) once the session encrypts its data (DBEncryption). */
  private int beginObjectDss() throws DbUtilException
  {
    return writer.beginPacket((short) (connection.encryptData ? 4 : 3), (short) 0, 1);
  }

  private void endObjectDss(int dss) throws DbUtilException, SQLException
  {
    if (connection.encryptData)
      writer.writeEncryptedBlock(dss);
    else
      writer.writeChainedLength(dss);
  }

  /**
   * EXTDTA: the data of each LOB parameter that processStreamed recorded, in order, each in its
   * own DSS chained to the next with the same correlator.
   */
  protected void writeExternalData() throws SQLException, DbUtilException
  {
    for (int i = 0; i < streamedStatements.size(); i++)
    {
      DrdaStatement parameter = streamedStatements.get(i);
      parameter.streamHandle.writeValue(this, writer, parameter,
          (short) (i < streamedStatements.size() - 1 ? 0x50 : 0), 1);
    }
    streamedStatements.clear();
  }

  /**
   * SQLDARD: the SQLCA, at SQLAM 7 the row description (SQLDHROW), then one SQLDAGRP a column.
   */
  protected void readDescriptors(int objectLength, WarningList warnings) throws SQLException, DbUtilException
  {
    readSqlcaGroup(warnings);
    readColumnDescriptors();
  }

  /**
   * The SQLDARD after its SQLCA, which is also the whole of an SQLCINRD (the columns of a result
   * set of a call): SQLDHROW at SQLAM 7, the count, then one SQLDAGRP a column.
   */
  protected void readColumnDescriptors() throws SQLException, DbUtilException
  {
    DrdaDssReader in = currentCommand;
    if (connection.sqlamLevel >= 7 && in.readByte() != (byte) 0xFF)
    {
      in.skipBytes(12); // SQLDHOLD, SQLDRETURN, SQLDSCROLL, SQLDSENSITIVE, SQLDFCODE, SQLDKEYTYPE
      in.skipBytes(in.readShort()); // SQLRDBNAME
      in.readStringWithDefault(null); // SQLDSCHEMA
    }
    int count = in.readShortValue();
    columnDescriptors = new DrdaStatement[count];
    for (int i = 0; i < count; i++)
    {
      DrdaStatement column = new DrdaStatement(connection, (com.obvivio.jdbc.db2.ColumnInfo) null);
      int precision = in.readShortValue();
      int scale = in.readShortValue();
      long length = connection.sqlamLevel >= 6 ? in.readLongValue() : in.readIntValue();
      int sqlType = in.readShortValue() & 0xFFFF;
      int ccsid = in.readShortValue() & 0xFFFF;
      if (connection.sqlamLevel >= 7)
      {
        if (in.readByte() != (byte) 0xFF) // SQLDOPTGRP
        {
          in.skipBytes(2); // SQLUNNAMED
          column.columnName = in.readStringWithDefault(null);
          column.sqlText = in.readStringWithDefault(column.columnName); // SQLLABEL
          in.readStringWithDefault(null); // SQLCOMMENTS
          if (in.readByte() != (byte) 0xFF) // SQLUDTGRP
          {
            in.readStringWithDefault(null);
            in.readStringWithDefault(null);
          }
          if (in.readByte() != (byte) 0xFF) // SQLDXGRP
          {
            in.skipBytes(8); // SQLXKEYMEM, SQLXUPDATEABLE, SQLXGENERATED, SQLXPARMMODE
            in.skipBytes(in.readShort()); // SQLXRDBNAM
            in.readStringWithDefault(null); // SQLXCORNAME
            column.tableName = in.readStringWithDefault(null); // SQLXBASENAME
            column.schemaName = in.readStringWithDefault(null); // SQLXSCHEMA
            in.readStringWithDefault(null); // SQLXNAME
          }
        }
      }
      else
      {
        column.columnName = in.readStringWithDefault(null);
        column.sqlText = in.readStringWithDefault(column.columnName);
        in.readStringWithDefault(null);
        if (connection.sqlamLevel == 6 && in.readByte() != (byte) 0xFF)
        {
          in.readStringWithDefault(null);
          in.readStringWithDefault(null);
        }
      }
      describe(column, sqlType, precision, scale, length, ccsid);
      columnDescriptors[i] = column;
    }
  }

  /**
   * Gives a column or parameter the type handler of its SQL type, length and CCSID. Character
   * data without a CCSID is bit data.
   */
  public void describe(DrdaStatement column, int sqlType, int precision, int scale, long length,
      int ccsid) throws SQLException
  {
    int base = sqlType & ~1;
    boolean character = base == 452 || base == 448 || base == 456 || base == 408;
    try
    {
      column.setDataTypeDetails(sqlType, character && ccsid == 0, precision, (int) length, scale,
          ccsid, (sqlType & 1) != 0);
      column.dataType.initDescriptor(column, (int) length, precision, scale, length);
      column.precision = base == 484 || base == 488 || (!character && precision > 0) ? precision
          : (int) length;
      column.textConverter = ccsid == 0 ? connection.ccsidCurrentConverter
          : connection.ccsidConverterFactory.getConverter(Integer.toString(ccsid));
    }
    catch (DbUtilException e)
    {
      throw connection.exceptionFactory.wrap(e);
    }
  }

  /**
   * An SQLCAGRP inside another object: a negative SQLCODE becomes the pending error, a positive
   * one a warning. Returns the SQLCODE; 0 when the group is null.
   */
  protected int readSqlcaGroup(WarningList warnings) throws SQLException, DbUtilException
  {
    DrdaDssReader in = currentCommand;
    if (in.readByte() == (byte) 0xFF)
      return 0;
    int sqlCode = in.readIntValue();
    String sqlState = in.readStringWithConverter(5, connection.ccsidCurrentConverter);
    in.skipBytes(8); // SQLERRPROC
    String tokens = null;
    if (in.readByte() != (byte) 0xFF) // SQLCAXGRP
    {
      if (connection.sqlamLevel < 7)
        in.skipBytes(in.readShort()); // RDBNAM
      in.skipBytes(8); // SQLERRD1, SQLERRD2
      rowsUpdated = in.readIntValue(); // SQLERRD3
      in.skipBytes(12 + 11); // SQLERRD4..6, SQLWARN0..A
      if (connection.sqlamLevel >= 7)
        in.skipBytes(in.readShort()); // SQLRDBNAME
      tokens = in.readStringWithDefault(null);
    }
    if (connection.sqlamLevel >= 7 && in.readByte() != (byte) 0xFF)
      throw new DbUtilException(1001); // SQLDIAGGRP: this driver asks for no diagnostics
    reportSqlca(sqlCode, sqlState, tokens, warnings);
    return sqlCode;
  }

  @Override
  public boolean dispatchReply(int length, int codePoint, WarningList warnings) throws SQLException
  {
    try
    {
      switch (codePoint)
      {
        case 0x2411: // SQLDARD
          readDescriptors(length, warnings);
          return true;
        case 0x2408: // SQLCARD
          readSqlcaGroup(warnings);
          return true;
        case 0x146C: // EXTDTA
          readExternalData(length);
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
   * Records a LOB parameter whose data travel as EXTDTA with this request (or come back in the
   * reply, for a parameter read from it).
   */
  public void processStreamed(DrdaStatement statement)
  {
    streamedStatements.add(statement);
  }

  /**
   * Records a LOB column of a row whose data follow as EXTDTA in the reply (a value held
   * inline, or a progressive reference, has none).
   */
  public void enqueueDeferred(DrdaStatement statement)
  {
    if (statement.streamHandle != null && statement.streamHandle.getByteValue() == 3)
      return; // a progressive reference: its data come with GETNXTCHK
    deferredStatements.add(statement);
    deferredValues.add(statement.streamHandle);
  }

  /** The value each of deferredStatements held when it was queued (a column serves every row). */
  private final ArrayList<LobDataAccessor> deferredValues = new ArrayList<LobDataAccessor>();

  /** Forgets the LOB columns queued for EXTDTA, when a new query starts. */
  protected void clearDeferred()
  {
    deferredStatements.clear();
    deferredValues.clear();
  }

  /**
   * EXTDTA: the data of the next LOB column queued by enqueueDeferred, after a null indicator
   * when the column's type is nullable at SQLAM 7 and up. Bytes go to a BLOB's buffer; a CLOB's
   * are decoded with its converter into its char buffer.
   */
  protected void readExternalData(int length) throws SQLException, DbUtilException
  {
    long left = externalLength(length);
    byte[] chunk = new byte[32768];
    DrdaStatement column = null;
    LobDataAccessor value = null;
    if (!deferredStatements.isEmpty())
    {
      column = deferredStatements.remove(0);
      value = deferredValues.remove(0);
    }
    else if (!streamedStatements.isEmpty())
    {
      // a parameter whose value the reply sends back (processStreamed while reading)
      column = streamedStatements.remove(0);
      value = column.streamHandle;
    }
    if (value == null)
    {
      // data nobody asked for: skipped
      for (int n; (n = readExternalPart(chunk, left)) > 0; left = left < 0 ? left : left - n)
        ;
      return;
    }
    if ((column.dataType.sqlType & 1) != 0 && connection.sqlamLevel >= 7)
    {
      currentCommand.readByte();
      left = left < 0 ? left : left - 1;
    }
    CcsidConverter converter = value.getAnnotation();
    if (converter == null)
    {
      BlobBuffer bytes = new BlobBuffer();
      for (int n; (n = readExternalPart(chunk, left)) > 0; left = left < 0 ? left : left - n)
        bytes.write(chunk, 0, n);
      value.setLobLocator(bytes);
    }
    else
    {
      CharBufferHolder chars = new CharBufferHolder();
      ByteDecoder decoder = converter.newDecoder();
      int[] taken = new int[1];
      long position = 0;
      for (int n; (n = readExternalPart(chunk, left)) > 0; left = left < 0 ? left : left - n)
        position += chars.decodeFrom(position, chunk, 0, n, decoder, taken);
      converter.releaseDecoder(decoder);
      value.setLobStream(chars);
    }
    value.setByteValue((byte) 2); // held in a buffer
    value.setBooleanValue(false);
  }

  /** The body length of an EXTDTA; -1 for 0x8004, whose data run to the end of the DSS. */
  protected long externalLength(int length)
  {
    return length == 0x8004 ? -1 : bodyLength(length);
  }

  /**
   * Reads the next part of an EXTDTA body into buffer, left bytes of which remain (-1: up to the
   * end of the DSS, over its continuation segments). Returns the bytes read, -1 at the end.
   */
  protected int readExternalPart(byte[] buffer, long left) throws SQLException, DbUtilException
  {
    DrdaDssReader in = currentCommand;
    int n;
    if (left >= 0)
      n = (int) Math.min(buffer.length, left);
    else
    {
      while ((n = in.remainingInSegment()) == 0 && in.lastSegment)
        in.hasMoreData();
      n = Math.min(buffer.length, n);
    }
    if (n <= 0)
      return -1;
    in.readBytesFully(buffer, 0, n, false);
    return n;
  }

  /**
   * Fills dst with the next bytes of the reply when the reader has run out of them. A request
   * with no query to continue has none (1001); DrdaLocatorSource asks for more with CNTQRY.
   */
  public void readRemote(byte[] dst, int offset, int length, int fetchSize) throws SQLException
  {
    throw connection.exceptionFactory.wrap(new DbUtilException(1001));
  }
}
