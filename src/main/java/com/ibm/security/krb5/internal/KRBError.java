/*
 * Parses a KRB-ERROR, keeping only its error code and, when e-data holds one, a PA-DATA list.
 * getErrorCode returns 0 when the code field is absent.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A KRB-ERROR message (RFC 4120 section 5.9.1).
 */
public class KRBError
{
    public static final byte TAG = 0x7E; // [APPLICATION 30]

    private int errorCode;
    private PAData[] pa;

    public KRBError(byte[] encoding) throws IOException
    {
        DerValue msg = new DerValue(new ByteArrayInputStream(encoding));
        if (msg.getTag() != TAG)
            throw new IOException("Not a KRB-ERROR: tag " + msg.getTag());
        // Fields other than error-code [6] and e-data [12] are skipped.
        for (DerValue field : msg.getData().getSequence(13)) {
            DerInputStream data = field.getData();
            switch (field.getTag() & 0x1f) {
            case 6:
                errorCode = data.getInteger();
                break;
            case 12:
                // e-data is METHOD-DATA for the pre-authentication errors
                try {
                    // The e-data OCTET STRING is parsed as a PA-DATA sequence. E-data in any other
                    // form leaves pa null rather than failing the whole message.
                    pa = PAData.parseSequence(new DerInputStream(data
                            .getOctetString()));
                } catch (IOException notMethodData) {
                    pa = null;
                }
                break;
            }
        }
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * Returns the PA-DATA of the e-data, or null where there is none.
     */
    public PAData[] getPA()
    {
        return pa;
    }
}
