/*
 * Exercises Des3EType through EncryptionType and its static helpers, along with the NFold and
 * DesKeyParity helpers it uses. The tests separate what is rejected before any cipher call from
 * what fails at the cipher. fails runs a call and asserts the exact exception class it throws, and
 * fold renders NFold output as fixed-width hex for comparison with known vectors.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;

import org.junit.Test;

/**
 * DES3-CBC-SHA1-KD. Its JCA cipher and MAC names are hidden, so the
 * operations end in KrbCryptoException; the steps before them are checked.
 */
public class Des3ETypeTest
{
    /**
     * 24 bytes is the key length the encrypt, decrypt and deriveKey checks accept; only its length
     * matters to these tests.
     */
    private static final byte[] KEY = new byte[24];

    private interface Call
    {
        void run() throws Exception;
    }

    /**
     * Classes are compared with equals, so a subclass of the expected exception fails. The
     * AssertionError from fail is an Error, so it is not caught here and reaches the test runner.
     */
    private static void fails(Class<? extends Exception> expected, Call call)
            throws Exception
    {
        try {
            call.run();
            fail(expected.getSimpleName() + " expected");
        } catch (Exception e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void operationsReachTheCipherAndFailThere() throws Exception
    {
        final EncryptionType des3 = EncryptionType.getInstance(16);
        assertEquals(16, des3.eType());
        // Each call passes the input checks and reaches the cipher step, so KrbCryptoException is
        // what comes out.
        fails(KrbCryptoException.class, () -> des3.encrypt(new byte[5], KEY, 1));
        fails(KrbCryptoException.class, () -> des3.decrypt(new byte[32], KEY, 3));
        fails(KrbCryptoException.class, () -> Des3EType.stringToKey("pw", "SALT"));
        fails(KrbCryptoException.class, () -> Des3EType.deriveKey(KEY, 0x55));
    }

    @Test
    public void inputChecks() throws Exception
    {
        final EncryptionType des3 = new Des3EType();
        // Rejected inputs are a 16-byte key, a seven-byte third argument, 19 bytes to decrypt (32
        // bytes passed the check above), a null password, and an 8-byte base key for deriveKey.
        fails(IllegalArgumentException.class, () -> des3.encrypt(new byte[8], new byte[16], 1));
        fails(IllegalArgumentException.class, () -> des3.encrypt(new byte[8], KEY, new byte[7], 1));
        fails(IllegalArgumentException.class, () -> des3.decrypt(new byte[19], KEY, 3));
        fails(IllegalArgumentException.class, () -> Des3EType.stringToKey(null));
        fails(IllegalArgumentException.class, () -> Des3EType.deriveKey(new byte[8], 1));
    }

    @Test
    public void formsWithoutUsageAreUnsupported() throws Exception
    {
        final EncryptionType des3 = new Des3EType();
        // The overloads that take no key usage number throw UnsupportedOperationException whatever
        // their input.
        fails(UnsupportedOperationException.class, () -> des3.encrypt(new byte[8], KEY));
        fails(UnsupportedOperationException.class, () -> des3.encrypt(new byte[8], KEY, new byte[8]));
        fails(UnsupportedOperationException.class, () -> des3.decrypt(new byte[24], KEY));
        fails(UnsupportedOperationException.class, () -> des3.decrypt(new byte[24], KEY, new byte[8]));
    }

    private static String fold(String in, int bits)
    {
        // BigInteger(1, ...) reads the bytes as unsigned, and the width bits/4 keeps leading zero
        // digits: 56 bits gives the format %014x for seven bytes.
        return String.format("%0" + bits / 4 + "x", new BigInteger(1,
                new NFold(in).fold(bits / 8)));
    }

    @Test
    public void nfoldGivesTheVectorsOfRfc3961()
    {
        assertEquals("be072631276b1955", fold("012345", 64));
        assertEquals("78a07b6caf85fa", fold("password", 56));
        assertEquals("bb6ed30870b7f0e0", fold("Rough Consensus, and Running Code", 64));
        assertEquals("59429585e66c284b061919421d2cd1ba90a53a4477", fold("password", 168));
        assertEquals("db3b0d8f0b061e603282b308a50841229ad798fab9540c1b",
                fold("MASSACHVSETTS INSTITVTE OF TECHNOLOGY", 192));
        assertEquals("518a54a215a8452a518a54a215a8452a518a54a215", fold("Q", 168));
        assertEquals("fb25d531ae8974499f52fd92ea9857c4ba24cf297e", fold("ba", 168));
        assertEquals("6b65726265726f73", fold("kerberos", 64));
        assertEquals("8372c236344e5f1550cd0747e15d62ca7a5a3bcea4", fold("kerberos", 168));
        // Empty input still yields the requested length, all zero.
        assertArrayEquals(new byte[8], new NFold(new byte[0]).fold(8));
    }

    @Test
    public void parityMakesEachKeyByteOdd()
    {
        // The first two bytes are left alone to show that the offset is honoured: 9 has an even
        // bit count and still stays 9.
        byte[] key = { 9, 0, 1, 2, 3, (byte) 0xfe, (byte) 0xff, 0x7f, 0x10, 0x11 };
        // From offset 2 only the lowest bit changes, set so that each byte has an odd count of
        // ones. Thus 3 becomes 2, 0xff becomes 0xfe and 0x11 becomes 0x10, while 1, 2, 0xfe, 0x7f
        // and 0x10 already have an odd count.
        DesKeyParity.setParity(key, 2);
        assertArrayEquals(new byte[] { 9, 0, 1, 2, 2, (byte) 0xfe, (byte) 0xfe,
                0x7f, 0x10, 0x10 }, key);
    }
}
