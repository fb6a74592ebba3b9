/*
 * Holds one pre-authentication entry and reads lists of them from DER. parseSequence builds
 * entries from an incoming SEQUENCE OF, and getSaltAndParams and getPreferredEType then search
 * those entries. Both searches decode ETYPE-INFO2 and ETYPE-INFO values through the private
 * etypeInfo parser on every call, so nothing parsed is kept. asn1Encode writes an entry back as a
 * SEQUENCE of the explicit fields [1] type and [2] value.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A PA-DATA (RFC 4120 section 5.2.7): its type and value.
 */
public class PAData
{
    public static final int PA_ENC_TIMESTAMP = 2;
    public static final int PA_PW_SALT = 3;
    public static final int PA_ETYPE_INFO = 11;
    public static final int PA_ETYPE_INFO2 = 19;

    private final int type;
    private final byte[] value;

    /**
     * The salt and string-to-key parameters that PA-DATA gives an etype.
     */
    public static class SaltAndParams
    {
        private final int etype;
        public final String salt;
        public final byte[] params;

        SaltAndParams(int etype, String salt, byte[] params)
        {
            this.etype = etype;
            this.salt = salt;
            this.params = params;
        }
    }

    public PAData(int type, byte[] value)
    {
        this.type = type;
        // The copy keeps later changes to the caller's array out of the entry; a null value throws
        // NullPointerException here.
        this.value = value.clone();
    }

    public byte[] asn1Encode()
    {
        DerOutputStream fields = new DerOutputStream();
        fields.putExplicit(1, new DerOutputStream().putInteger(type));
        fields.putExplicit(2, new DerOutputStream().putOctetString(value));
        return fields.toSequence();
    }

    /**
     * Reads a SEQUENCE OF PA-DATA.
     */
    public static PAData[] parseSequence(DerInputStream in) throws IOException
    {
        List<PAData> list = new ArrayList<PAData>();
        // The outer element is the SEQUENCE OF; its content is read entry by entry until no bytes
        // are left.
        DerInputStream entries = in.getDerValue().getData();
        while (entries.available() > 0) {
            // An entry missing a field keeps type 0 or an empty value instead of failing.
            int type = 0;
            byte[] value = new byte[0];
            for (DerValue field : entries.getSequence(2)) {
                // Only the low five bits, the context number, are compared, so 0xA1 counts as
                // field 1; fields with other numbers are skipped.
                if ((field.getTag() & 0x1f) == 1)
                    type = field.getData().getInteger();
                else if ((field.getTag() & 0x1f) == 2)
                    value = field.getData().getOctetString();
            }
            list.add(new PAData(type, value));
        }
        return list.toArray(new PAData[list.size()]);
    }

    // the entries of an ETYPE-INFO2 or ETYPE-INFO value
    private List<SaltAndParams> etypeInfo() throws IOException
    {
        List<SaltAndParams> list = new ArrayList<SaltAndParams>();
        DerInputStream entries = new DerInputStream(value).getDerValue()
                .getData();
        while (entries.available() > 0) {
            int etype = 0;
            String salt = null;
            byte[] params = null;
            for (DerValue field : entries.getSequence(3)) {
                DerInputStream data = field.getData();
                switch (field.getTag() & 0x1f) {
                case 0:
                    etype = data.getInteger();
                    break;
                case 1:
                    // ETYPE-INFO2 carries the salt as a GeneralString and ETYPE-INFO as an octet
                    // string, which is decoded as UTF-8 here; an entry without field 1 keeps a
                    // null salt.
                    salt = type == PA_ETYPE_INFO2 ? data.getGeneralString()
                            : new String(data.getOctetString(),
                                    StandardCharsets.UTF_8);
                    break;
                case 2:
                    params = data.getOctetString();
                    break;
                }
            }
            list.add(new SaltAndParams(etype, salt, params));
        }
        return list;
    }

    /**
     * Returns the salt and parameters for the etype from PA-ETYPE-INFO2,
     * else PA-ETYPE-INFO, else PA-PW-SALT; null when none names it.
     */
    public static SaltAndParams getSaltAndParams(int etype, PAData[] pas)
            throws IOException
    {
        if (pas == null)
            return null;
        // Each info type is searched across all entries before the next, so a matching ETYPE-INFO2
        // entry wins even when an ETYPE-INFO entry comes earlier in the array.
        for (int infoType : new int[] { PA_ETYPE_INFO2, PA_ETYPE_INFO })
            for (PAData pa : pas)
                if (pa.type == infoType)
                    for (SaltAndParams snp : pa.etypeInfo())
                        if (snp.etype == etype)
                            return snp;
        // Reached only when no info entry names the etype. The whole PW-SALT value becomes the
        // salt, the requested etype is echoed back and params stay null.
        for (PAData pa : pas)
            if (pa.type == PA_PW_SALT)
                return new SaltAndParams(etype, new String(pa.value,
                        StandardCharsets.UTF_8), null);
        return null;
    }

    /**
     * Returns the first etype that PA-ETYPE-INFO2, else PA-ETYPE-INFO,
     * lists; dflt when they list none.
     */
    public static int getPreferredEType(PAData[] pas, int dflt)
            throws IOException
    {
        if (pas == null)
            return dflt;
        for (int infoType : new int[] { PA_ETYPE_INFO2, PA_ETYPE_INFO })
            for (PAData pa : pas) {
                // An info entry whose list is empty is passed over. For example, an empty
                // ETYPE-INFO2 next to an ETYPE-INFO listing 18 then 16 gives 18.
                List<SaltAndParams> entries = pa.type == infoType ? pa
                        .etypeInfo() : null;
                if (entries != null && !entries.isEmpty())
                    return entries.get(0).etype;
            }
        return dflt;
    }
}
