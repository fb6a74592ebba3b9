/*
 * Parses an AS reply, keeping its PA-DATA, the ticket's encoding, and the enc-part's etype and
 * cipher. The enc-part becomes credentials once a caller decrypts it with a password or a keytab
 * key. Both paths go through decrypt, which checks the nonce against the request and then fills
 * creds and ccreds. Until then getCreds and getCCreds return null, so calls must go construct,
 * decrypt, then read.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.CachedCredentials;
import com.ibm.security.krb5.internal.crypto.EncryptionType;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.security.auth.kerberos.KeyTab;

/**
 * An AS-REP message (RFC 4120 section 5.4.2) and the credentials that its
 * decrypted part gives.
 */
public class KrbAsRep
{
    private static final byte TAG = 0x6B; // [APPLICATION 11]
    private static final byte ENC_AS_REP_PART = 0x79; // [APPLICATION 25]
    private static final byte ENC_TGS_REP_PART = 0x7A; // [APPLICATION 26]

    private PAData[] preAuthData;
    private byte[] ticket;
    private int encType;
    private byte[] cipher;
    private Credentials creds;
    private CachedCredentials ccreds;

    /**
     * Reads the reply; a KRB-ERROR is thrown as a KrbException of its code.
     */
    public KrbAsRep(byte[] encoding) throws KrbException, IOException
    {
        DerValue msg = new DerValue(new ByteArrayInputStream(encoding));
        // A KDC error reply is recognised by its outer tag and rethrown as a KrbException with its
        // error code, carrying the parsed KRBError.
        if (msg.getTag() == KRBError.TAG) {
            KRBError error = new KRBError(encoding);
            throw new KrbException(error.getErrorCode(), error);
        }
        if (msg.getTag() != TAG)
            throw new KrbApErrException(40); // KRB_AP_ERR_MSG_TYPE
        // Fields are matched by context tag number: 2 is padata, 5 is the ticket, kept as its full
        // DER encoding, and 6 is enc-part. All other fields, such as crealm and cname, are
        // skipped.
        for (DerValue field : msg.getData().getSequence(7)) {
            DerInputStream data = field.getData();
            switch (field.getTag() & 0x1f) {
            case 2:
                preAuthData = PAData.parseSequence(data);
                break;
            case 5:
                ticket = data.getDerValue().toByteArray();
                break;
            case 6:
                // Inside enc-part only etype [0] and cipher [2] are kept; kvno [1] is ignored.
                for (DerValue part : data.getSequence(3)) {
                    if ((part.getTag() & 0x1f) == 0)
                        encType = part.getData().getInteger();
                    else if ((part.getTag() & 0x1f) == 2)
                        cipher = part.getData().getOctetString();
                }
                break;
            }
        }
    }

    /**
     * Decrypts with the password's key for the enc-part's etype.
     */
    public void decryptUsingPassword(char[] password, KrbAsReq asReq,
            PrincipalName cname) throws KrbException, IOException
    {
        // The salt comes from the reply's PA-DATA for this etype when it gives one, otherwise from
        // the principal's default salt. The derived key is zeroed even when decryption fails.
        EncryptionKey key = EncryptionKey.acquireSecretKey(cname, password,
                encType, PAData.getSaltAndParams(encType, preAuthData));
        try {
            decrypt(key, asReq, cname);
        } finally {
            key.destroy();
        }
    }

    /**
     * Decrypts with the keytab's key for the enc-part's etype.
     */
    public void decryptUsingKeyTab(KeyTab keyTab, KrbAsReq asReq,
            PrincipalName cname) throws KrbException, IOException
    {
        // Every key taken from the keytab is zeroed in the finally block, whether used or not. A
        // keytab with no key of the reply's etype fails with error 45.
        EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, cname);
        try {
            EncryptionKey key = EncryptionKey.findKey(encType, keys);
            if (key == null)
                throw new KrbException(45); // KRB_AP_ERR_NOKEY
            decrypt(key, asReq, cname);
        } finally {
            for (EncryptionKey key : keys)
                key.destroy();
        }
    }

    private void decrypt(EncryptionKey key, KrbAsReq asReq, PrincipalName cname)
            throws KrbException, IOException
    {
        EncryptionType etype = EncryptionType.getInstance(encType);
        if (etype == null)
            throw new KrbException(14); // KDC_ERR_ETYPE_NOSUPP
        etype.decrypt(cipher, key.getBytes(), 3); // key usage 3: AS-REP enc-part
        DerValue part = new DerValue(new ByteArrayInputStream(
                etype.decryptedData(cipher)));
        // The decrypted part may carry either the AS or the TGS application tag; both are parsed
        // with the same field numbers below.
        if (part.getTag() != ENC_AS_REP_PART && part.getTag() != ENC_TGS_REP_PART)
            throw new KrbApErrException(40); // KRB_AP_ERR_MSG_TYPE

        EncryptionKey sessionKey = null;
        int nonce = 0;
        byte[] flags = null;
        KerberosTime[] times = new KerberosTime[4]; // auth, start, end, renew
        String srealm = null;
        PrincipalName server = null;
        // The fields kept are 0 session key, 2 nonce, 4 flags, 5 to 8 times, 9 server realm and 10
        // server name. DER field order puts 9 before 10, so srealm is already set when the server
        // name is parsed.
        for (DerValue field : part.getData().getSequence(12)) {
            DerInputStream data = field.getData();
            int number = field.getTag() & 0x1f;
            switch (number) {
            case 0:
                sessionKey = EncryptionKey.parse(data);
                break;
            case 2:
                nonce = data.getInteger();
                break;
            case 4:
                flags = data.getBitString();
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                // Each time goes to index field number minus 5: authtime (5) to 0, starttime (6)
                // to 1, endtime (7) to 2, renew-till (8) to 3. A time the KDC leaves out stays
                // null.
                times[number - 5] = new KerberosTime(data.getGeneralizedTime()
                        .getTime());
                break;
            case 9:
                srealm = data.getGeneralString();
                break;
            case 10:
                server = PrincipalName.parse(data, srealm);
                break;
            }
        }
        // A nonce that differs from the request's means the reply does not answer this request, so
        // no credentials are set.
        if (nonce != asReq.getNonce())
            throw new KrbApErrException(41); // KRB_AP_ERR_MODIFIED
        creds = new Credentials(ticket, cname, server, sessionKey, flags,
                times[0], times[1], times[2], times[3]);
        // The same parts also go into a CachedCredentials, in its own argument order with flags
        // and ticket last.
        ccreds = new CachedCredentials(cname, server, sessionKey, times[0],
                times[1], times[2], times[3], flags, ticket);
    }

    public PAData[] getPreAuthData()
    {
        return preAuthData;
    }

    public Credentials getCreds()
    {
        return creds;
    }

    public CachedCredentials getCCreds()
    {
        return ccreds;
    }
}
