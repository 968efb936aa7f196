/*
 * Encodes XA transaction-branch requests into the shared output buffer and decodes the parameters
 * of the matching replies. Every request method builds the same frame: beginPacket, a reserved
 * object length, a header field ending in a one-byte request kind, then for most kinds the
 * formatted Xid and a four-byte flags word, and finally the object length and chained packet
 * length are filled in, inner first. None of these methods flushes the writer or reads a reply.
 * readReply, called one code point at a time, stores the reply's return value in returnValue and
 * rebuilds xids for recover, so the identifier count must arrive before the identifiers it sizes.
 */
package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2base.WarningList;
import com.obvivio.jdbcx.db2.DB2Xid;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Instances keep reply state between calls: xids and xidIndex are reset only when a count
 * parameter arrives, and returnValue keeps its last value until another return-value parameter is
 * read.
 */
public class XAFlowRequest extends DrdaProtocolBase
{
  /**
   * This method is invoked to begin transactional work for the transaction branch indicated by the specified transaction
   * identifier.
   */
  public void start(DB2Xid xid, int flags) throws XAException
  {
    // Catching Exception turns any failure, including a NullPointerException from a null xid, into
    // an XAException that carries only the cause's message text.
    try
    {
      // The positions returned here and by reserveLength are handed back to the fix-up calls at
      // the end, so every parameter byte must be written between them.
      int pktPos = writer.beginPacket((short) 1, (short) 0, 1);
        int objLenPos = writer.reserveLength((short) 4181);
          // 5 matches this field's own size, as 8 does for the flags field below: two length
          // bytes, two code-point bytes and the one-byte request kind.
          writer.writeShort(5);
          writer.writeShort(4487);
          writer.writeByte(9); // start request
        
          // The field length counts its two-byte length, its two-byte code point and the formatted
          // xid bytes, so a 20-byte formatted xid gives 24.
          writer.writeShort(xid.formattedLen + 4);/* first parameter  */
            writer.writeShort(6145);
            writer.writeBytes(xid.formatted);
          
        // 8 is two length bytes plus two code-point bytes plus the four-byte flags int.
        writer.writeShort(8); /* second parameter */
        writer.writeShort(6403);
        
        // TMJOIN and TMRESUME are both sent as TMJOIN, anything else as TMNOFLAGS
        switch (flags) 
        {
          case 0:         
            writer.writeInt(0);         
          break;
          case XAResource.TMJOIN:          
            writer.writeInt(XAResource.TMJOIN);          
          break;
          case XAResource.TMRESUME:          
            writer.writeInt(XAResource.TMJOIN);          
          break;
          default:          
            writer.writeInt(0);         
          break;
        }
        writer.writeLengthPrefix(objLenPos);
      writer.writeChainedLength(pktPos);
    } 
    catch (Exception ex)
    {
      throw new XAException(ex.getMessage());
    }
  }

  /**
   * Ends the work done for the given transaction branch. Whatever flags are passed, the request is sent with
   * TMSUCCESS.
   */
  public void end(DB2Xid xid, int flags) throws XAException
  {   

    // Like start, this catches every Exception, whereas prepare, commit, rollback and recover
    // catch only DbUtilException, so other runtime failures in those reach the caller unchanged.
    try
    {
      int pktPos = writer.beginPacket((short) 1, (short) 0, 1);
        int objLenPos = writer.reserveLength((short) 4181);
          writer.writeShort(5);
          writer.writeShort(4487);
          writer.writeByte(11); // end request
        
          writer.writeShort(xid.formattedLen + 4);/* first parameter  */         
            writer.writeShort(6145);
            writer.writeBytes(xid.formatted);
          
        writer.writeShort(8); /* second parameter */
        writer.writeShort(6403);
        
        switch (flags) 
        {
          case XAResource.TMSUSPEND:          
            writer.writeInt(XAResource.TMSUCCESS);          
          break;
          case XAResource.TMSUCCESS:          
            writer.writeInt(XAResource.TMSUCCESS);          
          break;
          default:          
            writer.writeInt(XAResource.TMSUCCESS);          
          break;
        }
        
        writer.writeLengthPrefix(objLenPos);
      writer.writeChainedLength(pktPos);
          
    }
    catch (Exception ex)
    {
      throw new XAException(ex.getMessage());
    }
  }

  /**
   * Writes a prepare request for the branch; its flags word is always 0.
   */
  public void prepare(DB2Xid xid) throws XAException
  {   
    try
    {
      int pktPos = writer.beginPacket((short) 1, (short) 0, 1);
        int objLenPos = writer.reserveLength((short) 4181);
          writer.writeShort(5);
          writer.writeShort(4487);
          writer.writeByte(1); // prepare request
        
          writer.writeShort(xid.formattedLen + 4); /* first parameter */         
            writer.writeShort(6145);
            writer.writeBytes(xid.formatted);
          
        writer.writeShort(8); /* second parameter */
        writer.writeShort(6403);
        writer.writeInt(0);
        
        writer.writeLengthPrefix(objLenPos);
      writer.writeChainedLength(pktPos);
    }
    catch (DbUtilException ex)
    {
      throw new XAException(ex.getMessage());
    }
  }

  /**
   * Writes a commit request whose flags word is TMONEPHASE when onePhase is true and 0 otherwise.
   */
  public void commit(DB2Xid xid,boolean onePhase) throws XAException
  {   
    try
    {
      int pktPos = writer.beginPacket((short) 1, (short) 0, 1);
        int objLenPos = writer.reserveLength((short) 4181);
          writer.writeShort(5);
          writer.writeShort(4487);
          writer.writeByte(3); // commit request
        
          writer.writeShort(xid.formattedLen + 4); /* first parameter */         
            writer.writeShort(6145);
            writer.writeBytes(xid.formatted);
          
        writer.writeShort(8); /* second parameter */
        writer.writeShort(6403);
        if (onePhase)
          writer.writeInt(XAResource.TMONEPHASE);
        else
          writer.writeInt(0);
          
        writer.writeLengthPrefix(objLenPos);
      writer.writeChainedLength(pktPos);            
    }
    catch (DbUtilException ex)
    {
      throw new XAException(ex.getMessage());
    }
  }

  /**
   * Writes a rollback request with the branch's formatted xid and a zero flags word.
   */
  public void rollback(DB2Xid xid) throws XAException
  {   
    try
    {
      int pktPos = writer.beginPacket((short) 1, (short) 0, 1);
        int objLenPos = writer.reserveLength((short) 4181);
          writer.writeShort(5);
          writer.writeShort(4487);
          writer.writeByte(4); // rollback request
        
          writer.writeShort(xid.formattedLen + 4);/* first parameter */         
            writer.writeShort(6145);
            writer.writeBytes(xid.formatted);
          
        writer.writeShort(8);
        writer.writeShort(6403);
        writer.writeInt(0);
        
        writer.writeLengthPrefix(objLenPos);                
      writer.writeChainedLength(pktPos);
    }
    catch (DbUtilException ex)
    {
      throw new XAException(ex.getMessage());
    }
  }

  /**
   * Requests the list of prepared transaction branches from the server. The reply fills xids.
   */
  public void recover() throws XAException
  {   
      
    try
    {
      int pktPos = writer.beginPacket((short) 1, (short) 0, 1);
        int  objLenPos = writer.reserveLength((short) 4181);
          writer.writeShort(5);
          writer.writeShort(4487);
          // No parameters follow. xids are valid only once readReply has handled the
          // reply.
          writer.writeByte(12); // recover request
        writer.writeLengthPrefix(objLenPos);
      writer.writeChainedLength(pktPos);
    }
    catch (DbUtilException ex)
    {
      throw new XAException(ex.getMessage());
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
        case 6404 :
          returnValue = reader.readInt();
          return true;
        // A count sizes a fresh xids array and restarts filling at slot 0, discarding any earlier
        // list; a count of zero leaves an empty array.
        case 6406 :
          int count = reader.readShort();
          // Rejected here because new DB2Xid[count] with a negative count would throw
          // NegativeArraySizeException instead of an SQLException.
          if (count < 0)
            throw new SQLException("Invalid transaction identifier count in reply: " + count);
          xids = new DB2Xid[count];
          this.xidIndex = 0;
          return true;          
        // Each identifier is read as formatId, then the global-id length and the branch-qualifier
        // length, then the global-id bytes followed by the qualifier bytes.
        case 6145 :
          int formatId = reader.readInt();

          int gtidLen = reader.readInt();
          int bqLen = reader.readInt();
          // Both lengths are checked against the javax.transaction.xa limits of 64 bytes before
          // any array is allocated, so a bad length cannot produce a negative or oversized
          // allocation.
          if (gtidLen < 0 || gtidLen > Xid.MAXGTRIDSIZE || bqLen < 0 || bqLen > Xid.MAXBQUALSIZE)
            throw new SQLException("Invalid transaction identifier length in reply");
          // An identifier with no preceding count, or one beyond the announced count, fails here;
          // with count 2, slots 0 and 1 are filled and a third identifier is rejected.
          if (xids == null || this.xidIndex < 0 || this.xidIndex >= xids.length)
            throw new SQLException("Unexpected transaction identifier in reply");

          byte[] gtid = new byte[gtidLen];
          byte[] bq = new byte[bqLen];
          reader.readBytes(gtid, 0, gtid.length);
          reader.readBytes(bq, 0, bq.length);

          xids[this.xidIndex++] = new DB2Xid(formatId,gtid,bq);
          return true;
        // These code points are acknowledged without reading any data here.
        case 4680 :
        case 6405:
          return true;
      }
      // Any other code point goes to the base class, whose result is returned unchanged.
      return super.readReply(length,codePoint,warnings);
    }
    catch (DbUtilException ex)
    {
      // Reader failures become SQLExceptions through the connection's exception factory, unlike
      // the request methods, which throw XAException.
      throw super.connection.exceptionFactory.wrap(ex);
    }
  }
  
  
  /**
   * Filled by readReply from the reply to recover; slots past the identifiers actually received
   * stay null.
   */
  public DB2Xid[] xids;
  
  /** The reply's XARETVAL. */
  public int returnValue;
  
  /**
   * Next free slot in xids; set back to 0 only when a count parameter is read.
   */
  private int xidIndex;
  
  private  static String footprint="$Revision: #1 $";
  
  /**
  * Construct a XAFlow reply
  */
  public XAFlowRequest(DB2ImplConnection connection, DrdaConnection drdaConnection,DrdaDssReader reader,DrdaOutputBuffer writer)
  {
    // The base class keeps the connection, reader and writer that every method above uses.
    super(connection,drdaConnection,reader,writer);
  }

}
