/*
 * Checks that KrbException and its subclasses take their message from the return code, and that
 * codes without an entry give a null message. It also checks that equals and hashCode depend on
 * the code alone, even across subclasses.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ibm.security.krb5.internal.KrbApErrException;

import org.junit.Test;

public class KrbExceptionTest
{
    @Test
    public void codesCarryTheirBundleMessages()
    {
        KrbException e = new KrbException(6);
        assertEquals(6, e.returnCode());
        assertEquals("Client not found in Kerberos database", e.getMessage());
        assertEquals("Additional pre-authentication required",
                KrbException.errorMessage(25));
        assertEquals("Integrity check on decrypted field failed",
                new KrbApErrException(31).returnCodeMessage());
        // Code 909 gets its message from the same lookup as the protocol codes above.
        assertEquals("Pre-authentication data cannot be read",
                new KrbException(909).getMessage());
        Asn1Exception asn1 = new Asn1Exception(41);
        assertEquals(41, asn1.returnCode());
        assertEquals("Message stream modified", asn1.getMessage());
    }

    @Test
    public void unknownCodesHaveNoMessage()
    {
        assertNull(KrbException.errorMessage(30));
        assertNull(KrbException.errorMessage(77));
        // The constructor accepts a negative code, which simply has no message.
        assertNull(new KrbException(-1).getMessage());
    }

    @Test
    public void equalityGoesByCode()
    {
        // The subclass does not affect equality: a KrbApErrException equals a KrbException with
        // the same code.
        assertEquals(new KrbException(24), new KrbApErrException(24));
        assertEquals(new KrbException(24).hashCode(),
                new KrbException(24).hashCode());
        assertFalse(new KrbException(24).equals(new KrbException(25)));
    }
}
