/*
 * Encrypts and decrypts Kerberos data with triple DES, using keys that depend on a usage number,
 * and derives triple-DES keys from strings and from other keys. The usage-taking encrypt builds a
 * 5-byte constant from the usage number and derives an encryption key and an integrity key from
 * the base key through deriveKey. It then prepends a random 8-byte confounder, zero-pads to the
 * block size, encrypts with des3encrypt and appends an HMAC from hmacSha1 computed over the
 * plaintext. The usage-taking decrypt reverses these steps, checks the HMAC and stores the result
 * in the decrypted field, which decryptedData returns. deriveKey chains des3encrypt to collect 21
 * bytes, makeKey spreads them into a 24-byte key, and stringToKey uses both.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.EncodingSupport;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * DES3-CBC-HMAC-SHA1-KD encryption type for Kerberos
 */
public final class Des3EType extends EncryptionType {

	    /**
	     * Kerberos key-usage numbers; callers pass one as usage, and encrypt and decrypt turn it
	     * into the derivation constant, so each usage gets its own pair of keys.
	     */
	    public static final int KD_AS_REQ_PA_ENC_TS = 1;

	    public static final int KD_KDC_REP_TICKET = 2;

	    public static final int KD_AS_REP_ENCPART = 3;

	    public static final int KD_TGS_REQ_AD_SESSKEY = 4;

	    public static final int KD_TGS_REQ_AD_SUBKEY = 5;

	    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;

	    public static final int KD_TGS_REQ_AUTH = 7;

	    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;

	    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;

	    public static final int KD_AP_REQ_AUTH_CKSUM = 10;

	    public static final int KD_AP_REQ_AUTH = 11;

	    public static final int KD_AP_REP_ENCPART = 12;

	    public static final int KD_KRB_PRIV_ENCPART = 13;

	    public static final int KD_KRB_CRED_ENCPART = 14;

	    public static final int KD_KRB_SAFE_CKSUM = 15;

	    public static final int KD_APP_DATA_ENCRYPT = 16;

	    public static final int KD_APP_DATA_CKSUM = 17;

	    public static final int KD_KRB_ERROR_CKSUM = 18;

	    public static final int KD_AD_KDCISSUED_CKSUM = 19;

	    public static final int KD_AD_MTE = 20; 

	    public static final int KD_AD_ITE = 21;

	    public static final int KD_GSS_DES_WRAP = 22;

	    public static final int KD_GSS_DES_MIC = 23;
	    
	    public static final int KD_GSS_DES_SEQ = 24;

	    
	    // byte values used in kerberos key derivation

	    public static final byte KD_CHECKSUM = (byte) 0x99; // 153(10)

	    /**
	     * Selector bytes placed in the fifth byte of the usage constant: KD_ENCRYPTION yields the
	     * cipher key Ke and KD_INTEGRITY yields the HMAC key Ki.
	     */
	    public static final byte KD_ENCRYPTION = (byte) 0xAA; // 170(10)

	    public static final byte KD_INTEGRITY = (byte) 0x55; // 85(10)

	    // DES3-CBC-SHA1-KD has a key size of 24 bytes (i.e. 192 Bits)

	    public static final int KEY_SIZE = 24;

	    // n-fold parameter value
	    
	    public static final int NFOLD_SIZE = 21; // in bytes

	    /**
	     * One DES block; it is also the confounder length, the required vector length and the
	     * width every derivation constant is folded to.
	     */
	    public static final int BLOCK_SIZE = 8; // in bytes

	    // SHA1 bit length = 160; byte length = bit length / 8
	    
	    public static final int SHA1_DIGEST_SIZE = 20; // in bytes

	/**
	 * Derivation constant that stringToKey passes to deriveKey as its last step; assigned in the
	 * final static block.
	 */
	private static final byte[] KERBEROS;
	/**
	 * One block of zero bytes, used as the CBC starting vector whenever a caller, or deriveKey,
	 * passes a null vector.
	 */
	private static final byte[] ZERO_IV;
	/**
	 * Holds the plaintext of the latest successful decrypt on this instance; it stays null until
	 * then and is replaced by each later successful call, so decryptedData must follow decrypt on
	 * the same object.
	 */
	private byte[] decrypted = null;
	
	/**
	 * Prefix prepended to every debug line; set in the final static block.
	 */
	private static String DES3;


	@Override
	public int eType() {
		// 16 is the Kerberos encryption type number for this DES3 with HMAC-SHA1 key-derivation
		// type; keyType returns the same value.
		return 16;
	}

	@Override
	public final byte[] decryptedData(byte[] data) {
		// Returns the plaintext stored by the most recent successful decrypt on this instance, or
		// null if none has completed.
		return decrypted;
	}

	@Override
	public int confounderSize() {
		// The confounder is one cipher block long; decrypt strips exactly BLOCK_SIZE bytes, so
		// this value and BLOCK_SIZE must stay equal.
		return BLOCK_SIZE;
	}

	@Override
	public int minimumPadSize() {
		return 0;
	}

	@Override
	public int blockSize() {
		return BLOCK_SIZE;
	}

	@Override
	public byte[] calculateChecksum(byte[] cbtdata, int usage)
			throws KrbCryptoException {
		return null;
	}

	@Override
	public int checksumSize() {
		return -1;
	}

	@Override
	public int checksumType() {
		return -1;
	}

	@Override
	public int keyType() {
		return 16;
	}

	@Override
	public int keySize() {
		return KEY_SIZE;
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec)
			throws KrbCryptoException {

		// Among the encrypt and decrypt overloads, only those taking a usage number do work; this
		// one and the three overloads after it report an unsupported operation through
		// I18NException.
		I18NException.throwUnsupportedOperationException(messages[35]);
		return null;
	}

	@Override
	public final void decrypt(byte[] data, byte[] key, byte[] ivec)
			throws KrbApErrException, KrbCryptoException {

		I18NException.throwUnsupportedOperationException(messages[47]);
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {

		I18NException.throwUnsupportedOperationException(messages[0]);
		return null;
	}

	@Override
	public final void decrypt(byte[] data, byte[] key) throws KrbApErrException,
			KrbCryptoException {

		I18NException.throwUnsupportedOperationException(messages[6]);
	}

	@Override
	public final void decrypt(byte[] data, byte[] key, int usage)
			throws KrbApErrException, KrbCryptoException {

		// Passes a null vector, which the four-argument decrypt replaces with ZERO_IV.
		decrypt(data, key, null, usage);
	}

	@Override
	public final void decrypt(byte[] data, byte[] key, byte[] ivec, int usage)
	throws KrbApErrException, KrbCryptoException {


if (Krb5Debug.on(Krb5Debug.CRYPTO)) 
{
    new Krb5Debug(messages[32] + 
    		Thread.currentThread().getName() + messages[31]).out(Krb5Debug.CRYPTO, DES3 + messages[23] + 
                                                                                     usage);
}

			// Checks for null input, the 24-byte key length and an 8-byte vector before any
			// slicing below.
			checkInputs(data, key, ivec, usage);

	        // The last 20 bytes are the HMAC, so shorter input cannot hold one; for example, 44
	        // input bytes leave 24 bytes of ciphertext.
	        if (data.length < SHA1_DIGEST_SIZE)
	        {
	                I18NException.throwIllegalArgumentException(messages[29]);
	        }

	    
			if (ivec == null)
				ivec = ZERO_IV;

			byte[] Ke = null;
			byte[] Ki = null;

			try
			{
			byte[] usagebytes = new byte[5];
			// Writes usage big-endian into the first four bytes; the fifth byte, set below, picks
			// which key is derived. For example, usage 3 gives 00 00 00 03 AA for Ke and 00 00 00
			// 03 55 for Ki.
			intToBytesMSBF(usage, usagebytes);

			 
	        // ciphertext; length = (data.length - SHA1_DIGEST_SIZE)bytes
	        // bytes 0 thru (data.length - SHA1_DIGEST_SIZE - 1)
	        int cipherTextLength = data.length - SHA1_DIGEST_SIZE;
	      
	        byte[] cipherText = new byte[cipherTextLength];
	        // The ciphertext is everything before the trailing checksum.
	        System.arraycopy(data, 0, cipherText, 0, cipherTextLength);

	        // passed in checksum;
	        byte[] passedinChecksum = new byte[SHA1_DIGEST_SIZE];
	        System.arraycopy(data,
	                        cipherTextLength,
	                        passedinChecksum,
	                        0,
	                        SHA1_DIGEST_SIZE);

			usagebytes[4] = KD_ENCRYPTION;
			// usagebytes is 5 bytes long, not 8, so deriveKey n-folds it to one block.
			Ke = deriveKey(key, usagebytes);

			// Decrypt
			byte[] plainText = des3encrypt(cipherText, ivec, Ke, Cipher.DECRYPT_MODE);

			// The same array is reused, and only its last byte changes between the two
			// derivations.
			usagebytes[4] = KD_INTEGRITY;
			Ki = deriveKey(key, usagebytes);



			// checksum calculation
			byte[] calculatedChecksum = hmacSha1(plainText, Ki);


// The HMAC is computed over the decrypted bytes, including the confounder and any padding, just as
// encrypt hashed them; MessageDigest.isEqual compares the full arrays, and a mismatch ends with
// Kerberos error code 31 (integrity check failed) after optional debug output of the received
// checksum.
if (!MessageDigest.isEqual(calculatedChecksum, passedinChecksum)) 
{ 
    if (Krb5Debug.on(Krb5Debug.CRYPTO)) 
{
    Krb5Debug d = new Krb5Debug(messages[27] +
                                Thread.currentThread().getName() +
                                messages[24]);

    d.out(Krb5Debug.CRYPTO, DES3 + messages[26]);

    d.out(Krb5Debug.CRYPTO, DES3 + messages[34] + 
                             new HexDumpEncoder().encodeBuffer(passedinChecksum));
}

    throw new KrbApErrException(31);
}

        // the headend (confounder) is the first BLOCK_SIZE bytes and must be stripped off
            if (plainText.length < BLOCK_SIZE)
            {
                        // Fewer than 8 plaintext bytes cannot contain the confounder, so this case
                        // is reported with the same error code.
                        throw new KrbApErrException(31,
                                            messages[33],
                                            null);
            }

        // Drops only the 8-byte confounder, and any zero padding added by encrypt stays; for
        // example, 13 encrypted bytes come back as 16 bytes ending in three zeros.
        byte[] plainTextWithoutHeadend = new byte[plainText.length - BLOCK_SIZE];
        System.arraycopy(plainText,
		                 BLOCK_SIZE,
		                 plainTextWithoutHeadend,
		                 0,
		                 plainTextWithoutHeadend.length);

			// Stored only after the checksum and length checks pass, so a failed call leaves the
			// previous value in place.
			decrypted = plainTextWithoutHeadend;

if (Krb5Debug.on(Krb5Debug.CRYPTO)) 
{
    Krb5Debug d = new Krb5Debug(messages[30] +
                                Thread.currentThread().getName() +
                                messages[25]);

    d.out(Krb5Debug.CRYPTO, DES3 + messages[28]);
}


		}
		catch (KrbCryptoException kre)
		{
			// A KrbCryptoException passes through unchanged; any other exception caught here is
			// rewrapped as a KrbCryptoException carrying its text.
			throw (kre);
		}
		catch (Exception e)
		{

			throw new KrbCryptoException(e.toString(),true);
		}
		finally
		{
			// Runs on success and on failure; each derived key is zeroed, and the null checks
			// cover failures that occur before a key was derived.
			if (Ke != null) {
				Arrays.fill(Ke, (byte) 0);
			}
			if (Ki != null) {
				Arrays.fill(Ki, (byte) 0);
			}
		}

}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key, int usage)
			throws KrbCryptoException {

		// A null vector is later replaced by ZERO_IV.
		return encrypt(data, key, null, usage);
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage)
	throws KrbCryptoException 
    {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) 
        {
    	    new Krb5Debug(messages[19] +
                          Thread.currentThread().getName() +
                          messages[22]).out(Krb5Debug.CRYPTO, 
                                            DES3 + messages[20] + usage);
        }
        
		checkInputs(data, key, ivec, usage);

		if (ivec == null)
			ivec = ZERO_IV;

		byte[] Ke = null;
		byte[] Ki = null;

		try
		{

		byte[] usagebytes = new byte[5];
		// Same layout as in decrypt: four big-endian usage bytes, then a selector byte.
		intToBytesMSBF(usage, usagebytes);

		// the last byte of each passed in array must
		// be filled with either KD_ENCRYPTION, or, KD_INTEGRITY
		usagebytes[4] = KD_ENCRYPTION;
		// Ke encrypts and Ki keys the HMAC; both come from the same base key and differ only in
		// the constant's last byte.
		Ke = deriveKey(key, usagebytes);

		usagebytes[4] = KD_INTEGRITY;
		Ki = deriveKey(key, usagebytes);

        // add on Random confounder and padding if necessary;

        int excess = (data.length % BLOCK_SIZE); // pad size = (blockSize()
        // - excess)
        int padSize = excess != 0 ? (BLOCK_SIZE - excess) : 0;

        // put the headend on (confounder)
        byte[] headend = RandomBytes.generate(confounderSize());

        // The buffer layout is confounder, data, zero padding; 13 data bytes give excess 5,
        // padSize 3 and a 24-byte buffer, while data that is already a multiple of 8 gets no
        // padding.
        byte[] plainText = new byte[headend.length + data.length + padSize];

        System.arraycopy(headend, 0, plainText, 0, headend.length);
        System.arraycopy(data, 0, plainText, headend.length, data.length);

        // des3 pads the plain text with zero bytes to the block size
	        if (padSize != 0)
	        	Arrays.fill(plainText, (headend.length + data.length), plainText.length, (byte) 0);

	        // The whole padded buffer is encrypted, so the ciphertext length is a multiple of 8.
	        byte[] cipherText = des3encrypt(plainText, ivec, Ke, Cipher.ENCRYPT_MODE);

		// The HMAC covers the plaintext, not the ciphertext, which is why decrypt must decrypt
		// before it can check the HMAC.
		byte[] checksum = hmacSha1(plainText, Ki);

		// The output is the ciphertext followed by the 20-byte HMAC; the 13-byte example yields 24
		// + 20 = 44 bytes.
		byte[] encrypted = new byte[cipherText.length + checksum.length];
		System.arraycopy(cipherText, 0, encrypted, 0, cipherText.length);
		System.arraycopy(checksum, 0, encrypted, cipherText.length, checksum.length);

		if (Krb5Debug.on(Krb5Debug.CRYPTO)) 
{
    Krb5Debug d = new Krb5Debug(messages[21] +
                                Thread.currentThread().getName() +
                                messages[18]);

    d.out(Krb5Debug.CRYPTO, DES3 + messages[17]);

    d.out(Krb5Debug.CRYPTO, encrypted);
}


		return encrypted;
		}
		catch (KrbCryptoException kre)
		{
			throw (kre);
		}
		catch (Exception e)
		{
			throw new KrbCryptoException(e.toString(),true);
		}
		finally
		{
			// The derived keys are wiped on every exit path, as in decrypt.
			if (Ke != null) {
				Arrays.fill(Ke, (byte) 0);
			}
			if (Ki != null) {
				Arrays.fill(Ki, (byte) 0);
			}
		}
	}

	/**
	 * Shared precondition check for both usage-taking methods; data may be any length here, and
	 * decrypt adds its own minimum.
	 */
	private void checkInputs(byte[] data, byte[] key, byte[] ivec, int usage) {
		if (data == null) {
			I18NException.throwIllegalArgumentException(messages[10]);
		}
		if (key == null) {
			I18NException.throwIllegalArgumentException(messages[8]);
		}
		if (key.length != KEY_SIZE) {
			I18NException.throwIllegalArgumentException(messages[9],
					new Integer[] { 
				new Integer(KEY_SIZE), new Integer(key.length) });
		}

		// A null vector is allowed, and callers then substitute ZERO_IV.
		if (ivec != null && ivec.length != BLOCK_SIZE) {
			I18NException.throwIllegalArgumentException(messages[7],
					new Integer[] { 
				new Integer(BLOCK_SIZE), new Integer(ivec.length) });

		}
	}

	/**
	 * Runs one cipher operation over all of data, using the transformation named by messages[43]
	 * and a key spec for the algorithm named by messages[45]; cipherMode chooses encryption or
	 * decryption. A new Cipher is obtained on every call, so no state carries between calls, and
	 * any provider failure is wrapped as a KrbCryptoException.
	 */
	public final static byte[] des3encrypt(byte[] data, byte[] ivec, byte[] key,
			int cipherMode) throws KrbCryptoException {

		try {
			
			Cipher cipher = Cipher.getInstance(messages[43]);
			SecretKeySpec k = new SecretKeySpec(key, messages[45]);
			// deriveKey relies on this substitution, since it always passes null.
			if (ivec == null)
				ivec = ZERO_IV;
			cipher.init(cipherMode, k, new IvParameterSpec(ivec),
					new SecureRandom());

			byte[] resultByteArray = cipher.doFinal(data);

			if (Krb5Debug.on(Krb5Debug.CRYPTO)) 
{
    Krb5Debug d = new Krb5Debug(messages[42] +
                                Thread.currentThread().getName() +
                                messages[46]);

    d.out(Krb5Debug.CRYPTO, DES3 + messages[44]);
}


			return resultByteArray;

		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}
	
	/**
	 * Computes a MAC over the whole message with the algorithm named by messages[38] and a key
	 * spec named by messages[39], and requires a 20-byte result, which both encrypt's output
	 * layout and decrypt's slicing depend on.
	 */
	static final byte[] hmacSha1(byte[] message, byte[] key)
			throws KrbCryptoException 
	{
	      
		byte[] resultByteArray = null;
		
		try {
			Mac mac = Mac.getInstance(messages[38]);
			SecretKeySpec secretKey = new SecretKeySpec(key, messages[39]);
			mac.init(secretKey);
			mac.update(message);

			resultByteArray = mac.doFinal();

		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}

			   // This check sits outside the try, so its KrbCryptoException is not rewrapped.
			   if (resultByteArray.length != SHA1_DIGEST_SIZE)
			   {
			            throw new KrbCryptoException(
			                messages[40],
			                new Integer[] 
	                        {
		                       new Integer(resultByteArray.length),
		                       new Integer(SHA1_DIGEST_SIZE)
	                        });
			   }

		if (Krb5Debug.on(Krb5Debug.CRYPTO)) 
{
    Krb5Debug d = new Krb5Debug(messages[37] +
                                Thread.currentThread().getName() +
                                messages[41]);

    d.out(Krb5Debug.CRYPTO, DES3 + messages[36]);

    d.out(Krb5Debug.CRYPTO, resultByteArray);
}


		return resultByteArray;

	}

	/**
	 * Writes value big-endian into the first four slots of a caller-supplied array, which must
	 * have at least four entries, and leaves any further slots untouched; 0x01020304 becomes 01 02
	 * 03 04.
	 */
	static final void intToBytesMSBF(int value, byte[] szof4bytearray) {
		szof4bytearray[0] = (byte) (value >>> 24);
		szof4bytearray[1] = (byte) (value >>> 16);
		szof4bytearray[2] = (byte) (value >>> 8);
		szof4bytearray[3] = (byte) value;
	}

	/**
	 * Same encoding into a new 4-byte array, used by deriveKey(byte[], int).
	 */
	private static final byte[] intToBytesMSBF(int value) {

		byte[] szof4bytearray = new byte[4];

		szof4bytearray[0] = (byte) (value >>> 24);
		szof4bytearray[1] = (byte) (value >>> 16);
		szof4bytearray[2] = (byte) (value >>> 8);
		szof4bytearray[3] = (byte) value;

		return szof4bytearray;

	}

	/**
	 * Implements the string to key (s2k) derivation: the string is n-folded
	 * to NFOLD_SIZE bytes, turned into a key with parity added and then
	 * passed through the key derivation with the KERBEROS constant
	 * 
	 * @param str
	 *            the string value from which encryption key is derived
	 * 
	 * 
	 * @return the byte array for the returned encryption key value
	 * 
	 * @throws KrbCryptoException
	 */
	public static final byte[] stringToKey(String str) throws KrbCryptoException {
		
		
		if (str == null) {
			I18NException.throwIllegalArgumentException(messages[48]);
		}
		
		// NFold spreads the string over exactly 21 bytes, the input size that makeKey demands.
		byte[] nfoldKey = new NFold(str).fold(NFOLD_SIZE);

		// makeKey turns the 21 bytes into the 24-byte key that deriveKey requires, and the
		// KERBEROS constant selects the final derivation.
		return deriveKey(makeKey(nfoldKey), KERBEROS);

	}

	public static final byte[] stringToKey(String str, String salt)
			throws KrbCryptoException {
		
		// The salt is appended directly to the string with no separator, and a null salt uses the
		// string alone.
		if (salt != null)
			return stringToKey(str + salt);
		else
			return stringToKey(str);

	}

	/**
	 * Derives a key from the given key and the bytes of the string constant.
	 * 
	 * @see #deriveKey(byte[], byte[])
	 *  
	 */

	public static final byte[] deriveKey(byte[] key, String str)
			throws KrbCryptoException {
		if (str == null) {
			I18NException.throwIllegalArgumentException(messages[5]);
		}

		byte[] bstr = null;
		try {
			// The charset is chosen between the names in messages[3] and messages[4] by
			// EncodingSupport; if the conversion throws, the platform default charset is used, so
			// the same string can yield different bytes on different platforms.
			if (EncodingSupport.isEnabled())
				bstr = str.getBytes(messages[3]);
			else
				bstr = str.getBytes(messages[4]);
		} catch (Exception e) {
			// fall back to the platform default encoding
			bstr = str.getBytes();
		}

		return deriveKey(key, bstr);
	}

	public static final byte[] deriveKey(byte[] key, int constant)
			throws KrbCryptoException {
		// The int becomes 4 big-endian bytes, which the byte-array overload then n-folds to 8.
		return deriveKey(key, intToBytesMSBF(constant));
	}

	/**
	 * Derives a new 24-byte key by encrypting a block-sized constant under key, chaining the
	 * outputs until 21 bytes are collected, and passing them to makeKey; the base key must be
	 * exactly 24 bytes.
	 */
	public static final byte[] deriveKey(byte[] key, byte[] constant)
			throws KrbCryptoException 
{
        if (key == null) 
        {
            I18NException.throwIllegalArgumentException(messages[15]);
        }
        
        if (constant == null) 
        {
    	    I18NException.throwIllegalArgumentException(messages[11]);
        }

        if (key.length != KEY_SIZE) 
        {
    	    I18NException.throwIllegalArgumentException(messages[12],
                                                    new Integer[] 
                                                    {
                                                         new Integer(KEY_SIZE),
                                                         new Integer(key.length)
                                                    });
        }

		byte[] derivedRandom = null;
		
        byte[] plainText = null;
        byte[] foldedConstant = null;

        	foldedConstant = new byte[BLOCK_SIZE];

		    // An 8-byte constant is used as it is; any other length, such as the 5-byte usage
		    // constants, is n-folded to 8.
		    if (constant.length == BLOCK_SIZE) 
		    {
		        System.arraycopy(constant, 0, foldedConstant, 0, BLOCK_SIZE);
		    }
		    else
		    { // use nfold to adjust the constant to the BLOCK_SIZE
		        foldedConstant = new NFold(constant).fold(BLOCK_SIZE);
		    }
	        
		    derivedRandom = new byte[NFOLD_SIZE];
	
	        // the journey to fill up 21 bytes with random bytes
	        int i = 0;

	        // With 21 bytes and 8-byte blocks the loop runs three times: at i=0 and i=8 it copies
	        // full blocks and feeds each output back in as the next input, and at i=16 it takes
	        // only the first 5 output bytes before the break.
	        for (; i < NFOLD_SIZE; i = i + BLOCK_SIZE) 
	        {
	
		        // Despite its name, plainText receives the encrypted block; the null vector means
		        // ZERO_IV, so each step depends only on key and the previous output.
		        plainText = des3encrypt(foldedConstant, null, key, Cipher.ENCRYPT_MODE);

	                if ((NFOLD_SIZE - i) <= BLOCK_SIZE) 
	                {// last iteration
		            System.arraycopy(plainText, 0, derivedRandom, i, 
		                             NFOLD_SIZE - i);
		            break;
	                }
	
		        System.arraycopy(plainText, 0, derivedRandom, i, BLOCK_SIZE);
		        System.arraycopy(plainText, 0, foldedConstant, 0, BLOCK_SIZE);
	        }

			// Wipes the intermediate block buffers once the 21 bytes are gathered.
			Arrays.fill(foldedConstant, (byte) 0);
			Arrays.fill(plainText, (byte) 0);

        // makeKey expands the 21 bytes into the final 24-byte key.
        byte[] derivedKey = makeKey(derivedRandom);
		
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) 
        {
    	    Krb5Debug d = new Krb5Debug(messages[16] +
                                        Thread.currentThread().getName() +
                                        messages[13]);

    	    d.out(Krb5Debug.CRYPTO, DES3 + messages[14]);
        }

        return derivedKey;
    }


	// A part of the string to key algorithm, turns random 21 bytes into a 
    // valid DES3-CBC-SHA1-KD encryption key
    // this version strictly only works with key lengths of 21 bytes
    private static final byte[] makeKey(byte b21bytes[]) 
    {

        if (b21bytes == null) 
        {
           	            I18NException.throwIllegalArgumentException(messages[1]);
        }

        // Exactly 21 bytes are required, three groups of seven.
        if (b21bytes.length != NFOLD_SIZE) 
        {
        	            I18NException.throwIllegalArgumentException(messages[2],
                                                        new Integer[] 
                                                        {
        		                           new Integer(b21bytes.length),
        		                           new Integer(NFOLD_SIZE)
                                                        });
        }

        // each group of 7 input bytes becomes one 8 byte DES key
        byte[] tripleDesKey = new byte[KEY_SIZE];
        

        // Round i copies input bytes i*7 to i*7+6 into key bytes i*8 to i*8+6, so bytes 0-6 go to
        // 0-6, 7-13 go to 8-14, and 14-20 go to 16-22.
        for (int i = 0 ; i< 3 ; i++)
        {
        	System.arraycopy(b21bytes,i*7,tripleDesKey,i*8,7);

        	// the eighth byte collects the lowest bit of each of the
        	// first 7 bytes, shifted to bit positions 1 to 7
        	byte lowBits = (byte) 
        	      (((tripleDesKey[i*8] & 1)<<1)
        	|
                     ((tripleDesKey[i*8 + 1] & 1)<<2)
                |
                     ((tripleDesKey[i*8 + 2] & 1)<<3)
                |
                     ((tripleDesKey[i*8 + 3] & 1)<<4)
                 |           
                     ((tripleDesKey[i*8 + 4] & 1)<<5)
                 |           
                     ((tripleDesKey[i*8 + 5] & 1)<<6)
                 |           
                     ((tripleDesKey[i*8 + 6] & 1)<<7)
                     );

        	// For example, if the seven copied bytes have low bits 1,0,1,0,0,0,1, the eighth byte
        	// is (1<<1)|(1<<3)|(1<<7) = 0x8A; bit 0 is left clear at this point.
        	tripleDesKey[i*8 + 7] = lowBits;      

           	// DesKeyParity.setParity receives the array and the offset of the 8-byte group just
           	// built, once its eighth byte is in place.
           	DesKeyParity.setParity(tripleDesKey,i*8);
        }

        return tripleDesKey;
    }
        
	
	// ///////////////////////NLS Support Start ///////////////////////////
    private static final String[] messages = new String[49];

    /**
     * Fills the messages table once, at class load; the array's initializer comes first in the
     * source, so the array exists before this block runs, and this block runs before the later
     * static block that calls decode.
     */
    static 
    {
            messages[0] = decode("");
            messages[1] = decode("");
            messages[2] = decode("");
            messages[3] = decode("");
            messages[4] = decode("");
            messages[5] = decode("");
            messages[6] = decode("");
            messages[7] = decode("");
            messages[8] = decode("");
            messages[9] = decode("");
            messages[10] = decode("");
            messages[11] = decode("");
            messages[12] = decode("");
            messages[13] = decode("");
            messages[14] = decode("");
            messages[15] = decode("");
            messages[16] = decode("");
            messages[17] = decode("");
            messages[18] = decode("");
            messages[19] = decode("");
            messages[20] = decode("");
            messages[21] = decode("");
            messages[22] = decode("");
            messages[23] = decode("");
            messages[24] = decode("");
            messages[25] = decode("");
            messages[26] = decode("");
            messages[27] = decode("");
            messages[28] = decode("");
            messages[29] = decode("");
            messages[30] = decode("");
            messages[31] = decode("");
            messages[32] = decode("");
            messages[33] = decode("");
            messages[34] = decode("");
            messages[35] = decode("");
            messages[36] = decode("");
            messages[37] = decode("");
            messages[38] = decode("");
            messages[39] = decode("");
            messages[40] = decode("");
            messages[41] = decode("");
            messages[42] = decode("");
            messages[43] = decode("");
            messages[44] = decode("");
            messages[45] = decode("");
            messages[46] = decode("");
            messages[47] = decode("");
            messages[48] = decode("");
    }

    // XOR-decodes an encoded string constant with a repeating 5 value key
    private static String decode(String s) 
    {
        // XORs each character with one of five fixed values chosen by its index modulo 5, so the
        // sixth character uses the same value as the first.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) 
        {
            switch (i % 5) 
            {
                case 0:
                    chars[i] ^= 124;
                    break;
                case 1:
                    chars[i] ^= 93;
                    break;
                case 2:
                    chars[i] ^= 21;
                    break;
                case 3:
                    chars[i] ^= 83;
                    break;
                default:
                    chars[i] ^= 47;
                    break;
            }
        }
        // intern returns the pooled instance, so equal decoded texts share one String object.
        return new String(chars).intern();
    }

    // ///////////////////////NLS Support End   ///////////////////////////
    
	static 
	{

		// Both final arrays are assigned here rather than at their declarations; this block runs
		// after the messages block.
		KERBEROS = new byte[] {};
		ZERO_IV = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		DES3 = decode("");
	}

}
