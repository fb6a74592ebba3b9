/*
 * Holds a name type, the name components and a realm. The string constructor splits
 * "name/instance@REALM" and falls back to krb5.conf's default realm; parse and asn1Encode move the
 * type and components to and from DER. The realm is never encoded with the name, and getSalt and
 * toString join realm and components in two different ways.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Kerberos principal name (RFC 4120 section 5.2.2) and its realm.
 */
public class PrincipalName
{
    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_INST = 2;

    private final int nameType;
    private final String[] names;
    private final String realm;

    /**
     * Makes a name from "name[/instance]@REALM"; without a realm, the
     * default_realm of krb5.conf is taken.
     */
    public PrincipalName(String name) throws KrbException
    {
        // Everything before the last '@' is split on '/': "host/h1@R" gives components host and h1
        // in realm R, with type 1.
        this(KRB_NT_PRINCIPAL, (name.indexOf('@') < 0 ? name : name.substring(
                0, name.lastIndexOf('@'))).split("/"), realmOf(name));
    }

    PrincipalName(int nameType, String[] names, String realm)
    {
        this.nameType = nameType;
        this.names = names;
        this.realm = realm;
    }

    private static String realmOf(String name) throws KrbException
    {
        // A name ending in '@' has an empty realm and fails here. So does a name without '@' when
        // krb5.conf sets no default_realm.
        int at = name.lastIndexOf('@');
        String realm = at < 0 ? Config.getInstance().getDefaultRealm() : name
                .substring(at + 1);
        if (realm == null || realm.isEmpty())
            throw new KrbException("No realm for " + name, true);
        return realm;
    }

    /**
     * Returns the name of the ticket-granting service of a realm.
     */
    static PrincipalName tgsName(String realm)
    {
        // Type 2 with components krbtgt and the realm, giving for example krbtgt/R@R.
        return new PrincipalName(KRB_NT_SRV_INST, new String[] { "krbtgt",
                realm }, realm);
    }

    /**
     * Reads a PrincipalName of the given realm.
     */
    static PrincipalName parse(DerInputStream in, String realm)
            throws IOException
    {
        // A missing name-type field leaves the type at 0.
        int type = 0;
        List<String> list = new ArrayList<String>();
        for (DerValue field : in.getSequence(2)) {
            DerInputStream data = field.getData();
            if ((field.getTag() & 0x1f) == 0) {
                type = data.getInteger();
            } else if ((field.getTag() & 0x1f) == 1) {
                // Field [1] wraps a SEQUENCE of GeneralStrings, which are read one by one until
                // its contents run out.
                DerInputStream strings = data.getDerValue().getData();
                while (strings.available() > 0)
                    list.add(strings.getGeneralString());
            }
        }
        return new PrincipalName(type, list.toArray(new String[list.size()]),
                realm);
    }

    byte[] asn1Encode()
    {
        DerOutputStream strings = new DerOutputStream();
        for (String name : names)
            strings.putGeneralString(name);
        DerOutputStream fields = new DerOutputStream();
        fields.putExplicit(0, new DerOutputStream().putInteger(nameType));
        fields.putExplicit(1, strings.toSequence());
        return fields.toSequence();
    }

    public String getRealmAsString()
    {
        return realm;
    }

    /**
     * Returns the default salt of RFC 4120: the realm, then each name
     * component.
     */
    public String getSalt()
    {
        // No separators are added: host/h1@R gives "Rhosth1".
        StringBuilder salt = new StringBuilder(realm);
        for (String name : names)
            salt.append(name);
        return salt.toString();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Rebuilds the string form: host and h1 in realm R give back "host/h1@R".
        for (String name : names)
            sb.append(sb.length() == 0 ? "" : "/").append(name);
        return sb.append('@').append(realm).toString();
    }
}
