package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.IUtilCacheableArgs;
import com.obvivio.db2util.CcsidConverter;
import com.obvivio.jdbc.db2.ColumnInfo;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.data.LobDataAccessor;
import com.obvivio.jdbc.db2.drda.datatypes.AbstractDrdaType;
import com.obvivio.jdbc.db2base.BaseCursor;
import com.obvivio.jdbc.db2base.ColumnDescriptor;
import com.obvivio.jdbc.db2base.DriverProperties;


import java.util.Properties;

/**
 * A minimal class implementing the DB2Base package 
 * "statement" interface. 
 */
public class DrdaStatement implements com.obvivio.jdbc.db2base.ColumnInfo, ColumnDescriptor, IUtilCacheableArgs {

	private static String footprint = "$Revision: #2 $";

	public DrdaStatement(DrdaConnection pConnection, ColumnInfo pStatement) {
		connection = pConnection;
		dbStatement = pStatement;
		dbCursor = null;
		isPrepared = false;
	}

	public DrdaStatement(DrdaConnection pConnection, BaseCursor pCursor) {
		connection = pConnection;
		dbStatement = null;
		dbCursor = pCursor;
		isPrepared = (dbCursor != null);
	}

	public int resultSetType = 0;
	public int resultSetConcurrency = 0;

	/**
	 * The section number
	 */
	public int sectionNumber;
	
	public boolean isCursorOpen = false;

	public boolean isUpdatable = false;

	public boolean isStreamed = false;

	public int sqlStatementIndex;

	public String sqlText;

	public CcsidConverter textConverter;

	public String schemaName;

	public String packageName;

	/** The base table of a result column (SQLXBASENAME), when the server names one. */
	public String tableName;

	public String collationName = "";

	public DrdaConnection connection;

	public String cursorName = "";

	/** The column's name as the server describes it (SQLNAME), and its precision. */
	public String columnName;

	public int precision;

	public ColumnInfo dbStatement;

	public BaseCursor dbCursor;
	
	public long timestamp;
	
	/**
	 * The datatype associated with this statement.
	 */
	public AbstractDrdaType dataType;
	
	/**
	 * The {@link Db2DataAccessor} for the result set associated with
	 * this statement.
	 */
	public Db2DataAccessor dataHandle;
	
	/**
	 * The {@link LobDataAccessor} for the result LOB stream associated with
	 * this statement. Null if none.
	 */
	public LobDataAccessor streamHandle;
	
	/**
	 * The {@link Db2DataAccessor} for the result set associated with
	 * this statement.
	 */
	public Db2DataAccessor sessionHandle;

	public int sendLength;

	public int sendOffset;

	public boolean endOfData;

	/**
	 * Set once the data type details of this statement have been described.
	 */
	public boolean hasDescriptor;

	
	private LobDataAccessor lobStream = null;
	
	public boolean isStreamable() {
		return dataType.streamable;
	}

	public boolean supportsBatch() {
		return dataType.batchable;
	}
	
	public boolean isMultiRow() {
		return dataType.multiRow;
	}
	
	public void setDataType (int pType) {
		if (dataType == null
			|| dataType.sqlType != pType) {
			dataType = connection.getDatatype(pType);
		}
	}
	
	public void setNullableDataType (int pType, boolean isNullable) {
		if (isNullable) {
			setDataType(pType | 1);
		} else {
			setDataType(pType);
		}
	}
	
	public void setDataTypeDetails (int type,
			boolean forBitData,
			int pPrecision,
			int pLength,
			int pScale,
			int ccsid,
			boolean isNullable) {
		
		dataType = connection.getDatatypeByIndices(type, pPrecision, pLength, pScale).configure (forBitData, pPrecision, ccsid);
		hasDescriptor = true;
		scale = pScale;
	}	
	
	public void setDataObject (Db2DataAccessor pDataHandle) {
		dataHandle = pDataHandle;
		sessionHandle = pDataHandle;
		if (dataType.streamable) {
			if (pDataHandle instanceof LobDataAccessor) {
				streamHandle = (LobDataAccessor) pDataHandle;
			}
		}
		
	}
	
	public int getPrecision() {
		return precision;
	}
	
	public String getDescription() {
		return dataType.getTypeName(this);
	}
	
	public int getSendOffset() {
		return dataType.getDisplaySize(this, sendOffset);
	}
	
	public int getScale() {
		return dataType.getScale(this, scale);
	}
	
	public int scale;
	
	public CcsidConverter getConverter(DriverProperties pProperties) {
		return (textConverter);
	}
	
	public boolean isPrepared;

	/** The DRDA type code the column is described with. */
	public int typeCode() {
		return dataType.sqlType;
	}

	/** The length the column is described with. */
	public int rawLength() {
		return sendLength;
	}

	public int getDigits() {
		return scale;
	}

	public LobDataAccessor getLobStream() {
		return lobStream;
	}

	public void setLobStream(LobDataAccessor lobStream) {
		this.lobStream = lobStream;
	}	
}
