package com.ibm.security.krb5.internal.util;

/**
 * Tells whether strings are turned into key material with the encoding
 * support switched on by its system property.
 */
public class EncodingSupport
{
    public static boolean isEnabled()
    {
        return Boolean.getBoolean("com.ibm.security.krb5.encodingSupport");
    }
}
