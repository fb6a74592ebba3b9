package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * A Kerberos key: its etype, its bytes and its version number.
 */
public class EncryptionKey implements Cloneable
{
    private final int keyType;
    private byte[] keyValue;
    private final Integer kvno;

    public EncryptionKey(int keyType, byte[] keyValue, Integer kvno)
    {
        this.keyType = keyType;
        this.keyValue = keyValue.clone();
        this.kvno = kvno;
    }

    public int getEType()
    {
        return keyType;
    }

    public byte[] getBytes()
    {
        return keyValue;
    }

    public Integer getKeyVersionNumber()
    {
        return kvno;
    }

    /**
     * Makes the key of a password, salted with the PA-DATA's salt where it
     * gives one, else with the principal's.
     */
    public static EncryptionKey acquireSecretKey(PrincipalName princ,
            char[] password, int etype, PAData.SaltAndParams snp)
            throws KrbException
    {
        String salt = (snp != null && snp.salt != null) ? snp.salt : princ
                .getSalt();
        return acquireSecretKey(password, salt, etype, snp == null ? null
                : snp.params);
    }

    /**
     * Makes the key of a password with the etype's string-to-key.
     */
    public static EncryptionKey acquireSecretKey(char[] password, String salt,
            int etype, byte[] params) throws KrbException
    {
        if (etype != 16)
            throw new KrbException(14); // KDC_ERR_ETYPE_NOSUPP
        return new EncryptionKey(etype, Des3EType.stringToKey(new String(
                password), salt), null);
    }

    /**
     * Returns the first of the keys with the etype, or null.
     */
    public static EncryptionKey findKey(int etype, EncryptionKey[] keys)
    {
        for (EncryptionKey key : keys)
            if (key.keyType == etype)
                return key;
        return null;
    }

    /**
     * Reads an EncryptionKey (RFC 4120 section 5.2.9).
     */
    static EncryptionKey parse(DerInputStream in) throws IOException
    {
        int type = 0;
        byte[] value = new byte[0];
        for (DerValue field : in.getSequence(2)) {
            if ((field.getTag() & 0x1f) == 0)
                type = field.getData().getInteger();
            else if ((field.getTag() & 0x1f) == 1)
                value = field.getData().getOctetString();
        }
        return new EncryptionKey(type, value, null);
    }

    @Override
    public Object clone()
    {
        return new EncryptionKey(keyType, keyValue, kvno);
    }

    /**
     * Zeroes the key's bytes.
     */
    public void destroy()
    {
        Arrays.fill(keyValue, (byte) 0);
    }
}
