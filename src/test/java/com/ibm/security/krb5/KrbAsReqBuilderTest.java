/*
 * Drives KrbAsReqBuilder, and the lower-level KrbAsReq, KdcComm and KrbAsRep calls, against the
 * KDC that TestKdc starts once for the class. Tests prove that a request reached the KDC by
 * counting matching lines in its log before and after the call. They also check the builder's
 * state rules: which getters and setters throw IllegalStateException before a request, after it
 * and after destroy. Error paths cover the pre-authentication error with its etype and salt, an
 * unknown client, and a realm whose KDC port has no listener.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.security.auth.kerberos.KeyTab;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The AS exchange against the test KDC. The DES3 cipher names are hidden,
 * so each exchange that the KDC grants ends in KrbCryptoException once the
 * reply has been read.
 */
public class KrbAsReqBuilderTest
{
    private static final char[] ALICE_PW = "alice-pw".toCharArray();

    @BeforeClass
    public static void startKdc() throws Exception
    {
        // This also sets java.security.krb5.conf, which realmWhoseKdcDoesNotAnswer later saves and
        // restores.
        TestKdc.start();
    }

    private static int logged(String what) throws Exception
    {
        return TestKdc.log().split(what, -1).length - 1;
    }

    /**
     * Only KrbCryptoException passes. Any other exception, such as a KrbException from the KDC,
     * propagates and fails the test.
     */
    private static void actionEndsInCrypto(KrbAsReqBuilder builder)
            throws Exception
    {
        try {
            builder.action();
            fail("DES3 has no cipher here");
        } catch (KrbCryptoException expected) {
        }
    }

    @Test
    public void passwordRequestIsIssuedAndTheBuilderMovesOn() throws Exception
    {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("alice"),
                ALICE_PW);
        // getCreds has nothing to return until action has run.
        try {
            builder.getCreds();
            fail("no credentials before the request");
        } catch (IllegalStateException expected) {
        }
        KDCOptions options = new KDCOptions();
        options.set(1, true); // forwardable
        builder.setOptions(options);
        builder.setTarget(new PrincipalName("krbtgt/EXAMPLE.TEST"));
        builder.setAddresses(new HostAddresses(
                new InetAddress[] { InetAddress.getByName("127.0.0.1") }));
        // The count is taken before and after the call because the log keeps the lines of every
        // earlier test in the run.
        int issued = logged("ISSUE: .*alice@EXAMPLE.TEST");
        actionEndsInCrypto(builder);
        assertEquals(issued + 1, logged("ISSUE: .*alice@EXAMPLE.TEST"));

        // Once action has run the setters throw, so a builder sends only one request.
        try {
            builder.setTarget(null);
            fail("the request is done");
        } catch (IllegalStateException expected) {
        }
        // destroy clears the password and makes later getters such as getCCreds throw.
        builder.destroy();
        try {
            builder.getCCreds();
            fail("destroyed");
        } catch (IllegalStateException expected) {
        }
        // Reads the private field to check that destroy overwrote every password char with zero
        // while keeping the array length.
        Field password = KrbAsReqBuilder.class.getDeclaredField("password");
        password.setAccessible(true);
        assertArrayEquals(new char[ALICE_PW.length], (char[]) password.get(builder));
    }

    @Test
    public void preauthErrorGivesEtypeAndSaltAndTheBuilderAsksAgain()
            throws Exception
    {
        // A request with no key carries no pre-authentication. The KDC therefore answers with
        // error 25, whose PA data gives etype 16 and a salt made of the realm followed by the
        // name.
        KrbAsReq req = new KrbAsReq(null, null, new PrincipalName("bob"), null,
                null, null, null, new int[] { 16 }, null);
        try {
            new KrbAsRep(new KdcComm("EXAMPLE.TEST").send(req.encoding()));
            fail("bob needs pre-authentication");
        } catch (KrbException e) {
            assertEquals(25, e.returnCode());
            assertEquals("Additional pre-authentication required", e.getMessage());
            PAData[] pa = e.getError().getPA();
            assertEquals(16, PAData.getPreferredEType(pa, 0));
            assertEquals("EXAMPLE.TESTbob", PAData.getSaltAndParams(16, pa).salt);
        }

        // Supplying a key makes the constructor build the encrypted timestamp at once, which is
        // the step that needs the cipher.
        try {
            new KrbAsReq(new EncryptionKey(16, new byte[24], null), null,
                    new PrincipalName("bob"), null, null, null, null,
                    new int[] { 16 }, null);
            fail("PA-ENC-TIMESTAMP is encrypted with DES3");
        } catch (KrbCryptoException expected) {
        }

        // One more NEEDED_PREAUTH line shows that the builder's first attempt met error 25 before
        // it retried.
        int needed = logged("NEEDED_PREAUTH: bob@");
        // the retry makes the PA-ENC-TIMESTAMP key from ETYPE-INFO2
        actionEndsInCrypto(new KrbAsReqBuilder(new PrincipalName("bob"),
                "bob-pw".toCharArray()));
        assertEquals(needed + 1, logged("NEEDED_PREAUTH: bob@"));
    }

    @Test
    public void keytabRequestIsIssued() throws Exception
    {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("alice"),
                KeyTab.getInstance(new File(TestKdc.DIR, "alice.keytab")));
        try {
            // getKeys(false) asks for password keys, which a builder made from a keytab does not
            // have.
            builder.getKeys(false);
            fail("a keytab builder has no password keys");
        } catch (IllegalStateException expected) {
        }
        int issued = logged("ISSUE: .*alice@EXAMPLE.TEST");
        actionEndsInCrypto(builder);
        assertEquals(issued + 1, logged("ISSUE: .*alice@EXAMPLE.TEST"));
    }

    @Test
    public void clientKeysBeforeAndAfterTheRequest() throws Exception
    {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("alice"),
                ALICE_PW);
        // getKeys(true) and getKeys(false) swap roles across action: before it only false is
        // allowed, after it only true. The allowed call reaches string-to-key.
        try {
            builder.getKeys(true);
            fail("no request yet");
        } catch (IllegalStateException expected) {
        }
        try {
            builder.getKeys(false);
            fail("DES3 string-to-key has no cipher here");
        } catch (KrbCryptoException expected) {
        }
        actionEndsInCrypto(builder);
        try {
            builder.getKeys(false);
            fail("the request is done");
        } catch (IllegalStateException expected) {
        }
        try {
            builder.getKeys(true);
            fail("DES3 string-to-key has no cipher here");
        } catch (KrbCryptoException expected) {
        }
    }

    @Test
    public void unknownClientGivesTheKdcError() throws Exception
    {
        try {
            new KrbAsReqBuilder(new PrincipalName("nobody"), ALICE_PW).action();
            fail("nobody is not in the database");
        } catch (KrbException e) {
            assertEquals(6, e.returnCode());
            assertEquals("Client not found in Kerberos database", e.getMessage());
        }
    }

    @Test
    public void realmWhoseKdcDoesNotAnswer() throws Exception
    {
        // Binding port 0 picks a free UDP port, and closing the socket at once leaves nothing
        // listening there, so the request goes unanswered.
        int port;
        try (DatagramSocket closed = new DatagramSocket(0,
                InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        File conf = new File(TestKdc.DIR, "dead-krb5.conf");
        Files.write(conf.toPath(), ("[realms]\n DEAD.TEST = {\n  kdc = 127.0.0.1:"
                + port + "\n }\n").getBytes(StandardCharsets.UTF_8));
        // old is not null here because startKdc set the property, so the restore in finally never
        // passes null to setProperty.
        String old = System.setProperty("java.security.krb5.conf", conf.getPath());
        try {
            new KrbAsReqBuilder(new PrincipalName("alice@DEAD.TEST"), ALICE_PW)
                    .action();
            fail("no KDC answers");
        } catch (KrbException expected) {
        } finally {
            System.setProperty("java.security.krb5.conf", old);
        }
    }
}
