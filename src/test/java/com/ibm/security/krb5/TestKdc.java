/*
 * Runs the KDC start script while no krb5.conf path has been recorded, takes that path from the
 * first line the script prints, and registers a shutdown hook. The hook kills the KDC using the
 * pid stored in kdc.pid. Tests read the KDC's log through log to see which requests it handled.
 */
package com.ibm.security.krb5;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the throwaway KDC of src/test/kdc/start once for the test run and
 * points java.security.krb5.conf at its krb5.conf.
 */
public class TestKdc
{
    static final File DIR = new File("target/kdc");
    private static String krb5conf;

    public static synchronized String start() throws Exception
    {
        // synchronized together with this null check keeps concurrent callers from starting a
        // second KDC once a path is recorded.
        if (krb5conf == null) {
            Process p = new ProcessBuilder("bash", "src/test/kdc/start",
                    DIR.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();
            // Only the first stdout line is read, and it must be the krb5.conf path.
            krb5conf = new BufferedReader(new InputStreamReader(
                    p.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (p.waitFor() != 0 || krb5conf == null)
                throw new IllegalStateException("the test KDC did not start");
            // Failures inside the hook are swallowed, so a missing pid file does not disturb JVM
            // exit.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    String pid = new String(Files.readAllBytes(Paths.get(
                            DIR.getPath(), "kdc.pid"))).trim();
                    new ProcessBuilder("kill", pid).start().waitFor();
                } catch (Exception ignored) {
                }
            }));
        }
        // The property is set on every call, not only the first, because tests such as ConfigTest
        // point it elsewhere between calls.
        System.setProperty("java.security.krb5.conf", krb5conf);
        return krb5conf;
    }

    /** Returns the KDC's log. */
    static String log() throws Exception
    {
        return new String(Files.readAllBytes(Paths.get(DIR.getPath(),
                "kdc.log")), StandardCharsets.UTF_8);
    }
}
