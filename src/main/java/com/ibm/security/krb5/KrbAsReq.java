/*
 * Encodes an AS request once, inside the constructor. It fills in defaults, draws a random nonce
 * and writes the KDC-REQ-BODY fields. It then wraps the body with pvno, msg-type and an optional
 * PA-ENC-TIMESTAMP under the outer application tag. encoding hands out copies of the bytes, and
 * KrbAsRep reads the nonce to match the reply to this request.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.crypto.EncryptionType;
import com.ibm.security.krb5.internal.crypto.RandomBytes;
import com.ibm.security.util.DerOutputStream;

import java.math.BigInteger;

/**
 * An AS-REQ message (RFC 4120 section 5.4.1).
 */
public class KrbAsReq
{
    private static final byte TAG = 0x6A; // [APPLICATION 10]
    private static final long DEFAULT_LIFETIME = 24L * 60 * 60 * 1000;

    private final int nonce;
    private final byte[] encoding;

    /**
     * Builds the request; with a pakey, it carries PA-ENC-TIMESTAMP.
     */
    public KrbAsReq(EncryptionKey pakey, KDCOptions options,
            PrincipalName cname, PrincipalName sname, KerberosTime from,
            KerberosTime till, KerberosTime rtime, int[] etypes,
            HostAddresses addresses) throws KrbException
    {
        String realm = cname.getRealmAsString();
        // No server name means the realm's ticket-granting service, krbtgt/REALM@REALM. No end
        // time means now plus 24 hours (86,400,000 ms). No options means all bits clear.
        if (sname == null)
            sname = PrincipalName.tgsName(realm);
        if (till == null)
            till = new KerberosTime(System.currentTimeMillis()
                    + DEFAULT_LIFETIME);
        if (options == null)
            options = new KDCOptions();
        // Four random bytes are read as a positive number and masked to 31 bits, so the nonce is
        // never negative. For example, bytes FF FF FF FF give intValue -1, which masks to
        // 0x7FFFFFFF.
        nonce = new BigInteger(1, RandomBytes.generate(4)).intValue() & 0x7fffffff;

        // Fields are written in ascending tag order, as DER requires. from [4], rtime [6] and
        // addresses [9] are written only when given.
        DerOutputStream body = new DerOutputStream();
        body.putExplicit(0, options.asn1Encode());
        body.putExplicit(1, cname.asn1Encode());
        body.putExplicit(2, new DerOutputStream().putGeneralString(realm));
        body.putExplicit(3, sname.asn1Encode());
        if (from != null)
            body.putExplicit(4, from.asn1Encode());
        body.putExplicit(5, till.asn1Encode());
        if (rtime != null)
            body.putExplicit(6, rtime.asn1Encode());
        body.putExplicit(7, new DerOutputStream().putInteger(nonce));
        DerOutputStream types = new DerOutputStream();
        // Etypes keep the caller's order, and an empty array yields an empty sequence.
        for (int etype : etypes)
            types.putInteger(etype);
        body.putExplicit(8, types.toSequence());
        if (addresses != null)
            body.putExplicit(9, addresses.asn1Encode());

        DerOutputStream req = new DerOutputStream();
        req.putExplicit(1, new DerOutputStream().putInteger(5)); // pvno
        req.putExplicit(2, new DerOutputStream().putInteger(10)); // msg-type
        // The padata [3] field, a SEQUENCE holding the one PA-DATA, is present only with a pakey
        // and is written before the body [4].
        if (pakey != null) {
            byte[] pa = encryptedTimestamp(pakey).asn1Encode();
            DerOutputStream padata = new DerOutputStream();
            padata.write(pa, 0, pa.length);
            req.putExplicit(3, padata.toSequence());
        }
        req.putExplicit(4, body.toSequence());
        encoding = new DerOutputStream().write(TAG, req.toSequence())
                .toByteArray();
    }

    /**
     * PA-ENC-TIMESTAMP: the PA-ENC-TS-ENC of now, encrypted with key usage 1.
     */
    private static PAData encryptedTimestamp(EncryptionKey pakey)
            throws KrbException
    {
        EncryptionType etype = EncryptionType.getInstance(pakey.getEType());
        if (etype == null)
            throw new KrbException(14); // KDC_ERR_ETYPE_NOSUPP
        DerOutputStream timestamp = new DerOutputStream();
        // The timestamp is taken when the request is built, not when it is sent.
        timestamp.putExplicit(0, KerberosTime.now().asn1Encode());
        byte[] cipher = etype.encrypt(timestamp.toSequence(),
                pakey.getBytes(), 1);

        DerOutputStream encrypted = new DerOutputStream();
        encrypted.putExplicit(0, new DerOutputStream().putInteger(pakey
                .getEType()));
        // The kvno [1] is written only when the key has one; keys made by acquireSecretKey have
        // none.
        if (pakey.getKeyVersionNumber() != null)
            encrypted.putExplicit(1, new DerOutputStream().putInteger(pakey
                    .getKeyVersionNumber()));
        encrypted.putExplicit(2, new DerOutputStream().putOctetString(cipher));
        return new PAData(PAData.PA_ENC_TIMESTAMP, encrypted.toSequence());
    }

    int getNonce()
    {
        return nonce;
    }

    public byte[] encoding()
    {
        return encoding.clone();
    }
}
