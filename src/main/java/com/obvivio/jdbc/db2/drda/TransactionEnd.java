package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2base.WarningList;

import java.sql.SQLException;

/**
 * Ends the local unit of work. close() writes a commit request, terminate() writes a rollback
 * request, and sendSection sends a fixed section and reads the reply.
 */
public class TransactionEnd extends DrdaProtocolBase
{
  /**
   * The two sections differ only in their last byte.
   */
  static private final byte[]                 commitSection  =
  { 0x00, 0x0a, (byte) 0xd0, 0x01, 0x00, 0x01, 0x00, 0x04, 0x20, 0x0e };

  static private final byte[]                 rollbackSection =
  { 0x00, 0x0a, (byte) 0xd0, 0x01, 0x00, 0x01, 0x00, 0x04, 0x20, 0x0f };

  /**
   * Sends the commit section (option 1) or the rollback section (any other option) and reads the reply.
   */
  public void sendSection(int transactionOption) throws SQLException
  {
    try
    {
      super.beginRequest();

      // Only option 1 commits; every other value rolls back.
      if (transactionOption == 1)
        writer.writeBytes(commitSection);
      else
        writer.writeBytes(rollbackSection);

      connection.wireWriter.clear();
      writer.flush();

      reader.readSegmentFromSocket();

    }
    catch (Exception es)
    {
      // The writer position is reset before rethrowing. A failure of the reset itself is ignored,
      // so the original exception is the one reported.
      try {writer.resetPosition();} catch (DbUtilException e) {}
      if (es instanceof DbUtilException)  
      {
        throw super.connection.exceptionFactory.wrap(es);
      }
      else
      {
        throw (SQLException) es;
      }
    }
  }

  /**
   * Writes the commit request for the current unit of work.
   */
  public void close() throws SQLException
  {
    try
    {

      int pktPos = writer.beginPacket((short) 1, (short) 0, 1);
      
      int objLenPos = writer.reserveLength((short) 4181);
      
      writer.writeShort(5);
      
      writer.writeShort(4487);

      writer.writeByte(3); // commit request

      writer.writeShort(8); // length of next field

      writer.writeShort(6145);
      
      // -1 is written where the XA requests put the formatted transaction identifier. The 8 above
      // covers the length, the code point and this int.
      writer.writeInt(-1);

      writer.writeShort(8); // length of next field
      
      writer.writeShort(6403);

      writer.writeInt(268435456);

      writer.writeLengthPrefix(objLenPos);
      
      writer.writeChainedLength(pktPos);
      
      
    }
    catch (DbUtilException ea)
    {
      throw super.connection.exceptionFactory.wrap(ea);
    }
  }

  /**
   * Writes the rollback request for the current unit of work.
   */
  public void terminate() throws SQLException
  {
    try
    {

      int pktPos = writer.beginPacket((short) 1, (short) 0, 1);
      
      int objLenPos = writer.reserveLength((short) 4181);
      
          writer.writeShort(5);
          writer.writeShort(4487);
          // Same layout and values as close(), apart from this request byte.
          writer.writeByte(4); // rollback request
        
          writer.writeShort(8); // length of next field

          writer.writeShort(6145);
          
          writer.writeInt(-1);
          
          writer.writeShort(8); // length of next field
          
          writer.writeShort(6403);

          writer.writeInt(268435456);
      
        writer.writeLengthPrefix(objLenPos);
      
      writer.writeChainedLength(pktPos);
    }
    catch (DbUtilException ea)
    {
      throw super.connection.exceptionFactory.wrap(ea);
    }
  }

  /**
   * Reads the reply data for the given code point from the input stream. Returns true when the code point was
   * handled here, otherwise it is passed on to the base class.
   */
  @Override  
  public boolean readReply(int length,int codePoint,WarningList warnings) throws SQLException
  {
    try
    {
      switch (codePoint)
      {
        case 8469 :
          uowDisposition = reader.readByte();
          return true;
          // Accepted without reading any data here.
          case 8716:
          return true;          
      }
      return super.readReply(length,codePoint,warnings);
    }
    catch (DbUtilException ex)
    {
      throw super.connection.exceptionFactory.wrap(ex);
    }
  }

  private  static String footprint="$Revision: #1 $";
  
  /**
  * Construct a close
  */
  public TransactionEnd(DB2ImplConnection connection, DrdaConnection drdaConnection,DrdaDssReader reader,DrdaOutputBuffer writer)
  {
    super(connection,drdaConnection,reader,writer);
  }

}
