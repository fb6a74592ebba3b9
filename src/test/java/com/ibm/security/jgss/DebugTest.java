/*
 * Checks that a Debug instance prints only for the categories switched on. It does this by
 * swapping System.out for an in-memory stream and comparing what each call left there. Each test
 * builds its own Debug and changes categories only through set and unset.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class DebugTest
{
    /**
     * The real stream is kept so that printedBy and restore can both put it back. restore also
     * covers a runnable that throws while the capture is still installed.
     */
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @After
    public void restore()
    {
        System.setOut(out);
    }

    private String printedBy(Runnable r)
    {
        // The buffer is shared by every call, so it is reset first; each result then holds only
        // what r printed.
        printed.reset();
        System.setOut(new PrintStream(printed, true));
        r.run();
        System.setOut(out);
        return printed.toString();
    }

    @Test
    public void categoriesPrintWhenOnAndStaySilentWhenOff()
    {
        final Debug debug = new Debug();
        assertTrue(debug.on(Debug.OPTS_CAT_APPLICATION)); // the default
        assertFalse(debug.on(Debug.OPTS_CAT_CONTEXT));
        // An off category prints nothing at all, not even the thread name.
        assertEquals("", printedBy(() -> debug.out(4, "quiet")));

        debug.set(Debug.OPTS_CAT_CONTEXT);
        String line = printedBy(() -> debug.out(4, "context message"));
        assertTrue(line.contains("context message"));
        assertTrue(line.contains(Thread.currentThread().getName()));
        // Byte arrays come out as space-separated hex, so the bytes 0x41 and 0x42 appear as 41 42.
        assertTrue(printedBy(() -> debug.out(4, new byte[] { 0x41, 0x42 }))
                .contains("41 42"));

        debug.unset(Debug.OPTS_CAT_CONTEXT);
        assertEquals("", printedBy(() -> debug.out(4, new byte[] { 1 })));
    }

    @Test
    public void allAndOff()
    {
        Debug debug = new Debug();
        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on(Debug.OPTS_CAT_QOP));
        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on());
        debug.set(Debug.OPTS_CAT_WRAP);
        // Setting OPTS_OFF clears the WRAP category set just before it.
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on());
    }
}
