package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.Config;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The base of the Kerberos encryption types (RFC 3961).
 */
public abstract class EncryptionType {

	// the etypes that have an implementation
	private static final int[] IMPLEMENTED = { 16 };

	private static final List<String> DES3_NAMES = Arrays.asList(
			"des3-cbc-sha1", "des3-hmac-sha1", "des3-cbc-sha1-kd");

	/**
	 * Returns the encryption type of an etype number, or null where none
	 * is implemented.
	 */
	public static EncryptionType getInstance(int etype) {
		return etype == 16 ? new Des3EType() : null;
	}

	/**
	 * Returns the etypes that the krb5.conf [libdefaults] relation lists,
	 * kept to those that have an implementation; all of those when it is
	 * not set.
	 */
	public static int[] parseTypes(String configName) throws KrbException {
		String value = Config.getInstance().getDefault(configName);
		if (value == null)
			return IMPLEMENTED.clone();
		List<Integer> types = new ArrayList<Integer>();
		for (String name : value.trim().split("[\\s,]+")) {
			int etype = name.matches("\\d+") ? Integer.parseInt(name)
					: DES3_NAMES.contains(name.toLowerCase()) ? 16 : -1;
			if (getInstance(etype) != null && !types.contains(etype))
				types.add(etype);
		}
		int[] result = new int[types.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = types.get(i);
		return result;
	}

	/**
	 * Returns those etypes of parseTypes(configName) that the keys hold.
	 */
	public static int[] parseTypes(String configName, EncryptionKey[] keys)
			throws KrbException {
		int[] types = parseTypes(configName);
		int count = 0;
		for (int etype : types)
			if (EncryptionKey.findKey(etype, keys) != null)
				types[count++] = etype;
		return Arrays.copyOf(types, count);
	}

	public abstract int eType();

	public abstract byte[] decryptedData(byte[] data);

	public abstract int confounderSize();

	public abstract int minimumPadSize();

	public abstract int blockSize();

	public abstract byte[] calculateChecksum(byte[] cbtdata, int usage)
			throws KrbCryptoException;

	public abstract int checksumSize();

	public abstract int checksumType();

	public abstract int keyType();

	public abstract int keySize();

	public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec)
			throws KrbCryptoException;

	public abstract void decrypt(byte[] data, byte[] key, byte[] ivec)
			throws KrbApErrException, KrbCryptoException;

	public abstract byte[] encrypt(byte[] data, byte[] key)
			throws KrbCryptoException;

	public abstract void decrypt(byte[] data, byte[] key)
			throws KrbApErrException, KrbCryptoException;

	public abstract byte[] encrypt(byte[] data, byte[] key, int usage)
			throws KrbCryptoException;

	public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec,
			int usage) throws KrbCryptoException;

	public abstract void decrypt(byte[] data, byte[] key, int usage)
			throws KrbApErrException, KrbCryptoException;

	public abstract void decrypt(byte[] data, byte[] key, byte[] ivec,
			int usage) throws KrbApErrException, KrbCryptoException;
}
