/*
 * Sets up the key exchange and symmetric ciphers that encrypt DRDA security data. Security
 * mechanism 2 uses a JCE Diffie-Hellman key agreement with AES, and any other value uses a modPow
 * exchange over a fixed 32-byte modulus with DES. Calls must run in a set order:
 * generatePublicValue, then assigning peerKeyBytes, then computeSharedSecret, deriveKeys and
 * initIv, since each step reads the key agreement, private exponent, keySpec or ivSpec that an
 * earlier step leaves. The encrypt and decrypt methods re-init the shared ciphers from keySpec and
 * ivSpec, except that decryptUpdate and decryptFinal keep one decryption open across calls.
 */
package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.Platform;
import com.obvivio.db2util.CcsidConverter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.sql.SQLException;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Diffie-Hellman key exchange and DES/AES encryption for the DRDA
 * security mechanisms.
 */
public class DrdaEncryptor {

	private static String footprint = "$Revision: #1 $";
	private static final byte[] modulusBytes = {
		(byte) 0xC6, (byte) 0x21, (byte) 0x12, (byte) 0xD7, (byte) 0x3E, (byte) 0xE6, (byte) 0x13, (byte) 0xF0,
		(byte) 0x94, (byte) 0x7A, (byte) 0xB3, (byte) 0x1F, (byte) 0x0F, (byte) 0x68, (byte) 0x46, (byte) 0xA1,
		(byte) 0xBF, (byte) 0xF5, (byte) 0xB3, (byte) 0xA4, (byte) 0xCA, (byte) 0x0D, (byte) 0x60, (byte) 0xBC,
		(byte) 0x1E, (byte) 0x4C, (byte) 0x7A, (byte) 0x0D, (byte) 0x8C, (byte) 0x16, (byte) 0xB3, (byte) 0xE3 };
	/**
	 * Built from modulusBytes in the constructor and used as the modulus of every modPow on the
	 * non-AES path.
	 */
	private BigInteger modulus;
	private static final byte[] baseBytes = {
		(byte) 0x46, (byte) 0x90, (byte) 0xFA, (byte) 0x1F, (byte) 0x7B, (byte) 0x9E, (byte) 0x1D, (byte) 0x44,
		(byte) 0x42, (byte) 0xC8, (byte) 0x6C, (byte) 0x91, (byte) 0x14, (byte) 0x60, (byte) 0x3F, (byte) 0xDE,
		(byte) 0xCF, (byte) 0x07, (byte) 0x1E, (byte) 0xDC, (byte) 0xEC, (byte) 0x5F, (byte) 0x62, (byte) 0x6E,
		(byte) 0x21, (byte) 0xE2, (byte) 0x56, (byte) 0xAE, (byte) 0xD9, (byte) 0xEA, (byte) 0x34, (byte) 0xE4 };
	private BigInteger base;
	private static final byte[] primeBytes = { };
	private static final BigInteger prime =	new BigInteger(1,primeBytes);
	private static final byte[] generatorBytes = { };
	private static final BigInteger generator = new BigInteger(1, generatorBytes);

	/**
	 * The value 2 selects the AES and key-agreement branches everywhere in this class; any other
	 * value takes the DES branches.
	 */
	public int securityMechanism;

	// These fields contain the client-side keys wanted in an encryption
	// operation:

	public BigInteger peerPublicKey;

	private BigInteger publicValue;
	private BigInteger privateExponent;
	private BigInteger sharedSecret;
	
	private DrdaConnection connection;

	private byte[] desKey;
	private byte[] aesKey;
	private byte[] iv;
	
	private DHParameterSpec dhParams;
	
	/**
	 * Holds this side's private key from generatePublicValue until computeSharedSecret runs
	 * doPhase on it.
	 */
	KeyAgreement keyAgreement;

	public Cipher encryptCipher;
	public Cipher decryptCipher;

	IvParameterSpec ivSpec;
	SecretKeySpec keySpec;
	
	/**
	 * True while decryptCipher is partway through a decryption that decryptUpdate started.
	 */
	private boolean decryptInitialized = false;
	
	/**
	 * The server's public value as raw bytes. It must be set before computeSharedSecret, and on
	 * mechanism 2 initIv also takes the IV from it.
	 */
	public byte[] peerKeyBytes;

	public DrdaEncryptor(DrdaConnection pConnection, int pSecurityMechanism) throws SQLException {
		try {
			connection = pConnection;
			securityMechanism = pSecurityMechanism;
			
			// The sign argument 1 reads each byte table as a positive magnitude, whatever the high
			// bit of its first byte.
			modulus = new BigInteger(1,modulusBytes);
			base = new BigInteger (1, baseBytes);	
			
			// With mechanism 2, a provider that allows AES keys shorter than 256 bits makes
			// construction fail with error 7130 instead of falling back to DES.
			if (pSecurityMechanism == 2) {
				if (isAes256Supported()) {
					encryptCipher = Cipher.getInstance ("AES/CBC/PKCS5Padding");
					decryptCipher = Cipher.getInstance ("AES/CBC/PKCS5Padding");
				} else {
					throw connection.exceptionFactory.create(7130);
				}
			} else {
				encryptCipher = Cipher.getInstance ("DES/CBC/PKCS5Padding");
				decryptCipher = Cipher.getInstance ("DES/CBC/PKCS5Padding");				
			}
		} catch (SecurityException e) {
			throw connection.exceptionFactory.wrap(e);
		} catch (Exception e) {
			throw connection.exceptionFactory.wrap(e);
		}
	}
	
	/**
	 * Returns true only when the Java version is above 1.4 and the provider allows
	 * AES/CBC/PKCS5Padding keys of at least 256 bits. An unknown algorithm leaves the length at 0
	 * and gives false.
	 */
	public static boolean isAes256Supported() {
		int aUnlimitedKeylength = 0;
		if (Platform.getJavaVersion() > 1.4f) { //Only if the Java version used 1.5.x or later can we have unlimited key length.
			try {
				aUnlimitedKeylength = Cipher.getMaxAllowedKeyLength("AES/CBC/PKCS5Padding");
			} catch( NoSuchAlgorithmException e) {
				// Do nothing, leave length as zero.
			}
		}
		return (aUnlimitedKeylength >= 256 ) ? true : false;
	}
	
	public void setIvSpec(IvParameterSpec pIvSpec) {
		ivSpec = pIvSpec;
	}
	
	public void setKeySpec(SecretKeySpec pKeySpec) {
		keySpec = pKeySpec;
	}

	/**
	 * Creates this side's key material and returns the public value to send: 64 bytes on mechanism
	 * 2 and 32 bytes otherwise.
	 */
	public byte[] generatePublicValue() throws SQLException {
		byte[] randBytes;

		if (securityMechanism == 2) {
			dhParams = new DHParameterSpec(prime, generator, 512); // last
            // param
			// is
			// the
			// length
			// of
			// exponent
			try {

				KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
				kpg.initialize(dhParams);
				KeyPair kp = kpg.generateKeyPair();

				// agreementAlgorithm
				keyAgreement = KeyAgreement.getInstance("DH");
				keyAgreement.init(kp.getPrivate());
				publicValue =  ((DHPublicKey) kp.getPublic()).getY();
				randBytes = publicValue.toByteArray();
			} catch (Exception e) {
				throw connection.exceptionFactory.create(7107, new String[] { e.getMessage() });
			}
			// toByteArray is two's complement, so a 512-bit Y with its top bit set comes out as 65
			// bytes and the leading zero is dropped. A shorter Y is right-aligned, so a 62-byte
			// array lands at offsets 2 to 63 after two zero bytes.
			byte[] value = new byte[64];
			int length = randBytes.length;
			if (length > 64 && randBytes[0]==0) {
				System.arraycopy(randBytes, 1, value, 0, 64);
			} else if (length < 64) {
				System.arraycopy(randBytes, 0, value, 64 - length, length);
			} else  {
				value = randBytes;
			}
			return value;
		} else {
			// The private exponent is 80 random bits placed in the last 10 of 32 zero bytes.
			BigInteger aRandomnumber = new BigInteger(80, new SecureRandom());

			randBytes = new byte[32];

			// The random value is redrawn until its byte form has at least 10 bytes, so the
			// 10-byte copy below cannot run past the array.
			while (aRandomnumber.toByteArray().length < 10) {
				aRandomnumber = new BigInteger(80, new SecureRandom());
			}

			System.arraycopy(aRandomnumber.toByteArray(), 0, randBytes, 22, 10);

			privateExponent = new BigInteger(1, randBytes);

			publicValue = base.modPow(privateExponent, modulus);

			return toFixedBytes32(publicValue);
		}
	}

	/**
	 * Fits a key-agreement secret to exactly 64 bytes in the same way generatePublicValue fits Y:
	 * a 65-byte sign-padded form loses its leading zero, and a short one is left-padded with
	 * zeros.
	 */
	private final byte[] normalizeKeyLength(byte[] pKey) throws SQLException {
		if (pKey.length > 64 && pKey[0]==0) {
			byte[] value = new byte[64];
			for (int i=0; i<64; i++) {
				value[i] = pKey[i+1];
			}
			return value;
		} else if (pKey.length < 64) {
			byte[] value = new byte[64];
			int i;
			for (i=0; i<64-pKey.length; i++) {
				value[i] = (byte)0;
			}
			for (int k=i; k<64; k++) {
				value[k] = pKey[k-i];
			}
			return value;
		} else {
			return pKey;
		}
	}

	/**
	 * Reads peerKeyBytes as an unsigned number and combines it with the key agreement or private
	 * exponent from generatePublicValue. It returns 64 bytes on mechanism 2 and 32 bytes
	 * otherwise.
	 */
	public byte[] computeSharedSecret() throws SQLException {
		peerPublicKey = new BigInteger(1, peerKeyBytes);
		if (securityMechanism == 2) {
			try  {
				DHPublicKeySpec keySpec = new DHPublicKeySpec(peerPublicKey, prime,generator); 
				KeyFactory kf = KeyFactory.getInstance("DH");
				PublicKey peerPublicKey = kf.generatePublic(keySpec);
				// lastPhase is true because only two parties take part, so generateSecret may
				// follow at once.
				keyAgreement.doPhase(peerPublicKey, true);
				return  normalizeKeyLength(keyAgreement.generateSecret());
			} catch (Exception e) {
				throw connection.exceptionFactory.create(7107, new String[] { e.getMessage() });
			}
		} else {
			// Classic Diffie-Hellman: the peer value raised to this side's exponent modulo the
			// shared modulus.
			sharedSecret = peerPublicKey.modPow(privateExponent, modulus);
			return toFixedBytes32(sharedSecret);
		}
	}

	/**
	 * Turns the shared-secret bytes into keySpec. Mechanism 2 needs at least 64 bytes of input;
	 * the DES branch reads bytes 12 to 19.
	 */
	public void deriveKeys(byte[] sharedSecretBytes) throws SQLException {
		if (securityMechanism == 2) {
			byte[] dhSec = new byte[32];
			
			try {
				 // The 32-byte AES key is built from two 20-byte SHA-1 digests, one over input
				 // bytes 0 to 31 and one over bytes 32 to 63.
				 MessageDigest dhMd = MessageDigest.getInstance("SHA-1");
				 byte[] origArr = new byte[32];
			
				 System.arraycopy(sharedSecretBytes, 0, origArr, 0, 32);
				
				 dhMd.update(origArr);
				 byte[] firstDigest = dhMd.digest();
			
				 // Key bytes 0 to 11 are the first digest's head.
				 System.arraycopy(firstDigest, 0, dhSec, 0, 12);
			
				 byte[] firstDigestTail = new byte[8];
				 System.arraycopy(firstDigest, 12, firstDigestTail, 0, 8);
			
				 dhMd.reset();
				 System.arraycopy(sharedSecretBytes, 32, origArr, 0, 32);
				
				 dhMd.update(origArr);
				 byte[] secondDigest = dhMd.digest();
			
				 // Key bytes 20 to 31 are second-digest bytes 8 to 19.
				 System.arraycopy(secondDigest, 8, dhSec, 20, 12);
			
				 byte[] secondDigestHead = new byte[8];
				 System.arraycopy(secondDigest, 0, secondDigestHead, 0, 8);
			
				 byte[] keyMiddle = new byte[8];
			
				 // Key bytes 12 to 19 are the first digest's bytes 12 to 19 XORed with the second
				 // digest's bytes 0 to 7, so each key byte comes from a distinct part of the
				 // digests.
				 for (int i=0; i<8; i++) {
				 	keyMiddle[i] = (byte)(firstDigestTail[i] ^ secondDigestHead[i]);
				 }
			
				 System.arraycopy(keyMiddle, 0, dhSec, 12, 8);
			
			 } catch (Exception e) {
				 throw connection.exceptionFactory.create(7107, new String[] { e.getMessage() });
			 }
				 
			aesKey = dhSec;
			
			keySpec = new SecretKeySpec(aesKey, "AES");
			
		} else {
			// Each DES key byte keeps the top seven bits of its secret byte and sets the low bit
			// so the byte has odd parity. For example, 0x30 has two bits set, so it becomes 0x31,
			// while 0x10 has one bit set and stays 0x10.
			desKey = new byte[8];
			for (int i = 0; i < 8; i++) {
				byte desBits = sharedSecretBytes[i + 12];
				int bitsOn = 0;
				for (int j = 0; j < 7; j++) {
					byte thisBit = (byte) (desBits & (byte) (128));
					// Masking with 0x80 yields the signed byte -128 when the top bit is set, which
					// is why the test compares to -128.
					if (thisBit == -128)
						bitsOn++;
					desBits <<= 1;
				}
	
				boolean isOdd;
	
				if ((bitsOn & 1) == 1)
					isOdd = false;
				else
					isOdd = true;
	
				byte oddbits = (byte) (sharedSecretBytes[i + 12] & (byte) 254);
				if (isOdd)
					oddbits |= (byte) 1;
				desKey[i] = oddbits;
			}
	
			keySpec = new SecretKeySpec(desKey, "DES");
		}
	}

	/**
	 * Mechanism 2 ignores the argument and takes peerKeyBytes 24 to 39 as the 16-byte IV. DES
	 * takes 8 bytes.
	 */
	public void initIv(byte[] clientRandBytesIv) {
		if (securityMechanism == 2) {
			iv = new byte [16];
			
			for (int i=0; i<16; i++) {
				iv[i] = peerKeyBytes[i+24];
			}
		} else {
			iv = new byte[8];
			int length = clientRandBytesIv.length;
			// An input shorter than 8 bytes is copied to the front and zero-filled at the end.
			if (length < 8) {
				for (int i = 0; i < 8; i++) {
					if (i <= length - 1) {
						iv[i] = clientRandBytesIv[i];
					} else {
						iv[i] = (byte) 0;
					}
				}
			} else {
				// Longer input gives the 8 bytes centred on its midpoint; a length of 32 gives s =
				// 12, so bytes 12 to 19 are used.
				int s = length / 2 - 4;
				for (int i = 0; i < 8; i++) {
					iv[i] = clientRandBytesIv[i + s];
				}
			}
		}

		ivSpec = new IvParameterSpec (iv);
	}
	
	/**
	 * Encodes the text with the given converter and encrypts it in one call. Each call re-inits
	 * the cipher, so every message starts from the same IV.
	 */
	public byte[] encryptString (String pString, CcsidConverter textConverter) throws SQLException {
		
		try {			
			byte[] toEncrypt;
			toEncrypt = textConverter.encode(pString);

			encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			
			byte[] encRes;
			encRes = encryptCipher.doFinal (toEncrypt); 

			return encRes;
			
		} catch (Exception e) {
			String msg[] = new String[1];
			msg[0] = e.getMessage();
			throw connection.exceptionFactory.create(7107, msg);
		}
	}

	/**
	 * Behaves like encryptString but takes a char array.
	 */
	public byte[] encryptChars (char[] pInChars, CcsidConverter textConverter) throws SQLException {
		
		try {			
			byte[] toEncrypt;
			toEncrypt = textConverter.encode(pInChars, 0, pInChars.length);

			encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			
			byte[] encRes;
			encRes = encryptCipher.doFinal (toEncrypt); 

			return encRes;
			
		} catch (Exception e) {
			String msg[] = new String[1];
			msg[0] = e.getMessage();
			throw connection.exceptionFactory.create(7107, msg);
		}
	}
	
	/**
	 * Returns the number of bytes written. The output array needs room for getEncryptedSize of
	 * pLength from pOutputOffset on.
	 */
	public int encryptBlock (byte[] pInputData, int pInputOffset, int pLength, byte[] pOutputData, int pOutputOffset) throws SQLException {
		int aStatus = -1;		
		try {			
			encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			aStatus = encryptCipher.doFinal (pInputData, pInputOffset, pLength, pOutputData, pOutputOffset);
		} catch (Exception e) {
			String[] msg= new String[1];
			msg[0] = e.getMessage();
			throw connection.exceptionFactory.create(7107, msg);
		}
		return aStatus;
	}
	
	/**
	 * The cipher is initialized first because getOutputSize throws on an uninitialized cipher.
	 * With PKCS5 padding, 10 input bytes give 16 under DES, and 16 input bytes give 32 under AES.
	 */
	public int getEncryptedSize (int pInputDataSize) throws SQLException {
		
		try {
			encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		} catch (Exception e) {
			String[] msg= new String[1];
			msg[0] = e.getMessage();
			throw connection.exceptionFactory.create(7107, msg);
		}
		return encryptCipher.getOutputSize(pInputDataSize);

	}

	/**
	 * Decrypts a whole message in one call with a fresh init, independently of any decryption that
	 * decryptUpdate has open.
	 */
	public int decryptBlock (byte[] pInputData, int pInputOffset, int pInputLength, byte[] pOutputData, int pOutputOffset) throws SQLException {
		int aStatus = -1;
		try {
			decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			aStatus = decryptCipher.doFinal (pInputData, pInputOffset, pInputLength, pOutputData, pOutputOffset);
		} catch (Exception e) {
			String[] msg= new String[1];
			msg[0] = e.getMessage();
			throw connection.exceptionFactory.create(7107, msg);
		}

		return aStatus;
	}
	
	/**
	 * Only the first call of a decryption initializes the cipher, and later calls continue the
	 * same CBC chain. A failure clears the flag so the next call starts over.
	 */
	public int decryptUpdate (byte[] pInData, int pInOffset, int pInLength, byte[] pOutData, int pOutOffset) throws SQLException {
		int aStatus = -1;
		try {
			 if (!decryptInitialized) {
				 decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
				 decryptInitialized = true;
			 }
			 aStatus = decryptCipher.update(pInData, pInOffset, pInLength, pOutData, pOutOffset);
		} catch (Exception e) {
			decryptInitialized = false;
			String[] msg= new String[1];
			msg[0] = e.getMessage();
			throw connection.exceptionFactory.create(7107, msg);
		}
		return aStatus;
	}

	/**
	 * Ends the decryption that decryptUpdate opened and clears the flag, so the next decryptUpdate
	 * re-inits with the IV.
	 */
	public int decryptFinal (byte[] pInData, int pInOffset, int pInLength, byte[] pOutData, int pOutOffset) throws SQLException {
		int aStatus = -1;
		try {
			aStatus = decryptCipher.doFinal(pInData, pInOffset, pInLength, pOutData, pOutOffset);
			decryptInitialized = false;
		} catch (Exception e) {
			decryptInitialized = false;
			String[] msg= new String[1];
			msg[0] = e.getMessage();
			throw connection.exceptionFactory.create(7107, msg);
		}
		return aStatus;
	}
		
	/**
	 * Fits a BigInteger to exactly 32 bytes, dropping a leading sign byte or left-padding with
	 * zeros. It is used for both the public value and the shared secret on the non-AES path.
	 */
	private final byte[] toFixedBytes32(BigInteger pBig) {
		byte[] value = new byte[32];
		int length = pBig.toByteArray().length;
		if (length > 32 && pBig.toByteArray()[0]==0) {
			System.arraycopy(pBig.toByteArray(), 1, value, 0, 32);
		} else if (length < 32) {
			System.arraycopy(pBig.toByteArray(), 0, value, 32 - length, length);
		} else  {
			value = pBig.toByteArray();
		}
		return value;
	}
}
