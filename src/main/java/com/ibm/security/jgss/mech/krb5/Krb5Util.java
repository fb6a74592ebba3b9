/*
 * Converts a JDK keytab's keys for one principal into this library's EncryptionKey objects,
 * keeping each key's etype, bytes and version number.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

/**
 * Joins the JDK's Kerberos classes to this library's.
 */
public class Krb5Util
{
    /**
     * Returns the principal's keys in the keytab.
     */
    public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab ktab,
            PrincipalName cname)
    {
        // The principal is matched by its toString form: the name components joined by slashes,
        // then '@' and the realm. A keytab with no key for it gives an empty array.
        KerberosKey[] kerberosKeys = ktab.getKeys(new KerberosPrincipal(cname
                .toString()));
        EncryptionKey[] keys = new EncryptionKey[kerberosKeys.length];
        // Keys keep the keytab's order, so findKey later picks the first key of an etype.
        for (int i = 0; i < keys.length; i++)
            keys[i] = new EncryptionKey(kerberosKeys[i].getKeyType(),
                    kerberosKeys[i].getEncoded(),
                    kerberosKeys[i].getVersionNumber());
        return keys;
    }
}
