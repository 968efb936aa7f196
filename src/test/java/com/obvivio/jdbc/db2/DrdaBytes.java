package com.obvivio.jdbc.db2;

import com.obvivio.db2util.BlobBuffer;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaDssReader;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.BaseData;

import java.sql.Connection;

/**
 * Reads one column value, given as the bytes a QRYDTA row holds for it, with the type handler of
 * its DRDA type, as a query reads it: for the types the stand-in does not have.
 */
final class DrdaBytes
{
    private DrdaBytes()
    {
    }

    static DrdaConnection session( Connection connection )
    {
        return ( (DB2ImplConnection) ( (BaseConnection) connection ).context ).session;
    }

    /** The value of a column of DRDA type and length (and CCSID, 0 for the default), from row. */
    static BaseData read( Connection connection, int type, int length, int ccsid, byte[] row )
        throws Exception
    {
        DrdaConnection session = session( connection );
        DrdaDssReader reader = reader( connection, row );

        DrdaStatement column = new DrdaStatement( session, (ColumnInfo) null );
        column.dataType = session.getDatatype( type );
        column.dataType.initDescriptor( column, length, length, 0, length );
        column.textConverter = ccsid == 0 ? session.ccsidCurrentConverter
            : session.ccsidConverterFactory.getConverter( Integer.toString( ccsid ) );
        BaseData value = (BaseData) column.dataType.createValue( column );
        ( (com.obvivio.jdbc.db2.data.Db2DataAccessor) value ).readRowData( null, reader, column );
        return value;
    }

    /** A reader positioned at row, as a QRYDTA holds it. */
    static DrdaDssReader reader( Connection connection, byte[] row ) throws Exception
    {
        int size = 10 + row.length;
        byte[] dss = new byte[ size ];
        byte[] header = { (byte) ( size >> 8 ), (byte) size, (byte) 0xD0, 3, 0, 1,
            (byte) ( ( size - 6 ) >> 8 ), (byte) ( size - 6 ), 0x24, 0x1B }; // OBJDSS, QRYDTA
        System.arraycopy( header, 0, dss, 0, 10 );
        System.arraycopy( row, 0, dss, 10, row.length );
        BlobBuffer bytes = new BlobBuffer();
        bytes.write( dss, 0, size );
        DrdaDssReader reader = session( connection ).createCommand( bytes, size );
        reader.readDdmHeader();
        return reader;
    }
}
