/*
 * Marks cryptographic failures as a KrbException subtype. One constructor passes a string with its
 * literal flag, the other a key and arguments, straight to KrbException.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * A failure of a cryptographic operation.
 */
public class KrbCryptoException extends KrbException
{
    private static final long serialVersionUID = 1L;

    public KrbCryptoException(String s, boolean literal)
    {
        super(s, literal);
    }

    public KrbCryptoException(String key, Object[] args)
    {
        super(key, args);
    }
}
