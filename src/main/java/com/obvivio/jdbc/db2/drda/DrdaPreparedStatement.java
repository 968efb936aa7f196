/*
 * Writes the DRDA requests that bind a package and drop it, sharing one DrdaCursor that carries
 * the RDB name, collection id, package id, statement number and consistency token. Each write
 * method opens a packet with beginPacket and reserves a length slot for the command. It then
 * writes parameters as length, code point and value, back-fills the length with writeLengthPrefix
 * and closes the packet with writeChainedLength. writeBindStatement stores its ParameterList in
 * paramSet, which the descriptor writers then read. dispatchReply turns two reply code points into
 * pending errors, consumes others and passes the rest to the base class.
 */
package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.DbUtilException;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2base.ParameterData;
import com.obvivio.jdbc.db2base.ParameterList;
import com.obvivio.jdbc.db2base.WarningList;

import java.sql.SQLException;

/**
 * Builds the DRDA requests that bind a package (BGNBND, BNDSQLSTT, ENDBND) and drop it (DRPPKG).
 */
public final class DrdaPreparedStatement extends DrdaProtocolBase {
	private static String footprint = "$Revision: #1 $";
	protected String packageId = null;
	protected String isolation;
	protected String collectionName;
	protected String packageOwner;
	protected String collectionId;
	protected String versionName;
	protected boolean replacePackage;
	/**
	 * Shared by every write method as the section written into each request; until setPackageId
	 * runs, its package id is null.
	 */
	protected DrdaCursor cursor;
	public ParameterList paramSet;

	public DrdaPreparedStatement(DB2ImplConnection connection, DrdaConnection drdaConnection, DrdaDssReader reader, DrdaOutputBuffer writer, String statementName, String collectionId
			, String isolation, String collectionName, String packageOwner,
			String versionName, boolean replacePackage) {
		super(connection, drdaConnection, reader,
				writer);
		this.collectionId = collectionId;
		this.isolation = isolation;
		this.collectionName = collectionName;
		this.packageOwner = packageOwner;
		this.versionName = versionName;
		this.replacePackage = replacePackage;
		// The cursor starts with a null package id because packageId is still null here.
		// setPackageId keeps the cursor and the field in step.
		this.cursor = new DrdaCursor(connection.databaseName,
				this.collectionId, this.packageId, 0, null);
	}

	public final void setPackageId(String packageId) {
		this.packageId = packageId;
		this.cursor.setPackageId(packageId);
	}

	/**
	 * The token lives only on the cursor, so it reaches the requests through the section writers.
	 */
	public final void setConsistencyToken(byte[] consistencyToken) {
		this.cursor.consistencyToken = consistencyToken;
	}

	public final void setReplacePackage(boolean replacePackage) {
		this.replacePackage = replacePackage;
	}

	public final void setIsolation(String isolation) {
		this.isolation = isolation;
	}

	public final void writeBeginBind() throws DbUtilException {
		int packet = this.writer.beginPacket((short) 1, (short) 0, 1);
		// The returned position is back-filled by writeLengthPrefix(commandLength) once every
		// parameter is written, so the length counts all optional parts.
		int commandLength = this.writer.reserveLength((short) 8194);

		// 22 is 2 length bytes, 2 code point bytes and the 18-byte padded database name.
		this.writer.writeShort(22);
		this.writer.writeShort(8464);

		// The name is converted with ccsid500Converter and padded with byte 64 to exactly 18
		// bytes, whatever the server's current CCSID.
		this.writer.writePaddedString(this.implConnection.databaseName, this.connection.ccsid500Converter, 18, (byte) 64);

		this.writer.writeSimpleSection(this.cursor);
		// Only this server type at manager level 6 or above gets the version name. Only in that case
		// does a replaced package repeat it under a second code point.
		if ((this.connection.protocolVersion >= 6) && (this.connection.serverPlatformCode == 3)) {
			int versionLength = this.writer.reserveLength((short) 4420);
			this.writer.writeString(this.versionName);
			this.writer.writeLengthPrefix(versionLength);
			if (this.replacePackage) {
				int holdLength = this.writer.reserveLength((short) 8493);
				this.writer.writeString(this.versionName);
				this.writer.writeLengthPrefix(holdLength);
			}
		}
		// Each 6 is the length of a parameter with a 2-byte value: 2 length bytes, 2 code point
		// bytes and the value.
		this.writer.writeShort(6);
		this.writer.writeShort(8475);
		this.writer.writeShort(9244);

		this.writer.writeShort(6);
		this.writer.writeShort(8477);
		this.writer.writeShort(9250);

		this.writer.writeShort(6);
		this.writer.writeShort(8496);
		this.writer.writeShort(9274);

		// This parameter is left out when the platform code is 8 or the server is restricted.
		if ((this.connection.serverPlatformCode != 8) && (!this.connection.isRestrictedServer())) {
			this.writer.writeShort(6);
			this.writer.writeShort(8454);
			this.writer.writeShort(31);
		}
		// The collection name is optional; when null, no parameter is written rather than an empty
		// one.
		if (this.collectionName != null) {
			this.writer.writeShort(22);
			this.writer.writeShort(8488);
			this.writer.writePaddedString(this.collectionName, this.connection.ccsid500Converter, 18, (byte) 64);
		}
		this.writer.writeShort(6);
		this.writer.writeShort(8495);
		this.writer.writeShort(1);
		this.writer.writeShort(6);
		this.writer.writeShort(8478);

		this.writer.writeShort(9253);

		// map the isolation letter to its code point value
		int isolationCodePoint;
		// A null isolation fails here with a NullPointerException. Letters match
		// case-insensitively, and anything other than U, C, R, S or N is rejected with error 7072.
		if (this.isolation.equalsIgnoreCase("U")) {
			isolationCodePoint = 9281;
		} else if (this.isolation.equalsIgnoreCase("C")) {
			isolationCodePoint = 9282;
		} else if (this.isolation.equalsIgnoreCase("R")) {
			isolationCodePoint = 9283;
		} else if (this.isolation.equalsIgnoreCase("S")) {
			isolationCodePoint = 9284;
		} else {
			if (!this.isolation.equalsIgnoreCase("N")) {
				String[] messageArgs = new String[1];
				messageArgs[0] = this.isolation;
				throw new DbUtilException(7072, messageArgs);
			}
			isolationCodePoint = 9285;
		}
		this.writer.writeShort(6);
		this.writer.writeShort(8484);
		this.writer.writeShort(isolationCodePoint);
		this.writer.writeShort(6);
		this.writer.writeShort(8476);
		// replacePackage picks one of two values for this parameter; the same flag also decides
		// whether the version name repeats above.
		if (this.replacePackage)
			this.writer.writeShort(9247);
		else {
			this.writer.writeShort(9248);
		}
		// The owner is variable length, so its own length slot is reserved and closed before the
		// next fixed parameter.
		if (this.packageOwner != null) {
			int userLength = this.writer.reserveLength((short) 8497);
			this.writer.writeString(this.packageOwner);
			this.writer.writeLengthPrefix(userLength);
		}
		this.writer.writeShort(6);
		this.writer.writeShort(8498);
		this.writer.writeShort(9239);
		this.writer.writeShort(6);
		this.writer.writeShort(8482);
		this.writer.writeShort(9257);
		this.writer.writeShort(6);
		this.writer.writeShort(8483);
		this.writer.writeShort(9262);

		// 5 is a 4-byte header plus one byte; the byte is sent only from manager level 7 up and
		// never to platform code 3.
		if ((this.connection.protocolVersion >= 7) && (this.connection.serverPlatformCode != 3)) {
			this.writer.writeShort(5);
			this.writer.writeShort(8551);
			this.writer.writeByte(243);
		}
		this.writer.writeLengthPrefix(commandLength);
		this.writer.writeChainedLength(packet);
	}

	/**
	 * rowCount serves as the cursor's statement number and is written again as a 4-byte value.
	 * parameters may be null, in which case only the command and SQL packets are written.
	 */
	public final void writeBindStatement(String sql, int rowCount, ParameterList parameters)
			throws DbUtilException, SQLException {
		this.paramSet = parameters;

		// In this method, 80 is passed to every packet that has another packet after it and 0 to
		// the last one; the command packet always has the SQL packet after it.
		int packet = this.writer.beginPacket((short) 1, (short) 80, 1);
		int commandLength = this.writer.reserveLength((short) 8196);

		this.writer.writeShort(22);
		this.writer.writeShort(8464);

		this.writer.writePaddedString(this.implConnection.databaseName, this.connection.ccsid500Converter, 18, (byte) 64);

		this.cursor.setStatementNumber(rowCount);
		this.writer.writeSectionWithOptions(this.cursor, false, false);

		// 8 is a 4-byte header plus the 4-byte int.
		this.writer.writeShort(8);
		this.writer.writeShort(8471);
		this.writer.writeInt(rowCount);

		if (this.connection.protocolVersion >= 7) {
			this.writer.writeShort(6);
			this.writer.writeShort(8486);
			this.writer.writeShort(9270);
		}
		this.writer.writeLengthPrefix(commandLength);
		this.writer.writeChainedLength(packet);

		// encrypted connections use a different DSS type for the statement text
		int dssType = 3;
		if (this.connection.encryptData) {
			dssType = 4;
		}

		int sqlPacket;
		if (parameters != null) {
			sqlPacket = this.writer.beginPacket((short) dssType, (short) 80, 1);
		} else {
			sqlPacket = this.writer.beginPacket((short) dssType, (short) 0, 1);
		}
		int sqlLength = this.writer.reserveLength((short) 9236);

		// Above manager level 6 the text gets two leading bytes, 255 then 0, before its
		// 4-byte-length string.
		if (this.connection.protocolVersion > 6) {
			this.writer.writeByte(255);
			this.writer.writeByte(0);
			this.writer.writeStringLength4WithConverter(sql, this.connection.ccsidCurrentConverter);
		} else {
			this.writer.writeStringLength4WithConverter(sql, this.connection.ccsidCurrentConverter);
		}

		// The SQL length must be back-filled before the packet is closed; an encrypted packet is
		// closed by writeEncryptedBlock instead of writeChainedLength.
		this.writer.writeLengthPrefix(sqlLength);
		if (this.connection.encryptData) {
			this.writer.writeEncryptedBlock(sqlPacket);
		} else {
			this.writer.writeChainedLength(sqlPacket);
		}
		// The descriptor packet is written only when parameters were given, matching the 80 passed
		// to the SQL packet above.
		if (parameters != null) {
			int descriptorPacket = this.writer.beginPacket((short) 3, (short) 0, 1);
			int descriptorLength = this.writer.reserveLength((short) 9241);

			writeParamDescriptors();
			this.writer.writeLengthPrefix(descriptorLength);
			this.writer.writeChainedLength(descriptorPacket);
		}
	}

	/**
	 * option is written as the 2-byte value of one parameter without checking its range.
	 */
	public final void writeEndBind(int option) throws DbUtilException {
		int packet = this.writer.beginPacket((short) 1, (short) 0, 1);
		int commandLength = this.writer.reserveLength((short) 8201);

		this.writer.writeShort(22);
		this.writer.writeShort(8464);

		this.writer.writePaddedString(this.implConnection.databaseName, this.connection.ccsid500Converter, 18, (byte) 64);

		this.writer.writeSimpleSection(this.cursor);

		this.writer.writeShort(6);
		this.writer.writeShort(8487);
		this.writer.writeShort(option);

		this.writer.writeLengthPrefix(commandLength);
		this.writer.writeChainedLength(packet);
	}

	/**
	 * DRPPKG: drops the package the cursor names. PKGNAM (0x210A) holds the RDB name, the
	 * collection and the package id, each padded to 18 bytes.
	 */
	public final void writeDropPackage() throws DbUtilException {
		int packet = this.writer.beginPacket((short) 1, (short) 0, 1);
		int commandLength = this.writer.reserveLength((short) 8199);

		this.writer.writeShort(22);
		this.writer.writeShort(8464);
		this.writer.writePaddedString(this.implConnection.databaseName, this.connection.ccsid500Converter, 18, (byte) 64);

		// This nested length is closed before commandLength because the inner slot lies inside the
		// outer one; the name is three 18-byte fields.
		int nameLength = this.writer.reserveLength((short) 8458);
		this.writer.writePaddedString(this.implConnection.databaseName, this.connection.ccsid500Converter, 18, (byte) 64);
		this.writer.writePaddedString(this.collectionId, this.connection.ccsid500Converter, 18, (byte) 64);
		this.writer.writePaddedString(this.packageId, this.connection.ccsid500Converter, 18, (byte) 64);
		this.writer.writeLengthPrefix(nameLength);

		this.writer.writeLengthPrefix(commandLength);
		this.writer.writeChainedLength(packet);
	}

	@Override
	public final boolean dispatchReply(int length, int codePoint,
			WarningList warnings) throws SQLException {
		try {
			// 8710 and 8713 record an error in pendingError for the caller to raise later. 8712
			// and 8728 are accepted with nothing read, and 47 and 53 have their payload skipped.
			// Any other code point goes to the base class.
			switch (codePoint) {
			case 8710:
				this.pendingError = this.connection.exceptionFactory.create(7041);
				
				return true;
			case 8713:
				this.pendingError = this.connection.exceptionFactory.create(7039);
				
				return true;
			case 8712:
			case 8728:
				
				return true;
			case 47:
			case 53:
				// skip the reply payload without its 4-byte header
				this.reader.skipBytes(length - 4);
				
				return true;
			}
			return super.dispatchReply(length, codePoint, warnings);
		} catch (DbUtilException e) {
			// A DbUtilException from skipping bytes or from the base class is rethrown as an
			// SQLException through exceptionFactory.
			throw this.connection.exceptionFactory.wrap(e);
		}
	}

	/**
	 * Platform codes 3 and 8 get this big-endian layout; every other platform gets
	 * writeParamDescriptorsLegacy. Per parameter, the writes are two zero shorts, then 44 or 0 as
	 * a long at level 6 and up or as an int below. Next come the type from typeIndexMapper, the
	 * current CCSID or 0, an extra zero long at level 9 and up, and the value as a length-4 string
	 * or a zero short when null. A zero int follows, and a 255 byte is added at level 7 and up.
	 */
	private final void writeParamDescriptors() throws DbUtilException {
		try {
			if ((this.connection.serverPlatformCode == 3) || (this.connection.serverPlatformCode == 8)) {
				this.writer.writeShort(this.paramSet.count());

				for (int i = 0; i < this.paramSet.count(); i++) {
					// Parameters are fetched 1-based, so index i reads parameter i + 1.
					ParameterData param = this.paramSet.getParameter(i + 1, 1);
					this.writer.writeShort(0);
					this.writer.writeShort(0);
					if (this.connection.protocolVersion >= 6) {
						// Type 1111 gets 0 in both the length slot and the CCSID slot, while every
						// other type gets 44 and ccsidCurrent.
						if (param.type == 1111)
							this.writer.writeLong(0L);
						else
							this.writer.writeLong(44L);
					} else {
						if (param.type == 1111)
							this.writer.writeInt(0);
						else {
							this.writer.writeInt(44);
						}
					}
					this.writer.writeShort(this.connection.typeIndexMapper.toDrdaType(param.type, false));
					if (param.type == 1111)
						this.writer.writeShort(0);
					else {
						this.writer.writeShort(this.connection.ccsidCurrent);
					}

					if (this.connection.protocolVersion >= 9) {
						this.writer.writeLong(0L);
					}
					String str = param.getString(-1, this.connection.exceptionFactory);
					if (str != null) {
						this.writer.writeStringLength4WithConverter(str,
								this.connection.ccsidCurrentConverter);
					} else {
						this.writer.writeShort(0);
					}
					this.writer.writeInt(0);
					if (this.connection.protocolVersion >= 7)
						this.writer.writeByte(255);
				}
			} else {
				writeParamDescriptorsLegacy();
			}
		} catch (SQLException e) {
			// Any SQLException raised while reading parameter values becomes DbUtilException 6024.
			throw new DbUtilException(6024);
		}
	}

	/**
	 * The count and the numeric fields are written little-endian, but the type code, the value
	 * string and its null marker use the big-endian writers. This layout has no extra zero long at
	 * level 9.
	 */
	private final void writeParamDescriptorsLegacy()
			throws DbUtilException {
		try {
			this.writer.writeShortLittleEndian(this.paramSet.count());

			for (int i = 0; i < this.paramSet.count(); i++) {
				ParameterData param = this.paramSet.getParameter(i + 1, 1);
				this.writer.writeShortLittleEndian(0);
				this.writer.writeShortLittleEndian(0);
				if (this.connection.protocolVersion >= 6) {
					if (param.type == 1111)
						this.writer.writeLongLittleEndian(0L);
					else
						this.writer.writeLongLittleEndian(44L);
				} else {
					if (param.type == 1111)
						this.writer.writeIntLittleEndian(0);
					else {
						this.writer.writeIntLittleEndian(44);
					}
				}
				this.writer.writeShort(this.connection.typeIndexMapper.toDrdaType(param.type, false));
				if (param.type == 1111)
					this.writer.writeShortLittleEndian(0);
				else {
					this.writer.writeShortLittleEndian(this.connection.ccsidCurrent);
				}

				String str = param.getString(-1, this.connection.exceptionFactory);
				if (str != null) {
					this.writer.writeStringLength4WithConverter(str,
							this.connection.ccsidCurrentConverter);
				} else {
					this.writer.writeShort(0);
				}
				this.writer.writeIntLittleEndian(0);
				if (this.connection.protocolVersion >= 7)
					this.writer.writeByte(255);
			}
		} catch (SQLException e) {
			throw new DbUtilException(6024);
		}
	}
}
