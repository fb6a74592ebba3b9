/*
 * Tests Krb5CallbackHandler by swapping System.in for the text to type and, where needed,
 * System.out to capture what is printed; restore puts the saved streams back after each test. The
 * tests check that name, password and text callbacks each take one line, that empty input leaves
 * the password unset, and that a ChoiceCallback is rejected with UnsupportedCallbackException.
 */
package com.ibm.security.auth.callback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.After;
import org.junit.Test;

public class Krb5CallbackHandlerTest
{
    /**
     * The fields are set when JUnit creates the test instance, before any test swaps the streams,
     * so the original streams are saved.
     */
    private final InputStream in = System.in;
    private final PrintStream out = System.out;

    @After
    public void restore()
    {
        System.setIn(in);
        System.setOut(out);
    }

    private static void answer(Callback callback, String input) throws Exception
    {
        System.setIn(new ByteArrayInputStream(input
                .getBytes(StandardCharsets.UTF_8)));
        new Krb5CallbackHandler().handle(new Callback[] { callback });
    }

    @Test
    public void answersFromTheConsole() throws Exception
    {
        NameCallback name = new NameCallback("name: ");
        answer(name, "alice\n");
        assertEquals("alice", name.getName());

        PasswordCallback password = new PasswordCallback("password: ", false);
        // The expected password stops at the first line and loses its carriage return; the
        // following line is not read into it.
        answer(password, "alice-pw\r\nrest\n");
        assertArrayEquals("alice-pw".toCharArray(), password.getPassword());

        TextInputCallback text = new TextInputCallback("text: ");
        answer(text, "some text\n");
        assertEquals("some text", text.getText());

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // No input is read for an output callback, so an empty stream is enough.
        answer(new TextOutputCallback(TextOutputCallback.WARNING, "disk full"), "");
        assertTrue(printed.toString().contains("disk full"));
    }

    @Test
    public void passwordAtEndOfInputStaysUnset() throws Exception
    {
        PasswordCallback password = new PasswordCallback("password: ", false);
        // An empty stream is end of input before any line, so the handler leaves the password
        // unset.
        answer(password, "");
        assertEquals(null, password.getPassword());
    }

    @Test
    public void otherCallbacksAreUnsupported() throws Exception
    {
        try {
            // A ChoiceCallback is not among the callback types the handler answers, so handle must
            // throw before fail is reached.
            answer(new ChoiceCallback("pick", new String[] { "a" }, 0, false), "");
            fail("a ChoiceCallback is not answered");
        } catch (UnsupportedCallbackException expected) {
        }
    }
}
