package com.obvivio.jdbc.db2.drda.datatypes;

import com.obvivio.jdbc.db2.data.BinaryValue;
import com.obvivio.jdbc.db2.data.Db2DataAccessor;
import com.obvivio.jdbc.db2.data.SizedCursorValue;
import com.obvivio.jdbc.db2.drda.DrdaConnection;
import com.obvivio.jdbc.db2.drda.DrdaStatement;
import com.obvivio.jdbc.db2base.ConnectionContext;

public final class VarLengthStreamDatatype extends CharForBitType
{
	private static String revision = "$Revision: #1 $";

	public VarLengthStreamDatatype( DrdaConnection connection )
	{
		super( connection );
		// use the nullable variant of the base type codes
		sqlLength++;
		sqlType += 1;
		nullable = true;
	}
	
	@Override
	public final Db2DataAccessor createValue( DrdaStatement stmt )
	{
		// Without a default format a plain BinaryValue is made; with one, a SizedCursorValue. Both
		// carry the statement's concurrency.
		if( defaultFormat == null )
			return new BinaryValue(
				((ConnectionContext)session.connection).baseConnection, stmt.resultSetConcurrency);

		return new SizedCursorValue(
				((ConnectionContext)session.connection).baseConnection, stmt.resultSetConcurrency );
	}
}
