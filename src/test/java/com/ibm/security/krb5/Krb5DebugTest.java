/*
 * Checks Krb5Debug flag handling by capturing both System.out and System.err, since either may
 * receive the output. Krb5Debug.on is static, so flags set through one instance hold for the whole
 * process. allOff clears them after every test so that the next test starts silent.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class Krb5DebugTest
{
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    private final Krb5Debug debug = new Krb5Debug("[test]");

    @After
    public void allOff()
    {
        debug.set(Krb5Debug.OFF);
    }

    private String printedBy(Runnable r)
    {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // One stream takes both out and err, so the result holds whatever was printed to either,
        // in order.
        PrintStream capture = new PrintStream(printed, true);
        System.setOut(capture);
        System.setErr(capture);
        // The finally block restores the real streams even if r throws.
        try {
            r.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    @Test
    public void flagsPrintWhenOnAndStaySilentWhenOff()
    {
        debug.set(Krb5Debug.OFF);
        assertFalse(Krb5Debug.on());
        assertEquals("", printedBy(() -> debug.out(Krb5Debug.AS, "quiet")));

        debug.set(Krb5Debug.AS);
        assertTrue(Krb5Debug.on(Krb5Debug.AS));
        String line = printedBy(() -> debug.out(Krb5Debug.AS, "as message"));
        // The prefix passed to the constructor, [test], is written with each message.
        assertTrue(line.contains("[test]") && line.contains("as message"));
        assertTrue(printedBy(() -> debug.out(Krb5Debug.AS, new byte[] { 0x41 }))
                .contains("41"));

        debug.unset(Krb5Debug.AS);
        assertEquals("", printedBy(() -> debug.out(Krb5Debug.AS, new byte[1])));
        debug.set(Krb5Debug.ALL);
        assertTrue(Krb5Debug.on(Krb5Debug.KTAB));
        debug.unset(Krb5Debug.ALL);
        assertFalse(Krb5Debug.on());
    }

    @Test
    public void exceptionsPrintTheirTrace()
    {
        final Exception e = new IllegalStateException("broken state");
        // This assertion relies on AS being off when the test starts, which is how allOff leaves
        // it after every test.
        assertEquals("", printedBy(() -> debug.exception(Krb5Debug.AS, e)));
        // EXCEPTION prints whatever flags are on
        assertTrue(printedBy(() -> debug.exception(Krb5Debug.EXCEPTION, e))
                .contains("broken state"));
    }
}
