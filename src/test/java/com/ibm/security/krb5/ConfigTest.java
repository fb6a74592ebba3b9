/*
 * Writes a throwaway krb5.conf before every test and points java.security.krb5.conf at it,
 * restoring the previous value afterwards, so Config, PrincipalName and EncryptionType all read
 * the same file. The tests check realm and KDC lookup, and how principal names get a default realm
 * and a salt. They also check which encryption types parseTypes returns for a config key,
 * optionally limited by the keys on hand.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ibm.security.krb5.internal.crypto.EncryptionType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * krb5.conf as the AS exchange reads it: realms, KDCs and etype relations.
 */
public class ConfigTest
{
    /**
     * Holds the previous property value. null means it was unset, so restore clears the property
     * instead of passing null to setProperty, which rejects it.
     */
    private String old;

    @Before
    public void writeConf() throws Exception
    {
        File conf = File.createTempFile("krb5", ".conf");
        conf.deleteOnExit();
        // default_tkt_enctypes mixes names, a comma and a number, and ONE.TEST lists two kdc lines
        // so that their order can be checked.
        Files.write(conf.toPath(), ("# a comment\n[libdefaults]\n"
                + "  default_realm = ONE.TEST\n"
                + "  default_tkt_enctypes = aes256-cts des3-hmac-sha1, 16\n"
                + "  permitted_enctypes = aes256-cts 23\n"
                + "[realms]\n  ONE.TEST = {\n    kdc = 127.0.0.1:7088\n"
                + "    kdc = localhost\n  }\n").getBytes(StandardCharsets.UTF_8));
        old = System.setProperty("java.security.krb5.conf", conf.getPath());
    }

    @After
    public void restore()
    {
        if (old == null)
            System.clearProperty("java.security.krb5.conf");
        else
            System.setProperty("java.security.krb5.conf", old);
    }

    @Test
    public void realmsAndKdcs() throws Exception
    {
        Config config = Config.getInstance();
        assertEquals("ONE.TEST", config.getDefaultRealm());
        // KDCs come back in file order, with the port suffix kept as written. An unknown realm
        // gives an empty list, not null.
        assertEquals(Arrays.asList("127.0.0.1:7088", "localhost"),
                config.getKDCs("ONE.TEST"));
        assertEquals(0, config.getKDCs("TWO.TEST").size());

        PrincipalName name = new PrincipalName("HTTP/localhost");
        assertEquals("HTTP/localhost@ONE.TEST", name.toString());
        // A name without a realm takes default_realm. The salt is the realm followed by each name
        // component with no separator: ONE.TEST, then HTTP, then localhost.
        assertEquals("ONE.TESTHTTPlocalhost", name.getSalt());
        assertEquals("TWO.TEST", new PrincipalName("bob@TWO.TEST")
                .getRealmAsString());
    }

    @Test
    public void etypesAreKeptToImplementedOnes() throws Exception
    {
        // Of the three entries only 16 is returned, and permitted_enctypes yields an empty array.
        // A key absent from the file falls back to {16}.
        assertArrayEquals(new int[] { 16 },
                EncryptionType.parseTypes("default_tkt_enctypes"));
        assertArrayEquals(new int[0], EncryptionType.parseTypes("permitted_enctypes"));
        assertArrayEquals(new int[] { 16 }, EncryptionType.parseTypes("unset"));

        EncryptionKey aes = new EncryptionKey(18, new byte[32], 1);
        // With keys supplied, the result is cut to the types that have a key: an etype 18 key
        // alone leaves nothing, and adding an etype 16 key brings back {16}.
        assertArrayEquals(new int[0], EncryptionType.parseTypes("unset",
                new EncryptionKey[] { aes }));
        assertArrayEquals(new int[] { 16 }, EncryptionType.parseTypes("unset",
                new EncryptionKey[] { aes, new EncryptionKey(16, new byte[24], 1) }));
    }
}
